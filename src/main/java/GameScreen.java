/*
 * Runs a whole quiz game on one MIDP Canvas: the thread started by start runs run, which loads
 * saved players, scores and options and then loops in 66 ms frames, calling tick to advance the
 * logic and repaint to draw. Both tick and paint branch on the numbered screen field, and every
 * screen change goes through pendingScreen, a stack of ScreenFrame entries for screens opened over
 * others, and a two-call exit-then-enter switch in processScreenStack. Key events, form commands
 * and tick all hold the object lock, so input never lands in the middle of a frame. The game
 * screens drive a second machine on the state field, fed with questions read from the prices.dat
 * resource, while scores, options, player names and the question order are kept in record stores.
 * A two-slot soft-key bar at the bottom maps label codes to pop, fire, in-game menu and GAME_A
 * actions.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Two threads drive each instance: the loop thread made in start, which runs run, and the platform
 * thread that calls the key, paint, notify and command callbacks.
 */
final class GameScreen extends Canvas implements CommandListener, Runnable {
    /**
     * Owning MIDlet: its Display shows the name-entry form, and its exit is called once the loop
     * in run ends or throws.
     */
    private AppBase midlet;
    private Thread gameThread;
    /**
     * Loop condition for run; stop and the tick of screen 1 clear it, after which run drops its
     * data, writes scores and exits.
     */
    private boolean running;
    /**
     * While true, tick and handleKey do nothing and run polls every 100 ms instead of advancing
     * frames.
     */
    private boolean paused = false;
    /**
     * True only while the name-entry Form from commitNameEntry is the current display; showNotify
     * and hideNotify then skip resume and pause, so opening the form does not pause the game.
     */
    private boolean visible = false;
    /**
     * Running total of the 66 ms frames passed to tick; drawEffects subtracts lastScoreTick from
     * it to get each effect's elapsed time.
     */
    private int tickTotal = 0;
    /**
     * Counts tick calls, not frames; enterScoreScreen zeroes it, and addScoreTicks waits until it
     * reaches SCROLL_DELAY before scrolling.
     */
    private int frameCount = 0;
    /**
     * Counts paint calls; enterPlayerSetup zeroes it, and tickPlayerSetup saves the players only
     * once at least one paint has happened.
     */
    private int paintCount = 0;
    /**
     * Event types handed to handleKey by keyPressed, keyReleased and keyRepeated; most screen
     * handlers act only on KEY_PRESS.
     */
    static int KEY_PRESS = 0;
    static int KEY_RELEASE = 1;
    static int KEY_REPEAT = 2;
    /**
     * Shared player obtained in run; every music and sample call goes through it, and playSound
     * checks options[0] before using it.
     */
    MidiPlayer sound;
    /**
     * Set at the start of each paint; fillBackground clears it after covering the whole canvas, so
     * paintLetterbox blacks out the area around the board only when a screen drew inside the board
     * alone.
     */
    private boolean needsClear;
    /**
     * Screen now shown and ticked; -1 while a switch sits between its exit and its entry, when
     * neither tick nor paint runs a screen handler.
     */
    private int screen = 0;
    /**
     * Screen to switch to; any difference from screen makes processScreenStack advance the switch,
     * and handleKey ignores keys until the two match.
     */
    private int pendingScreen = 0;
    /**
     * True from pushScreen until the pushed screen is entered; exitScreen passes it to leave
     * handlers as keep, and it stops the stack from being unwound.
     */
    private boolean transitionPending = false;
    /**
     * Set by popScreen; on the next processScreenStack the top frame is popped and its screen
     * becomes pending, and enter handlers receive the flag as resuming.
     */
    private boolean resumeFromStack = false;
    /**
     * Frames of screens lying beneath the current one; pushScreen adds, processScreenStack pops on
     * a return, and a plain setScreen empties it through unwindStack.
     */
    private Stack screenStack = new Stack();
    /**
     * Image drawn centered on the board over backColor; when it was loaded by name through
     * setOverlayName, overlayName holds the cache key so clearOverlay can release it.
     */
    private Image overlayImage;
    private String overlayName;
    /**
     * Board fill color painted before the overlay by drawBackdrop.
     */
    private int backColor = 0;
    private int canvasWidth;
    private int canvasHeight;
    private int centerX;
    private int centerY;
    /**
     * Edges and center of the fixed 176 by 176 board computed in sizeChanged; screens place
     * everything relative to these, and paint clips to this square.
     */
    private int boardTop;
    private int boardBottom;
    private int boardLeft;
    private int boardRight;
    private int boardCenterX;
    private int boardCenterY;
    /**
     * Board-relative offsets that computeLayout turns into absolute positions; yPositions[1] is
     * the y of most screen titles.
     */
    private static final int[] xOffsets = {17, 5};
    private static final int[] yOffsets = {53, 5};
    private int[] xPositions = new int[GameScreen.xOffsets.length];
    private int[] yPositions = new int[GameScreen.yOffsets.length];
    /**
     * Mover effects added by addEffect; drawEffects draws each one, and clearEffects clears and
     * drops them when a screen is left.
     */
    private Vector drawables = new Vector();
    /**
     * Value of tickTotal when the current screen was entered, so effect animations start from zero
     * elapsed frames.
     */
    private int lastScoreTick;
    String titleText;
    String[] menuItems;
    int selectedItem;
    private Font menuFont;
    /**
     * Milliseconds of loop time since the last collection; run collects and zeroes it at 10000,
     * and gcAndReset also zeroes it on every screen switch.
     */
    private int elapsedMs = 0;
    private static final Random random;
    /**
     * Seed of questionRandom, saved together with questionIndex so the same question order can be
     * rebuilt at the next launch.
     */
    private long questionSeed;
    private Random questionRandom;
    /**
     * Read from prices.dat: total questions, answers stored per question, and how many of those
     * answers are kept (visibleRows, at most choicesPerQuestion and at least 6 unless fewer are
     * stored).
     */
    private short questionCount;
    private short choicesPerQuestion;
    private short visibleRows;
    private boolean needsQuestionLoad = true;
    /**
     * All question records back to back; question i occupies the bytes from questionOffsets[i] up
     * to questionOffsets[i + 1].
     */
    private byte[] questionData;
    private int[] questionOffsets;
    /**
     * Permutation of question indices drawn from questionRandom; questionIndex is the next
     * position to use.
     */
    private short[] questionOrder;
    private int questionIndex;
    private String currentText;
    private ScrollList textPanel;
    private Image[] panelImages;
    private static final String[] panelImageNames;
    /**
     * One label per row of the current choice list, built by layoutChoices; the boolean arrays
     * below are indexed the same way.
     */
    private MarqueeLabel[] optionRows;
    private String[] choiceTexts;
    private boolean[] choiceChosen;
    private boolean[] choiceHidden;
    private boolean[] scoreHidden;
    private int selectedRow;
    /**
     * Row from which chooseNext and revealNextChoice look for the next unchosen row; it only moves
     * forward until the list is rebuilt.
     */
    private int scanRow;
    /**
     * Fill of the selected row's bar in percent, 0 to 100; 100 on a fresh answer list, then set
     * from the remaining time.
     */
    private int progressPct;
    private int choiceWidth;
    /**
     * Three score characters per row of a ranked list, filled by setDigits and drawn only once the
     * row is chosen.
     */
    private char[][] choiceDigits;
    private int choiceRightX;
    private int choiceNumberX;
    private Font choiceFont;
    private int choiceOkColor;
    private int choiceTextColor;
    /**
     * 0 for a ranked score list with a three-digit score column (initChoices), 1 for a plain
     * answer list with a progress bar (initChoicesFromSet).
     */
    private int choiceMode;
    /**
     * Labels of the left (0) and right (1) soft keys drawn by drawStatusBar; null hides that side.
     */
    private String[] statusTexts = new String[2];
    /**
     * The action code of each soft key label (index 0 left, 1 right), or 0 when the label is
     * empty; see keyAction.
     */
    private int[] statusCodes = new int[2];
    /**
     * Set to the help text by the help screen and to the game title by initGame; setPendingTitle
     * also puts the menu hint on the right soft key.
     */
    private String pendingTitle;
    private static final String emptyScore;
    private static final byte[] scoreRecordHeader;
    private static final int[][] defaultScores;
    /**
     * One table of ten scores and names, rank 0 first, kept in the hiscores record store.
     */
    private int[][] highScores;
    private String[][] highNames;
    private boolean scoresDirty = false;
    /**
     * Row numbers of each main-menu entry for the current menuKind; -1 when that menu has no such
     * row, so comparisons with focusRow never match it.
     */
    private int soundRow;
    private int musicRow;
    private int resetRow;
    private int helpRow;
    private int quitRow;
    private int rowCount;
    /**
     * 5 for the options menu opened from the title, 16 for the in-game menu; it decides the rows,
     * the title and whether the music loops.
     */
    private int menuKind;
    private static final byte[] optionsRecordHeader;
    private int subChoice;
    private static final String[] quitChoices;
    private String[] rowLabels;
    private int[] rowKinds;
    public int[] options;
    private int focusRow;
    private int focusColumn;
    private boolean inSubMenu;
    /**
     * One-tick delay before a pending reset or exit runs, so one frame showing the wait message is
     * painted first.
     */
    private int waitTicks;
    private boolean resetPending;
    private boolean exitPending;
    private boolean optionsDirty;
    private Font focusFont;
    private int menuTicks;
    /**
     * Paints left showing the notice after a score reset; drawMainMenu counts it down and FIRE
     * clears it.
     */
    private int introTicks;
    private static final String[] splashImageNames;
    private static final int[] splashDurations;
    private static final int[] splashColors;
    private String splashImageName;
    private Image splashImage;
    private int splashIndex;
    private int splashTimer;
    private int splashColor = 0;
    private static final String[] titleItems;
    private int[] titleScreens = {4, 5, 6, 7, 8, 9};
    private static final String[] gameModeTexts;
    private WrappedText infoBlock;
    private int scrollTicks;
    private static final long SCROLL_DELAY;
    private static final char[] scoreRankChars;
    private int scrollOffset;
    private Font headerFont;
    /**
     * Rank to highlight on the score screen, from insertScore; -1 when the score did not enter the
     * table or no highlight is wanted.
     */
    private int pendingOutcome;
    /**
     * 1 while the score screen should highlight pendingOutcome; set by showPlayerScores and reset
     * when the score screen is left.
     */
    private int hintMode = 0;
    private static final String[] exitChoices;
    private int pauseTicks;
    /**
     * Name slot the form edits; set on FIRE over a name row and used when OK is chosen.
     */
    private int editSlot;
    private Form nameForm;
    private TextField nameField;
    private boolean nameFieldFilled;
    private Command okCommand;
    private Command cancelCommand;
    private boolean nameEditing;
    private String[] playerMenuItems;
    /**
     * Menu row of the start entry (-1 while it is not offered) and of the first name row, both set
     * by updatePlayerMenuRows.
     */
    private int startRow = -1;
    private int firstNameRow = -1;
    private String[] namesList;
    private boolean[] nameSlotFilled;
    private int filledCount;
    /**
     * True in the two-player modes: two name slots, both needed before the start row appears.
     */
    private boolean twoPlayers;
    private int nameCount;
    private int minNames;
    private WrappedText setupText;
    private int resultTicks;
    private WrappedText resultText;
    private boolean bonusUnlocked;
    private static final int[] columnX;
    private static final String[] imageNames;
    private Image[] images;
    private int backdropIndex;
    /**
     * In-game step for screens 17 and 18; tickGame, drawGame and handleGameKey all branch on it,
     * and pendingState holds the step to go to after a message.
     */
    private int state;
    /**
     * 0 on screen 17 and 1 on screen 18; mode 1 plays five questions against a time limit followed
     * by a review, instead of ranked rounds.
     */
    private int mode;
    /**
     * Round number from 0; from index 3 on points are doubled, and reaching 3 shows a notice
     * before that round.
     */
    private int roundIndex;
    private MarqueeLabel playerLabel;
    /**
     * Question now played, from nextQuestionSet; values holds the answer texts and weights their
     * points.
     */
    private ShuffledList currentSet;
    private WrappedText questionBlock;
    private WrappedText answerBlock;
    /**
     * Index of the answer the player picked, taken from selectedRow when the choice is confirmed.
     */
    private int chosenAnswer;
    /**
     * Step counter of the current state: ticks in most states, but milliseconds in states 21 and
     * 32.
     */
    private int stateTicks;
    private int timeUsed;
    /**
     * Answers counted so far this round: top answers found in mode 0, answers given in mode 1.
     */
    private int foundCount;
    private String[] rankNames;
    private int[] rankScores;
    /**
     * Answer index per found slot, -1 while empty; mode 1 has one slot per question.
     */
    private int[] foundAnswers;
    private int guessCount;
    /**
     * Every answer index picked this round, -1 when unused; showChoices(true) marks them chosen so
     * they cannot be picked again.
     */
    private int[] guessedAnswers;
    /**
     * Indexes of the best answers and their ranks, 0 being best, filled by computeTopAnswers;
     * rankOf looks answers up here.
     */
    private int[] topAnswers;
    private int[] topRanks;
    private boolean topLoaded;
    private int topCount;
    /**
     * In mode 1, the question of each of the five slots, kept for the review and for the second
     * pass.
     */
    private ShuffledList[] savedSets;
    private int reviewIndex;
    /**
     * Count, during the mode 1 review, of answers that matched their slot's top answer; more than
     * 4 earns the top bonus.
     */
    private int topHits;
    /**
     * False on the first mode 1 pass and true on the second, which replays the saved questions and
     * allows 35 s instead of 30.
     */
    private boolean secondPass;
    /**
     * Milliseconds used of the mode 1 time limit; bonusTimeUp runs when it reaches the limit.
     */
    private int bonusTime;
    /**
     * Blink cycle counter, -1 for off; tickGame steps it from 0 to 5 and drawGame shows a mark
     * over the previous row in the upper half.
     */
    private int blinkTicks;
    /**
     * Wrong answers this round in mode 0; the third one ends the round with a steal.
     */
    private int mistakes;
    /**
     * Points of the round; in mode 1 the sum over the reviewed answers, carried over into the
     * second pass.
     */
    private int roundScore;
    /**
     * Side 0 or 1 whose turn it is, and the other side; selectPlayerSide sets both together.
     */
    private int playerSide;
    private int opponentSide;
    private String[] sideNames;
    /**
     * Ticks, counted down in state 50, before buzzer keys are accepted and the question is shown.
     */
    private int answerDelay;
    private MarqueeLabel leftLabel;
    private MarqueeLabel rightLabel;
    /**
     * True while the two sides race to buzz in on a question; answers are then stored per side and
     * settled by resolveBuzzer.
     */
    private boolean buzzerRound;
    /**
     * Answer each side gave in the buzzer race, -1 until given.
     */
    private int[] buzzerAnswers;
    private boolean[] sideBriefed;
    private boolean stealTried;
    /**
     * Side that buzzed first, or -1; buzzerDelay ticks pass after the buzz before that side
     * answers.
     */
    private int buzzerSide;
    private int buzzerDelay;
    /**
     * State to enter after a message state such as 13, 39 or 47.
     */
    private int pendingState;
    /**
     * Per side, four image indexes picked at random; pickAvatars copies one of them per side into
     * imageSlots.
     */
    private int[][] imageIndices;
    private int[] imageSlots;
    /**
     * Ticks left before a confirmed answer is submitted, -1 while the player is still choosing.
     */
    private int waitCounter;
    private int questionScrollTicks;
    private boolean secondBuzz;
    private boolean guessedBefore;
    private boolean introShown;
    private int stealBonus;
    private boolean wrongFlag;
    private boolean noAnswerFlag;
    private boolean noAnswerShown;
    private boolean allRoundsDone;
    /**
     * Unfound top answers revealed one by one in state 24, with nextRemainingIndex the next to
     * reveal.
     */
    private int[] remainingIndices;
    private int nextRemainingIndex;
    private WrappedText messageBlock;
    private int backdropColor;
    private int barPercent;
    /**
     * Grace time in milliseconds before the answer timer of state 21 starts; showChoices sets it
     * to 2000.
     */
    private int waitTicksPending;
    /**
     * Sound opened at the start of the next game tick; changeState(8) sets it.
     */
    private String pendingSound = null;
    /**
     * Keys that buzz in for side 0 and side 1; handleGameKey matches a key code against these
     * characters with indexOf.
     */
    private static String keysLeft;
    private static String keysRight;
    private ScrollList helpPanel;
    private static final byte[] playersRecordHeader;
    /**
     * Number of players chosen in the game-mode menu, replaced by the count of filled names when
     * the game starts.
     */
    private int gamePlayers = 1;
    /**
     * Index of the chosen game-mode item: 0 one player, 1 and 2 two players; 1 and 2 also bring
     * buzzer rounds and challenges, and 2 adds a message between steps.
     */
    private int selectedDifficulty;
    private int activePlayer;
    /**
     * Game screen last started through setGameScreen; finishGame uses it to follow a win on screen
     * 17 with screen 18.
     */
    private int lastActionState;
    private boolean wonGame;
    private boolean topBonus;
    private boolean scoreBonus;
    /**
     * How many names were filled when a two-player game last started; saved in the players store
     * with the two names.
     */
    private int playerCount = 2;
    private String[] playerNames = new String[2];
    private int[] playerScores = new int[2];
    private int[] playerRanks = new int[2];
    private boolean playersDirty = false;
    /**
     * Three challenges made by generateOpponents, one per round 0 to 2: a tagline, bonus points,
     * the answer rank to hit, and the side that won it or -1.
     */
    private String[] challengeNames;
    private int[] challengeValues;
    private int[] challengeTargets;
    private int[] challengeWinners;
    private String[] taglines;
    private static final Font FONT_SMALL;
    private static final Font FONT_BIG_SELECTED;
    private static final Font FONT_TITLE;
    private static final Font FONT_SUBTITLE;
    private static final Font FONT_PANEL;
    private static final Font FONT_SCORE;
    private static Font defaultFont;
    private static final int titleY;
    /**
     * Built once per instance from string 136 and the two buzzer key lists.
     */
    private final String helpText = buildHelpText();

    static {
        random = new Random();
        panelImageNames = new String[]{"mb"};
        emptyScore = Strings.getString(45);
        scoreRecordHeader = new byte[]{1, 0};
        // Ten descending scores that resetScores copies into the table.
        defaultScores = new int[][]{{6260, 5725, 1340, 1118, 821, 746, 675, 588, 439, 361}};
        optionsRecordHeader = new byte[]{1, 0};
        quitChoices = new String[]{Strings.getString(8), Strings.getString(9)};
        splashImageNames = new String[]{"sd", "sa", "sb", "sc"};
        // Per splash image, index for index with splashImageNames: milliseconds shown and the fill
        // color behind it.
        splashDurations = new int[]{2000, 2000, 2000, 3000};
        splashColors = new int[]{16777215, 16777215, 16777215, 0};
        titleItems = new String[]{Strings.getString(1), Strings.getString(2), Strings.getString(3), Strings.getString(4),
                Strings.getString(5), Strings.getString(6)};
        gameModeTexts = new String[]{Strings.getString(23), Strings.getString(24), Strings.getString(25)};
        // 2000 / 66 truncates to 30, so scrolling waits 30 tick calls.
        SCROLL_DELAY = millisToFrames(2000);
        // Two characters per rank: row r draws chars 2r and 2r + 1, giving "01" up to "10".
        scoreRankChars = new char[]{'0', '1', '0', '2', '0', '3', '0', '4', '0', '5', '0', '6', '0', '7', '0', '8', '0',
                '9', '1', '0'};
        exitChoices = new String[]{Strings.getString(8), Strings.getString(9)};
        // X offsets of the four side images drawn across the top of the board.
        columnX = new int[]{20, 60, 110, 146};
        imageNames = new String[]{"ba", "bb", "db", "dc", "cb", "ca", "cd", "cc", "da", "df", "de", "bc", "aa", "bd",
                "ma", "ac", "ad", "ab"};
        // Matched by character; MIDP number key codes equal the codes of the digit, star and pound
        // characters.
        keysLeft = "147*";
        keysRight = "369#";
        playersRecordHeader = new byte[]{1, 0};
        FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        FONT_BIG_SELECTED = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, FONT_SMALL.getSize());
        FONT_TITLE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        FONT_SUBTITLE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        FONT_PANEL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        FONT_SCORE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = FONT_SMALL;
        // Top of the game text panel, one small-font line above board y 73.
        titleY = 73 - FONT_SMALL.getHeight();
    }

    /**
     * Only stores the MIDlet; loading and layout happen later in run.
     */
    GameScreen(AppBase midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts a new loop thread each call; paused is cleared first so the new loop ticks at once.
     */
    final synchronized void start() {
        paused = false;
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ends the loop after its current frame; run then releases data, writes scores and exits the
     * MIDlet.
     */
    final void stop() {
        running = false;
    }

    /**
     * Acts only while the loop runs: playback is stopped and the player opened with null, and the
     * loop then polls until resume.
     */
    final synchronized void pause() {
        if (running) {
            paused = true;
            sound.stop();
            sound.open(null);
            paused = true;
        }
    }

    final synchronized void resume() {
        if (paused) {
            // Pushes the in-game menu (screen 16) only when nothing is stacked and 16 is not
            // already pending. It then drives the switch here: the first call exits the current
            // screen and the second enters 16. paused is still true during that entry, so
            // enterMainMenu does not start the looped track. A switch caught between its exit
            // and its entry (screen -1) is finished first, so the menu covers the entered screen.
            if (screen == -1) {
                processScreenStack();
            }
            if (screenStack.empty() && pendingScreen != 16) {
                pushScreen(16);
                while (screen != pendingScreen) {
                    processScreenStack();
                }
            }
            paused = false;
        }
    }

    /**
     * Body of the loop thread; the MIDlet is exited when the loop ends or anything throws.
     */
    public final void run() {
        try {
            sound = MidiPlayer.getInstance();
            sound.open("zy");
            // Layout is computed from the current size before switching to full screen;
            // sizeChanged recomputes it if the size then changes.
            sizeChanged(getWidth(), getHeight());
            setFullScreenMode(true);
            long lastTime = System.currentTimeMillis();
            long remainder = 0L;
            long sleepDebt = 0L;
            elapsedMs = 0;
            // Players, scores and options are read before the first screen is set, because screen
            // handlers read options and the score table.
            initPlayers();
            loadScores();
            loadOptions();
            setScreen(2);
            while (running) {
                long frameStart = System.currentTimeMillis();
                long delta;
                // While paused, sleeps in 100 ms steps, then restarts the clock so the paused time
                // is not counted as elapsed.
                if (paused) {
                    do {
                        Thread.sleep(100L);
                    } while (paused && running);
                    lastTime = System.currentTimeMillis();
                    delta = 0L;
                } else {
                    // Elapsed time is clamped to 0 to 500 ms, so a stall or a clock going
                    // backwards cannot produce a burst of frames.
                    delta = Math.max(Math.min(frameStart - lastTime, 500L), 0L);
                    lastTime = frameStart;
                    long total = remainder + delta;
                    // Whole 66 ms frames are passed on and the rest carried over: remainder 40
                    // plus delta 100 gives 140, so 2 frames and a remainder of 8.
                    int frames = (int) (total / 66L);
                    remainder = total - frames * 66;
                    // tick runs even for 0 frames, so screen switches and per-call counters still
                    // advance on short frames.
                    tick(frames);
                }
                repaint();
                serviceRepaints();
                elapsedMs += delta;
                // Every 10 s of counted time the heap is collected.
                if (elapsedMs >= 10000) {
                    gcAndReset();
                }
                try {
                    // Sleep for the rest of the 66 ms frame, evening out earlier overruns
                    long available = Math.max(0L, 66L - (System.currentTimeMillis() - frameStart));
                    // Example: a 20 ms frame leaves 46 ms; with delta 66 and no debt it sleeps 46,
                    // but with delta 100 it sleeps 12 and carries 34 as debt. The sleep never
                    // drops below 1 ms or exceeds 66.
                    long sleepTime = Math.max(1L, Math.min(66L, available - (sleepDebt + delta - 66L)));
                    sleepDebt = Math.max(0L, available - sleepTime);
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {}
            }
            // Shutdown: question data and options are dropped and dirty scores written before the
            // MIDlet exits.
            releaseQuestionData();
            clearOptions();
            flushScores();
            sound = null;
        } catch (Exception e) {}
        midlet.exit();
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode, KEY_PRESS);
    }

    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, KEY_RELEASE);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode, KEY_REPEAT);
    }

    /**
     * Keys are ignored while a screen switch is in flight and while paused. They are handled
     * under the same lock as tick, so a handler never runs in the middle of a frame.
     */
    private synchronized void handleKey(int keyCode, int type) {
        try {
            if (pendingScreen == screen) {
                int action = 0;
                try {
                    // A key code with no game action throws IllegalArgumentException; the action
                    // then stays 0 and handlers can only use the raw code.
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {}
                if (!paused) {
                    if (type == KEY_PRESS) {
                        // -1 means the soft key has already acted by pushing or popping a screen.
                        // -2 becomes FIRE and 4 becomes GAME_A.
                        int softResult = mapSoftKey(keyCode);
                        if (softResult == -1) {
                            return;
                        }
                        if (softResult == -2) {
                            action = Canvas.FIRE;
                        } else if (softResult == 4) {
                            action = Canvas.GAME_A;
                        }
                    }
                    dispatchKey(keyCode, action, type);
                    return;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Routes a key to the handler of the current screen; screens that share drawing share handlers
     * (6 and 15, 5 and 16, 17 and 18), and any other screen ignores keys.
     */
    private void dispatchKey(int keyCode, int action, int type) throws Exception {
        switch (screen) {
            case 1:
                return;
            case 2:
                handleSplashKey(action, type);
                return;
            case 3:
                handleTitleKey(keyCode, action, type);
                return;
            case 4:
                handleGameModeKey(keyCode, action, type);
                return;
            case 5:
                handleMainMenuKey(action, type);
                return;
            case 6:
                handleHelpPanelKey(keyCode, action, type);
                return;
            case 7:
                handleAboutKey(action, type);
                return;
            case 8:
                handleScoreKey(action, type);
                return;
            case 9:
                handleExitKey(keyCode, action, type);
                return;
            case 10:
                handlePlayerMenuKey(keyCode, action, type);
                return;
            case 12:
                handlePlayerSetupKey(action, type);
                return;
            case 14:
                handleResultKey(action, type);
                return;
            case 15:
                handleHelpPanelKey(keyCode, action, type);
                return;
            case 16:
                handleMainMenuKey(action, type);
                break;
            case 17:
                handleGameKey(keyCode, action, type);
                return;
            case 18:
                handleGameKey(keyCode, action, type);
                return;
            default:
                break;
        }
    }

    /**
     * Resumes when the canvas is shown again, except while visible marks the name form as the
     * current display.
     */
    public final void showNotify() {
        if (!visible) {
            resume();
        }
    }

    /**
     * Pauses when another display hides the canvas, except for the name form opened by
     * commitNameEntry.
     */
    public final void hideNotify() {
        if (!visible) {
            pause();
        }
    }

    /**
     * Draws the current screen clipped to the board, then the bars around the board and the status
     * bar; exceptions are swallowed so a bad frame is just skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            paintCount++;
            needsClear = true;
            graphics.setClip(boardLeft, boardTop, 176, 176);
            graphics.setFont(FONT_SMALL);
            switch (screen) {
                case 1:
                    drawLoading(graphics);
                    break;
                case 2:
                    drawSplash(graphics);
                    break;
                case 3:
                    drawTitleScreen(graphics);
                    break;
                case 4:
                    drawGameMode(graphics);
                    break;
                case 5:
                    drawMainMenu(graphics);
                    break;
                case 6:
                    drawHelpPanel(graphics);
                    break;
                case 7:
                    drawAbout(graphics);
                    break;
                case 8:
                    drawScoreScreen(graphics);
                    break;
                case 9:
                    drawExitConfirm(graphics);
                    break;
                case 10:
                    drawPlayerMenu(graphics);
                    break;
                case 12:
                    drawPlayerSetup(graphics);
                    break;
                case 14:
                    drawResult(graphics);
                    break;
                case 15:
                    drawHelpPanel(graphics);
                    break;
                case 16:
                    drawMainMenu(graphics);
                    break;
                case 17:
                    drawGame(graphics);
                    break;
                case 18:
                    drawGame(graphics);
                    break;
                default:
                    break;
            }
            // The letterbox goes after the screen drawing and the status bar last, so the soft-key
            // labels sit on top of everything.
            paintLetterbox(graphics);
            drawStatusBar(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Form commands hold the same lock as tick and are handled only on the player-name screen 10.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        try {
            switch (screen) {
                case 10:
                    handleNameCommand(command);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * One logic step for the given number of 66 ms frames, possibly 0; nothing runs while paused,
     * and an exception ends only this step.
     */
    private synchronized void tick(int frames) {
        if (!paused) {
            tickTotal += frames;
            frameCount++;
            try {
                // A pending switch is advanced before the screen's own tick, so the tick below
                // runs for whatever screen the switch step left.
                processScreenStack();
                switch (screen) {
                    case 1:
                        // Screen 1 only stops the loop; run then saves and exits.
                        stopRunning();
                        break;
                    case 2:
                        advanceSplash(frames);
                        break;
                    case 5:
                        menuTick();
                        break;
                    case 6:
                        scrollHelpPanel(frames);
                        break;
                    case 7:
                        scrollAbout(frames);
                        break;
                    case 8:
                        addScoreTicks(frames);
                        break;
                    case 9:
                        countTicks();
                        break;
                    case 12:
                        tickPlayerSetup();
                        break;
                    case 14:
                        addResultTicks(frames);
                        break;
                    case 15:
                        scrollHelpPanel(frames);
                        break;
                    case 16:
                        menuTick();
                        break;
                    case 17:
                        tickGame(frames);
                        break;
                    case 18:
                        tickGame(frames);
                        break;
                    default:
                        break;
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Replaces the current screen: with both flags false, exitScreen unwinds and cleans up every
     * stacked screen, so no back step remains.
     */
    private void setScreen(int target) {
        pendingScreen = target;
        transitionPending = false;
        resumeFromStack = false;
    }

    /**
     * Advances a switch one step per call: the first call exits the old screen and leaves screen
     * at -1, the next enters pendingScreen. A push from 3 to 4 exits 3 with keep set, then enters
     * 4; a pop back pops frame 3, exits 4, then enters 3 with resuming set.
     */
    private void processScreenStack() {
        // The frame is popped only while a real screen is up, so the entering call after the exit
        // does not pop a second frame.
        if (resumeFromStack && screen != -1) {
            ScreenFrame frame = (ScreenFrame) screenStack.pop();
            pendingScreen = frame.screen;
            restoreStatus(frame.snapshot);
            selectedItem = frame.selectedItem;
        }
        if (pendingScreen != screen) {
            if (screen != -1) {
                exitScreen();
                return;
            }
            enterScreen();
        }
    }

    private void exitScreen() {
        int leaving = screen;
        screen = -1;
        // On a return the labels were just restored from the frame, so they stay; otherwise the
        // next screen starts with empty labels.
        if (!resumeFromStack) {
            clearStatuses();
        }
        // Read before the leave handlers run; true means the screen is being covered and keeps its
        // data for the return.
        boolean pushing = transitionPending;
        switch (leaving) {
            case 2:
                leaveSplash();
                break;
            case 3:
                cleanUpTitle();
                break;
            case 4:
                cleanUpGameMode();
                break;
            case 5:
                exitMainMenu();
                break;
            case 6:
                leaveHelpPanel();
                break;
            case 7:
                cleanUpAbout();
                break;
            case 8:
                cleanUpScore();
                break;
            case 9:
                cleanUpExitConfirm();
                break;
            case 10:
                leavePlayerMenu(pushing);
                break;
            case 14:
                leaveResult(pushing);
                break;
            case 15:
                leaveHelpPanel();
                break;
            case 16:
                exitMainMenu();
                break;
            case 17:
                exitGame(pushing);
                break;
            case 18:
                exitGame(pushing);
                break;
            default:
                break;
        }
        // Memory freed by the leave handler is collected straight away.
        gcAndReset();
        // A plain replacement also tears down every screen left on the stack.
        if (!transitionPending && !resumeFromStack) {
            unwindStack();
        }
    }

    /**
     * Runs the enter handler of pendingScreen with the resuming flag, then makes it current and
     * clears both flags; memory is collected before and after.
     */
    private void enterScreen() {
        boolean resuming = resumeFromStack;
        int entering = pendingScreen;
        gcAndReset();
        switch (entering) {
            case 2:
                resetSplash();
                break;
            case 3:
                enterTitle(resuming);
                break;
            case 4:
                enterGameMode(resuming);
                break;
            case 5:
                enterMainMenu(5);
                break;
            case 6:
                pendingTitle = null;
                enterHelpPanel();
                break;
            case 7:
                enterAbout();
                break;
            case 8:
                enterScoreScreen(resuming);
                break;
            case 9:
                enterExitConfirm();
                break;
            case 10:
                enterPlayerMenu(resuming);
                break;
            case 12:
                enterPlayerSetup(resuming);
                break;
            case 14:
                enterResult(resuming);
                break;
            case 15:
                enterHelpPanel();
                break;
            case 16:
                enterMainMenu(16);
                break;
            case 17:
                initGame(resuming, 0);
                break;
            case 18:
                initGame(resuming, 1);
                break;
            default:
                break;
        }
        // A screen opened over another gets a right soft key that pops back (code 1), unless its
        // enter handler already set one.
        if (!screenStack.empty()) {
            setStatusRightIfEmpty(Strings.getString(54));
        }
        // Making screen equal pendingScreen ends the switch; handleKey accepts keys again from
        // here.
        screen = entering;
        resumeFromStack = false;
        transitionPending = false;
        gcAndReset();
    }

    /**
     * Saves the current screen, its soft-key labels and its menu selection, then schedules target
     * with transitionPending so the current screen keeps its data when left.
     */
    private void pushScreen(int target) {
        ScreenFrame frame = new ScreenFrame();
        frame.screen = screen;
        frame.snapshot = captureStatus();
        frame.selectedItem = selectedItem;
        screenStack.push(frame);
        pendingScreen = target;
        transitionPending = true;
        resumeFromStack = false;
    }

    /**
     * Schedules a return to the stacked screen; does nothing on an empty stack.
     */
    private void popScreen() {
        if (!screenStack.empty()) {
            transitionPending = false;
            resumeFromStack = true;
        }
    }

    /**
     * Pops every frame and runs the covered screen's cleanup with keep false, releasing what those
     * screens held while covered.
     */
    private void unwindStack() {
        while (!screenStack.empty()) {
            ScreenFrame frame = (ScreenFrame) screenStack.pop();
            switch (frame.screen) {
                case 2:
                    leaveSplash();
                    continue;
                case 3:
                    cleanUpTitle();
                    continue;
                case 4:
                    cleanUpGameMode();
                    continue;
                case 5:
                    exitMainMenu();
                    continue;
                case 6:
                    leaveHelpPanel();
                    continue;
                case 7:
                    cleanUpAbout();
                    continue;
                case 8:
                    cleanUpScore();
                    continue;
                case 9:
                    cleanUpExitConfirm();
                    continue;
                case 10:
                    leavePlayerMenu(false);
                    continue;
                case 14:
                    leaveResult(false);
                    continue;
                case 15:
                    leaveHelpPanel();
                    continue;
                case 16:
                    exitMainMenu();
                    continue;
                case 17:
                    exitGame(false);
                    continue;
                case 18:
                    exitGame(false);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * The board is a fixed 176 by 176 square centered horizontally; vertically it is centered but
     * raised if needed to leave one status-bar line below, and never above 0.
     */
    protected final void sizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        // canvasHeight - 176 >> 1 means (canvasHeight - 176) halved; a 176 by 208 canvas with a
        // 16-pixel font gives 16 for both terms, and height 220 gives 22 against 28, so 22 is
        // used.
        boardTop = Math.max(0, Math.min(canvasHeight - 176 >> 1, canvasHeight - 176 - defaultFont.getHeight()));
        boardBottom = boardTop + 176;
        boardLeft = canvasWidth - 176 >> 1;
        boardRight = boardLeft + 176;
        boardCenterX = boardLeft + 88;
        boardCenterY = boardTop + 88;
        computeLayout();
    }

    /**
     * A frame is 66 ms, so framesToMillis(3) is 198.
     */
    public static long framesToMillis(int frames) {
        return frames * 66;
    }

    /**
     * Truncates: 2000 ms gives 30 frames.
     */
    private static long millisToFrames(int millis) {
        return millis / 66;
    }

    /**
     * Fills the whole canvas, not just the board, and clears needsClear so paintLetterbox does not
     * paint over it.
     */
    private void fillBackground(Graphics graphics, int color) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        needsClear = false;
    }

    private void fillBoard(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(boardLeft, boardTop, 176, 176);
    }

    /**
     * Paints color 0 over the four bands outside the board, skipping any band of zero or negative
     * size, when the screen drew inside the board only.
     */
    private void paintLetterbox(Graphics graphics) {
        if (needsClear) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.setColor(0);
            int width = canvasWidth;
            int top = boardTop;
            if (width > 0 && top > 0) {
                graphics.fillRect(0, 0, width, top);
            }
            int bottom = canvasHeight - boardBottom;
            if (width > 0 && bottom > 0) {
                graphics.fillRect(0, boardBottom, width, bottom);
            }
            int left = boardLeft;
            int height = canvasHeight;
            if (left > 0 && height > 0) {
                graphics.fillRect(0, 0, left, height);
            }
            int right = canvasWidth - boardRight;
            if (right > 0 && height > 0) {
                graphics.fillRect(boardRight, 0, right, height);
            }
        }
    }

    /**
     * Turns the static board offsets into absolute coordinates; sizeChanged calls it whenever the
     * board moves.
     */
    private void computeLayout() {
        for (int i = 0; i < xOffsets.length; i++) {
            xPositions[i] = offsetX(xOffsets[i]);
        }
        for (int i = 0; i < yOffsets.length; i++) {
            yPositions[i] = offsetY(yOffsets[i]);
        }
    }

    private int offsetX(int x) {
        return x + boardLeft;
    }

    private int offsetY(int y) {
        return y + boardTop;
    }

    /**
     * Returns its argument unchanged; layout sizes pass through these two functions.
     */
    private static int scaleX(int x) {
        return x;
    }

    private static int scaleY(int y) {
        return y;
    }

    /**
     * Centers on the canvas, unlike drawBoardImage, which centers on the board.
     */
    private void drawCenterImage(Graphics graphics, Image image) {
        graphics.drawImage(image, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawBoardImage(Graphics graphics, Image image) {
        graphics.drawImage(image, boardCenterX, boardCenterY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawWithBackColor(Graphics graphics, int color) {
        backColor = color;
        drawBackdrop(graphics);
    }

    private void drawBackdrop(Graphics graphics) {
        fillBoard(graphics, backColor);
        if (overlayImage != null) {
            drawBoardImage(graphics, overlayImage);
        }
    }

    /**
     * Only overlays loaded by name are released to ImageCache; images given through setOverlay are
     * just dropped.
     */
    private void clearOverlay() {
        overlayImage = null;
        if (overlayName != null) {
            ImageCache.releaseImage(overlayName);
            overlayName = null;
        }
    }

    /**
     * Setting the same image again changes nothing.
     */
    private void setOverlay(Image image) {
        if (image != overlayImage) {
            clearOverlay();
            overlayImage = image;
        }
    }

    /**
     * Names are compared by reference, so passing the same literal again keeps the loaded image;
     * null just clears the overlay.
     */
    private void setOverlayName(String name) {
        if (name != overlayName) {
            clearOverlay();
            if (name != null) {
                overlayImage = ImageCache.getImage(name);
                overlayName = name;
            }
        }
    }

    private void addEffect(Mover mover) {
        drawables.addElement(mover);
    }

    /**
     * Marks the present tickTotal as time zero for this screen's effects.
     */
    private void saveScoreSnapshot() {
        lastScoreTick = tickTotal;
    }

    /**
     * Clears each effect before dropping the list; the leave handlers of the menu-style screens
     * call this.
     */
    private void clearEffects() {
        int size = drawables.size();
        for (int i = 0; i < size; i++) {
            ((Mover) drawables.elementAt(i)).clear();
        }
        drawables.removeAllElements();
    }

    /**
     * Repaints the board background, then each effect at the number of frames since
     * saveScoreSnapshot.
     */
    private void drawEffects(Graphics graphics) {
        drawWithBackColor(graphics, backColor);
        int elapsed = tickTotal - lastScoreTick;
        int size = drawables.size();
        for (int i = 0; i < size; i++) {
            ((Mover) drawables.elementAt(i)).drawAt(graphics, elapsed);
        }
    }

    /**
     * Adds a text that starts startOffset pixels away from x, moves to x plus overshoot over
     * duration, then to x in one step; enterScoreScreen passes -200, 5 and 6 to slide its title in
     * from the left.
     */
    private void addTextEffect(String text, Font font, int color, int x, int y, int padding, int anchor, int startOffset,
            int overshoot, int duration) {
        Mover mover = new TextMover(text, font, color, x + startOffset, y, padding, anchor);
        mover.addStep(x + overshoot, y, duration);
        mover.addStep(x, y, 1);
        addEffect(mover);
    }

    /**
     * Sets up the shared menu read by drawMenu and menuNavigate; keepSelection is true on a return
     * so the selection restored from the stack frame stands, and the left soft key gets code 2,
     * acting as FIRE.
     */
    private void showMenu(String overlay, String title, String[] items, boolean keepSelection, int selection) {
        setOverlayName(overlay);
        titleText = title;
        menuItems = items;
        if (!keepSelection) {
            selectedItem = selection;
        }
        menuFont = FONT_TITLE;
        setStatusLeft(Strings.getString(56));
    }

    private void clearMenu() {
        menuItems = null;
        titleText = null;
        setOverlay(null);
    }

    /**
     * Lays out the optional title and the items as one block centered on board y 93.
     */
    private void drawMenu(Graphics graphics) {
        WrappedText titleBlock = new WrappedText(offsetX(10), offsetY(50), scaleX(150), scaleY(80), menuFont, 16777215);
        titleBlock.setText(titleText);
        int rowHeight = lineHeight();
        int totalHeight = menuItems.length * rowHeight + titleBlock.getTextHeight();
        if (titleText != null) {
            totalHeight += rowHeight;
        }
        // The block's height is the rows plus the title block, plus one more row when titled; for
        // 3 rows of 16 pixels and no title text, the block's top sits half of 48 plus the title
        // height above board y 93.
        int top = offsetY(93) - (totalHeight >> 1);
        titleBlock.setTop(top);
        if (titleText != null) {
            titleBlock.paint(graphics);
        }
        graphics.setFont(FONT_SMALL);
        int itemsTop = top + titleBlock.getTextHeight();
        if (titleText != null) {
            itemsTop += rowHeight;
        }
        drawMenuItems(graphics, itemsTop, rowHeight);
    }

    /**
     * A null item keeps its row as an empty gap; the selected item is bold and in the highlight
     * color.
     */
    private void drawMenuItems(Graphics graphics, int y, int rowHeight) {
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] != null) {
                graphics.setFont(i == selectedItem ? FONT_BIG_SELECTED : FONT_SMALL);
                graphics.setColor(i == selectedItem ? 16773248 : 16777215);
                graphics.drawString(menuItems[i], boardCenterX, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += rowHeight;
        }
    }

    /**
     * Up and down wrap and skip null items. The do-while stops when it comes back to the start, so
     * an all-null menu cannot loop forever. Returns true only for fire on a non-null item.
     */
    private boolean menuNavigate(int action, int type) {
        if (type == KEY_PRESS && menuItems.length > 0) {
            switch (action) {
                case Canvas.UP:
                    {
                        // start is clamped into range, so a selection left past the end of a
                        // shorter menu still ends the loop.
                        int start = Math.min(selectedItem, menuItems.length - 1);
                        do {
                            if (selectedItem-- <= 0) {
                                selectedItem = menuItems.length - 1;
                            }
                        } while (menuItems[selectedItem] == null && selectedItem != start);
                        break;
                    }
                case Canvas.DOWN:
                    {
                        int start = Math.min(selectedItem, menuItems.length - 1);
                        do {
                            if (++selectedItem >= menuItems.length) {
                                selectedItem = 0;
                            }
                        } while (menuItems[selectedItem] == null && selectedItem != start);
                        break;
                    }
                case Canvas.FIRE:
                    if (selectedItem < menuItems.length && menuItems[selectedItem] != null) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Clamps the selection into the menu and, if it lands on a null item, walks upward with wrap
     * to the nearest non-null one; after a full circle of nulls it stops.
     */
    private void selectValidItem() {
        if (menuItems != null && menuItems.length > 0) {
            int start = Math.min(selectedItem, menuItems.length - 1);
            selectedItem = Math.min(selectedItem, menuItems.length - 1);
            selectedItem = Math.max(selectedItem, 0);
            do {
                if (menuItems[selectedItem] != null) {
                    return;
                }
                if (selectedItem-- <= 0) {
                    selectedItem = menuItems.length - 1;
                }
            } while (selectedItem != start);
        }
    }

    /**
     * Maps the 31 non-negative bits of nextInt onto 0 to bound - 1 by scaling rather than modulo,
     * multiplying as a long. Example: bound 4 and value 2^30 give 4 * 2^30 >> 31 = 2.
     */
    private static int randomInRange(Random rng, int bound) {
        long value = rng.nextInt() & 0x7fffffff;
        return (int) (value * bound >> 31);
    }

    /**
     * Inclusive at both ends: randomRange(200, 750) returns 200 to 750.
     */
    static int randomRange(int min, int max) {
        return min + randomInRange(random, max - min + 1);
    }

    private static long nextRandomLong() {
        return random.nextLong();
    }

    /**
     * Plays a sample only while option 0 is on.
     */
    private void playSound(String name) {
        if (options[0] == 1) {
            sound.open(name);
            sound.start(true);
        }
    }

    /**
     * Each value becomes its own record of decimal text, so record ids follow write order,
     * starting at 1 in a freshly created store.
     */
    private static void writeInt(RecordStore store, int value) throws RecordStoreException {
        writeString(store, Integer.toString(value));
    }

    private static void writeLong(RecordStore store, long value) throws RecordStoreException {
        writeString(store, Long.toString(value));
    }

    private static void writeString(RecordStore store, String text) throws RecordStoreException {
        byte[] bytes = text.getBytes();
        store.addRecord(bytes, 0, bytes.length);
    }

    /**
     * A record with no data reads as null and gives 0; text that is not a number throws, which
     * every caller's catch absorbs.
     */
    private static int readInt(RecordStore store, int recordId) throws RecordStoreException {
        String text = readString(store, recordId);
        if (text != null) {
            return Integer.parseInt(text);
        }
        return 0;
    }

    private static long readLong(RecordStore store, int recordId) throws RecordStoreException {
        String text = readString(store, recordId);
        if (text != null) {
            return Long.parseLong(text);
        }
        return 0L;
    }

    private static String readString(RecordStore store, int recordId) throws RecordStoreException {
        byte[] record = store.getRecord(recordId);
        if (record != null) {
            return new String(record);
        }
        return null;
    }

    /**
     * Fills first, then outlines the three edges so the border pixels are covered too.
     */
    static void drawTriangle(Graphics bg, int x1, int y1, int x2, int y2, int x3, int y3) {
        bg.fillTriangle(x1, y1, x2, y2, x3, y3);
        bg.drawLine(x1, y1, x2, y2);
        bg.drawLine(x2, y2, x3, y3);
        bg.drawLine(x3, y3, x1, y1);
    }

    private int lineHeight() {
        return fontHeight(FONT_SMALL);
    }

    private static int fontHeight(Font font) {
        return font.getHeight();
    }

    /**
     * Requests a collection and restarts the 10 s collection timer of run.
     */
    private void gcAndReset() {
        Runtime.getRuntime().gc();
        elapsedMs = 0;
    }

    /**
     * Reads prices.dat once (until releaseQuestionData): a UTF header and a short that are
     * skipped, a group count and group sizes summed into questionCount, the answers per question,
     * one length short per question, then all question bytes.
     */
    private void loadQuestions() {
        if (needsQuestionLoad) {
            InputStream resourceAsStream = null;
            try {
                resourceAsStream = getClass().getResourceAsStream("prices.dat");
                if (resourceAsStream == null) {
                    throw new RuntimeException("Error opening prices.dat");
                }
                DataInputStream stream = new DataInputStream(resourceAsStream);
                stream.readUTF();
                stream.readShort();
                short groupCount = stream.readShort();
                questionCount = 0;
                for (int i = 0; i < groupCount; i++) {
                    short groupSize = stream.readShort();
                    questionCount += groupSize;
                }
                choicesPerQuestion = stream.readShort();
                questionOffsets = new int[questionCount + 1];
                int offset = 0;
                questionOffsets[0] = 0;
                int index = 0;
                // Lengths become prefix sums: lengths 30 and 25 give offsets 0, 30 and 55, and 55
                // bytes are then read.
                while (index < questionCount) {
                    offset += stream.readShort();
                    int[] offsets = questionOffsets;
                    index++;
                    offsets[index] = offset;
                }
                questionData = new byte[offset];
                stream.readFully(questionData);
                // A saved seed rebuilds the same order, so play goes on where the last session
                // stopped; the index is clamped in case the file now holds fewer questions.
                // Without one, a new seed is drawn.
                if (loadSavedQuestionState()) {
                    questionIndex = Math.min(questionIndex, questionCount - 1);
                    shuffleOrder(questionCount);
                } else {
                    reshuffleQuestions();
                }
                needsQuestionLoad = false;
                computeLayoutRows();
                return;
            } catch (IOException e) {
                // An I/O failure becomes an unchecked exception, and needsQuestionLoad stays true
                // so a later call tries again.
                throw new RuntimeException(e.getMessage());
            } finally {
                // The stream is closed whether the read succeeded or failed.
                if (resourceAsStream != null) {
                    try {
                        resourceAsStream.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    private void releaseQuestionData() {
        questionData = null;
        questionOffsets = null;
    }

    /**
     * New seed, generator and order, starting from the first position.
     */
    private void reshuffleQuestions() {
        questionSeed = nextRandomLong();
        questionRandom = new Random(questionSeed);
        questionIndex = 0;
        shuffleOrder(questionCount);
    }

    /**
     * Swaps each position with a random one from the whole range, using only questionRandom, so
     * one seed always yields the same order.
     */
    private void shuffleOrder(short count) {
        questionOrder = new short[count];
        for (int i = 0; i < count; i++) {
            questionOrder[i] = (short) i;
        }
        for (int i = 0; i < count; i++) {
            int swap = randomInRange(questionRandom, count);
            short saved = questionOrder[i];
            questionOrder[i] = questionOrder[swap];
            questionOrder[swap] = saved;
        }
    }

    /**
     * Rewrites the store as exactly two records, the seed (id 1) then the index (id 2), the layout
     * loadSavedQuestionState checks for; write errors are ignored.
     */
    private void saveQuestionState() {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("questionData");
            } catch (Exception e) {}
            store = RecordStore.openRecordStore("questionData", true);
            writeLong(store, questionSeed);
            writeInt(store, questionIndex);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception closeError) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Accepts the store only with exactly two records; any other count or an error makes the
     * caller reshuffle.
     */
    private boolean loadSavedQuestionState() {
        boolean loaded = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("questionData", false);
            if (store.getNumRecords() == 2) {
                questionSeed = readLong(store, 1);
                questionIndex = readInt(store, 2);
                questionRandom = new Random(questionSeed);
                loaded = true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
        }
        return loaded;
    }

    /**
     * Loads the data if needed, takes the next question, reshuffles with a new seed after the last
     * one, and saves the position on every call so a restart does not repeat a question.
     */
    private ShuffledList nextQuestionSet() {
        loadQuestions();
        short id = questionOrder[questionIndex];
        questionIndex++;
        if (questionIndex >= questionOrder.length) {
            reshuffleQuestions();
        }
        saveQuestionState();
        return buildQuestionSet(id);
    }

    /**
     * Keeps as many answers per question as fit below the title at the score font, but at least 6
     * and at most the number stored. Example: 10 answers, 15-pixel rows and 130 pixels: 150 is too
     * tall, rows up to 120 fit, so 8 are kept.
     */
    private void computeLayoutRows() {
        visibleRows = choicesPerQuestion;
        int listTop = offsetY(5) + FONT_TITLE.getHeight();
        int available = boardBottom - scaleY(2) - listTop;
        if (visibleRows * FONT_SCORE.getHeight() > available) {
            short rows = 0;
            int used = 0;
            for (int i = 0; i < choicesPerQuestion; i++) {
                if ((used += FONT_SCORE.getHeight()) < available) {
                    rows++;
                }
            }
            visibleRows = rows;
        }
        if (visibleRows < 6) {
            visibleRows = 6;
        }
        if (visibleRows > choicesPerQuestion) {
            visibleRows = choicesPerQuestion;
        }
    }

    /**
     * Decodes one question from its byte range: the question text, then each stored answer's text
     * and short points, keeping only the first visibleRows pairs; the rest are read just to move
     * past them.
     */
    private ShuffledList buildQuestionSet(int id) {
        int start = questionOffsets[id];
        int length = questionOffsets[id + 1] - start;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(questionData, start, length);
            DataInputStream stream = new DataInputStream(bytes);
            String question = stream.readUTF();
            String[] answers = new String[visibleRows];
            int[] points = new int[visibleRows];
            for (int i = 0; i < choicesPerQuestion; i++) {
                String answer = stream.readUTF();
                if (i < visibleRows) {
                    answers[i] = answer;
                }
                short value = stream.readShort();
                if (i < visibleRows) {
                    points[i] = value;
                }
            }
            ShuffledList set;
            return set = new ShuffledList(question, answers, points);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Builds the scrolling text panel next to its image and loads that image from the cache.
     */
    private void createPanel() {
        textPanel = new ScrollList(offsetX(50), offsetY(titleY), scaleX(118), scaleY(70), FONT_PANEL, 0);
        textPanel.setArrowsVisible(true);
        currentText = null;
        panelImages = ImageCache.getImages(panelImageNames);
    }

    private void releasePanel() {
        ImageCache.releaseImages(panelImageNames);
        panelImages = null;
        textPanel = null;
        currentText = null;
    }

    private void updatePanel(int frames) {
        if (textPanel != null) {
            textPanel.animateScroll(frames);
        }
    }

    /**
     * Resets the panel only when the text differs, so calls repeated every tick do not restart its
     * scrolling; the left soft key then gets string 63 with code 2, acting as FIRE.
     */
    private void setPanelText(String text) {
        if (!text.equals(currentText)) {
            currentText = text;
            textPanel.setText(text);
            setStatusLeft(Strings.getString(63));
        }
    }

    private void drawPanelAndBar(Graphics graphics) {
        textPanel.setHeight(scaleY(70));
        drawPanelImage(graphics);
    }

    private void drawPanelImage(Graphics graphics) {
        graphics.drawImage(panelImages[0], offsetX(171), offsetY(titleY - 5), Graphics.TOP | Graphics.RIGHT);
        textPanel.paint(graphics);
    }

    /**
     * The panel sees the key first; true means it used the key and the state handler must not act
     * on it.
     */
    private boolean panelKey(int keyCode, int action, int type) {
        return textPanel.handleKey(action, type);
    }

    /**
     * Builds a ranked score list (mode 0) with a three-digit score cell per row taken from points.
     */
    private void initChoices(String[] texts, int[] points, int x, int y, int width, int height, Font font, int textColor,
            int okColor) {
        choiceTexts = texts;
        // Room for three digit widths plus 2 pixels.
        choiceWidth = font.charWidth('0') * 3 + 2;
        choiceDigits = new char[choiceTexts.length][3];
        for (int i = 0; i < choiceDigits.length; i++) {
            setDigits(i, points[i]);
        }
        progressPct = 0;
        choiceMode = 0;
        layoutChoices(x, y, width, height, font, textColor, okColor);
    }

    /**
     * Builds a plain answer list (mode 1) from the set's answer texts, with the selected row's bar
     * full.
     */
    private void initChoicesFromSet(ShuffledList set, int x, int y, int width, int height, Font font, int textColor,
            int okColor) {
        choiceTexts = set.values;
        progressPct = 100;
        choiceMode = 1;
        layoutChoices(x, y, width, height, font, textColor, okColor);
    }

    /**
     * Lays the rows out top to bottom and clears all chosen and hidden flags; the selection starts
     * on row 0.
     */
    private void layoutChoices(int x, int y, int width, int height, Font font, int textColor, int okColor) {
        choiceFont = font;
        choiceOkColor = okColor;
        choiceTextColor = textColor;
        selectedRow = 0;
        scanRow = 0;
        choiceChosen = new boolean[choiceTexts.length];
        choiceHidden = new boolean[choiceTexts.length];
        scoreHidden = new boolean[choiceTexts.length];
        for (int i = 0; i < choiceChosen.length; i++) {
            choiceChosen[i] = false;
            choiceHidden[i] = false;
            scoreHidden[i] = false;
        }
        optionRows = new MarqueeLabel[choiceTexts.length];
        // Text starts at least at x 1 and is kept 2 pixels inside the canvas edge; mode 0 also
        // gives up room for the score cell.
        int left = Math.max(1, x);
        int rowY = y;
        int maxWidth = Math.min(width, canvasWidth - left - 2);
        if (choiceMode == 0) {
            maxWidth -= choiceWidth + 5;
        }
        int rowIndex = 0;
        int numberWidth;
        // The number column fits "0." or, with ten or more rows, "00.", plus 2 pixels.
        if (choiceTexts.length >= 10) {
            numberWidth = font.stringWidth("00.") + 2;
        } else {
            numberWidth = font.stringWidth("0.") + 2;
        }
        int textX = left + numberWidth;
        int textWidth = maxWidth - (numberWidth + 5);
        int rightX = width - numberWidth;
        choiceNumberX = x;
        choiceRightX = rightX;
        // Rows share the height evenly but are never shorter than the font: 3 rows in 60 pixels
        // with a 15-pixel font sit 20 apart.
        int rowHeight = Math.max(height / choiceTexts.length, choiceFont.getHeight());
        for (int i = 0; i < choiceTexts.length; i++) {
            MarqueeLabel row = new MarqueeLabel(textX, rowY, textWidth, rowHeight);
            if (choiceMode == 0) {
                // Pad with dots up to the score column
                while (font.stringWidth(choiceTexts[i]) < textWidth - choiceFont.charWidth('.')) {
                    StringBuffer buffer = new StringBuffer();
                    String[] texts = choiceTexts;
                    texts[i] = buffer.append(texts[i]).append('.').toString();
                }
            }
            row.setText(choiceTexts[i]);
            row.setFont(choiceFont);
            optionRows[i] = row;
            rowY += rowHeight;
        }
    }

    private void clearChoices() {
        optionRows = null;
        choiceTexts = null;
        choiceChosen = null;
        choiceFont = null;
        choiceDigits = null;
        choiceHidden = null;
        scoreHidden = null;
    }

    /**
     * Clamps to 0 to 100.
     */
    private void setProgress(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        progressPct = percent;
    }

    /**
     * Shows or hides the first unchosen row from scanRow on, moving scanRow past chosen rows;
     * tickGame alternates it to blink the row about to be used up.
     */
    private void revealNextChoice(boolean hidden) {
        if (choiceChosen[scanRow]) {
            if (scanRow < optionRows.length) {
                scanRow++;
                revealNextChoice(hidden);
                return;
            }
            return;
        }
        setChoiceHidden(scanRow, hidden);
    }

    /**
     * Sets whether the row's text is hidden; the answer timer toggles it to blink a row.
     */
    private void setChoiceHidden(int row, boolean hidden) {
        choiceHidden[row] = hidden;
    }

    /**
     * Hides or shows the row's score cell.
     */
    private void setScoreHidden(int row, boolean hidden) {
        scoreHidden[row] = hidden;
    }

    /**
     * Draws the selection bar (mode 1), then each row's text unless hidden, its number, and in
     * mode 0 its score cell: digits once chosen, three filled boxes before.
     */
    private void drawChoices(Graphics graphics) {
        if (selectedRow != -1 && choiceMode != 0) {
            MarqueeLabel row = optionRows[selectedRow];
            int left = row.left;
            int middle = row.getBaseline() + row.getFontHeight() / 2;
            int width = row.width;
            int height = row.getFontHeight();
            int top = middle - height / 2;
            graphics.setColor(65280);
            graphics.drawRect(left, top, width, height);
            // Example: a 100-pixel row at 40 percent fills 40 pixels, inset by one inside the
            // frame.
            int filled = width * progressPct / 100;
            graphics.setColor(60928);
            graphics.fillRect(left + 1, top + 1, filled - 1, height - 1);
        }
        for (int i = 0; i < optionRows.length; i++) {
            MarqueeLabel row = optionRows[i];
            // Chosen rows take the ok color; only the selected row scrolls and shows its full
            // text.
            row.color = choiceChosen[i] ? choiceOkColor : choiceTextColor;
            row.setAnimated(i == selectedRow);
            row.truncated = i != selectedRow;
            if (!choiceHidden[i]) {
                row.paint(graphics);
            }
            graphics.setFont(choiceFont);
            graphics.setColor(choiceTextColor);
            graphics.drawString(new StringBuffer().append(String.valueOf(i + 1)).append(".").toString(), choiceNumberX,
                    row.getBaseline(), Graphics.TOP | Graphics.LEFT);
            // The three digits run right to left from choiceRightX past the row's left edge, one
            // digit width plus 2 pixels apart.
            if (choiceMode == 0 && choiceWidth > 0 && !scoreHidden[i]) {
                if (choiceChosen[i]) {
                    int rightX = row.left + choiceRightX;
                    int baseline = row.getBaseline();
                    int charWidth = choiceFont.charWidth('0');
                    graphics.setFont(choiceFont);
                    graphics.setColor(choiceOkColor);
                    int digitX = rightX - (charWidth + 2);
                    graphics.drawChar(choiceDigits[i][2], digitX, baseline, Graphics.TOP | Graphics.LEFT);
                    int nextX = digitX - (charWidth + 2);
                    graphics.drawChar(choiceDigits[i][1], nextX, baseline, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChar(choiceDigits[i][0], nextX - (charWidth + 2), baseline,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Before a row is chosen, three boxes cover the digit positions so its score
                    // stays hidden.
                    int rightX = row.left + choiceRightX;
                    int baseline = row.getBaseline();
                    int charWidth = choiceFont.charWidth('0');
                    int height = choiceFont.getHeight();
                    graphics.setColor(choiceOkColor);
                    int digitX = rightX - (charWidth + 2);
                    graphics.fillRect(digitX, baseline, charWidth, height);
                    int nextX = digitX - (charWidth + 2);
                    graphics.fillRect(nextX, baseline, charWidth, height);
                    graphics.fillRect(nextX - (charWidth + 2), baseline, charWidth, height);
                }
            }
        }
    }

    /**
     * Advances each row's scrolling by the frames' milliseconds.
     */
    private void updateChoiceTimers(int frames) {
        long millis = framesToMillis(frames);
        for (int i = 0; i < optionRows.length; i++) {
            optionRows[i].update(millis);
        }
    }

    private int choiceY(int row) {
        return optionRows[row].getBaseline();
    }

    /**
     * In mode 0 the number column's width is taken off choiceNumberX; in mode 1 the result is
     * choiceNumberX itself.
     */
    private int choiceNumberXPos() {
        int numberWidth = 0;
        if (choiceMode == 0) {
            if (choiceTexts.length >= 10) {
                numberWidth = choiceFont.stringWidth("00.") + 2;
            } else {
                numberWidth = choiceFont.stringWidth("0.") + 2;
            }
        }
        return choiceNumberX - numberWidth;
    }

    /**
     * Replaces a row's text, padding it with dots in mode 0 up to nearly the row's width, as
     * layoutChoices does.
     */
    private void setChoiceText(int row, String text) {
        if (choiceMode == 0) {
            for (; choiceFont.stringWidth(text) < optionRows[row].width - choiceFont.charWidth('.'); text = new StringBuffer()
                    .append(text).append('.').toString()) {}
        }
        optionRows[row].setText(text);
    }

    /**
     * Marks a row chosen and, if it was selected, moves the selection to the next free row, or to
     * the previous one from the last row.
     */
    private void markChosen(int row) {
        choiceChosen[row] = true;
        if (selectedRow == row) {
            if (selectedRow < choiceTexts.length - 1) {
                selectNextChoice();
                return;
            }
            selectPrevChoice();
        }
    }

    /**
     * Marks the first unchosen row from scanRow on and moves scanRow past it; with moveSelection,
     * a selection on that row moves off it.
     */
    private void chooseNext(boolean moveSelection) {
        if (!choiceChosen[scanRow]) {
            choiceChosen[scanRow] = true;
            if (moveSelection && selectedRow == scanRow) {
                if (selectedRow < choiceTexts.length - 1) {
                    selectNextChoice();
                } else {
                    selectPrevChoice();
                }
            }
            scanRow++;
            return;
        }
        scanRow++;
        chooseNext(moveSelection);
    }

    /**
     * Up and down move through unchosen rows; any other key returns false so FIRE reaches the
     * caller.
     */
    private boolean handleChoiceKey(int action) {
        if (action == Canvas.UP) {
            selectPrevChoice();
            return true;
        }
        if (action == Canvas.DOWN) {
            selectNextChoice();
            return true;
        }
        return false;
    }

    /**
     * Steps up with wrap, skipping chosen rows; when every row is chosen the selection becomes -1
     * and further moves do nothing.
     */
    private void selectPrevChoice() {
        if (selectedRow != -1) {
            selectedRow--;
            int first = findLowestUnchosen();
            if (first == -1) {
                selectedRow = -1;
                return;
            }
            if (selectedRow < first) {
                selectedRow = choiceTexts.length - 1;
            }
            if (choiceChosen[selectedRow]) {
                if (allChosen()) {
                    selectedRow = -1;
                    return;
                }
                selectPrevChoice();
            }
        }
    }

    /**
     * Mirror of selectPrevChoice going down: past the highest unchosen row it wraps to 0.
     */
    private void selectNextChoice() {
        if (selectedRow != -1) {
            selectedRow++;
            int last = findHighestUnchosen();
            if (last == -1) {
                selectedRow = -1;
                return;
            }
            if (selectedRow > last) {
                selectedRow = 0;
            }
            if (choiceChosen[selectedRow]) {
                if (allChosen()) {
                    selectedRow = -1;
                    return;
                }
                selectNextChoice();
            }
        }
    }

    /**
     * Scans downward keeping the last hit, which is the lowest unchosen index, or -1.
     */
    private int findLowestUnchosen() {
        int found = -1;
        for (int i = choiceChosen.length - 1; i >= 0; i--) {
            if (!choiceChosen[i]) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Scans upward keeping the last hit, which is the highest unchosen index, or -1.
     */
    private int findHighestUnchosen() {
        int found = -1;
        for (int i = 0; i < choiceChosen.length; i++) {
            if (!choiceChosen[i]) {
                found = i;
            }
        }
        return found;
    }

    /**
     * True for an empty list too.
     */
    private boolean allChosen() {
        boolean all = true;
        for (int i = 0; i < choiceChosen.length; i++) {
            if (!choiceChosen[i]) {
                all = false;
            }
        }
        return all;
    }

    private void resetHelpText() {
        setStatusLeft(Strings.getString(56));
    }

    /**
     * Writes the value into three cells left-padded with '0': for 45 the shift is 1, so cell 0 is
     * '0', cell 1 matches 2 + 1 == 3 and takes '4', and cell 2 takes '5', giving 045.
     */
    private void setDigits(int row, int value) {
        char[] digits = String.valueOf(value).toCharArray();
        int shift = choiceDigits[row].length - digits.length;
        boolean started = false;
        for (int i = 0; i < choiceDigits[row].length; i++) {
            if (started) {
                choiceDigits[row][i] = digits[i - shift];
            } else if (digits.length + i == choiceDigits[row].length) {
                started = true;
                choiceDigits[row][i] = digits[i - shift];
            } else {
                choiceDigits[row][i] = '0';
            }
        }
    }

    private void clearStatuses() {
        for (int i = 0; i < 2; i++) {
            clearStatus(i);
        }
    }

    /**
     * Copies both arrays, so later label changes do not alter a saved frame.
     */
    private ScreenSnapshot captureStatus() {
        ScreenSnapshot snapshot = new ScreenSnapshot();
        snapshot.codes = new int[statusCodes.length];
        System.arraycopy(statusCodes, 0, snapshot.codes, 0, statusCodes.length);
        snapshot.texts = new String[statusTexts.length];
        System.arraycopy(statusTexts, 0, snapshot.texts, 0, statusTexts.length);
        return snapshot;
    }

    /**
     * Puts back the labels saved by pushScreen when a stacked screen returns.
     */
    private void restoreStatus(ScreenSnapshot snapshot) {
        clearStatuses();
        System.arraycopy(snapshot.codes, 0, statusCodes, 0, statusCodes.length);
        System.arraycopy(snapshot.texts, 0, statusTexts, 0, statusTexts.length);
    }

    /**
     * Right soft key with code 4, which handleKey turns into GAME_A.
     */
    private void setStatusRight(String text) {
        setStatus(1, text, 4);
    }

    /**
     * Left soft key with code 2, which handleKey turns into FIRE.
     */
    private void setStatusLeft(String text) {
        setStatus(0, text, 2);
    }

    /**
     * Sets a back label with code 1 (pop) only if the right key has no action yet.
     */
    private void setStatusRightIfEmpty(String text) {
        if (statusCodes[1] == 0) {
            setStatus(1, text, 1);
        }
    }

    private void setPendingTitle(String title) {
        pendingTitle = title;
        showHelpHint();
    }

    /**
     * Right soft key with code 3, which pushes the in-game menu, screen 16.
     */
    private void showHelpHint() {
        setStatus(1, Strings.getString(55), 3);
    }

    /**
     * Runs or translates the action of a soft-key label code: 1 pops and 3 pushes the menu, both
     * returning -1; 2 becomes -2 for FIRE; 4 passes through for GAME_A; a label without a code
     * returns result unchanged.
     */
    private int keyAction(int result, int action) {
        switch (action) {
            case 1:
                popScreen();
                return -1;
            case 2:
                return -2;
            case 3:
                pushScreen(16);
                return -1;
            case 4:
                return 4;
            default:
                return result;
        }
    }

    /**
     * Draws each label on a color-0 box as wide as its text, on the bottom line of the canvas: the
     * left label at the left edge, the right label at the right edge.
     */
    private void drawStatusBar(Graphics graphics) {
        int height = defaultFont.getHeight();
        int top = canvasHeight - height;
        graphics.setFont(defaultFont);
        String left = statusTexts[0];
        if (left != null) {
            int stringWidth = defaultFont.stringWidth(left);
            graphics.setColor(0);
            graphics.fillRect(0, top, stringWidth, height);
            graphics.setColor(16777215);
            graphics.drawString(left, 0, top, Graphics.TOP | Graphics.LEFT);
        }
        String right = statusTexts[1];
        if (right != null) {
            int stringWidth = defaultFont.stringWidth(right);
            int x = canvasWidth - stringWidth;
            graphics.setColor(0);
            graphics.fillRect(x, top, stringWidth, height);
            graphics.setColor(16777215);
            graphics.drawString(right, x, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Key codes -6 and -7 are read as the left and right soft keys; with no label the fallback is
     * 1 or 2, which handleKey passes by without effect, and other keys return 0.
     */
    private int mapSoftKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return keyAction(2, statusCodes[1]);
            case -6:
                return keyAction(1, statusCodes[0]);
            default:
                return 0;
        }
    }

    private void clearStatus(int side) {
        statusTexts[side] = null;
        statusCodes[side] = 0;
    }

    /**
     * A null text or a code of 0 clears the side instead.
     */
    private void setStatus(int side, String text, int action) {
        if (text != null && action != 0) {
            statusTexts[side] = text;
            statusCodes[side] = action;
            return;
        }
        clearStatus(side);
    }

    /**
     * Makes the single ten-row table and fills it from the store, or from the defaults when the
     * store is missing or has another layout.
     */
    private void loadScores() {
        highScores = new int[1][];
        highNames = new String[1][];
        for (int i = 0; i < 1; i++) {
            highScores[i] = new int[10];
            highNames[i] = new String[10];
        }
        if (!readScores()) {
            resetScores();
        }
    }

    private void flushScores() {
        storeScores();
    }

    /**
     * Default scores with the empty-name string in every row; marked dirty so the next store
     * writes it.
     */
    private void resetScores() {
        for (int i = 0; i < 1; i++) {
            String[] names = highNames[i];
            System.arraycopy(defaultScores[i], 0, highScores[i], 0, 10);
            for (int j = 0; j < names.length; j++) {
                names[j] = emptyScore;
            }
        }
        scoresDirty = true;
    }

    /**
     * Puts the score at the first rank it equals or beats, shifting lower rows down and dropping
     * the tenth; returns that rank or -1. With the defaults, 800 beats 746 at rank 5, so 746 moves
     * to 6 and 361 drops off.
     */
    private int insertScore(int table, String name, int score) {
        int[] scores = highScores[table];
        for (int i = 0; i < 10; i++) {
            if (score >= scores[i]) {
                String[] names = highNames[table];
                int next = i + 1;
                if (next < 10) {
                    System.arraycopy(scores, i, scores, next, 10 - next);
                    System.arraycopy(names, i, names, next, 10 - next);
                }
                scores[i] = score;
                names[i] = name;
                scoresDirty = true;
                return i;
            }
        }
        return -1;
    }

    /**
     * When dirty, rewrites the store as a header record plus a name record and a score record per
     * row, 21 records in all.
     */
    private void storeScores() {
        if (scoresDirty) {
            RecordStore store = null;
            try {
                try {
                    RecordStore.deleteRecordStore("hiscores");
                } catch (Exception e) {}
                store = RecordStore.openRecordStore("hiscores", true);
                store.addRecord(scoreRecordHeader, 0, scoreRecordHeader.length);
                for (int i = 0; i < 1; i++) {
                    int[] scores = highScores[i];
                    String[] names = highNames[i];
                    for (int j = 0; j < 10; j++) {
                        writeString(store, names[j]);
                        writeInt(store, scores[j]);
                    }
                }
                store.closeRecordStore();
                scoresDirty = false;
                return;
            } catch (Exception e) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                        return;
                    } catch (Exception closeError) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Accepts only a 21-record store; record 1 is the header and is read but not checked, then
     * names and scores alternate from record 2.
     */
    private boolean readScores() {
        boolean loaded = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("hiscores", false);
            if (store.getNumRecords() == 21) {
                int recordId = 1;
                recordId++;
                store.getRecord(1);
                for (int i = 0; i < 1; i++) {
                    int[] scores = highScores[i];
                    String[] names = highNames[i];
                    for (int j = 0; j < 10; j++) {
                        names[j] = readString(store, recordId++);
                        scores[j] = readInt(store, recordId++);
                    }
                }
                loaded = true;
                scoresDirty = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
        }
        return loaded;
    }

    /**
     * Draws rows from y until clipBottom; rows above clipTop still advance y but are not drawn,
     * which lets the caller scroll by moving y. Returns the y below the last row handled.
     */
    private int drawScoreTable(Graphics graphics, String header, int table, int x, int width, int y, int clipTop,
            int clipBottom, int highlight) {
        if (y < clipBottom) {
            Font smallFont = FONT_SMALL;
            graphics.setColor(16777215);
            if (header != null) {
                WrappedText headerBlock = new WrappedText(x, y, width, canvasHeight, headerFont, 16777215);
                headerBlock.setText(header);
                headerBlock.vCentered = false;
                headerBlock.paint(graphics);
                y += headerBlock.getTextHeight() + 2;
            }
            int[] scores = highScores[table];
            String[] names = highNames[table];
            graphics.setFont(smallFont);
            int rowHeight = fontHeight(smallFont);
            int rankX = x;
            int nameX = x + (smallFont.charWidth('8') << 1) + 4;
            int scoreX = x + width;
            int visibleTop = clipTop - rowHeight;
            int row = 0;
            while (row < scores.length && y < clipBottom) {
                boolean highlighted = false;
                if (highlight == row) {
                    highlighted = true;
                }
                graphics.setColor(highlighted ? 16773248 : 16777215);
                if (y > visibleTop) {
                    graphics.drawChars(scoreRankChars, row << 1, 2, rankX, y, Graphics.TOP | Graphics.LEFT);
                }
                String scoreText = Integer.toString(scores[row]);
                // A name too wide for the space left of its score pushes the score down a line,
                // making that row two lines tall.
                int nameSpace = scoreX - smallFont.stringWidth(scoreText) - nameX - 5;
                String name = names[row];
                boolean wraps = smallFont.stringWidth(name) > nameSpace;
                if (y > visibleTop) {
                    graphics.drawString(name, nameX, y, Graphics.TOP | Graphics.LEFT);
                }
                if (wraps) {
                    y += rowHeight;
                }
                if (y > visibleTop) {
                    graphics.drawString(scoreText, scoreX, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += rowHeight;
                y += 2;
                row++;
            }
        }
        return y;
    }

    /**
     * A pending reset or exit waits one tick so the wait message gets painted; then the reset
     * writes the defaults and shows its notice for 40 paints, and an exit pops the menu.
     */
    private void menuTick() {
        menuTicks++;
        if (resetPending) {
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                resetScores();
                storeScores();
                resetPending = false;
                introTicks = 40;
            }
        }
        if (exitPending) {
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            popScreen();
        }
    }

    /**
     * After the title, shows the quit confirmation, the post-reset notice or the option rows in
     * that order of precedence, or the wait message while a reset or exit is pending.
     */
    private void drawMainMenu(Graphics graphics) {
        drawEffects(graphics);
        String title = "";
        if (menuKind == 5) {
            title = Strings.getString(49);
        } else if (menuKind == 16) {
            title = Strings.getString(33);
        }
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(title, centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        if (!resetPending && !exitPending) {
            // Quit confirmation from the quit row, using the same two choices as the exit screen.
            if (inSubMenu) {
                WrappedText block = new WrappedText(offsetX(10), offsetY(60), scaleX(150), scaleY(60), FONT_SMALL,
                        16777215);
                block.setText(Strings.getString(31));
                block.paint(graphics);
                int y = block.getBottom() + lineHeight();
                int x = boardCenterX;
                for (int i = 0; i < quitChoices.length; i++) {
                    graphics.setColor(i == subChoice ? 16773248 : 16777215);
                    graphics.setFont(i == subChoice ? FONT_BIG_SELECTED : FONT_SMALL);
                    graphics.drawString(quitChoices[i], x, y, Graphics.TOP | Graphics.HCENTER);
                    y += lineHeight();
                }
                return;
            }
            // Each paint here uses up one of the notice's 40 paints.
            if (introTicks > 0) {
                WrappedText block = new WrappedText(offsetX(10), offsetY(60), scaleX(150), scaleY(60), FONT_SMALL,
                        16777215);
                block.setText(Strings.getString(48));
                block.paint(graphics);
                introTicks--;
                return;
            }
            int labelX = offsetX(15);
            // Rows start a little above board center; each row steps down by one line plus 5
            // pixels.
            int y = boardCenterY - rowCount / 2 - scaleY(10);
            int rowStep = lineHeight() + scaleY(5);
            boolean underline = false;
            for (int row = 0; row < rowCount; row++) {
                // Toggle row: label at the left, string 46 at the right for value 0 and string 47
                // left of it for value 1; the current value is underlined and the focused column
                // highlighted.
                if (rowKinds[row] == 0) {
                    graphics.setFont(FONT_SMALL);
                    graphics.setColor(16777215);
                    graphics.drawString(rowLabels[row], labelX, y, Graphics.BASELINE | Graphics.LEFT);
                    boolean zeroActive = false;
                    if (row == soundRow) {
                        zeroActive = options[0] == 0;
                    }
                    if (row == musicRow) {
                        zeroActive = options[1] == 0;
                    }
                    if (zeroActive) {
                        underline = true;
                    }
                    if (focusRow == row && focusColumn == 0) {
                        graphics.setColor(16773248);
                        graphics.setFont(focusFont);
                    } else {
                        graphics.setColor(16777215);
                        graphics.setFont(FONT_SMALL);
                    }
                    String zeroLabel = Strings.getString(46);
                    int zeroX = offsetX(156);
                    graphics.drawString(zeroLabel, zeroX, y, Graphics.BASELINE | Graphics.RIGHT);
                    if (underline) {
                        graphics.drawLine(zeroX, y + 3, zeroX - graphics.getFont().stringWidth(zeroLabel), y + 3);
                        underline = false;
                    }
                    boolean oneActive = false;
                    if (row == soundRow) {
                        oneActive = options[0] == 1;
                    }
                    if (row == musicRow) {
                        oneActive = options[1] == 1;
                    }
                    if (oneActive) {
                        underline = true;
                    }
                    if (focusRow == row && focusColumn == 1) {
                        graphics.setColor(16773248);
                        graphics.setFont(focusFont);
                    } else {
                        graphics.setColor(16777215);
                        graphics.setFont(FONT_SMALL);
                    }
                    int zeroWidth = focusFont.stringWidth(zeroLabel);
                    String oneLabel = Strings.getString(47);
                    int oneX = zeroX - zeroWidth - scaleX(5);
                    graphics.drawString(oneLabel, oneX, y, Graphics.BASELINE | Graphics.RIGHT);
                    if (underline) {
                        graphics.drawLine(oneX, y + 3, oneX - graphics.getFont().stringWidth(oneLabel), y + 3);
                        underline = false;
                    }
                } else if (rowKinds[row] == 1) {
                    if (focusRow == row) {
                        graphics.setColor(16773248);
                        graphics.setFont(focusFont);
                    } else {
                        graphics.setColor(16777215);
                        graphics.setFont(FONT_SMALL);
                    }
                    if (focusRow == row) {
                        graphics.setColor(16773248);
                        graphics.setFont(focusFont);
                    } else {
                        graphics.setColor(16777215);
                        graphics.setFont(FONT_SMALL);
                    }
                    // Action row: the label is wrapped to 120 pixels and centered line by line;
                    // the step back before the common step makes the row exactly as tall as its
                    // lines.
                    int height = graphics.getFont().getHeight();
                    WrappedText block = new WrappedText(0, y, Math.min(canvasWidth, scaleX(120)), canvasHeight, focusFont,
                            0);
                    block.setText(rowLabels[row]);
                    for (int line = 0; line < block.lines.size(); line++) {
                        graphics.drawString((String) block.lines.elementAt(line), boardCenterX, y,
                                Graphics.BASELINE | Graphics.HCENTER);
                        y += height;
                    }
                    y -= rowStep;
                }
                y += rowStep;
            }
            return;
        }
        // Shown while a reset or exit is pending.
        WrappedText block = new WrappedText(offsetX(10), offsetY(60), scaleX(150), scaleY(60), FONT_SMALL, 16777215);
        block.setText(Strings.getString(65));
        block.paint(graphics);
    }

    /**
     * Sets up either menu: kind 5 has sound, music and reset rows; kind 16 has help, sound, music
     * and quit rows and starts the looped music track when music is on and the game is not paused.
     */
    private void enterMainMenu(int kind) {
        saveScoreSnapshot();
        setOverlayName("ma");
        backColor = 29816;
        focusFont = Font.getFont(FONT_SMALL.getFace(), Font.STYLE_BOLD, FONT_SMALL.getSize());
        menuKind = kind;
        menuTicks = 0;
        focusRow = 0;
        introTicks = 0;
        inSubMenu = false;
        subChoice = 1;
        waitTicks = 0;
        resetPending = false;
        exitPending = false;
        optionsDirty = false;
        if (kind == 5) {
            soundRow = 0;
            musicRow = 1;
            resetRow = 2;
            helpRow = -1;
            quitRow = -1;
            rowCount = 3;
            rowLabels = new String[rowCount];
            rowLabels[soundRow] = Strings.getString(51);
            rowLabels[musicRow] = Strings.getString(50);
            rowLabels[resetRow] = Strings.getString(53);
            rowKinds = new int[rowCount];
            rowKinds[soundRow] = 0;
            rowKinds[musicRow] = 0;
            rowKinds[resetRow] = 1;
        } else if (kind == 16) {
            helpRow = 0;
            soundRow = 1;
            musicRow = 2;
            resetRow = -1;
            quitRow = 3;
            rowCount = 4;
            rowLabels = new String[rowCount];
            rowLabels[helpRow] = Strings.getString(3);
            rowLabels[soundRow] = Strings.getString(51);
            rowLabels[musicRow] = Strings.getString(50);
            rowLabels[quitRow] = Strings.getString(7);
            rowKinds = new int[rowCount];
            rowKinds[helpRow] = 1;
            rowKinds[soundRow] = 0;
            rowKinds[musicRow] = 0;
            rowKinds[quitRow] = 1;
            if (!paused && options[1] == 1) {
                sound.open("zv");
                sound.loop();
                sound.start(true);
            }
        }
        // Focus starts on row 0 and takes options[0] as its column.
        focusColumn = options[focusRow];
        updateStatusHint();
    }

    /**
     * Stops the in-game menu's music and saves the options if any toggle changed.
     */
    private void exitMainMenu() {
        if (menuKind == 16) {
            sound.stop();
        }
        if (optionsDirty) {
            saveOptions();
        }
        focusFont = null;
        rowKinds = null;
        rowLabels = null;
        clearEffects();
    }

    /**
     * UP and DOWN move through the rows, or the two quit choices, with wrap; LEFT, RIGHT and FIRE
     * on a toggle row fall through to the toggle code at the end.
     */
    private void handleMainMenuKey(int action, int type) {
        if (type == KEY_PRESS) {
            switch (action) {
                case Canvas.UP:
                    if (inSubMenu) {
                        if (subChoice-- <= 0) {
                            subChoice = 1;
                        }
                    } else {
                        if (focusRow-- <= 0) {
                            focusRow = rowCount - 1;
                        }
                        if (focusRow == soundRow) {
                            focusColumn = options[0];
                        }
                        if (focusRow == musicRow) {
                            focusColumn = options[1];
                        }
                    }
                    updateStatusHint();
                    return;
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    break;
                case Canvas.DOWN:
                    if (inSubMenu) {
                        if (++subChoice >= 2) {
                            subChoice = 0;
                        }
                    } else {
                        // Post-increment: on the last row the test passes and focus wraps to 0.
                        if (focusRow++ >= rowCount - 1) {
                            focusRow = 0;
                        }
                        if (focusRow == soundRow) {
                            focusColumn = options[0];
                        }
                        if (focusRow == musicRow) {
                            focusColumn = options[1];
                        }
                    }
                    updateStatusHint();
                    return;
                case Canvas.FIRE:
                    if (inSubMenu) {
                        inSubMenu = false;
                        // Choice 0 of the quit confirmation replaces everything with the title
                        // screen, which unwinds the game beneath.
                        if (subChoice == 0) {
                            setScreen(3);
                        }
                        subChoice = 1;
                        return;
                    }
                    if (introTicks > 0) {
                        introTicks = 0;
                        return;
                    }
                    // The reset waits one tick in menuTick before it runs.
                    if (focusRow == resetRow) {
                        waitTicks = 1;
                        resetPending = true;
                        return;
                    }
                    if (focusRow == quitRow) {
                        inSubMenu = true;
                        return;
                    }
                    if (focusRow == helpRow) {
                        pushScreen(15);
                        return;
                    }
                    break;
                // The right soft key produces GAME_A from label code 4.
                case Canvas.GAME_A:
                    exitPending = true;
                    waitTicks = 1;
                    return;
                default:
                    return;
            }
            // With two columns, stepping down with wrap just flips 0 and 1. On the sound row,
            // turning it on while music is off plays a sample; on the music row, the looped track
            // starts or stops.
            if (rowKinds[focusRow] == 0) {
                if (focusColumn-- <= 0) {
                    focusColumn = 1;
                }
                if (focusRow == soundRow) {
                    options[0] = focusColumn;
                    if (options[1] == 0) {
                        if (focusColumn == 1) {
                            sound.open("zy");
                            sound.start(true);
                        } else {
                            sound.stop();
                        }
                    }
                }
                if (focusRow == musicRow) {
                    options[1] = focusColumn;
                    if (focusColumn == 1) {
                        sound.open("zv");
                        sound.loop();
                        sound.start(true);
                    } else {
                        sound.stop();
                    }
                }
                optionsDirty = true;
            }
        }
    }

    /**
     * Rewrites the store as a header record plus one record per option.
     */
    private void saveOptions() {
        try {
            RecordStore.deleteRecordStore("options");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", true);
            store.addRecord(optionsRecordHeader, 0, optionsRecordHeader.length);
            for (int i = 0; i < options.length; i++) {
                writeInt(store, options[i]);
            }
            store.closeRecordStore();
            store = null;
            return;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception closeError) {
                    return;
                }
            }
            return;
        }
    }

    /**
     * Defaults are options 0 and 1 on and option 2 off; the store replaces them only when it holds
     * the header plus one record per option.
     */
    private void loadOptions() {
        options = new int[3];
        options[2] = 0;
        options[0] = 1;
        options[1] = 1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", false);
            int expected = 1 + options.length;
            if (store.getNumRecords() == expected) {
                int recordId = 1;
                recordId++;
                store.getRecord(1);
                for (int i = 0; i < options.length; i++) {
                    options[i] = readInt(store, recordId++);
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return;
                } catch (Exception closeError) {
                    return;
                }
            }
            return;
        }
    }

    private void clearOptions() {
        options = null;
    }

    /**
     * Left soft-key text: string 57 during the reset notice, 56 on action rows or in the quit
     * prompt, 64 on toggle rows.
     */
    private void updateStatusHint() {
        int textId;
        if (introTicks > 0) {
            textId = 57;
        } else if (rowKinds[focusRow] == 1) {
            textId = 56;
        } else if (inSubMenu) {
            textId = 56;
        } else {
            textId = 64;
        }
        setStatusLeft(Strings.getString(textId));
    }

    private void stopRunning() {
        running = false;
    }

    /**
     * Fills the whole canvas, so no letterbox is drawn on this screen.
     */
    private void drawLoading(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(29), boardCenterX, boardCenterY, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Each image shows for its duration from splashDurations; after the last one, the title
     * screen follows.
     */
    private void advanceSplash(int frames) {
        long millis = framesToMillis(frames);
        // Example: a 2000 ms image lasts 31 frames, since 30 frames reach only 1980 ms.
        splashTimer -= millis;
        if (splashTimer <= 0) {
            splashIndex++;
            if (splashIndex < splashImageNames.length) {
                showSplashImage();
                return;
            }
            setScreen(3);
        }
    }

    private void drawSplash(Graphics graphics) {
        fillBackground(graphics, splashColor);
        if (splashImage != null) {
            drawCenterImage(graphics, splashImage);
        }
    }

    /**
     * FIRE ends the current image on the next tick; once past the last image it goes straight to
     * the title.
     */
    private void handleSplashKey(int action, int type) {
        if (type == KEY_PRESS && action == Canvas.FIRE) {
            if (splashIndex < splashImageNames.length) {
                splashTimer = 0;
                return;
            }
            setScreen(3);
        }
    }

    /**
     * Starts again from the first image.
     */
    private void resetSplash() {
        splashIndex = 0;
        showSplashImage();
    }

    private void leaveSplash() {
        splashImage = null;
        ImageCache.releaseImage(splashImageName);
        splashImageName = null;
    }

    /**
     * Releases the previous image, then loads the next with its duration and color; an index
     * outside the range shows nothing and zeroes the timer.
     */
    private void showSplashImage() {
        if (splashIndex >= 0 && splashIndex < splashImageNames.length) {
            splashImage = null;
            ImageCache.releaseImage(splashImageName);
            splashImageName = splashImageNames[splashIndex];
            splashImage = ImageCache.getImage(splashImageName);
            splashTimer = splashDurations[splashIndex];
            splashColor = splashColors[splashIndex];
            return;
        }
        splashImage = null;
        splashTimer = 0;
        splashColor = 0;
    }

    private void drawTitleScreen(Graphics graphics) {
        drawEffects(graphics);
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(0), centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        drawMenu(graphics);
    }

    /**
     * A fresh entry stops playback and sets the right soft key to open the exit confirmation
     * (string 6, code 4); in every case the looped music starts if music is on and nothing is
     * playing.
     */
    private void enterTitle(boolean resuming) {
        String overlay = "ma";
        backColor = 29816;
        saveScoreSnapshot();
        showMenu(overlay, null, titleItems, resuming, 0);
        if (!resuming) {
            setStatusRight(Strings.getString(6));
        }
        if (!resuming) {
            sound.stop();
        }
        if (!sound.isPlaying() && options[1] == 1) {
            sound.open("zv");
            sound.loop();
            if (sound.hasPlayer()) {
                sound.start(false);
            }
        }
    }

    private void cleanUpTitle() {
        clearMenu();
        clearEffects();
    }

    private void handleTitleKey(int keyCode, int action, int type) {
        if (menuNavigate(action, type)) {
            // titleScreens maps each of the six title items to the screen it pushes, so it must stay
            // as long as titleItems.
            pushScreen(titleScreens[selectedItem]);
            return;
        }
        if (action == Canvas.GAME_A) {
            pushScreen(9);
        }
    }

    private void drawGameMode(Graphics graphics) {
        drawEffects(graphics);
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(44), centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        drawMenu(graphics);
    }

    /**
     * Offers the three game modes behind a back label; a return keeps the selection.
     */
    private void enterGameMode(boolean resuming) {
        setStatusRightIfEmpty(Strings.getString(54));
        saveScoreSnapshot();
        String overlay = "ma";
        backColor = 29816;
        showMenu(overlay, null, gameModeTexts, resuming, 0);
    }

    private void cleanUpGameMode() {
        clearMenu();
        clearEffects();
    }

    /**
     * Item 0 sets one player and items 1 and 2 two players; the item index becomes
     * selectedDifficulty, then the player menu is pushed.
     */
    private void handleGameModeKey(int keyCode, int action, int type) {
        if (menuNavigate(action, type)) {
            if (selectedItem == 0) {
                gamePlayers = 1;
            } else if (selectedItem == 1 || selectedItem == 2) {
                gamePlayers = 2;
            }
            selectedDifficulty = selectedItem;
            pushScreen(10);
        }
    }

    /**
     * After SCROLL_DELAY ticks the text moves by one pixel per frame; past its end the offset
     * restarts at minus the box height.
     */
    private void scrollAbout(int frames) {
        scrollTicks++;
        if (scrollTicks >= SCROLL_DELAY) {
            int scroll = infoBlock.scrollOffset;
            int textHeight = infoBlock.getTextHeight();
            int next = scroll + frames;
            if (next >= textHeight) {
                next = -infoBlock.height;
            }
            infoBlock.scrollOffset = next;
        }
    }

    private void drawAbout(Graphics graphics) {
        drawEffects(graphics);
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(22), centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        infoBlock.paint(graphics);
    }

    private void enterAbout() {
        infoBlock = new WrappedText(offsetX(23), offsetY(32), scaleX(125), scaleY(125), FONT_SUBTITLE, 16777215);
        infoBlock.setText(Strings.formatString(21, "1.0.0"));
        saveScoreSnapshot();
        setOverlayName("ma");
        backColor = 29816;
        scrollTicks = 0;
    }

    private void cleanUpAbout() {
        infoBlock = null;
        clearEffects();
    }

    private void handleAboutKey(int action, int type) {
        if (type == KEY_PRESS && action == Canvas.FIRE) {
            popScreen();
        }
    }

    /**
     * Scrolls one pixel per frame once SCROLL_DELAY tick calls have passed since the screen was
     * entered.
     */
    private void addScoreTicks(int frames) {
        if (frameCount >= SCROLL_DELAY) {
            scrollOffset += frames;
        }
    }

    /**
     * Draws the table shifted up by scrollOffset inside a clip box; once the table's end has gone
     * above the box, the offset restarts at minus the box height.
     */
    private void drawScoreScreen(Graphics graphics) {
        drawEffects(graphics);
        int left = offsetX(23);
        int top = offsetY(32);
        int width = scaleX(125);
        int height = scaleY(125);
        int bottom = top + height;
        graphics.setClip(left, top, width, height);
        if (drawScoreTable(graphics, null, 0, left, width, top - scrollOffset, top, bottom,
                hintMode == 1 ? pendingOutcome : -1) <= top) {
            scrollOffset = -height;
        }
    }

    /**
     * A return keeps the scroll position, and hintMode 1 keeps the rank to highlight. Opened at
     * top level after a game, it gets a right soft key with code 4; opened over the title,
     * enterScreen gives it a back key instead.
     */
    private void enterScoreScreen(boolean resuming) {
        saveScoreSnapshot();
        setOverlayName("ma");
        backColor = 29816;
        addTextEffect(Strings.getString(26), FONT_TITLE, 16777215, centerX, boardTop, 5,
                Graphics.TOP | Graphics.HCENTER, -200, 5, 6);
        if (!resuming) {
            scrollOffset = 0;
            frameCount = 0;
        }
        if (hintMode == 0) {
            pendingOutcome = -1;
        }
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        if (screenStack.empty()) {
            setStatusRight(Strings.getString(57));
        }
    }

    private void cleanUpScore() {
        clearEffects();
        hintMode = 0;
        headerFont = null;
    }

    /**
     * FIRE or GAME_A replaces everything with the title screen.
     */
    private void handleScoreKey(int action, int type) {
        if (type == KEY_PRESS && (action == Canvas.FIRE || action == Canvas.GAME_A)) {
            setScreen(3);
        }
    }

    private void countTicks() {
        pauseTicks++;
    }

    private void drawExitConfirm(Graphics graphics) {
        drawEffects(graphics);
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(28), centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        drawMenu(graphics);
    }

    /**
     * Two choices with the second one preselected, under a small-font prompt.
     */
    private void enterExitConfirm() {
        saveScoreSnapshot();
        String overlay = "ma";
        backColor = 29816;
        showMenu(overlay, Strings.getString(27), exitChoices, false, 1);
        menuFont = FONT_SMALL;
        pauseTicks = 0;
    }

    private void cleanUpExitConfirm() {
        clearMenu();
        clearEffects();
    }

    /**
     * Choice 0 stops sound and switches to screen 1, whose tick ends the loop; choice 1 returns to
     * the screen beneath.
     */
    private void handleExitKey(int keyCode, int action, int type) {
        if (menuNavigate(action, type)) {
            if (selectedItem == 0) {
                sound.stop();
                setScreen(1);
                return;
            }
            popScreen();
        }
    }

    /**
     * The title depends on selectedDifficulty. In two-player mode the rows are drawn here rather
     * than by drawMenu: unfilled name slots in color 0 and 4 extra pixels above the start row.
     */
    private void drawPlayerMenu(Graphics graphics) {
        drawEffects(graphics);
        String title = "";
        if (selectedDifficulty == 0) {
            title = Strings.getString(12);
        } else if (selectedDifficulty == 1) {
            title = Strings.getString(11);
        } else if (selectedDifficulty == 2) {
            title = Strings.getString(10);
        }
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(title, centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        if (twoPlayers) {
            graphics.setFont(FONT_SMALL);
            int rowHeight = lineHeight();
            int totalHeight = menuItems.length * rowHeight + 8;
            int y = offsetY(93) - (totalHeight >> 1) + 3;
            for (int i = 0; i < menuItems.length; i++) {
                int step = rowHeight;
                int color = i == selectedItem ? 16773248 : 16777215;
                Font font = i == selectedItem ? FONT_BIG_SELECTED : FONT_SMALL;
                String text = menuItems[i];
                if (i >= firstNameRow && i < firstNameRow + nameCount) {
                    int slot = i - firstNameRow;
                    if (!nameSlotFilled[slot]) {
                        color = 0;
                    }
                    text = namesList[slot];
                } else if (i == startRow) {
                    y += 4;
                    if (twoPlayers && filledCount < minNames) {
                        color = 0;
                        text = Strings.getString(14);
                    }
                }
                if (text != null) {
                    graphics.setFont(font);
                    graphics.setColor(color);
                    graphics.drawString(text, boardCenterX, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += step;
            }
            return;
        }
        drawMenu(graphics);
    }

    /**
     * A fresh entry builds name slots from the stored names: one slot for one player, two for two
     * players, where only the first playerCount count as filled.
     */
    private void enterPlayerMenu(boolean resuming) {
        setStatusRightIfEmpty(Strings.getString(54));
        saveScoreSnapshot();
        if (!resuming) {
            twoPlayers = gamePlayers != 1;
            nameCount = twoPlayers ? 2 : 1;
            minNames = twoPlayers ? 2 : 1;
            int filled = twoPlayers ? playerCount : 1;
            playerMenuItems = new String[nameCount + 1];
            namesList = new String[nameCount];
            nameSlotFilled = new boolean[nameCount];
            for (int i = 0; i < nameCount; i++) {
                namesList[i] = playerName(i);
                nameSlotFilled[i] = i < filled;
            }
            updatePlayerMenuRows();
        }
        String overlay = "ma";
        backColor = 29816;
        nameEditing = false;
        showMenu(overlay, null, playerMenuItems, resuming, 0);
        updatePlayerMenuHint();
    }

    /**
     * keep is true when a screen is pushed over this one; the name slots survive then and are
     * dropped otherwise, while scores and bonus flags are reset either way.
     */
    private void leavePlayerMenu(boolean keep) {
        clearNameEntry();
        clearMenu();
        clearEffects();
        resetScoreCounters();
        if (!keep) {
            playerMenuItems = null;
            nameSlotFilled = null;
            namesList = null;
        }
    }

    /**
     * FIRE on the start row stores the names and the filled count and moves on to screen 12; FIRE
     * on a name row arms editing, and the form opens on that key's release. Key code -8 on a name
     * row in two-player mode removes that name.
     */
    private void handlePlayerMenuKey(int keyCode, int action, int type) {
        int slot = this.selectedItem - firstNameRow;
        if (slot >= nameCount) {
            slot = -1;
        }
        int previous = this.selectedItem;
        if (menuNavigate(action, type)) {
            // setScreen empties the stack, so the mode and title menus beneath are cleaned up as
            // the setup screen opens.
            if (this.selectedItem == startRow) {
                for (int i = 0; i < nameCount; i++) {
                    setPlayerName(i, namesList[i]);
                }
                gamePlayers = filledCount;
                if (twoPlayers && playerCount != gamePlayers) {
                    playerCount = gamePlayers;
                    playersDirty = true;
                }
                setScreen(12);
                return;
            }
            if (slot >= 0) {
                editSlot = slot;
                nameEditing = true;
                return;
            }
        } else {
            if (type == KEY_PRESS) {
                if (keyCode == -8 && twoPlayers && slot >= 0) {
                    removeNameSlot(slot);
                }
            } else if (type == KEY_RELEASE && nameEditing) {
                nameEditing = false;
                commitNameEntry();
            }
            if (this.selectedItem != previous) {
                updatePlayerMenuHint();
            }
        }
    }

    private void updatePlayerMenuHint() {
        int slot = selectedItem - firstNameRow;
        if (slot >= nameCount) {
            slot = -1;
        }
        if (selectedItem == startRow) {
            setStatusLeft(Strings.getString(61));
            return;
        }
        if (slot >= 0) {
            setStatusLeft(Strings.getString(62));
            return;
        }
        setStatusLeft(null);
    }

    /**
     * Rebuilds the rows: one per slot (null where empty), then the start row only when enough
     * names are filled, then null padding; the selection moves off any null row.
     */
    private void updatePlayerMenuRows() {
        int index = 0;
        firstNameRow = 0;
        int filled = 0;
        for (int i = 0; i < nameCount; i++) {
            if (nameSlotFilled[i]) {
                playerMenuItems[index++] = namesList[i];
                filled++;
            } else {
                playerMenuItems[index++] = null;
            }
        }
        filledCount = filled;
        if (twoPlayers && filled < 2) {
            startRow = -1;
        } else {
            startRow = index;
            playerMenuItems[index++] = Strings.getString(14);
        }
        while (index < playerMenuItems.length) {
            playerMenuItems[index++] = null;
        }
        selectValidItem();
    }

    /**
     * Opens a Form to edit the slot's name, at most 10 characters, with Cancel always and OK only
     * while the text is not empty.
     */
    private void commitNameEntry() {
        String name = namesList[editSlot];
        nameFieldFilled = false;
        nameForm = new Form(Strings.getString(16));
        nameField = new TextField(Strings.getString(17), name, 10, TextField.ANY);
        nameForm.append(nameField);
        okCommand = new Command(Strings.getString(19), Command.SCREEN, 1);
        if (name.length() != 0) {
            nameFieldFilled = true;
            nameForm.addCommand(okCommand);
        }
        cancelCommand = new Command(Strings.getString(20), Command.BACK, 3);
        nameForm.addCommand(cancelCommand);
        nameForm.setCommandListener(this);
        nameForm.setItemStateListener(new ItemStateListener() {
            public final void itemStateChanged(Item item) {
                boolean filled;
                // The OK command is offered only while the name is not empty
                if (item == nameField && (filled = nameField.size() != 0) != nameFieldFilled) {
                    if (filled) {
                        nameForm.addCommand(okCommand);
                    } else {
                        nameForm.removeCommand(okCommand);
                    }
                    nameFieldFilled = filled;
                }
            }
        });
        // visible is set before switching, so hideNotify does not pause the game when the form
        // takes over.
        visible = true;
        Display.getDisplay(midlet).setCurrent(nameForm);
    }

    private void clearNameEntry() {
        nameForm = null;
        nameField = null;
        okCommand = null;
        cancelCommand = null;
    }

    /**
     * Clears the form, shows the canvas again and ends the visible guard.
     */
    private void closeNameForm() {
        nameForm.deleteAll();
        Display.getDisplay(midlet).setCurrent(this);
        visible = false;
        clearNameEntry();
    }

    /**
     * OK with text stores it, marks the slot filled and rebuilds the rows; Cancel just closes the
     * form.
     */
    private void handleNameCommand(Command command) {
        if (command == okCommand) {
            String string = nameField.getString();
            if (string.length() != 0) {
                namesList[editSlot] = string;
                nameSlotFilled[editSlot] = true;
                updatePlayerMenuRows();
                closeNameForm();
            }
            return;
        }
        if (command == cancelCommand) {
            closeNameForm();
        }
    }

    /**
     * Shifts later slots up by one and puts the removed name in the last slot as unfilled: with
     * two slots, removing slot 0 moves slot 1 up and leaves the old first name unfilled in slot 1.
     */
    private void removeNameSlot(int slot) {
        int next = slot + 1;
        int moved = nameCount - next;
        String name = namesList[slot];
        System.arraycopy(nameSlotFilled, next, nameSlotFilled, slot, moved);
        System.arraycopy(namesList, next, namesList, slot, moved);
        namesList[nameCount - 1] = name;
        nameSlotFilled[nameCount - 1] = false;
        updatePlayerMenuRows();
    }

    /**
     * Runs each tick on screen 12; the write happens after the first paint, and savePlayers skips
     * clean data afterwards.
     */
    private void tickPlayerSetup() {
        if (paintCount != 0) {
            savePlayers();
        }
    }

    private void drawPlayerSetup(Graphics graphics) {
        drawBackdrop(graphics);
        setupText.paint(graphics);
    }

    /**
     * A fresh entry resets the paint counter, centers the setup message vertically on the board,
     * sets the menu and FIRE soft keys, and stops the music.
     */
    private void enterPlayerSetup(boolean resuming) {
        setOverlayName("ma");
        backColor = 29816;
        if (!resuming) {
            paintCount = 0;
            setupText = new WrappedText(offsetX(23), boardCenterY, scaleX(125), scaleY(40), FONT_SMALL, 16777215);
            setupText.setText(Strings.getString(43));
            setupText.setTop(boardCenterY - setupText.getTextHeight() / 2);
            setupText.setHeight(setupText.getTextHeight());
            showHelpHint();
            pendingTitle = null;
            setStatusLeft(Strings.getString(63));
            sound.stop();
        }
    }

    /**
     * FIRE starts the quiz on screen 17.
     */
    private void handlePlayerSetupKey(int action, int type) {
        if (type == KEY_PRESS && action == Canvas.FIRE) {
            handleRoundStart();
        }
    }

    /**
     * From the second tick on, the score table is written if dirty; resultTicks counts frames for
     * the staged text.
     */
    private void addResultTicks(int frames) {
        if (resultTicks > 0) {
            storeScores();
        }
        resultTicks += frames;
    }

    private void drawResult(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.setColor(16777215);
        drawResultText(graphics);
    }

    /**
     * A fresh entry sets the soft keys, zeroes the stage counter, builds the text box and plays a
     * sample.
     */
    private void enterResult(boolean resuming) {
        if (!resuming) {
            showHelpHint();
            setStatusLeft(Strings.getString(63));
            resultTicks = 0;
            resultText = new WrappedText(offsetX(17), offsetY(48), scaleX(140), scaleY(116), FONT_SMALL, 16777215);
            bonusUnlocked = true;
            playSound("zt");
        }
        setOverlayName("ma");
        backColor = 29816;
    }

    /**
     * keep preserves the text box while a screen is pushed over the result.
     */
    private void leaveResult(boolean keep) {
        if (!keep) {
            resultText = null;
        }
    }

    /**
     * FIRE jumps to the next stage at 15, 30 or 55 frames, and after that shows the score table.
     */
    private void handleResultKey(int action, int type) {
        if (type == KEY_PRESS && action == Canvas.FIRE) {
            if (resultTicks < 15) {
                resultTicks = 15;
                return;
            }
            if (resultTicks < 30) {
                resultTicks = 30;
                return;
            }
            if (resultTicks < 55) {
                if (bonusUnlocked) {
                    resultTicks = 55;
                    return;
                }
                showPlayerScores();
                return;
            }
            showPlayerScores();
        }
    }

    /**
     * Opens the score table with this player's rank highlighted.
     */
    private void showPlayerScores() {
        pendingOutcome = playerRank(activePlayer);
        hintMode = 1;
        setScreen(8);
    }

    private void drawResultText(Graphics graphics) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(Strings.getString(wonGame ? 34 : 35));
        if (resultTicks > 55 && bonusUnlocked) {
            if (bonusUnlocked) {
                buffer.append(WrappedText.newlines);
                buffer.append(Strings.getString(66));
            }
        } else {
            if (resultTicks > 15) {
                buffer.append(WrappedText.newlines);
                buffer.append(Strings.formatString(wonGame ? 36 : 37, currentPlayerName()));
            }
            if (resultTicks > 30) {
                buffer.append('\n');
                buffer.append(Strings.formatString(39, currentPlayerScore()));
            }
        }
        resultText.setText(buffer.toString());
        resultText.paint(graphics);
    }

    /**
     * One game step branching on state. Cases ending in break animate skip the shared code after
     * the switch; a plain break (states 20, 45, 50 and 54) runs it: label scrolling, question
     * scrolling and the mode 1 time limit.
     */
    private void tickGame(int frames) {
        if (pendingSound != null) {
            sound.open(pendingSound);
            pendingSound = null;
        }
        animate: {
            switch (state) {
                // States 2 and 3 hold the side-image slide for 30 ticks; then 2 hands the turn
                // intro to the other side (state 1), and 3 starts the first question, directly in
                // a one-player game or through the buzzer intro (state 8) in a two-player game.
                case 2:
                case 3:
                    stateTicks++;
                    if (stateTicks > 30) {
                        if (state == 2) {
                            setPanelText(Strings.formatString(114, sideNames[opponentSide]));
                            state = 1;
                        } else if (state == 3) {
                            if (selectedDifficulty != 1 && selectedDifficulty != 2 || mode == 1) {
                                selectPlayerSide(0, true);
                                setPanelText(Strings.getString(92));
                                state = 5;
                            } else {
                                changeState(8);
                                setBackdrop(2);
                            }
                        }
                    }
                    break animate;
                // After 30 ticks the panel text is set every tick; setPanelText ignores the
                // repeats.
                case 8:
                    stateTicks++;
                    if (stateTicks > 30) {
                        setPanelText(Strings.getString(90));
                    }
                    break animate;
                case 20:
                case 45:
                case 54:
                    break;
                // States 21 and 32 run the answer timer in milliseconds: 2000 ms of grace in
                // waitTicksPending run out first, then stateTicks grows.
                case 21:
                case 32:
                    updateChoiceTimers(frames);
                    // -1 means the player is still choosing; a confirmed pick counts waitCounter
                    // down instead.
                    if (waitCounter == -1) {
                        long millis = framesToMillis(frames);
                        waitTicksPending -= millis;
                        if (waitTicksPending <= 0) {
                            stateTicks += millis;
                            waitTicksPending = 0;
                        }
                        if (mode == 1) {
                            bonusTime += millis;
                            // The mode 1 limit is 30 s, 35 on the second pass; 6000 ms used of
                            // 30000 leaves 24000 / 300 = 80 percent.
                            int limit = (!secondPass ? 30 : 35) * 1000;
                            if (bonusTime > limit) {
                                bonusTime = limit;
                            }
                            if (bonusTime == limit) {
                                bonusTimeUp();
                            }
                            setProgress((limit - bonusTime) / (limit / 100));
                        } else if (waitTicksPending <= 0) {
                            timeUsed += millis;
                            // Mode 0 allows 2000 ms per answer not yet guessed: 8 answers with 2
                            // guessed give 12000 ms, and 3000 ms used leaves 9000 / 120 = 75
                            // percent.
                            int limit = (currentSet.values.length - guessCount) * 2000;
                            if (timeUsed > limit) {
                                timeUsed = limit;
                            }
                            setProgress((limit - timeUsed) / (limit / 100));
                        }
                        // Blink the next free row before it is picked automatically
                        if (stateTicks > 2000) {
                            revealNextChoice(false);
                            checkAnswers(true);
                            stateTicks = 0;
                        } else if (stateTicks > 1800) {
                            revealNextChoice(true);
                        } else if (stateTicks > 1600) {
                            revealNextChoice(false);
                        } else if (stateTicks > 1400) {
                            revealNextChoice(true);
                        } else if (stateTicks > 1200) {
                            revealNextChoice(false);
                        } else if (stateTicks > 1000) {
                            revealNextChoice(true);
                        }
                    }
                    // After FIRE, 20 ticks pass with the arrow shown, then the answer is submitted
                    // once.
                    if (waitCounter > 0) {
                        waitCounter--;
                        break animate;
                    }
                    if (waitCounter == 0) {
                        submitAnswer();
                        waitCounter = -1;
                    }
                    break animate;
                case 22:
                    {
                        // State 22 reveals the picked answer in steps at ticks 20, 40 and 60 and
                        // moves to 23 at 80; with no answer in mode 1 it jumps straight to 80.
                        stateTicks++;
                        StringBuffer buffer = new StringBuffer();
                        if (stateTicks == 20) {
                            buffer.append(Strings.getString(71));
                            buffer.append('\n');
                            if (mode == 1) {
                                if (!noAnswerFlag) {
                                    buffer.append(savedSets[reviewIndex].values[foundAnswers[reviewIndex]]);
                                }
                            } else {
                                buffer.append(currentSet.values[chosenAnswer]);
                            }
                            buffer.append('\n');
                            buffer.append(Strings.getString(68));
                            answerBlock.setText(buffer.toString());
                            answerBlock.vCentered = false;
                            buffer = new StringBuffer();
                            answerBlock.setText("");
                            if (noAnswerFlag) {
                                stateTicks = 80;
                            } else {
                                buffer.append(Strings.getString(71));
                                answerBlock.setText(buffer.toString());
                            }
                        }
                        if (stateTicks == 40) {
                            buffer.append(Strings.getString(71));
                            buffer.append('\n');
                            if (mode == 1) {
                                buffer.append(savedSets[reviewIndex].values[foundAnswers[reviewIndex]]);
                            } else {
                                buffer.append(currentSet.values[chosenAnswer]);
                            }
                            answerBlock.setText(buffer.toString());
                        }
                        if (stateTicks == 60) {
                            buffer.append(Strings.getString(71));
                            buffer.append('\n');
                            if (mode == 1) {
                                buffer.append(savedSets[reviewIndex].values[foundAnswers[reviewIndex]]);
                            } else {
                                buffer.append(currentSet.values[chosenAnswer]);
                            }
                            buffer.append('\n');
                            buffer.append(Strings.getString(68));
                            answerBlock.setText(buffer.toString());
                        }
                        if (stateTicks == 80) {
                            state = 23;
                        }
                        break animate;
                    }
                // At tick 100 the answer is scored (the review in mode 1, correct or wrong in mode
                // 0); at 120 it is commented, and a challenge counts as hit when the answer's rank
                // equals the target of rounds 0 to 2 in a two-player game.
                case 23:
                    stateTicks++;
                    if (stateTicks == 100) {
                        if (mode == 1) {
                            revealBonusAnswer();
                        } else if (rankOf(chosenAnswer) >= 0) {
                            revealCorrect();
                        } else {
                            registerWrong();
                        }
                    }
                    if (stateTicks == 120) {
                        boolean challengeHit = false;
                        if ((selectedDifficulty == 1 || selectedDifficulty == 2) && mode != 1 && roundIndex < 3
                                && challengeTargets[roundIndex] == rankOf(chosenAnswer)) {
                            challengeHit = true;
                        }
                        commentAnswer(challengeHit);
                    }
                // State 23 has no break above, so it also runs these row timers and the 0 to 5
                // blink cycle.
                case 30:
                case 36:
                case 47:
                    updateChoiceTimers(frames);
                    if (blinkTicks >= 0 && ++blinkTicks > 5) {
                        blinkTicks = 0;
                    }
                    break animate;
                // Reveals the unfound top answers one per 20 ticks with their points, doubled from
                // round index 3, then calls finishRound 20 ticks after the last; with 3 left the
                // reveals fall at 20, 40 and 60 and the round ends at 81.
                case 24:
                    {
                        stateTicks++;
                        int endTick = remainingIndices.length * 20 + 1;
                        if (stateTicks < endTick) {
                            if ((nextRemainingIndex + 1) * 20 == stateTicks) {
                                int points = currentSet.weights[remainingIndices[nextRemainingIndex]];
                                if (roundIndex > 2) {
                                    points *= 2;
                                }
                                setDigits(rankOf(remainingIndices[nextRemainingIndex]), points);
                                setChoiceText(rankOf(remainingIndices[nextRemainingIndex]),
                                        currentSet.values[remainingIndices[nextRemainingIndex]]);
                                markChosen(rankOf(remainingIndices[nextRemainingIndex]));
                                selectedRow = rankOf(remainingIndices[nextRemainingIndex]);
                                nextRemainingIndex++;
                            }
                            break animate;
                        }
                        if (stateTicks == endTick + 20) {
                            finishRound();
                        }
                        break animate;
                    }
                // Steal reveal: at tick 20 the unfound top answer worth stealBonus is shown and
                // those points go to the opponent; at 40 the round score goes to the opponent too
                // and the total is announced before the round ends.
                case 25:
                    stateTicks++;
                    if (stateTicks == 20) {
                        int answer = 0;
                        for (int i = 0; i < topAnswers.length; i++) {
                            if (currentSet.weights[topAnswers[i]] == this.stealBonus) {
                                answer = topAnswers[i];
                            }
                        }
                        int bonus = this.stealBonus;
                        if (roundIndex > 2) {
                            bonus = this.stealBonus * 2;
                        }
                        setDigits(rankOf(answer), bonus);
                        setChoiceText(rankOf(answer), currentSet.values[answer]);
                        markChosen(rankOf(answer));
                        selectedRow = rankOf(answer);
                        addPlayerScore(opponentSide, bonus);
                        playSound("zy");
                    }
                    if (stateTicks == 40) {
                        addPlayerScore(opponentSide, roundScore);
                        StringBuffer buffer = new StringBuffer();
                        int bonus = this.stealBonus;
                        if (roundIndex > 2) {
                            bonus = this.stealBonus * 2;
                        }
                        int total = bonus + roundScore;
                        buffer.append(Strings.formatString(112, sideNames[opponentSide], String.valueOf(total)));
                        showMessageAndNext(47, 33, buffer.toString());
                    }
                    break animate;
                // Buzzer wait: answerDelay counts down, and once a side has buzzed 20 more ticks
                // pass before it answers in state 10; the plain break keeps the shared question
                // scrolling running.
                case 50:
                    if (answerDelay > 0) {
                        answerDelay--;
                    }
                    if (buzzerSide >= 0) {
                        if (buzzerDelay > 0) {
                            buzzerDelay--;
                            break;
                        }
                        setPanelText(Strings.formatString(93, sideNames[playerSide]));
                        setStatusLeft(Strings.getString(63));
                        state = 10;
                        buzzerSide = -1;
                    }
                    break;
                default:
                    break animate;
            }
            // Shared step for the states that did not break out of animate.
            long millis = framesToMillis(frames);
            if (state != 50 && state != 45) {
                playerLabel.update(millis);
            }
            // Question text taller than its box starts scrolling after 20 ticks and wraps back to
            // below the box at the end.
            if (answerDelay <= 0) {
                if (questionBlock.getTextHeight() > questionBlock.originalHeight) {
                    questionScrollTicks++;
                    if (questionScrollTicks >= 20) {
                        int scroll = questionBlock.scrollOffset;
                        int textHeight = questionBlock.getTextHeight();
                        int next = scroll + frames;
                        if (next >= textHeight) {
                            next = -questionBlock.height;
                        }
                        questionBlock.scrollOffset = next;
                    }
                }
                if (mode == 1) {
                    bonusTime += millis;
                    int limit = (!secondPass ? 30 : 35) * 1000;
                    if (bonusTime > limit) {
                        bonusTime = limit;
                    }
                    if (bonusTime == limit) {
                        bonusTimeUp();
                    }
                    barPercent = (limit - bonusTime) / (limit / 100);
                }
            }
        }
        // The text panel scrolls in states 0 to 13 (8 only after its 30-tick intro, 2 and 3 not at
        // all) and in 30 to 47.
        if (state != 2 && state != 3) {
            if (state >= 0 && state <= 13) {
                if (state == 8) {
                    if (stateTicks > 30) {
                        updatePanel(frames);
                    }
                } else {
                    updatePanel(frames);
                }
            } else if (state >= 30 && state <= 47) {
                updatePanel(frames);
            } else if (state == 32) {
                updatePanel(frames);
            }
        }
        if (state >= 0 && state <= 13 && state != 8) {
            long millis = framesToMillis(frames);
            playerLabel.update(millis);
        }
        if (state == 8 || state == 50 || state == 10 || state == 9 || state == 45) {
            long millis = framesToMillis(frames);
            leftLabel.update(millis);
            rightLabel.update(millis);
        }
    }

    /**
     * Draws the background color and overlay chosen by setBackdrop, then the parts of the current
     * state.
     */
    private void drawGame(Graphics graphics) {
        drawWithBackColor(graphics, backdropColor);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 20:
            case 45:
            case 50:
            case 54:
                // Mode 1 shows one avatar; a one-side turn shows that side's four images across
                // the top; the buzzer states show both sides' avatars.
                if (mode == 1) {
                    graphics.drawImage(images[imageSlots[0]], boardCenterX, offsetY(5),
                            Graphics.TOP | Graphics.HCENTER);
                } else if (state != 8 && state != 50 && state != 10 && state != 9 && state != 45) {
                    if (state != 0) {
                        int startOffset = 0;
                        int slide;
                        if (state != 2 && state != 3) {
                            slide = 0;
                        } else {
                            int ticks = this.stateTicks;
                            if (ticks > 20) {
                                ticks = 20;
                            }
                            // Slide-in of 200 minus 10 per tick, reaching 0 after 20 ticks (5
                            // ticks give 150); side 0 comes in from the left, side 1 from the
                            // right.
                            slide = 200 - ticks * 10;
                            if (playerSide == 0) {
                                slide = 0 - slide;
                            }
                        }
                        for (int i = 0; i < 4; i++) {
                            graphics.drawImage(images[imageIndices[playerSide][i]], offsetX(columnX[i]) + slide,
                                    offsetY(5), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                } else {
                    // During the buzzer intro (state 8) the two avatars slide in from opposite
                    // sides the same way.
                    int startOffset = 0;
                    int slide;
                    if (state == 8) {
                        int ticks = this.stateTicks;
                        if (ticks > 20) {
                            ticks = 20;
                        }
                        slide = 200 - ticks * 10;
                    } else {
                        slide = 0;
                    }
                    graphics.drawImage(images[imageSlots[0]], offsetX(40) - slide, offsetY(5),
                            Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(images[imageSlots[1]], offsetX(125) + slide, offsetY(5),
                            Graphics.TOP | Graphics.HCENTER);
                }
                if (state != 8 && state != 50 && state != 10 && state != 9 && state != 45) {
                    graphics.drawImage(images[0], boardCenterX, boardBottom, Graphics.BOTTOM | Graphics.HCENTER);
                    playerLabel.paint(graphics);
                } else {
                    graphics.drawImage(images[1], boardCenterX, boardBottom, Graphics.BOTTOM | Graphics.HCENTER);
                    // The side that buzzed gets an extra image at its own corner above the bottom
                    // bar.
                    if (buzzerSide == 0) {
                        graphics.drawImage(images[11], boardLeft, boardBottom - images[1].getHeight(),
                                Graphics.TOP | Graphics.LEFT);
                    } else if (buzzerSide == 1) {
                        graphics.drawImage(images[13], boardRight, boardBottom - images[1].getHeight(),
                                Graphics.TOP | Graphics.RIGHT);
                    }
                    leftLabel.paint(graphics);
                    rightLabel.paint(graphics);
                }
                if (state == 20 || state == 54 || state == 45) {
                    questionBlock.paint(graphics);
                    if (mode == 1) {
                        int left = offsetX(10);
                        int top = offsetY(171) - scaleY(5);
                        int width = scaleX(155);
                        int height = scaleY(5);
                        graphics.setColor(65280);
                        graphics.drawRect(left, top, width, height);
                        int filled = width * barPercent / 100;
                        graphics.setColor(60928);
                        graphics.fillRect(left + 1, top + 1, filled - 1, height - 1);
                    }
                }
                if (state == 50 && answerDelay <= 0) {
                    questionBlock.paint(graphics);
                }
                if (state >= 0 && state <= 13 && state != 2 && state != 3) {
                    if (state == 8) {
                        if (this.stateTicks > 30) {
                            drawPanelAndBar(graphics);
                            return;
                        }
                        break;
                    }
                    drawPanelAndBar(graphics);
                    return;
                }
                break;
            // Answer list with its timer; the arrow marks the picked row until it is submitted.
            case 21:
            case 32:
                graphics.setFont(FONT_TITLE);
                graphics.setColor(16776960);
                graphics.drawString(Strings.getString(96), boardCenterX, offsetY(5), Graphics.TOP | Graphics.HCENTER);
                drawChoices(graphics);
                if (waitCounter >= 0) {
                    int arrowY = choiceY(chosenAnswer) + choiceFont.getHeight() / 2;
                    int arrowX = choiceNumberXPos() + choiceRightX + (images[8].getWidth() + 5);
                    graphics.drawImage(images[8], arrowX, arrowY, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (state == 32) {
                    drawPanelAndBar(graphics);
                    return;
                }
                break;
            case 22:
                {
                    graphics.setFont(FONT_TITLE);
                    graphics.setColor(16776960);
                    int titleTop = offsetY(5);
                    graphics.drawString(Strings.getString(97), boardCenterX, titleTop, Graphics.TOP | Graphics.HCENTER);
                    answerBlock.paint(graphics);
                    // Mode 1 shows the running round score; mode 0 shows both sides' scores on
                    // either side of string 130.
                    if (mode == 1) {
                        int margin = scaleY(5);
                        graphics.setFont(FONT_SMALL);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(roundScore), offsetX(158), boardBottom - margin,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        playerLabel.paint(graphics);
                        return;
                    }
                    int margin = scaleY(5);
                    graphics.setFont(FONT_SMALL);
                    graphics.setColor(6656460);
                    graphics.drawString(String.valueOf(playerScores[0]), offsetX(30), boardBottom - margin,
                            Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(16711680);
                    graphics.drawString(Strings.getString(130), boardCenterX, boardBottom - margin,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    graphics.setColor(29816);
                    graphics.drawString(String.valueOf(playerScores[1]), offsetX(146), boardBottom - margin,
                            Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
            case 23:
            case 24:
            case 25:
            case 30:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 43:
            case 47:
                {
                    graphics.setFont(FONT_TITLE);
                    graphics.setColor(16776960);
                    int titleTop = offsetY(5);
                    graphics.drawString(Strings.getString(97), boardCenterX, titleTop, Graphics.TOP | Graphics.HCENTER);
                    // One or two marks for the first wrong answers, and one large mark from the
                    // third on or while wrongFlag is set.
                    if (mistakes < 3) {
                        if (mistakes >= 1) {
                            graphics.drawImage(images[3], offsetX(30), offsetY(46),
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                        if (mistakes >= 2) {
                            graphics.drawImage(images[3], offsetX(30), offsetY(78),
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    } else {
                        graphics.drawImage(images[2], offsetX(32), offsetY(57), Graphics.VCENTER | Graphics.HCENTER);
                    }
                    if (wrongFlag) {
                        graphics.drawImage(images[2], offsetX(32), offsetY(57), Graphics.VCENTER | Graphics.HCENTER);
                    }
                    // On the second pass a mark flags rows whose first-pass guess was the slot's
                    // top answer; the previous row shows a mark over its hidden score while
                    // blinkTicks is 3 or more.
                    if (mode == 1) {
                        for (int i = 0; i < 5; i++) {
                            if (secondPass && rankAt(i, guessedAnswers[i]) >= 0) {
                                int markY = choiceY(i) + choiceFont.getHeight() / 2;
                                int numberX = choiceNumberXPos();
                                graphics.drawImage(images[9], numberX - 5, markY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                        }
                        int previousRow = selectedRow - 1;
                        if (previousRow < 0) {
                            previousRow = optionRows.length - 1;
                        }
                        if (blinkTicks >= 3) {
                            int markY = choiceY(previousRow) + choiceFont.getHeight() / 2;
                            int markX = choiceNumberXPos() + choiceRightX;
                            graphics.drawImage(images[9], markX - 3, markY, Graphics.VCENTER | Graphics.LEFT);
                            setScoreHidden(previousRow, true);
                        } else if (blinkTicks >= 0) {
                            setScoreHidden(previousRow, false);
                        }
                    }
                    drawChoices(graphics);
                    if (mode == 1) {
                        int margin = scaleY(5);
                        graphics.setFont(FONT_SMALL);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(roundScore), offsetX(158), boardBottom - margin,
                                Graphics.BOTTOM | Graphics.RIGHT);
                        playerLabel.paint(graphics);
                    } else {
                        int margin = scaleY(5);
                        graphics.setFont(FONT_SMALL);
                        graphics.setColor(6656460);
                        graphics.drawString(String.valueOf(playerScores[0]), offsetX(30), boardBottom - margin,
                                Graphics.BOTTOM | Graphics.LEFT);
                        graphics.setColor(16711680);
                        graphics.drawString(Strings.getString(130), boardCenterX, boardBottom - margin,
                                Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.setColor(29816);
                        graphics.drawString(String.valueOf(playerScores[1]), offsetX(146), boardBottom - margin,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (state >= 30 && state <= 47) {
                        drawPanelAndBar(graphics);
                    }
                    break;
                }
            case 53:
                graphics.drawImage(images[10], boardCenterX, boardCenterY, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setFont(FONT_TITLE);
                graphics.setColor(16777215);
                graphics.drawString(Strings.getString(95), boardCenterX, offsetY(5), Graphics.TOP | Graphics.HCENTER);
                leftLabel.paint(graphics);
                rightLabel.paint(graphics);
                return;
            case 60:
                messageBlock.paint(graphics);
                return;
            case 61:
                messageBlock.paint(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * A fresh entry loads images, names the sides, builds labels, the question box, avatars and
     * challenges, and starts the first round; a return only restores the help hint and the
     * backdrop.
     */
    private void initGame(boolean resuming, int mode) {
        if (!resuming) {
            this.mode = mode;
            images = ImageCache.getImages(imageNames);
            sideNames = new String[2];
            sideNames[0] = playerName(0);
            // In a one-player game side 1 takes the fixed name of string 159, which is also stored
            // as player name 1.
            if (selectedDifficulty != 1 && selectedDifficulty != 2) {
                sideNames[1] = Strings.getString(159);
                playerNames[1] = sideNames[1];
            } else {
                sideNames[1] = playerName(1);
            }
            playerLabel = new MarqueeLabel(boardCenterX - scaleX(145) / 2, offsetY(85), scaleX(145), FONT_SMALL.getHeight());
            playerLabel.setFont(FONT_SMALL);
            playerLabel.color = 16777215;
            playerLabel.alignment = 0;
            if ((selectedDifficulty == 1 || selectedDifficulty == 2) && this.mode != 1) {
                leftLabel = new MarqueeLabel(offsetX(45) - scaleX(65) / 2, offsetY(85), scaleX(65), FONT_SMALL.getHeight());
                leftLabel.setFont(FONT_SMALL);
                leftLabel.color = 16777215;
                leftLabel.setText(sideNames[0]);
                leftLabel.alignment = 0;
                leftLabel.setAnimated(false);
                rightLabel = new MarqueeLabel(offsetX(131) - scaleX(65) / 2, offsetY(85), scaleX(65), FONT_SMALL.getHeight());
                rightLabel.setFont(FONT_SMALL);
                rightLabel.color = 16777215;
                rightLabel.setText(sideNames[1]);
                rightLabel.alignment = 0;
                rightLabel.setAnimated(false);
                buzzerAnswers = new int[2];
                sideBriefed = new boolean[2];
                for (int i = 0; i < buzzerAnswers.length; i++) {
                    buzzerAnswers[i] = -1;
                    sideBriefed[i] = false;
                }
            }
            noAnswerShown = false;
            int blockHeight = scaleY(45);
            if (this.mode == 1) {
                blockHeight -= scaleY(7);
            }
            questionBlock = new WrappedText(offsetX(10), offsetY(120), scaleX(155), blockHeight, FONT_SMALL, 16776960);
            roundIndex = 0;
            barPercent = 0;
            if (this.mode == 1) {
                selectPlayerSide(activePlayer, true);
            } else {
                selectPlayerSide(0, true);
                clearPlayerScores();
            }
            secondPass = false;
            buzzerRound = false;
            secondBuzz = false;
            // Side 0 draws from images 4 and 6 and side 1 from 5 and 7, four picks each.
            imageIndices = new int[2][4];
            for (int i = 0; i < imageIndices.length; i++) {
                for (int j = 0; j < imageIndices[i].length; j++) {
                    int image = randomRange(0, 1);
                    if (image == 0) {
                        image = 4;
                    } else if (image == 1) {
                        image = 6;
                    }
                    imageIndices[i][j] = image + i;
                }
            }
            imageSlots = new int[2];
            pickAvatars();
            stealBonus = 0;
            guessedBefore = false;
            introShown = false;
            if ((selectedDifficulty == 1 || selectedDifficulty == 2) && this.mode != 1) {
                generateOpponents();
            }
            if (this.mode == 1) {
                playSound("zu");
            }
            createPanel();
            // startRound replaces this through setBackdrop; the field lets a return to this screen
            // redraw the same backdrop.
            backdropIndex = 17;
            startRound(true);
        }
        // The right soft key opens the in-game menu.
        setPendingTitle(Strings.getString(30));
        setBackdrop(backdropIndex);
    }

    /**
     * Releases everything built for the game unless a screen was pushed over it.
     */
    private void exitGame(boolean keep) {
        if (!keep) {
            ImageCache.releaseImages(imageNames);
            images = null;
            playerLabel = null;
            currentSet = null;
            questionBlock = null;
            answerBlock = null;
            rankNames = null;
            rankScores = null;
            guessedAnswers = null;
            foundAnswers = null;
            topAnswers = null;
            topRanks = null;
            sideNames = null;
            savedSets = null;
            leftLabel = null;
            rightLabel = null;
            buzzerAnswers = null;
            sideBriefed = null;
            imageIndices = null;
            imageSlots = null;
            remainingIndices = null;
            clearChoices();
            releasePanel();
        }
    }

    /**
     * Handles a press for the current state; most message states let the panel use the key first
     * and go on with FIRE.
     */
    private void handleGameKey(int keyCode, int action, int type) {
        if (type == KEY_PRESS) {
            switch (state) {
                case 0:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        stateTicks = 0;
                        state = 2;
                        return;
                    }
                    break;
                case 1:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        selectPlayerSide(1, true);
                        stateTicks = 0;
                        state = 3;
                        return;
                    }
                    break;
                // FIRE ends the slide: 2001 is past the 30-tick hold, so the next tick moves on.
                case 2:
                case 3:
                    if (action == Canvas.FIRE) {
                        stateTicks = 2001;
                        return;
                    }
                    break;
                case 5:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        state = 20;
                        showSideBackdrop();
                        return;
                    }
                    break;
                case 7:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (selectedDifficulty != 1 && selectedDifficulty != 2 || mode == 1) {
                            state = 20;
                            return;
                        }
                        changeState(8);
                        return;
                    }
                    break;
                // After the 30-tick intro, FIRE or any buzzer key starts the race: the first time
                // through a picture intro (state 53), later straight to the buzzer wait (state
                // 50), where 30 ticks pass before a buzz counts.
                case 8:
                    if (stateTicks > 30) {
                        panelKey(keyCode, action, type);
                        if (action != Canvas.FIRE && keysLeft.indexOf(keyCode) < 0 && keysRight.indexOf(keyCode) < 0) {
                            break;
                        }
                        answerDelay = 30;
                        buzzerRound = true;
                        secondBuzz = false;
                        stateTicks = 0;
                        if (!guessedBefore) {
                            leftLabel.top = offsetY(150);
                            rightLabel.top = offsetY(150);
                            state = 53;
                            setBackdrop(4);
                            guessedBefore = true;
                            return;
                        }
                        leftLabel.top = offsetY(85);
                        rightLabel.top = offsetY(85);
                        clearStatuses();
                        showHelpHint();
                        state = 50;
                        setBackdrop(2);
                        return;
                    }
                    break;
                case 9:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        state = 45;
                        return;
                    }
                    break;
                case 10:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        showChoices(false);
                        state = 21;
                        return;
                    }
                    break;
                case 11:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        showChoices(true);
                        state = 21;
                        return;
                    }
                    break;
                case 13:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        state = pendingState;
                        return;
                    }
                    break;
                case 20:
                    if (action == Canvas.FIRE) {
                        showChoices(false);
                        state = 21;
                        return;
                    }
                    break;
                case 21:
                    if (waitCounter == -1) {
                        if (handleChoiceKey(action)) {
                            return;
                        }
                        if (action == Canvas.FIRE) {
                            // On the second mode 1 pass, picking the row guessed the first time
                            // for this question is refused with a message.
                            if (mode == 1 && secondPass && selectedRow == guessedAnswers[foundCount]) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(Strings.getString(99));
                                buffer.append('\n');
                                buffer.append(Strings.getString(randomRange(0, 1) == 0 ? 101 : 100));
                                setPanelText(buffer.toString());
                                state = 32;
                                return;
                            }
                            revealNextChoice(false);
                            checkAnswers(false);
                            waitCounter = 20;
                            return;
                        }
                    }
                    break;
                // FIRE skips to one tick before the next reveal step; state 23 below does the
                // same.
                case 22:
                    if (action == Canvas.FIRE) {
                        if (stateTicks < 19) {
                            stateTicks = 19;
                            return;
                        }
                        if (stateTicks < 39) {
                            stateTicks = 39;
                            return;
                        }
                        if (stateTicks < 59) {
                            stateTicks = 59;
                            return;
                        }
                        if (stateTicks < 79) {
                            stateTicks = 79;
                            return;
                        }
                    }
                    break;
                case 23:
                    if (action == Canvas.FIRE) {
                        if (stateTicks < 99) {
                            stateTicks = 99;
                            return;
                        }
                        if (stateTicks < 119) {
                            stateTicks = 119;
                            return;
                        }
                    }
                    break;
                case 30:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        continueAfterAnswer();
                        return;
                    }
                    break;
                case 32:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (selectedDifficulty == 2) {
                            showRoundMessage(21);
                            return;
                        }
                        state = 21;
                        return;
                    }
                    break;
                // After the race, correct buzzer answers become found answers, the buzzer data is
                // reset, and the winning side goes on, the first time per side through a briefing
                // message.
                case 36:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        foundCount = 0;
                        foundAnswers = new int[foundAnswers.length];
                        for (int i = 0; i < foundAnswers.length; i++) {
                            foundAnswers[i] = -1;
                        }
                        for (int i = 0; i < buzzerAnswers.length; i++) {
                            if (rankOf(buzzerAnswers[i]) >= 0) {
                                foundAnswers[foundCount] = buzzerAnswers[i];
                                foundCount++;
                            }
                            buzzerAnswers[i] = -1;
                        }
                        buzzerRound = false;
                        if (sideBriefed[playerSide]) {
                            state = 54;
                        } else {
                            sideBriefed[playerSide] = true;
                            showMessageAndNext(13, 54, Strings.getString(91));
                        }
                        showSideBackdrop();
                    }
                    break;
                case 37:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    // One-player steal: takes the highest-scoring top answer not yet found and
                    // reveals it in state 25; unfound tops worth 20, 35 and 10 give 35.
                    if (action == Canvas.FIRE) {
                        int best = 0;
                        int bestAnswer = -1;
                        for (int i = 0; i < topAnswers.length; i++) {
                            boolean found = false;
                            for (int j = 0; j < foundAnswers.length; j++) {
                                if (foundAnswers[j] == topAnswers[i]) {
                                    found = true;
                                }
                            }
                            // best grows to the running maximum, and an answer is remembered when
                            // its weight equals it, so among equal best weights the later one is
                            // kept.
                            if (!found && (best = Math.max(best, currentSet.weights[topAnswers[i]])) == currentSet.weights[topAnswers[i]]) {
                                bestAnswer = topAnswers[i];
                            }
                        }
                        stateTicks = 0;
                        stealBonus = best;
                        foundAnswers[foundCount] = bestAnswer;
                        guessedAnswers[guessCount] = bestAnswer;
                        guessCount++;
                        state = 25;
                        return;
                    }
                    break;
                // The other side steals: it becomes current and answers with the earlier guesses
                // blocked.
                case 38:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        selectPlayerSide(opponentSide, false);
                        showSideBackdrop();
                        setPanelText(Strings.formatString(115, sideNames[playerSide], sideNames[opponentSide]));
                        state = 11;
                        return;
                    }
                    break;
                // Goes on after a round message: 51 starts the next round, 52 starts the second
                // pass, 54 returns to the side's answer prompt.
                case 39:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (pendingState == 51) {
                            startRound(false);
                            return;
                        }
                        if (pendingState == 52) {
                            secondPass = true;
                            startRound(true);
                            return;
                        }
                        if (pendingState == 54) {
                            setBackdrop(2);
                            state = pendingState;
                            showSideBackdrop();
                            return;
                        }
                        state = pendingState;
                        return;
                    }
                    break;
                case 40:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Strings.getString(randomRange(0, 1) == 0 ? 82 : 83));
                        if (mode != 1 && !buzzerRound && foundCount < 3 && mistakes < 3) {
                            buffer.append('\n');
                            buffer.append(Strings.getString(randomRange(0, 1) == 0 ? 101 : 100));
                        }
                        setPanelText(buffer.toString());
                        state = 30;
                        setStatusLeft(Strings.getString(63));
                        return;
                    }
                    break;
                case 43:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (mode != 1 && !buzzerRound && foundCount < 3 && mistakes < 3) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append('\n');
                            buffer.append(Strings.getString(randomRange(0, 1) == 0 ? 101 : 100));
                            setPanelText(buffer.toString());
                        }
                        state = 30;
                        setStatusLeft(Strings.getString(63));
                        return;
                    }
                    break;
                case 45:
                case 54:
                    if (action == Canvas.FIRE) {
                        showChoices(true);
                        state = 21;
                        return;
                    }
                    break;
                // Goes on after a message according to pendingState: 31 starts the second pass, 42
                // records a challenge win, 46 and 34 lose, 35 wins, 44 and 33 end the round.
                case 47:
                    if (panelKey(keyCode, action, type)) {
                        return;
                    }
                    if (action == Canvas.FIRE) {
                        if (pendingState == 31) {
                            playerLabel = new MarqueeLabel(boardCenterX - scaleX(145) / 2, offsetY(85), scaleX(145), FONT_SMALL.getHeight());
                            playerLabel.setFont(FONT_SMALL);
                            playerLabel.color = 16777215;
                            playerLabel.alignment = 0;
                            playerLabel.setText(sideNames[playerSide]);
                            secondPass = true;
                            startRound(true);
                            return;
                        }
                        if (pendingState == 42) {
                            selectSideMenu();
                            return;
                        }
                        if (pendingState == 46) {
                            finishGame(false);
                            return;
                        }
                        if (pendingState == 35) {
                            finishGame(true);
                            return;
                        }
                        if (pendingState == 44) {
                            endRound();
                            return;
                        }
                        if (pendingState == 34) {
                            finishGame(false);
                            return;
                        }
                        if (pendingState == 33) {
                            endRound();
                            return;
                        }
                        state = pendingState;
                        return;
                    }
                    break;
                // The first key from either buzzer list, once answerDelay has run out, claims the
                // answer for that side.
                case 50:
                    if (answerDelay <= 0 && buzzerSide < 0) {
                        if (keysLeft.indexOf(keyCode) >= 0) {
                            buzzerSide = 0;
                        } else {
                            if (keysRight.indexOf(keyCode) < 0) {
                                break;
                            }
                            buzzerSide = 1;
                        }
                        playSound("zw");
                        selectPlayerSide(buzzerSide, false);
                        return;
                    }
                    break;
                // FIRE or any buzzer key leaves the intro picture for the buzzer wait.
                case 53:
                    if (action != Canvas.FIRE && keysLeft.indexOf(keyCode) < 0 && keysRight.indexOf(keyCode) < 0) {
                        break;
                    }
                    leftLabel.top = offsetY(85);
                    rightLabel.top = offsetY(85);
                    clearStatuses();
                    showHelpHint();
                    state = 50;
                    setBackdrop(2);
                    return;
                // After the mode 1 intro, the pass's instructions lead to the question in state
                // 20.
                case 60:
                    if (action == Canvas.FIRE) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(Strings.getString(!secondPass ? 126 : 127));
                        if (buzzerRound) {
                            setBackdrop(2);
                        }
                        showMessageAndNext(13, 20, buffer.toString());
                        messageBlock = null;
                        return;
                    }
                    break;
                // After the round-3 notice, the panel text leads to state 7.
                case 61:
                    if (action == Canvas.FIRE) {
                        setPanelText(Strings.formatString(116, Strings.getString(117)));
                        state = 7;
                        showSideBackdrop();
                        messageBlock = null;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Makes side current and puts its name on the player label.
     */
    private void selectPlayerSide(int side, boolean updateBackdrop) {
        playerSide = side;
        opponentSide = side == 0 ? 1 : 0;
        playerLabel.setText(Strings.formatString(119, sideNames[side]));
        if (updateBackdrop) {
            showSideBackdrop();
        }
    }

    /**
     * Sets the backdrop for the current side, 0 or 1.
     */
    private void showSideBackdrop() {
        int fallback = 0;
        int panel;
        if (playerSide == 1) {
            panel = 1;
        } else {
            panel = 0;
        }
        setBackdrop(panel);
    }

    /**
     * Going over 300 ends the game. With one side, the opponent going over loses (34) and the
     * player going over wins (35). With two sides, whoever is over becomes the current side and
     * the active player, and wins; if both are over, the opponent is selected. Returns true when
     * a message has taken over.
     */
    private boolean checkPlayerScores() {
        if (mode == 1) {
            return false;
        }
        if (selectedDifficulty != 1 && selectedDifficulty != 2 || mode == 1) {
            if (playerScores[opponentSide] > 300) {
                showMessageAndNext(47, 34, Strings.formatString(135, sideNames[opponentSide], sideNames[playerSide]));
                return true;
            }
            if (playerScores[playerSide] > 300) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(Strings.getString(124));
                buffer.append('\n');
                buffer.append(Strings.getString(121));
                showMessageAndNext(47, 35, buffer.toString());
                return true;
            }
            return false;
        }
        if (playerScores[opponentSide] <= 300 && playerScores[playerSide] <= 300) {
            return false;
        }
        if (playerScores[opponentSide] > 300) {
            selectPlayerSide(opponentSide, true);
        }
        activePlayer = playerSide;
        showMessageAndNext(47, 35, Strings.formatString(120, sideNames[playerSide]));
        return true;
    }

    /**
     * Ends a round once its reveal is done.
     */
    private void finishRound() {
        endRound();
    }

    /**
     * Collects the top answers not found yet; with none left the round ends at once, otherwise
     * state 24 reveals them. allRoundsDone marks the reveal as done for the next endRound.
     */
    private void buildRemainingRounds() {
        remainingIndices = new int[topAnswers.length];
        int count = 0;
        for (int i = 0; i < topAnswers.length; i++) {
            boolean found = false;
            for (int j = 0; j < foundAnswers.length; j++) {
                if (foundAnswers[j] == topAnswers[i]) {
                    found = true;
                }
            }
            if (!found) {
                remainingIndices[count] = topAnswers[i];
                count++;
            }
        }
        // Set before finishRound so endRound goes on to the next round rather than back here.
        if (count == 0) {
            allRoundsDone = true;
            finishRound();
            return;
        }
        if (count < remainingIndices.length) {
            int[] trimmed = new int[count];
            for (int i = 0; i < trimmed.length; i++) {
                trimmed[i] = remainingIndices[i];
            }
            remainingIndices = trimmed;
        }
        allRoundsDone = true;
        stateTicks = 0;
        nextRemainingIndex = 0;
        state = 24;
    }

    /**
     * The first call goes to the reveal; after it, a two-player game moves to the next round
     * (difficulty 2 through a message first) and other games start the next round directly.
     * Nothing happens here if a score has passed 300.
     */
    private void endRound() {
        if (!checkPlayerScores()) {
            if (!allRoundsDone) {
                buildRemainingRounds();
                return;
            }
            if ((selectedDifficulty == 1 || selectedDifficulty == 2) && mode != 1) {
                roundIndex++;
                if (selectedDifficulty == 2) {
                    showRoundMessage(51);
                    return;
                }
                startRound(false);
                return;
            }
            roundIndex++;
            startRound(false);
        }
    }

    /**
     * Shows text centered on the board and moves to nextState; state 61 also plays a sample.
     */
    private void showMessage(String text, int nextState) {
        if (nextState == 61) {
            playSound("zu");
        }
        messageBlock = new WrappedText(offsetX(23), boardCenterY, scaleX(125), scaleY(40), FONT_SMALL, 16777215);
        messageBlock.setText(text);
        messageBlock.setTop(boardCenterY - messageBlock.getTextHeight() / 2);
        messageBlock.setHeight(messageBlock.getTextHeight());
        state = nextState;
        setBackdrop(4);
    }

    /**
     * Prepares a question: mode 1 keeps five slots over a pass and on the second pass replays each
     * slot's saved question, while mode 0 starts fresh three-slot lists. It then picks the opening
     * step: a side intro on the first mode 0 round, the mode 1 intro or pass message, a notice at
     * round 3, or the question or buzzer intro.
     */
    private void startRound(boolean first) {
        questionScrollTicks = 0;
        if ((selectedDifficulty == 1 || selectedDifficulty == 2) && mode != 1) {
            buzzerRound = true;
        }
        if (mode == 1) {
            if (first) {
                if (!secondPass) {
                    savedSets = new ShuffledList[5];
                    topLoaded = false;
                }
                rankNames = new String[5];
                rankScores = new int[5];
                foundAnswers = new int[5];
                for (int i = 0; i < rankNames.length; i++) {
                    rankNames[i] = "......";
                    rankScores[i] = 0;
                    foundAnswers[i] = -1;
                }
                foundCount = 0;
                guessCount = 0;
            }
            if (secondPass) {
                if (savedSets[guessCount] == null) {
                    loadNextSet();
                } else {
                    currentSet = savedSets[guessCount];
                }
                questionBlock.setText(currentSet.question);
            } else {
                loadNextSet();
                questionBlock.setText(currentSet.question);
            }
        } else {
            rankNames = new String[3];
            rankScores = new int[3];
            foundAnswers = new int[3];
            for (int i = 0; i < rankNames.length; i++) {
                rankNames[i] = "......";
                rankScores[i] = 0;
                foundAnswers[i] = -1;
            }
            foundCount = 0;
            guessCount = 0;
            loadNextSet();
            questionBlock.setText(currentSet.question);
        }
        mistakes = 0;
        stealTried = false;
        buzzerSide = -1;
        buzzerDelay = 20;
        allRoundsDone = false;
        if (mode == 1) {
            if (!secondPass) {
                roundScore = 0;
            }
        } else {
            roundScore = 0;
        }
        if (mode == 1) {
            if (first && !secondPass) {
                guessedAnswers = new int[5];
                for (int i = 0; i < guessedAnswers.length; i++) {
                    guessedAnswers[i] = -1;
                }
            }
        } else {
            // Mode 0 has room for one guess per answer of the question.
            guessedAnswers = new int[currentSet.values.length];
            for (int i = 0; i < guessedAnswers.length; i++) {
                guessedAnswers[i] = -1;
            }
        }
        if ((selectedDifficulty == 1 || selectedDifficulty == 2) && mode != 1) {
            pickAvatars();
        }
        setBackdrop(2);
        if (first) {
            if (mode == 1) {
                timeUsed = 0;
                bonusTime = 0;
                if (introShown) {
                    showMessageAndNext(13, 20, Strings.getString(!secondPass ? 126 : 127));
                } else {
                    showMessage(Strings.getString(42), 60);
                    introShown = true;
                }
            } else {
                setPanelText(Strings.formatString(113, sideNames[playerSide]));
                state = 0;
                showSideBackdrop();
            }
        } else if (mode == 1) {
            state = 20;
        } else if (roundIndex == 3) {
            showMessage(Strings.getString(41), 61);
        } else if (selectedDifficulty != 1 && selectedDifficulty != 2 || mode == 1) {
            state = 20;
            showSideBackdrop();
        } else {
            changeState(8);
        }
        blinkTicks = -1;
        setStatusLeft(Strings.getString(63));
    }

    /**
     * Shows the current question's answers under the title, at least one row per answer; restore
     * greys out earlier guesses, and the timer restarts with 2000 ms of grace.
     */
    private void showChoices(boolean restore) {
        // Width runs from board x 20 to 173, less room for the arrow image.
        int listWidth = offsetX(173) - offsetX(20) - (images[8].getWidth() + 5);
        int top = offsetY(5) + FONT_TITLE.getHeight();
        int height = Math.max(boardBottom - scaleY(2) - top, currentSet.weights.length * FONT_SCORE.getHeight());
        initChoicesFromSet(currentSet, offsetX(20), top, listWidth, height, FONT_SCORE, 16776960, 8421504);
        resetHelpText();
        if (restore) {
            for (int i = 0; i < guessedAnswers.length; i++) {
                if (guessedAnswers[i] >= 0) {
                    markChosen(guessedAnswers[i]);
                }
            }
        }
        waitCounter = -1;
        waitTicksPending = 2000;
        stateTicks = 0;
        if (mode != 1) {
            timeUsed = 0;
        }
        setBackdrop(3);
    }

    /**
     * Records the picked answer and, once the round's list is complete, shows the ranked results
     * and moves to the answer review.
     */
    private void submitAnswer() {
        if (buzzerRound) {
            buzzerAnswers[playerSide] = chosenAnswer;
            guessedAnswers[guessCount] = chosenAnswer;
            guessCount++;
            showBuzzerResult();
            return;
        }
        if (mode == 1) {
            rankScores[foundCount] = currentSet.weights[chosenAnswer];
            foundAnswers[foundCount] = chosenAnswer;
            savedSets[guessCount] = currentSet;
            if (!secondPass) {
                guessedAnswers[guessCount] = chosenAnswer;
            }
            guessCount++;
        } else {
            // Only a top answer fills a rank slot in mode 0, with double points from round index
            // 3.
            if (rankOf(chosenAnswer) >= 0) {
                if (roundIndex > 2) {
                    rankScores[foundCount] = currentSet.weights[chosenAnswer] * 2;
                } else {
                    rankScores[foundCount] = currentSet.weights[chosenAnswer];
                }
                foundAnswers[foundCount] = chosenAnswer;
            }
            guessedAnswers[guessCount] = chosenAnswer;
            guessCount++;
        }
        int rows = 3;
        boolean ready = true;
        if (mode == 1) {
            // ready stays false until foundCount is 4, which is the fifth answer, counted before the
            // increment below.
            if (foundCount < 4) {
                ready = false;
            }
            rows = 5;
        }
        // Builds the ranked list centered between the title and the bottom text line, three rows
        // (five in mode 1) of a line plus 3 pixels each; mode 0 fills in the answers found so far.
        if (ready) {
            int listTop = offsetY(5) + FONT_TITLE.getHeight();
            int middle = listTop + (boardBottom - listTop - scaleY(5) - FONT_SMALL.getHeight()) / 2;
            int listHeight = (FONT_SMALL.getHeight() + 3) * rows;
            int listY = middle - listHeight / 2;
            initChoices(rankNames, rankScores, offsetX(58), listY, scaleX(110), listHeight, FONT_SMALL, 16776960, 16776960);
            if (mode != 1) {
                for (int i = 0; i < foundCount; i++) {
                    int factor = 1;
                    if (roundIndex > 2) {
                        factor = 2;
                    }
                    int points = currentSet.weights[foundAnswers[i]] * factor;
                    setDigits(rankOf(foundAnswers[i]), points);
                    setChoiceText(rankOf(foundAnswers[i]), currentSet.values[foundAnswers[i]]);
                    markChosen(rankOf(foundAnswers[i]));
                    selectedRow = rankOf(foundAnswers[i]);
                }
            } else {
                int margin = scaleY(5);
                playerLabel = new MarqueeLabel(offsetX(20), boardBottom - margin - FONT_SMALL.getHeight(),
                        176 - scaleX(41) - FONT_SMALL.charWidth('0') * 3, FONT_SMALL.getHeight());
                playerLabel.setFont(FONT_SMALL);
                playerLabel.color = 16777215;
                playerLabel.setText(sideNames[playerSide]);
            }
            int blockTop = offsetY(5) + FONT_TITLE.getHeight();
            int blockHeight = 176 - blockTop - scaleY(5) - FONT_SMALL.getHeight();
            answerBlock = new WrappedText(offsetX(20), blockTop, scaleX(140), blockHeight, FONT_SMALL, 16776960);
            answerBlock.vCentered = true;
        }
        // Mode 1 counts every answer, mode 0 only top answers.
        if (mode == 1) {
            foundCount++;
        } else if (rankOf(chosenAnswer) >= 0) {
            foundCount++;
        }
        blinkTicks = -1;
        wrongFlag = false;
        if (mode == 1) {
            // Mode 1 plays the next question until five are answered, then reviews from slot 0.
            if (foundCount < 5) {
                startRound(false);
                return;
            }
            setStatusLeft(Strings.getString(63));
            stateTicks = 0;
            answerBlock.setText("");
            reviewIndex = 0;
            if (!secondPass) {
                topHits = 0;
            }
            showQuestion();
            return;
        }
        setStatusLeft(Strings.getString(63));
        stateTicks = 0;
        answerBlock.setText("");
        showQuestion();
    }

    /**
     * Shows the empty three-rank list after a buzzer answer, with the first side's answer filled
     * in on the second buzz if it ranked, then reviews the answer.
     */
    private void showBuzzerResult() {
        String[] slots = new String[3];
        int[] points = new int[3];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = "......";
            points[i] = 0;
        }
        int listTop = offsetY(5) + FONT_TITLE.getHeight();
        int middle = listTop + (boardBottom - listTop - scaleY(5) - FONT_SMALL.getHeight()) / 2;
        int listHeight = (FONT_SMALL.getHeight() + 3) * 3;
        int listY = middle - listHeight / 2;
        initChoices(rankNames, rankScores, offsetX(58), listY, scaleX(110), listHeight, FONT_SMALL, 16776960, 16776960);
        if (secondBuzz && rankOf(buzzerAnswers[opponentSide]) >= 0) {
            setDigits(rankOf(buzzerAnswers[opponentSide]), currentSet.weights[buzzerAnswers[opponentSide]]);
            setChoiceText(rankOf(buzzerAnswers[opponentSide]), currentSet.values[buzzerAnswers[opponentSide]]);
            markChosen(rankOf(buzzerAnswers[opponentSide]));
            selectedRow = rankOf(buzzerAnswers[opponentSide]);
        }
        int blockTop = offsetY(5) + FONT_TITLE.getHeight();
        int blockHeight = 176 - blockTop - scaleY(5) - FONT_SMALL.getHeight();
        answerBlock = new WrappedText(offsetX(20), blockTop, scaleX(140), blockHeight, FONT_SMALL, 16776960);
        answerBlock.vCentered = true;
        setStatusLeft(Strings.getString(63));
        stateTicks = 0;
        showQuestion();
        wrongFlag = false;
    }

    /**
     * Ends mode 1: all five top answers (topHits above 4) plus 200 points earn both bonuses,
     * either alone earns one, otherwise a losing message follows. Without a bonus the round score
     * is doubled before it is added: 150 points become 300.
     */
    private void endGame() {
        if (topHits > 4 && this.roundScore >= 200) {
            topBonus = true;
            scoreBonus = true;
            showMessageAndNext(47, 35, Strings.formatString(103, 5000, 15799));
        } else if (topHits > 4) {
            topBonus = true;
            showMessageAndNext(47, 35, Strings.formatString(105, 5000, 15799));
        } else if (this.roundScore >= 200) {
            scoreBonus = true;
            showMessageAndNext(47, 35, Strings.formatString(104, 5000));
        } else {
            showMessageAndNext(47, 46, Strings.getString(106));
        }
        int total = this.roundScore;
        if (!scoreBonus && !topBonus) {
            total *= 2;
        }
        addPlayerScore(playerSide, total);
    }

    /**
     * Time ran out in mode 1: the current question is saved in its slot and the review of all five
     * starts; slots never reached get a question during the review.
     */
    private void bonusTimeUp() {
        int margin = scaleY(5);
        playerLabel = new MarqueeLabel(offsetX(20), boardBottom - margin - FONT_SMALL.getHeight(),
                176 - scaleX(41) - FONT_SMALL.charWidth('0') * 3, FONT_SMALL.getHeight());
        playerLabel.setFont(FONT_SMALL);
        playerLabel.color = 16777215;
        playerLabel.setText(sideNames[playerSide]);
        savedSets[guessCount] = currentSet;
        int listTop = offsetY(5) + FONT_TITLE.getHeight();
        int middle = listTop + (boardBottom - listTop - scaleY(5) - FONT_SMALL.getHeight()) / 2;
        int listHeight = (FONT_SMALL.getHeight() + 3) * 5;
        int listY = middle - listHeight / 2;
        initChoices(rankNames, rankScores, offsetX(58), listY, scaleX(110), listHeight, FONT_SMALL, 16776960, 16776960);
        int blockTop = offsetY(5) + FONT_TITLE.getHeight();
        int blockHeight = 176 - blockTop - scaleY(5) - FONT_SMALL.getHeight();
        answerBlock = new WrappedText(offsetX(20), blockTop, scaleX(140), blockHeight, FONT_SMALL, 16776960);
        answerBlock.vCentered = true;
        setStatusLeft(Strings.getString(63));
        stateTicks = 0;
        answerBlock.setText("");
        reviewIndex = 0;
        if (!secondPass) {
            topHits = 0;
        }
        showQuestion();
    }

    /**
     * Rank 0 for the best answer, up to 2 in mode 0, or -1 when answer is not a top answer.
     */
    private int rankOf(int answer) {
        int rank = -1;
        for (int i = 0; i < topAnswers.length; i++) {
            if (topAnswers[i] == answer) {
                rank = topRanks[i];
            }
        }
        return rank;
    }

    /**
     * Like rankOf but checks only the top answer of one mode 1 slot.
     */
    private int rankAt(int slot, int answer) {
        int rank = -1;
        if (topAnswers[slot] == answer) {
            rank = topRanks[slot];
        }
        return rank;
    }

    /**
     * Takes the selected row as the pick; with reveal, the next free row is used up first, and
     * when no free row is left the answer is submitted at once.
     */
    private void checkAnswers(boolean reveal) {
        if (!allChosen()) {
            chosenAnswer = selectedRow;
            if (reveal) {
                chooseNext(true);
            }
        }
        if (allChosen()) {
            submitAnswer();
        }
    }

    private void loadNextSet() {
        currentSet = nextQuestionSet();
        computeTopAnswers();
    }

    /**
     * Finds top answers by counting, per answer, how many weights it equals or beats, itself
     * included. Mode 0 keeps counts above length - 3: weights 10, 40, 25, 5 give 2, 4, 3, 1, so
     * 40, 25 and 10 get ranks 0, 1, 2. Mode 1 keeps only the maximum and appends it to a five-slot
     * list across questions.
     */
    private void computeTopAnswers() {
        int threshold = currentSet.weights.length - 3;
        if (mode == 1) {
            threshold = currentSet.weights.length - 1;
            if (!topLoaded) {
                topAnswers = new int[5];
                topRanks = new int[5];
                topLoaded = true;
                topCount = 0;
            }
        } else {
            topAnswers = new int[3];
            topRanks = new int[3];
        }
        int count = 0;
        if (mode == 1) {
            count = topCount;
        }
        for (int i = 0; i < currentSet.weights.length; i++) {
            int beaten = 0;
            for (int j = 0; j < currentSet.weights.length; j++) {
                if (currentSet.weights[i] >= currentSet.weights[j]) {
                    beaten++;
                }
            }
            if (count < topAnswers.length && beaten > threshold) {
                topAnswers[count] = i;
                topRanks[count] = currentSet.weights.length - beaten;
                count++;
                if (mode == 1) {
                    topCount = count;
                }
            }
        }
    }

    /**
     * Shows the step message (string 98) and waits in state 39 for FIRE.
     */
    private void showRoundMessage(int nextState) {
        pendingState = nextState;
        setPanelText(Strings.getString(98));
        state = 39;
    }

    /**
     * Shows text in the panel and waits in nextState; state 13 keeps the side or buzzer backdrop,
     * any other uses backdrop 3.
     */
    private void showMessageAndNext(int nextState, int followState, String text) {
        if (nextState == 13) {
            if (buzzerRound) {
                setBackdrop(2);
            } else {
                showSideBackdrop();
            }
        } else {
            setBackdrop(3);
        }
        setPanelText(text);
        pendingState = followState;
        state = nextState;
        setStatusLeft(Strings.getString(63));
    }

    /**
     * The current side won this round's challenge; the panel names it with its bonus, and a prompt
     * to go on follows while the round continues.
     */
    private void selectSideMenu() {
        challengeWinners[roundIndex] = playerSide;
        playSound("zx");
        setPanelText(Strings.formatString(125, challengeNames[roundIndex],
                String.valueOf(challengeValues[roundIndex])));
        boolean offer = false;
        if (mode != 1 && !buzzerRound && foundCount < 3 && mistakes < 3) {
            offer = true;
        }
        if (offer) {
            state = 43;
            return;
        }
        state = 30;
    }

    /**
     * One random image out of the four per side.
     */
    private void pickAvatars() {
        for (int i = 0; i < imageSlots.length; i++) {
            imageSlots[i] = imageIndices[i][randomRange(0, 3)];
        }
    }

    /**
     * Picks a random comment for the scored answer from a group chosen by rank, pass and whether
     * an answer was given; in mode 0 outside a buzzer round the first wrong answer gets a warning
     * instead. A prompt to go on is added while the round continues.
     */
    private void commentAnswer(boolean challengeHit) {
        if (!checkPlayerScores()) {
            StringBuffer buffer = new StringBuffer();
            int lineCount = 0;
            int rank;
            if (mode == 1) {
                if (noAnswerFlag) {
                    rank = -1;
                } else {
                    rank = rankAt(reviewIndex, foundAnswers[reviewIndex]);
                }
            } else {
                rank = rankOf(chosenAnswer);
            }
            String[] comments;
            if (mode == 1) {
                if (secondPass) {
                    if (reviewIndex >= 4) {
                        comments = new String[]{Strings.getString(80)};
                    } else if (rankAt(reviewIndex, guessedAnswers[reviewIndex]) == 0) {
                        comments = new String[]{Strings.getString(77), Strings.getString(78), Strings.getString(81)};
                    } else if (rank >= 0) {
                        if (rank == 0) {
                            comments = new String[]{Strings.getString(76)};
                        } else {
                            comments = new String[]{Strings.getString(77), Strings.getString(81)};
                        }
                    } else if (noAnswerFlag) {
                        comments = new String[]{Strings.getString(86)};
                    } else if (savedSets[reviewIndex].weights[foundAnswers[reviewIndex]] > 0) {
                        comments = new String[]{Strings.getString(79), Strings.getString(81)};
                    } else {
                        comments = new String[]{Strings.getString(82), Strings.getString(84), Strings.getString(85)};
                    }
                } else if (rank >= 0) {
                    if (rank == 0) {
                        comments = new String[]{Strings.getString(76)};
                    } else {
                        comments = new String[]{Strings.getString(77), Strings.getString(81)};
                    }
                } else if (noAnswerFlag) {
                    if (noAnswerShown) {
                        comments = new String[]{Strings.getString(87)};
                    } else {
                        comments = new String[]{Strings.getString(86)};
                        noAnswerShown = true;
                    }
                } else if (savedSets[reviewIndex].weights[foundAnswers[reviewIndex]] > 0) {
                    comments = new String[]{Strings.getString(79), Strings.getString(81)};
                } else {
                    comments = new String[]{Strings.getString(82), Strings.getString(84), Strings.getString(85)};
                }
            } else if (rank >= 0) {
                if (rank == 0) {
                    comments = new String[]{Strings.getString(76)};
                } else {
                    comments = new String[]{Strings.getString(74), Strings.getString(75)};
                }
            } else {
                // Difficulty 0 uses a fixed warning; the others name the opponent.
                if (mistakes == 1 && !buzzerRound) {
                    if (selectedDifficulty == 0) {
                        buffer.append(Strings.getString(134));
                    } else {
                        buffer.append(Strings.formatString(133, sideNames[opponentSide]));
                    }
                    setPanelText(buffer.toString());
                    state = 40;
                    setStatusLeft(Strings.getString(63));
                    return;
                }
                comments = new String[]{Strings.getString(82), Strings.getString(83)};
            }
            buffer.append(comments[randomRange(0, comments.length - 1)]);
            // The prompt is left out after a challenge hit, whose message leads on by itself.
            if (!challengeHit && mode != 1 && !buzzerRound && foundCount < 3 && mistakes < 3) {
                buffer.append('\n');
                buffer.append(Strings.getString(randomRange(0, 1) == 0 ? 101 : 100));
            }
            if (!challengeHit) {
                setPanelText(buffer.toString());
                state = 30;
            } else {
                showMessageAndNext(47, 42, buffer.toString());
            }
            setStatusLeft(Strings.getString(63));
        }
    }

    /**
     * Maps a backdrop index to a color and an overlay image: 0 to 15, 1 to 16, 2 to 17, 3 to 12, 4
     * to 14; any other index keeps the color and uses image 0.
     */
    private void setBackdrop(int index) {
        int image = 0;
        if (index == 0) {
            backdropColor = 6656460;
            image = 15;
        } else if (index == 1) {
            backdropColor = 29816;
            image = 16;
        } else if (index == 2) {
            backdropColor = 15589496;
            image = 17;
        } else if (index == 4) {
            backdropColor = 29816;
            image = 14;
        } else if (index == 3) {
            backdropColor = 0;
            image = 12;
        }
        this.backdropIndex = index;
        setOverlay(images[image]);
    }

    /**
     * Puts the question under review into the answer box and starts the reveal in state 22; a mode
     * 1 slot never reached gets a new question and counts as unanswered.
     */
    private void showQuestion() {
        StringBuffer buffer = new StringBuffer();
        noAnswerFlag = false;
        if (mode == 1) {
            if (savedSets[reviewIndex] == null) {
                noAnswerFlag = true;
                loadNextSet();
                savedSets[reviewIndex] = currentSet;
            } else if (foundAnswers[reviewIndex] == -1) {
                noAnswerFlag = true;
            }
            buffer.append(savedSets[reviewIndex].question);
        } else {
            buffer.append(currentSet.question);
        }
        answerBlock.setText(buffer.toString());
        setBackdrop(3);
        state = 22;
    }

    /**
     * Mode 1 review: adds the answer's weight undoubled, counts a hit on the slot's top answer and
     * starts the blink, then moves the list on; an unanswered slot adds nothing.
     */
    private void revealBonusAnswer() {
        if (noAnswerFlag) {
            playSound("zz");
            chooseNext(true);
            return;
        }
        if (rankAt(reviewIndex, foundAnswers[reviewIndex]) >= 0) {
            playSound("zy");
            topHits++;
            blinkTicks = 0;
        } else if (savedSets[reviewIndex].weights[foundAnswers[reviewIndex]] > 0) {
            playSound("zy");
        } else {
            playSound("zz");
        }
        int points = savedSets[reviewIndex].weights[foundAnswers[reviewIndex]];
        roundScore += points;
        setChoiceText(selectedRow, savedSets[reviewIndex].values[foundAnswers[reviewIndex]]);
        chooseNext(true);
    }

    /**
     * Adds the points, doubled from round index 3, and reveals the answer in its rank row; in a
     * buzzer round the row shows the side's undoubled weight.
     */
    private void revealCorrect() {
        playSound("zy");
        int factor = 1;
        if (roundIndex > 2) {
            factor = 2;
        }
        int points = currentSet.weights[chosenAnswer] * factor;
        roundScore += points;
        if (buzzerRound) {
            setDigits(rankOf(chosenAnswer), currentSet.weights[buzzerAnswers[playerSide]]);
            setChoiceText(rankOf(chosenAnswer), currentSet.values[buzzerAnswers[playerSide]]);
            markChosen(rankOf(chosenAnswer));
            selectedRow = rankOf(chosenAnswer);
            return;
        }
        setChoiceText(rankOf(chosenAnswer), currentSet.values[chosenAnswer]);
        setDigits(rankOf(chosenAnswer), points);
        markChosen(rankOf(chosenAnswer));
        selectedRow = rankOf(chosenAnswer);
    }

    /**
     * A buzzer-round miss only sets wrongFlag; otherwise it counts a mistake.
     */
    private void registerWrong() {
        playSound("zz");
        if (buzzerRound) {
            wrongFlag = true;
            return;
        }
        mistakes++;
    }

    /**
     * After a comment: buzzer rounds go to resolveBuzzer and mode 1 to the next review step; mode
     * 0 ends in a steal after three mistakes, awards the round after three top answers, or asks
     * for another guess.
     */
    private void continueAfterAnswer() {
        if (!checkPlayerScores()) {
            if (buzzerRound) {
                resolveBuzzer();
                return;
            }
            int row = selectedRow - 1;
            if (row < 0) {
                row = 0;
            }
            setChoiceHidden(row, false);
            setScoreHidden(row, false);
            if (mode == 1) {
                advanceRound();
                return;
            }
            if (mistakes > 2) {
                if (selectedDifficulty != 1 && selectedDifficulty != 2) {
                    setPanelText(Strings.formatString(110, sideNames[opponentSide]));
                    state = 37;
                    setStatusLeft(Strings.getString(63));
                    return;
                }
                if (stealTried) {
                    resolveSteal();
                    return;
                }
                offerSteal();
                return;
            }
            if (foundCount < 3) {
                if (selectedDifficulty == 2) {
                    showRoundMessage(54);
                    return;
                }
                showChoices(true);
                state = 21;
                return;
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append(Strings.formatString(108, sideNames[playerSide], String.valueOf(roundScore)));
            addPlayerScore(playerSide, roundScore);
            showMessageAndNext(47, 44, buffer.toString());
        }
    }

    /**
     * First buzz: the best answer wins control, anything else passes the question to the other
     * side. Second buzz: the better of both answers wins, a miss counting as 9999 and a tie
     * keeping the current side; two misses pass the question over again.
     */
    private void resolveBuzzer() {
        if (secondBuzz) {
            if (rankOf(chosenAnswer) == 0) {
                setPanelText(Strings.formatString(70, sideNames[playerSide]));
                state = 36;
                setStatusLeft(Strings.getString(63));
                return;
            }
            int ownRank = rankOf(buzzerAnswers[playerSide]);
            if (ownRank == -1) {
                ownRank = 9999;
            }
            int otherRank = rankOf(buzzerAnswers[opponentSide]);
            if (otherRank == -1) {
                otherRank = 9999;
            }
            int best = Math.min(ownRank, otherRank);
            // Top ranks run from 0 to 2, so best <= 3 means at least one side hit a top answer.
            if (best <= 3) {
                if (ownRank != best) {
                    selectPlayerSide(opponentSide, false);
                }
                setPanelText(Strings.formatString(70, sideNames[playerSide]));
                state = 36;
                setStatusLeft(Strings.getString(63));
            } else {
                selectPlayerSide(opponentSide, true);
                secondBuzz = false;
                setPanelText(Strings.formatString(129, sideNames[playerSide]));
                setBackdrop(2);
                state = 9;
            }
            return;
        }
        if (rankOf(chosenAnswer) == 0) {
            setPanelText(Strings.formatString(70, sideNames[playerSide]));
            state = 36;
            setStatusLeft(Strings.getString(63));
            return;
        }
        selectPlayerSide(opponentSide, true);
        secondBuzz = true;
        setPanelText(Strings.formatString(129, sideNames[playerSide]));
        setBackdrop(2);
        state = 9;
    }

    /**
     * Moves through the five review slots; after the last, the first pass leads to the second and
     * the second ends the game.
     */
    private void advanceRound() {
        if (reviewIndex < 4) {
            reviewIndex++;
            stateTicks = 0;
            blinkTicks = -1;
            showQuestion();
            return;
        }
        if (!secondPass) {
            showMessageAndNext(47, 31, Strings.getString(102));
            return;
        }
        endGame();
    }

    /**
     * A successful steal gives the round score to the current side, otherwise to the opponent.
     */
    private void resolveSteal() {
        if (rankOf(chosenAnswer) >= 0) {
            addPlayerScore(playerSide, roundScore);
            showMessageAndNext(47, 33, Strings.formatString(107, roundScore));
            return;
        }
        addPlayerScore(opponentSide, roundScore);
        showMessageAndNext(47, 33, Strings.formatString(109, sideNames[opponentSide], String.valueOf(roundScore)));
    }

    /**
     * Hands the question to the other side, once per round.
     */
    private void offerSteal() {
        setPanelText(Strings.formatString(132, sideNames[opponentSide]));
        stealTried = true;
        state = 38;
        setStatusLeft(Strings.getString(63));
    }

    /**
     * Entering 8 also restarts its tick count and queues a sample for the next tick.
     */
    private void changeState(int next) {
        this.state = next;
        switch (next) {
            case 8:
                stateTicks = 0;
                pendingSound = "zw";
                break;
            default:
                break;
        }
    }

    private void scrollHelpPanel(int frames) {
        helpPanel.animateScroll(frames);
    }

    private void drawHelpPanel(Graphics graphics) {
        drawEffects(graphics);
        graphics.setFont(FONT_TITLE);
        graphics.setColor(16777215);
        graphics.drawString(Strings.getString(30), centerX, yPositions[1], Graphics.TOP | Graphics.HCENTER);
        helpPanel.paint(graphics);
    }

    /**
     * Loads the help text into a scrolling box.
     */
    private void enterHelpPanel() {
        saveScoreSnapshot();
        pendingTitle = helpText;
        helpPanel = new ScrollList(offsetX(23), offsetY(32), scaleX(125), scaleY(125), FONT_SMALL, 16777215);
        helpPanel.setArrowsVisible(true);
        helpPanel.setText(pendingTitle);
        setOverlayName("ma");
        backColor = 29816;
    }

    private void leaveHelpPanel() {
        helpPanel = null;
        clearEffects();
    }

    /**
     * Keys go to the box first; an unused FIRE returns to the screen below.
     */
    private void handleHelpPanelKey(int keyCode, int action, int type) {
        if (!helpPanel.handleKey(action, type) && type == KEY_PRESS) {
            switch (action) {
                case Canvas.FIRE:
                    popScreen();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the taglines and the saved players; without a valid store, default names are used and
     * saved at once.
     */
    private void initPlayers() {
        loadPlayerNames();
        if (!loadPlayers()) {
            String[] defaults = new String[2];
            defaults[0] = Strings.getString(157);
            defaults[1] = Strings.getString(158);
            for (int i = 0; i < 2; i++) {
                playerNames[i] = defaults[i];
            }
            playerCount = 2;
            savePlayers();
        }
    }

    /**
     * Taglines are strings 137 to 156.
     */
    private void loadPlayerNames() {
        String[] names = new String[20];
        int textId = 137;
        for (int i = 0; i < 20; i++) {
            names[i] = Strings.getString(textId);
            textId++;
        }
        taglines = names;
    }

    /**
     * Zeroes both sides' scores and ranks and the bonus state before a new game.
     */
    private void resetScoreCounters() {
        clearPlayerScores();
        activePlayer = 0;
        lastActionState = 0;
        topBonus = false;
        scoreBonus = false;
    }

    private void clearPlayerScores() {
        for (int i = 0; i < 2; i++) {
            playerScores[i] = 0;
            playerRanks[i] = -1;
        }
    }

    private void handleRoundStart() {
        setGameScreen(17);
    }

    /**
     * A win on screen 17 goes on to screen 18; any other end shows the result.
     */
    private void finishGame(boolean won) {
        if (won) {
            if (lastActionState == 17) {
                setGameScreen(18);
                return;
            }
            showResult(true);
            return;
        }
        showResult(false);
    }

    private String currentPlayerName() {
        return playerNames[activePlayer];
    }

    private String playerName(int index) {
        return playerNames[index];
    }

    /**
     * Marks players dirty only when the name actually changes.
     */
    private void setPlayerName(int index, String name) {
        if (!name.equals(playerNames[index])) {
            playerNames[index] = name;
            playersDirty = true;
        }
    }

    private int currentPlayerScore() {
        return playerScores[activePlayer];
    }

    private void addPlayerScore(int index, int points) {
        playerScores[index] += points;
    }

    private int playerRank(int index) {
        return playerRanks[index];
    }

    /**
     * When dirty, rewrites the store as header, two names and the count, 4 records in all.
     */
    private void savePlayers() {
        if (playersDirty) {
            RecordStore store = null;
            try {
                try {
                    RecordStore.deleteRecordStore("players");
                } catch (Exception e) {}
                store = RecordStore.openRecordStore("players", true);
                store.addRecord(playersRecordHeader, 0, playersRecordHeader.length);
                for (int i = 0; i < 2; i++) {
                    writeString(store, playerNames[i]);
                }
                writeInt(store, playerCount);
                store.closeRecordStore();
                playersDirty = false;
                return;
            } catch (Exception e) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                        return;
                    } catch (Exception closeError) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Accepts only a 4-record store; record 1 is the header and is read but not checked.
     */
    private boolean loadPlayers() {
        boolean loaded = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("players", false);
            if (store.getNumRecords() == 4) {
                int recordId = 1;
                recordId++;
                store.getRecord(1);
                for (int i = 0; i < 2; i++) {
                    playerNames[i] = readString(store, recordId++);
                }
                playerCount = readInt(store, recordId);
                loaded = true;
            }
            store.closeRecordStore();
            playersDirty = false;
        } catch (Exception e) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {}
            }
        }
        return loaded;
    }

    /**
     * Adds the bonus of each challenge this player won, then the top and score bonuses.
     */
    private void addBonusToScore() {
        int score = playerScores[activePlayer];
        if (selectedDifficulty == 1 || selectedDifficulty == 2) {
            for (int i = 0; i < challengeWinners.length; i++) {
                if (challengeWinners[i] == activePlayer) {
                    score += challengeValues[i];
                }
            }
        }
        if (topBonus) {
            score += 15799;
        }
        if (scoreBonus) {
            score += 5000;
        }
        playerScores[activePlayer] = score;
    }

    /**
     * Makes three challenges with distinct taglines, bonus points of 200 to 750 and a target rank
     * of 0 to 2.
     */
    private void generateOpponents() {
        challengeNames = new String[3];
        challengeValues = new int[3];
        challengeTargets = new int[3];
        challengeWinners = new int[3];
        int[] used = new int[3];
        int usedCount = 0;
        for (int i = 0; i < used.length; i++) {
            used[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            int picked = 0;
            int candidate = -1;
            // Draw until a tagline not used yet in this game comes up
            while (picked == 0) {
                int taken = 0;
                candidate = randomRange(0, 19);
                for (int j = 0; j < used.length; j++) {
                    if (used[j] == candidate) {
                        taken = 1;
                    }
                }
                if (taken == 0) {
                    used[usedCount] = candidate;
                    usedCount++;
                    picked = 1;
                }
            }
            challengeNames[i] = taglines[candidate];
            // Inclusive ranges, so a challenge is worth 200 to 750 and targets rank 0, 1 or 2.
            challengeValues[i] = randomRange(200, 750);
            challengeTargets[i] = randomRange(0, 2);
            challengeWinners[i] = -1;
        }
    }

    /**
     * Remembers which game screen was started, then switches to it.
     */
    private void setGameScreen(int target) {
        this.lastActionState = target;
        setScreen(target);
    }

    /**
     * Applies the bonuses, inserts the score into the table, keeps the rank for the highlight and
     * shows the result screen.
     */
    private void showResult(boolean won) {
        wonGame = won;
        addBonusToScore();
        pendingOutcome = insertScore(0, playerNames[activePlayer], playerScores[activePlayer]);
        playerRanks[activePlayer] = pendingOutcome;
        setScreen(14);
    }

    /**
     * Fills the buzzer key lists of both sides into string 136.
     */
    private static String buildHelpText() {
        return Strings.formatString(136, "1, 4, 7, *", "3, 6, 9, #");
    }

    /**
     * Soft-key labels and codes saved with a stacked screen.
     */
    private static final class ScreenSnapshot {
        private int[] codes;
        private String[] texts;
    }

    /**
     * One stack entry: the screen to return to, its labels and its menu selection.
     */
    private static final class ScreenFrame {
        int screen;
        ScreenSnapshot snapshot;
        int selectedItem;
    }
}
