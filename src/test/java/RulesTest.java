/*
 * Calls GameScreen's private methods and the program's helper classes directly, inside one host
 * started once for the whole class. It pins down the rules the game tests depend on: high-score
 * insertion, top-answer choice, shuffling, string formatting, wrapping, menu movement, text
 * motion, marquee layout and store fallback. The call and set helpers reach private members of the
 * shared phone's screen by reflection. Tests that change shared state put it back, and the store
 * test replaces phone with a restarted instance, which stopHost then exits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called on the program's own classes inside a running host.
 */
public class RulesTest {

	private static Phone phone;

	@BeforeClass
	public static void startHost() throws Exception {
		phone = Phone.start();
		phone.waitScreen(3);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		phone.exit();
	}

	private static Object call(String name, Class[] types, Object[] args) throws Exception {
		// Looked up by exact parameter types, so an int parameter needs int.class; invoke unboxes
		// the boxed arguments.
		Method m = GameScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(phone.screen, args);
	}

	private static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// Primitive fields take boxed values here, which Field.set unwraps.
		f.set(phone.screen, value);
	}

	private static int insert(String name, int score) throws Exception {
		// Always inserts into table 0 and returns the row taken, or -1 when the score stays out.
		return ((Integer) call("insertScore", new Class[] {int.class, String.class, int.class},
				new Object[] {0, name, score})).intValue();
	}

	@Test
	public void insertScoreKeepsOrderPutsTiesAboveAndDropsTheTenth() throws Exception {
		call("resetScores", new Class[0], new Object[0]);
		int[] scores = ((int[][]) phone.get("highScores"))[0];
		String[] names = ((String[][]) phone.get("highNames"))[0];
		// From the reset table, 821 ties an entry and lands at row 4, above it, pushing the old
		// one to row 5; 100 is below the tenth score and is refused; 99999 takes row 0.
		assertEquals(4, insert("Tie", 821));
		assertEquals("Tie", names[4]);
		assertEquals(821, scores[5]);
		assertEquals(-1, insert("Low", 100));
		assertEquals(0, insert("Top", 99999));
		assertArrayEquals(new int[] {99999, 6260, 5725, 1340, 1118, 821, 821, 746, 675, 588}, scores);
		call("resetScores", new Class[0], new Object[0]);
	}

	@Test
	public void topAnswersAreTheThreeBestOrTheBestOfEachBonusQuestion() throws Exception {
		int[] weights = {10, 40, 25, 5, 30, 0, 3, 2};
		String[] values = {"a", "b", "c", "d", "e", "f", "g", "h"};
		ShuffledList set = new ShuffledList("q", values, weights);
		set("currentSet", set);
		set("mode", Integer.valueOf(0));
		call("computeTopAnswers", new Class[0], new Object[0]);
		int[] tops = (int[]) phone.get("topAnswers");
		int[] ranks = (int[]) phone.get("topRanks");
		int[] best = {40, 30, 25};
		assertEquals(3, tops.length);
		for (int i = 0; i < 3; i++) {
			// 40, 30 and 25 are the three largest weights; ranks give each top answer's place in
			// that order, so best[ranks[i]] must be its weight.
			assertEquals(best[ranks[i]], set.weights[tops[i]]);
		}

		set("mode", Integer.valueOf(1));
		set("topLoaded", Boolean.FALSE);
		// In mode 1 with topLoaded cleared, each call adds the best answer of the current set: 40
		// from the first list, then 50 from the second, giving topCount 2 and rank 0 for the
		// second.
		call("computeTopAnswers", new Class[0], new Object[0]);
		ShuffledList next = new ShuffledList("r", values, new int[] {1, 2, 3, 50, 4, 5, 6, 0});
		set("currentSet", next);
		call("computeTopAnswers", new Class[0], new Object[0]);
		tops = (int[]) phone.get("topAnswers");
		assertEquals(2, phone.getInt("topCount"));
		assertEquals(40, set.weights[tops[0]]);
		assertEquals(50, next.weights[tops[1]]);
		assertEquals(0, ((int[]) phone.get("topRanks"))[1]);
	}

	@Test
	public void shuffledListKeepsEachAnswerWithItsPoints() throws Exception {
		String[] values = {"a", "b", "c", "d", "e", "f", "g", "h"};
		int[] weights = {1, 2, 3, 4, 5, 6, 7, 8};
		ShuffledList set = new ShuffledList("q", values, weights);
		assertEquals("q", set.question);
		String[] seen = (String[]) set.values.clone();
		Arrays.sort(seen);
		// Sorting a copy proves the values are a reordering of the input; the loop proves each
		// weight moved with its value, since weight is the letter's position plus 1.
		assertArrayEquals(values, seen);
		for (int i = 0; i < 8; i++) {
			assertEquals(set.values[i].charAt(0) - 'a' + 1, set.weights[i]);
		}
	}

	@Test
	public void formatStringFillsValuesAndReadsPercentEscapes() {
		// The second argument appears before the first in the sentence, an argument not given
		// prints as null, and %% yields a single percent sign.
		assertEquals("Five top answers and 200 points! Bonuses of B and A!", Strings.formatString(103, "A", "B"));
		assertEquals("%1 gets %2 points.", Strings.getString(112));
		assertEquals("Sam gets null points.", Strings.formatString(112, "Sam"));
		String credits = Strings.formatString(21, "1.0.0");
		assertTrue(credits.indexOf("Version 1.0.0") >= 0);
		assertTrue(credits.indexOf("100% made") >= 0);
		assertFalse(credits.indexOf("%%") >= 0);
	}

	@Test
	public void wrappedTextSplitsLongWordsAndKeepsEmptyLines() {
		Font font = Font.getFont(64, 0, 0);
		WrappedText text = new WrappedText(0, 0, 60, 100, font, 0);
		// The 26-letter word is wider than the 60-pixel box, so it must be split over lines that
		// each fit.
		text.setText("abcdefghijklmnopqrstuvwxyz abc");
		assertTrue(text.lines.size() > 2);
		for (int i = 0; i < text.lines.size(); i++) {
			assertTrue(font.stringWidth((String) text.lines.elementAt(i)) <= 60);
		}
		text.setText("one\n\ntwo");
		// Two newlines in a row keep an empty line between the words.
		assertEquals(Arrays.asList(new Object[] {"one", "", "two"}), text.lines);
	}

	@Test
	public void menuNavigationSkipsEmptyItemsAndStopsOnAnEmptyMenu() throws Exception {
		Class[] types = {int.class, int.class};
		String[] items = (String[]) phone.get("menuItems");
		int selected = phone.getInt("selectedItem");
		try {
			set("menuItems", new String[] {"a", null, "c", null});
			set("selectedItem", Integer.valueOf(0));
			// With items a, null, c, null, code 6 from 0 skips the null to 2 and then, past the
			// trailing null, back to 0; code 1 from 0 lands on 2.
			call("menuNavigate", types, new Object[] {6, 0});
			assertEquals(2, phone.getInt("selectedItem"));
			call("menuNavigate", types, new Object[] {6, 0});
			assertEquals(0, phone.getInt("selectedItem"));
			call("menuNavigate", types, new Object[] {1, 0});
			assertEquals(2, phone.getInt("selectedItem"));
			set("menuItems", new String[] {null, null});
			call("menuNavigate", types, new Object[] {6, 0});
			// With only null items nothing can be selected, and the call returns false.
			assertEquals(Boolean.FALSE, call("menuNavigate", types, new Object[] {8, 0}));
		} finally {
			set("menuItems", items);
			set("selectedItem", Integer.valueOf(selected));
		}
	}

	@Test
	public void moverCoversTheRestOfTheWayEachCallAndSnapsOnTheLast() {
		TextMover mover = new TextMover("x", Font.getDefaultFont(), 0, 0, 0, 0, 20);
		mover.addStep(10, 0, 4);
		int[] xs = new int[4];
		for (int i = 0; i < 4; i++) {
			mover.drawAt(Image.createImage(20, 20).getGraphics(), 0);
			xs[i] = mover.x;
		}
		// The expected x values fit the rest of the way divided by the draws left, rounded down:
		// 10/4 gives 2, 8/3 adds 2 to 4, 6/2 adds 3 to 7, and the fourth draw lands on 10.
		assertArrayEquals(new int[] {2, 4, 7, 10}, xs);
	}

	@Test
	public void marqueeKeepsOneSeparatorWhenLaidOutAgain() throws Exception {
		MarqueeLabel label = new MarqueeLabel(0, 0, 40, 20);
		label.setFont(Font.getDefaultFont());
		label.setText("a text much longer than forty pixels");
		label.update(0);
		int distance = Phone.read(label, "scrollDistance");
		label.setAnimated(false);
		label.update(0);
		// Laying out again after turning animation off must not add a second separator, so
		// scrollDistance stays the same.
		assertEquals(distance, Phone.read(label, "scrollDistance"));
	}

	@Test
	public void storesWithAnotherRecordCountFallBackToDefaults() throws Exception {
		// The MIDlet is stopped before its stores are rewritten with one record each, a count the
		// game does not accept; the restarted game must fall back to default options, names and
		// table, and report no saved question state.
		phone.exit();
		String[] names = {"options", "players", "hiscores", "questionData"};
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception e) {
				// not written yet
			}
			RecordStore store = RecordStore.openRecordStore(names[i], true);
			store.addRecord("7".getBytes(), 0, 1);
			store.closeRecordStore();
		}
		phone = phone.restart();
		phone.waitScreen(3);
		assertArrayEquals(new int[] {1, 1, 0}, (int[]) phone.get("options"));
		assertArrayEquals(new String[] {Strings.getString(157), Strings.getString(158)}, (String[]) phone.get("playerNames"));
		assertEquals(6260, ((int[][]) phone.get("highScores"))[0][0]);
		assertFalse(((Boolean) call("loadSavedQuestionState", new Class[0], new Object[0])).booleanValue());
	}
}
