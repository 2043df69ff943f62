/*
 * Builds the menus and information forms of a slot-machine game and sends the commands of its
 * forms and options list through one listener. The constructor loads settings, high score and the
 * expiry check into the canvas, starts a repaint thread, and builds the main form according to the
 * expiry result. startApp shows a logo splash that hands over to that main form. Starting,
 * continuing and saving a game each run on their own thread, which shows a progress gauge before
 * switching the display. The inthegame flag decides whether information forms lead back to the
 * canvas or to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class FruitMachine extends MIDlet implements CommandListener {

    /**
     * Static so that the nested static thread classes can switch screens without holding the
     * MIDlet.
     */
    public static Display display;
    private FruitMachineCanvas canvas;
    public static Form mainMenu;
    public static Form instruct;
    public static Form creditForm;
    private paintThread drawThread;
    private LogoCanvas logoShower;
    private Command play = new Command("Play", Command.BACK, 1);
    private Command loadGame = new Command("Continue", Command.SCREEN, 2);
    private Command Son = new Command("Sound On", Command.SCREEN, 4);
    private Command Soff = new Command("Sound Off", Command.SCREEN, 4);
    private Command Von = new Command("Vibrate On", Command.SCREEN, 5);
    private Command Voff = new Command("Vibrate Off", Command.SCREEN, 5);
    private Command highscoreform = new Command("Top Score", Command.SCREEN, 6);
    private Command exitCommand = new Command("Quit Game", Command.SCREEN, 9);
    private Command quitCommand = new Command("Quit & Save", Command.SCREEN, 1);
    private Command instructions = new Command("Instructions", Command.SCREEN, 7);
    /**
     * back and resume carry the same "Quit" label but are separate objects. commandAction tells
     * them apart by reference: back returns to the main menu and resume returns to the canvas.
     */
    private Command back = new Command("Quit", Command.SCREEN, 7);
    private Command resume = new Command("Quit", Command.SCREEN, 7);
    private Command next = new Command("Next", Command.BACK, 6);
    private Command pauseGame = new Command("Pause Game", Command.SCREEN, 7);
    private Command unpauseGame = new Command("Continue", Command.SCREEN, 2);
    private Command cancel = new Command("Cancel", Command.CANCEL, 1);
    private Command credits = new Command("Credits", Command.SCREEN, 8);
    /**
     * Index 0 holds Pause or Resume, index 2 holds the sound entry and index 3 the vibrate entry.
     * Selections are matched by their text, so labels set elsewhere must equal the strings tested
     * in commandAction.
     */
    public static List canvasMenu;
    private Image[] logos;
    private Image miniTitle;
    /**
     * When true, information forms get resume instead of back. playGame and loadGame set it;
     * quitandsave and the game-over path clear it.
     */
    boolean inthegame = false;
    /**
     * Set by the first playGame run, so the 10% gauge step happens only on the first load.
     */
    boolean doneonce = false;
    /**
     * Current instructions page, from 1 to 3. launchInstructions resets it and next increments it.
     */
    int instrpage = 1;
    StringItem string;

    public FruitMachine() {
        canvasMenu = new List("Options", List.IMPLICIT,
                new String[]{"Pause", "Instructions", "Sound Off", "Vibrate Off", "Quit"}, null);
        canvasMenu.addCommand(cancel);
        canvasMenu.setCommandListener(this);
        // Any exception in this block is only printed, so the code after it runs regardless.
        try {
            //Init Graphics
            canvas = new FruitMachineCanvas(this);
            canvas.loadSettings();
            canvas.loadHighScore();
            canvas.expiryCheck();
            // The repaint thread starts before any screen is shown and keeps looping, also polling
            // the canvas soft-key flag.
            drawThread = new paintThread(this, canvas);
            drawThread.start();
            canvas.backdrawn = false;
            logos = new Image[2];
            logos[0] = Image.createImage("/Bluespherelogo.png");           //Your Logo
            logos[1] = Image.createImage("/Title.png");
            miniTitle = Image.createImage("/Minititle.png");
        } catch (Exception e) {
            System.out.println("\n" + e.toString());
        }
        display = Display.getDisplay(this);
        System.gc();
        // The expiry check gives 0 for a normal start, 1 for an expired game and 2 for a time
        // mismatch. Only 0 gets a playable menu.
        if (canvas.expired == 0) {
            mainMenu = new Form("Welcome to");
            mainMenu.append(miniTitle);
        }
        if (canvas.expired == 1) {
            mainMenu = new Form("Game Expired");
            mainMenu.append("This game has expired. Please quit, delete this game, and download this game again.");
        }
        if (canvas.expired == 2) {
            mainMenu = new Form("Time Tamper");
            mainMenu.append("Phone date and time are inconsistent with records.\nPlease reset.");
        }
        if (canvas.expired == 0) {
            mainMenu.addCommand(play);
            mainMenu.addCommand(instructions);
            // Continue is offered only when the canvas reports a saved game that can be resumed.
            if (canvas.resumepossible == true) {
                mainMenu.addCommand(loadGame);
            }
            if (canvas.canvibe == true) {
                mainMenu.addCommand(Voff);
            } else {
                mainMenu.addCommand(Von);
                // The list is created with "Off" labels, so a disabled setting relabels its entry
                // to offer the opposite action.
                canvasMenu.set(3, "Vibrate On", null);
            }
            if (canvas.cansound == true) {
                mainMenu.addCommand(Soff);
            } else {
                mainMenu.addCommand(Son);
                canvasMenu.set(2, "Sound On", null);
            }
        }
        // Top score, credits and quit are added in every expiry state.
        mainMenu.addCommand(highscoreform);
        mainMenu.addCommand(credits);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
        // Each of the two logos shows for 2500 ms, then the splash switches to mainMenu.
        logoShower = new LogoCanvas(logos, 2500, display, mainMenu);
    }

    public void startApp() {
        display.setCurrent(logoShower);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean b) {
    }

    // Handle all command button events
    public void commandAction(Command c, Displayable d) {
        // The form is rebuilt for each page: page 2 gives the rules and page 3 the gambling text.
        // Next is left off page 3, so instrpage never passes 3 by this path.
        if (c == next) {
            instrpage++;
            instruct = new Form("Instructions");
            if (instrpage == 2) {
                string = new StringItem("", "Instructions\n \nWith only three plays to start with, make the most cash possible by playing the machine.");
            }
            if (instrpage == 3) {
                string = new StringItem("", "When you have no plays left you can leave the machine with your winnings, or take the chance of gambling further by pressing collect to put your winnings back into the machine.");
            }
            if (inthegame == true) {
                instruct.addCommand(resume);
            } else {
                instruct.addCommand(back);
            }
            if (instrpage < 3) {
                instruct.addCommand(next);
            }
            instruct.append(string);
            instruct.setCommandListener(this);
            display.setCurrent(instruct);
            System.gc();
        }
        else if (c == exitCommand) {
            // destroyApp does nothing, so quitting here saves nothing; only quitandsave writes the
            // game.
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == quitCommand) {
            quitandsave();
        }
        else if (c == play) {
            inthegame = true;
            System.gc();
            // Loading runs on a new thread so this handler returns and the gauge form can be
            // painted while the level loads.
            new playGame(this).start();
        }
        else if (c == back) {
            display.setCurrent(mainMenu);
            System.gc();
        }
        else if (c == resume) {
            display.setCurrent(canvas);
            System.gc();
        }
        else if (c == instructions) {
            launchInstructions();
        }
        else if (c == credits) {
            creditForm = new Form("Credits");
            string = new StringItem("", "(c) 2002 \nNorthwind\nPixel\nStudios.\n \nAll Rights\nReserved.\n \nWritten & \nDeveloped by\nAlex\nExample.\n \nGraphics by\nSam Sample.");
            creditForm.addCommand(back);
            creditForm.append(string);
            creditForm.setCommandListener(this);
            display.setCurrent(creditForm);
            System.gc();
        }
        else if (c == highscoreform) {
            instruct = new Form("Top Score");
            // The high score is held as a string of pence. Parsing and reprinting it drops leading
            // zeros, then the digit count picks the format: "7" gives "7p", "305" gives £3.05 and
            // "1234" gives £12.34. Six or more digits are shown unformatted.
            String aScore = Integer.toString(Integer.parseInt(canvas.highscore));
            if (aScore.length() == 1) {
                aScore = aScore + "p";
            } else if (aScore.length() == 2) {
                aScore = aScore + "p";
            } else if (aScore.length() == 3) {
                aScore = "\u00A3" + aScore.substring(0, 1) + "." + aScore.substring(1, 3);
            } else if (aScore.length() == 4) {
                aScore = "\u00A3" + aScore.substring(0, 2) + "." + aScore.substring(2, 4);
            } else if (aScore.length() == 5) {
                aScore = "\u00A3" + aScore.substring(0, 3) + "." + aScore.substring(3, 5);
            }
            string = new StringItem("", aScore);
            instruct.append(string);
            instruct.addCommand(back);
            instruct.setCommandListener(this);
            display.setCurrent(instruct);
            System.gc();
        }
        else if (c == Von) {
            turnVibrateOn();
        }
        else if (c == Voff) {
            turnVibrateOff();
        }
        else if (c == Son) {
            turnSoundOn();
        }
        else if (c == Soff) {
            turnSoundOff();
        }
        else if (c == loadGame) {
            inthegame = true;
            // Setting canvas.resume makes playGame restore the saved level instead of starting
            // with 3 plays and no cash. Continue is removed until quitandsave adds it back.
            canvas.resume = true;
            canvas.backdrawn = false;
            mainMenu.removeCommand(loadGame);
            System.gc();
            new playGame(this).start();
        }
        else if (c == cancel) {
            // Cancel on the options list returns to the game without changing anything.
            display.setCurrent(canvas);
        }
        else if (c == List.SELECT_COMMAND) {

            //Choices for pressing Select on Pause Menu
            if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Pause")) {
                canvas.paused = true;
                display.setCurrent(canvas);
                // Relabelling entry 0 makes the next selection of that position resume the game.
                canvasMenu.set(0, "Resume", null);
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Resume")) {
                canvas.paused = false;
                display.setCurrent(canvas);
                canvasMenu.set(0, "Pause", null);
            }
            if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Sound Off")) {
                turnSoundOff();
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Sound On")) {
                turnSoundOn();
            }

            if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Vibrate Off")) {
                turnVibrateOff();
            } else if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Vibrate On")) {
                turnVibrateOn();
            }
            if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Instructions")) {
                launchInstructions();
            }
            if (canvasMenu.getString(canvasMenu.getSelectedIndex()).equals("Quit")) {
                quitandsave();
            }
        }
    }

    /**
     * Saving runs on its own thread, which shows a gauge and then the main menu. Under MIDP,
     * adding a command the form already holds has no effect, so repeated saves leave a single
     * Continue.
     */
    public void quitandsave() {
        inthegame = false;
        canvas.backdrawn = false;
        new saveGame(this).start();
        mainMenu.addCommand(loadGame);
        System.gc();
    }

    public void launchInstructions() {
        // Always restarts at page 1, so the page test below always holds.
        instrpage = 1;
        instruct = new Form("Instructions");
        if (instrpage == 1) {
            string = new StringItem("", "Controls\n \n3 - Start/Select\n6 - Cancel/\nCollect\n7,8,9 - Hold/\nNudge\n0 - Leave the\nmachine (when\nthere are no\nplays left.");
        }

        if (inthegame == true) {
            instruct.addCommand(resume);
        } else {
            instruct.addCommand(back);
        }
        instruct.addCommand(next);
        instruct.append(string);
        instruct.setCommandListener(this);
        display.setCurrent(instruct);
        System.gc();
    }

    public void turnSoundOff() {
        canvas.cansound = false;
        optionChanged("Sound is now\nOFF", Soff, Son, "Sound On", 2);
    }

    public void turnSoundOn() {
        canvas.cansound = true;
        optionChanged("Sound is now\nON", Son, Soff, "Sound Off", 2);
    }

    public void turnVibrateOff() {
        canvas.canvibe = false;
        optionChanged("Vibrate is now\nOFF", Voff, Von, "Vibrate On", 3);
    }

    public void turnVibrateOn() {
        canvas.canvibe = true;
        optionChanged("Vibrate is now\nON", Von, Voff, "Vibrate Off", 3);
    }

    /**
     * Shows a confirmation form, swaps the main-menu pair so that only the opposite command
     * remains, and relabels list entry cmdnum. It then persists the settings. Callers set the
     * canvas flag first so that saveSettings writes the new value. For example, turnSoundOff
     * removes Soff, adds Son and sets entry 2 to "Sound On".
     */
    public void optionChanged(String whatis, Command commandremove, Command commandadd, String commandmenuadd, int cmdnum) {
        instruct = new Form("Options Changed");
        string = new StringItem("", whatis);
        instruct.append(string);
        if (inthegame == true) {
            instruct.addCommand(resume);
        } else {
            instruct.addCommand(back);
        }
        instruct.setCommandListener(this);
        display.setCurrent(instruct);
        System.gc();
        mainMenu.removeCommand(commandremove);
        mainMenu.addCommand(commandadd);
        canvasMenu.set(cmdnum, commandmenuadd, null);
        canvas.saveSettings();
        System.gc();
    }

    /**
     * Background save that reports progress on a 0 to 100 gauge handed to the canvas save routine.
     */
    private static class saveGame extends Thread {

        private final FruitMachine owner;
        private Form loadingForm;
        private Gauge loadingGauge;

        public saveGame(FruitMachine owner) {
            this.owner = owner;
            loadingForm = new Form("Please wait");
            loadingGauge = new Gauge("Saving Data ", false, 100, 0);
            loadingForm.append(loadingGauge);
            System.gc();
        }

        public void run() {
            FruitMachine.display.setCurrent(loadingForm);
            try {
                loadingGauge.setValue(10);
                owner.canvas.saveMethod(loadingGauge);
                loadingGauge.setValue(100);
                // If saving throws, this switch is skipped and the exception is only printed.
                FruitMachine.display.setCurrent(FruitMachine.mainMenu);
            } catch (Exception e) {
                System.out.println("Level Loading Error");
            }
            System.gc();
        }
    }

    /**
     * Background level loader that either restores a saved game or sets up a new one, then shows
     * the canvas.
     */
    private static class playGame extends Thread {

        private final FruitMachine owner;
        private Form loadingForm;
        private Gauge loadingGauge;

        public playGame(FruitMachine owner) {
            this.owner = owner;
            System.gc();
            loadingForm = new Form("Please wait");
            loadingGauge = new Gauge("Loading Level ", false, 100, 0);
            loadingForm.append(loadingGauge);
            System.gc();
        }

        public void run() {
            FruitMachine.display.setCurrent(loadingForm);
            try {
                if (owner.doneonce == false) {
                    loadingGauge.setValue(10);
                    owner.doneonce = true;
                }
                // The canvas is cleared before both a resumed game and a fresh one, so no earlier
                // play carries over.
                owner.canvas.clearall();
                owner.canvas.backdrawn = false;
                loadingGauge.setValue(30);
                if (owner.canvas.resume == true) {
                    owner.canvas.resumeLevel(loadingGauge);
                }loadingGauge.setValue(80);
                // A new game starts with 3 plays and 0 cash. A resumed game keeps the values
                // restored by resumeLevel.
                if (owner.canvas.resume == false) {
                    owner.canvas.plays = 3;
                    owner.canvas.cash = 0;
                }
                System.gc();
                loadingGauge.setValue(100);
                // Clearing resume means a later Play starts fresh unless Continue is chosen again.
                owner.canvas.resume = false;
                owner.canvas.backdrawn = false;
                FruitMachine.display.setCurrent(owner.canvas);
                System.gc();
            } catch (Exception e) {
                System.out.println("Level Loading Error");
            }
            System.gc();
        }
    }

    /**
     * Repaints the canvas about every 100 ms and polls the SOFTKEY3 flag that the canvas sets.
     */
    private static class paintThread extends Thread {

        FruitMachineCanvas mine;
        boolean timeToDie;
        private final FruitMachine owner;

        public paintThread(FruitMachine owner, FruitMachineCanvas mine) {
            this.owner = owner;
            this.mine = mine;
            timeToDie = false;
        }

        /**
         * The flag is read right after each repaint, so the loop ends on its next pass.
         */
        public void die() {
            timeToDie = true;
        }

        public void run() {
            while (true) {
                mine.repaint();
                if (timeToDie) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                // The flag is cleared in both branches so each press is handled once. At game
                // over, the modes are reset, the save is cleared, Continue is removed and the main
                // menu is shown. Otherwise the options list opens.
                if (owner.canvas.SOFTKEY3 == true) {
                    if (owner.canvas.gameover == true) {
                        owner.canvas.SOFTKEY3 = false;
                        owner.canvas.gameover = false;
                        owner.canvas.waitmode = false;
                        owner.canvas.finalmode = false;
                        mainMenu.removeCommand(owner.loadGame);
                        owner.canvas.clearSave();
                        owner.inthegame = false;
                        display.setCurrent(mainMenu);
                    } else {
                        owner.canvas.SOFTKEY3 = false;
                        display.setCurrent(canvasMenu);
                    }
                }
            }
        }
    }
}
