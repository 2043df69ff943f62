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

    static final long DAY = 24L * 60 * 60 * 1000;

    FruitMachine midlet;
    FruitMachineCanvas canvas;

    // ---- the host

    void host() throws Exception {
        midlet = (FruitMachine) MIDletBridge.getCurrentMIDlet();
        Field field = FruitMachine.class.getDeclaredField("canvas");
        field.setAccessible(true);
        canvas = (FruitMachineCanvas) field.get(midlet);
    }

    void start() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "FruitMachine"});
        host();
        waitFor(() -> shown() == FruitMachine.mainMenu);
    }

    /** The host starts the MIDlet again; the record store stays. */
    void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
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
        return shown() != null && title.equals(shown().getTitle());
    }

    static boolean says(String start) {
        Object item = shown() instanceof Form ? ((Form) shown()).get(0) : null;
        return item instanceof StringItem && ((StringItem) item).getText().startsWith(start);
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    static void press(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                access().commandAction(command, shown());
                return;
            }
        }
        fail("no command " + label + " on " + shown().getTitle());
    }

    static void option(String item) throws Exception {
        access().keyPressed(-7);
        waitFor(() -> shown() == FruitMachine.canvasMenu);
        javax.microedition.lcdui.List menu = FruitMachine.canvasMenu;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(item)) {
                menu.setSelectedIndex(i, true);
            }
        }
        access().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
    }

    static void key(int keyCode) {
        access().keyPressed(keyCode);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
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
        key(Canvas.KEY_NUM3);
        waitFor(() -> canvas.spinmode);
        waitFor(() -> !canvas.spinmode);
    }

    /** What the game's random numbers give from now on. */
    void random(IntUnaryOperator next) {
        canvas.gRand = new gRandom() {
            public int next(int max) {
                return next.applyAsInt(max);
            }
        };
    }

    static long[] trial() throws Exception {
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
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // ---- one test a job

    @Test
    public void launchShowsTheSplashThenTheMainMenu() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "FruitMachine"});
        host();
        waitFor(() -> shown() instanceof LogoCanvas);
        LogoCanvas splash = (LogoCanvas) shown();
        waitFor(() -> splash.currentLogo == 1);
        waitFor(() -> shown() == FruitMachine.mainMenu);
        assertEquals("Welcome to", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Play", "Instructions", "Sound Off", "Vibrate Off",
                "Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));
    }

    @Test
    public void trialIsInForce() throws Exception {
        long now = System.currentTimeMillis();
        start();
        assertEquals("Welcome to", shown().getTitle());
        long[] first = trial();
        assertTrue(Math.abs(first[0] - now) < DAY);
        assertEquals(30 * DAY, first[1] - first[0]);

        setTrial(now - 40 * DAY, now - 10 * DAY);
        restart();
        assertEquals("Game Expired", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));

        setTrial(now + DAY, now + 30 * DAY);
        restart();
        assertEquals("Time Tamper", shown().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Top Score", "Credits", "Quit Game")), new HashSet<>(commands()));
    }

    @Test
    public void finishedGameIsNotOfferedAgain() throws Exception {
        play();
        option("Quit");
        waitFor(() -> shown() == FruitMachine.mainMenu);
        press("Continue");
        waitFor(() -> shown() == canvas);
        canvas.plays = 0;
        waitFor(() -> shown() == FruitMachine.mainMenu);
        restart();
        assertFalse(commands().contains("Continue"));
    }
}
