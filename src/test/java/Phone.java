import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts AppBase in MicroEmulator's Headless host with memory record stores, presses
 * keys through the host's display, waits by polling with a deadline and reads GameScreen's fields.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7, CLEAR = -8;

	interface Check {
		boolean holds() throws Exception;
	}

	/** Picks the answer row in game state 21; -1 leaves the choice to the timer. */
	interface Chooser {
		int choose(Phone phone) throws Exception;
	}

	AppBase midlet;
	GameScreen screen;
	/** The key that play() buzzes in with: 1 for the left-hand side, # for the right. */
	int buzzKey = '1';

	static Phone start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppBase"});
		return attach();
	}

	/** Starts AppBase again in the same host, so its record stores are kept. */
	Phone restart() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			exit();
		}
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return attach();
	}

	private static Phone attach() throws Exception {
		final Phone phone = new Phone();
		phone.waitFor("AppBase running", new Check() {
			public boolean holds() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m instanceof AppBase && Display.getDisplay(m).getCurrent() instanceof GameScreen;
			}
		});
		phone.midlet = (AppBase) MIDletBridge.getCurrentMIDlet();
		phone.screen = (GameScreen) Display.getDisplay(phone.midlet).getCurrent();
		return phone;
	}

	/**
	 * Calls AppBase's destroyApp; the game thread then ends and notifies the host itself. The
	 * host's own destroy would also stop the display's event thread, and a game thread waiting in
	 * serviceRepaints would then wait for ever. Waits until the host has moved on from the MIDlet.
	 */
	void exit() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.destroyApp(true);
		}
		waitFor("the MIDlet to end", new Check() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		waitFor("the game thread to end", new Check() {
			public boolean holds() throws Exception {
				Thread t = (Thread) get("gameThread");
				return t == null || !t.isAlive();
			}
		});
	}

	void waitFor(String what, Check check) throws Exception {
		waitFor(what, check, 30000);
	}

	void waitFor(String what, Check check, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what + describe());
			}
			Thread.sleep(10);
		}
	}

	String describe() {
		try {
			return " (screen " + get("screen") + ", state " + get("state") + ")";
		} catch (Exception e) {
			return "";
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the screen is entered and takes keys. */
	void waitScreen(final int number) throws Exception {
		waitFor("screen " + number, new Check() {
			public boolean holds() throws Exception {
				return getInt("screen") == number && getInt("pendingScreen") == number;
			}
		});
		ticks(1);
	}

	void waitState(final int state) throws Exception {
		waitFor("state " + state, new Check() {
			public boolean holds() throws Exception {
				return getInt("state") == state;
			}
		});
	}

	/** Presses and releases a key, then lets the game tick once so that it takes effect. */
	void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		ticks(1);
	}

	void ticks(int count) throws Exception {
		final int until = getInt("tickTotal") + count;
		waitFor(count + " ticks", new Check() {
			public boolean holds() throws Exception {
				return getInt("tickTotal") >= until;
			}
		});
	}

	/** Moves a selection (a menu item or an answer row) with down presses until it rests on the item. */
	void selectItem(final String field, int item) throws Exception {
		for (int i = 0; i < 20 && getInt(field) != item; i++) {
			press(DOWN);
		}
		if (getInt(field) != item) {
			throw new AssertionError(field + " never reached " + item + describe());
		}
	}

	/** Title item, then the screen it pushes. */
	void title(int item) throws Exception {
		waitScreen(3);
		selectItem("selectedItem", item);
		press(FIRE);
	}

	/** From the title: game type, then Start on the name screen, then the ready screen. */
	void newGame(int type) throws Exception {
		title(0);
		waitScreen(4);
		selectItem("selectedItem", type);
		press(FIRE);
		waitScreen(10);
		selectItem("selectedItem", getInt("startRow"));
		press(FIRE);
		waitScreen(12);
		press(FIRE);
		waitScreen(17);
	}

	/** Plays: the chooser picks in state 21, a buzz key answers the face-off, fire does the rest. */
	void play(Chooser chooser, Check until) throws Exception {
		long deadline = System.currentTimeMillis() + 240000;
		while (!until.holds()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("game did not get there" + describe());
			}
			int screenNow = getInt("screen");
			if (screenNow != 17 && screenNow != 18) {
				ticks(1);
				continue;
			}
			int state = getInt("state");
			if (state == 21 && getInt("waitCounter") == -1) {
				int row = chooser.choose(this);
				if (row >= 0) {
					pick(row);
				} else {
					ticks(1);
				}
			} else if (state == 50) {
				press(getInt("answerDelay") <= 0 ? buzzKey : FIRE);
			} else {
				press(FIRE);
			}
		}
	}

	/** Moves the answer selection to a row and fires; the row must be free. */
	void pick(int row) throws Exception {
		selectItem("selectedRow", row);
		press(FIRE);
	}

	/** Fire on the selected name row opens the name Form on release. */
	Form openNameForm() throws Exception {
		press(FIRE);
		waitFor("the name form", new Check() {
			public boolean holds() {
				return current() instanceof Form;
			}
		});
		return (Form) current();
	}

	/** Types a name as the phone's editor does: the field changes and the Form is told. */
	void typeName(Form form, String name) throws Exception {
		TextField field = (TextField) form.get(0);
		field.setString(name);
		Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
		fire.setAccessible(true);
		fire.invoke(form, field);
	}

	static boolean offers(Displayable displayable, Command command) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		return ((Vector) commands.invoke(displayable)).contains(command);
	}

	/** Gives the Form's command to its listener as the phone does, and waits for the canvas. */
	void command(String field) throws Exception {
		display().commandAction((Command) get(field), current());
		waitFor("the canvas", new Check() {
			public boolean holds() {
				return current() == screen;
			}
		});
	}

	ShuffledList set() throws Exception {
		return (ShuffledList) get("currentSet");
	}

	/** The answer of the drawn question with the given rank (0 is the most points). */
	int answerOfRank(int rank) throws Exception {
		int[] tops = (int[]) get("topAnswers");
		int[] ranks = (int[]) get("topRanks");
		for (int i = 0; i < tops.length; i++) {
			if (ranks[i] == rank) {
				return tops[i];
			}
		}
		return -1;
	}

	/** The first answer of the drawn question that is no top answer and was not picked yet. */
	int missedAnswer() throws Exception {
		int[] tops = (int[]) get("topAnswers");
		boolean[] chosen = (boolean[]) get("choiceChosen");
		for (int i = 0; i < set().weights.length; i++) {
			boolean top = false;
			for (int j = 0; j < tops.length; j++) {
				top |= tops[j] == i;
			}
			if (!top && !chosen[i]) {
				return i;
			}
		}
		return -1;
	}

	/** The best top answer still free on the list. */
	int freeTopAnswer() throws Exception {
		boolean[] chosen = (boolean[]) get("choiceChosen");
		for (int rank = 0; rank < 3; rank++) {
			int answer = answerOfRank(rank);
			if (answer >= 0 && !chosen[answer]) {
				return answer;
			}
		}
		return -1;
	}

	static final Chooser TOP = new Chooser() {
		public int choose(Phone phone) throws Exception {
			return phone.freeTopAnswer();
		}
	};

	static String[] records(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			String[] texts = new String[store.getNumRecords()];
			for (int i = 0; i < texts.length; i++) {
				byte[] record = store.getRecord(i + 1);
				texts[i] = record == null ? null : new String(record);
			}
			return texts;
		} finally {
			store.closeRecordStore();
		}
	}

	Object get(String name) throws Exception {
		return field(name).get(screen);
	}

	boolean getBoolean(String name) throws Exception {
		return field(name).getBoolean(screen);
	}

	int getInt(String name) throws Exception {
		return field(name).getInt(screen);
	}

	/** An int field of another of the program's objects, such as a ScrollList. */
	static int read(Object owner, String name) throws Exception {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.getInt(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static Field field(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
