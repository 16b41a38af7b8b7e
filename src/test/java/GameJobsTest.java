/*
 * Drives whole games of AppBase through the Phone helper. Each test starts the MIDlet in the
 * headless host and walks the title and setup screens with key presses. It then hands play to
 * Phone.play, with a Chooser that picks answer rows in state 21 and a Check that stops the loop.
 * Assertions read GameScreen's private fields by reflection, so they depend on those field names
 * and on the int codes for screens and states. Each test stores its Phone in the shared field
 * before any step can fail, so tearDown ends it even after a failed assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The game jobs, played through AppBase in MicroEmulator with the keys a player presses.
 */
public class GameJobsTest {

	/**
	 * Replaced by restart, so tearDown exits whichever instance is current.
	 */
	private Phone phone;

	@After
	public void tearDown() throws Exception {
		// Null only when Phone.start threw before returning, since exit would dereference it.
		if (phone != null) {
			phone.exit();
		}
	}

	/** Bonus game: the most points first; on the second pass the best answer not given before. */
	private static final Phone.Chooser BONUS = new Phone.Chooser() {
		public int choose(Phone p) throws Exception {
			// On the second pass the guess made at the same position in the first pass, indexed by
			// foundCount, is refused so a different row comes back; on the first pass -1 matches
			// no row.
			int refused = p.getBoolean("secondPass") ? ((int[]) p.get("guessedAnswers"))[p.getInt("foundCount")] : -1;
			int[] weights = p.set().weights;
			int best = -1;
			for (int i = 0; i < weights.length; i++) {
				// Only a strictly greater weight replaces best, so ties keep the lower row: for
				// weights {10, 40, 40} with row 1 refused, best goes 0, then 2.
				if (i != refused && (best < 0 || weights[i] > weights[best])) {
					best = i;
				}
			}
			// Stays -1 only when every row is refused, and Phone.play then waits a tick instead of
			// picking.
			return best;
		}
	};

	/**
	 * Each Check reads the field afresh on every poll of play or waitFor.
	 */
	private static Phone.Check screenIs(final Phone p, final int screen) {
		return new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("screen") == screen;
			}
		};
	}

	private static Phone.Check stateIs(final Phone p, final int state) {
		return new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("state") == state;
			}
		};
	}

	private static boolean contains(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}
		return false;
	}

	/** The text that the result screen paints now. */
	private static String resultText(Phone p) throws Exception {
		Method draw = GameScreen.class.getDeclaredMethod("drawResultText", Graphics.class);
		draw.setAccessible(true);
		// Invokes the private paint on a throwaway 176x208 image first, so the WrappedText's
		// private text is read as of a paint at this moment rather than whenever the canvas last
		// painted.
		draw.invoke(p.screen, Image.createImage(176, 208).getGraphics());
		Field text = WrappedText.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(p.get("resultText"));
	}

	@Test
	public void onePlayerScoresLosesARoundOnThreeStrikesAndWinsOver300() throws Exception {
		// Assigned in the same statement so that tearDown can end the host even if a later step
		// throws.
		final Phone p = phone = Phone.start();
		p.title(0);
		p.waitScreen(4);
		p.press(Phone.FIRE);
		p.waitScreen(10);
		Form form = p.openNameForm();
		Command ok = (Command) p.get("okCommand");
		// OK is offered, withdrawn for an empty name and offered again for a typed one; typeName
		// fires the Form's item-state listener, which is what updates the commands.
		assertTrue(Phone.offers(form, ok));
		p.typeName(form, "");
		assertFalse(Phone.offers(form, ok));
		p.typeName(form, "Ann");
		assertTrue(Phone.offers(form, ok));
		p.command("okCommand");
		assertEquals("Ann", ((String[]) p.get("namesList"))[0]);
		// startRow is read only after the form closes, then selected before FIRE.
		p.selectItem("selectedItem", p.getInt("startRow"));
		p.press(Phone.FIRE);
		p.waitScreen(12);
		p.press(Phone.FIRE);
		p.waitScreen(17);

		// The top answer first, then three answers that are not on the board.
		final int[] top = new int[2];
		p.play(new Phone.Chooser() {
			public int choose(Phone phone) throws Exception {
				// top[1] counts calls: the first returns the highest-ranked answer and keeps its
				// weight in top[0], every later one an unpicked answer that is not a top answer.
				if (top[1]++ > 0) {
					return phone.missedAnswer();
				}
				top[0] = phone.set().weights[phone.answerOfRank(0)];
				return phone.answerOfRank(0);
			}
		}, stateIs(p, 37));
		// Only the first pick scored, so the round score equals that answer's weight and three
		// mistakes are counted.
		assertEquals(top[0], p.getInt("roundScore"));
		assertEquals(3, p.getInt("mistakes"));
		// Read while currentSet is still this question; TOP then picks the rank-1 answer, so the
		// total must be both answers' points.
		int second = p.set().weights[p.answerOfRank(1)];
		p.play(Phone.TOP, stateIs(p, 47));
		assertEquals(second + top[0], ((int[]) p.get("playerScores"))[1]);

		p.play(Phone.TOP, screenIs(p, 18));
		assertTrue(((int[]) p.get("playerScores"))[0] > 300);
		assertEquals("Ann", ((String[]) p.get("sideNames"))[0]);
	}

	@Test
	public void twoPlayersNeedBothNamesAndABuzzKeyGivesControl() throws Exception {
		final Phone p = phone = Phone.start();
		p.title(0);
		p.waitScreen(4);
		p.selectItem("selectedItem", 1);
		p.press(Phone.FIRE);
		p.waitScreen(10);
		assertEquals(2, p.getInt("startRow"));
		p.press(Phone.CLEAR);
		assertEquals(-1, p.getInt("startRow"));
		p.press(Phone.DOWN);
		assertEquals(0, p.getInt("selectedItem"));
		p.press(Phone.RIGHT_SOFT);
		p.waitScreen(4);
		p.press(Phone.FIRE);
		p.waitScreen(10);
		assertEquals(2, p.getInt("startRow"));
		p.selectItem("selectedItem", 2);
		p.press(Phone.FIRE);
		p.waitScreen(12);
		p.press(Phone.FIRE);
		p.waitScreen(17);

		// play stops at state 50 here, and # is pressed only once answerDelay has reached zero,
		// which gives control to side 1.
		p.play(Phone.TOP, stateIs(p, 50));
		p.waitFor("buzzers open", new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("answerDelay") <= 0;
			}
		});
		p.press('#');
		assertEquals(1, p.getInt("playerSide"));
		p.waitState(10);
		String[] sides = (String[]) p.get("sideNames");
		assertEquals(Strings.formatString(93, sides[1]), p.get("currentText"));

		// The right-hand side wins, then plays the bonus game and goes on the table as itself.
		p.buzzKey = '#';
		p.play(Phone.TOP, screenIs(p, 18));
		assertEquals(1, p.getInt("playerSide"));
		p.play(BONUS, screenIs(p, 14));
		int score = ((int[]) p.get("playerScores"))[1];
		// Each press waits one tick, so FIRE is repeated until screen 14 gives way.
		while (p.getInt("screen") == 14) {
			p.press(Phone.FIRE);
		}
		p.waitScreen(8);
		// pendingOutcome is the row the score took, used to index row 0 of both high-score tables.
		int rank = p.getInt("pendingOutcome");
		assertEquals(sides[1], ((String[][]) p.get("highNames"))[0][rank]);
		assertEquals(score, ((int[][]) p.get("highScores"))[0][rank]);
	}

	@Test
	public void twoPlayersRevealAMissedTopAnswerZeroAfterTheFaceOff() throws Exception {
		final Phone p = phone = Phone.start();
		// New games until the first question has answer 0 among its top answers.
		p.newGame(1);
		p.play(Phone.TOP, stateIs(p, 21));
		// Leaving through the in-game menu's row 3 and starting again draws a new first question;
		// this repeats until answer 0 is among the top answers.
		while (!contains((int[]) p.get("topAnswers"), 0)) {
			p.press(Phone.RIGHT_SOFT);
			p.waitScreen(16);
			p.selectItem("focusRow", 3);
			p.press(Phone.FIRE);
			p.press(Phone.UP);
			p.press(Phone.FIRE);
			p.newGame(1);
			p.play(Phone.TOP, stateIs(p, 21));
		}
		// The face-off finds another top answer; then only misses, and the steal misses too.
		p.play(new Phone.Chooser() {
			public int choose(Phone phone) throws Exception {
				// During the face-off before the second buzz, a top answer other than 0 is
				// returned so 0 stays unpicked; every other pick is a miss.
				if (phone.getBoolean("buzzerRound") && !phone.getBoolean("secondBuzz")) {
					int[] tops = (int[]) phone.get("topAnswers");
					return tops[0] != 0 ? tops[0] : tops[1];
				}
				return phone.missedAnswer();
			}
		}, stateIs(p, 24));
		// At state 24 answer 0 is still in remainingIndices.
		assertTrue(contains((int[]) p.get("remainingIndices"), 0));
	}

	@Test
	public void pausingGameShowsThePauseMessageBeforeGoingOn() throws Exception {
		final Phone p = phone = Phone.start();
		p.newGame(2);
		p.play(Phone.TOP, stateIs(p, 39));
		assertEquals(Strings.getString(98), p.get("currentText"));
		// pendingState holds the state after the pause message, and one FIRE press must move state
		// straight to it.
		int next = p.getInt("pendingState");
		p.press(Phone.FIRE);
		assertEquals(next, p.getInt("state"));
	}

	@Test
	public void bonusGameTakesFiveAnswersRefusesRepeatsAndAddsUp() throws Exception {
		final Phone p = phone = Phone.start();
		p.newGame(0);
		p.play(Phone.TOP, screenIs(p, 18));
		int mainScore = ((int[]) p.get("playerScores"))[0];

		final int[] points = new int[1];
		// Sums the weight of each row BONUS picks, across both passes, to compare with the round
		// score at the end.
		Phone.Chooser counting = new Phone.Chooser() {
			public int choose(Phone phone) throws Exception {
				int row = BONUS.choose(phone);
				points[0] += phone.set().weights[row];
				return row;
			}
		};
		p.play(counting, new Phone.Check() {
			public boolean holds() throws Exception {
				// Stops as soon as the second pass first asks for a choice.
				return p.getBoolean("secondPass") && p.getInt("state") == 21;
			}
		});
		int[] firstPass = (int[]) p.get("guessedAnswers");
		assertEquals(5, firstPass.length);
		for (int i = 0; i < 5; i++) {
			assertTrue(firstPass[i] >= 0);
		}

		p.waitFor("the answer list", new Phone.Check() {
			public boolean holds() throws Exception {
				return p.getInt("waitCounter") == -1;
			}
		});
		// Picking the first pass's first answer again leads to state 32 with message 99 instead of
		// a reveal; FIRE dismisses it.
		p.pick(firstPass[0]);
		assertEquals(32, p.getInt("state"));
		assertTrue(((String) p.get("currentText")).startsWith(Strings.getString(99)));
		p.press(Phone.FIRE);

		p.play(counting, screenIs(p, 14));
		assertEquals(points[0], p.getInt("roundScore"));
		// The total is the main-game score, the bonus points and the fixed 15799 and 5000 the game
		// adds.
		assertEquals(mainScore + points[0] + 15799 + 5000, ((int[]) p.get("playerScores"))[0]);
	}

	@Test
	public void resultEntersTheTableHighlightedAndTheTableIsKept() throws Exception {
		final Phone p = phone = Phone.start();
		p.newGame(0);
		p.play(Phone.TOP, screenIs(p, 18));
		p.play(BONUS, screenIs(p, 14));
		int score = ((int[]) p.get("playerScores"))[0];
		String name = ((String[]) p.get("playerNames"))[0];
		p.waitScreen(14);
		// Fire skips to each step: the player's line, the score, then entry 66; then the table.
		int[] steps = {15, 30, 55};
		// Each FIRE must push resultTicks past the next step value, so the loop waits for that
		// rather than for a fixed time.
		for (int i = 0; i < steps.length; i++) {
			final int step = steps[i];
			p.press(Phone.FIRE);
			p.waitFor("result step " + step, new Phone.Check() {
				public boolean holds() throws Exception {
					return p.getInt("resultTicks") > step;
				}
			});
			if (step == 30) {
				assertTrue(resultText(p).endsWith(Strings.formatString(39, score)));
			}
		}
		assertTrue(resultText(p).endsWith(Strings.getString(66)));
		p.press(Phone.FIRE);
		p.waitScreen(8);
		int rank = p.getInt("pendingOutcome");
		assertTrue(rank >= 0);
		assertEquals(1, p.getInt("hintMode"));
		int[][] scores = (int[][]) p.get("highScores");
		assertEquals(score, scores[0][rank]);
		assertEquals(name, ((String[][]) p.get("highNames"))[0][rank]);
		// A new entry goes above any equal score, so the row just above it, if there is one, must
		// be strictly greater.
		assertTrue(rank == 0 || scores[0][rank - 1] > score);

		// restart keeps the memory record stores, so the table seen at screen 3 is the one that
		// was saved.
		phone = p.restart();
		phone.waitScreen(3);
		assertEquals(score, ((int[][]) phone.get("highScores"))[0][rank]);
		assertEquals(name, ((String[][]) phone.get("highNames"))[0][rank]);
	}
}
