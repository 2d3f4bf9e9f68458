/*
 * Runs a small racing game on a MIDP GameCanvas, with run() as the game loop. run() loads saved
 * settings and fonts, then loops: each frame it copies the keys buffered by keyPressed into
 * keyState and softKey, calls updateGame to advance the current screen and render to draw it, then
 * flushes and sleeps to pace the frame. The byte field state selects the screen (splash, loading,
 * menus, dialogs, track select, race, results, standings). nextState requests a switch, which
 * changeState performs once any screen wipe has finished; the value 127 asks for the current
 * state's default successor. Most game data sits in public static fields that the Actor, Camera
 * and BattleRenderer objects work on. Settings, best laps and championship progress live in a
 * single RMS record, which loadGameData and saveGameData read and write in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run() is the frame loop; the Constants interface supplies the palette, layout, text-index and
 * hint tables referred to throughout.
 */
public final class RacingCanvas extends GameCanvas implements Runnable,
		Constants {

	public static ImageUtil imageUtil;
	public static RecordStore recordStore;
	/**
	 * 1 means vibration is on; the options menu flips it with ~x & 1, so it stays 0 or 1.
	 */
	public static int vibrationOn;
	/**
	 * Ranges from 0 to 5 in the options menu. It is copied to playVolume before each sound, and 0
	 * mutes both music and effects.
	 */
	public static int soundVolume;
	public static byte tipsEnabled;
	/**
	 * Set between 3 and 9 in the options menu, and used as raceLaps except in championship
	 * qualifying, which runs a single lap.
	 */
	public static byte lapCount;
	/**
	 * -1 means no championship is in progress; otherwise it is the track index to resume from.
	 */
	public static byte savedChampionshipTrack;
	/**
	 * Best lap per track index (three tracks). savedScores and savedWins hold one value per car
	 * (six), mirrored into Constants.CHAMPIONSHIP_STANDINGS as (points, wins) pairs.
	 */
	public static int[] bestLapTimes;
	public static int[] savedScores;
	public static int[] savedWins;
	public String[] soundFiles;

	public static Random random;

	public static Graphics gameGraphics;
	/**
	 * Nineteen palette blocks from /paletas.bin, loaded before any image strip that refers to
	 * palette indices.
	 */
	public static byte[][] palettes;
	/**
	 * loadStep counts down to 0 while a loading screen runs; loadSteps is the starting count, and
	 * the progress bar is drawn from both.
	 */
	private byte loadStep;
	private byte loadSteps;

	public static Image[] titleImages;
	public static Image[] circuitImages;
	public static String leftSoftLabel;
	public static String rightSoftLabel;

	private Image backgroundImage;
	private Image coverImage;

	public static Image[] menuImages;
	private String moreGamesMode = null;
	private String clubGamesMode = null;
	private int promoIndex = 0;
	private Image[] promoImages = null;
	/**
	 * hintTimer is nonzero while a hint box is shown; hintIndex is the even HINT_FLAGS slot of
	 * that hint; allHintsShown is computed by takePendingHint.
	 */
	public static byte hintTimer = 0;
	public static byte hintIndex;
	public static byte allHintsShown;
	/**
	 * menuX and menuY drive the slide animation. menuTransition is 0 when idle, 1 while sliding
	 * in, 2 while blinking the chosen item and 3 while sliding out.
	 */
	private int menuX;
	private int menuY;
	private byte menuCursor;
	private byte menuTransition;
	private byte menuId;
	private String[] texts;
	private byte blinkCounter;
	/**
	 * Half of the visible item count, rounded up; drawMenuList uses it to centre the list
	 * vertically.
	 */
	private int menuHalfCount;
	private int menuVisibleCount;
	/**
	 * One flag per item of the current menu; 0 hides the item and makes the cursor skip it.
	 */
	private byte[] menuEnabled = null;

	/**
	 * softKey holds -6 (left or confirm) or -7 (right or back) for the current frame.
	 * softKeyPressed is 1 or 2 and selects the pressed soft-key image. keyLatched lets
	 * readMenuKeys report each press once.
	 */
	private byte softKey;
	private byte pendingSoftKey;
	private byte softKeyPressed;
	private boolean keyLatched;

	/**
	 * Help screen scroll offset, clamped between -scrollMin and scrollMax.
	 */
	private int scrollY;
	private int scrollMax;
	private byte dialogType;
	private byte moreGamesType;
	private short scrollMin;
	/**
	 * Screen-wipe state: wipeStep is 0 when idle and grows by 5 on each drawn frame; updateGame
	 * waits for it to reach 0 before changing state.
	 */
	private static byte wipeMode;
	private static short wipeStep;
	private static byte wipeWidth;
	private static byte wipeLimit;
	private static byte wipePattern;

	public static Image[] digitImages;
	public static byte paused;
	public static byte pauseOption;
	public static short finishCountdown;
	public static byte raceLaps;
	public static byte trackIndex;
	private String trackName;
	private boolean newRecord;

	public static Camera camera;
	public static byte cameraTarget;
	public static BattleRenderer renderer;
	private int fpsFrames;
	private long fpsTime;
	private long fps;
	/**
	 * During a race only frames where tick % frameSkip == 0 are rendered and flushed; skipped
	 * frames run without sleeping.
	 */
	private byte frameSkip;
	/**
	 * keyState is the key code used by the current frame. pendingKey is written by keyPressed on
	 * the event thread and handed over under the object lock.
	 */
	private int keyState;
	private int pendingKey;
	/**
	 * getKeyStates bit masks for the game actions mapped to keys 7 and 9. readKeys treats them as
	 * extra steer-and-brake keys.
	 */
	public static int altLeftMask;
	public static int altRightMask;
	/**
	 * 0 means no steering, 1 means right, 2 means left. brakeState is 3 while a brake key is held
	 * and 0 otherwise.
	 */
	public static byte steerDirection;
	public static byte brakeState;
	private long startTime;
	private long frameStart;
	/**
	 * Frames since the last state change. It is reset by changeState and frozen while paused.
	 */
	public static int tick;
	public static Image fontLarge;
	public static Image fontLargeHighlight;
	public static Image fontSmall;
	public static Image fontSmallHighlight;
	public static byte language = 0;
	public static byte languageCount = 0;
	public static String textFile;
	public byte[] languageAvailable;
	public static byte languageChosen = 1;

	public static Player currentPlayer = null;
	public static long lastKeyRelease = 0L;

	public static boolean volumePreviewPlayed;
	/**
	 * pendingMusic n asks playSequence to start row n - 1 of Constants.MUSIC_SEQUENCES.
	 * musicColumn is the next entry of that row. musicLoops is 20 for a looping entry and 1
	 * otherwise.
	 */
	public static byte pendingMusic;
	public static byte musicRow;
	public static byte musicLoops;
	private byte musicColumn;
	private boolean raceMusicOn = false;

	/**
	 * soundIds[k] is the players index for music-sequence entry k, filled as 4 + k by
	 * updateLoading.
	 */
	public static int[] soundIds;
	/**
	 * Current screen. Values 1, 2, 4, 5, 7 to 14 are handled by updateGame and render.
	 */
	private byte state;
	private byte nextState;
	public static byte carCount;
	public static Actor[] cars;
	/**
	 * Pairs (camera depth, car index), where the first activeCount pairs are the visible cars
	 * sorted far to near. rankOrder lists car indices by race position, and scoreOrder lists them
	 * by championship points.
	 */
	public static int[] carOrder;
	public static byte activeCount;
	public static byte[] rankOrder;
	public static byte[] scoreOrder;
	public static byte playerCarIndex;
	/**
	 * Track data from loadTrack: 13 shorts per segment, link shorts, packed per-segment scenery
	 * lists, and 7 shorts per scenery object.
	 */
	public static short[] trackSegments;
	public static short[] trackLinks;
	public static short[] sceneryLists = new short[4000];
	public static short[] sceneryObjects;
	public static long segmentCount;
	public static float[] bezierCoefficients;
	public static int sceneryOffset;

	public static short circuitPieces;
	public static short timeDisplayTimer;
	/**
	 * 0 runs a single car, 1 runs a six-car race, and 2 is the championship, where qualifying == 1
	 * marks the one-lap qualifying session.
	 */
	public static byte raceMode;
	/**
	 * gapType 1 shows the time to the car ahead and gapType 2 the time to the car behind, both for
	 * timeDisplayTimer frames.
	 */
	public static int gapTime;
	public static byte gapType;
	public static byte qualifying;
	public static String resultTitle;
	public static byte resultsPage;
	/**
	 * Road sign shown above the track. signFlags bit 0 resets the timer, a value of 2 or 3 arms
	 * it, and signTimer counts up to 25 while the sign is shown.
	 */
	public static byte signTimer;
	public static byte signFlags;
	public static byte signIndex;
	public static byte signThreshold;
	public static byte signWarning;
	public static float needleAngle;
	public static float needleTarget;
	/**
	 * startCounter is 0 when there are no start lights and otherwise counts frames up to and past
	 * startDelay. launchBoost builds up while accelerating too early.
	 */
	public static short startCounter;
	public static short startDelay;
	public static byte launchBoost;
	public Image[] hudImages;

	public static RacingCanvas instance;
	public boolean repaintNeeded;

	/**
	 * Parsed text cache: sections of lines from the file whose name hashCode equals textHash.
	 */
	private static String[][] textTable;
	public static int textHash;
	private static long timerStart;
	public static int playVolume;
	/**
	 * One Player per soundFiles entry; currentSound is the index of the player last started, or
	 * -1.
	 */
	public static Player[] players;
	public static int currentSound = -1;

	public RacingCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		// Kept so static code, such as createPlayer, can reach the canvas's class for resource
		// lookup.
		instance = this;
	}

	/**
	 * Reads the HiScore record, or on first run fills defaults and creates the record. It then
	 * loads palettes, title images and fonts. Failures in either try block are swallowed, leaving
	 * fields at their defaults.
	 */
	private void loadGameData() {

		try {

			recordStore = RecordStore.openRecordStore("HiScore", true);
			bestLapTimes = new int[3];
			savedScores = new int[6];
			savedWins = new int[6];

			if (recordStore.getNumRecords() == 0) {
				// language -1 tells initLanguage to pick a language from the device locale and to
				// show the language menu first.
				language = -1;
				soundVolume = 3;
				vibrationOn = 1;
				tipsEnabled = 1;
				lapCount = 3;
				savedChampionshipTrack = -1;

				for (int i = 0; i < 3; i++)
					bestLapTimes[i] = Constants.DEFAULT_BEST_TIMES[i];
				for (int i = 0; i < 6; i++)
					savedScores[i] = 0;

				for (int i = 0; i < 6; i++)
					savedWins[i] = 0;

				// The store is closed before saveGameData, which opens it again; mode 1 adds the
				// record, which becomes record 1.
				recordStore.closeRecordStore();
				saveGameData((byte) 1);

			} else {
				// The reads must match saveGameData's write order exactly. Only the even
				// HINT_FLAGS slots, which hold each hint's state, are stored.
				byte[] data = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(data));

				language = dis.readByte();
				soundVolume = dis.readInt();
				vibrationOn = dis.readInt();
				tipsEnabled = dis.readByte();

				for (int i = 0; i < 9; i++)
					Constants.HINT_FLAGS[i * 2] = dis.readByte();

				lapCount = dis.readByte();
				savedChampionshipTrack = dis.readByte();

				for (int i = 0; i < 3; i++)
					bestLapTimes[i] = dis.readInt();
				for (int i = 0; i < 6; i++)
					savedScores[i] = dis.readInt();
				for (int i = 0; i < 6; i++)
					savedWins[i] = dis.readInt();

				dis.close();
				recordStore.closeRecordStore();
			}

			// GameCanvas key-state bits are 1 << gameAction, so these masks can be tested against
			// getKeyStates in readKeys.
			altLeftMask = 1 << getGameAction(KEY_NUM7);
			altRightMask = 1 << getGameAction(KEY_NUM9);

		} catch (Exception e) {
		}

		try {

			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream("/paletas.bin"));

			palettes = new byte[19][];

			for (int i = 0; i < palettes.length; i++) {
				// Each block is a short followed by that value plus 4 bytes, all of which are
				// stored.
				palettes[i] = new byte[dis.readShort() + 4];
				dis.readFully(palettes[i]);
			}
			dis.close();

		} catch (Exception e) {
		}

		// Font highlight variants come from the same sheet with a different palette index (3 and
		// 14 instead of 2 and 4).
		titleImages = imageUtil.loadImageStrip("/topgam.bin", (short) 2,
				(short) 0, Constants.TITLE_PALETTES, Constants.HUD_TRANSPARENT);

		fontLarge = imageUtil.loadPackedImage("/typo.bin", (byte) 2, true);
		fontLargeHighlight = imageUtil.loadPackedImage("/typo.bin", (byte) 3, true);
		fontSmall = imageUtil.loadPackedImage("/typo_small.bin", (byte) 4, true);
		fontSmallHighlight = imageUtil.loadPackedImage("/typo_small.bin", (byte) 14, true);

	}

	/**
	 * Serialises every setting in one fixed layout of 81 bytes: 1 + 4 + 4 + 1, nine hint bytes, 1
	 * + 1, then 3, 6 and 6 ints. Mode 1 adds the record; any other mode overwrites record 1.
	 * Errors are ignored.
	 */
	private static void saveGameData(byte mode) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeByte(language);
			dos.writeInt(soundVolume);
			dos.writeInt(vibrationOn);
			dos.writeByte(tipsEnabled);

			for (int i = 0; i < 9; i++)
				dos.writeByte(Constants.HINT_FLAGS[i * 2]);

			dos.writeByte(lapCount);
			dos.writeByte(savedChampionshipTrack);

			for (int i = 0; i < 3; i++)
				dos.writeInt(bestLapTimes[i]);
			for (int i = 0; i < 6; i++)
				dos.writeInt(savedScores[i]);
			for (int i = 0; i < 6; i++)
				dos.writeInt(savedWins[i]);

			dos.close();
			byte[] data = bos.toByteArray();
			recordStore = RecordStore.openRecordStore("HiScore", true);

			if (mode == 1) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void loadHudImages() {

		// The resource is read as 7270 bytes holding ten PNG images back to back.
		byte[] hudData = new byte[7270];

		try {
			DataInputStream dis = null;

			while (dis == null)
				dis = new DataInputStream(getClass().getResourceAsStream(
						"/png_24_bits.bin"));

			dis.readFully(hudData);
			dis.close();
			hudImages = new Image[10];

		} catch (Exception e) {
		}

		// HUD_IMAGE_OFFSETS holds an (offset, length) pair per image, so image i starts at entry
		// 2i and its length is entry 2i + 1.
		for (int i = 0; i < 10; i++) {
			hudImages[i] = Image.createImage(hudData, Constants.HUD_IMAGE_OFFSETS[i << 1],
					Constants.HUD_IMAGE_OFFSETS[(i << 1) + 1]);
		}

	}

	public final void run() {

		// Full-screen mode is set before anything draws, so getGraphics below covers the whole
		// 128x160 area used by all the drawing code.
		setFullScreenMode(true);

		sleep(500);

		imageUtil = new ImageUtil();
		// Order matters here. Settings (including the saved language) come first, then language
		// probing, then tryLanguage fixes textFile for the chosen language before any getText call
		// on it.
		loadGameData();
		System.gc();
		initLanguage();
		tryLanguage();

		gameGraphics = getGraphics();
		random = new Random();
		fpsFrames = 0;
		startTime = System.currentTimeMillis();
		frameStart = startTime;
		fpsTime = startTime;
		fps = 0L;
		frameSkip = 2;
		wipeStep = 0;
		tick = 0;
		paused = 0;
		hintTimer = 0;
		trackIndex = 0;
		initBezier();

		carCount = 6;
		// Six Actor objects are created once and reused by every race; setupRace reconfigures
		// them, and a single-car race uses only cars[0].
		cars = new Actor[carCount];

		for (int i = 0; i < carCount; i++)
			cars[i] = new Actor();

		carOrder = new int[carCount * 2];
		rankOrder = new byte[carCount];
		scoreOrder = new byte[carCount];

		// The game starts on the splash screen. nextState is cleared so the first frame does not
		// switch at once.
		changeState((byte) 5);

		nextState = 0;

		while (true) {

			frameStart = System.currentTimeMillis();

			repaintNeeded = true;

			try {
				// The lock matches the synchronized keyPressed, so a press is never half-copied.
				// Clearing the pending values makes each press count for one frame only.
				synchronized (this) {
					keyState = pendingKey;
					softKey = pendingSoftKey;
					pendingKey = 0;
					pendingSoftKey = 0;
				}
				updateGame();
			} catch (Exception localException1) {
			}
			try {
				// Update methods clear repaintNeeded on idle frames to skip drawing. A paused race
				// is always redrawn so its menu stays on screen.
				if (repaintNeeded || (paused != 0)) {
					repaintNeeded = false;
					render();
				}
			} catch (Exception localException2) {
			}
			// During a race only every frameSkip-th frame is drawn
			if ((state != 4) || (frameSkip == 1) || (tick % frameSkip == 0)
					|| (paused != 0))
				flushGraphics();

			// Races target a 1 ms frame and other screens 80 ms; the sleep subtracts the time
			// already spent. For example, a menu frame that took 30 ms sleeps 50 ms, and one that
			// took 90 ms sleeps the 1 ms minimum.
			int frameTime = state == 4 ? 1 : 80;

			// Race frames that were not drawn loop again at once, so the race logic runs frameSkip
			// times per drawn frame.
			if ((state == 4) && (frameSkip != 1) && (tick % frameSkip != 0)
					&& (paused == 0))
				continue;

			sleep((int) (frameTime - (System.currentTimeMillis() - frameStart)));

		}
	}

	/**
	 * Advances the current screen by one frame. A requested state change takes the whole frame and
	 * waits for a running wipe to end (wipeStep == 0).
	 */
	private void updateGame() {

		if ((nextState != 0) && (wipeStep == 0)) {
			changeState(nextState);
			nextState = 0;
			return;
		}

		if ((state != 4) && (softKeyPressed != 0))
			stopSound();

		if (paused == 0) {
			// When tick overflows to 0 it restarts at 5000, because tick == 0 marks the first
			// frame of a state.
			tick += 1;
			if (tick == 0)
				tick = 5000;
		}

		if (state == 5) {
			// After 30 splash frames the menu graphics are loaded once. Slots 0-7 come from the
			// first strip, 8-9 from the bar palette, and 10-11 are the pressed left and right
			// soft-key images. Then the default successor, the sound dialog, is requested.
			if (tick > 30) {
				if (menuImages == null) {
					menuImages = new Image[12];

					Image[] strip = imageUtil.loadImageStrip(
							"/menu.bin", (short) 8, (short) 0, Constants.MENU_PALETTES,
							Constants.MENU_TRANSPARENT);

					for (int i = 0; i < strip.length; i++) {
						menuImages[i] = strip[i];
					}

					strip = imageUtil.loadImageStrip("/menu.bin", (short) 2,
							(short) 0, Constants.MENU_BAR_PALETTES, Constants.MENU_TRANSPARENT);

					for (int i = 0; i < strip.length; i++) {
						menuImages[i + 8] = strip[i];
					}

					strip = imageUtil.loadImageStrip("/menu.bin", (short) 1,
							(short) 4, Constants.MENU_ICON_PALETTES, Constants.MENU_TRANSPARENT);
					menuImages[10] = strip[0];

					strip = imageUtil.loadImageStrip("/menu.bin", (short) 1,
							(short) 4, Constants.MENU_EXTRA_PALETTES, Constants.MENU_TRANSPARENT);
					menuImages[11] = strip[0];

					System.gc();
				}
				nextState = 127;
			}

		} else if (state == 2) {
			if (loadStep != 0)
				updateLoading();
			else
				nextState = 127;
		} else if (state == 14) {
			// Race loading performs one loadResources step per frame, from loadStep 9 down to 1,
			// and then starts the race.
			if (loadStep != 0) {
				loadResources();
				loadStep--;
			} else {
				nextState = 4;
			}
		} else if (state == 1)
			updateMenu();
		else if (state == 4) {
			updatePause();
			if (paused == 0) {
				// A new hint can start only when tips are on and no hint is showing.
				// takePendingHint marks it as shown, and markTime starts its display clock.
				if ((tipsEnabled == 1) && (hintTimer == 0) && (takePendingHint())) {
					hintTimer = 40;
					markTime();
				}

				if (hintTimer > 0) {
					// A hint stays up for 2200 ms plus 1200 ms per text line; the line count is
					// the odd HINT_FLAGS slot. For example, 2 lines gives 4600 ms.
					if (timeElapsed(2200 + Constants.HINT_FLAGS[hintIndex + 1]
							* 1200)) {
						hintTimer = 0;
						if (hintTimer == 0) {
							// When every hint has been shown, tips switch off. The save keeps the
							// shown flags. The music entry interrupted by the hint is replayed by
							// stepping musicColumn back one, because playTrackSound advances it.
							if (allHintsShown != 0)
								tipsEnabled = 0;
							saveGameData((byte) 0);
							if (musicColumn != 0) {
								musicColumn--;
								playTrackSound(musicRow, musicColumn);
							}
						}
					}
				} else {
					// The race advances only when no hint is showing, so a hint freezes the cars.
					// Setting a HINT_FLAGS slot from 0 to -1 queues that hint for takePendingHint.
					updateRace();
					if (wipeStep == 0) {
						if ((raceMode != 0) && (qualifying != 1)) {
							if ((startCounter > 20) && (Constants.HINT_FLAGS[2] == 0))
								Constants.HINT_FLAGS[2] = -1;
						} else if (Constants.HINT_FLAGS[0] == 0) {
							Constants.HINT_FLAGS[0] = -1;
						}
					}
				}
			}
		} else if (state == 8) {
			updateBackToMenu();
		} else if ((state == 9) || (state == 10)) {
			updateHelpAndAbout();
		} else if (state == 12) {
			updateDialog();
		} else if (state == 13) {
			updateMoreGames();
		} else if (state == 11) {
			updateTrackSelect();
		} else if (state == 7)
			updateResults();
	}

	/**
	 * Draws the current screen. It is synchronized with keyPressed, like the key hand-over in run.
	 */
	private synchronized void render() {

		if (state == 5) {
			drawSplash(gameGraphics);
		} else if ((state == 2) || (state == 14)) {
			drawLoading(gameGraphics);
		} else if (state == 1) {
			drawMenuList(gameGraphics);
		} else if (state == 8) {
			drawRaceStandings(gameGraphics);
		} else if (state == 4) {
			renderRace(gameGraphics);
		} else if (state == 10) {
			drawAboutInfo(gameGraphics);
		} else if (state == 9) {
			drawHelp(gameGraphics);
		} else if (state == 12) {
			drawDialog(gameGraphics);
		} else if (state == 13) {
			drawMoreGames(gameGraphics);
		} else if (state == 11) {
			drawTrackSelect(gameGraphics);
		} else if (state == 7) {
			drawResults(gameGraphics);
		}

	}

	private void renderRace(Graphics g) {
		// On skipped frames only the wipe is drawn. Otherwise the order is 3D scene, sign, HUD,
		// start lights, then the pause menu or a hint on top.
		if ((frameSkip == 1) || (tick % frameSkip == 0) || (paused != 0)) {

			renderer.render(g);

			drawSign(g);

			drawHud(g);
			drawStartLights();

			if (paused != 0) {

				drawPauseMenu(g);

			} else if (hintTimer > 0) {

				drawHint(g);

			}
		}

		drawWipe(g);
	}

	/**
	 * Resets per-screen input and image fields, switches state and prepares the new screen. Race
	 * resources survive only when leaving state 14, which has just loaded them for state 4.
	 */
	private void changeState(byte newState) {

		tick = 0;
		backgroundImage = null;
		circuitImages = null;
		promoImages = null;
		leftSoftLabel = null;
		rightSoftLabel = null;
		keyState = 0;
		softKey = 0;
		softKeyPressed = 0;
		keyLatched = false;

		if (state != 14)
			releaseResources();

		System.gc();

		int menu = 0;
		// Menu texts are reloaded unless the previous state was already the menu; leaving track
		// select reopens menu 3.
		boolean fromMenu = state == 1 ? true : false;

		if (state == 11)
			menu = 3;

		// For 127, the successor depends on the current state: splash opens dialog 0, loading (2)
		// opens the menu, the menu (1) starts race loading (14), standings (8) return to the menu,
		// and a dialog returns to the menu (menu 1 after dialog 1). Any other state keeps itself
		// after the reset above.
		if (newState != 127)
			state = newState;
		else if (state == 5) {
			state = 12;
			dialogType = 0;
		} else if (state == 2) {

			state = 1;

			if (languageChosen == 0)
				menu = 2;
		} else if (state == 1) {
			state = 14;
			tick = 0;
		} else if (state == 8) {
			state = 1;
		} else if (state == 12) {

			state = 1;

			if (dialogType == 1) {
				menu = 1;
			}
		} else {
			return;
		}

		if (state != 5) {
			if (state == 2) {
				titleImages = null;
				coverImage = ImageUtil.loadImage("/Cover_SCR.png");
				System.gc();
				loadStep = 5;
				loadSteps = 5;

			} else if (state == 14) {

				coverImage = ImageUtil.loadImage("/Cover_SCR.png");
				System.gc();
				loadStep = 9;
				loadSteps = 9;

			} else if (state == 1) {
				stopSound();
				if (!fromMenu) {
					texts = null;
					// Two extra entries follow all menu labels; drawMenuList appends them, indexed
					// by vibrationOn or tipsEnabled (0 or 1), as the value word.
					int count = 2;
					for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
						count += Constants.MENU_SIZES[i];
					}
					texts = new String[count];
					for (byte i = 0; i < texts.length; i++) {
						texts[i] = getText(textFile, i, 1);
					}
				}
				openMenu((byte) menu, Constants.MENU_DEFAULT_CURSOR[menu]);
			}
		}
		// Races open with wipe mode 0, which uncovers the screen.
		if (state == 4) {
			setupRace();

			setWipe((byte) 0, (byte) 0);
		} else if (state == 9) {
			setupHelp();
		} else if (state == 12) {
			backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
			texts = new String[3];
			for (int i = 0; i < texts.length; i++) {
				// A dialog's three lines come from text section dialogType + 4.
				texts[i] = getText(textFile, (byte) i, (byte) (dialogType + 4));
			}
		} else if (state == 11) {
			backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
			// Slots 0-2 hold the normal circuit thumbnails and slots 3-5 the selected versions;
			// drawTrackSelect adds 3 for the current track.
			circuitImages = new Image[6];
			Image strip[] = imageUtil.loadImageStrip(
					"/circuitos.bin", (short) 3, (short) 0, Constants.CIRCUIT_PALETTES,
					Constants.CIRCUIT_TRANSPARENT);

			for (int i = 0; i < 3; i++)
				circuitImages[i] = strip[i];

			strip = imageUtil.loadImageStrip("/circuitos.bin", (short) 3,
					(short) 0, Constants.CIRCUIT_SELECTED_PALETTES, Constants.CIRCUIT_TRANSPARENT);

			for (int i = 0; i < 3; i++)
				circuitImages[3 + i] = strip[i];

			texts = new String[4 + 3];
			for (int i = 0; i < 4; i++) {
				texts[i] = getText(textFile, (byte) (27 + i), 0);
			}
			for (int i = 0; i < 3; i++) {
				texts[4 + i] = getText(textFile, (byte) i, 14);
			}
			playSound(1, 1);
		} else if (state == 7) {
			prepareResults();
		} else if (state == 8) {
			texts = new String[8];
			for (byte i = 0; i < texts.length; i++) {
				texts[i] = getText(textFile, i, 16);
			}
			playSound(1, 1);
		} else if (state == 13) {
			promoIndex = 0;
			// One image, /promoN.png, is loaded for each promo page except the last; a failure
			// leaves the remaining entries null.
			promoImages = new Image[Constants.PROMO_LINE_COUNTS.length - 1];
			try {
				for (int i = 0; i < promoImages.length; i++) {
					promoImages[i] = Image.createImage(
							new StringBuffer().append("/promo")
									.append(Integer.toString(i)).append(".png")
									.toString());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The order matters: input, then car motion and ranking, then the sign, then the camera
	 * following the moved target car, then the finish check, music and the brake cue.
	 */
	private void updateRace() {

		readKeys();

		updateFps();

		updateCars();

		updateSign();

		camera.update(cars[cameraTarget]);

		finishRace();

		playSequence();

		updateBrakeCue();
	}

	private void finishRace() {

		int i;

		// Counts down to the end of a race. At 1 it starts the closing wipe and fixes the final
		// results before requesting the results screen.
		if (finishCountdown != 0) {

			finishCountdown--;

			if (finishCountdown == 1) {
				setWipe((byte) 1, (byte) 0);

				for (i = 0; i < carCount; i++) {

					// Cars still racing get their current lap time plus randomUpTo(50) * 100 ms (0
					// to 5000 ms) added, so every car has a total to sort by.
					if (cars[i].finished == 0)
						cars[i].totalTime += cars[i].lapTime
								+ randomUpTo(50) * 100;
				}

				sortCars((byte) 1);

				// After the time sort, the winner's total is lowered to the runner-up's if it came
				// out larger.
				if (cars[rankOrder[0]].totalTime > cars[rankOrder[1]].totalTime)
					cars[rankOrder[0]].totalTime = cars[rankOrder[1]].totalTime;

				if ((raceMode == 2) && (qualifying == 0)) {

					cars[rankOrder[0]].wins++;

					// Championship points go by finishing position through CHAMPIONSHIP_POINTS;
					// the winner also gains a win before rankByScore orders the table.
					for (i = 0; i < carCount; i++)
						cars[rankOrder[i]].points += Constants.CHAMPIONSHIP_POINTS[i];

					rankByScore();
				}

				nextState = 7;

				resultsPage = 0;
			}
		}
	}

	/**
	 * Loads the track and places the cars for the current raceMode, then resets the race counters,
	 * music and start sequence.
	 */
	private void setupRace() {
		int i;

		loadTrack();

		carCount = 6;

		if (raceMode == 2 && qualifying == 0) {
			// In a championship race the grid follows the qualifying order held in rankOrder. Grid
			// slot i gets the car type that finished i-th, and type 0 is the player, whose slot
			// also becomes the camera target.
			byte[] gridTypes = new byte[carCount];
			for (i = 0; i < carCount; i++) {
				gridTypes[i] = cars[rankOrder[i]].typeIndex;
			}

			for (i = 0; i < carCount; i++) {
				int isPlayer = 0;

				if (gridTypes[i] == 0) {
					isPlayer = 1;
					cameraTarget = (byte) (i);
					playerCarIndex = (byte) (i);
				}

				cars[i].setup((byte) isPlayer, (byte) i, gridTypes[i], trackIndex);
			}

		} else {

			if (raceMode == 0)
				carCount = 1;

			for (i = 0; i < carCount; i++) {
				int isPlayer = 0;
				// Outside championship races car 0 is the player at grid 5 and AI car i takes grid
				// i - 1. Single-car runs and qualifying put every car at grid 5.
				byte grid = (byte) (i - 1);

				if (i == 0) {
					grid = 5;
					isPlayer = 1;
					playerCarIndex = (byte) (i);
					cameraTarget = (byte) (i);
				}

				if ((raceMode == 0) || (qualifying == 1))
					grid = 5;

				cars[i].setup((byte) isPlayer, grid, (byte) i, trackIndex);
			}
		}

		camera.setMaxLength(200);
		camera.update(cars[cameraTarget]);

		signTimer = 0;
		signFlags = 0;

		raceLaps = ((raceMode == 2) && (qualifying == 1) ? (byte) 1 : lapCount);

		timeDisplayTimer = 0;
		finishCountdown = 0;

		musicRow = -1;
		raceMusicOn = true;
		musicLoops = 1;
		pendingMusic = 1;
		hintTimer = 0;
		startCounter = 0;
		startDelay = 0;

		// Start lights run only in six-car races and championship races; their delay is 40 plus
		// randomUpTo(20) frames.
		if ((raceMode == 1)
				|| ((raceMode == 2) && (qualifying == 0))) {
			startCounter = 1;
			startDelay = (short) (40 + randomUpTo(20));
		}
		launchBoost = 0;
		needleAngle = 0.0F;
		needleTarget = 0.0F;

	}

	/**
	 * Returns a value from 0 to max by scaling a 0..99 roll. For max 4 the divisor is 101 / 5 =
	 * 20, giving 0..4 evenly. For max 50 the divisor is 1, so rolls from 51 to 99 are clamped to
	 * 50.
	 */
	public static int randomUpTo(int max) {
		int i = Math.abs(random.nextInt()) % 100;
		i = i / (101 / (max + 1));
		if (i > max)
			i = max;
		return i;
	}

	// Cubic Bezier weights for 20 steps
	private static void initBezier() {

		// Four Bernstein weights are stored per step for t = 0, 0.05, ..., 0.95; t = 1 has no
		// entry. At t = 0.5 the weights are 0.125, 0.375, 0.375, 0.125.
		bezierCoefficients = new float[80];

		float f = 0.0F;
		float delta = 0.05F;
		int i;

		for (i = 0; i < 20; i++) {
			float g = 1.0F - f;
			bezierCoefficients[i * 4] = (g * g * g);
			bezierCoefficients[(i * 4 + 1)] = (3.0F * f * g * g);
			bezierCoefficients[(i * 4 + 2)] = (3.0F * (f * f) * g);
			bezierCoefficients[(i * 4 + 3)] = (f * f * f);

			f += delta;
		}
	}

	/**
	 * Reads the current track's resource, a stream of big-endian shorts. Sections, in order: the
	 * segment count; 13 shorts per segment; (count - 1) * 6 link shorts, leaving the last six
	 * slots 0; per segment, a count followed by that many scenery indices; then an object count
	 * with 7 shorts per object.
	 */
	private static void loadTrack() {

		try {
			InputStream is = new Object().getClass().getResourceAsStream(
					new StringBuffer().append("/").append(Constants.TRACK_FILES[trackIndex])
							.toString());
			DataInputStream dis = new DataInputStream(is);

			segmentCount = dis.readShort();

			trackSegments = new short[(int) segmentCount * 13];
			trackLinks = new short[(int) segmentCount * 2 * 3];

			for (int i = 0; i < segmentCount * 13L; i++) {
				trackSegments[i] = dis.readShort();
			}

			for (int i = 0; i < (segmentCount - 1L) * 2L * 3L; i++) {
				trackLinks[i] = dis.readShort();
			}

			int k = 0;
			for (int i = 0; i < segmentCount; i++) {
				short count = dis.readShort();
				// Each segment's list is stored inline as its length followed by its entries. The
				// lists share the fixed 4000-short array.
				sceneryLists[k++] = count;
				for (int j = 0; j < count; j++) {
					sceneryLists[k] = dis.readShort();
					k++;
				}
			}

			int objectLength = dis.readShort() * 7;
			sceneryObjects = new short[objectLength];

			for (int i = 0; i < objectLength; i++) {
				sceneryObjects[i] = dis.readShort();
			}

			dis.close();
			System.gc();

		} catch (IOException ioe) {
		}
	}

	/**
	 * Every 10 frames fps becomes 10000 divided by the milliseconds those frames took; for
	 * example, 10 frames in 500 ms gives 20. drawStartLights scales AI launch delays by this
	 * value.
	 */
	private void updateFps() {

		fpsFrames += 1;
		if (fpsFrames == 10) {
			long newTime = System.currentTimeMillis();

			fps = 10000L / (newTime - fpsTime);
			fpsTime = newTime;

			fpsFrames = 0;
		}

	}

	private void updateCars() {

		int i;
		for (i = 0; i < carCount; i++) {
			cars[i].update();
		}

		// Ranking has to run before computeCarOrder, which compares racePosition with the
		// player's.
		sortCars((byte) 0);
		computeCarOrder();

		// Collisions are tested only in multi-car races outside qualifying. Each pair of visible
		// cars is tried once, walking carOrder from the nearest car back.
		if ((raceMode != 0)
				&& (qualifying == 0) && (activeCount > 1)) {
			for (i = activeCount - 1; i >= 0; i--) {
				for (int j = i - 1; j >= 0; j--)
					cars[carOrder[(i << 1) + 1]]
							.handleCollision(cars[carOrder[(j << 1) + 1]]);
			}
		}

	}

	/**
	 * Bubble-sorts rankOrder, stopping early once a pass makes no swap, then writes each car's
	 * racePosition. Mode 1 ranks unfinished cars by totalTime; mode 0 ranks them by track
	 * progress.
	 */
	private void sortCars(byte mode) {

		int i;

		for (i = 0; i < carCount; i++)
			rankOrder[i] = (byte) i;

		for (i = 0; i <= carCount - 1; i++) {
			boolean end = true;

			for (int j = 0; j < carCount - 1 - i; j++) {
				if (isBefore(j, j + 1, mode)) {
					byte aux = rankOrder[j];
					rankOrder[j] = rankOrder[(j + 1)];
					rankOrder[(j + 1)] = aux;

					end = false;
				}
			}
			if (end) {
				break;
			}
		}

		for (i = 0; i < carCount; i++) {
			cars[rankOrder[i]].racePosition = (byte) i;
		}
	}

	/**
	 * Orders scoreOrder by points, most first, with wins breaking ties. The bubble sort leaves
	 * full ties in car index order.
	 */
	private static void rankByScore() {

		int i;

		for (i = 0; i < carCount; i++)
			scoreOrder[i] = (byte) i;

		for (i = 0; i < carCount - 1; i++) {

			boolean end = true;

			for (int j = 0; j < carCount - 1 - i; j++) {

				if ((cars[scoreOrder[j]].points < cars[scoreOrder[(j + 1)]].points)
						|| ((cars[scoreOrder[j]].points == cars[scoreOrder[(j + 1)]].points) && (cars[scoreOrder[j]].wins < cars[scoreOrder[(j + 1)]].wins))) {
					byte ii = scoreOrder[j];
					scoreOrder[j] = scoreOrder[(j + 1)];
					scoreOrder[(j + 1)] = ii;

					end = false;
				}
			}

			if (end) {
				break;
			}
		}

	}

	/**
	 * Returns true when the car in rank slot i belongs behind the car in slot j. Finished cars
	 * beat unfinished ones, and two finished cars keep their earlier positions, so the finishing
	 * order stays fixed.
	 */
	private static boolean isBefore(int i, int j, byte mode) {

		if ((cars[rankOrder[j]].finished == 1)
				&& (cars[rankOrder[i]].finished == 0))
			return true;

		if ((cars[rankOrder[i]].finished == 1)
				&& (cars[rankOrder[j]].finished == 0))
			return false;

		if ((cars[rankOrder[i]].finished == 1)
				&& (cars[rankOrder[j]].finished == 1)) {
			if (cars[rankOrder[j]].racePosition < cars[rankOrder[i]].racePosition)
				return true;

			return false;
		}

		if (mode == 1) {
			if (cars[rankOrder[i]].totalTime > cars[rankOrder[j]].totalTime)
				return true;

			return false;
		}

		// Track progress is compared by lap, then segment, then index within the segment. On a
		// full tie, the offset between the cars is projected onto car i's direction, and a
		// negative result puts car i behind.
		if (cars[rankOrder[i]].lap < cars[rankOrder[j]].lap)
			return true;

		if (cars[rankOrder[i]].lap > cars[rankOrder[j]].lap)
			return false;

		if (cars[rankOrder[i]].segment < cars[rankOrder[j]].segment)
			return true;

		if (cars[rankOrder[i]].segment > cars[rankOrder[j]].segment)
			return false;

		if (cars[rankOrder[i]].segmentIndex < cars[rankOrder[j]].segmentIndex)
			return true;

		if (cars[rankOrder[i]].segmentIndex > cars[rankOrder[j]].segmentIndex)
			return false;

		float x = cars[rankOrder[i]].transform.matrix[3] - cars[rankOrder[j]].transform.matrix[3];
		float y = cars[rankOrder[i]].transform.matrix[11] - cars[rankOrder[j]].transform.matrix[11];
		float p = cars[rankOrder[i]].dirX * x + cars[rankOrder[i]].dirZ * y;

		if (p < 0)
			return true;

		return false;
	}

	// Depth-sorts the visible cars and adjusts the AI pace around the player
	private static void computeCarOrder() {

		// Each car's depth is its offset from the camera position (matrix elements 3, 7, 11)
		// projected onto the camera axis in elements 2, 6 and 10. Every car's AI phase, target
		// speed, visibility and detail level are reset before the checks below.
		activeCount = 0;

		for (int i = 0; i < carCount; i++) {
			carOrder[(activeCount << 1)] = (int) (camera.matrix.matrix[2]
					* (cars[i].transform.matrix[3] - camera.matrix.matrix[3])
					+ camera.matrix.matrix[6]
					* (cars[i].transform.matrix[7] - camera.matrix.matrix[7]) + camera.matrix.matrix[10]
					* (cars[i].transform.matrix[11] - camera.matrix.matrix[11]));

			cars[i].aiPhase = 9;
			cars[i].targetSpeed = cars[i].maxSpeed;
			cars[i].visible = true;
			cars[i].detailLevel = 0;

			if (cars[i].controlType == 1) {
				// AI detail level by depth: above 1000 or below 100 gives level 2, above 350 gives
				// level 1, otherwise level 0.
				if ((carOrder[(activeCount << 1)] > 1000)
						|| (carOrder[(activeCount << 1)] < 100))
					cars[i].detailLevel = 2;
				else if (carOrder[(activeCount << 1)] > 350)
					cars[i].detailLevel = 1;
			}
			int deltaGap;

			if ((cars[i].controlType == 1)
					&& (cars[playerCarIndex].moveState != 5)) {
				// The gap counts whole segments including laps, so with segmentCount 40, a car on
				// lap 2 segment 3 against a player on lap 1 segment 38 gives 85 - 78 = 7.
				deltaGap = (int) (cars[i].lap
						* segmentCount
						+ cars[i].segment
						- (cars[playerCarIndex].lap
								* segmentCount + cars[playerCarIndex].segment));

				if ((cars[playerCarIndex].raceState == 2)
						&& (cars[playerCarIndex].moveState != 5)) {
					// Once the player is in raceState 2, AI cars more than 3 segments ahead or 2
					// behind, deeper than 6000, or behind the camera are hidden.
					if ((deltaGap > 3) || (deltaGap < -2))
						cars[i].visible = false;
					else if ((carOrder[(activeCount << 1)] > 6000)
							|| (carOrder[(activeCount << 1)] < 0)) {
						cars[i].visible = false;
					}
				}

				if (finishCountdown == 0) {
					// The car just ahead of the player gets phase 10 if hidden. If it is deeper
					// than 3000 it gets phase 11 and slows by 0.001 per unit beyond 3000, down to
					// minSpeed; at depth 4000 that is a drop of 1.0.
					if (cars[i].racePosition == cars[playerCarIndex].racePosition - 1) {
						if (qualifying == 0) {
							if (!cars[i].visible) {
								cars[i].aiPhase = 10;
							} else if (carOrder[(activeCount << 1)] > 3000) {
								cars[i].aiPhase = 11;
								cars[i].targetSpeed -= (carOrder[(activeCount << 1)] - 3000) * 0.001F;

								if (cars[i].targetSpeed < cars[i].minSpeed)
									cars[i].targetSpeed = cars[i].minSpeed;
							}

						}

					} else if (cars[i].racePosition == cars[playerCarIndex].racePosition + 1)
						if (!cars[i].visible) {
							if ((cars[i].isCorner == 0)
									&& (cars[i].crashTimer == 0))
								cars[i].aiPhase = 12;
						} else if (carOrder[(activeCount << 1)] < 200) {
							cars[i].aiPhase = 13;
							cars[i].targetSpeed += (200 - carOrder[(activeCount << 1)]) * 0.1F;
							if (cars[i].targetSpeed > Constants.speedSteps[5])
								cars[i].targetSpeed = Constants.speedSteps[5];
						}
				}
			}
			// The index is written into the current slot for every car, but activeCount advances
			// only for visible cars. A hidden car's slot is therefore reused by the next car.
			carOrder[(activeCount << 1) + 1] = i;

			if (cars[i].visible)
				activeCount += 1;
			else {
				// Hidden cars, and any car linked to them as blocking or blocker, get
				// collisionState 6.
				cars[i].collisionState = 6;
				if (cars[i].blocking != null)
					cars[i].blocking.collisionState = 6;
				if (cars[i].blocker != null) {
					cars[i].blocker.collisionState = 6;
				}
			}
		}

		int k;
		// Sorts the visible pairs by depth, largest first, so cars are ordered from far to near.
		if (activeCount > 1) {
			for (int i = 0; i < activeCount - 1; i++) {
				boolean end = true;

				for (int j = 0; j < activeCount - 1 - i; j++) {
					if (carOrder[(j << 1)] < carOrder[((j + 1) << 1)]) {
						k = carOrder[(j << 1)];
						carOrder[(j << 1)] = carOrder[((j + 1) << 1)];
						carOrder[((j + 1) << 1)] = k;

						k = carOrder[(j << 1) + 1];
						carOrder[(j << 1) + 1] = carOrder[((j + 1) << 1) + 1];
						carOrder[((j + 1) << 1) + 1] = k;

						end = false;
					}
				}

				if (end)
					break;
			}
		}
	}

	/**
	 * Draws the speedometer, position, lap count, current and best lap times, and any lap or gap
	 * display.
	 */
	private void drawHud(Graphics g) {

		drawSpeedometer();

		g.drawImage(hudImages[0], 2, 3, Graphics.TOP | Graphics.LEFT);

		drawDigits(g, cars[cameraTarget].racePosition + 1, 1, 22, 5, (byte) 0);
		drawDigits(g, carCount, 1, 32, 5, (byte) 0);

		// Lap 0, before the first crossing, shows as lap 1, and the lap shown is capped at
		// raceLaps after the finish.
		byte racePos = (cars[cameraTarget].lap == 0 ? (byte) 1
				: cars[cameraTarget].lap);

		if (racePos > raceLaps)
			racePos = raceLaps;

		g.drawImage(hudImages[1], 2, 17, Graphics.TOP | Graphics.LEFT);

		drawDigits(g, racePos, 1, 22, 19, (byte) 0);
		drawDigits(g, raceLaps, 1, 32, 19, (byte) 0);

		g.drawImage(hudImages[2], 126, 3, Graphics.TOP | Graphics.RIGHT);
		drawNumber(g, cars[playerCarIndex].lapTime, 92, 5,
				(byte) 0, (byte) 0);

		int cTime = 0;
		// bestLap stays at Integer.MAX_VALUE until a lap is completed, so the HUD shows zero until
		// then.
		if (cars[playerCarIndex].bestLap != Integer.MAX_VALUE)
			cTime = cars[playerCarIndex].bestLap;

		g.drawImage(hudImages[2], 126, 17, Graphics.TOP | Graphics.RIGHT);
		drawNumber(g, cTime, 92, 19, (byte) 0, (byte) 0);

		drawTimeDisplay();

	}

	/**
	 * Formats milliseconds as minutes, two second digits and tenths. For example, 83456 gives min
	 * 1, secTens 2, secUnits 3 and tenths 4, which prints as "1 ' 23 '' 4".
	 */
	private static String formatTime(int i) {

		byte msec = (byte) (i % 1000 / 100);
		byte min = (byte) (i / 60000);
		byte secTens = (byte) (i % 60000 / 10000);
		byte secUnits = (byte) (i % 60000 % 10000 / 1000);

		return new StringBuffer().append(Integer.toString(min)).append(" ' ")
				.append(Integer.toString(secTens)).append(Integer.toString(secUnits))
				.append(" '' ").append(Integer.toString(msec)).toString();
	}

	private void drawSpeedometer() {

		gameGraphics.drawImage(hudImages[9], 0, 160 - hudImages[9].getHeight(),
				Graphics.TOP | Graphics.LEFT);

		// Before the start the needle picks a new random target between 50 and 150 each time it
		// reaches the old one.
		if (cars[cameraTarget].raceState == 0) {

			if (needleAngle == needleTarget)
				needleTarget = randomUpTo(100) + 50;

		} else {
			// While moving, the needle angle is the current speed bucket's base angle plus the
			// speed's fraction through that bucket times (160 - base). The needle restarts low at
			// each change of bucket.
			float delta = Constants.speedSteps[cars[cameraTarget].speedBucket];
			float percent = cars[cameraTarget].speed;

			if (cars[cameraTarget].speedBucket > 0) {
				delta -= Constants.speedSteps[cars[cameraTarget].speedBucket - 1];
				percent -= Constants.speedSteps[cars[cameraTarget].speedBucket - 1];
			}

			needleTarget = Constants.GEAR_NEEDLE_ANGLES[cars[cameraTarget].speedBucket]
					+ percent * (160 - Constants.GEAR_NEEDLE_ANGLES[cars[cameraTarget].speedBucket]) / delta;
		}

		float vel = needleTarget - needleAngle;

		if (vel < 0.0F)
			vel = -vel;

		int inc = 3;

		// The needle moves toward its target by 10, 6, 3 or 1 degrees per frame depending on how
		// far away it is, easing in near the end.
		if (vel > 30.0F)
			inc = 10;
		else if (vel > 10.0F)
			inc = 6;
		else if (vel < 3.0F)
			inc = 1;

		if (needleTarget > needleAngle)
			needleAngle += inc;
		else if (needleTarget < needleAngle)
			needleAngle -= inc;

		// The needle is drawn from the dial centre (19, 142) with radius 17, rotated by 150
		// degrees from the needle angle.
		float angle = needleAngle + 150.0F;
		double radians = angle * 3.141592653589793 / 180.0;
		int px = (int) (Math.cos(radians) * 17.0) + 19;
		int py = (int) (Math.sin(radians) * 17.0) + 142;

		gameGraphics.setColor(0xFFFF0000);
		gameGraphics.drawLine(19, 142, px, py);

		int kmh = 0;
		if (cars[cameraTarget].raceState != 0)
			kmh = (int) (cars[cameraTarget].speed * 330.0F / Constants.speedSteps[5]);

		drawDigits(gameGraphics, kmh, 3, 31, 149, (byte) 28);
	}

	private void drawTimeDisplay() {
		int b = -1;

		// While timeDisplayTimer runs (frozen during hints), the last lap time is shown. In
		// multi-car races it is then replaced for 30 frames by the gap to the car ahead, then by
		// the gap to the car behind if that car is on the same lap.
		if (timeDisplayTimer != 0) {

			if (hintTimer == 0)
				timeDisplayTimer--;

			b = cars[playerCarIndex].lastLapTime;

			if (Constants.HINT_FLAGS[12] == 0) {
				Constants.HINT_FLAGS[12] = -1;
			}

			byte rank = cars[playerCarIndex].racePosition;

			if ((raceMode != 0) && (qualifying == 0)) {
				if (gapType == 0) {
					gapTime = cars[playerCarIndex].lastLapTime;

					if (timeDisplayTimer == 0) {
						if (rank != 0) {
							if (Constants.HINT_FLAGS[16] == 0)
								Constants.HINT_FLAGS[16] = -1;

							gapTime = cars[playerCarIndex].totalTime - cars[rankOrder[rank - 1]].totalTime;

							if (gapTime < 0)
								gapTime = -gapTime;

							timeDisplayTimer = 30;
							gapType = 1;

						} else if ((rank != carCount - 1)
								&& (cars[playerCarIndex].lap == cars[rankOrder[(rank + 1)]].lap)) {
							if (Constants.HINT_FLAGS[14] == 0) {
								Constants.HINT_FLAGS[14] = -1;
							}
							gapTime = cars[rankOrder[(rank + 1)]].totalTime - cars[playerCarIndex].totalTime;

							if (gapTime < 0)
								gapTime = -gapTime;

							timeDisplayTimer = 30;
							gapType = 2;

						}
					}

				} else if ((gapType == 1) && (timeDisplayTimer == 0)
						&& (rank != carCount - 1)
						&& (cars[playerCarIndex].lap == cars[rankOrder[(rank + 1)]].lap)) {
					if (Constants.HINT_FLAGS[14] == 0) {
						Constants.HINT_FLAGS[14] = -1;
					}
					gapTime = cars[rankOrder[(rank + 1)]].totalTime - cars[playerCarIndex].totalTime;

					if (gapTime < 0) {
						gapTime = -gapTime;
					}
					gapType = 2;

					timeDisplayTimer = 30;
				}

				b = gapTime;
			}
		}

		// The gap to the car ahead is negated so drawNumber shows it with the negative sign image.
		// Drawing twice, one pixel apart with styles 0 and 1, gives a shadowed number.
		if (b != -1) {
			int sign = 0;
			if (gapType == 1) {
				b = -b;
				sign = 1;
			} else if (gapType == 2)
				sign = 1;
			drawNumber(gameGraphics, b, 70, 80, (byte) 0,
					(byte) sign);
			drawNumber(gameGraphics, b, 69, 79, (byte) 1,
					(byte) sign);
		}
	}

	private void readKeys() {
		// Race steering and braking read the live key bitmap, not the buffered key, so holding a
		// key acts every frame.
		keyState = getKeyStates();

		// Right, by d-pad or key 9, takes precedence over left.
		if (((keyState & RIGHT_PRESSED) != RIGHT_PRESSED) && ((keyState & altRightMask) != altRightMask)) {
			if (((keyState & LEFT_PRESSED) != LEFT_PRESSED) && ((keyState & altLeftMask) != altLeftMask)) {
				steerDirection = 0;
			} else if (steerDirection != 2) {
				steerDirection = 2;
			}
		} else if (steerDirection != 1) {
			steerDirection = 1;
		}

		// Only UP held alone counts. Once startCounter reaches startDelay the player launches and
		// loses launchBoost from speed. Pressing earlier builds launchBoost by 4 per frame, up to
		// speedSteps[1].
		if ((keyState == UP_PRESSED) && (cars[playerCarIndex].raceState == 0)) {

			if (startCounter >= startDelay) {
				cars[playerCarIndex].raceState = 1;
				cars[playerCarIndex].speed -= launchBoost;

				// Without start lights (single car or qualifying), AI cars launch together with
				// the player.
				if ((raceMode == 0)
						|| (qualifying == 1)) {
					for (int i = 0; i < carCount; i++)
						if (cars[i].controlType == 1) {
							if (cars[i].raceState == 0) {
								cars[i].raceState = 1;
							}
						}
				}
				pendingMusic = 6;
				steerDirection = 0;
			} else {
				launchBoost += 4;
				if (launchBoost > Constants.speedSteps[1])
					launchBoost = ((byte) (int) Constants.speedSteps[1]);
			}

		}

		// Fire, down, or either extra key brakes and queues music row 1. Releasing clears the
		// brake, except for state 4, which stays until the car's slideTimer reaches
		// Constants.slideFrames.
		if (((keyState & FIRE_PRESSED) != FIRE_PRESSED) && ((keyState & DOWN_PRESSED) != DOWN_PRESSED)
				&& ((keyState & altLeftMask) != altLeftMask)
				&& ((keyState & altRightMask) != altRightMask)) {
			if ((brakeState != 4)
					|| ((brakeState == 4) && (cars[playerCarIndex].slideTimer == Constants.slideFrames))) {
				brakeState = 0;
			}
		} else if (brakeState != 3) {
			brakeState = 3;
			pendingMusic = 2;
			return;
		}
	}

	/**
	 * Restarts the sign when bit 0 of signFlags is set. While the flags equal 2 or 3, it starts
	 * the sign once the player's segmentFraction passes signThreshold.
	 */
	private static void updateSign() {
		if ((signFlags & 1) == 1) {
			signTimer = 0;
			signFlags &= 0xfe;
		}
		if ((signFlags >> 1 == 1) && (signTimer == 0) && (cars[playerCarIndex].segmentFraction > signThreshold)) {
			signTimer = 1;
		}
	}

	private void drawSign(Graphics g) {
		if (finishCountdown != 0)
			return;

		if (signTimer != 0) {
			int color = 0xFF0088FF;
			// Warning signs are red with a green component falling by 10 per frame, so at
			// signTimer 10 the colour is 0xFFFF9B00.
			if (signWarning != 0)
				color = 0xFFFF0000 | ((255 - 10 * signTimer) << 8);

			g.setColor(color);
			g.fillRect(53, 32, 22, 22);

			// SIGN_ICONS holds (hud image, mirror flag) pairs; a flag of 1 draws the icon with
			// transform 2, the Sprite mirror transform.
			byte index = Constants.SIGN_ICONS[(signIndex << 1)];
			int mirror = 0;
			if (Constants.SIGN_ICONS[(signIndex << 1) + 1] == 1)
				mirror = 2;

			g.drawRegion(hudImages[index], 0, 0, hudImages[index].getWidth(),
					hudImages[index].getHeight(), mirror, 64, 32, Graphics.TOP | Graphics.HCENTER);

			if (hintTimer == 0)
				signTimer += 1;
			if (signTimer > 25)
				signTimer = 25;

			// At sign frame 8 the matching hint (slot 6 for normal, slot 8 for warning) is queued
			// if it has not been triggered yet.
			if (signTimer == 8) {
				if (signWarning == 0) {
					if (Constants.HINT_FLAGS[6] == 0)
						Constants.HINT_FLAGS[6] = -1;
				} else if (Constants.HINT_FLAGS[8] == 0)
					Constants.HINT_FLAGS[8] = -1;

			}

		}

	}

	private void drawStartLights() {
		if (startCounter == 0) {
			return;
		}

		// The start counter is frozen while a hint shows, like the rest of the race.
		if (hintTimer == 0)
			startCounter += 1;

		int i;

		if (startCounter == startDelay) {
			for (i = 0; i < carCount; i++) {
				if (cars[i].controlType == 1) {
					if (cars[i].raceState == 0) {
						// At the moment of the start, each waiting AI car gets a launch delay of
						// (6 + randomUpTo(4)) * fps / 18 frames; at 18 fps that is 6 to 10 frames.
						cars[i].launchWait = ((byte) (int) ((6L * fps / 18L) + (randomUpTo(4) * fps / 18L)));
					}
				}
			}

		} else if (startCounter > startDelay) {
			for (i = 0; i < carCount; i++)
				if ((cars[i].controlType == 1)
						&& (cars[i].raceState == 0)) {
					cars[i].launchWait -= 1;
					if (cars[i].launchWait == 0)
						cars[i].raceState = 1;
				}
		}

		// A player who has not launched by three times the delay is started automatically.
		if (startCounter >= startDelay * 3)
			if (cars[playerCarIndex].raceState == 0) {
				cars[playerCarIndex].raceState = 1;
			}

		// The light panel slides in by one pixel per frame for 20 frames. Image 7 shows before the
		// start and image 8 after it, until the player launches.
		short offset = startCounter;

		if (offset > 20)
			offset = 20;

		int x = 128 - offset - hudImages[7].getWidth();

		if (cars[playerCarIndex].raceState == 0) {
			i = 7;

			if (startCounter > startDelay)
				i = 8;

			gameGraphics.drawImage(hudImages[i], x, 52, Graphics.TOP | Graphics.LEFT);
		}

	}

	private void prepareResults() {
		if (raceMode == 0)
			resultTitle = getText(textFile, 21, 0);
		else if (raceMode == 1)
			resultTitle = getText(textFile, 22, 0);
		else {
			if ((resultsPage == 1) || (qualifying != 1))
				resultTitle = getText(textFile, 24, 0);
			else
				resultTitle = getText(textFile, 23, 0);
		}

		newRecord = checkNewBest();

		trackName = getText(textFile, trackIndex, 14);

		playSound(1, 1);
	}

	private void updateResults() {

		keyState = keyState != 0 ? getKeyStates() : 0;

		// In single-car and race modes, confirming returns to the menu. Championship page 0 goes
		// from qualifying to the race (reloading through state 14) or from the race to the points
		// page.
		if ((softKey == -6) || (keyState == FIRE_PRESSED)) {
			if ((raceMode == 0) || (raceMode == 1)) {
				nextState = 1;
			} else if ((raceMode == 2)
					&& (resultsPage == 0)) {
				if (qualifying == 1) {
					qualifying = 0;
					nextState = 14;
				} else {
					nextState = 7;
					resultsPage = 1;
				}
			} else if ((raceMode == 2)
					&& (resultsPage == 1)) {
				int i;

				// After the last track (index 2) the championship ends: progress is cleared and
				// the final standings screen (8) follows. Otherwise the next track's points and
				// wins are saved and its qualifying starts from track select.
				if (trackIndex == 2) {
					trackIndex = 0;
					savedChampionshipTrack = -1;

					saveGameData((byte) 0);

					nextState = 8;
				} else {
					trackIndex += 1;
					savedChampionshipTrack = trackIndex;

					for (i = 0; i < 6; i++) {
						cars[i].storeStandings();
					}

					for (i = 0; i < 6; i++) {
						savedScores[i] = Constants.CHAMPIONSHIP_STANDINGS[(i << 1)];
						savedWins[i] = Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1];
					}

					saveGameData((byte) 0);

					qualifying = 1;
					nextState = 11;
				}
			}
		}

	}

	/**
	 * Page 1 lists cars by points in scoreOrder; page 0 lists them by finish in rankOrder with
	 * total time, or best lap in single-car mode. Rows are at 160 * (30 + 6i) / 100, so 48, 57, 67
	 * and so on, and the player's row blinks every 4 frames.
	 */
	private void drawResults(Graphics g) {

		int y = 20;
		if (resultsPage == 1)
			y += 5;

		drawMenuFrame(g, (byte) y, (byte) -2, (byte) -1);

		drawText(g, resultTitle, 64, 22, Graphics.HCENTER, (byte) 1);
		drawText(g, trackName, 64, 32, Graphics.HCENTER, (byte) 1);

		String r = null, name = null;

		for (int i = 0; i < carCount; i++) {

			byte style = 1;

			if (resultsPage == 1) {

				if ((cars[scoreOrder[i]].controlType == 0)
						&& ((tick / 4) % 2 == 0))
					style = 3;

				r = Integer.toString(cars[scoreOrder[i]].points);
				name = cars[scoreOrder[i]].riderName;

			} else {

				if ((cars[rankOrder[i]].controlType == 0)
						&& ((tick / 4) % 2 == 0))
					style = 3;

				int time = cars[rankOrder[i]].totalTime;

				if (raceMode == 0)
					time = cars[rankOrder[i]].bestLap;

				r = formatTime(time);
				name = cars[rankOrder[i]].riderName;

			}

			// On blink frames a new record replaces the player's row with the record label and
			// best lap.
			if ((newRecord) && ((tick / 4) % 2 == 0)
					&& (cars[rankOrder[i]].controlType == 0)) {
				drawText(g,
						new StringBuffer().append(getText(textFile, 31, 0))
								.append(formatTime(cars[rankOrder[i]].bestLap))
								.toString(), 64, (160 * (30 + i * 6)) / 100, Graphics.HCENTER,
						style);
			} else {
				drawText(g, name, 25, (160 * (30 + i * 6)) / 100, Graphics.LEFT, style);
				drawText(g, r, 102, (160 * (30 + i * 6)) / 100, Graphics.RIGHT, style);
			}
		}

	}

	/**
	 * Only six-car and championship race laps can set a record. A record overwrites that track's
	 * best lap and is saved at once.
	 */
	private boolean checkNewBest() {
		boolean result = false;

		if ((((raceMode == 2)
				&& (qualifying == 0))
				|| (raceMode == 1))
				&& (cars[playerCarIndex].bestLap < bestLapTimes[trackIndex])) {
			result = true;
			bestLapTimes[trackIndex] = cars[playerCarIndex].bestLap;
			saveGameData((byte) 0);
		}
		return result;
	}

	private void playSound(int index, int loops) {

		// index selects both soundFiles and players, which are parallel. A negative loops argument
		// is passed as 0, and startSound turns 0 into endless looping.
		if (soundFiles[index] == null)
			return;

		playVolume = soundVolume;
		startSound(index, loops < 0 ? 0 : loops);

		try {
			currentPlayer = players[currentSound];
		} catch (Exception e) {
		}

	}

	private static void stopSound() {
		currentPlayer = null;
		stopCurrentSound();
	}

	/**
	 * Starts a queued music row, or follows the current row when its player has stopped.
	 */
	private void playSequence() {

		if (raceMusicOn && (soundVolume != 0) && (paused == 0)) {

			// Once the player has finished, only the brake row (pendingMusic 2) is accepted. Rows
			// 3 and 4 restart even when already playing; other rows restart only when they differ
			// from the current one.
			if ((pendingMusic != 0)
					&& ((pendingMusic == 2) || (cars[playerCarIndex].finished != 1))) {
				if ((musicRow != pendingMusic - 1)
						|| (pendingMusic == 5) || (pendingMusic == 4)) {
					musicRow = ((byte) (pendingMusic - 1));
					pendingMusic = 0;
					musicColumn = 0;
					playTrackSound(musicRow, musicColumn);
				}

				pendingMusic = 0;
				return;
			}

			// A Player in state 300, PREFETCHED, has stopped, so the next entry of the row is
			// played. Looping entries (musicLoops 20) are not followed.
			if ((currentPlayer != null) && (currentPlayer.getState() == 300)
					&& (musicLoops == 1)) {
				playTrackSound(musicRow, musicColumn);
			}
		}
	}

	private void playTrackSound(int row, int col) {
		if (soundVolume != 0) {
			// A negative sequence entry plays soundIds of its absolute value looping 20 times; an
			// entry of -3, for example, plays player 7 twenty times.
			int k = Constants.MUSIC_SEQUENCES[row][col];
			musicLoops = 1;
			if (k < 0) {
				k *= -1;
				musicLoops = 20;
			}

			playSound(soundIds[k], musicLoops);

			// musicColumn always points one past the entry just played; callers that want a replay
			// step it back first.
			musicColumn++;
		}
	}

	/**
	 * While music row 1 plays and the player's subState is 0, row 2 is queued on a straight
	 * without a crash, or in a corner once segment passes cornerAhead.
	 */
	private static void updateBrakeCue() {
		if ((soundVolume != 0) && (paused == 0)
				&& (cars[playerCarIndex].subState == 0) && (musicRow == 1)) {
			if ((cars[playerCarIndex].isCorner == 0)
					&& (cars[playerCarIndex].crashTimer == 0)) {
				pendingMusic = 3;
			} else if ((cars[playerCarIndex].isCorner != 0)
					&& (cars[playerCarIndex].segment > cars[playerCarIndex].cornerAhead))
				pendingMusic = 3;
		}
	}

	public static void vibrate(int time) {

		if (vibrationOn == 1) {
			Display.getDisplay(MainClass.midlet).vibrate(time);
		}

	}

	// Text files: groups separated by '|', each line ended by CR LF
	private static String getText(String file, int line, int section) {
		// A section can hold at most 150 lines during parsing.
		String lines[] = new String[150];

		int lineStart = 0;
		int k = 0;
		int lineCount = 0;
		boolean done = false;

		byte[] record;

		int hash = file.hashCode();

		// Reparsing happens only when the file name's hash differs from the cached one, so
		// alternating between /lang.txt and textFile reparses on each switch.
		if (hash != textHash) {
			if ((record = readResource(file)) != null) {
				String text = new String(record);
				textTable = null;

				System.gc();

				int count = 0;
				for (k = 0; k < record.length; k++)
					if (record[k] == '|')
						count++;
				textTable = new String[count + 1][];

				count = 0;
				k = 0;
				done = false;
				while (!done) {
					// A section ends at '|' or at the last character. Lines are cut at '\r', and k
					// is stepped past the following '\n'.
					if ((k >= text.length() - 1) || (text.charAt(k) == '|')) {
						textTable[count] = new String[lineCount];
						while (--lineCount >= 0) {
							textTable[count][lineCount] = lines[lineCount];
						}
						count++;
						lineCount = 0;
						lineStart = k + 1;
						if (k >= text.length() - 1)
							done = true;
					} else if (text.charAt(k) == '\n') {
					} else if (text.charAt(k) == '\r') {
						lines[lineCount] = text.substring(lineStart, k);
						k++;
						lineStart = k + 1;
						lineCount++;
					}
					k++;
				}
			}
			textHash = hash;
		}
		// A line or section outside the table yields "".
		if ((section < textTable.length) && (line < textTable[section].length))
			return textTable[section][line];
		return "";
	}

	/**
	 * Marks each of the six languages available or not by probing its text file. A stored language
	 * of -1 is replaced by the first /lang.txt code that prefixes microedition.locale, and
	 * languageChosen is set to 0 so the language menu appears first.
	 */
	private void initLanguage() {
		byte savedLanguage = language;
		languageAvailable = new byte[6];
		languageCount = 0;
		language = 0;

		while (language < 6) {
			languageAvailable[language] = 1;
			tryLanguage();
			if (languageAvailable[language] == 1)
				languageCount++;
			language++;
		}

		language = savedLanguage;

		if (language < 0) {
			String locale;
			if ((locale = System.getProperty("microedition.locale")) == null) {
				language = 0;
			} else {
				String code = getText("/lang.txt", 0, 0);
				language = 0;
				// language is incremented before its code is fetched, so each test compares the
				// locale with the code of the current language index.
				for (; (language < 6) && (!locale.startsWith(code)); code = getText("/lang.txt", language, 0)) {
					language++;
				}
				languageChosen = 0;
			}
			if (language >= 6) {
				language = 0;
			}
		} else {
			languageChosen = 1;
		}
	}

	/**
	 * Builds "/text_" + code + ".txt" from section 0 of /lang.txt. If opening the file fails, the
	 * language is marked unavailable.
	 */
	private void tryLanguage() {
		try {
			textFile = new StringBuffer().append("/text_")
					.append(getText("/lang.txt", language, 0)).append(".txt").toString();
			getClass().getResourceAsStream(textFile).close();
		} catch (Exception e) {
			languageAvailable[language] = 0;
		}
	}

	private void updateHelpAndAbout() {
		// The right soft key returns to the main menu. On the help screen, down and up scroll by
		// 16 pixels within -scrollMin and scrollMax.
		if (softKeyPressed == 2) {
			nextState = 1;
			menuId = 0;
			softKey = 0;
			tick = 0;
		} else {
			if (state == 9) {
				readMenuKeys();

				if (keyState == KEY_NUM8) {
					scrollY = Math.max(scrollY - 16, -scrollMin);
					return;
				}
				if (keyState == KEY_NUM2) {
					scrollY = Math.min(scrollY + 16, scrollMax);
					return;
				}
				repaintNeeded = false;
			}
		}
	}

	/**
	 * Draws the shared menu screen: background, title bar with line title of section 0, a
	 * translucent 115x120 panel, and the soft-key bars.
	 */
	private void drawMenuFrame(Graphics g, byte title, byte leftKey, byte rightKey) {

		if (backgroundImage == null)
			backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");

		ImageUtil.drawImage(g, backgroundImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);

		drawBar(g, 64, 2, 128 + (menuImages[0].getWidth() << 1), Graphics.TOP | Graphics.HCENTER, (byte) 1);

		drawText(g, getText(textFile, title, 0), 64, 2, Graphics.HCENTER, (byte) 2);

		ImageUtil.fillAlphaRect(g, 0xCC000000, 6, 16, 115, 120);

		g.setColor(0xffffff);

		g.drawRect(6, 16, 115, 120);

		drawMenuBars(g, leftKey, rightKey, 0);

	}

	/**
	 * For each soft key, -1 draws nothing, -2 draws an icon, and any other value is a text line in
	 * section. Labels are cached in leftSoftLabel and rightSoftLabel, which only changeState
	 * clears.
	 */
	private void drawMenuBars(Graphics g, int leftKey, int rightKey, int section) {

		int indexL = 4;
		int indexR = 4;

		int halfWidth = (menuImages[4].getWidth() >> 1);
		int halfHeight = (menuImages[4].getHeight() >> 1);

		if (softKeyPressed == 1)
			indexL = 10;
		else if (softKeyPressed == 2)
			indexR = 11;

		if ((state != 9) && (state != 13) && (state != 1)) {
			g.setColor(0x000000);
			g.fillRect(0, 160 - menuImages[4].getHeight(), 128,
					menuImages[4].getHeight());
			g.setColor(0x335555);
			g.fillRect(0, 161 - menuImages[4].getHeight(), 128,
					menuImages[4].getHeight());
		}

		if (leftKey == -2) {

			// In the options menu the left icon is shown only on rows 3 and 4, the only rows the
			// left key activates there.
			if ((state != 1) || (menuTransition != 0) || (menuId != 1)
					|| ((menuCursor > 2) && (menuCursor < 5))) {
				ImageUtil.drawImage(g, menuImages[indexL], 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);
				ImageUtil.drawImage(g, menuImages[5], halfWidth, 160 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
			}
		} else if (leftKey != -1) {
			ImageUtil.drawImage(g, menuImages[indexL], 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);
			if (leftSoftLabel == null) {
				leftSoftLabel = getText(textFile, (byte) leftKey, (byte) section);
			}

			drawText(g, leftSoftLabel, halfWidth, 160 - halfHeight - (Constants.SMALL_FONT_CELL[1] >> 1), Graphics.HCENTER, (byte) 1);
		}

		if (rightKey == -2) {

			ImageUtil.drawImage(g, menuImages[indexR], 128, 160, Graphics.BOTTOM | Graphics.RIGHT, 0);

			// The right-key icon uses image 7 on the main menu and image 6 elsewhere.
			if ((state == 1) && (menuId == 0)) {
				ImageUtil.drawImage(g, menuImages[7], 128 - halfWidth, 160 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
			} else {
				ImageUtil.drawImage(g, menuImages[6], 128 - halfWidth, 160 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
			}

		} else if (rightKey != -1) {
			ImageUtil.drawImage(g, menuImages[indexR], 128, 160, Graphics.BOTTOM | Graphics.RIGHT, 0);
			if (rightSoftLabel == null) {
				rightSoftLabel = getText(textFile, (byte) rightKey, (byte) section);
			}

			drawText(g, rightSoftLabel, 128 - halfWidth, 160 - halfHeight - (Constants.SMALL_FONT_CELL[1] >> 1), Graphics.HCENTER, (byte) 1);
		}

	}

	/**
	 * Draws a bar w pixels wide from two cap images (menuImages[1 + col]) and middle tiles
	 * (menuImages[col]); index 1 selects the highlighted set at offset 8. The left cap passes 2 as
	 * the last argument, the right cap 0.
	 */
	private static void drawBar(Graphics g, int x, int y, int w, int anchor,
			byte index) {

		int h = menuImages[0].getWidth();
		int sub = (w - (h << 1));

		int col = 0;

		if (index == 1)
			col = 8;

		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			x -= w;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			x -= w / 2;

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			y -= menuImages[0].getHeight() >> 1;
		else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			y -= menuImages[0].getHeight();

		ImageUtil.drawImage(g, menuImages[1 + col], x, y, Graphics.TOP | Graphics.LEFT, 2);

		x += h;
		// Leftover pixels are filled first, one pixel step per tile drawn, then whole tiles
		// follow. With w = 96 and a tile width of 8, sub = 80 gives no leftover and 10 tiles.
		for (int i = 0; i < sub % h; i++) {
			ImageUtil.drawImage(g, menuImages[col], x, y, Graphics.TOP | Graphics.LEFT, 0);
			x++;
		}

		for (int i = 0; i < sub / h; i++) {
			ImageUtil.drawImage(g, menuImages[col], x, y, Graphics.TOP | Graphics.LEFT, 0);
			x += h;
		}

		ImageUtil.drawImage(g, menuImages[1 + col], x, y, Graphics.TOP | Graphics.LEFT, 0);

	}

	/**
	 * Draws text from bitmap fonts. Types 0 and 2 are large, 1 and 3 small, and 2 and 3 are the
	 * highlighted sheets. RIGHT and HCENTER anchors shift x by the width from measureText.
	 */
	private void drawText(Graphics g, String text, int x, int y, int anchor,
			byte type) {
		short[] chars = new short[text.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (short) text.charAt(i);
		}
		int width = measureText(chars, type);
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= width / 2;
		}
		for (int i = 0; i < chars.length; i++) {
			if ((x > -10) || (x < 128)) {
				short index;
				// Characters above 126 map through CHAR_MAP[c - 161] % 256; printable ASCII maps
				// to c - 32. The sheet is laid out in columns of 8 glyphs, so 'A' (65) becomes
				// glyph 33 at column 4, row 1.
				if (chars[i] > 126) {
					index = (short) (Constants.CHAR_MAP[(chars[i] - 161)] % 256);
				} else {
					index = (short) (chars[i] - 32);
				}
				if (type == 0) {
					g.drawRegion(fontLarge, index / 8 * Constants.LARGE_FONT_CELL[0], index % 8
							* Constants.LARGE_FONT_CELL[1], Constants.LARGE_FONT_CELL[0],
							Constants.LARGE_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
					x += Constants.LARGE_FONT_WIDTHS[index];
				} else if (type == 1) {
					g.drawRegion(fontSmall, index / 8 * Constants.SMALL_FONT_CELL[0], index % 8
							* Constants.SMALL_FONT_CELL[1], Constants.SMALL_FONT_CELL[0],
							Constants.SMALL_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
					x += Constants.SMALL_FONT_WIDTHS[index];
				} else if (type == 2) {
					g.drawRegion(fontLargeHighlight, index / 8 * Constants.LARGE_FONT_CELL[0], index % 8
							* Constants.LARGE_FONT_CELL[1], Constants.LARGE_FONT_CELL[0],
							Constants.LARGE_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
					x += Constants.LARGE_FONT_WIDTHS[index];
				} else if (type == 3) {
					g.drawRegion(fontSmallHighlight, index / 8 * Constants.SMALL_FONT_CELL[0], index % 8
							* Constants.SMALL_FONT_CELL[1], Constants.SMALL_FONT_CELL[0],
							Constants.SMALL_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
					x += Constants.SMALL_FONT_WIDTHS[index];
				}
			}
		}
	}

	/**
	 * Sums glyph widths with the same character mapping as drawText, so anchoring matches what is
	 * drawn.
	 */
	private static int measureText(short[] chars, byte type) {
		int w = 0;
		for (short c : chars) {
			short index;
			if (c > 126) {
				index = (short) (Constants.CHAR_MAP[(c - 161)] % 256);
			} else {
				index = (short) (c - 32);
			}
			if ((type == 0) || (type == 2)) {
				w += Constants.LARGE_FONT_WIDTHS[index];
			} else if ((type == 1) || (type == 3)) {
				w += Constants.SMALL_FONT_WIDTHS[index];
			}
		}
		return w;
	}

	private int measureString(String text, byte fontType) {
		short[] chars = new short[text.length()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (short) text.charAt(i);
		}
		return measureText(chars, fontType);
	}

	/**
	 * Loads every help line from section 2 and sets the scroll range. scrollY starts at its
	 * maximum of 19, the top of the text.
	 */
	private void setupHelp() {
		int len = 0;
		for (int i = 0; i < Constants.HELP_SECTION_SIZES.length; i++) {
			len += Constants.HELP_SECTION_SIZES[i];
		}

		texts = new String[len];

		for (int i = 0; i < texts.length; i++) {
			texts[i] = getText(textFile, (byte) i, 2);
		}

		scrollMax = 19;
		scrollY = 19;

		scrollMin = ((short) ((len - (160 - scrollY) / len) * Constants.SMALL_FONT_CELL[1] + 1));
	}

	private void drawHelp(Graphics g) {

		drawMenuFrame(g, (byte) 4, (byte) -1, (byte) -2);

		// The clip keeps scrolled lines inside the panel and is restored to the full screen
		// afterwards.
		g.setClip(6, 16, 115, 120);

		int y = scrollY;
		int base = 0;

		for (int i = 0; i < Constants.HELP_SECTION_SIZES.length; i++) {
			for (int j = 0; j < Constants.HELP_SECTION_SIZES[i]; j++) {
				boolean visible = (y >= 16) && (y <= 144);
				// Lines containing '$' take no space. Each help section is followed by one blank
				// line.
				if (texts[base + j].indexOf('$') == -1) { // lines containing $ are not shown
					if (visible)
						drawText(g, texts[base + j], 64, y, Graphics.HCENTER, (byte) 1);
					y += Constants.SMALL_FONT_CELL[1] + 1;
				}
			}
			base += Constants.HELP_SECTION_SIZES[i];
			y += Constants.SMALL_FONT_CELL[1] + 1;
		}
		g.setClip(0, 0, 128, 160);

		// Up and down arrows appear only while there is more text to scroll in that direction.
		if (scrollY > -scrollMin)
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[1],
					Constants.ARROW_Y[2], Graphics.TOP | Graphics.LEFT, 3);
		if (scrollY < scrollMax)
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[1],
					Constants.ARROW_Y[0], Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * Opens menu m with a slide-in animation, keeping the cursor when cursor is 127. It builds the
	 * enabled flags and moves the cursor to the first enabled item. Opening the main menu also
	 * starts the menu music.
	 */
	private void openMenu(byte m, byte cursor) {

		if (cursor != 127) {
			menuCursor = cursor;
		}

		menuTransition = 1;
		menuX = 64;
		menuY = -5;
		menuId = m;
		softKeyPressed = 0;
		volumePreviewPlayed = false;

		menuEnabled = new byte[Constants.MENU_SIZES[menuId]];

		for (int i = 0; i < menuEnabled.length; i++)
			menuEnabled[i] = 1;

		if (menuId != 1) {
			if (menuId == 0) {

				// A missing or empty MoreGames or ClubGames property reads as " " and is treated
				// as "off", hiding main-menu item 4 or 5.
				if (moreGamesMode == null) {

					moreGamesMode = getAppProperty("MoreGames");

					if (moreGamesMode.equals(" "))
						moreGamesMode = "off";
				}

				if (moreGamesMode.compareTo("off") == 0) {
					menuEnabled[4] = 0;
				}

				if (clubGamesMode == null) {
					clubGamesMode = getAppProperty("ClubGames");
					if (clubGamesMode.equals(" ")) {
						clubGamesMode = "off";
					}
				}

				if (clubGamesMode.compareTo("off") == 0) {
					menuEnabled[5] = 0;
				}

			}
		}

		for (; menuEnabled[menuCursor] == 0; menuCursor = ((byte) ((menuCursor + 1) % Constants.MENU_SIZES[menuId])))
			;

		menuVisibleCount = Constants.MENU_SIZES[menuId];
		if (menuId == 2) {
			menuVisibleCount = languageCount;
		} else {
			menuVisibleCount = 0;
			for (int i = 0; i < menuEnabled.length; i++) {
				if (menuEnabled[i] == 1) {
					menuVisibleCount += 1;
				}
			}
			if (menuId == 0) {
				playSound(2, 1);
			}
		}
		// menuHalfCount is half the visible count, rounded up; 7 items gives 4.
		menuHalfCount = menuVisibleCount;
		if (menuHalfCount % 2 != 0) {
			menuHalfCount += 1;
		}
		menuHalfCount >>= 1;

		backgroundImage = null;

	}

	/**
	 * Turns the live key bitmap into a single key code per press. Priority runs right, left, up,
	 * down, fire, and nothing more is reported until every key is released. Fire acts as the left
	 * soft key.
	 */
	private void readMenuKeys() {
		int keys = getKeyStates();

		keyState = 0;

		if (((keys & RIGHT_PRESSED) == RIGHT_PRESSED) && (keyLatched == false)) {
			keyState = KEY_NUM6;
			keyLatched = true;
		} else if (((keys & LEFT_PRESSED) == LEFT_PRESSED) && (keyLatched == false)) {
			keyState = KEY_NUM4;
			keyLatched = true;
		} else if (((keys & UP_PRESSED) == UP_PRESSED) && (keyLatched == false)) {
			keyState = KEY_NUM2;
			keyLatched = true;
		} else if (((keys & DOWN_PRESSED) == DOWN_PRESSED)
				&& (keyLatched == false)) {
			keyState = KEY_NUM8;
			keyLatched = true;
		} else if (((keys & FIRE_PRESSED) == FIRE_PRESSED)
				&& (keyLatched == false)) {
			stopSound();
			softKey = -6;
			softKeyPressed = 1;
			keyLatched = true;
		} else if (keys == 0)
			if (keyLatched != false)
				keyLatched = false;
	}

	private void updateMenu() {
		readMenuKeys();

		// Idle frames skip drawing, except every 8th frame on the main menu, where cycleText may
		// change a label.
		if ((menuTransition == 0) && (keyState == 0)
				&& ((menuId != 0) || (tick % 8 != 0))) {
			repaintNeeded = false;
		}

		if (menuTransition == 1) {
			// The list slides in by 30 pixels per frame from -5 and stops after 145. Blinking
			// lasts 4 frames, then the list slides out 48 pixels per frame until menuX passes -128
			// and the item is activated.
			menuY += 30;
			if (menuY > 120)
				menuTransition = 0;
		} else if (menuTransition == 3) {
			menuX -= 48;

			if (menuX < -128)
				activateMenuItem();
		} else if (menuTransition == 2) {
			blinkCounter -= 1;
			if (blinkCounter == 0)
				menuTransition = 3;
		} else {
			if (softKeyPressed != 0) {
				// Back works only once a language has been chosen. Select works on every menu
				// except options rows 0-2 and 5, which are changed with left and right instead.
				if ((softKeyPressed == 2) && (languageChosen == 1)) {
					menuTransition = 3;
				} else if ((softKeyPressed == 1)
						&& ((menuId != 1) || (menuCursor == 3) || (menuCursor == 4))) {
					menuTransition = 2;
					blinkCounter = 4;
				} else {
					softKeyPressed = 0;
				}
				softKey = 0;
				return;
			}
			if (keyState == KEY_NUM2) {
				// Up and down wrap around the item count and skip disabled items, or unavailable
				// languages in menu 2.
				menuCursor = ((byte) ((menuCursor + Constants.MENU_SIZES[menuId] - 1) % Constants.MENU_SIZES[menuId]));

				if (menuId == 2) {
					for (; languageAvailable[menuCursor] == 0; menuCursor = ((byte) ((menuCursor + Constants.MENU_SIZES[menuId] - 1) % Constants.MENU_SIZES[menuId])))
						;
				} else {
					for (; menuEnabled[menuCursor] == 0; menuCursor = ((byte) ((menuCursor + Constants.MENU_SIZES[menuId] - 1) % Constants.MENU_SIZES[menuId])))
						;
				}
				keyState = 0;
			} else if (keyState == KEY_NUM8) {
				menuCursor = ((byte) ((menuCursor + 1) % Constants.MENU_SIZES[menuId]));

				if (menuId == 2) {
					for (; languageAvailable[menuCursor] == 0; menuCursor = ((byte) ((menuCursor + 1) % Constants.MENU_SIZES[menuId])))
						;
				} else {
					for (; menuEnabled[menuCursor] == 0; menuCursor = ((byte) ((menuCursor + 1) % Constants.MENU_SIZES[menuId])))
						;
				}
				keyState = 0;
			} else if (((keyState == KEY_NUM4) || (keyState == KEY_NUM6))
					&& (menuId == 1) && ((menuCursor <= 2) || (menuCursor >= 5))) {
				// Left and right change an options value: vibration toggles with a 500 ms buzz,
				// volume runs 0-5, tips toggle, and laps run 3-9.
				if (menuCursor == 0) {
					vibrationOn = ((byte) (~vibrationOn & 1));
					vibrate(500);
				} else if (menuCursor == 1) {
					volumePreviewPlayed = false;
					if (keyState == KEY_NUM4)
						soundVolume = ((byte) Math.max(0, soundVolume - 1));
					else if (keyState == KEY_NUM6)
						soundVolume = ((byte) Math.min(5, soundVolume + 1));
				} else if (menuCursor == 2) {
					tipsEnabled = ((byte) (~tipsEnabled & 1));

					for (int j = 0; j < 9; j++) {
						// Turning tips on sets every hint to 0 (not yet triggered); turning them
						// off sets every hint to 1 (shown).
						Constants.HINT_FLAGS[j << 1] = ((byte) (1 - tipsEnabled));
					}

				} else if (menuCursor == 5) {
					if (keyState == KEY_NUM4)
						lapCount = ((byte) Math.max(3, lapCount - 1));
					else if (keyState == KEY_NUM6)
						lapCount = ((byte) Math.min(9, lapCount + 1));

				}

				keyState = 0;

			} else if ((menuTransition == 0) && (menuId == 1)
					&& (menuCursor == 1) && (!volumePreviewPlayed)
					&& (System.currentTimeMillis() - lastKeyRelease > 300L)) {

				volumePreviewPlayed = true;
				playSound(0, 1);
			}

		}

	}

	/**
	 * Acts on the chosen item after the slide-out. Menu 0 is the main menu, 1 the options, 2 the
	 * languages, 3 the game mode, and 4 the choice between continuing and restarting a
	 * championship.
	 */
	private void activateMenuItem() {

		if (menuId == 0) {

			if (softKeyPressed == 2) {
				nextState = 12;
				dialogType = 3;
			} else if (menuCursor == 0) {
				openMenu((byte) 3, Constants.MENU_DEFAULT_CURSOR[3]);
			} else if (menuCursor == 1) {
				openMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
			} else if (menuCursor == 2) {
				nextState = 9;
			} else if (menuCursor == 3) {
				nextState = 10;
			} else if (menuCursor == 4) {
				nextState = 13;
				moreGamesType = 0;
			} else if (menuCursor == 5) {
				nextState = 13;
				moreGamesType = 1;
			} else if (menuCursor == 6) {
				nextState = 12;
				dialogType = 3;
			}
		} else if (menuId == 1) {

			// Leaving options by back, or from a value row, saves the settings.
			if ((softKeyPressed == 2) || (menuCursor <= 2)) {

				openMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);

				saveGameData((byte) 0);
			}

			if (menuCursor == 3) {
				openMenu((byte) 2, Constants.MENU_DEFAULT_CURSOR[2]);
			} else if (menuCursor == 4) {
				nextState = 12;
				dialogType = 1;
			}

		} else if (menuId == 2) {
			if (softKeyPressed == 1) {
				// Choosing a language reloads all menu texts. On first start it then opens the
				// main menu; otherwise it returns to the options.
				language = menuCursor;
				tryLanguage();

				saveGameData((byte) 0);

				texts = null;
				int count = 2;
				for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
					count += Constants.MENU_SIZES[i];
				}
				texts = new String[count];
				for (byte i = 0; i < texts.length; i++) {
					texts[i] = getText(textFile, i, 1);
				}

				if (languageChosen == 0) {
					languageChosen = 1;
					openMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
				} else
					openMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
			} else if ((softKeyPressed == 2) && (languageChosen == 1)) {
				openMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
			}
		} else if (menuId == 3) {
			qualifying = 0;
			if (softKeyPressed == 2) {
				openMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
			} else {
				if (menuCursor == 0) {
					raceMode = 0;
					nextState = 11;
				} else if (menuCursor == 1) {
					raceMode = 1;
					nextState = 11;
				} else if (menuCursor == 2) {
					// With no saved championship a new one starts at track 0 in qualifying with
					// cleared standings; otherwise the continue-or-restart menu opens.
					if (savedChampionshipTrack == -1) {
						savedChampionshipTrack = 0;
						trackIndex = 0;
						raceMode = 2;
						qualifying = 1;
						for (int i = 0; i < 6; i++) {
							Constants.CHAMPIONSHIP_STANDINGS[(i << 1)] = 0;
							Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = 0;
						}
						saveGameData((byte) 0);
						nextState = 11;
					} else {
						openMenu((byte) 4, Constants.MENU_DEFAULT_CURSOR[4]);
					}
				}
			}
		} else if (menuId == 4) {
			if (softKeyPressed == 2) {
				openMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
			} else if (menuCursor == 0) {
				// Continuing restores the saved points and wins into CHAMPIONSHIP_STANDINGS and
				// resumes qualifying at the saved track. Restarting clears them and asks for
				// confirmation in dialog 4.
				raceMode = 2;
				qualifying = 1;
				trackIndex = savedChampionshipTrack;

				for (int i = 0; i < 6; i++) {
					Constants.CHAMPIONSHIP_STANDINGS[i << 1] = savedScores[i];
					Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = ((byte) savedWins[i]);
				}
				nextState = 11;
			} else if (menuCursor == 1) {
				raceMode = 2;

				qualifying = 1;

				for (int i = 0; i < 6; i++) {
					Constants.CHAMPIONSHIP_STANDINGS[(i << 1)] = 0;
					Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = 0;
				}
				saveGameData((byte) 0);

				nextState = 12;
				dialogType = 4;
			}
		}
		softKeyPressed = 0;
	}

	// Entries may hold several variants separated by '/', shown in turn
	private String cycleText(int index) {
		String text = texts[index];
		String[] parts = new String[10];
		int start = 0;
		int count = 0;
		boolean last = false;
		do {
			if (text.indexOf("/", start) != -1) {
				parts[count] = text.substring(start, text.indexOf("/", start));
				start = text.indexOf("/", start) + 1;
			} else {
				parts[count] = text.substring(start, text.length());
				last = true;
			}
			count++;
		} while ((count < parts.length) && !last);
		// The variant changes every 8 ticks; for "A/B" at tick 20, 20 / 8 % 2 is 0, so "A" shows.
		return parts[tick / 8 % count];
	}

	private void drawMenuList(Graphics g) {
		if (backgroundImage == null)
			backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");

		ImageUtil.drawImage(g, backgroundImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);

		// first is the offset of this menu's labels in texts; total is the offset of the two value
		// words after all labels.
		int first = 0;
		int total = 0;
		for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
			total += Constants.MENU_SIZES[i];
			if (i < menuId)
				first += Constants.MENU_SIZES[i];
		}

		int slot = menuVisibleCount - 1;
		for (int item = Constants.MENU_SIZES[menuId] - 1; item >= 0; item--) {
			String label = cycleText(first + item);
			int font = 0;
			int barStyle = 0;
			// Items are laid out bottom-up, one slot per enabled item, at 160 * (45 + (slot -
			// half) * 8) / 100. With 7 items, slot 6 sits at 97 and slot 0 at 20. menuY caps y so
			// the items drop in from the top.
			int y = Math.min(160 * (45 + (slot - menuHalfCount) * 8) / 100, menuY);

			if (menuEnabled[item] != 0) {
				if (menuId == 1) {
					if (item == 0) {
						label = new StringBuffer().append(label).append(": ")
								.append(texts[total + vibrationOn]).toString();
					} else if (item == 1) {
						label = new StringBuffer().append(label).append(": ")
								.append(Integer.toString(soundVolume)).toString();
					} else if (item == 2) {
						label = new StringBuffer().append(label).append(": ")
								.append(texts[total + tipsEnabled]).toString();
					} else if (item == 5) {
						label = new StringBuffer().append(label).append(": ")
								.append(Integer.toString(lapCount)).toString();
					}
					if ((menuTransition == 0) && (menuCursor == item)
							&& ((menuCursor <= 2) || (menuCursor >= 5))) {
						label = new StringBuffer().append("< ").append(label)
								.append(" >").toString();
					}
				} else if ((menuId == 2) && (languageAvailable[item] == 0)) {
					continue;
				}

				// The selected item gets a blue strip and highlighted bar and font, except while
				// sliding; during the blink it shows on odd counts only.
				if ((menuTransition != 1) && (menuTransition != 3) && (item == menuCursor)
						&& ((menuTransition != 2) || (blinkCounter % 2 != 0))) {
					font = 2;
					barStyle = 1;
					ImageUtil.fillAlphaRect(g, 0x880000FF, 0, y - 1, 128,
							menuImages[0].getHeight() + 2);
				}

				drawBar(g, menuX, y, 96, Graphics.TOP | Graphics.HCENTER, (byte) barStyle);
				drawText(g, label, menuX - 40, y, Graphics.LEFT, (byte) font);
				slot--;
			}
		}

		ImageUtil.drawImage(g, menuImages[2], Constants.ARROW_X[1], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 0);
		ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[1], Constants.ARROW_Y[0], Graphics.TOP | Graphics.LEFT, 0);
		ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[1], Constants.ARROW_Y[2], Graphics.TOP | Graphics.LEFT, 3);

		// Side arrows show only on options rows whose values change with left and right.
		if ((menuId == 1) && ((menuCursor <= 2) || (menuCursor >= 5))) {
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[0], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 6);
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[2], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 5);
		}

		if ((menuId == 2) && (languageChosen != 1)) {
			drawMenuBars(g, -2, -1, 0);
			return;
		}
		drawMenuBars(g, -2, -2, 0);
	}

	/**
	 * The first-start loading screen does its only work on the last step, creating all sound
	 * players. The other steps just count down so the bar advances.
	 */
	private void updateLoading() {
		if (loadStep == 1) {
			soundIds = new int[8];
			for (int i = 0; i < 8; i++) {
				soundIds[i] = 4 + i;
			}
			soundFiles = new String[] { "/soundtest.mid", "/record.mid", "/menu.mid",
					"/Navegacion.amr", "/salidaShort.amr", "/Acelerones.amr",
					"/aceleraOne.amr", "/Bucle_Agudo.amr", "/frena.amr",
					"/rectaLow.amr", "/DerrapeShort.amr", "/ChoqueShort.amr" };
			loadSoundPlayers(soundFiles);
		}
		loadStep--;
	}

	private void drawLoading(Graphics g) {
		if (tick == 0) {
			// The cover is drawn once on the first frame and released. Later frames only add to
			// the red bar, since the canvas buffer keeps what was drawn.
			ImageUtil.drawImage(g, coverImage, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
			coverImage = null;
			System.gc();
			drawText(g, getText(textFile, 3, 0), 2, 147, Graphics.LEFT, (byte) 2);
		}
		g.setColor(0xFFFF0000);
		// Bar width is LOADING_BAR_SIZE[0] / loadSteps * steps done, with integer division first;
		// with 5 steps and loadStep 3 it is two fifths.
		g.fillRect(measureString(getText(textFile, 3, 0), (byte) 0) + 9, 150,
				Constants.LOADING_BAR_SIZE[0] / loadSteps * (loadSteps - loadStep),
				Constants.LOADING_BAR_SIZE[1]);
	}

	private void updateDialog() {
		// Left (-6) answers yes and right (-7) no. Dialog 0 asks about sound at start (yes
		// restores volume 3 if it was 0), 1 resets best laps, 2 opens a link, 3 quits, and 4
		// confirms a new championship.
		if (softKey == -6) {
			if (dialogType == 0) {
				if (soundVolume == 0) {
					soundVolume = 3;
					saveGameData((byte) 0);
				}
				nextState = 2;
			} else if (dialogType == 1) {
				for (int i = 0; i < 3; i++) {
					bestLapTimes[i] = Constants.DEFAULT_BEST_TIMES[i];
				}
				nextState = 127;
				saveGameData((byte) 0);
			} else if (dialogType == 2) {
				openMoreGames();
			} else if (dialogType == 3) {
				MainClass.quit();
			} else if (dialogType == 4) {
				nextState = 11;
				savedChampionshipTrack = 0;
				trackIndex = 0;
			}
			softKey = 0;
			return;
		}
		if (softKey == -7) {
			if (dialogType == 0) {
				soundVolume = 0;
				nextState = 2;
			} else if (dialogType == 1) {
				nextState = 127;
			} else if (dialogType == 2) {
				nextState = 13;
			} else if (dialogType == 3) {
				nextState = 127;
			} else if (dialogType == 4) {
				nextState = 1;
			}
			saveGameData((byte) 0);
			softKey = 0;
		}
	}

	private void drawDialog(Graphics g) {

		ImageUtil.drawImage(g, backgroundImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);

		ImageUtil.fillAlphaRect(g, 0xCC000000, 19, 32, 89, 80);
		g.setColor(0xffffff);
		g.drawRect(19, 32, 89, 80);

		for (int i = 0; i < texts.length; i++) {
			drawText(g, texts[i], 64, (160 * (35 + 5 * i)) / 100, Graphics.HCENTER, (byte) 1);
		}

		drawMenuBars(g, 1, 2, 0);
	}

	/**
	 * Picks the club URL or the current promo page's URL property. It opens it through
	 * platformRequest and quits, unless the property is unset (" ").
	 */
	private void openMoreGames() {
		try {
			String result = null;
			if (moreGamesType == 1) {
				result = getAppProperty("ClubGames_URL");
			} else if (promoIndex < Constants.PROMO_LINE_COUNTS.length - 1) {
				result = getAppProperty("MoreGames_URL" + (promoIndex + 1));
			} else {
				result = getAppProperty("MoreGames_URLT");
			}

			if (!result.equals(" ")) {
				((MIDlet) MainClass.midlet).platformRequest(result);
				MainClass.quit();
			}
		} catch (Exception e1) {
		}
	}

	private void updateMoreGames() {
		readMenuKeys();
		// Left and right page through the promos. Select asks to open a link only in "wap" mode;
		// back returns to the main menu.
		if ((keyState == KEY_NUM4) && (promoIndex > 0) && (moreGamesType == 0)) {
			promoIndex -= 1;
			keyState = 0;
		} else if ((keyState == KEY_NUM6) && (promoIndex < Constants.PROMO_LINE_COUNTS.length - 1)
				&& (moreGamesType == 0)) {
			promoIndex += 1;
			keyState = 0;
		} else if (softKey == -6) {
			if (((moreGamesType == 0) && (moreGamesMode.compareTo("wap") == 0))
					|| ((moreGamesType == 1) && (clubGamesMode.compareTo("wap") == 0))) {
				nextState = 12;
				dialogType = 2;
			}

			softKey = 0;
		} else if (softKey == -7) {
			nextState = 1;
			menuId = 0;
			softKey = 0;
		} else
			repaintNeeded = false;
	}

	private void drawMoreGames(Graphics g) {
		int mod = -1;
		int index = 12;
		if (moreGamesType == 1) {
			index = 19;
		}
		if (((moreGamesType == 0)
				&& (moreGamesMode.compareTo("wap") == 0))
				|| ((moreGamesType == 1) && (clubGamesMode
						.compareTo("wap") == 0))) {
			mod = -2;
		}

		drawMenuFrame(g, (byte) index, (byte) mod, (byte) -2);
		int y = 22;

		if (moreGamesType == 0) {
			for (byte i = 0; i < Constants.PROMO_LINE_COUNTS[promoIndex]; i++) {

				String line = getText(textFile, i, (byte) (9 + promoIndex));

				// The last line of each promo page except the final one is shown only in "wap"
				// mode.
				if ((moreGamesMode.compareTo("wap") == 0)
						|| (promoIndex >= Constants.PROMO_LINE_COUNTS.length - 1)
						|| (i != Constants.PROMO_LINE_COUNTS[promoIndex] - 1)) {
					if (line.indexOf('$') == -1) { // a line containing $ marks the promo image
						drawText(g, line, 64, y, Graphics.HCENTER, (byte) 1);
						y += Constants.SMALL_FONT_CELL[1] + 1;
					} else {
						ImageUtil.drawImage(g, promoImages[promoIndex], 64, y,
								Graphics.TOP | Graphics.HCENTER, 0);
						y += promoImages[promoIndex].getHeight() + Constants.SMALL_FONT_CELL[1]
								+ 1;
					}
				}
			}
		} else if (moreGamesType == 1) {
			for (byte i = 0; i < 7; i++) {
				drawText(g, getText(textFile, i, 13), 64, y, Graphics.HCENTER, (byte) 1);
				y += Constants.SMALL_FONT_CELL[1] + 1;
			}
		}

		if ((moreGamesType == 0) && (promoIndex > 0)) {
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[0],
					Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 6);
		}

		if ((moreGamesType == 0) && (promoIndex < Constants.PROMO_LINE_COUNTS.length - 1)) {
			ImageUtil.drawImage(g, menuImages[3], Constants.ARROW_X[2],
					Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 5);
		}
	}

	/**
	 * Returns the JAD property, or " " when it is missing or empty, so callers test for " "
	 * instead of null.
	 */
	private static String getAppProperty(final String p) {

		String temp = " ";
		String r = ((MIDlet) (MainClass.midlet)).getAppProperty(p);

		if (r != null) {
			if (r.length() != 0) {
				temp = r;
			}
		}

		return temp;
	}

	private void updateBackToMenu() {

		readMenuKeys();

		if (softKey == -6) {
			nextState = 1;
			softKey = 0;
		}

	}

	private void drawRaceStandings(Graphics g) {
		drawMenuFrame(g, (byte) 26, (byte) -2, (byte) -1);

		int place;
		// place is the player's index in scoreOrder, or carCount if no car has controlType 0.
		for (place = 0; (place < carCount) && (cars[scoreOrder[place]].controlType != 0); place++) {
		}

		int style = 1;
		drawText(g, texts[5], 64, 96, Graphics.HCENTER, (byte) 1);
		drawText(g, texts[6], 64, 104, Graphics.HCENTER, (byte) 1);
		if (place > 0) {
			drawText(g, texts[7], 64, 112, Graphics.HCENTER, (byte) 1);
		}
		// The title and champion lines blink every 2 frames, and the champion lines only when the
		// player came first.
		if ((place == 0) && (tick / 2 % 2 == 0)) {
			style = 3;
		}
		drawText(g, texts[1], 64, 56, Graphics.HCENTER, (byte) style);
		drawText(g, texts[2], 64, 64, Graphics.HCENTER, (byte) style);
		drawText(g,
				new StringBuffer().append(texts[3]).append(texts[4]).append(" ")
						.append(Integer.toString(place + 1)).toString(),
				64, 72, Graphics.HCENTER, (byte) style);
		if (tick / 2 % 2 == 0) {
			style = 3;
		}
		drawText(g, texts[0], 64, 32, Graphics.HCENTER, (byte) style);
	}

	private void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);

		int x1;
		// Over the first 6 frames titleImages[1] slides in from the left to x 8 and titleImages[0]
		// from the right to x 31. The three splash text lines appear after frame 6.
		if ((x1 = -titleImages[1].getWidth() + (titleImages[1].getWidth() + 8) * tick / 6) > 8) {
			x1 = 8;
		}
		ImageUtil.drawImage(g, titleImages[1], x1, 32, Graphics.TOP | Graphics.LEFT, 0);

		int x2;
		if ((x2 = 128 - tick * 97 / 6) < 31) {
			x2 = 31;
		}
		ImageUtil.drawImage(g, titleImages[0], x2, 41, Graphics.TOP | Graphics.LEFT, 0);

		if ((tick > 6) && (tick <= 12)) {
			ImageUtil.fillAlphaRect(g, 0xffffff | (((6 - tick) * 255 / 6) << 24), 0, 0, 128, 160);
		}
		if (tick > 6) {
			for (byte i = 0; i < 3; i++) {
				drawText(g, getText(textFile, i, 3), 64,
						160 - Constants.LARGE_FONT_CELL[1] * (3 - i), Graphics.BASELINE | Graphics.HCENTER, (byte) 1);
			}
		}
	}

	private void drawAboutInfo(Graphics g) {

		drawMenuFrame(g, (byte) 8, (byte) -1, (byte) -2);

		drawText(g, getAppProperty("MIDlet-Name"), 64, 32, Graphics.HCENTER, (byte) 1);
		drawText(g, getAppProperty("MIDlet-Version"), 64, 40, Graphics.HCENTER, (byte) 1);

		drawText(g, getText(textFile, 9, 0), 64, 56, Graphics.HCENTER, (byte) 1);
		drawText(g, getAppProperty("MIDlet-Vendor"), 64, 64, Graphics.HCENTER, (byte) 1);

		drawText(g, getText(textFile, 10, 0), 64, 80, Graphics.HCENTER, (byte) 1);
		drawText(g, getText(textFile, 11, 0), 64, 88, Graphics.HCENTER, (byte) 1);

		String support = getAppProperty("Support");

		if (!support.equals(" ")) {
			drawText(g, support, 64, 112, Graphics.HCENTER, (byte) 1);
		}

	}

	private void updateTrackSelect() {

		readMenuKeys();

		// Up and down choose among the three tracks except in championships, where the track is
		// fixed. Select loads the race and back returns to the menu.
		if ((keyState == KEY_NUM2) && (raceMode != 2)) {
			trackIndex = ((byte) ((trackIndex + 3 - 1) % 3));
			return;
		}
		if ((keyState == KEY_NUM8) && (raceMode != 2)) {
			trackIndex = ((byte) ((trackIndex + 1) % 3));
			return;
		}

		if (softKey == -6) {
			nextState = 14;
			softKey = 0;
		} else if (softKey == -7) {
			nextState = 1;
			softKey = 0;
		} else {
			repaintNeeded = false;
		}
	}

	private void drawTrackSelect(Graphics g) {

		ImageUtil.drawImage(g, backgroundImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT, 0);

		drawBar(g, 64, 3, 120, Graphics.HCENTER, (byte) 1);

		if (raceMode != 2) {
			drawText(g, texts[0], 15, 3, Graphics.LEFT, (byte) 2);
		} else {
			drawText(g,
					new StringBuffer().append(texts[1]).append(" ")
							.append(Integer.toString(trackIndex + 1)).toString(), 15,
					3, Graphics.LEFT, (byte) 2);
		}

		for (int i = 0; i < 3; i++) {

			int font1 = 0, font2 = 0, font3 = 1, colorBase = 0x7799BB;

			int imgIndex = 0;
			if (i == trackIndex) {
				font1 = 1;
				font2 = 2;
				font3 = 3;
				colorBase = 0xFFCC00;

				imgIndex = 3;
			}

			g.setColor(colorBase);
			// Track rows start at (156 + 206i) * 160 / 1000, which is 24, 57 and 90. The selected
			// track uses the gold frame, highlighted fonts and the selected thumbnail.
			g.fillRect(3, (156 + 206 * i) * 160 / 1000,
					circuitImages[0].getWidth() + 2, circuitImages[0].getHeight() + 2);

			ImageUtil.drawImage(g, circuitImages[imgIndex + i], 4,
					(156 + 206 * i) * 160 / 1000 + 1, Graphics.TOP | Graphics.LEFT, 0);

			drawBar(g, 46, (156 + 206 * i) * 160 / 1000, 76, Graphics.TOP | Graphics.LEFT,
					(byte) font1);
			drawText(g, texts[4 + i], 54, (156 + 206 * i) * 160 / 1000, Graphics.TOP | Graphics.LEFT,
					(byte) font2);
			drawText(g,
					new StringBuffer().append(texts[2]).append(" ")
							.append(Integer.toString(Constants.TRACK_LENGTHS[i])).append(" m.")
							.toString(), 52, (160 * (237 + i * 206)) / 1000, Graphics.LEFT,
					(byte) font3);
			drawText(g,
					new StringBuffer().append(texts[3]).append(" ")
							.append(formatTime(bestLapTimes[i])).toString(), 52, (160 * (294 + i * 206)) / 1000, Graphics.LEFT,
					(byte) font3);
		}

		drawMenuBars(g, -2, -2, 0);

	}

	private void updatePause() {
		// During a race any soft key pauses. While paused, a soft key applies the highlighted
		// option: 1 leaves for the main menu behind a closing wipe; 0 resumes and replays the
		// interrupted music entry.
		if (paused == 0) {
			if (softKey != 0) {
				stopSound();
				paused = -1;
				pauseOption = 0;
				softKeyPressed = 0;
			}
		} else {
			readMenuKeys();

			if (softKey != 0) {
				if (pauseOption == 1) {
					setWipe((byte) 1, (byte) 0);
					nextState = 1;
					menuId = 0;
					paused = 0;
				} else if (pauseOption == 0) {
					paused = 0;
					if ((hintTimer == 0) && (musicColumn != 0)) {
						musicColumn = ((byte) (musicColumn - 1));
						playTrackSound(musicRow, musicColumn);
					}
				}
			} else if ((keyState == KEY_NUM2) && (paused != 0)
					&& (pauseOption != 0)) {
				pauseOption = 0;
				keyState = 0;
			} else if ((keyState == KEY_NUM8) && (paused != 0)
					&& (pauseOption != 1)) {
				pauseOption = 1;
				keyState = 0;
			} else {
				repaintNeeded = false;
			}
		}
		softKey = 0;
	}

	private void drawHint(Graphics g) {
		int y = 32;
		g.setColor(0);
		// The box height is lines * (small cell height + 1) + 8. The lines come from text section
		// hintIndex / 2 + 17.
		g.fillRect(0, 32, 128,
				Constants.HINT_FLAGS[hintIndex + 1] * (Constants.SMALL_FONT_CELL[1] + 1) + 8);
		g.setColor(0xFF404040);
		g.fillRect(0, 33, 128,
				Constants.HINT_FLAGS[hintIndex + 1] * (Constants.SMALL_FONT_CELL[1] + 1) + 6);
		y += 3;
		for (int i = 0; i < Constants.HINT_FLAGS[hintIndex + 1]; i++) {
			drawText(g, getText(textFile, (byte) i, (byte) (hintIndex / 2 + 17)), 64, y, Graphics.HCENTER, (byte) 1);
			y += Constants.SMALL_FONT_CELL[1] + 1;
		}
	}

	// Picks the next pending hint (flag -1) and marks it as shown
	private boolean takePendingHint() {
		// With flag values 0, -1 and 1, the AND of the nine hint slots is nonzero only when no
		// hint is still 0. It is taken before the chosen hint is set to 1.
		allHintsShown = Constants.HINT_FLAGS[0];
		for (int i = 0; i < 18; i += 2) {
			allHintsShown &= Constants.HINT_FLAGS[i];
		}
		for (int i = 0; i < 18; i += 2) {
			if (Constants.HINT_FLAGS[i] == -1) {
				hintIndex = (byte) i;
				Constants.HINT_FLAGS[i] = 1;
				stopSound();
				return true;
			}
		}
		return false;
	}

	private void drawPauseMenu(Graphics g) {
		if (paused != 0) {
			ImageUtil.fillAlphaRect(g, Integer.MIN_VALUE, 0, 0, 128, 160);

			int i = 1 - pauseOption;

			drawBar(g, 64, (160 * (30 + i * 10)) / 100, 96, Graphics.TOP | Graphics.HCENTER,
					(byte) 0);
			drawText(g, getText(textFile, (byte) (18 - 11 * i), 0), 25, (160 * (30 + i * 10)) / 100, Graphics.LEFT,
					(byte) 0);

			ImageUtil.fillAlphaRect(g, 0x880000FF, 0, (160 * (30 + pauseOption * 10)) / 100 - 1,
					128, menuImages[0].getHeight() + 2);

			drawBar(g, 64, (160 * (30 + pauseOption * 10)) / 100, 96, Graphics.TOP | Graphics.HCENTER,
					(byte) 1);
			drawText(g, getText(textFile, (byte) (18 - 11 * pauseOption), 0), 25,
					(160 * (30 + pauseOption * 10)) / 100, Graphics.LEFT, (byte) 2);
		}
	}

	/**
	 * Runs on the event thread and only records input; run copies it into the frame under the same
	 * lock.
	 */
	public final synchronized void keyPressed(int i) {

		if ((i == -6) || (i == -5))
			softKeyPressed = 1;
		else if (i == -7) {
			softKeyPressed = 2;
		}

		// Soft keys are ignored while a menu animation runs.
		if ((state == 1) && (menuTransition != 0))
			softKeyPressed = 0;

		// The -5 key is a steering-free action (KEY_NUM5) in a running race and a left soft key
		// everywhere else. Keys 1, 3 and 5 also map to KEY_NUM5.
		if (i == -5) {
			if ((state == 4) && (paused == 0)) {
				pendingKey = KEY_NUM5;
				return;
			}
			pendingSoftKey = -6;
		} else {
			if ((i == -6) || (i == -7)) {
				pendingSoftKey = (byte) i;
				return;
			}
			if ((getGameAction(i) == UP) || (i == '2')) {
				pendingKey = KEY_NUM2;
			} else if ((getGameAction(i) == DOWN) || (i == '8')) {
				pendingKey = KEY_NUM8;
			} else if ((getGameAction(i) == LEFT) || (i == '4')) {
				pendingKey = KEY_NUM4;
			} else if ((getGameAction(i) == RIGHT) || (i == '6')) {
				pendingKey = KEY_NUM6;
			} else if ((i == '1') || (i == '3') || (i == '5')) {
				pendingKey = KEY_NUM5;
			} else
				pendingKey = (byte) i;
		}
	}

	public final synchronized void keyReleased(int i) {

		// Key releases in the options menu set the time used to delay the volume preview.
		if ((state == 1) && (menuId == 1)) {
			lastKeyRelease = System.currentTimeMillis();
		}
	}

	public final void hideNotify() {
		// When the canvas is hidden during a race, the race pauses with its first option selected
		// and the sound stops.
		if (state == 4) {
			stopSound();
			paused = -1;
			pauseOption = 0;
		}
	}

	/**
	 * Starts a wipe of 14-pixel columns using row index of WIPE_PATTERNS. The wipe is drawn only
	 * by renderRace, and state changes wait until wipeStep returns to 0.
	 */
	public static void setWipe(byte mode, byte index) {

		wipeWidth = 14;
		wipeLimit = wipeWidth;
		wipeStep = 5;

		wipeMode = mode;
		wipePattern = index;
	}

	// Column wipe: mode 0 opens the screen, otherwise it closes it
	private static void drawWipe(Graphics g) {
		short a = 0;
		short b = 0;

		if (wipeStep == 0)
			return;

		g.setColor(0x000000);

		if (wipeMode == 0) {

			b = 0;
			a = wipeStep;

			if (a > wipeLimit) {
				b = ((short) (wipeStep - wipeLimit));
				a = ((short) wipeLimit);
			}

			for (int i = 0; i < 10; i++) {

				// Ten columns sit at 128 * (pattern % 10) / 10, 12.8 pixels apart, so the 14-pixel
				// columns overlap.
				int x = 128 * (Constants.WIPE_PATTERNS[wipePattern][i] % 10) / 10;

				// When opening, columns uncover in pattern order. At wipeStep 5, column 0 is 9
				// pixels wide and column 5 onward are full. The wipe ends after the frame where
				// the uncovered count b reaches 50, at wipeStep 65.
				if (i >= b) {
					int f = a - (i - b);
					if (f >= 0)
						g.fillRect(x + (f >> 1), 0, wipeWidth - f, 160);
					else {
						g.fillRect(x, 0, wipeWidth, 160);
					}
				}
			}
			wipeStep += 5;
			if (b >= 50)
				wipeStep = 0;
		} else {
			b = 0;
			a = wipeStep;

			if (a > wipeLimit) {
				b = ((short) (wipeStep - wipeLimit));
				a = ((short) wipeLimit);
			}

			for (int i = 0; i < 10; i++) {
				int x = 128 * (Constants.WIPE_PATTERNS[wipePattern][i] % 10) / 10;

				// When closing, covered columns grow centred to full width, one after another. The
				// wipe ends once b reaches 10, after the frame drawn at wipeStep 25.
				if (i < b) {
					g.fillRect(x, 0, wipeWidth, 160);
				} else {
					int f = a - (i - b);
					if (f >= 0) {
						f = wipeLimit - f;
						g.fillRect(x + (f >> 1), 0, wipeWidth - f, 160);
					}
				}

			}

			wipeStep += 5;
			if (b >= 10)
				wipeStep = 0;
		}
	}

	// Draws a time as m:ss.t, optionally with a +/- sign
	private void drawNumber(Graphics g, int value, int x, int y,
			byte style, byte withSign) {
		// digitImages 0-13 are digits, two separators and two sign images; 14-27 are the same in
		// the second style; 28-37 are the speedometer digits.
		int index = 0;

		if (style == 1)
			index = 14;

		int posx = x;

		if (withSign == 1) {
			if (value > 0) {
				ImageUtil.drawImage(g, digitImages[(index + 12)], posx,
						y, Graphics.TOP | Graphics.LEFT, 0);
				posx += digitImages[index + 12].getWidth() + 3;
			} else if (value < 0) {
				ImageUtil.drawImage(g, digitImages[(index + 13)], posx,
						y, Graphics.TOP | Graphics.LEFT, 0);
				posx += digitImages[index + 13].getWidth() + 3;
				value = -value;
			}

		}

		// Shows minutes with one digit, seconds with two and tenths with one; 83456 ms gives 1, 23
		// and 4.
		byte msec = (byte) (value % 1000 / 100);
		byte min = (byte) (value / 60000);
		byte sec = (byte) (value % 60000 / 1000);

		drawDigits(g, min, 1, posx, y, (byte) index);

		posx += digitImages[0].getWidth() + 1;

		ImageUtil.drawImage(g, digitImages[(10 + index)], posx, y, Graphics.TOP | Graphics.LEFT, 0);

		posx += digitImages[10].getWidth() + 1;

		drawDigits(g, sec, 2, posx, y, (byte) index);

		posx += ((digitImages[0].getWidth() + 1) << 1) + 1;
		ImageUtil.drawImage(g, digitImages[(11 + index)], posx, y, Graphics.TOP | Graphics.LEFT, 0);

		posx += digitImages[11].getWidth() + 1;

		drawDigits(g, msec, 1, posx, y, (byte) index);

	}

	/**
	 * Draws num as exactly d digits with leading zeros; num 7 with d 3 draws 0, 0, 7.
	 */
	private static void drawDigits(Graphics g, int num, int d, int x, int y,
			byte index) {
		int m = 1;
		int digit = 0;
		for (int i = 0; i < d - 1; i++) {
			m *= 10;
		}
		int px = x;
		for (int i = 0; i < d - 1; i++) {
			digit = (num / m);
			g.drawImage(digitImages[index + digit], px, y, Graphics.TOP | Graphics.LEFT);
			num %= m;
			m /= 10;
			px += digitImages[index].getWidth() + 2 - 1;
		}
		g.drawImage(digitImages[index + num], px, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Called with loadStep 9 down to 1, so the camera and renderer exist before figures and
	 * textures load into the renderer. Step 5 creates digitImages before steps 4 and 3 fill its
	 * later slots.
	 */
	private void loadResources() {

		System.gc();

		switch (loadStep) {
		case 1:
			renderer.loadTextures("/TexNames.txt", (short) 8, (short) -1);
			break;

		case 2:
			circuitPieces = renderer.loadFigures("/piezas_circuitos.bin", (short) 85,
					(short) 0, (short) -1);
			break;

		case 3: {
			Image strip[] = imageUtil.loadImageStrip("/nums_marcador.bin",
					(short) 10, (short) 14, Constants.DIGIT_PALETTES, Constants.HUD_TRANSPARENT);

			for (int i = 0; i < strip.length; i++) {
				digitImages[28 + i] = strip[i];
			}

			break;
		}
		case 4: {
			Image strip[] = imageUtil.loadImageStrip("/nums_marcador.bin", (short) 14,
					(short) 0, Constants.DIGIT_OUTLINE_PALETTES, Constants.HUD_TRANSPARENT);

			for (int i = 0; i < strip.length; i++) {
				digitImages[14 + i] = strip[i];
			}
			break;
		}
		case 5: {

			digitImages = new Image[14 + 24];

			Image strip[] = imageUtil.loadImageStrip("/nums_marcador.bin", (short) 14,
					(short) 0, Constants.DIGIT_PALETTES, Constants.HUD_TRANSPARENT);
			for (int i = 0; i < strip.length; i++) {
				digitImages[i] = strip[i];
			}

			break;
		}
		case 6:

			renderer.loadFigures("/motos.bin", (short) 20, (short) 0, (short) -1);

			break;

		case 7:

			loadHudImages();

			break;

		case 8:

			renderer = new BattleRenderer();

			break;

		case 9:

			backgroundImage = null;
			camera = new Camera();
			camera.initialize(120, 200, 10.0F, 500, 1, 6000);
			break;

		default:
			break;
		}

		System.gc();

	}

	/**
	 * Drops the camera, renderer and HUD images so their memory can be collected between races.
	 */
	private void releaseResources() {

		System.gc();

		camera = null;
		renderer = null;

		System.gc();

		hudImages = null;
		digitImages = null;

		System.gc();

	}

	/**
	 * Maps value from a 0..divisor range to 0..multiplier; volume 3 of 5 becomes level 60.
	 */
	private static int scale(int value, int divisor, int multiplier) {
		return value * multiplier / divisor;
	}

	private static void markTime() {

		timerStart = System.currentTimeMillis();
	}

	private static boolean timeElapsed(int time) {
		// True once at least time milliseconds have passed since markTime.
		int i = time - (int) (System.currentTimeMillis() - timerStart);

		if (i <= 0)
			return true;
		return false;
	}

	private static void sleep(int time) {

		try {
			// A zero or negative time is raised to 1 ms, so the loop still yields every frame.
			Thread.sleep((time < 1 ? 1L : time));
		} catch (Exception localException) {
		}
	}

	/**
	 * Opens the resource twice: the first pass counts its bytes, the second fills an array of
	 * exactly that size. Any failure returns null.
	 */
	private static byte[] readResource(String resourcePath) {

		System.gc();

		byte[] resourceData = null;
		InputStream is = new Object().getClass().getResourceAsStream(
				resourcePath);
		byte[] buffer = new byte[1024];

		try {
			int len = 0;
			int total = 0;
			while ((len = is.read(buffer, 0, buffer.length)) > 0) {
				total += len;
			}

			is.close();
			System.gc();
			resourceData = new byte[total];
			is = new Object().getClass().getResourceAsStream(resourcePath);

			int offset = is.read(resourceData, 0, resourceData.length);
			// read may return fewer bytes than asked for, so reading continues until the array is
			// full.
			while (offset < resourceData.length) {
				offset += is.read(resourceData, offset, resourceData.length
						- offset);
			}

			is.close();
		} catch (Exception e) {
			return null;
		}
		System.gc();
		return resourceData;
	}

	private static void loadSoundPlayers(String[] files) {
		players = new Player[files.length];
		for (int i = 0; i < files.length; i++) {
			// Players keep soundFiles indices. A player that fails to load stays null, and
			// starting it later is caught in startSound.
			players[i] = createPlayer(files[i]);
		}
	}

	private static Player createPlayer(String file) {
		Player player = null;
		try {
			// The content type comes from the extension, audio/amr or audio/midi. Realizing and
			// prefetching up front keeps later starts quick.
			player = Manager.createPlayer(instance.getClass()
					.getResourceAsStream(file),
					new StringBuffer().append("audio/")
							.append(file.endsWith("amr") ? "amr" : "midi").toString());
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}

	private static void startSound(int index, int loopCount) {
		stopCurrentSound();
		if (playVolume != 0) {
			// A loop count below 1 becomes -1, which MMAPI plays endlessly. Nothing starts when
			// playVolume is 0, so currentSound stays -1.
			if (loopCount < 1) {
				loopCount = -1;
			}
			try {
				players[index].setLoopCount(loopCount);
				VolumeControl volumeControl = (VolumeControl) players[index]
						.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(scale(playVolume, 5, 100));
				}
				players[index].start();
			} catch (Exception e) {
				return;
			}
			currentSound = index;
		}
	}

	private static void stopCurrentSound() {
		// Stops the last started player, if any, and marks that no sound is playing.
		if (currentSound != -1) {
			try {
				players[currentSound].stop();
			} catch (Exception e) {
			}
			currentSound = -1;
		}
	}

}
