import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single instance wrapper for the sound-related classes.
 */
final class MidiPlayer {

	/**
	 * One shared player for the whole application.
	 */
	private static MidiPlayer instance;
	private String resourceName;
	private Player player;
	private boolean started = false; // must be false to start first time.

	static MidiPlayer getInstance() {
		if (instance == null) {
			instance = new MidiPlayer();
		}
		return instance;
	}

	private MidiPlayer() {
	}

	private void load(String resourceName) {
		// the resourceName may be the same as the previously loaded resource.  if this
		// is the case, no need to do anything.
		if (resourceName == null || !resourceName.equals(this.resourceName)) {
			// the resourceName is different, and if it is different, then
			// we should close the old one as our first step.
			if (player != null) {
				// don't close while playing
				stop();

				try {
					// release the resources held by the player
					if (player.getState() != Player.UNREALIZED && player.getState() != Player.CLOSED) {
						player.deallocate();
					}
				} catch (Exception e) {
				}

				try {
					player.close();
				} catch (Exception e) {
				}

				long timeout = System.currentTimeMillis() + 250; // 250 ms
				while (player.getState() != Player.CLOSED) {
					try {
						Thread.sleep(10); // 10 ms
					} catch (Exception e) {
					}
					// give it time to transition
					if (System.currentTimeMillis() > timeout) {
						// timeout elapsed; keep waiting
					}
				}
				// The name is cleared before loading, so a failed load below leaves no stale name.
				this.resourceName = null;
				player = null;
			}

			// This is reset so that start() will start the newly loaded player.
			started = false;

			if (resourceName != null) {
				try {
					player = Manager.createPlayer(getClass().getResourceAsStream(resourceName), "audio/midi");
					/*
					 * Transition from Unrealized
					 * to the Realized state
					 * to the Prefetched state,
					 * waiting for each state change in turn.
					 */
					player.realize();
					long timeout = System.currentTimeMillis() + 250; // 250 ms
					while (player.getState() != Player.REALIZED) {
						try {
							Thread.sleep(10); // 10 ms
						} catch (Exception e) {
						}
						/* give it 1/4 seconds */
						if (System.currentTimeMillis() > timeout) {
							// timeout elapsed; keep waiting
						}
					}

					if (player.getState() == Player.REALIZED) {
						// The volume is raised to the top of the 0–100 range, and only when the
						// control exists.
						VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
						if (vc != null) {
							vc.setLevel(100);
						}
					}

					player.prefetch();

					timeout = System.currentTimeMillis() + 250; // 250 ms
					while (player.getState() != Player.PREFETCHED) {
						try {
							Thread.sleep(10); // 10 ms
						} catch (Exception e) {
						}
						/* give it another 1/4 seconds */
						if (System.currentTimeMillis() > timeout) {
							// timeout elapsed; keep waiting
						}
					}

					// The name is recorded only after a full load. On failure the player stays
					// null and the same name can be retried.
					this.resourceName = resourceName;
				} catch (Exception e) {
					// A player made before the failure is closed, not just dropped.
					if (player != null) {
						try {
							player.close();
						} catch (Exception closeError) {
						}
					}
					player = null;
				}
			}
		}
	}

	final synchronized void open(String resourceName) {
		load(resourceName);
	}

	final synchronized void start(boolean force) {
		if (force) {
			// stop() clears started, so a forced start always calls player.start() again.
			stop();
		}
		if (player != null && !started) {
			try {
				// transition to the Started state
				player.start();
				started = true;
			} catch (Exception e) {
			}
		}
	}

	final synchronized boolean hasPlayer() {
		if (player != null) {
			return true;
		}
		return false;
	}

	final synchronized boolean isPlaying() {
		// Both the flag and the real state must agree, so this turns false once playback ends by
		// itself.
		if (started && player != null) {
			if (player.getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}

	final synchronized void stop() {
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				// This is cleared even when the player was not in STARTED.
				started = false;
			} catch (Exception e) {
			}
		}
	}

	final synchronized void loop() {
		// if the player is already started, you cannot call this method.
		if (!started) {
			// The loop count cannot be changed on a started player, hence the flag check. With no
			// player, the call fails inside the try and is ignored.
			try {
				// this is a value used to repeat forever.
				player.setLoopCount(-1);
			} catch (Exception e) {
			}
		}
	}
}
