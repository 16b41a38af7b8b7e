/*
 * Walks the title menu's entries, the in-game menu, MIDlet pause and resume, and restarts through
 * the Phone helper. It checks GameScreen's fields and, for saved data, the record stores
 * themselves. writeTable fills the high-score store while the MIDlet is stopped, so that loading
 * after a restart can be checked against known values. Each test stores its Phone in the shared
 * field before any step that may fail, and tearDown exits it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, the title menu's screens, the in-game menu, pause and resume, and a restart.
 */
public class MenuJobsTest {

	private Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) {
			phone.exit();
		}
	}

	/** A table of ten scores from 9990 down, named Zed, written as storeScores does. */
	static void writeTable() throws Exception {
		// deleteRecordStore throws when the store is missing, so this must run after the store has
		// been created.
		RecordStore.deleteRecordStore("hiscores");
		RecordStore store = RecordStore.openRecordStore("hiscores", true);
		// One two-byte leading record, then a name record and a decimal-text score record per
		// entry; ten entries give scores 9990 down to 9981.
		store.addRecord(new byte[] {1, 0}, 0, 2);
		for (int i = 0; i < 10; i++) {
			byte[] name = "Zed".getBytes();
			byte[] score = Integer.toString(9990 - i).getBytes();
			store.addRecord(name, 0, name.length);
			store.addRecord(score, 0, score.length);
		}
		store.closeRecordStore();
	}

	@Test
	public void startShowsTheSplashesThenTheTitleMenu() throws Exception {
		final Phone p = phone = Phone.start();
		p.waitScreen(2);
		final int index = p.getInt("splashIndex");
		int left = p.getInt("splashTimer");
		// More than 1000 ms remain, so reaching the next splash within left minus 300 ms shows
		// FIRE moved it on, not the timer.
		assertTrue(left > 1000);
		p.press(Phone.FIRE);
		p.waitFor("the next splash, sooner than by itself", new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("splashIndex") == index + 1;
			}
		}, left - 300);
		p.waitScreen(3);
		String[] items = (String[]) p.get("menuItems");
		assertEquals(6, items.length);
		for (int i = 0; i < items.length; i++) {
			assertTrue(items[i].length() > 0);
		}
		assertEquals(Strings.getString(6), ((String[]) p.get("statusTexts"))[1]);
	}

	@Test
	public void optionsAreKeptAndResetBringsBackTheDefaultTable() throws Exception {
		phone = Phone.start();
		phone.waitScreen(3);
		phone.exit();
		writeTable();
		final Phone p = phone = phone.restart();
		p.waitScreen(3);
		// 9990 at the top shows the restarted game loaded the written table instead of its
		// defaults.
		assertEquals(9990, ((int[][]) p.get("highScores"))[0][0]);
		p.title(1);
		p.waitScreen(5);
		p.press(Phone.RIGHT);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		// After these presses on screen 5 all three option values read 0.
		assertArrayEquals(new int[] {0, 0, 0}, (int[]) p.get("options"));
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		// Once introTicks rises above 0 the table is back to its top score of 6260, both in memory
		// and in record 3, the first entry's score after the leading record and its name.
		p.waitFor("the reset", new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("introTicks") > 0;
			}
		});
		assertEquals(6260, ((int[][]) p.get("highScores"))[0][0]);
		assertEquals("6260", Phone.records("hiscores")[2]);
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(3);
		// Leaving screen 5 has written the options store as four records, the second and third
		// being 0.
		String[] options = Phone.records("options");
		assertEquals(4, options.length);
		assertEquals("0", options[1]);
		assertEquals("0", options[2]);
	}

	@Test
	public void helpPagesAndFireReturns() throws Exception {
		final Phone p = phone = Phone.start();
		p.title(2);
		p.waitScreen(6);
		// Fetched once; Phone.read finds topIndex in the panel's class or a superclass, and it
		// grows once DOWN moves the page.
		final Object panel = p.get("helpPanel");
		p.press(Phone.DOWN);
		p.waitFor("the page to move", new Phone.Check() {
			public boolean holds() throws Exception {
				return Phone.read(panel, "topIndex") > 0;
			}
		});
		p.press(Phone.FIRE);
		p.waitScreen(3);
	}

	@Test
	public void aboutScrollsByItselfAndFireReturns() throws Exception {
		final Phone p = phone = Phone.start();
		p.title(3);
		p.waitScreen(7);
		final WrappedText text = (WrappedText) p.get("infoBlock");
		// More than one line lets the text scroll, and scrollOffset passing 5 shows it moving
		// without any key.
		assertTrue(text.lines.size() > 1);
		p.waitFor("the text to scroll", new Phone.Check() {
			public boolean holds() {
				return text.scrollOffset > 5;
			}
		});
		p.press(Phone.FIRE);
		p.waitScreen(3);
	}

	@Test
	public void highScoresScrollAndFireGoesToTheTitle() throws Exception {
		final Phone p = phone = Phone.start();
		p.title(4);
		p.waitScreen(8);
		assertEquals(6260, ((int[][]) p.get("highScores"))[0][0]);
		p.waitFor("the table to scroll", new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("scrollOffset") > 5;
			}
		});
		p.press(Phone.FIRE);
		p.waitScreen(3);
	}

	@Test
	public void exitNoGoesBackAndYesEndsTheMidlet() throws Exception {
		final Phone p = phone = Phone.start();
		p.title(5);
		p.waitScreen(9);
		// Screen 9 opens on item 1, and FIRE there returns to the title; UP moves to item 0, where
		// FIRE ends the MIDlet.
		assertEquals(1, p.getInt("selectedItem"));
		p.press(Phone.FIRE);
		p.waitScreen(3);
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(9);
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.waitFor("the MIDlet to end", new Phone.Check() {
			public boolean holds() throws Exception {
				// Both the host moving off the MIDlet and the game thread ending are awaited,
				// since either can come first.
				return MIDletBridge.getCurrentMIDlet() != p.midlet && !((Thread) p.get("gameThread")).isAlive();
			}
		});
		assertFalse(p.getBoolean("running"));
	}

	@Test
	public void inGameMenuGoesBackToTheGameOrQuitsToTheTitle() throws Exception {
		final Phone p = phone = Phone.start();
		p.newGame(0);
		p.play(Phone.TOP, new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("state") == 20;
			}
		});
		// Kept so that returning from the menu can be shown to resume the same question object
		// rather than draw another.
		Object question = p.set();
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(16);
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(17);
		assertEquals(20, p.getInt("state"));
		assertSame(question, p.set());
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(16);
		p.selectItem("focusRow", 3);
		p.press(Phone.FIRE);
		// Row 3 opens a submenu; UP then FIRE in it leads to the title.
		assertTrue(p.getBoolean("inSubMenu"));
		p.press(Phone.UP);
		p.press(Phone.FIRE);
		p.waitScreen(3);
	}

	@Test
	public void pauseThenStartOpensTheInGameMenu() throws Exception {
		final Phone p = phone = Phone.start();
		p.waitScreen(3);
		// pauseApp sets paused, and startApp then brings up screen 16 instead of the screen that
		// was showing.
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		assertTrue(p.getBoolean("paused"));
		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		p.waitScreen(16);
		assertFalse(p.getBoolean("paused"));
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(3);

		// Hidden between a switch's exit and its entry: the menu covers the screen entered then.
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		Method setScreen = GameScreen.class.getDeclaredMethod("setScreen", int.class);
		Method process = GameScreen.class.getDeclaredMethod("processScreenStack");
		setScreen.setAccessible(true);
		process.setAccessible(true);
		// Called directly while paused to stop between leaving one screen and entering the next,
		// where screen reads -1.
		setScreen.invoke(p.screen, 8);
		process.invoke(p.screen);
		assertEquals(-1, p.getInt("screen"));
		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		p.waitScreen(16);
		p.press(Phone.RIGHT_SOFT);
		// Leaving the menu enters screen 8, the screen set before the pause.
		p.waitScreen(8);
	}

	@Test
	public void namesQuestionOrderAndOptionsComeBackAfterARestart() throws Exception {
		Phone p = phone = Phone.start();
		p.title(0);
		p.waitScreen(4);
		p.selectItem("selectedItem", 1);
		p.press(Phone.FIRE);
		p.waitScreen(10);
		Form form = p.openNameForm();
		p.typeName(form, "Zoe");
		p.command("okCommand");
		p.selectItem("selectedItem", p.getInt("startRow"));
		p.press(Phone.FIRE);
		p.waitScreen(12);
		p.press(Phone.FIRE);
		p.waitScreen(17);
		// Read when the game starts; after a restart the new game must rebuild an equal but
		// separate questionOrder and move on to the next index.
		short[] order = (short[]) p.get("questionOrder");
		int index = p.getInt("questionIndex");
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(16);
		p.press(Phone.DOWN);
		p.press(Phone.RIGHT);
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(17);

		p = phone = p.restart();
		p.waitScreen(3);
		assertEquals("Zoe", ((String[]) p.get("playerNames"))[0]);
		assertEquals(2, p.getInt("playerCount"));
		// The option changed from the in-game menu before the restart reads 0 afterwards.
		assertEquals(0, ((int[]) p.get("options"))[0]);
		p.newGame(1);
		assertNotSame(order, p.get("questionOrder"));
		assertArrayEquals(order, (short[]) p.get("questionOrder"));
		assertEquals(index + 1, p.getInt("questionIndex"));
	}
}
