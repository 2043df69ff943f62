/*
 * Drives the FruitMachine MIDlet end to end inside MicroEmulator's headless host. start, restart
 * and play boot or relaunch it, and host() pulls its canvas out by reflection. press, option and
 * key then send commands and key codes through the emulator's DisplayAccess, as a user would. The
 * game changes state on its own threads, so each step polls a flag with waitFor instead of
 * asserting at once. Some tests set reel positions, cash, plays or a fixed gRandom directly to
 * force an outcome. trial and setTrial read and rewrite the trial window kept in the "timerecords"
 * store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts FruitMachine in MicroEmulator's headless host, with an in-memory
 * record store, and plays it through keys and commands as the phone does.
 */
public class FruitMachineTest {

    /**
     * One day in milliseconds, 86,400,000, typed long so that 30 * DAY (about 2.59 billion) does
     * not overflow int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Re-read by host() after every start or restart, so tests always touch the canvas of the
     * MIDlet now running.
     */
    FruitMachineCanvas canvas;

    // ---- the host

    void host() throws Exception {
        // Read with getDeclaredField and setAccessible, so the field's access modifier does not
        // matter.
        Field field = FruitMachine.class.getDeclaredField("canvas");
        field.setAccessible(true);
        canvas = (FruitMachineCanvas) field.get(MIDletBridge.getCurrentMIDlet());
    }

    void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "FruitMachine"});
        host();
        // Launch shows the splash first, so start returns only once the main menu has replaced it.
        waitFor(() -> shown() == FruitMachine.mainMenu);
    }

    /** The host starts the MIDlet again; the record store stays. */
    void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The relaunched MIDlet is a fresh instance, so its canvas must be fetched again.
        host();
        waitFor(() -> shown() == FruitMachine.mainMenu);
    }

    void play() throws Exception {
        start();
        press("Play");
        waitFor(() -> shown() == canvas);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable shown() {
        return FruitMachine.display.getCurrent();
    }

    static boolean titled(String title) {
        // Checks for null because nothing may be shown during a screen change; a null title simply
        // fails equals.
        return shown() != null && title.equals(shown().getTitle());
    }

    /** The text of the form shown, or null. */
    static String text() {
        // Only the first item of a Form is read; any other screen, or a first item that is not a
        // StringItem, gives null.
        Object item = shown() instanceof Form ? ((Form) shown()).get(0) : null;
        return item instanceof StringItem ? ((StringItem) item).getText() : null;
    }

    static boolean says(String start) {
        return text() != null && text().startsWith(start);
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        // Labels come from the emulator's UI for the current screen, in its order, so most callers
        // compare them as sets.
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    static void press(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                // Fires the command at the screen now shown, the same call a real key on the
                // command would make; the first matching label wins.
                access().commandAction(command, shown());
                return;
            }
        }
        // Fails the test with the title of the screen that lacked the command.
        fail("no command " + label + " on " + shown().getTitle());
    }

    static void option(String item) throws Exception {
        // Key code -7 opens the canvas options menu, as the wait after it checks.
        key(-7);
        waitFor(() -> shown() == FruitMachine.canvasMenu);
        javax.microedition.lcdui.List menu = FruitMachine.canvasMenu;
        // Selects every entry with the label; if none matches, the old selection stays and is
        // still sent.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
            }
        }
        // SELECT_COMMAND is what an implicit List sends when an entry is chosen.
        access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
    }

    static void key(int keyCode) {
        access().keyPressed(keyCode);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms and fails with "timed out" once 20 seconds pass without the condition
        // holding.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Waits for a mode of the game, once its scroll text has gone and keys count again. */
    void ready(BooleanSupplier mode) throws InterruptedException {
        waitFor(() -> mode.getAsBoolean() && !canvas.scrollmode);
    }

    /** Presses 3 in wait mode and waits until the reels have stopped. */
    void spin() throws InterruptedException {
        ready(() -> canvas.waitmode);
        // Waiting first for spinmode to turn on matters: waiting only for it to be off would pass
        // before the key is handled.
        key(Canvas.KEY_NUM3);
        waitFor(() -> canvas.spinmode);
        waitFor(() -> !canvas.spinmode);
    }

    /** What the game's random numbers give from now on. */
    void random(IntUnaryOperator next) {
        // Only next(int) is replaced; e.g. random(max -> 0) makes every draw 0 whatever its range.
        canvas.gRand = new gRandom() {
            public int next(int max) {
                return next.applyAsInt(max);
            }
        };
    }

    static long[] trial() throws Exception {
        // Opening with createIfNecessary false needs the game to have made the store already;
        // record 1 is two longs, start then end.
        RecordStore store = RecordStore.openRecordStore("timerecords", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        long[] startAndEnd = {in.readLong(), in.readLong()};
        store.closeRecordStore();
        return startAndEnd;
    }

    static void setTrial(long start, long end) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(start);
        out.writeLong(end);
        RecordStore store = RecordStore.openRecordStore("timerecords", false);
        // Overwrites record 1 in place; the game reads the new window at its next start.
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // ---- one test a job

    @Test
    public void launchShowsTheSplashThenTheMainMenu() throws Exception {
        // Calls Headless.main itself rather than start(), which would wait past the splash this
        // test checks.
        Headless.main(new String[]{"--usesystemclassloader", "FruitMachine"});
        host();
        waitFor(() -> shown() instanceof LogoCanvas);
        LogoCanvas splash = (LogoCanvas) shown();
        // serviceRepaints blocks until each paint has run, so both paints are done before the wait
        // below.
        for (int i = 0; i < 2; i++) {  // the first logo painted again
            splash.repaint();
            splash.serviceRepaints();
        }
        waitFor(() -> splash.currentLogo == 1);
        // Marks when the second logo appears; the main menu must come more than 2000 ms after it.
        long second = System.currentTimeMillis();
        waitFor(() -> shown() == FruitMachine.mainMenu);
        assertTrue(System.currentTimeMillis() - second > 2000);
        assertEquals("Welcome to", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Play", "Instructions", "Sound Off", "Vibrate Off",
                "Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));
    }

    @Test
    public void trialIsInForce() throws Exception {
        // Taken before start so the stored start time can be checked as within a day of it.
        long now = System.currentTimeMillis();
        start();
        assertEquals("Welcome to", shown().getTitle());
        long[] first = trial();
        assertTrue(Math.abs(first[0] - now) < DAY);
        assertEquals(30 * DAY, first[1] - first[0]);

        // A window that ended ten days ago marks the game expired.
        setTrial(now - 40 * DAY, now - 10 * DAY);
        restart();
        assertEquals("Game Expired", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));

        // A window starting tomorrow puts the clock before the stored start, shown as tampering;
        // both cases leave the same three commands.
        setTrial(now + DAY, now + 30 * DAY);
        restart();
        assertEquals("Time Tamper", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));
    }

    @Test
    public void playSpinsTheReelsAndPaysTheMiddleLine() throws Exception {
        play();
        assertEquals(3, canvas.plays);
        assertEquals(0, canvas.cash);
        // reels 1, 2 and 3 move 10, 20 and 30 steps round 7 positions: all stop on a bar
        canvas.reel1pos = 4;
        canvas.reel2pos = 1;
        canvas.reel3pos = 5;
        key(Canvas.KEY_NUM3);
        // Reads plays mid-spin, with reel 1 stopped and reel 3 still moving, to show the play was
        // taken from 3 at the start of the spin.
        waitFor(() -> !canvas.spinning1 && canvas.spinning3);
        assertEquals(2, canvas.plays);
        waitFor(() -> !canvas.spinmode);
        assertEquals(400, canvas.cash);
        assertEquals("Won £4.00", canvas.scrolltext);
    }

    @Test
    public void holdKeepsTheHeldReelStill() throws Exception {
        play();
        // With every draw 0 the spin ends in hold mode, as the ready below shows.
        random(max -> 0);
        spin();
        ready(() -> canvas.holdmode);
        assertEquals("HOLD NOW!", canvas.scrolltext);
        // 7 holds reel 1 and 6 clears the hold, each step confirmed before the next key.
        key(Canvas.KEY_NUM7);
        waitFor(() -> canvas.hold1);
        key(Canvas.KEY_NUM6);
        waitFor(() -> !canvas.hold1);
        key(Canvas.KEY_NUM7);
        waitFor(() -> canvas.hold1);
        int held = canvas.reel1pos;
        key(Canvas.KEY_NUM3);
        waitFor(() -> canvas.spinning2 && canvas.spinning3);
        assertFalse(canvas.spinning1);
        // Two spins have now been used from the starting three.
        assertEquals(1, canvas.plays);
        waitFor(() -> !canvas.spinmode);
        assertEquals(held, canvas.reel1pos);
    }

    @Test
    public void nudgesMoveOneReelAStepAndAWinEndsThem() throws Exception {
        play();
        // With every draw 1 the spin offers two nudges.
        random(max -> 1);
        spin();
        ready(() -> canvas.nudgemode);
        assertEquals("NUDGE NOW!", canvas.scrolltext);
        assertEquals(2, canvas.nudges);
        // one step of reel 1, from cherries to a bar, lines up three bars
        canvas.reel1pos = 6;
        canvas.reel2pos = 0;
        canvas.reel3pos = 0;
        key(Canvas.KEY_NUM7);
        waitFor(() -> canvas.cash == 400 && !canvas.nudgemode);
        assertEquals(0, canvas.reel1pos);
        assertEquals(0, canvas.nudges);

        // Draws of 2 lead to random nudges, which 3 turns into three nudges.
        random(max -> 2);
        spin();
        ready(() -> canvas.rnudgemode);
        assertEquals("RANDOM NUDGES", canvas.scrolltext);
        key(Canvas.KEY_NUM3);
        ready(() -> canvas.nudgemode);
        assertEquals(3, canvas.nudges);
        int before = canvas.reel2pos;
        key(Canvas.KEY_NUM8);
        waitFor(() -> canvas.nudges == 2 && !canvas.spinning2);
        // Key 8 steps reel 2 once, wrapping from 6 to 0.
        assertEquals((before + 1) % 7, canvas.reel2pos);
    }

    @Test
    public void hiLoClimbsAndCollects() throws Exception {
        play();
        // HI / LO, then the die always goes the way of the lit light
        random(max -> max == 7 ? 3 : (canvas.lhi ? 5 : 0));
        spin();
        ready(() -> canvas.hilomode);
        assertEquals("HI / LO", canvas.scrolltext);
        // dieroll is pinned to 3 before each guess, so every comparison starts from the same face.
        canvas.dieroll = 3;
        key(Canvas.KEY_NUM3);
        // The ladder goes 0, then 100, then 160 after the second correct guess.
        waitFor(() -> canvas.hilowin == 100);
        ready(() -> canvas.hilomode);
        canvas.dieroll = 3;
        key(Canvas.KEY_NUM3);
        waitFor(() -> canvas.hilowin == 160);
        ready(() -> canvas.hilomode);
        // 6 collects the 160 ladder win into cash, shown as £1.60.
        key(Canvas.KEY_NUM6);
        waitFor(() -> !canvas.hilomode);
        assertEquals(160, canvas.cash);
        assertEquals("Won £1.60", canvas.scrolltext);
    }

    @Test
    public void collectTurns20pIntoAPlayAndZeroLeaves() throws Exception {
        play();
        // With 50p and no plays the game offers collect mode; 6 buys one play for 20p, leaving 30.
        canvas.cash = 50;
        canvas.plays = 0;
        ready(() -> canvas.collectmode);
        key(Canvas.KEY_NUM6);
        waitFor(() -> canvas.plays == 1);
        assertEquals(30, canvas.cash);
        // 0 ends the game; 30p becomes the top score, kept as five digits of pence.
        key(Canvas.KEY_NUM0);
        waitFor(() -> canvas.finalmode);
        waitFor(() -> shown() == FruitMachine.mainMenu);
        assertFalse(commands().contains("Continue"));
        assertEquals("00030", canvas.highscore);
    }

    @Test
    public void optionsPauseResumeChangeSoundAndCancel() throws Exception {
        play();
        option("Pause");
        waitFor(() -> shown() == canvas && canvas.paused);
        option("Resume");
        waitFor(() -> shown() == canvas && !canvas.paused);
        option("Sound Off");
        waitFor(() -> titled("Options Changed"));
        assertFalse(canvas.cansound);
        // Entry 2 of the canvas menu flips its label once sound is off.
        assertEquals("Sound On", FruitMachine.canvasMenu.getString(2));
        // Quit on the Options Changed screen goes back to the game, not the menu.
        press("Quit");
        waitFor(() -> shown() == canvas);
        key(-7);
        waitFor(() -> shown() == FruitMachine.canvasMenu);
        press("Cancel");
        waitFor(() -> shown() == canvas);
    }

    @Test
    public void quitAndSaveThenContinueAfterANewStart() throws Exception {
        play();
        // A mid-game state is set by hand so that Continue after a restart can be checked field by
        // field.
        canvas.cash = 250;
        canvas.plays = 2;
        canvas.reel1pos = 2;
        canvas.reel2pos = 5;
        canvas.reel3pos = 6;
        option("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);
        assertTrue(commands().contains("Continue"));
        restart();
        press("Continue");
        waitFor(() -> shown() == canvas);
        assertEquals(250, canvas.cash);
        assertEquals(2, canvas.plays);
        assertArrayEquals(new int[]{2, 5, 6}, new int[]{canvas.reel1pos, canvas.reel2pos, canvas.reel3pos});
        // Instructions opened from the game return to the game on Quit.
        option("Instructions");
        waitFor(() -> says("Controls"));
        press("Quit");
        waitFor(() -> shown() == canvas);
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        start();
        // The label flips to Vibrate On on both menus, and the setting and labels survive a
        // restart.
        press("Vibrate Off");
        waitFor(() -> titled("Options Changed"));
        assertFalse(canvas.canvibe);
        press("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);
        restart();
        assertFalse(canvas.canvibe);
        assertTrue(canvas.cansound);
        assertTrue(commands().containsAll(Arrays.asList("Vibrate On", "Sound Off")));
        assertEquals("Vibrate On", FruitMachine.canvasMenu.getString(3));
    }

    @Test
    public void topScoreIsKeptAcrossStarts() throws Exception {
        play();
        canvas.cash = 250;
        // No plays and £2.50 left means collect mode, where 0 ends the game with a top score of
        // 250p.
        canvas.plays = 0;
        ready(() -> canvas.collectmode);
        key(Canvas.KEY_NUM0);
        waitFor(() -> shown() == FruitMachine.mainMenu);
        restart();
        press("Top Score");
        waitFor(() -> says("£2.50"));
    }

    @Test
    public void instructionsPagesReturnToTheMenuOrTheGame() throws Exception {
        start();
        press("Instructions");
        waitFor(() -> says("Controls"));
        // Three pages follow each other through Next; the last offers only Quit.
        press("Next");
        waitFor(() -> says("Instructions"));
        press("Next");
        waitFor(() -> says("When you have no plays left"));
        assertEquals(Arrays.asList("Quit"), commands());
        press("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);

        press("Play");
        waitFor(() -> shown() == canvas);
        option("Instructions");
        waitFor(() -> says("Controls"));
        press("Quit");
        waitFor(() -> shown() == canvas);
    }

    @Test
    public void creditsScreen() throws Exception {
        start();
        press("Credits");
        waitFor(() -> titled("Credits") && says("(c) 2002"));
        press("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);
    }

    @Test
    public void quitGameEndsTheMidlet() throws Exception {
        start();
        press("Quit Game");
        // Quit Game ends the MIDlet, so the host no longer reports a FruitMachine as current.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FruitMachine));
    }

    // ---- the rules the jobs rest on

    @Test
    public void middleLinePaysThreeOfAKindOnly() throws Exception {
        start();
        // checkWon draws as it checks, so it gets the Graphics of a 1 by 1 image.
        javax.microedition.lcdui.Graphics g = Image.createImage(1, 1).getGraphics();
        // reel positions and what their middle line pays: cherries, bar, seven, lemon, star, none
        int[][] lines = {{4, 6, 4, 100}, {0, 0, 0, 400}, {1, 1, 1, 500}, {2, 2, 2, 200}, {3, 3, 3, 300},
                {3, 5, 3, 0}, {0, 0, 1, 0}};
        // cash is reset for each row so the cash after checkWon is that row's pay alone; row {4,
        // 6, 4} pays for cherries although its positions differ.
        for (int[] line : lines) {
            canvas.cash = 0;
            canvas.reel1pos = line[0];
            canvas.reel2pos = line[1];
            canvas.reel3pos = line[2];
            canvas.checkWon(g);
            assertEquals(Arrays.toString(line), line[3], canvas.cash);
        }
    }

    @Test
    public void hiLoLadderJackpotAndLoss() throws Exception {
        // Each rung comes from hiloIncrement of the one before, 300 giving the top prize of 600.
        int[] ladder = {0, 100, 160, 200, 240, 300, 600};
        play();
        for (int i = 0; i + 1 < ladder.length; i++) {
            assertEquals(ladder[i + 1], canvas.hiloIncrement(ladder[i]));
        }
        random(max -> max == 7 ? 3 : (canvas.lhi ? 5 : 0));
        spin();
        ready(() -> canvas.hilomode);
        // Starting at 300, one correct guess reaches 600, which is paid straight into cash and
        // clears hilowin.
        canvas.hilowin = 300;
        canvas.dieroll = 3;
        key(Canvas.KEY_NUM3);
        waitFor(() -> canvas.cash == 600 && !canvas.hilomode);
        assertEquals(0, canvas.hilowin);

        // the die goes against the lit light
        random(max -> max == 7 ? 3 : (canvas.lhi ? 0 : 5));
        // A wrong guess shows LOSE!, clears hilowin and leaves the earlier 600 in cash.
        spin();
        ready(() -> canvas.hilomode);
        canvas.dieroll = 3;
        key(Canvas.KEY_NUM3);
        waitFor(() -> !canvas.hilomode);
        assertEquals("LOSE!", canvas.scrolltext);
        assertEquals(0, canvas.hilowin);
        assertEquals(600, canvas.cash);
    }

    @Test
    public void gameEndsByItselfUnder20pWithoutATopScore() throws Exception {
        play();
        // A top score of 500p stays when the game ends with only 10p, since no play can be bought
        // and 10 is lower.
        canvas.highscore = "00500";
        canvas.cash = 10;
        canvas.plays = 0;
        waitFor(() -> canvas.finalmode);
        waitFor(() -> shown() == FruitMachine.mainMenu);
        assertEquals("00500", canvas.highscore);
    }

    @Test
    public void topScoreFormats() throws Exception {
        start();
        // Pence stored as five digits show as pence under a pound and as pounds with two decimals
        // above.
        String[][] cases = {{"00005", "5p"}, {"01000", "£10.00"}, {"12345", "£123.45"}};
        for (String[] score : cases) {
            canvas.highscore = score[0];
            press("Top Score");
            waitFor(() -> titled("Top Score"));
            assertEquals(score[1], text());
            press("Quit");
            waitFor(() -> shown() == FruitMachine.mainMenu);
        }
    }

    @Test
    public void finishedGameIsNotOfferedAgain() throws Exception {
        play();
        option("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);
        press("Continue");
        waitFor(() -> shown() == canvas);
        // Running out of plays finishes the continued game, so after a restart Continue is no
        // longer offered.
        canvas.plays = 0;
        waitFor(() -> shown() == FruitMachine.mainMenu);
        restart();
        assertFalse(commands().contains("Continue"));
    }
}
