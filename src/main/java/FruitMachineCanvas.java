/*
 * Runs a three-reel fruit machine on a full-screen canvas, with paint as the per-frame driver: it
 * draws the reels, lamps, die and counters, then calls gameControl to advance a set of mode flags
 * (wait, spin, hold, nudge, random nudge, hi/lo, collect, pause, final). keyPressed only raises
 * CTRL flags, gameControl consumes them, and paint clears every one of them at the end of each
 * frame, so a key press lasts one frame. Cash is held in hundredths of a pound (100 shows as
 * £1.00) and one play costs 20. Settings, the high score and a saved game live in three records of
 * one RecordStore, and expiryCheck keeps a start and end time in a second store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Reels are int arrays of symbol indices into symbols, whose visible window starts at reelNpos and
 * is scrolled smoothly by vertposN; all game state lives in the fields below and is shared by
 * paint, gameControl and the save and load methods.
 */
public class FruitMachineCanvas extends FullCanvas {

	/**
	 * Read from and written to record 2 of the store, where 0 means enabled.
	 */
	boolean canvibe = true;
	boolean cansound = true;
	boolean gamecomplete = false;
	boolean backdrawn = false;
	boolean levelincrementlock = false;
	boolean resumepossible = false;
	boolean resume = false;
	boolean gameover = false;
	boolean paused = false;
	boolean SOFTKEY3 = false;
	/**
	 * Set when final mode begins and cleared after the first high-score write, so the score is
	 * saved only once per game over.
	 */
	boolean saveonce = false;
	RecordStore rs;
	/**
	 * Name of the RecordStore that holds high score (record 1), settings (record 2) and saved game
	 * (record 3).
	 */
	String fileName = "spleen";
	/**
	 * Five-character zero-padded score, compared to cash with Integer.parseInt, so it must stay
	 * numeric.
	 */
	String highscore = "00000";
	/**
	 * Set by expiryCheck: 1 when the current time is past the stored end, 2 when it is before the
	 * stored start.
	 */
	int expired = 0;

	/**
	 * Request a full redraw: drawreels repaints all reels once, drawcash repaints the backdrop and
	 * counters; paint clears each after use.
	 */
	boolean drawreels = true;
	boolean drawcash = true;

	private javax.microedition.lcdui.Image backdrop;
	private javax.microedition.lcdui.Image [] numbers;
	private javax.microedition.lcdui.Image [] symbols;
	private javax.microedition.lcdui.Image [] nudgeslight;
	private javax.microedition.lcdui.Image background;
	private javax.microedition.lcdui.Image coinslot;
	private javax.microedition.lcdui.Image dienumbers;
	private javax.microedition.lcdui.Image nudgesImg;
	private javax.microedition.lcdui.Image shading;
	private javax.microedition.lcdui.Image nudgelight;
	private javax.microedition.lcdui.Image nudgedark;
	private javax.microedition.lcdui.Image hilight;
	private javax.microedition.lcdui.Image hidark;
	private javax.microedition.lcdui.Image lolight;
	private javax.microedition.lcdui.Image lodark;
	private javax.microedition.lcdui.Image playscash;
	gRandom gRand = new gRandom();
	/**
	 * Added to every drawing coordinate so the whole layout can be shifted on the screen.
	 */
	int offsetx7650 = 24;
	int offsety7650 = 46;
	/**
	 * run sleeps 1000/fps milliseconds per pass, so 100 gives 10 ms.
	 */
	int fps = 100;
	int randnum = 0;
	/**
	 * Current hi/lo ladder value, one of 0, 100, 160, 200, 240, 300 or 600 as produced by
	 * hiloIncrement.
	 */
	int hilowin = 0;
	/**
	 * Frames remaining in pause mode (starts at 10) and then in final mode (starts at 50).
	 */
	int pausecounter;
	/**
	 * scrollcurrent falls by 4 per painted frame from 100 and the text stops showing once it is
	 * below scrollstart - 30.
	 */
	int scrollcurrent = 0;
	int scrollstart = 0;
	String scrolltext = "default";
	/**
	 * Die face on show; paint uses dieroll-1 as a clipinfo row, so it must stay between 1 and 6.
	 */
	int dieroll = gRand.next(6) + 1;
	/**
	 * Number of one-symbol steps each reel still has to move before it stops.
	 */
	int spincounter1 = 0;
	int spincounter2 = 0;
	int spincounter3 = 0;
	/**
	 * Starts at 100, which the final screen shows as £1.00.
	 */
	int cash = 100;
	/**
	 * Only two digits are drawn, so values above 99 show only their lower two digits.
	 */
	int plays;
	int nudges = 0;
	int hilocounter = 0;
	boolean running = true;
	boolean spinning1 = false;
	boolean spinning2 = false;
	boolean spinning3 = false;
	boolean wonsomething = false;
	/**
	 * lholdN means the hold lamp is lit, holdNflash makes that lamp toggle each frame, and holdN
	 * means the reel is held on the next spin.
	 */
	boolean lhold1 = false;
	boolean lhold2 = false;
	boolean lhold3 = false;
	boolean hold1flash = false;
	boolean hold2flash = false;
	boolean hold3flash = false;
	boolean hold1 = false;
	boolean hold2 = false;
	boolean hold3 = false;
	boolean nudging = false;
	boolean llo = false;
	boolean lhi = false;
	boolean clearnext = false;
	boolean lnudge1 = false;
	boolean lnudge2 = false;
	boolean lnudge3 = false;
	boolean nudge1flash = false;
	boolean nudge2flash = false;
	boolean nudge3flash = false;
	boolean collectcancel = true;
	boolean lstart = true;
	boolean startflash = false;
	boolean lcollect = false;
	boolean lcancel = false;
	boolean collectflash = false;
	/**
	 * Game mode flags; gameControl checks them in a fixed order within one call, so more than one
	 * can change in a single frame.
	 */
	boolean waitmode = true;
	boolean spinmode = false;
	boolean holdmode = false;
	boolean collectmode = false;
	boolean nudgemode = false;
	boolean rnudgemode = false;
	boolean scrollmode = false;
	boolean hilomode = false;
	boolean pausemode = false;
	boolean finalmode = false;

	/**
	 * Raised by keyPressed, consumed by gameControl and cleared at the end of every paint.
	 */
	boolean CTRLSPIN;
	boolean CTRLHOLD1;
	boolean CTRLHOLD2;
	boolean CTRLHOLD3;
	boolean CTRLCOLLECT;
	boolean CTRLEXIT;

	Thread instance;

	int [] reel1;
	int reel1pos;
	int [] reel2;
	int reel2pos;
	int [] reel3;
	int reel3pos;
	int reelsize;
	/**
	 * Pixel offset of a reel inside one 18-pixel symbol step; stays between 0 and 17 after each
	 * movement step.
	 */
	int vertpos1 = 0;
	int vertpos2 = 0;
	int vertpos3 = 0;

	/**
	 * Rows 0 to 5 are die faces, 6 to 11 the cancel, collect and start button sprites (lit and
	 * dark), and 12 and 13 the lit and dark hold lamps; only 14 of the 20 rows are filled.
	 */
	int [][] clipinfo;

	Sound matchMelody;
	Sound collectMelody;
	Sound e3bMelody;
	Sound e2Melody;
	Sound d2Melody;
	Sound c2Melody;
	Sound g2bMelody;


	/**
	 * Builds the tone sounds, the sprite table, the reels and the images; each group sits in its
	 * own try block that swallows failures, so a failed load leaves the remaining fields of that
	 * group null.
	 */
	public FruitMachineCanvas(FruitMachine fruitmachine) {

		try {
			// Each array is handed unchanged to Sound as tone-format data; the arrays share their
			// opening bytes and differ only in their tails.
			byte [] matchData = {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x46, (byte)0x84, (byte)0xe8, (byte)0x56, (byte)0x85, (byte)0xa8, (byte)0x62, (byte)0x86,
					(byte)0xa8, (byte)0x72, (byte)0x8a, (byte)0x23, (byte)0x40, (byte)0x00, (byte)0x00
			};
			matchMelody = new com.nokia.mid.sound.Sound(matchData,com.nokia.mid.sound.Sound.FORMAT_TONE);


			byte [] collectData = {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x5a, (byte)0x85, (byte)0x68, (byte)0x4e, (byte)0x84, (byte)0x68, (byte)0x00, (byte)0x00
			};
			collectMelody = new com.nokia.mid.sound.Sound(collectData,com.nokia.mid.sound.Sound.FORMAT_TONE);

			byte [] e3bData =  {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0xa2, (byte)0x90, (byte)0x00, (byte)0x00
			};
			e3bMelody =  new com.nokia.mid.sound.Sound(e3bData,com.nokia.mid.sound.Sound.FORMAT_TONE);

			byte [] e2Data =  {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x56, (byte)0x00, (byte)0x00
			};
			e2Melody =  new com.nokia.mid.sound.Sound(e2Data,com.nokia.mid.sound.Sound.FORMAT_TONE);

			byte [] d2Data =  {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x4e, (byte)0x00, (byte)0x00
			};
			d2Melody =  new com.nokia.mid.sound.Sound(d2Data,com.nokia.mid.sound.Sound.FORMAT_TONE);

			byte [] c2Data =  {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x46, (byte)0x00, (byte)0x00
			};
			c2Melody =  new com.nokia.mid.sound.Sound(c2Data,com.nokia.mid.sound.Sound.FORMAT_TONE);

			byte [] g2bData =  {
					(byte)0x02, (byte)0x4a, (byte)0x3a, (byte)0x51, (byte)0xd1, (byte)0x95, (byte)0xcd, (byte)0xd0, (byte)0x04, (byte)0x00,
					(byte)0x1b, (byte)0x20, (byte)0x5e, (byte)0x00, (byte)0x00
			};
			g2bMelody =  new com.nokia.mid.sound.Sound(g2bData,com.nokia.mid.sound.Sound.FORMAT_TONE);


		}
		catch (Exception ex) {

		}

		clipinfo = new int[20][4]; // source x, source y, width, height of each sprite in dienumbers

		// Rows 0 to 5 are 12x13 die faces in a grid three wide: for example face 5 uses row 4,
		// taken from x 12, y 13 of dienumbers.
		clipinfo[0][0] = 0;
		clipinfo[0][1] = 0;
		clipinfo[0][2] = 12;
		clipinfo[0][3] = 13;
		clipinfo[1][0] = 12;
		clipinfo[1][1] = 0;
		clipinfo[1][2] = 12;
		clipinfo[1][3] = 13;
		clipinfo[2][0] = 24;
		clipinfo[2][1] = 0;
		clipinfo[2][2] = 12;
		clipinfo[2][3] = 13;
		clipinfo[3][0] = 0;
		clipinfo[3][1] = 13;
		clipinfo[3][2] = 12;
		clipinfo[3][3] = 13;
		clipinfo[4][0] = 12;
		clipinfo[4][1] = 13;
		clipinfo[4][2] = 12;
		clipinfo[4][3] = 13;
		clipinfo[5][0] = 24;
		clipinfo[5][1] = 13;
		clipinfo[5][2] = 12;
		clipinfo[5][3] = 13;
		// Rows 6 to 11 are 30x14 sprites that paint pairs as 6/7 cancel, 8/9 collect and 10/11
		// start, the first of each pair for the lit lamp.
		clipinfo[6][0] = 0;
		clipinfo[6][1] = 26;
		clipinfo[6][2] = 30;
		clipinfo[6][3] = 14;
		clipinfo[7][0] = 30;
		clipinfo[7][1] = 26;
		clipinfo[7][2] = 30;
		clipinfo[7][3] = 14;
		clipinfo[8][0] = 0;
		clipinfo[8][1] = 40;
		clipinfo[8][2] = 30;
		clipinfo[8][3] = 14;
		clipinfo[9][0] = 30;
		clipinfo[9][1] = 40;
		clipinfo[9][2] = 30;
		clipinfo[9][3] = 14;
		clipinfo[10][0] = 0;
		clipinfo[10][1] = 54;
		clipinfo[10][2] = 30;
		clipinfo[10][3] = 14;
		clipinfo[11][0] = 30;
		clipinfo[11][1] = 54;
		clipinfo[11][2] = 30;
		clipinfo[11][3] = 14;
		// Rows 12 and 13 are the 22x28 lit and dark hold lamps.
		clipinfo[12][0] = 0;
		clipinfo[12][1] = 68;
		clipinfo[12][2] = 22;
		clipinfo[12][3] = 28;
		clipinfo[13][0] = 22;
		clipinfo[13][1] = 68;
		clipinfo[13][2] = 22;
		clipinfo[13][3] = 28;

		numbers = new javax.microedition.lcdui.Image[10];
		symbols = new javax.microedition.lcdui.Image[5];
		nudgeslight = new javax.microedition.lcdui.Image[4];

		// The last three entries of each reel repeat its first three (0, 1, 2), so the wrap in
		// gameControl from position 7 back to 0 shows the same symbols and looks seamless.
		reelsize = 10;

		// cherries, bar2, 7, lemon, star
		reel1 = new int [] {0, 1, 2, 3, 4, 0, 1, 0, 1, 2};
		// paint reads reel[pos] to reel[pos+3], so the position must stay at most reelsize-4,
		// which is 6.
		reel1pos = 0;
		reel2 = new int [] {0, 1, 2, 3, 4, 0, 1, 0, 1, 2};
		reel2pos = 0;
		reel3 = new int [] {0, 1, 2, 3, 4, 0, 1, 0, 1, 2};
		reel3pos = 0;

		try {

			backdrop = javax.microedition.lcdui.Image.createImage("/7650boundary.png");

			// Digit images are loaded as /0.png to /9.png, so numbers[d] draws digit d.
			for(int i = 0; i < 10; i++){
				numbers[i] = javax.microedition.lcdui.Image.createImage("/" + i + ".png");
			}
			nudgesImg = javax.microedition.lcdui.Image.createImage("/Nudges.png");
			dienumbers = javax.microedition.lcdui.Image.createImage("/NumbersColour.png");
			shading = javax.microedition.lcdui.Image.createImage("/Shading.png");
			nudgelight = javax.microedition.lcdui.Image.createImage("/Nudgelight.png");
			nudgedark = javax.microedition.lcdui.Image.createImage("/Nudgedark.png");
			background = javax.microedition.lcdui.Image.createImage("/Background.png");
			coinslot = javax.microedition.lcdui.Image.createImage("/Coinslot.png");
			playscash = javax.microedition.lcdui.Image.createImage("/Playscash.png");
			lolight = javax.microedition.lcdui.Image.createImage("/Lolight.png");
			hilight = javax.microedition.lcdui.Image.createImage("/Hilight.png");
			lodark = javax.microedition.lcdui.Image.createImage("/Lodark.png");
			hidark = javax.microedition.lcdui.Image.createImage("/Hidark.png");

			// symbols  cherries, bar2, 7, lemon, star
			symbols[1] = javax.microedition.lcdui.Image.createImage("/Bar2.png");
			symbols[2] = javax.microedition.lcdui.Image.createImage("/Seven.png");
			symbols[0] = javax.microedition.lcdui.Image.createImage("/Cherries.png");
			symbols[3] = javax.microedition.lcdui.Image.createImage("/Lemonhalf.png");
			symbols[4] = javax.microedition.lcdui.Image.createImage("/Star.png");

		} catch (Exception ioe) {
		}
	}

	/**
	 * Only raises flags and never clears them; unlisted keys are ignored.
	 */
	protected void keyPressed(int keyCode) {
		switch(keyCode) {
		case KEY_NUM3:
			CTRLSPIN = true;
			break;
		case KEY_NUM7:
			CTRLHOLD1 = true;
			break;
		case KEY_NUM8:
			CTRLHOLD2 = true;
			break;
		case KEY_NUM9:
			CTRLHOLD3 = true;
			break;
		case KEY_NUM6:
			CTRLCOLLECT = true;
			break;
		case KEY_NUM0:
			CTRLEXIT = true;
			break;
		case -7: // right soft key
			SOFTKEY3 = true;
			break;
		}
	}

	/**
	 * Forces the backdrop, counters and reels to be redrawn when the canvas is shown again.
	 */
	protected void showNotify() {

		drawreels = true;
		drawcash = true;

	}

	/**
	 * plays is drawn as two digits and cash as five, e.g. cash 1234 draws 0, 1, 2, 3, 4; both must
	 * be non-negative, since a negative remainder would be an invalid array index.
	 */
	public void drawplaysandcash(javax.microedition.lcdui.Graphics g) {
		g.drawImage(playscash, 80 + offsetx7650, 76 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[(plays/10)%10], 114 + offsetx7650, 82 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[plays%10], 119 + offsetx7650, 82 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[(cash/10000)%10], 91 + offsetx7650, 108 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[(cash/1000)%10], 96 + offsetx7650, 108 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[(cash/100)%10], 101 + offsetx7650, 108 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[(cash/10)%10], 108 + offsetx7650, 108 + offsety7650, Graphics.TOP | Graphics.LEFT);
		g.drawImage(numbers[cash%10], 113 + offsetx7650, 108 + offsety7650, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Draws the nudge panel and lights digits 1 up to the nudge count; counts of 0 or above 5 show
	 * no digits.
	 */
	public void nudgeDisplay(javax.microedition.lcdui.Graphics g) {

		if(!finalmode) g.drawImage(nudgesImg, 80 + offsetx7650, 52 + offsety7650, Graphics.TOP | Graphics.LEFT);
		if(nudges > 0){
		}

		if(nudges == 1) g.drawImage(numbers[1], 89 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
		if(nudges == 2) {
			g.drawImage(numbers[1], 89 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[2], 95 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
		}
		if(nudges == 3) {
			g.drawImage(numbers[1], 89 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[2], 95 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[3], 101 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
		}
		if(nudges == 4) {
			g.drawImage(numbers[1], 89 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[2], 95 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[3], 101 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[4], 107 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
		}
		if(nudges == 5) {
			g.drawImage(numbers[1], 89 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[2], 95 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[3], 101 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[4], 107 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(numbers[5], 113 + offsetx7650, 67 + offsety7650, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Picks a sound by tone alone; values other than 2500, 1500, 1300, 1200 and 1100 play nothing,
	 * and any exception from play is swallowed.
	 */
	public void playBeep(int tone, int freq){

		try{

			if(tone==2500)e3bMelody.play(1);
			if(tone==1500)g2bMelody.play(1);
			if(tone==1300)e2Melody.play(1);
			if(tone==1200)d2Melody.play(1);
			if(tone==1100)c2Melody.play(1);

		}catch(Exception e){}

	}

	/**
	 * Advances the game by one frame from the mode flags and the CTRL key flags, starting reel
	 * movement, stepping reels, stopping them, paying wins and choosing the next mode.
	 */
	public void gameControl(javax.microedition.lcdui.Graphics g){

		// Each hold key spends one nudge and moves that reel exactly one symbol: with vertpos 0
		// and counter 1 the reel reaches 9, then 18, which wraps to 0, advances the position and
		// ends the step two frames later.
		if(nudgemode){
			if(CTRLSPIN){
				// Dropped here so that, if the last nudge returns to wait mode below in this same
				// call, the press cannot also start a spin.
				CTRLSPIN = false;
			}
			if(CTRLHOLD1){
				nudges--;
				spinning1 = true;
				spincounter1 = 1;
				CTRLHOLD1 = false;
				if(nudges == 0) {
					nudgemode = false;
					// nudging makes the win check run once all three reels have stopped.
					waitmode = true;
					nudging = true;
				}
			}
			if(CTRLHOLD2){
				nudges--;
				spinning2 = true;
				spincounter2 = 1;
				CTRLHOLD2 = false;
				if(nudges == 0) {
					nudgemode = false;
					waitmode = true;
					nudging = true;
				}
			}
			if(CTRLHOLD3){
				nudges--;
				spinning3 = true;
				spincounter3 = 1;
				CTRLHOLD3 = false;
				if(nudges == 0) {
					nudgemode = false;
					waitmode = true;
					nudging = true;
				}
			}
		}

		if(waitmode) {

			// check to see if you've lost completely
			if(cash < 20 && plays == 0){
				// Out of plays and unable to buy one: a 10-frame pause leads paint into the
				// game-over screen.
				pausecounter = 10;
				pausemode = true;
			}

			// this actually plays
			if(CTRLSPIN && plays > 0){
				if(cansound)playBeep(2500, 100);
				plays--;
				drawplaysandcash(g);
				CTRLSPIN = false;
				// Cleared so that, when this spin used the last play, the collect check just below
				// cannot switch to collect mode in the same call.
				CTRLCOLLECT = false;
				waitmode = false;
				lstart = false;
				spinmode = true;
				spinning1 = true;
				spinning2 = true;
				spinning3 = true;
				spincounter1 = 10;
				spincounter2 = 20;
				spincounter3 = 30;
			}

			// switch to collect mode
			if(CTRLCOLLECT && plays == 0 && cash >= 20){
				waitmode = false;
				collectmode = true;
				collectflash = false;
				lcollect = false;
				collectcancel = true;
			}
		}

		// Collect mode: each collect press turns 20 cash into one play, spin starts a full spin
		// once a play exists, and 0 starts the 10-frame pause that ends the game.
		if(collectmode){
			if(cash < 20){
				collectmode = false;
				lcollect = false;
				waitmode = true;
				collectflash = false;
			}else{
				g.setColor(0, 255, 255);
				g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));
				g.drawString("Press 0 to Quit", getWidth()/2, 0 + offsety7650, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
				g.setColor(0);
				// this actually spins
				if(CTRLSPIN && plays > 0){
					plays--;
					drawplaysandcash(g);
					CTRLSPIN = false;
					waitmode = false;
					collectmode = false;
					lstart = false;
					spinmode = true;
					spinning1 = true;
					spinning2 = true;
					spinning3 = true;
					collectflash = false;
					spincounter1 = 10;
					spincounter2 = 20;
					spincounter3 = 30;
				}
				// here we collect
				if(CTRLCOLLECT){
					if(cansound) playCollectMelody();
					cash -= 20;
					plays++;
					drawplaysandcash(g);
					CTRLCOLLECT = false;
					CTRLSPIN = false;
					lstart = true;
				}
				if(CTRLEXIT){
					// The countdown is set only on the first press so repeated presses cannot
					// extend the pause.
					if(!pausemode) pausecounter = 10;
					pausemode = true;
				}
			}
		}

		// Until spin is pressed the nudge count is rerolled every frame, so the value showing at
		// the press is the one kept.
		if(rnudgemode){
			if(CTRLSPIN){
				rnudgemode = false;
				nudgemode = true;
				CTRLSPIN = false;
				nudge1flash = true;
				nudge2flash = true;
				nudge3flash = true;
				lstart = true;
			}else{
				nudges = randnum = gRand.next(5)+1;
			}
		}

		// Held reels get no spin and keep their position; holds and their flashing are cleared
		// after the spin starts so they last one spin only.
		if(holdmode){
			if(CTRLSPIN){
				plays--;
				drawplaysandcash(g);
				CTRLSPIN = false;
				holdmode = false;
				spinmode = true;
				lcancel = false;
				if(!hold1) {
					spinning1 = true;
					spincounter1 = 10;
				}
				if(!hold2){
					spinning2 = true;
					spincounter2 = 20;
				}
				if(!hold3){
					spinning3 = true;
					spincounter3 = 30;
				}
				hold1 = false;
				hold2 = false;
				hold3 = false;
				hold1flash = false;
				hold2flash = false;
				hold3flash = false;
			}
		}

		// movement through each reel
		if(spinning1){
			vertpos1 = vertpos1 + 9;
			if(vertpos1 > 17){
				vertpos1 = vertpos1 - 18;
				reel1pos++;
				spincounter1--;
			}
		}
		if(spinning2){
			vertpos2 = vertpos2 + 9;
			if(vertpos2 > 17){
				vertpos2 = vertpos2 - 18;
				reel2pos++;
				spincounter2--;
			}
		}
		if(spinning3){
			vertpos3 = vertpos3 + 9;
			if(vertpos3 > 17){
				vertpos3 = vertpos3 - 18;
				reel3pos++;
				spincounter3--;
			}
		}




		/*

	 OTHER GAME CONTROL

		 */

		if(holdmode){
			if(CTRLHOLD1){
				lcancel = true;
				lhold1 = true;
				hold1 = true;
				hold1flash = false;
				CTRLHOLD1 = false;
			}
			if(CTRLHOLD2){
				lcancel = true;
				lhold2 = true;
				hold2 = true;
				hold2flash = false;
				CTRLHOLD2 = false;
			}
			if(CTRLHOLD3){
				lcancel = true;
				lhold3 = true;
				hold3 = true;
				hold3flash = false;
				CTRLHOLD3 = false;
			}
			if(CTRLCOLLECT){
				hold1 = false;
				hold2 = false;
				hold3 = false;
				lhold1 = false;
				lhold2 = false;
				lhold3 = false;
				hold1flash = true;
				hold2flash = true;
				hold3flash = true;
				lcancel = false;
				CTRLCOLLECT = false;
			}
		}

		// The flashing lamps toggle once per frame, so each flashes at half the frame rate.
		if (!paused) {
			// game should continue as normal
			// Flash lights for HOLD
			if(hold1flash){
				if(lhold1){
					lhold1 = false;
				}else{
					lhold1 = true;
				}
			}
			if(hold2flash){
				if(lhold2){
					lhold2 = false;
				}else{
					lhold2 = true;
				}
			}
			if(hold3flash){
				if(lhold3){
					lhold3 = false;
				}else{
					lhold3 = true;
				}
			}
			// Flash lights for COLLECT
			if(collectflash){
				if(lcollect){
					lcollect = false;
				}else{
					lcollect = true;
				}
			}
			// Flash lights for NUDGE
			if(nudge1flash){
				if(lnudge1){
					lnudge1 = false;
				}else{
					lnudge1 = true;
				}
			}
			if(nudge2flash){
				if(lnudge2){
					lnudge2 = false;
				}else{
					lnudge2 = true;
				}
			}
			if(nudge3flash){
				if(lnudge3){
					lnudge3 = false;
				}else{
					lnudge3 = true;
				}
			}
			// Flash lights for START
			if(startflash){
				if(lstart){
					lstart = false;
				}else{
					lstart = true;
				}
			}


			// With reelsize 10 a position above 6 loses 7, e.g. 7 becomes 0, keeping pos+3 within
			// the array.
			if(reel1pos > (reelsize-4)){
				reel1pos = reel1pos - (reelsize-3);
			}
			if(reel2pos > (reelsize-4)){
				reel2pos = reel2pos - (reelsize-3);
			}
			if(reel3pos > (reelsize-4)){
				reel3pos = reel3pos - (reelsize-3);
			}

			// stop reels whose spin counters have run out
			if(spincounter1 <= 0 && spinning1){
				// drawreels is set so paint draws the final resting symbols once more after the
				// reel stops.
				if(cansound) playBeep(1300, 100);
				spinning1 = false;
				drawreels = true;
			}
			if(spincounter2 <= 0 && spinning2){
				if(cansound) playBeep(1200, 100);
				spinning2 = false;
				drawreels = true;
			}
			if(spincounter3 <= 0 && spinning3){
				if(cansound) playBeep(1100, 100);
				spinning3 = false;
				drawreels = true;
			}

			// Runs the single win check after the last nudge; a win also leaves nudge mode if it
			// is still set.
			if(nudging){
				if(!spinning1 && !spinning2 && !spinning3){
					checkWon(g);
					if(wonsomething){
						nudges = 0;
						nudgemode = false;
						waitmode = true;
					}
					nudging = false;
				}
			}

			// While nudges remain, every frame with all reels stopped checks for a win; a win ends
			// nudge mode at once, so it is paid only once.
			if(nudgemode){
				if(!spinning1 && !spinning2 && !spinning3){
					checkWon(g);
					if(wonsomething){
						nudges = 0;
						nudgemode = false;
						waitmode = true;
					}
				}
			}
		}

		// Hi/lo gamble: spin guesses that the next die will be higher or lower according to which
		// lamp is lit, and collect banks hilowin.
		if(hilomode){
			if(CTRLSPIN){
				CTRLSPIN = false;
				randnum = dieroll;
				// Rerolls until the new die differs from the current one, so a tie can never
				// happen.
				while(randnum == dieroll){
					randnum = gRand.next(6)+1;
				}
				// Only one of lhi and llo is lit at a time, so exactly one of the win and lose
				// branches runs.
				if( (lhi && (randnum > dieroll)) || (llo && (randnum < dieroll))){
					hilowin = hiloIncrement(hilowin);
					if(hilowin == 100) {scrolltext = "£1.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
					if(hilowin == 160) {scrolltext = "£1.60"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
					if(hilowin == 200) {scrolltext = "£2.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
					if(hilowin == 240) {scrolltext = "£2.40"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
					if(hilowin == 300) {scrolltext = "£3.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
					if(hilowin == 600) {scrolltext = "Won £6.00 JACKPOT!!"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				}
				if ( (lhi && (randnum <= dieroll)) || (llo && (randnum >= dieroll))) {
					scrolltext = "LOSE!";
					scrollstart = 20;
					scrollcurrent = 100;
					scrollmode = true;
					hilomode = false;
					waitmode = true;
					hilowin = 0;
					startflash = false;
					lcollect = false;
					lstart = true;
				}
				// The new face becomes the reference for the next guess.
				dieroll = randnum;
				// The top rung of 600 is paid straight away and ends the gamble.
				if(hilowin == 600){
					cash += 600;
					drawplaysandcash(g);
					hilomode = false;
					waitmode = true;
					hilowin = 0;
					startflash = false;
					lcollect = false;
					lstart = true;
				}
			}
			if(CTRLCOLLECT){
				if(hilowin == 100) {scrolltext = "Won £1.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				if(hilowin == 160) {scrolltext = "Won £1.60"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				if(hilowin == 200) {scrolltext = "Won £2.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				if(hilowin == 240) {scrolltext = "Won £2.40"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				if(hilowin == 300) {scrolltext = "Won £3.00"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				if(hilowin == 600) {scrolltext = "Won £6.00 JACKPOT!!"; scrollstart=20; scrollcurrent=100; scrollmode=true;}
				cash += hilowin;
				drawplaysandcash(g);
				hilomode = false;
				waitmode = true;
				hilowin = 0;
				startflash = false;
				lcollect = false;
				lstart = true;
			}
			// Every 10 frames the two lamps swap, each swap with a beep; since they start as lhi
			// lit and llo dark they always remain opposite.
			hilocounter--;
			if(hilocounter == 0){
				hilocounter = 10;
				if(lhi){
					lhi = false;
				}else{
					lhi = true;
				}
				if(llo){
					llo = false;
					if(cansound) playBeep(2500, 100);
				}else{
					llo = true;
					if(cansound) playBeep(1500, 100);
				}
			}
		}

		// Once all reels stop after a spin, the win is checked and, if plays remain and nothing
		// was won, gRand.next(7) values 0 to 3 pick hold, nudge, random nudges or hi/lo; any other
		// value returns to wait mode.
		if(spinmode){
			if((!spinning1) && (!spinning2) && (!spinning3)){
				lhold1 = false;
				lhold2 = false;
				lhold3 = false;
				checkWon(g);
				spinmode = false;
				if(plays == 0){
					waitmode = true;
					collectcancel = true;
				}else{
					randnum = gRand.next(7);
					if(randnum == 0 && !collectmode && !wonsomething){
						scrolltext = "HOLD NOW!";
						scrollstart = 20;
						scrollcurrent = 100;
						scrollmode = true;
						holdmode = true;
						collectcancel = false;
						hold1flash = true;
						hold2flash = true;
						hold3flash = true;
						lstart = true;
					}else
						if(randnum == 1 && !collectmode && !wonsomething){
							scrolltext = "NUDGE NOW!";
							scrollstart = 20;
							scrollcurrent = 100;
							scrollmode = true;
							nudgemode = true;
							nudges = randnum = gRand.next(3)+1;
							nudge1flash = true;
							nudge2flash = true;
							nudge3flash = true;
							lstart = true;
						}else if(randnum == 2 && !collectmode && !wonsomething){
							scrolltext = "RANDOM NUDGES";
							scrollstart = 20;
							scrollcurrent = 100;
							scrollmode = true;
							rnudgemode = true;
							lstart = true;
						}else if(randnum == 3 && !collectmode && !wonsomething){
							scrolltext = "HI / LO";
							scrollstart = 20;
							scrollcurrent = 100;
							scrollmode = true;
							hilomode = true;
							lhi = true;
							llo = false;
							startflash = true;
							hilocounter = 10;
							lstart = true;
							lcollect = true;
						}else{
							waitmode = true;
							lstart = true;
						}
				}
			}
		}
		// Reset at the end of every call so the flag only reflects checkWon calls made in this
		// call.
		wonsomething = false;
	}

	/**
	 * Pays on a middle-row match, read at index pos+1 of each reel array: cherries 100, lemon 200,
	 * star 300, bar 400, seven 500; a row can match at most one symbol, so at most one branch
	 * pays.
	 */
	public void checkWon(javax.microedition.lcdui.Graphics g){

		if( (reel1[reel1pos+1]==0) && (reel2[reel2pos+1]==0) && (reel2[reel3pos+1]==0)) {
			if(cansound) playMatchMelody();
			scrolltext = "Won £1.00"; scrollstart=20; scrollcurrent=100; scrollmode=true; cash += 100; drawplaysandcash(g);
			wonsomething= true;
		}
		if( (reel1[reel1pos+1]==1) && (reel2[reel2pos+1]==1) && (reel2[reel3pos+1]==1)) {
			if(cansound) playMatchMelody();
			scrolltext = "Won £4.00"; scrollstart=20; scrollcurrent=100; scrollmode=true; cash += 400; drawplaysandcash(g);
			wonsomething= true;
		}
		if( (reel1[reel1pos+1]==2) && (reel2[reel2pos+1]==2) && (reel2[reel3pos+1]==2)) {
			if(cansound) playMatchMelody();
			scrolltext = "Won £5.00"; scrollstart=20; scrollcurrent=100; scrollmode=true; cash += 500; drawplaysandcash(g);
			wonsomething= true;
		}
		if( (reel1[reel1pos+1]==3) && (reel2[reel2pos+1]==3) && (reel2[reel3pos+1]==3)) {
			if(cansound) playMatchMelody();
			scrolltext = "Won £2.00"; scrollstart=20; scrollcurrent=100; scrollmode=true; cash += 200; drawplaysandcash(g);
			wonsomething= true;
		}
		if( (reel1[reel1pos+1]==4) && (reel2[reel2pos+1]==4) && (reel2[reel3pos+1]==4)) {
			if(cansound) playMatchMelody();
			scrolltext = "Won £3.00"; scrollstart=20; scrollcurrent=100; scrollmode=true; cash += 300; drawplaysandcash(g);
			wonsomething= true;
		}
	}

	/**
	 * Moves one rung up the ladder 0, 100, 160, 200, 240, 300, 600; e.g. 240 gives 300, and any
	 * value off the ladder (including 600) gives 0.
	 */
	public int hiloIncrement(int amount){
		int temp = 0;
		if(amount == 0) temp = 100;
		if(amount == 100) temp = 160;
		if(amount == 160) temp = 200;
		if(amount == 200) temp = 240;
		if(amount == 240) temp = 300;
		if(amount == 300) temp = 600;
		return temp;
	}

	/**
	 * Clips to the sprite size at xpos, ypos and draws the whole sheet shifted back by the
	 * sprite's source offset, so only that sprite shows; e.g. row 4 draws the sheet at xpos-12,
	 * ypos-13. The clip is then reset to a fixed 200x208.
	 */
	public void drawClippedImage(int valuenum, int xpos, int ypos, javax.microedition.lcdui.Graphics g){
		g.setClip(xpos, ypos, clipinfo[valuenum][2], clipinfo[valuenum][3]);
		g.drawImage(dienumbers, xpos-clipinfo[valuenum][0], ypos-clipinfo[valuenum][1], Graphics.TOP | Graphics.LEFT);
		g.setClip(0,0,200, 208);
	}

	public void playCollectMelody() {
		collectMelody.play(1);
	}

	public void playMatchMelody() {
		matchMelody.play(1);
	}

	/**
	 * Draws the frame in layers, then runs game logic unless paused or scrolling; reels go under
	 * the machine frame, lamps and buttons go over it, and scroll text and the game-over screen
	 * come last.
	 */
	protected void paint(javax.microedition.lcdui.Graphics g) {
		g.setFont(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));

		// Set by showScrollText to whiten the top-left corner before the next frame.
		if(clearnext){
			g.setColor(0xffffff);
			g.fillRect(0, 0, 96, 65);
			clearnext = false;
		}

		if(drawcash){
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawplaysandcash(g);
			drawcash = false;
		}

		if(!pausemode && !finalmode) {
			// Reel 1 redraws while it spins; reels 2 and 3 redraw while their counters are above
			// zero. Four symbols 22 pixels apart are drawn from y -7 down, with pos+1 on the
			// middle row at y 37.
			if(spinning1 || drawreels){
				g.drawImage(symbols[reel1[reel1pos+3]], 4  + offsetx7650, -7 + vertpos1 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel1[reel1pos+2]], 4  + offsetx7650, 15 + vertpos1 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel1[reel1pos+1]], 4  + offsetx7650, 37 + vertpos1 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel1[reel1pos]],   4  + offsetx7650, 59 + vertpos1 + offsety7650, Graphics.TOP | Graphics.LEFT);
			}

			if(spincounter2 > 0 || drawreels){
				g.drawImage(symbols[reel2[reel2pos+3]], 27 + offsetx7650, -7 + vertpos2 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel2[reel2pos+2]], 27 + offsetx7650, 15 + vertpos2 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel2[reel2pos+1]], 27 + offsetx7650, 37 + vertpos2 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel2[reel2pos]],   27 + offsetx7650, 59 + vertpos2 + offsety7650, Graphics.TOP | Graphics.LEFT);
			}
			if(spincounter3 > 0 || drawreels){
				g.drawImage(symbols[reel3[reel3pos+3]], 50 + offsetx7650, -7 + vertpos3 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel3[reel3pos+2]], 50 + offsetx7650, 15 + vertpos3 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel3[reel3pos+1]], 50 + offsetx7650, 37 + vertpos3 + offsety7650, Graphics.TOP | Graphics.LEFT);
				g.drawImage(symbols[reel3[reel3pos]],   50 + offsetx7650, 59 + vertpos3 + offsety7650, Graphics.TOP | Graphics.LEFT);
			}

			if(drawreels){
				drawreels = false;
			}
			// Drawn after the reels, so whatever it covers sits on top of the symbols.
			g.drawImage(background, 0 + offsetx7650, 10 + offsety7650, Graphics.TOP | Graphics.LEFT);
			g.drawImage(coinslot,       95 + offsetx7650, 10 + offsety7650, Graphics.TOP | Graphics.LEFT);

			if(lhold1) {
				drawClippedImage(12, 6 + offsetx7650, 91 + offsety7650, g);
			}else{
				drawClippedImage(13, 6 + offsetx7650, 91 + offsety7650, g);
			}

			if(lhold2) {
				drawClippedImage(12, 29 + offsetx7650, 91 + offsety7650, g);
			}else{
				drawClippedImage(13, 29 + offsetx7650, 91 + offsety7650, g);
			}

			if(lhold3) {
				drawClippedImage(12, 52 + offsetx7650, 91 + offsety7650, g);
			}else{
				drawClippedImage(13, 52 + offsetx7650, 91 + offsety7650, g);
			}

			// draw nudges
			if(nudgemode && !scrollmode){
				if(lnudge1){
					g.drawImage(nudgelight,     6  + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(nudgedark,     6  + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}
				if(lnudge2){
					g.drawImage(nudgelight,     29 + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(nudgedark,     29 + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}
				if(lnudge3){
					g.drawImage(nudgelight,     52 + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(nudgedark,     52 + offsetx7650, 91 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}
			}

			nudgeDisplay(g);

			if(!finalmode){
				if(lhi){
					g.drawImage(hilight, 79 + offsetx7650, 9 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(hidark, 79 + offsetx7650, 9 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}

				if(llo){
					g.drawImage(lolight, 79 + offsetx7650, 37 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}else{
					g.drawImage(lodark, 79 + offsetx7650, 37 + offsety7650, Graphics.TOP | Graphics.LEFT);
				}
			}

			// Blacks out a band that the scroll text, drawn later in the same frame at y 46, lies
			// inside.
			g.setColor(0, 0, 0);
			g.fillRect(23, 39, 130, 17);
		}


		// Draw buttons for cancel/collect/start
		if(!gameover){
			if(lstart){
				drawClippedImage(10, 95 + offsetx7650, 24 + offsety7650, g);
			}else{
				drawClippedImage(11, 95 + offsetx7650, 24 + offsety7650, g);
			}

			if(collectcancel){
				if(lcollect){
					drawClippedImage(8, 95 + offsetx7650, 37 + offsety7650, g);
				}else{
					drawClippedImage(9, 95 + offsetx7650, 37 + offsety7650, g);
				}
			}else{
				if(lcancel){
					drawClippedImage(6, 95 + offsetx7650, 37 + offsety7650, g);
				}else{
					drawClippedImage(7, 95 + offsetx7650, 37 + offsety7650, g);
				}
			}
		}

		// draw the dice roll

		g.setColor(0);
		// dieroll 1 to 6 maps to clipinfo rows 0 to 5.
		if(!finalmode){
			drawClippedImage(dieroll-1, 80 + offsetx7650, 24 + offsety7650, g);
		}

		// Draw scroll text if required
		if(scrollmode){
			g.setColor(0, 255, 255);
			g.drawString(scrolltext, getWidth()/2, 0 + offsety7650, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
			g.setColor(0, 0, 0);
			scrollcurrent -= 4;
			if(scrollcurrent < (scrollstart - 30)) scrollmode = false;
		}

		g.setColor(255, 255, 255);
		g.setColor(0, 0, 0);

		// Draw game over stuff
		if(pausemode && !paused){
			waitmode = false;
			collectmode = false;
			pausecounter--;

			if(pausecounter == 0) pausemode = false;
			if(!pausemode){
				g.setColor(255, 255, 255);
				gameover = true;
				finalmode = true;
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), 208);

				saveonce = true;
				pausecounter = 50;
			}
		}

		// Shows the winnings in pounds, e.g. cash 1234 becomes "Winnings £12.34" and cash 50
		// becomes "Winnings £0.50".
		if(finalmode){
			g.setColor(0, 0, 0);
			g.drawString("Game Over", getWidth()/2, ( (getHeight()/2) - 12), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
			if(cash >= 0){
				String winnings = "Winnings £";
				if(cash >= 10000)winnings += Integer.toString((cash/10000)%10);
				if(cash >= 1000)winnings += Integer.toString((cash/1000)%10);
				winnings += Integer.toString((cash/100)%10);
				winnings += ".";
				winnings += Integer.toString((cash/10)%10);
				winnings += Integer.toString(cash%10);
				g.drawString(winnings, getWidth()/2, getHeight()/2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
				// show and save a new high score once

				if(cash >= Integer.parseInt(highscore)){
					if(saveonce){
						g.drawString("Top Score!", getWidth()/2, ( (getHeight()/2) + 12), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
						if(cash < 10){
							highscore = "0000" + cash;

						}else if(cash < 100){
							highscore = "000" + cash;
						}else if(cash < 1000){
							highscore = "00" + cash;
						}else if(cash < 10000){
							highscore = "0" + cash;
						}else{
							highscore = "" + cash;
						}
						saveHighScore();
						saveonce = false;
					}
				}
			}

			if(!paused){
				if(!finalmode) {
					drawreels = true;
					drawcash = true;
				}
				// When the 50 frames run out, final mode ends and gameover and SOFTKEY3 are left
				// set.
				pausecounter--;
				if(pausecounter == 0) finalmode = false;
				if(!finalmode){
					gameover = true;
					waitmode = false;
					CTRLEXIT = false;
					SOFTKEY3 = true;
				}
			}
		}

		if(!paused){
			if(!scrollmode) {
				gameControl(g);
			}

			// Any frame in wait mode with no plays and at least 20 cash goes straight to flashing
			// collect mode.
			if(waitmode && (plays == 0) && (cash >= 20) ){
				waitmode = false;
				collectmode = true;
				collectflash = true;
				lcollect = false;
				collectcancel = true;
			}
		}

		if(paused){
			g.drawString("**PAUSED**", 10, 20, Graphics.TOP | Graphics.LEFT);
		}

		// Every key flag is dropped here, so a press not acted on in this frame is lost.
		CTRLSPIN = false;
		CTRLHOLD1 = false;
		CTRLHOLD2 = false;
		CTRLHOLD3 = false;
		CTRLCOLLECT = false;
		CTRLEXIT = false;

	}

	/**
	 * Starts the scroll message and sets clearnext so the next paint whitens the top-left area
	 * first.
	 */
	public void showScrollText(String text){
		// show the given text as scroll text

		fps = 100;
		scrolltext = text;
		scrollstart = 20;
		scrollcurrent = 100;
		scrollmode = true;
		System.out.println("Scrollmode set to true");

		clearnext = true;

	}

	/**
	 * Turns every lamp off and returns to wait mode with no hold, nudge, hi/lo or pause state;
	 * cash, plays, reels, nudges and hilowin are left as they are.
	 */
	public void clearall(){
		lhold1 = false;
		lhold2 = false;
		lhold3 = false;
		hold1flash = false;
		hold2flash = false;
		hold3flash = false;
		hold1 = false;
		hold2 = false;
		hold3 = false;
		llo = false;
		lhi = false;
		lnudge1 = false;
		lnudge2 = false;
		lnudge3 = false;
		nudge1flash = false;
		nudge2flash = false;
		nudge3flash = false;
		collectcancel = true;
		lstart = true;
		startflash = false;
		lcollect = false;
		lcancel = false;
		collectflash = false;
		waitmode = true;
		spinmode = false;
		holdmode = false;
		collectmode = false;
		nudgemode = false;
		rnudgemode = false;
		scrollmode = false;
		hilomode = false;
		pausemode = false;
		nudging = false;
		collectflash = false;
	}

	/**
	 * On first use creates the three records in order, so they receive ids 1 to 3: a high score of
	 * six '0' bytes, settings bytes of 0 (enabled), and a saved-game marker of 0. It then reopens
	 * the store to read the settings and whether a saved game exists.
	 */
	public void loadSettings() {

		try{

			rs = RecordStore.openRecordStore(fileName, true);
			byte [] recData;

			if(rs.getNumRecords() <= 0){
				recData = new byte[6];
				recData[0] = 48;
				recData[1] = 48;
				recData[2] = 48;
				recData[3] = 48;
				recData[4] = 48;
				recData[5] = 48;
				rs.addRecord(recData, 0, recData.length);
				recData = new byte[2];
				recData[0] = 0;
				recData[1] = 0;
				rs.addRecord(recData, 0, recData.length);
				recData = new byte[2];
				recData[0] = 0;
				recData[1] = 0;
				rs.addRecord(recData, 0, recData.length);
			}
			rs.closeRecordStore();

			rs = RecordStore.openRecordStore(fileName, false);

			recData = rs.getRecord(2);

			// Stored inverted: 0 means on, any other value means off.
			if(recData[0] == 0) {
				canvibe = true;
			}else {
				canvibe = false;
			}

			if(recData[1] == 0) {
				cansound = true;
			}else {
				cansound = false;
			}

			recData = rs.getRecord(3);
			if(recData[0] == 0) {
				resumepossible = false;
			}else {
				resumepossible = true;
			}

			rs.closeRecordStore();

		}catch (Exception e) {
			System.out.println("\n" + e.toString());
		}
		System.gc();
	}

	/**
	 * Overwrites record 2 with 0 for each enabled option and 1 for each disabled one, the same
	 * encoding loadSettings reads.
	 */
	public void saveSettings() {
		System.gc();
		try {
			rs = RecordStore.openRecordStore(fileName, true);

			byte [] recData;
			recData = new byte[2];

			if(canvibe) {
				recData[0] = 0;
			}else {
				recData[0] = 1;
			}

			if(cansound){
				recData[1] = 0;
			}else {
				recData[1] = 1;
			}

			rs.setRecord(2, recData, 0, recData.length);
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println(e.toString());
		}
		System.gc();
	}

	/**
	 * Stores the characters of highscore as record 1; any failure is only printed and highscore in
	 * memory is kept.
	 */
	public void saveHighScore() {
		System.gc();
		try {
			rs = RecordStore.openRecordStore(fileName, true);
			byte [] recData = highscore.getBytes();

			System.gc();
			rs.setRecord(1, recData, 0, recData.length);
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println(e.toString());
		}

		System.out.println("Highscore saved..." + highscore);
		System.gc();
	}

	/**
	 * Builds the score from the first five bytes of record 1, one character per byte; on failure
	 * highscore keeps its current value.
	 */
	public void loadHighScore() {

		try{
			rs = RecordStore.openRecordStore(fileName, false);
			byte [] recData = rs.getRecord(1);
			String tmpstring = "";
			for(int i = 0; i < 5; i++){
				tmpstring += (char)recData[i];
			}
			highscore = tmpstring;
			rs.closeRecordStore();

		}catch (Exception e) {
			System.out.println(e.toString());
		}
		System.gc();
	}

	/**
	 * Marks that no saved game exists by writing a single zero byte to record 3, first creating
	 * three one-byte records if the store is empty.
	 */
	public void clearSave() {

		System.gc();

		try{

			rs = RecordStore.openRecordStore(fileName, true);
			byte [] recData;

			if(rs.getNumRecords() <= 0){
				recData = new byte[1];
				recData[0] = 0;
				rs.addRecord(recData, 0, recData.length);
				recData = new byte[1];
				recData[0] = 0;
				rs.addRecord(recData, 0, recData.length);
				recData = new byte[1];
				recData[0] = 0;
				rs.addRecord(recData, 0, recData.length);
			}

			System.gc();

			recData = new byte[1];
			recData[0] = 0;

			rs.setRecord(3, recData, 0, recData.length);

			rs.closeRecordStore();
		}catch (Exception e) {
			System.out.println(e.toString());
		}
		System.gc();
	}

	/**
	 * Keeps two longs in record 1 of "timerecords": the time of the last unexpired run and a fixed
	 * end time. The first run sets the end 30 days ahead, 30*24*60*60*1000 = 2,592,000,000 ms,
	 * computed in long because it exceeds int range. Later runs only rewrite the start, and only
	 * while not expired.
	 */
	public void expiryCheck() {
		try{
			long duration = 30;
			long currsec = 0;
			long start = 0;
			long exp = 0;

			RecordStore rs2 = RecordStore.openRecordStore("timerecords", true);

			currsec = Calendar.getInstance().getTime().getTime();

			if( 0 >= rs2.getNumRecords() ){
				// first run: the trial ends after the given number of days
				rs2.addRecord(new byte [] {(byte) 0}, 0, 1);
				exp = currsec+(duration*24*60*60*1000);
			}else{
				ByteArrayInputStream testStream = new ByteArrayInputStream(rs2.getRecord(1));
				DataInputStream testIn = new DataInputStream(testStream);
				start = testIn.readLong();
				exp = testIn.readLong();
				if(currsec > exp){
					expired = 1;
				}
				// clock set back before the last recorded time
				if(start > currsec){
					expired = 2;
				}
			}
			if( expired == 0 ){
				ByteArrayOutputStream testStream = new ByteArrayOutputStream();
				DataOutputStream testOut = new DataOutputStream(testStream);
				testOut.writeLong(currsec); //start
				testOut.writeLong(exp); //end
				rs2.setRecord(1, testStream.toByteArray(), 0, testStream.toByteArray().length);
			}
			rs2.closeRecordStore();
		}
		catch(Exception e){
			System.out.println("Error with timer code");
		}
	}

	/**
	 * Writes a 400-byte record 3: byte 0 is 1 to mark a saved game, bytes 1 to 5 the decimal
	 * digits of cash, 6 to 8 the reel positions, 9 to 11 the vertical offsets and 12 to 13 the
	 * plays digits; the rest stay zero. Cash above 99999 loses its top digits, e.g. 1234 is stored
	 * as 0,1,2,3,4.
	 */
	public void saveMethod(Gauge gauge) {
		System.gc();
		try {

			rs = RecordStore.openRecordStore(fileName, true);

			int y = 0;

			// Moves the caller's progress gauge to 20 before the write.
			gauge.setValue(20); // progress indicator

			System.gc();
			byte[]recData = new byte[400];

			// marks the record as holding a saved game
			recData[y] = 1;
			y++;

			//store player's cash
			recData[y] = (byte)((cash/10000) % 10); //10000
			y++;
			recData[y] = (byte)((cash/1000) % 10); //1000
			y++;
			recData[y] = (byte)((cash/100) % 10); //100
			y++;
			recData[y] = (byte)((cash/10) % 10); //10
			y++;
			recData[y] = (byte)(cash % 10); //1
			y++;

			// reel values
			recData[y] = (byte)(reel1pos);
			y++;
			recData[y] = (byte)(reel2pos);
			y++;
			recData[y] = (byte)(reel3pos);
			y++;

			// reel vertpositions
			recData[y] = (byte)(vertpos1);
			y++;
			recData[y] = (byte)(vertpos2);
			y++;
			recData[y] = (byte)(vertpos3);
			y++;

			// plays
			recData[y] = (byte)((plays/10) % 10);
			y++;
			recData[y] = (byte)((plays) % 10);

			System.gc();
			rs.setRecord(3, recData, 0, recData.length);
			rs.closeRecordStore();
		}
		catch (Exception e){
			System.out.println(e.toString());
		}

		System.out.println("Exiting saving method....");

		System.gc();
	}

	/**
	 * Reads record 3 in the same byte layout saveMethod writes and rebuilds cash and plays from
	 * their decimal digits; a zero marker byte means there is nothing to load and leaves the game
	 * state unchanged.
	 */
	public void resumeLevel(Gauge gauge) {

		System.gc();

		try {
			rs = RecordStore.openRecordStore(fileName, false);

			int y = 0;

			byte [] recData = rs.getRecord(3);
			if(recData[0] == 0) {
				System.out.println("No Savegame to load");
				resume = false;
				backdrawn = false;
			}else {
				y++;
				cash = recData[y]*10000;
				y++;
				cash += recData[y]*1000;
				y++;
				cash += recData[y]*100;
				y++;
				cash += recData[y]*10;
				y++;
				cash += recData[y];
				y++;
				reel1pos = recData[y];
				y++;
				reel2pos = recData[y];
				y++;
				reel3pos = recData[y];
				y++;
				vertpos1 = recData[y];
				y++;
				vertpos2 = recData[y];
				y++;
				vertpos3 = recData[y];
				y++;
				plays = recData[y] * 10;
				y++;
				plays += recData[y];

			}

			rs.closeRecordStore();
		}
		catch (Exception e){
			System.out.println(e.toString());
		}

		System.gc();

	}

	/**
	 * Each pass only sleeps for 1000/fps milliseconds, so fps must not be zero; the loop ends once
	 * running is false.
	 */
	public void run() {
		while(running) {

			try {
				Thread.sleep(1000/fps);
			}
			catch (InterruptedException ie) {}


		}

	}

}
