/*
 * Drives a racing game on a 208 by 208 pixel canvas from one thread: run loads settings, fonts and
 * texts, then loops forever, copying the key input that keyPressed stored under the object lock,
 * calling update and render, flushing and sleeping. A byte state picks the update and draw handler
 * for each screen, and setState swaps screens, dropping per-screen images and, except when leaving
 * the loading state, the race resources. Handlers request a change through nextState, which update
 * applies only once any wipe from startTransition has finished. During a race, updateRace moves
 * the cars, ranks them, follows the player with the camera, counts down the finish and queues
 * music cues. Settings, best times and saved standings live in one record-store record written by
 * saveData and read back by loadData.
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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game data sits in static fields shared by the loop thread and the key callbacks.
 * keyPressed and render are synchronized on this object, and run copies the input fields inside a
 * block synchronized on it. As a PlayerListener, playerUpdate restarts endlessly looping music
 * when the audio device becomes available again.
 */
public final class GameView extends GameCanvas implements Runnable, Constants, PlayerListener {
  public static ImageUtil images;
  public static RecordStore hiScoreStore;
  /**
   * Stored as an int holding 0 or 1. It is flipped on the options page and checked by vibrate
   * before the display buzzes.
   */
  public static int vibrationOn;
  /**
   * Volume step from 0 to 5, saved with the settings. startMusic turns it into a 0 to 100 level
   * through scaleValue, so 3 becomes 60, and 0 keeps all music silent.
   */
  public static int soundVolume;
  public static byte tipsEnabled;
  /**
   * Race length from the options page, kept within 3 to 9 there. startRace copies it into laps,
   * except for the one-lap qualifying race of mode 2.
   */
  public static byte lapCount;
  /**
   * This is -1 when no mode 2 series is in progress. Otherwise it is the trackIndex at which a
   * saved series resumes. updateResults and activateMenuItem write it, and saveData stores it.
   */
  public static byte savedChampionshipTrack;
  /**
   * Best lap per track in milliseconds, which is how formatTime reads it, with one entry per
   * trackIndex 0 to 2. It is seeded from DEFAULT_BEST_TIMES on first launch and after the
   * best-time reset dialog.
   */
  public static int[] bestTimes;
  /**
   * Copies of the six CHAMPIONSHIP_STANDINGS point values, with the six win counts in savedWins,
   * kept so that saveData can store a series between sessions.
   */
  public static int[] savedScores;
  public static int[] savedWins;
  public String[] musicFiles;
  public static Random random;
  public static Graphics screenGraphics;
  /**
   * Nineteen palette blocks read from /paletas.bin by loadData.
   */
  public static byte[][] palettes;
  /**
   * introTimer counts the remaining loading steps down to 0. introTotal keeps the start value so
   * that drawIntro can size the progress bar.
   */
  private byte introTimer;
  private byte introTotal;
  public static Image[] titleImages;
  public static Image[] circuitImages;
  public static String leftSoftLabel;
  public static String rightSoftLabel;
  private Image backgroundImage;
  private Image coverImage;
  public static Image[] menuSprites;
  /**
   * Cached values of the MoreGames and ClubGames application properties. A missing property
   * becomes "off", which disables the menu item, and the value "wap" enables the link dialog.
   */
  private String moreGamesUrl = null;
  private String clubGamesUrl = null;
  private int promoIndex = 0;
  private Image[] promoImages = null;
  /**
   * This is non-zero while a hint message is shown. It freezes startCounter, signTimer and
   * timeDisplayTimer.
   */
  public static byte hintTimer = 0;
  public static byte hintIndex;
  public static byte allHintsShown;
  private int menuX;
  private int menuY;
  private byte menuSelected;
  /**
   * Menu animation phase. In phase 1 the items slide down into place, and in phase 0 the menu
   * waits for input. Phase 2 blinks the confirmed item for animCounter frames. Phase 3 slides the
   * list off to the left and then calls activateMenuItem.
   */
  private byte menuState;
  private byte menuPage;
  private String[] texts;
  private byte animCounter;
  private int visibleCount;
  private int scrollCount;
  /**
   * One flag per item of the current menu page, rebuilt by enterMenu. An item with flag 0 is
   * skipped by the cursor and not drawn.
   */
  private byte[] itemEnabled = null;
  /**
   * pendingKey is this frame's copy of keyAction, the soft-key code that keyPressed stores. That
   * code is -6 or -7, or -6 for code -5 outside a running race.
   */
  private byte pendingKey;
  private byte keyAction;
  /**
   * This is 1 after a confirm press (code -6 or -5) and 2 after code -7. It stays set until a
   * handler, enterMenu or setState clears it.
   */
  private byte pendingAction;
  /**
   * Set when readMenuKeys reports a press and cleared only once no key at all is held, so each
   * press yields one menu step however long it lasts.
   */
  private boolean keyHeld;
  private int scrollY;
  private int scrollMax;
  private byte dialogType;
  private byte moreGamesType;
  private short scrollLimit;
  /**
   * Wipe state shared by startTransition and drawTransition. Style 0 opens the screen and any
   * other style closes it. transitionTimer grows by 5 per call and is 0 when no wipe runs.
   */
  private static byte transitionStyle;
  private static short transitionTimer;
  private static byte transitionWidth;
  private static byte transitionSpan;
  private static byte transitionSlot;
  public static Image[] numberImages;
  /**
   * This is 0 while the race runs and -1 while the pause menu shows. hideNotify and
   * updatePauseMenu set it.
   */
  public static byte pauseState;
  public static byte pauseSelection;
  /**
   * Non-zero while the race is finishing. finishRace counts it down and settles the results when
   * it reaches 1.
   */
  public static short finishCountdown;
  public static byte laps;
  public static byte trackIndex;
  private String titleLine;
  private boolean newRecord;
  public static Camera camera;
  public static byte playerIndex;
  public static BattleRenderer renderer;
  private int fpsFrames;
  private long fpsStart;
  private long fps;
  private byte frameSkip;
  /**
   * keyPressed writes keyCode, and it is moved into keyStates at the start of each frame. Several
   * handlers then overwrite keyStates with getKeyStates bits or with the digit codes from
   * readMenuKeys, so its meaning depends on the state.
   */
  private int keyStates;
  private int keyCode;
  /**
   * Key-state bits for the game actions of keys 7 and 9, built in loadData. readRaceKeys uses them
   * as extra steering and braking keys.
   */
  public static int altLeftMask;
  public static int altRightMask;
  public static byte steerDirection;
  public static byte brakeState;
  private long startTime;
  private long frameStart;
  /**
   * Frames since the last setState, advanced by update only when the game is not paused. Blink and
   * cycling effects divide it by 2, 4 or 8.
   */
  public static int frameCounter;
  public static Image fontLarge;
  public static Image fontLargeHighlight;
  public static Image fontSmall;
  public static Image fontSmallHighlight;
  public static byte languageIndex = 0;
  public static byte languageCount = 0;
  public static String textFilePath;
  public byte[] languageOk;
  /**
   * This is 0 after loadLanguage picked a language from the device locale on first launch. The
   * menu then opens on the language page and hides its back key. It is 1 once a language is chosen
   * or restored.
   */
  public static byte languageSelected = 1;
  public static Player currentPlayer = null;
  public static long lastKeyReleaseTime = 0L;
  public static boolean soundTested;
  /**
   * This is a music cue read by updateTrackPlayback. A non-zero value selects sequence pendingMusic -
   * 1 and is then cleared.
   */
  public static byte pendingMusic;
  /**
   * musicRow and musicColumn index MUSIC_SEQUENCES, and musicRow -1 means no sequence has played
   * yet in this race. musicLoops is 1 for entries that chain to the next one and 20 for entries
   * stored negative.
   */
  public static byte musicRow;
  public static byte musicLoops;
  private byte musicColumn;
  private boolean raceMusicOn = false;
  public static int[] soundIds;
  /**
   * Current screen, read by update, render and keyPressed. Only setState writes it.
   */
  private byte state;
  /**
   * Requested next screen: 0 for none, and 127 for the state that follows the current one. update
   * applies it once transitionTimer is 0.
   */
  private byte nextState;
  public static byte carCount;
  public static Actor[] cars;
  /**
   * Holds two ints per car. The even slot holds the car's depth along the camera view and the odd
   * slot the car index. After updateRankings, only the first activeCount pairs are valid.
   */
  public static int[] sortedOrder;
  public static byte activeCount;
  /**
   * rankOrder lists car indices from the race leader to the last car. After sortByRank, scoreOrder
   * lists them by series points.
   */
  public static byte[] rankOrder;
  public static byte[] scoreOrder;
  public static byte playerCar;
  public static short[] trackSegments;
  public static short[] trackLinks;
  public static short[] sceneryLists = new short[4000];
  public static short[] sceneryObjects;
  public static long segmentCount;
  /**
   * Twenty groups of four cubic weights, filled once by initBezierTable.
   */
  public static float[] bezierTable;
  public static int unusedCounter;
  public static short circuitPieces;
  /**
   * Frames left for the mid-screen time readout. drawTimeDisplay counts it down and restarts it
   * for the gap readouts.
   */
  public static short timeDisplayTimer;
  public static byte raceMode;
  public static int gapTime;
  public static byte gapType;
  public static byte qualifying;
  public static String titleText;
  public static byte resultsPage;
  public static byte signTimer;
  public static byte signFlags;
  public static byte signIndex;
  public static byte signThreshold;
  public static byte signWarning;
  public static float needleAngle;
  public static float needleTarget;
  public static short startCounter;
  public static short startDelay;
  public static byte launchBoost;
  public static boolean dirtyFlag;
  public Image[] hudImages;
  public boolean redrawFlag;
  private static String[][] textTable;
  public static int lastTextHash;
  private static long timerStart;
  public static int playVolume;
  public static Player player;
  public static byte[][] soundData;
  /**
   * Index into soundData of the playing sound, or -1 when stopPlayer has nothing to stop.
   */
  public static int currentMusic = -1;
  /**
   * Loop count as passed to startMusic. A value of 0 marks endless music, which playerUpdate
   * restarts.
   */
  public static int soundLoop;
  public static String[] soundNames;

  /**
   * The flag goes to GameCanvas, whose constructor argument is the key-event suppression setting,
   * not a display mode. run switches to full-screen mode itself.
   */
  public GameView(boolean fullscreen) {
    super(fullscreen);
  }

  /**
   * Loads saved settings, palettes, title images and fonts. run calls this after creating images,
   * which the image loaders at the end need. Record-store failures are swallowed, so fields not
   * yet reached keep the values they had, and palette and font loading still runs.
   */
  private void loadData() {
    try {
      hiScoreStore = RecordStore.openRecordStore("HiScore", true);
      bestTimes = new int[3];
      savedScores = new int[6];
      savedWins = new int[6];
      // An empty store means first launch. Defaults are set, languageIndex -1 tells loadLanguage
      // to pick from the device locale, and saveData(1) adds the single record.
      boolean initializing = hiScoreStore.getNumRecords() == 0;
      if (initializing) {
        languageIndex = -1;
        soundVolume = 3;
        vibrationOn = 1;
        tipsEnabled = 1;
        lapCount = 3;
        savedChampionshipTrack = -1;
        for (int i = 0; i < 3; i++) {
          bestTimes[i] = Constants.DEFAULT_BEST_TIMES[i];
        }
        for (int i = 0; i < 6; i++) {
          savedScores[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
          savedWins[i] = 0;
        }
        // The store is closed here because saveData opens it again and closes it itself.
        hiScoreStore.closeRecordStore();
        saveData((byte) 1);
      } else {
        byte[] saveBuf = hiScoreStore.getRecord(1);
        DataInputStream saveStream;
        // Record 1 is read in exactly the order saveData writes it. A record in any other layout
        // would shift every field after it.
        languageIndex = (saveStream = new DataInputStream(new ByteArrayInputStream(saveBuf))).readByte();
        soundVolume = saveStream.readInt();
        vibrationOn = saveStream.readInt();
        tipsEnabled = saveStream.readByte();
        for (int i = 0; i < 9; i++) {
          Constants.HINT_FLAGS[i * 2] = saveStream.readByte();
        }
        lapCount = saveStream.readByte();
        savedChampionshipTrack = saveStream.readByte();
        for (int i = 0; i < 3; i++) {
          bestTimes[i] = saveStream.readInt();
        }
        for (int i = 0; i < 6; i++) {
          savedScores[i] = saveStream.readInt();
        }
        for (int i = 0; i < 6; i++) {
          savedWins[i] = saveStream.readInt();
        }
        saveStream.close();
        hiScoreStore.closeRecordStore();
      }
      // Each mask is 1 shifted by the key's game action. A key with no game action gives 0 from
      // getGameAction, so the mask is 1, a bit that no GameCanvas *_PRESSED constant uses, and
      // readRaceKeys never matches it.
      altLeftMask = 1 << getGameAction(KEY_NUM7);
      altRightMask = 1 << getGameAction(KEY_NUM9);
    } catch (Exception e) {
    }
    try {
      // Each block is a short n followed by n + 4 bytes. readShort consumes the length, then
      // readFully copies those bytes into the array without it.
      DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/paletas.bin"));
      palettes = new byte[19][];
      for (int i = 0; i < palettes.length; i++) {
        palettes[i] = new byte[paletteStream.readShort() + 4];
        paletteStream.readFully(palettes[i]);
      }
      paletteStream.close();
    } catch (Exception e) {
    }
    // The fonts come from two packed files, each holding a normal and a highlight variant chosen
    // by the byte argument. drawText indexes them as eight-row glyph grids.
    titleImages = images.loadImageStrip("/topgam.bin", (short) 2, (short) 0, Constants.TITLE_PALETTES, Constants.HUD_TRANSPARENT);
    fontLarge = images.loadPackedImage("/typo.bin", (byte) 2, true);
    fontLargeHighlight = images.loadPackedImage("/typo.bin", (byte) 3, true);
    fontSmall = images.loadPackedImage("/typo_small.bin", (byte) 4, true);
    fontSmallHighlight = images.loadPackedImage("/typo_small.bin", (byte) 14, true);
  }

  // A value of 1 adds the first record, anything else overwrites it.
  private static void saveData(byte data) {
    // Field order here must match loadData byte for byte: language byte, soundVolume and vibrationOn
    // ints, tipsEnabled byte, the nine even HINT_FLAGS entries, lapCount and savedChampionshipTrack
    // bytes, then 3 + 6 + 6 ints, 81 bytes in all.
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Any exception, whether from writing or from the record store, is swallowed, so a failed save
    // is silent.
    DataOutputStream saveStream = new DataOutputStream(stream);
    try {
      saveStream.writeByte(languageIndex);
      saveStream.writeInt(soundVolume);
      saveStream.writeInt(vibrationOn);
      saveStream.writeByte(tipsEnabled);
      for (int i = 0; i < 9; i++) {
        saveStream.writeByte(Constants.HINT_FLAGS[i * 2]);
      }
      saveStream.writeByte(lapCount);
      saveStream.writeByte(savedChampionshipTrack);
      for (int i = 0; i < 3; i++) {
        saveStream.writeInt(bestTimes[i]);
      }
      for (int i = 0; i < 6; i++) {
        saveStream.writeInt(savedScores[i]);
      }
      for (int i = 0; i < 6; i++) {
        saveStream.writeInt(savedWins[i]);
      }
      saveStream.close();
      byte[] saveBuf = stream.toByteArray();
      hiScoreStore = RecordStore.openRecordStore("HiScore", true);
      // addRecord on a new, empty store gives the record id 1, which every later setRecord and
      // loadData use.
      if (data == 1) {
        hiScoreStore.addRecord(saveBuf, 0, saveBuf.length);
      } else {
        hiScoreStore.setRecord(1, saveBuf, 0, saveBuf.length);
      }
      hiScoreStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Reads the first 8527 bytes of /png_24_bits.bin and cuts ten images out of them.
   * HUD_IMAGE_OFFSETS holds pairs: entry 2i is where image i starts in the buffer and entry 2i + 1
   * is its byte length. Image.createImage(byte[], int, int) takes them in that form.
   */
  private void loadHudImages() {
    byte[] scratch = new byte[8527];
    try {
      DataInputStream hudStream = null;
      while (hudStream == null) {
        hudStream = new DataInputStream(getClass().getResourceAsStream("/png_24_bits.bin"));
      }
      hudStream.readFully(scratch);
      hudStream.close();
      hudImages = new Image[10];
    } catch (Exception e) {
    }
    for (int i = 0; i < 10; i++) {
      hudImages[i] = Image.createImage(scratch, Constants.HUD_IMAGE_OFFSETS[i << 1], Constants.HUD_IMAGE_OFFSETS[(i << 1) + 1]);
    }
  }

  /**
   * Boot order matters. images must exist before loadData uses it for fonts, and loadData restores
   * languageIndex before loadLanguage probes the languages. loadTextFile then runs again, because
   * the probe leaves textFilePath set for the last language tried. Only after that are the
   * graphics, random source, Bezier table and six cars created and the splash state entered.
   */
  public final void run() {
    setFullScreenMode(true);
    sleep(500);
    images = new ImageUtil();
    loadData();
    System.gc();
    loadLanguage();
    loadTextFile();
    screenGraphics = getGraphics();
    random = new Random();
    fpsFrames = 0;
    startTime = System.currentTimeMillis();
    frameStart = startTime;
    fpsStart = startTime;
    fps = 0L;
    frameSkip = 2;
    transitionTimer = 0;
    frameCounter = 0;
    pauseState = 0;
    hintTimer = 0;
    trackIndex = 0;
    initBezierTable();
    carCount = 6;
    cars = new Actor[carCount];
    for (int i = 0; i < carCount; i++) {
      cars[i] = new Actor();
    }
    // Two ints per car, depth and index, in the layout updateRankings fills.
    sortedOrder = new int[carCount * 2];
    rankOrder = new byte[carCount];
    scoreOrder = new byte[carCount];
    setState((byte) 5);
    nextState = 0;
    while (true) {
      frameStart = System.currentTimeMillis();
      // Handlers clear this when nothing visible changed, and render is then skipped. The pause
      // menu redraws regardless.
      redrawFlag = true;
      try {
        // The copy and the reset happen under the lock that keyPressed takes. A key arriving
        // mid-copy therefore lands in the next frame rather than being lost between the read and
        // the clear.
        synchronized (this) {
          keyStates = keyCode;
          pendingKey = keyAction;
          keyCode = 0;
          keyAction = 0;
        }
        update();
      } catch (Exception e) {
      }
      try {
        if (redrawFlag || pauseState != 0) {
          redrawFlag = false;
          render();
        }
      } catch (Exception e) {
      }
      // In a race (state 4) only every frameSkip-th frame is shown, unless the game is paused.
      // With frameSkip 2, frames 2, 4 and 6 flush and sleep, while frames 1, 3 and 5 run logic
      // only. Other states show every frame.
      if (state != 4 || frameSkip == 1 || frameCounter % frameSkip == 0 || pauseState != 0) {
        flushGraphics();
      }
      // Race frames aim for 1 ms and other screens for 80 ms, minus the time already spent. A 30
      // ms menu frame sleeps 50 ms, and sleep raises anything below 1 to 1 ms.
      int sleepMs = state == 4 ? 1 : 80;
      if (state != 4 || frameSkip == 1 || frameCounter % frameSkip == 0 || pauseState != 0) {
        sleep((int) (sleepMs - (System.currentTimeMillis() - frameStart)));
      }
    }
  }

  private void update() {
    if (nextState != 0 && transitionTimer == 0) {
      setState(nextState);
      nextState = 0;
      // Returning here skips the frameCounter increment, so the first render after setState sees
      // frameCounter 0. drawIntro relies on that to draw the cover image once.
      return;
    }
    // Outside a race, any confirm or back press in this frame silences the music.
    if (state != 4 && pendingAction != 0) {
      stopMusic();
    }
    if (pauseState == 0) {
      frameCounter++;
      // After overflow the count runs through negative values. When it comes back to 0 it jumps to
      // 5000, so tests for 0 still mean only the first frame of a state.
      if (frameCounter == 0) {
        frameCounter = 5000;
      }
    }
    if (state == 5) {
      if (frameCounter > 30) {
        // The menu sprites load once, after 30 splash frames. The first strip fills slots from 0,
        // the two bar variants go to 8 and 9, and single icons go to 10 and 11, which drawSoftkeys
        // shows for pressed soft keys.
        if (menuSprites == null) {
          menuSprites = new Image[12];
          Image[] icons = images.loadImageStrip("/menu.bin", (short) 8, (short) 0, Constants.MENU_PALETTES, Constants.MENU_TRANSPARENT);
          for (int i = 0; i < icons.length; i++) {
            menuSprites[i] = icons[i];
          }
          icons = images.loadImageStrip("/menu.bin", (short) 2, (short) 0, Constants.MENU_BAR_PALETTES, Constants.MENU_TRANSPARENT);
          for (int i = 0; i < icons.length; i++) {
            menuSprites[i + 8] = icons[i];
          }
          icons = images.loadImageStrip("/menu.bin", (short) 1, (short) 4, Constants.MENU_ICON_PALETTES, Constants.MENU_TRANSPARENT);
          menuSprites[10] = icons[0];
          icons = images.loadImageStrip("/menu.bin", (short) 1, (short) 4, Constants.MENU_EXTRA_PALETTES, Constants.MENU_TRANSPARENT);
          menuSprites[11] = icons[0];
          System.gc();
        }
        nextState = 127;
      }
    } else if (state == 2) {
      // The intro (state 2) counts introTimer down through updateIntro, and then 127 leads to the
      // menu.
      if (introTimer != 0) {
        updateIntro();
      } else {
        nextState = 127;
      }
    } else if (state == 14) {
      // The loading state runs one loadResources step per frame with introTimer from 9 down to 1,
      // then starts the race.
      if (introTimer != 0) {
        loadResources();
        introTimer--;
      } else {
        nextState = 4;
      }
    } else if (state == 1) {
      updateMenu();
    } else if (state == 4) {
      updatePauseMenu();
      if (pauseState == 0) {
        // A pending HINT_FLAGS entry (-1) halts the race for its message, but only while
        // tipsEnabled is 1.
        if (tipsEnabled == 1 && hintTimer == 0 && takePendingHint()) {
          hintTimer = 40;
          markTime();
        }
        if (hintTimer > 0) {
          // Hints time out by wall clock, not by frames: 2200 ms plus 1200 ms per line, so a
          // 3-line hint stays 5800 ms.
          if (delayElapsed(2200 + Constants.HINT_FLAGS[hintIndex + 1] * 1200)) {
            hintTimer = 0;
            if (hintTimer == 0) {
              if (allHintsShown != 0) {
                // Once every hint state was already non-zero when this one was taken, tips switch
                // off, and saveData stores that together with the marked flags.
                tipsEnabled = 0;
              }
              saveData((byte) 0);
              // playTrack moves musicColumn on, so stepping back first replays the sequence entry
              // the message interrupted.
              if (musicColumn != 0) {
                musicColumn--;
                playTrack(musicRow, musicColumn);
              }
            }
          }
        } else {
          updateRace();
          if (transitionTimer == 0) {
            // On the first race frame after the opening wipe, entry 0 is marked pending for mode 0
            // or qualifying 1. Otherwise entry 2 is marked once startCounter passes 20.
            if (raceMode != 0 && qualifying != 1) {
              if (startCounter > 20 && Constants.HINT_FLAGS[2] == 0) {
                Constants.HINT_FLAGS[2] = -1;
              }
            } else if (Constants.HINT_FLAGS[0] == 0) {
              Constants.HINT_FLAGS[0] = -1;
            }
          }
        }
      }
    } else if (state == 8) {
      updateBackToMenu();
    } else if (state == 9 || state == 10) {
      updateScroll();
    } else if (state == 12) {
      updateDialog();
    } else if (state == 13) {
      updateMoreGames();
    } else if (state == 11) {
      updateTrackSelect();
    } else if (state == 7) {
      updateResults();
    }
  }

  /**
   * Draws the current screen into screenGraphics, and states 2 and 14 share the loading screen.
   * Because it is synchronized, it holds the lock keyPressed needs, so key events wait until
   * drawing ends.
   */
  private synchronized void render() {
    if (state == 5) {
      drawSplash(screenGraphics);
    } else if (state != 2 && state != 14) {
      if (state == 1) {
        drawMenuList(screenGraphics);
      } else if (state == 8) {
        drawResultsScreen(screenGraphics);
      } else if (state == 4) {
        drawFrame(screenGraphics);
      } else if (state == 10) {
        drawAbout(screenGraphics);
      } else if (state == 9) {
        drawScrollList(screenGraphics);
      } else if (state == 12) {
        drawDialog(screenGraphics);
      } else if (state == 13) {
        drawMoreGames(screenGraphics);
      } else if (state == 11) {
        drawTrackSelect(screenGraphics);
      } else if (state == 7) {
        drawScoreTable(screenGraphics);
      }
    } else {
      drawIntro(screenGraphics);
    }
  }

  /**
   * Draws a race frame only on frames that run will flush. The order is background, 3D view, sign,
   * HUD, start clock, then the pause menu or a hint. drawTransition runs on every call, so the
   * wipe keeps its pace even when drawing is skipped.
   */
  private void drawFrame(Graphics graphics) {
    if (frameSkip == 1 || frameCounter % frameSkip == 0 || pauseState != 0) {
      // After the opening wipe, dirtyFlag is set on every drawn frame so that drawHud repaints.
      // During the wipe the HUD repaints only when something else sets the flag, such as
      // startRace.
      if (transitionTimer == 0) {
        dirtyFlag = true;
      }
      if (backgroundImage == null) {
        backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
      }
      // The background is drawn in two clipped parts: its top edge at y 0 for rows 0 to 103, and
      // its bottom edge at y 238 for rows 104 down. The 3D view is then clipped to rows 30 to 169.
      graphics.setClip(0, 0, 208, 104);
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 104, 208, 208);
      graphics.drawImage(backgroundImage, 0, 238, Graphics.BOTTOM | Graphics.LEFT);
      graphics.setClip(0, 30, 208, 140);
      renderer.render(graphics);
      graphics.setClip(0, 0, 208, 208);
      drawSign(graphics);
      drawHud(graphics);
      drawStartLights();
      if (pauseState != 0) {
        drawPauseMenu(graphics);
      } else if (hintTimer > 0) {
        drawHint(graphics);
      }
    }
    drawTransition(graphics);
  }

  // 127 advances to the state that follows the current one.
  private void setState(byte newState) {
    // Every change resets the frame count, per-screen images, cached soft-key labels and all
    // pending input, so a key pressed on one screen does not act on the next.
    frameCounter = 0;
    backgroundImage = null;
    circuitImages = null;
    promoImages = null;
    leftSoftLabel = null;
    rightSoftLabel = null;
    keyStates = 0;
    pendingKey = 0;
    pendingAction = 0;
    keyHeld = false;
    if (state != 14) {
      releaseResources();
    }
    System.gc();
    int menuArg = 0;
    // The menu texts are reloaded only when the menu is entered from another state.
    boolean wasMenu = state == 1;
    // From track select the menu opens on page 3. Otherwise it opens on page 0, on page 2
    // (languages) on first launch, or on page 1 after the best-time reset dialog.
    if (state == 11) {
      menuArg = 3;
    }
    // 127 follows a fixed flow: splash 5 to dialog 12 (dialogType 0), intro 2 to the menu, the menu
    // to loading 14, result 8 to the menu, dialog 12 to the menu. From any other state 127 changes
    // nothing beyond the cleanup above.
    if (newState != 127) {
      state = newState;
    } else if (state == 5) {
      state = 12;
      dialogType = 0;
    } else if (state == 2) {
      state = 1;
      if (languageSelected == 0) {
        menuArg = 2;
      }
    } else if (state == 1) {
      state = 14;
      frameCounter = 0;
    } else if (state == 8) {
      state = 1;
    } else {
      if (state != 12) {
        return;
      }
      state = 1;
      if (dialogType == 1) {
        menuArg = 1;
      }
    }
    // introTimer counts the update steps of the loading screen: 5 for the intro, 9 for
    // loadResources.
    if (state == 2) {
      titleImages = null;
      coverImage = ImageUtil.loadImage("/Cover_SCR.png");
      System.gc();
      introTimer = 5;
      introTotal = 5;
    } else if (state == 14) {
      coverImage = ImageUtil.loadImage("/Cover_SCR.png");
      System.gc();
      introTimer = 9;
      introTotal = 9;
    } else if (state == 1) {
      stopMusic();
      if (!wasMenu) {
        texts = null;
        int count = 2;
        // The menu needs one text per item of every page plus two more at the end. drawMenuList
        // uses those two as the value labels for 0 and 1, at the sum of MENU_SIZES plus 0 or 1.
        for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
          count += Constants.MENU_SIZES[i];
        }
        texts = new String[count];
        for (byte i = 0; i < texts.length; i++) {
          texts[i] = getText(textFilePath, i, 1);
        }
      }
      enterMenu((byte) menuArg, Constants.MENU_DEFAULT_CURSOR[menuArg]);
    }
    if (state == 4) {
      startRace();
      startTransition((byte) 0, (byte) 0);
    } else if (state == 9) {
      initScroll();
    } else if (state == 12) {
      backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
      texts = new String[3];
      for (int i = 0; i < texts.length; i++) {
        // Dialog texts are the first three lines of section dialogType + 4.
        texts[i] = getText(textFilePath, (byte) i, (byte) (dialogType + 4));
      }
    } else if (state == 11) {
      backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
      circuitImages = new Image[6];
      // Slots 0 to 2 hold the track thumbnails in the normal palettes, and slots 3 to 5 hold the
      // same strip in the selected palettes. drawTrackSelect adds 3 for the highlighted track.
      Image[] icons = images.loadImageStrip("/circuitos.bin", (short) 3, (short) 0, Constants.CIRCUIT_PALETTES, Constants.CIRCUIT_TRANSPARENT);
      for (int i = 0; i < 3; i++) {
        circuitImages[i] = icons[i];
      }
      icons = images.loadImageStrip("/circuitos.bin", (short) 3, (short) 0, Constants.CIRCUIT_SELECTED_PALETTES, Constants.CIRCUIT_TRANSPARENT);
      for (int i = 0; i < 3; i++) {
        circuitImages[3 + i] = icons[i];
      }
      texts = new String[7];
      for (int i = 0; i < 4; i++) {
        texts[i] = getText(textFilePath, (byte) (27 + i), 0);
      }
      for (int i = 0; i < 3; i++) {
        texts[4 + i] = getText(textFilePath, (byte) i, 14);
      }
      playMusic(1, 1, (byte) 0);
    } else if (state == 7) {
      prepareResults();
    } else if (state == 8) {
      texts = new String[8];
      for (byte i = 0; i < texts.length; i++) {
        texts[i] = getText(textFilePath, i, 16);
      }
      playMusic(1, 1, (byte) 0);
    } else if (state == 13) {
      promoIndex = 0;
      // There is one image per promo page except the last. Loading stops at the first missing
      // file, leaving later slots null.
      promoImages = new Image[Constants.PROMO_LINE_COUNTS.length - 1];
      int i = 0;
      try {
        for (; i < promoImages.length; i++) {
          promoImages[i] = Image.createImage("/promo" + Integer.toString(i) + ".png");
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs one race frame in a fixed order: keys, fps, then the cars (move, rank, collide) and the
   * sign. The camera then follows the player's new position, and the finish countdown, music cues
   * and brake cue follow.
   */
  private void updateRace() {
    readRaceKeys();
    updateFps();
    updateCars();
    updateSign();
    camera.update(cars[playerIndex]);
    finishRace();
    updateTrackPlayback();
    updateBrakeCue();
  }

  /**
   * At countdown 1 the closing wipe starts and the final order is fixed. Cars still racing get
   * their current lapTime plus a random 0 to 5000 ms added, then the cars are sorted by time. If
   * the car ranked first has a larger total than the second, it takes the second's time, so the
   * table never shows the winner slower.
   */
  private void finishRace() {
    if (finishCountdown != 0) {
      finishCountdown--;
      if (finishCountdown == 1) {
        startTransition((byte) 1, (byte) 0);
        for (byte i = 0; i < carCount; i++) {
          if (cars[i].finished == 0) {
            cars[i].totalTime += cars[i].lapTime + randomInt(50) * 100;
          }
        }
        sortCars((byte) 1);
        if (cars[rankOrder[0]].totalTime > cars[rankOrder[1]].totalTime) {
          cars[rankOrder[0]].totalTime = cars[rankOrder[1]].totalTime;
        }
        // Mode 2 races with qualifying 0 award a win and CHAMPIONSHIP_POINTS by finishing position,
        // then rebuild the standings.
        if (raceMode == 2 && qualifying == 0) {
          cars[rankOrder[0]].wins++;
          for (byte i = 0; i < carCount; i++) {
            cars[rankOrder[i]].points += Constants.CHAMPIONSHIP_POINTS[i];
          }
          sortByRank();
        }
        // nextState 7 waits in update until the closing wipe has ended.
        nextState = 7;
        resultsPage = 0;
      }
    }
  }

  /**
   * loadTrack runs first, since segmentCount feeds updateRankings. In mode 2 with qualifying 0 the
   * cars are set up in the previous order, and the one with riderId 0 gets player flag 1.
   * Otherwise car 0 is the player, and mode 0 races alone.
   */
  private void startRace() {
    loadTrack();
    carCount = 6;
    if (raceMode == 2 && qualifying == 0) {
      // The new grid order is the previous finishing order. Each car's typeIndex is read through
      // rankOrder before any car is set up again.
      byte[] drivers = new byte[carCount];
      for (int i = 0; i < carCount; i++) {
        drivers[i] = cars[rankOrder[i]].typeIndex;
      }
      for (int i = 0; i < carCount; i++) {
        int playerFlag = 0;
        if (drivers[i] == 0) {
          playerFlag = 1;
          playerIndex = (byte) i;
          playerCar = (byte) i;
        }
        cars[i].setup((byte) playerFlag, (byte) i, drivers[i], trackIndex);
      }
    } else {
      if (raceMode == 0) {
        carCount = 1;
      }
      for (int i = 0; i < carCount; i++) {
        int playerFlag = 0;
        // Here the second setup argument is i - 1 for opponents. Car 0, and every car in mode 0 or
        // qualifying 1, gets 5 instead. In the mode 2 branch above it is the grid slot i.
        byte finished = (byte) (i - 1);
        if (i == 0) {
          finished = 5;
          playerFlag = 1;
          playerCar = (byte) i;
          playerIndex = (byte) i;
        }
        if (raceMode == 0 || qualifying == 1) {
          finished = 5;
        }
        cars[i].setup((byte) playerFlag, finished, (byte) i, trackIndex);
      }
    }
    // The camera is placed on the player's car at once, so the first drawn frame already shows the
    // grid.
    camera.setMaxLength(220);
    camera.update(cars[playerIndex]);
    signTimer = 0;
    signFlags = 0;
    // This is one lap for the qualifying 1 race of mode 2, otherwise the 3 to 9 laps from the
    // options page.
    laps = raceMode == 2 && qualifying == 1 ? (byte) 1 : lapCount;
    timeDisplayTimer = 0;
    finishCountdown = 0;
    // musicRow -1 never equals a cue's row, so the first cue (pendingMusic 1, row 0) always
    // starts.
    musicRow = -1;
    raceMusicOn = true;
    musicLoops = 1;
    pendingMusic = 1;
    hintTimer = 0;
    startCounter = 0;
    startDelay = 0;
    // Mode 1 and mode 2 races with qualifying 0 start startCounter at 1 with a limit of 40 to 60
    // frames. Other races keep 0, and drawStartLights does nothing.
    if (raceMode == 1 || raceMode == 2 && qualifying == 0) {
      startCounter = 1;
      startDelay = (short) (40 + randomInt(20));
    }
    launchBoost = 0;
    needleAngle = 0.0F;
    needleTarget = 0.0F;
    dirtyFlag = true;
  }

  /**
   * Returns 0 to limit by dividing a 0 to 99 draw into buckets of 101 / (limit + 1). For limit 4
   * the bucket is 20, giving 0 to 4 evenly. For limit 20 the bucket is 4, and raw values 80 to 99
   * all give 20. For limit 100 the bucket is 1, so 100 is never returned.
   */
  public static int randomInt(int limit) {
    int raw = Math.abs(random.nextInt()) % 100;
    int value = raw / (101 / (limit + 1));
    if (value > limit) {
      value = limit;
    }
    return value;
  }

  // Cubic Bezier weights for 20 steps.
  private static void initBezierTable() {
    bezierTable = new float[80];
    float t = 0.0F;
    float step = 0.05F;
    // t steps by 0.05 from 0 to 0.95, so t = 1 is not in the table. At i = 10, t = 0.5 and the
    // weights are 0.125, 0.375, 0.375 and 0.125. Each group sums to 1 up to float rounding.
    for (int i = 0; i < 20; i++) {
      float rem = 1.0F - t;
      bezierTable[i * 4] = rem * rem * rem;
      bezierTable[i * 4 + 1] = 3.0F * t * rem * rem;
      bezierTable[i * 4 + 2] = 3.0F * (t * t) * rem;
      bezierTable[i * 4 + 3] = t * t * t;
      t += step;
    }
  }

  /**
   * The track file is chosen by trackIndex. It holds a short n, 13n shorts of trackSegments, 6(n - 1)
   * shorts of trackLinks (the last 6 of its 6n slots stay 0), n count-prefixed lists packed into
   * sceneryLists, then a short m and 7m shorts of objects.
   */
  private static void loadTrack() {
    try {
      // The resource is resolved through Object's class, so the absolute path is looked up from
      // the root of the application resources.
      InputStream in = new Object().getClass().getResourceAsStream("/" + Constants.TRACK_FILES[trackIndex]);
      DataInputStream trackStream = new DataInputStream(in);
      segmentCount = trackStream.readShort();
      trackSegments = new short[(int) segmentCount * 13];
      trackLinks = new short[(int) segmentCount * 2 * 3];
      for (int i = 0; i < segmentCount * 13L; i++) {
        trackSegments[i] = trackStream.readShort();
      }
      for (int i = 0; i < (segmentCount - 1L) * 2L * 3L; i++) {
        trackLinks[i] = trackStream.readShort();
      }
      int count = 0;
      for (int i = 0; i < segmentCount; i++) {
        short arrayLength = trackStream.readShort();
        // Counts and entries must fit the 4000 shorts of sceneryLists together. An overflow throws
        // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
        sceneryLists[count++] = arrayLength;
        for (int j = 0; j < arrayLength; j++) {
          sceneryLists[count++] = trackStream.readShort();
        }
      }
      int objectLength = trackStream.readShort() * 7;
      sceneryObjects = new short[objectLength];
      for (int i = 0; i < objectLength; i++) {
        sceneryObjects[i] = trackStream.readShort();
      }
      trackStream.close();
      System.gc();
    } catch (IOException e) {
    }
  }

  /**
   * Every 10 frames, fps becomes 10000 divided by the milliseconds those frames took, so 10 frames
   * in 400 ms give 25. drawStartLights scales the computer cars' launch delay with it.
   */
  private void updateFps() {
    fpsFrames++;
    if (fpsFrames == 10) {
      long now = System.currentTimeMillis();
      fps = 10000L / (now - fpsStart);
      fpsStart = now;
      fpsFrames = 0;
    }
  }

  private void updateCars() {
    for (int i = 0; i < carCount; i++) {
      cars[i].update();
    }
    // sortCars must run before updateRankings, which compares each car's racePosition with the
    // player's.
    sortCars((byte) 0);
    updateRankings();
    // Collisions are tested only between visible cars (the first activeCount pairs of
    // sortedOrder), and only in multi-car races with qualifying 0.
    if (raceMode != 0 && qualifying == 0 && activeCount > 1) {
      for (int i = activeCount - 1; i >= 0; i--) {
        for (int j = i - 1; j >= 0; j--) {
          cars[sortedOrder[(i << 1) + 1]].handleCollision(cars[sortedOrder[(j << 1) + 1]]);
        }
      }
    }
  }

  /**
   * Bubble-sorts rankOrder with isAheadOf, then writes each car's racePosition, with 0 for the
   * leader. Sorting stops early after a pass with no swap. timeMode 1 orders unfinished cars by
   * totalTime for the results.
   */
  private void sortCars(byte timeMode) {
    for (int i = 0; i < carCount; i++) {
      rankOrder[i] = (byte) i;
    }
    for (byte pass = 0; pass <= carCount - 1; pass++) {
      int swapped = 0;
      for (byte j = 0; j < carCount - 1 - pass; j++) {
        if (isAheadOf(j, j + 1, timeMode)) {
          byte tmp = rankOrder[j];
          rankOrder[j] = rankOrder[j + 1];
          rankOrder[j + 1] = tmp;
          swapped = 1;
        }
      }
      if (swapped == 0) {
        break;
      }
    }
    for (int i = 0; i < carCount; i++) {
      cars[rankOrder[i]].racePosition = (byte) i;
    }
  }

  /**
   * Standings go into scoreOrder with more points first and ties broken by more wins.
   */
  private static void sortByRank() {
    for (int i = 0; i < carCount; i++) {
      scoreOrder[i] = (byte) i;
    }
    for (byte pass = 0; pass < carCount - 1; pass++) {
      int swapped = 0;
      for (byte j = 0; j < carCount - 1 - pass; j++) {
        if (cars[scoreOrder[j]].points < cars[scoreOrder[j + 1]].points
                || cars[scoreOrder[j]].points == cars[scoreOrder[j + 1]].points && cars[scoreOrder[j]].wins < cars[scoreOrder[j + 1]].wins) {
          byte tmp = scoreOrder[j];
          scoreOrder[j] = scoreOrder[j + 1];
          scoreOrder[j + 1] = tmp;
          swapped = 1;
        }
      }
      if (swapped == 0) {
        return;
      }
    }
  }

  /**
   * Returns true when the car in rankOrder[first] should move behind the one in rankOrder[second].
   * A finished car goes ahead of an unfinished one, and two finished cars keep the order of their
   * previous racePosition, which freezes the finishing order. In timeMode 1 the larger totalTime
   * goes behind. Otherwise fewer laps, then a lower segment, then a lower segmentIndex goes
   * behind.
   */
  private static boolean isAheadOf(int first, int second, byte timeMode) {
    if (cars[rankOrder[second]].finished == 1 && cars[rankOrder[first]].finished == 0) {
      return true;
    }
    if (cars[rankOrder[first]].finished == 1 && cars[rankOrder[second]].finished == 0) {
      return false;
    }
    if (cars[rankOrder[first]].finished == 1 && cars[rankOrder[second]].finished == 1) {
      if (cars[rankOrder[second]].racePosition < cars[rankOrder[first]].racePosition) {
        return true;
      }
      return false;
    }
    if (timeMode == 1) {
      if (cars[rankOrder[first]].totalTime > cars[rankOrder[second]].totalTime) {
        return true;
      }
      return false;
    }
    if (cars[rankOrder[first]].lap < cars[rankOrder[second]].lap) {
      return true;
    }
    if (cars[rankOrder[first]].lap > cars[rankOrder[second]].lap) {
      return false;
    }
    if (cars[rankOrder[first]].segment < cars[rankOrder[second]].segment) {
      return true;
    }
    if (cars[rankOrder[first]].segment > cars[rankOrder[second]].segment) {
      return false;
    }
    if (cars[rankOrder[first]].segmentIndex < cars[rankOrder[second]].segmentIndex) {
      return true;
    }
    if (cars[rankOrder[first]].segmentIndex > cars[rankOrder[second]].segmentIndex) {
      return false;
    }
    // On an exact tie, the offset from the second car to the first is used, built from the matrix
    // entries that updateRankings also uses as x and z. The result is true when dirX * dx + dirZ *
    // dz of the first car is positive.
    float dx = cars[rankOrder[first]].transform.matrix[3] - cars[rankOrder[second]].transform.matrix[3];
    float dz = cars[rankOrder[first]].transform.matrix[11] - cars[rankOrder[second]].transform.matrix[11];
    float dot;
    if ((dot = -(cars[rankOrder[first]].dirX * dx) - cars[rankOrder[first]].dirZ * dz) < 0.0F) {
      return true;
    }
    return false;
  }

  /**
   * Rebuilds sortedOrder and sets every car's AI targets for this frame. Each car gets a depth:
   * the camera's view axis (matrix entries 2, 6 and 10) dotted with the car's offset from the
   * camera, negated. Computer cars get a detail level and may be hidden when far from the player.
   * The cars directly ahead of and behind the player are slowed or sped up. Visible cars are kept
   * and finally sorted by descending depth.
   */
  private static void updateRankings() {
    activeCount = 0;
    for (int i = 0; i < carCount; i++) {
      sortedOrder[activeCount << 1] = (int) -(camera.matrix.matrix[2] * (cars[i].transform.matrix[3] - camera.matrix.matrix[3])
              + camera.matrix.matrix[6] * (cars[i].transform.matrix[7] - camera.matrix.matrix[7])
              + camera.matrix.matrix[10] * (cars[i].transform.matrix[11] - camera.matrix.matrix[11]));
      cars[i].aiPhase = 9;
      cars[i].targetSpeed = cars[i].maxSpeed;
      cars[i].visible = true;
      cars[i].detailLevel = 0;
      // Detail level by depth for controlType 1 cars: 110 to 350 keeps 0, 351 to 1000 gives 1, and
      // anything else gives 2. Depth 500 gives 1, while depth 50 or 1200 gives 2.
      if (cars[i].controlType == 1) {
        if (sortedOrder[activeCount << 1] <= 1000 && sortedOrder[activeCount << 1] >= 110) {
          if (sortedOrder[activeCount << 1] > 350) {
            cars[i].detailLevel = 1;
          }
        } else {
          cars[i].detailLevel = 2;
        }
      }
      if (cars[i].controlType == 1 && cars[playerCar].moveState != 5) {
        // This is the distance along the race in track units (lap * segmentCount + gap), relative
        // to playerCar.
        int aheadPlayer = (int) (cars[i].lap * segmentCount + cars[i].segment - (cars[playerCar].lap * segmentCount + cars[playerCar].segment));
        // While the player's raceState is 2, a car stays visible only if it is from 2 segments
        // behind to 3 ahead and its depth is between 0 and 6000.
        if (cars[playerCar].raceState == 2 && cars[playerCar].moveState != 5) {
          if (aheadPlayer <= 3 && aheadPlayer >= -2) {
            if (sortedOrder[activeCount << 1] > 6000 || sortedOrder[activeCount << 1] < 0) {
              cars[i].visible = false;
            }
          } else {
            cars[i].visible = false;
          }
        }
        if (finishCountdown == 0) {
          if (cars[i].racePosition == cars[playerCar].racePosition - 1) {
            if (qualifying == 0) {
              if (!cars[i].visible) {
                if (qualifying == 0) {
                  cars[i].aiPhase = 10;
                }
              } else if (sortedOrder[activeCount << 1] > 3000) {
                cars[i].aiPhase = 11;
                cars[i].targetSpeed = cars[i].targetSpeed - (sortedOrder[activeCount << 1] - 3000) * 0.001F;
                if (cars[i].targetSpeed < cars[i].minSpeed) {
                  cars[i].targetSpeed = cars[i].minSpeed;
                }
              }
            }
          } else if (cars[i].racePosition == cars[playerCar].racePosition + 1) {
            if (!cars[i].visible) {
              if (cars[i].isCorner == 0 && cars[i].crashTimer == 0) {
                cars[i].aiPhase = 12;
              }
            } else if (sortedOrder[activeCount << 1] < 220) {
              cars[i].aiPhase = 13;
              cars[i].targetSpeed = cars[i].targetSpeed + (220 - sortedOrder[activeCount << 1]) * 0.1F;
              if (cars[i].targetSpeed > Constants.speedSteps[5]) {
                cars[i].targetSpeed = Constants.speedSteps[5];
              }
            }
          }
        }
      }
      // The pair is written at slot activeCount even for a hidden car. Since activeCount then does
      // not grow, the next car overwrites it, and only visible cars remain in the list.
      sortedOrder[(activeCount << 1) + 1] = i;
      if (cars[i].visible) {
        activeCount++;
      } else {
        cars[i].collisionState = 6;
        if (cars[i].blocking != null) {
          cars[i].blocking.collisionState = 6;
        }
        if (cars[i].blocker != null) {
          cars[i].blocker.collisionState = 6;
        }
      }
    }
    // Bubble-sorts the visible pairs by descending depth, moving the index along with the depth.
    // It stops after a pass without swaps.
    if (activeCount > 1) {
      for (int i = 0; i < activeCount - 1; i++) {
        int swapped = 0;
        for (int j = 0; j < activeCount - 1 - i; j++) {
          if (sortedOrder[j << 1] < sortedOrder[j + 1 << 1]) {
            int tmp = sortedOrder[j << 1];
            sortedOrder[j << 1] = sortedOrder[j + 1 << 1];
            sortedOrder[j + 1 << 1] = tmp;
            tmp = sortedOrder[(j << 1) + 1];
            sortedOrder[(j << 1) + 1] = sortedOrder[(j + 1 << 1) + 1];
            sortedOrder[(j + 1 << 1) + 1] = tmp;
            swapped = 1;
          }
        }
        if (swapped == 0) {
          return;
        }
      }
    }
  }

  /**
   * Repaints the HUD only when dirtyFlag is set, then clears the flag. Position shows racePosition
   * + 1 out of carCount. The lap readout shows 1 before the first line crossing and never more
   * than laps. The best lap shows 0 while it is still Integer.MAX_VALUE.
   */
  private void drawHud(Graphics graphics) {
    if (!dirtyFlag) {
      return;
    }
    drawNeedle();
    graphics.drawImage(hudImages[0], 2, 3, Graphics.TOP | Graphics.LEFT);
    drawDigits(graphics, cars[playerIndex].racePosition + 1, 1, 27, 5, (byte) 0);
    drawDigits(graphics, carCount, 1, 45, 5, (byte) 0);
    byte currentLap = cars[playerIndex].lap == 0 ? (byte) 1 : cars[playerIndex].lap;
    if (currentLap > laps) {
      currentLap = laps;
    }
    graphics.drawImage(hudImages[1], 2, 17, Graphics.TOP | Graphics.LEFT);
    drawDigits(graphics, currentLap, 1, 27, 19, (byte) 0);
    drawDigits(graphics, laps, 1, 45, 19, (byte) 0);
    graphics.drawImage(hudImages[2], 206, 3, Graphics.TOP | Graphics.RIGHT);
    drawTime(graphics, cars[playerCar].lapTime, 158, 5, (byte) 0, (byte) 0);
    int bestLap = 0;
    if (cars[playerCar].bestLap != Integer.MAX_VALUE) {
      bestLap = cars[playerCar].bestLap;
    }
    graphics.drawImage(hudImages[2], 206, 17, Graphics.TOP | Graphics.RIGHT);
    drawTime(graphics, bestLap, 158, 19, (byte) 0, (byte) 0);
    drawTimeDisplay();
    dirtyFlag = false;
  }

  /**
   * Splits milliseconds into minutes, two second digits and tenths. 83450 gives 1, 2, 3 and 4,
   * shown as "1 ' 23 '' 4". Hundredths are dropped, not rounded.
   */
  private static String formatTime(int i) {
    byte tenths = (byte) (i % 1000 / 100);
    byte minutes = (byte) (i / 60000);
    byte secondsTens = (byte) (i % 60000 / 10000);
    byte secondsUnits = (byte) (i % 60000 % 10000 / 1000);
    return Integer.toString(minutes) + " ' " + Integer.toString(secondsTens) + Integer.toString(secondsUnits) + " '' "
            + Integer.toString(tenths);
  }

  /**
   * Draws the dial and its needle, then the speed digits. The needle steps toward needleTarget by
   * 10 when more than 30 away, by 6 when more than 10 away, by 1 when less than 3 away, and
   * otherwise by 3.
   */
  private void drawNeedle() {
    screenGraphics.drawImage(hudImages[9], 0, 208 - hudImages[9].getHeight(), Graphics.TOP | Graphics.LEFT);
    // Before the start, the target is a random angle from 50 to 149, picked anew whenever the
    // needle reaches it.
    if (cars[playerIndex].raceState == 0) {
      if (needleAngle == needleTarget) {
        needleTarget = randomInt(100) + 50;
      }
    } else {
      // Each speed bucket sweeps the needle from its GEAR_NEEDLE_ANGLES entry up to 160 as speed
      // crosses the bucket. With a base of 40 and speed halfway through the bucket, the target is
      // 40 + 0.5 × 120 = 100.
      float speedLimit = Constants.speedSteps[cars[playerIndex].speedBucket];
      float speed = cars[playerIndex].speed;
      if (cars[playerIndex].speedBucket > 0) {
        speedLimit -= Constants.speedSteps[cars[playerIndex].speedBucket - 1];
        speed -= Constants.speedSteps[cars[playerIndex].speedBucket - 1];
      }
      needleTarget = Constants.GEAR_NEEDLE_ANGLES[cars[playerIndex].speedBucket] + speed * (160 - Constants.GEAR_NEEDLE_ANGLES[cars[playerIndex].speedBucket]) / speedLimit;
    }
    float diff;
    if ((diff = needleTarget - needleAngle) < 0.0F) {
      diff = -diff;
    }
    int step = 3;
    if (diff > 30.0F) {
      step = 10;
    } else if (diff > 10.0F) {
      step = 6;
    } else if (diff < 3.0F) {
      step = 1;
    }
    if (needleTarget > needleAngle) {
      needleAngle += step;
    } else if (needleTarget < needleAngle) {
      needleAngle -= step;
    }
    float angleDeg;
    double rad;
    // The angle is offset by 150 degrees and drawn as a 24-pixel line from (26, 188), with y
    // growing downward. Angle 0 ends near (6, 200), down-left, and angle 160 ends near (41, 170),
    // up-right.
    int endX = (int) (Math.cos(rad = (angleDeg = needleAngle + 150.0F) * 3.141592653589793 / 180.0) * 24.0) + 26;
    int endY = (int) (Math.sin(rad) * 24.0) + 188;
    screenGraphics.setColor(-65536);
    screenGraphics.drawLine(26, 188, endX, endY);
    // The three-digit readout scales speed so that speedSteps[5] shows as 330, using the glyph set
    // at 28. It reads 0 before the start.
    int barProgress = 0;
    if (cars[playerIndex].raceState != 0) {
      barProgress = (int) (cars[playerIndex].speed * 330.0F / Constants.speedSteps[5]);
    }
    drawDigits(screenGraphics, barProgress, 3, 42, 195, (byte) 28);
  }

  /**
   * A time is shown mid-screen while timeDisplayTimer runs, and the timer halts during a hint
   * message. In races with opponents and qualifying 0, when the first display ends the gap to the
   * car ahead shows for 30 frames (gapType 1). After that, if the car behind is on the same lap,
   * the gap to it shows (gapType 2). The leader goes straight to the car behind.
   */
  private void drawTimeDisplay() {
    // A value of -1 means no time is drawn this frame.
    int penaltyTime = -1;
    if (timeDisplayTimer != 0) {
      if (hintTimer == 0) {
        timeDisplayTimer--;
      }
      // Outside races with opponents and qualifying 0, the readout is the last lap time.
      penaltyTime = cars[playerCar].lastLapTime;
      if (Constants.HINT_FLAGS[12] == 0) {
        Constants.HINT_FLAGS[12] = -1;
      }
      byte rank = cars[playerCar].racePosition;
      if (raceMode != 0 && qualifying == 0) {
        if (gapType == 0) {
          gapTime = cars[playerCar].lastLapTime;
          if (timeDisplayTimer == 0) {
            if (rank != 0) {
              if (Constants.HINT_FLAGS[16] == 0) {
                Constants.HINT_FLAGS[16] = -1;
              }
              gapTime = cars[playerCar].totalTime - cars[rankOrder[rank - 1]].totalTime;
              if (gapTime < 0) {
                gapTime = -gapTime;
              }
              timeDisplayTimer = 30;
              gapType = 1;
            } else if (rank != carCount - 1 && cars[playerCar].lap == cars[rankOrder[rank + 1]].lap) {
              if (Constants.HINT_FLAGS[14] == 0) {
                Constants.HINT_FLAGS[14] = -1;
              }
              gapTime = cars[rankOrder[rank + 1]].totalTime - cars[playerCar].totalTime;
              if (gapTime < 0) {
                gapTime = -gapTime;
              }
              timeDisplayTimer = 30;
              gapType = 2;
            }
          }
        } else if (gapType == 1 && timeDisplayTimer == 0 && rank != carCount - 1 && cars[playerCar].lap == cars[rankOrder[rank + 1]].lap) {
          if (Constants.HINT_FLAGS[14] == 0) {
            Constants.HINT_FLAGS[14] = -1;
          }
          gapTime = cars[rankOrder[rank + 1]].totalTime - cars[playerCar].totalTime;
          if (gapTime < 0) {
            gapTime = -gapTime;
          }
          gapType = 2;
          timeDisplayTimer = 30;
        }
        penaltyTime = gapTime;
      }
    }
    if (penaltyTime != -1) {
      int side = 0;
      if (gapType == 1) {
        // gapType 1 is negated so that drawTime picks glyph 13 instead of 12.
        penaltyTime = -penaltyTime;
        side = 1;
      } else if (gapType == 2) {
        side = 1;
      }
      // The time is drawn twice: first with the plain glyph set one pixel down and right, then
      // with the set at 14 on top.
      drawTime(screenGraphics, penaltyTime, 70, 104, (byte) 0, (byte) side);
      drawTime(screenGraphics, penaltyTime, 69, 103, (byte) 1, (byte) side);
    }
  }

  /**
   * steerDirection is 1 for RIGHT (bit 0x20) or the key-9 mask, 2 for LEFT (bit 4) or the key-7
   * mask, and 0 otherwise.
   */
  private void readRaceKeys() {
    // The frame's copied key code is replaced here by the live key-state bits, so race controls
    // read held keys, not presses.
    keyStates = getKeyStates();
    if ((keyStates & RIGHT_PRESSED) == RIGHT_PRESSED || (keyStates & altRightMask) == altRightMask) {
      if (steerDirection != 1) {
        steerDirection = 1;
      }
    } else if ((keyStates & LEFT_PRESSED) == LEFT_PRESSED || (keyStates & altLeftMask) == altLeftMask) {
      if (steerDirection != 2) {
        steerDirection = 2;
      }
    } else {
      steerDirection = 0;
    }
    // This runs on UP alone before the start. Once startCounter reaches startDelay the car launches
    // and loses the launchBoost built up before. Each earlier frame of UP adds 4 to launchBoost, up to
    // speedLimits[1], so 5 early frames cost 20.
    if (keyStates == UP_PRESSED && cars[playerCar].raceState == 0) {
      if (startCounter >= startDelay) {
        cars[playerCar].raceState = 1;
        cars[playerCar].speed -= launchBoost;
        // Mode 0 and qualifying 1 start every waiting computer-controlled car together with playerCar.
        if (raceMode == 0 || qualifying == 1) {
          for (int i = 0; i < carCount; i++) {
            if (cars[i].controlType == 1 && cars[i].raceState == 0) {
              cars[i].raceState = 1;
            }
          }
        }
        // pendingMusic here is a music cue: updateTrackPlayback plays sequence pendingMusic - 1.
        pendingMusic = 6;
        steerDirection = 0;
      } else {
        launchBoost += 4;
        if (launchBoost > Constants.speedSteps[1]) {
          launchBoost = (byte) (int) Constants.speedSteps[1];
        }
      }
    }
    // FIRE (0x100), DOWN (0x40) or the key-7 or key-9 mask sets brakeState 3 and music cue 2
    // once per press.
    if ((keyStates & FIRE_PRESSED) == FIRE_PRESSED || (keyStates & DOWN_PRESSED) == DOWN_PRESSED || (keyStates & altLeftMask) == altLeftMask || (keyStates & altRightMask) == altRightMask) {
      if (brakeState != 3) {
        brakeState = 3;
        pendingMusic = 2;
      }
    } else if (brakeState != 4 || brakeState == 4 && cars[playerCar].slideTimer == Constants.slideFrames) {
      brakeState = 0;
    }
  }

  /**
   * Bit 0 of signFlags requests a signTimer reset and is cleared at once. A signFlags value of
   * 2 or 3 starts the display once segmentFraction exceeds signThreshold.
   */
  private static void updateSign() {
    if ((signFlags & 1) == 1) {
      signTimer = 0;
      signFlags &= 0xfe;
    }
    if (signFlags >> 1 == 1 && signTimer == 0 && cars[playerCar].segmentFraction > signThreshold) {
      signTimer = 1;
    }
  }

  /**
   * Shows the sign box in the middle of the view while signTimer runs, and hides it during the
   * finish countdown. The icon comes from SIGN_ICONS pairs: entry 2n is the hudImages index, and
   * entry 2n + 1, when 1, mirrors it horizontally with transform 2.
   */
  private void drawSign(Graphics graphics) {
    if (finishCountdown != 0) {
      return;
    }
    if (signTimer != 0) {
      int color = -16742145;
      if (signWarning != 0) {
        int bad = -65536;
        // With signWarning set, green is 255 - 10 * signTimer over full red: 155 at timer 10, giving
        // 0xFFFF9B00. The cap of 25 keeps green at 5 or more.
        color = 0xffff0000 | 255 - 10 * signTimer << 8;
      }
      graphics.setColor(color);
      graphics.fillRect(89, 41, 30, 30);
      byte type = Constants.SIGN_ICONS[signIndex << 1];
      int mirror = 0;
      if (Constants.SIGN_ICONS[(signIndex << 1) + 1] == 1) {
        mirror = 2;
      }
      graphics.drawRegion(hudImages[type], 0, 0, hudImages[type].getWidth(), hudImages[type].getHeight(), mirror, 104, 41, Graphics.TOP | Graphics.HCENTER);
      if (hintTimer == 0) {
        signTimer++;
      }
      // With the cap, the sign stays on screen at 25 until bit 0 of signFlags resets signTimer.
      if (signTimer > 25) {
        signTimer = 25;
      }
      // On frame 8 of the display, HINT_FLAGS entry 6 or 8 is marked pending, depending on
      // signWarning.
      if (signTimer == 8) {
        if (signWarning == 0) {
          if (Constants.HINT_FLAGS[6] == 0) {
            Constants.HINT_FLAGS[6] = -1;
          }
        } else if (Constants.HINT_FLAGS[8] == 0) {
          Constants.HINT_FLAGS[8] = -1;
        }
      }
    }
  }

  /**
   * This runs the start delay when startCounter is set. The clock counts while no message shows,
   * waiting cars get a random extra delay at startDelay, and playerCar is started anyway at three
   * times startDelay.
   */
  private void drawStartLights() {
    if (startCounter == 0) {
      return;
    }
    if (hintTimer == 0) {
      startCounter++;
    }
    if (startCounter == startDelay) {
      for (int i = 0; i < carCount; i++) {
        if (cars[i].controlType == 1 && cars[i].raceState == 0) {
          // Each waiting computer car gets (6 + r) × fps / 18 frames, with r from 0 to 4, computed
          // as two integer divisions. At 18 fps that is 6 to 10 frames and at 36 fps 12 to 20,
          // about a third to half a second either way.
          cars[i].launchWait = (byte) (6L * fps / 18L + randomInt(4) * fps / 18L);
        }
      }
    } else if (startCounter > startDelay) {
      for (int i = 0; i < carCount; i++) {
        if (cars[i].controlType == 1 && cars[i].raceState == 0) {
          cars[i].launchWait--;
          if (cars[i].launchWait == 0) {
            cars[i].raceState = 1;
          }
        }
      }
    }
    if (startCounter >= startDelay * 3 && cars[playerCar].raceState == 0) {
      cars[playerCar].raceState = 1;
    }
    // The clock slides in from the right edge one pixel per frame for 20 frames, then stays. Image
    // 7 shows until startDelay and image 8 after it, as long as the player has not started.
    short clockOffset;
    if ((clockOffset = startCounter) > 20) {
      clockOffset = 20;
    }
    int drawX = 208 - clockOffset - hudImages[7].getWidth();
    if (cars[playerCar].raceState == 0) {
      int imageIndex = 7;
      if (startCounter > startDelay) {
        imageIndex = 8;
      }
      screenGraphics.drawImage(hudImages[imageIndex], drawX, 68, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Picks the results title by mode: text 21 or 22, text 23 for the qualifying page, and 24
   * otherwise. It then checks and saves a new best lap and looks up the track name. It runs again
   * when the standings page opens, since that page is also state 7.
   */
  private void prepareResults() {
    if (raceMode == 0) {
      titleText = getText(textFilePath, 21, 0);
    } else if (raceMode == 1) {
      titleText = getText(textFilePath, 22, 0);
    } else if (resultsPage == 1 || qualifying != 1) {
      titleText = getText(textFilePath, 24, 0);
    } else {
      titleText = getText(textFilePath, 23, 0);
    }
    newRecord = checkNewRecord();
    titleLine = getText(textFilePath, trackIndex, 14);
    playMusic(1, 1, (byte) 0);
  }

  /**
   * A key press with FIRE alone held (256) or the left softkey continues. In mode 2 with
   * resultsPage 0, the race after a qualifying 1 race loads at once, and otherwise the standings
   * follow (resultsPage 1). From the standings, the third track (trackIndex 2) leads to state 8 and
   * clears savedChampionshipTrack. Earlier tracks advance trackIndex, save progress and return to
   * track select.
   */
  private void updateResults() {
    // keyStates is non-zero only when keyPressed stored a key code this frame. The live state is
    // read only then, so holding FIRE counts once per new key event.
    keyStates = keyStates != 0 ? getKeyStates() : 0;
    if (pendingKey == -6 || keyStates == FIRE_PRESSED) {
      if (raceMode == 0 || raceMode == 1) {
        nextState = 1;
      } else if (raceMode == 2 && resultsPage == 0) {
        if (qualifying == 1) {
          qualifying = 0;
          nextState = 14;
        } else {
          nextState = 7;
          resultsPage = 1;
        }
      } else if (raceMode == 2 && resultsPage == 1) {
        if (trackIndex == 2) {
          trackIndex = 0;
          savedChampionshipTrack = -1;
          saveData((byte) 0);
          nextState = 8;
        } else {
          trackIndex++;
          savedChampionshipTrack = trackIndex;
          // storeStandings runs on all six cars before CHAMPIONSHIP_STANDINGS is copied.
          for (int i = 0; i < 6; i++) {
            cars[i].storeStandings();
          }
          // CHAMPIONSHIP_STANDINGS pairs are copied into savedScores and savedWins so that saveData
          // stores them.
          for (int i = 0; i < 6; i++) {
            savedScores[i] = Constants.CHAMPIONSHIP_STANDINGS[i << 1];
            savedWins[i] = Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1];
          }
          saveData((byte) 0);
          qualifying = 1;
          nextState = 11;
        }
      }
    }
  }

  /**
   * Page 0 lists cars in rankOrder with their total time, or their best lap in mode 0. Page 1
   * lists scoreOrder with points. Row i sits at 208 × (30 + 6i) / 100, so rows 0 and 1 are at y 62
   * and 74.
   */
  private void drawScoreTable(Graphics graphics) {
    int titleIndex = 20;
    if (resultsPage == 1) {
      titleIndex = 25;
    }
    drawMenuHeader(graphics, (byte) titleIndex, (byte) -2, (byte) -1);
    drawText(graphics, titleText, 104, 29, Graphics.HCENTER, (byte) 1);
    drawText(graphics, titleLine, 104, 41, Graphics.HCENTER, (byte) 1);
    for (int i = 0; i < carCount; i++) {
      int style = 1;
      String value;
      String label;
      if (resultsPage == 1) {
        // The player's rows switch style every 4 frames.
        if (cars[scoreOrder[i]].controlType == 0 && frameCounter / 4 % 2 == 0) {
          style = 3;
        }
        value = Integer.toString(cars[scoreOrder[i]].points);
        label = cars[scoreOrder[i]].riderName;
      } else {
        if (cars[rankOrder[i]].controlType == 0 && frameCounter / 4 % 2 == 0) {
          style = 3;
        }
        int displayValue = cars[rankOrder[i]].totalTime;
        if (raceMode == 0) {
          displayValue = cars[rankOrder[i]].bestLap;
        }
        value = formatTime(displayValue);
        label = cars[rankOrder[i]].riderName;
      }
      // When a record was set, on frames where frameCounter / 4 is even, the player's row is
      // replaced by text 31 and the best lap.
      if (newRecord && frameCounter / 4 % 2 == 0 && cars[rankOrder[i]].controlType == 0) {
        drawText(graphics, getText(textFilePath, 31, 0) + formatTime(cars[rankOrder[i]].bestLap), 104,
                208 * (30 + i * 6) / 100, Graphics.HCENTER, (byte) style);
      } else {
        drawText(graphics, label, 41, 208 * (30 + i * 6) / 100, Graphics.LEFT, (byte) style);
        drawText(graphics, value, 166, 208 * (30 + i * 6) / 100, Graphics.RIGHT, (byte) style);
      }
    }
  }

  private boolean checkNewRecord() {
    boolean newRecord = false;
    // Only mode 1 and mode 2 races with qualifying 0 set records. A lower bestLap for the track
    // (trackIndex) wins and is saved at once.
    if ((raceMode == 2 && qualifying == 0 || raceMode == 1) && cars[playerCar].bestLap < bestTimes[trackIndex]) {
      newRecord = true;
      bestTimes[trackIndex] = cars[playerCar].bestLap;
      saveData((byte) 0);
    }
    return newRecord;
  }

  /**
   * playVolume follows soundVolume, so 0 is silent. A loop of 0 or below plays endlessly, since
   * startMusic turns it into -1.
   */
  private void playMusic(int track, int loop, byte sfx) {
    if (sfx == 1) {
      return;
    }
    // musicFiles has the three entries set by updateIntro, so track must be 0 to 2.
    if (musicFiles[track] == null) {
      return;
    }
    playVolume = soundVolume;
    startMusic(track, loop < 0 ? 0 : loop);
    try {
      currentPlayer = player;
    } catch (Exception e) {
    }
  }

  /**
   * Clearing currentPlayer first stops updateTrackPlayback from queuing the next sequence entry.
   */
  private static void stopMusic() {
    currentPlayer = null;
    stopPlayer();
  }

  /**
   * Music plays only with soundVolume not 0 and no pause. After playerCar finishes only cue 2 is
   * taken. A cue matching the current sequence is ignored unless it is 4 or 5. A finished player
   * sits in PREFETCHED (300), which queues the next sequence entry while musicLoops is 1.
   */
  private void updateTrackPlayback() {
    if (raceMusicOn && soundVolume != 0 && pauseState == 0) {
      if (pendingMusic != 0 && (pendingMusic == 2 || cars[playerCar].finished != 1)) {
        if (musicRow != pendingMusic - 1 || pendingMusic == 5 || pendingMusic == 4) {
          musicRow = (byte) (pendingMusic - 1);
          pendingMusic = 0;
          musicColumn = 0;
          playTrack(musicRow, musicColumn);
        }
        pendingMusic = 0;
      } else if (currentPlayer != null && currentPlayer.getState() == 300 && musicLoops == 1) {
        playTrack(musicRow, musicColumn);
      }
    }
  }

  /**
   * A negative sequence entry sets musicLoops 20 and uses its absolute value. musicColumn always
   * moves to the next entry.
   */
  private void playTrack(int track, int index) {
    if (soundVolume != 0) {
      // Sequence entries index soundIds, which updateIntro fills with 4 + n.
      int trackNumber = Constants.MUSIC_SEQUENCES[track][index];
      musicLoops = 1;
      if (trackNumber < 0) {
        trackNumber *= -1;
        musicLoops = 20;
      }
      playMusic(soundIds[trackNumber], musicLoops, (byte) 1);
      musicColumn++;
    }
  }

  /**
   * Queues cue 3 while sequence row 1 plays and the player's subState is 0. That happens on a
   * straight when not crashed, or in a corner once the car's segment is past cornerAhead. Cue 3
   * selects row 2, after which musicRow no longer matches, so it fires once per row-1 run.
   */
  private static void updateBrakeCue() {
    if (soundVolume != 0 && pauseState == 0 && cars[playerCar].subState == 0 && musicRow == 1) {
      if (cars[playerCar].isCorner == 0 && cars[playerCar].crashTimer == 0) {
        pendingMusic = 3;
      } else if (cars[playerCar].isCorner != 0 && cars[playerCar].segment > cars[playerCar].cornerAhead) {
        pendingMusic = 3;
      }
    }
  }

  /**
   * vibrationOn, not tipsEnabled, gates vibration.
   */
  public static void vibrate(int millis) {
    if (vibrationOn == 1) {
      Display.getDisplay(MainClass.midlet).vibrate(millis);
    }
  }

  // Text files hold sections separated by '|' with one line per CR LF.
  private static String getText(String path, int chapter, int section) {
    // The parsed table is cached and keyed by the path's hash. Switching between /lang.txt and a
    // text file reparses the whole file on each switch.
    if (path.hashCode() != lastTextHash) {
      String[] textLines = new String[150];
      byte[] loc;
      if ((loc = readResource(path)) != null) {
        String content = new String(loc);
        textTable = (String[][]) null;
        System.gc();
        int sectionCount = 0;
        for (int i = 0; i < loc.length; i++) {
          if (loc[i] == 124) {
            sectionCount++;
          }
        }
        // There is one section per '|' plus one, and each section holds up to 150 lines.
        textTable = new String[sectionCount + 1][];
        int i = 0;
        int sectionIndex = 0;
        int lineCount = 0;
        int start = 0;
        while (true) {
          // A CR ends a line, and the character after it is skipped as the LF. A '|', or reaching
          // the last character, closes the section.
          if (i < content.length() - 1 && content.charAt(i) != '|') {
            if (content.charAt(i) != '\n' && content.charAt(i) == '\r') {
              textLines[lineCount++] = content.substring(start, i);
              i++;
              start = i + 1;
            }
          } else {
            textTable[sectionIndex] = new String[lineCount];
            while (--lineCount >= 0) {
              textTable[sectionIndex][lineCount] = textLines[lineCount];
            }
            sectionIndex++;
            lineCount = 0;
            start = i + 1;
            if (i >= content.length() - 1) {
              break;
            }
          }
          i++;
        }
      }
      lastTextHash = path.hashCode();
    }
    // Indices beyond the table give an empty string instead of throwing.
    if (section < textTable.length && chapter < textTable[section].length) {
      return textTable[section][chapter];
    }
    return "";
  }

  /**
   * Probes all six language files and restores the saved choice. On first launch it picks the
   * language whose /lang.txt line is a prefix of the device locale.
   */
  private void loadLanguage() {
    byte lastLanguage = languageIndex;
    languageOk = new byte[6];
    languageCount = 0;
    languageIndex = 0;
    // Each probe sets languageOk to 1 and lets loadTextFile reset it to 0 when that text file is
    // missing. languageCount counts those left at 1.
    while (languageIndex < 6) {
      languageOk[languageIndex] = 1;
      loadTextFile();
      if (languageOk[languageIndex] == 1) {
        languageCount++;
      }
      languageIndex++;
    }
    languageIndex = lastLanguage;
    if (languageIndex < 0) {
      String locale;
      if ((locale = System.getProperty("microedition.locale")) == null) {
        languageIndex = 0;
      } else {
        String prefix = getText("/lang.txt", 0, 0);
        languageIndex = 0;
        for (; languageIndex < 6 && !locale.startsWith(prefix); prefix = getText("/lang.txt", languageIndex, 0)) {
          languageIndex++;
        }
        languageSelected = 0;
      }
      if (languageIndex >= 6) {
        languageIndex = 0;
      }
    } else {
      languageSelected = 1;
    }
  }

  /**
   * The path is built as "/text_<code>.txt" from line languageIndex of /lang.txt, and its stream is
   * opened and closed to prove the file exists. A missing resource gives a null stream, and the
   * exception marks that language unavailable.
   */
  private void loadTextFile() {
    try {
      textFilePath = "/text_" + getText("/lang.txt", languageIndex, 0) + ".txt";
      getClass().getResourceAsStream(textFilePath).close();
    } catch (Exception e) {
      languageOk[languageIndex] = 0;
    }
  }

  /**
   * Serves the scroll list (state 9) and the about screen (state 10). Code -7 returns to the main
   * menu from both, and only the list scrolls.
   */
  private void updateScroll() {
    if (pendingAction == 2) {
      nextState = 1;
      menuPage = 0;
      pendingKey = 0;
      frameCounter = 0;
    } else if (state == 9) {
      readMenuKeys();
      // readMenuKeys gives KEY_NUM8 and KEY_NUM2 for the arrows. Each 16-pixel step stays within
      // -scrollLimit and scrollMax.
      if (keyStates == KEY_NUM8) {
        scrollY = Math.max(scrollY - 16, -scrollLimit);
      } else if (keyStates == KEY_NUM2) {
        scrollY = Math.min(scrollY + 16, scrollMax);
      } else {
        redrawFlag = false;
      }
    }
  }

  /**
   * Common frame for text screens. The title bar is two tiles wider than the screen, so its end
   * caps fall off the edges. The title comes from section 0, above a translucent panel at (10, 20)
   * sized 187 by 156 with a white outline, and the soft keys are drawn last.
   */
  private void drawMenuHeader(Graphics g, byte textIndex, byte leftKey, byte rightKey) {
    if (backgroundImage == null) {
      backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
    }
    ImageUtil.drawImage(g, backgroundImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
    drawTiledBar(g, 104, 2, 208 + (menuSprites[0].getWidth() << 1), Graphics.TOP | Graphics.HCENTER, (byte) 1);
    drawText(g, getText(textFilePath, textIndex, 0), 104, 2, Graphics.HCENTER, (byte) 2);
    ImageUtil.fillAlphaRect(g, -872415232, 10, 20, 187, 156);
    g.setColor(16777215);
    g.drawRect(10, 20, 187, 156);
    drawSoftkeys(g, leftKey, rightKey, 0);
  }

  // -2 draws the default icon, -1 draws nothing, other values are text indices.
  private void drawSoftkeys(Graphics g, int leftKey, int rightKey, int section) {
    int leftIcon = 4;
    int rightIcon = 4;
    int halfWidth = menuSprites[4].getWidth() >> 1;
    int halfHeight = menuSprites[4].getHeight() >> 1;
    // While a soft-key press is pending, its icon swaps to the pressed sprite: 10 on the left, 11
    // on the right.
    if (pendingAction == 1) {
      leftIcon = 10;
    } else if (pendingAction == 2) {
      rightIcon = 11;
    }
    // The soft-key strip gets its own band except in states 9, 13 and 1.
    if (state != 9 && state != 13 && state != 1) {
      g.setColor(0);
      g.fillRect(0, 208 - menuSprites[4].getHeight(), 208, menuSprites[4].getHeight());
      g.setColor(3364181);
      g.fillRect(0, 209 - menuSprites[4].getHeight(), 208, menuSprites[4].getHeight());
    }
    if (leftKey == -2) {
      // While the options page is idle, the left confirm icon shows only on items 3 and 4, the
      // only items updateMenu accepts a confirm on.
      if (state != 1 || menuState != 0 || menuPage != 1 || menuSelected > 2 && menuSelected < 5) {
        ImageUtil.drawImage(g, menuSprites[leftIcon], 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
        ImageUtil.drawImage(g, menuSprites[5], halfWidth, 208 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
      }
    } else if (leftKey != -1) {
      ImageUtil.drawImage(g, menuSprites[leftIcon], 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
      // Labels are looked up once and cached until setState clears leftSoftLabel and rightSoftLabel.
      if (leftSoftLabel == null) {
        leftSoftLabel = getText(textFilePath, (byte) leftKey, (byte) section);
      }
      drawText(g, leftSoftLabel, halfWidth, 208 - halfHeight - (Constants.SMALL_FONT_CELL[1] >> 1), Graphics.HCENTER, (byte) 1);
    }
    if (rightKey == -2) {
      ImageUtil.drawImage(g, menuSprites[rightIcon], 208, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
      if (state == 1 && menuPage == 0) {
        ImageUtil.drawImage(g, menuSprites[7], 208 - halfWidth, 208 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
      } else {
        ImageUtil.drawImage(g, menuSprites[6], 208 - halfWidth, 208 - halfHeight, Graphics.VCENTER | Graphics.HCENTER, 0);
      }
    } else if (rightKey != -1) {
      ImageUtil.drawImage(g, menuSprites[rightIcon], 208, 208, Graphics.BOTTOM | Graphics.RIGHT, 0);
      if (rightSoftLabel == null) {
        rightSoftLabel = getText(textFilePath, (byte) rightKey, (byte) section);
      }
      drawText(g, rightSoftLabel, 208 - halfWidth, 208 - halfHeight - (Constants.SMALL_FONT_CELL[1] >> 1), Graphics.HCENTER, (byte) 1);
    }
  }

  /**
   * Draws a bar width pixels wide: a mirrored end cap, the middle tiles, then an end cap. Style 1
   * uses sprites 8 and 9 instead of 0 and 1. The leftover mid % tw is absorbed by tiles placed one
   * pixel apart. With 10-pixel tiles and width 156, mid is 136, six tiles step by 1 and thirteen
   * by 10, and the right cap lands at x + 146.
   */
  private static void drawTiledBar(Graphics graphics, int x, int y, int width, int anchor, byte style) {
    int tw = menuSprites[0].getWidth();
    int mid = width - (tw << 1);
    int sv = 0;
    if (style == 1) {
      sv = 8;
    }
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= width / 2;
    }
    if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      y -= menuSprites[0].getHeight() >> 1;
    } else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      y -= menuSprites[0].getHeight();
    }
    ImageUtil.drawImage(graphics, menuSprites[sv + 1], x, y, Graphics.TOP | Graphics.LEFT, 2);
    int cursor = x + tw;
    for (int k = 0; k < mid % tw; k++) {
      ImageUtil.drawImage(graphics, menuSprites[sv], cursor, y, Graphics.TOP | Graphics.LEFT, 0);
      cursor++;
    }
    for (int k = 0; k < mid / tw; k++) {
      ImageUtil.drawImage(graphics, menuSprites[sv], cursor, y, Graphics.TOP | Graphics.LEFT, 0);
      cursor += tw;
    }
    ImageUtil.drawImage(graphics, menuSprites[sv + 1], cursor, y, Graphics.TOP | Graphics.LEFT, 0);
  }

  /**
   * Draws text glyph by glyph after shifting x by the measured width for RIGHT or HCENTER. Codes
   * 32 to 126 map to glyph code - 32, and higher codes go through CHAR_MAP[code - 161] % 256.
   * Glyphs sit column by column in eight-row grids, so 'A' (glyph 33) is column 4, row 1. Styles 0
   * and 2 use the large fonts and 1 and 3 the small ones, with 2 and 3 as the highlight variants.
   */
  private void drawText(Graphics graphics, String text, int x, int y, int anchor, byte style) {
    short[] keys = new short[text.length()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (short) text.charAt(i);
    }
    int width = measureText(keys, style);
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      x -= width;
    } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      x -= width / 2;
    }
    for (int i = 0; i < keys.length; i++) {
      if (x > -10 || x < 208) {
        short key;
        short charIdx;
        if ((key = keys[i]) > 126) {
          charIdx = (short) (Constants.CHAR_MAP[key - 161] % 256);
        } else {
          charIdx = (short) (key - 32);
        }
        if (style == 0) {
          graphics.drawRegion(fontLarge, charIdx / 8 * Constants.LARGE_FONT_CELL[0], charIdx % 8 * Constants.LARGE_FONT_CELL[1], Constants.LARGE_FONT_CELL[0],
                  Constants.LARGE_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
          x += Constants.LARGE_FONT_WIDTHS[charIdx];
        } else if (style == 1) {
          graphics.drawRegion(fontSmall, charIdx / 8 * Constants.SMALL_FONT_CELL[0], charIdx % 8 * Constants.SMALL_FONT_CELL[1], Constants.SMALL_FONT_CELL[0],
                  Constants.SMALL_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
          x += Constants.SMALL_FONT_WIDTHS[charIdx];
        } else if (style == 2) {
          graphics.drawRegion(fontLargeHighlight, charIdx / 8 * Constants.LARGE_FONT_CELL[0], charIdx % 8 * Constants.LARGE_FONT_CELL[1], Constants.LARGE_FONT_CELL[0],
                  Constants.LARGE_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
          x += Constants.LARGE_FONT_WIDTHS[charIdx];
        } else if (style == 3) {
          graphics.drawRegion(fontSmallHighlight, charIdx / 8 * Constants.SMALL_FONT_CELL[0], charIdx % 8 * Constants.SMALL_FONT_CELL[1], Constants.SMALL_FONT_CELL[0],
                  Constants.SMALL_FONT_CELL[1], 0, x, y, Graphics.TOP | Graphics.LEFT);
          x += Constants.SMALL_FONT_WIDTHS[charIdx];
        }
      }
    }
  }

  /**
   * Sums per-glyph advances with the same glyph mapping as drawText. Any style other than 0 to 3
   * measures as 0.
   */
  private static int measureText(short[] keys, byte fontId) {
    int width = 0;
    for (int i = 0; i < keys.length; i++) {
      short key = keys[i];
      short charIdx;
      if (key > 126) {
        charIdx = (short) (Constants.CHAR_MAP[key - 161] % 256);
      } else {
        charIdx = (short) (key - 32);
      }
      if (fontId != 0 && fontId != 2) {
        if (fontId == 1 || fontId == 3) {
          width += Constants.SMALL_FONT_WIDTHS[charIdx];
        }
      } else {
        width += Constants.LARGE_FONT_WIDTHS[charIdx];
      }
    }
    return width;
  }

  private int getTextWidth(String text, byte fontId) {
    short[] keys = new short[text.length()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = (short) text.charAt(i);
    }
    return measureText(keys, fontId);
  }

  /**
   * Loads every line of section 2 and sets the scroll range, with scrollY starting at scrollMax
   * 24, the top. With 40 lines and a 10-pixel cell, (208 - 24) / 40 is 4 and scrollLimit is (40 -
   * 4) × 10 + 1 = 361, so scrollY can go down to -361.
   */
  private void initScroll() {
    int count = 0;
    for (int i = 0; i < Constants.HELP_SECTION_SIZES.length; i++) {
      count += Constants.HELP_SECTION_SIZES[i];
    }
    texts = new String[count];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = getText(textFilePath, (byte) i, 2);
    }
    scrollMax = 24;
    scrollY = 24;
    scrollLimit = (short) ((count - (208 - scrollY) / count) * Constants.SMALL_FONT_CELL[1] + 1);
  }

  /**
   * Lays the groups out from scrollY, one line per text plus a blank line after each group. Lines
   * containing '$' take no space, and only lines whose top is between 20 and 187 are drawn. A
   * bottom arrow, turned 180 degrees, shows while scrollY can still decrease, and a top arrow
   * while it can still increase.
   */
  private void drawScrollList(Graphics g) {
    drawMenuHeader(g, (byte) 4, (byte) -1, (byte) -2);
    g.setClip(10, 20, 187, 156);
    int y = scrollY;
    int textIdx = 0;
    for (int group = 0; group < Constants.HELP_SECTION_SIZES.length; group++) {
      for (int i = 0; i < Constants.HELP_SECTION_SIZES[group]; i++) {
        boolean inView = y >= 20 && y <= 187;
        if (texts[textIdx + i].indexOf(36) == -1) {
          if (inView) {
            drawText(g, texts[textIdx + i], 104, y, Graphics.HCENTER, (byte) 1);
          }
          y += Constants.SMALL_FONT_CELL[1] + 1;
        }
      }
      textIdx += Constants.HELP_SECTION_SIZES[group];
      y += Constants.SMALL_FONT_CELL[1] + 1;
    }
    g.setClip(0, 0, 208, 208);
    if (scrollY > -scrollLimit) {
      ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[1], Constants.ARROW_Y[2], Graphics.TOP | Graphics.LEFT, 3);
    }
    if (scrollY < scrollMax) {
      ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[1], Constants.ARROW_Y[0], Graphics.TOP | Graphics.LEFT, 0);
    }
  }

  /**
   * Opens a menu page with the slide-in animation, and select 127 keeps the current cursor. On the
   * main page, items whose property is missing are disabled, and the cursor moves forward past
   * disabled items. scrollCount counts the rows to draw: languageCount on the language page,
   * otherwise the enabled items.
   */
  private void enterMenu(byte page, byte select) {
    if (select != 127) {
      menuSelected = select;
    }
    menuState = 1;
    menuX = 104;
    menuY = -6;
    menuPage = page;
    pendingAction = 0;
    soundTested = false;
    itemEnabled = new byte[Constants.MENU_SIZES[menuPage]];
    for (int i = 0; i < itemEnabled.length; i++) {
      itemEnabled[i] = 1;
    }
    // Main menu (page 0)
    if (menuPage == 0) {
      if (moreGamesUrl == null) {
        moreGamesUrl = getAppProperty("MoreGames");
        // getAppProperty returns " " for a missing or empty property, so a missing property turns
        // into "off".
        if (moreGamesUrl.equals(" ")) {
          moreGamesUrl = "off";
        }
      }
      if (moreGamesUrl.compareTo("off") == 0) {
        itemEnabled[4] = 0;
      }
      if (clubGamesUrl == null) {
        clubGamesUrl = getAppProperty("ClubGames");
        if (clubGamesUrl.equals(" ")) {
          clubGamesUrl = "off";
        }
      }
      if (clubGamesUrl.compareTo("off") == 0) {
        itemEnabled[5] = 0;
      }
    }
    while (itemEnabled[menuSelected] == 0) {
      menuSelected = (byte) ((menuSelected + 1) % Constants.MENU_SIZES[menuPage]);
    }
    scrollCount = Constants.MENU_SIZES[menuPage];
    // Language selection menu (page 2)
    if (menuPage == 2) {
      scrollCount = languageCount;
    } else {
      scrollCount = 0;
      for (int i = 0; i < itemEnabled.length; i++) {
        if (itemEnabled[i] == 1) {
          scrollCount++;
        }
      }
      if (menuPage == 0) {
        playMusic(2, 1, (byte) 0);
      }
    }
    // visibleCount is half the row count rounded up, so 7 rows give 4. drawMenuList places rows
    // relative to it.
    visibleCount = scrollCount;
    if (visibleCount % 2 != 0) {
      visibleCount++;
    }
    visibleCount >>= 1;
    backgroundImage = null;
  }

  /**
   * Turns held keys into one menu event per press. RIGHT, LEFT, UP and DOWN become the digit codes
   * 6, 4, 2 and 8 in keyStates, checked in that order. FIRE becomes a confirm (pendingKey -6,
   * pendingAction 1) and stops the music. keyStates is cleared first, so it holds no event while a
   * key stays held.
   */
  private void readMenuKeys() {
    int keys = getKeyStates();
    keyStates = 0;
    if ((keys & RIGHT_PRESSED) == RIGHT_PRESSED && !keyHeld) {
      keyStates = KEY_NUM6;
      keyHeld = true;
    } else if ((keys & LEFT_PRESSED) == LEFT_PRESSED && !keyHeld) {
      keyStates = KEY_NUM4;
      keyHeld = true;
    } else if ((keys & UP_PRESSED) == UP_PRESSED && !keyHeld) {
      keyStates = KEY_NUM2;
      keyHeld = true;
    } else if ((keys & DOWN_PRESSED) == DOWN_PRESSED && !keyHeld) {
      keyStates = KEY_NUM8;
      keyHeld = true;
    } else if ((keys & FIRE_PRESSED) == FIRE_PRESSED && !keyHeld) {
      stopMusic();
      pendingKey = -6;
      pendingAction = 1;
      keyHeld = true;
    } else if (keys == 0 && keyHeld) {
      keyHeld = false;
    }
  }

  /**
   * Runs one step of the menu animation or, when the menu is idle, handles one input event.
   */
  private void updateMenu() {
    readMenuKeys();
    // An idle menu skips redrawing unless a key arrived. On the main page it still redraws every
    // eighth frame, when getRowText may switch to the next text variant.
    if (menuState == 0 && keyStates == 0 && (menuPage != 0 || frameCounter % 8 != 0)) {
      redrawFlag = false;
    }
    if (menuState == 1) {
      // menuY goes -6, 24, 54 and on to 174, so the slide-in takes six frames.
      menuY += 30;
      if (menuY > 156) {
        menuState = 0;
      }
    } else if (menuState == 3) {
      // menuX goes 104, 56, 8 and on to -232, so the slide-out takes seven frames before the
      // action runs.
      menuX -= 48;
      if (menuX < -208) {
        activateMenuItem();
      }
    } else if (menuState == 2) {
      animCounter--;
      if (animCounter == 0) {
        menuState = 3;
      }
    } else {
      if (pendingAction != 0) {
        // Back counts only once a language has been chosen, so the first-launch language page
        // cannot be left without picking one.
        if (pendingAction == 2 && languageSelected == 1) {
          menuState = 3;
        } else if (pendingAction == 1 && (menuPage != 1 || menuSelected == 3 || menuSelected == 4)) {
          menuState = 2;
          animCounter = 4;
        } else {
          pendingAction = 0;
        }
        pendingKey = 0;
        return;
      }
      if (keyStates == KEY_NUM2) {
        // Adding size - 1 wraps upward without a negative modulo, so from item 0 of a 7-item page
        // the cursor goes to 6. Unavailable languages or disabled items are skipped the same way.
        menuSelected = (byte) ((menuSelected + Constants.MENU_SIZES[menuPage] - 1) % Constants.MENU_SIZES[menuPage]);
        if (menuPage == 2) {
          while (languageOk[menuSelected] == 0) {
            menuSelected = (byte) ((menuSelected + Constants.MENU_SIZES[menuPage] - 1) % Constants.MENU_SIZES[menuPage]);
          }
        } else {
          while (itemEnabled[menuSelected] == 0) {
            menuSelected = (byte) ((menuSelected + Constants.MENU_SIZES[menuPage] - 1) % Constants.MENU_SIZES[menuPage]);
          }
        }
        keyStates = 0;
        return;
      }
      if (keyStates == KEY_NUM8) {
        menuSelected = (byte) ((menuSelected + 1) % Constants.MENU_SIZES[menuPage]);
        if (menuPage == 2) {
          while (languageOk[menuSelected] == 0) {
            menuSelected = (byte) ((menuSelected + 1) % Constants.MENU_SIZES[menuPage]);
          }
        } else {
          while (itemEnabled[menuSelected] == 0) {
            menuSelected = (byte) ((menuSelected + 1) % Constants.MENU_SIZES[menuPage]);
          }
        }
        keyStates = 0;
        return;
      }
      if ((keyStates == KEY_NUM4 || keyStates == KEY_NUM6) && menuPage == 1 && (menuSelected <= 2 || menuSelected >= 5)) {
        if (menuSelected == 0) {
          // ~vibrationOn & 1 flips between 0 and 1. vibrate() buzzes only when the new value is 1.
          vibrationOn = (byte) (~vibrationOn & 1);
          vibrate(500);
        } else if (menuSelected == 1) {
          soundTested = false;
          if (keyStates == KEY_NUM4) {
            // soundVolume stays within 0 to 5 and also sets the music volume through playMusic.
            soundVolume = (byte) Math.max(0, soundVolume - 1);
          } else if (keyStates == KEY_NUM6) {
            soundVolume = (byte) Math.min(5, soundVolume + 1);
          }
        } else if (menuSelected == 2) {
          tipsEnabled = (byte) (~tipsEnabled & 1);
          for (int i = 0; i < 9; i++) {
            // Switching tipsEnabled on clears all nine HINT_FLAGS states to 0. Switching it off
            // marks them all 1, so takePendingHint finds nothing pending.
            Constants.HINT_FLAGS[i << 1] = (byte) (1 - tipsEnabled);
          }
        } else if (menuSelected == 5) {
          if (keyStates == KEY_NUM4) {
            lapCount = (byte) Math.max(3, lapCount - 1);
          } else if (keyStates == KEY_NUM6) {
            lapCount = (byte) Math.min(9, lapCount + 1);
          }
        }
        keyStates = 0;
        return;
      }
      // The volume preview plays once the volume item is selected and 300 ms have passed since the
      // last key release on this page. soundTested then blocks repeats until the volume changes or
      // a page is entered.
      if (menuState == 0 && menuPage == 1 && menuSelected == 1 && !soundTested && System.currentTimeMillis() - lastKeyReleaseTime > 300L) {
        soundTested = true;
        playMusic(0, 1, (byte) 0);
      }
    }
  }

  /**
   * This runs once the slide-out ends. Dialogs are opened through dialogType: 1 resets best times,
   * 2 opens a link, 3 exits, 4 restarts mode 2.
   */
  private void activateMenuItem() {
    // Main menu (page 0)
    if (menuPage == 0) {
      // On the main page, back opens the exit dialog, as item 6 does.
      if (pendingAction == 2) {
        nextState = 12;
        dialogType = 3;
      } else if (menuSelected == 0) {
        enterMenu((byte) 3, Constants.MENU_DEFAULT_CURSOR[3]);
      } else if (menuSelected == 1) {
        enterMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
      } else if (menuSelected == 2) {
        nextState = 9;
      } else if (menuSelected == 3) {
        nextState = 10;
      } else if (menuSelected == 4) {
        nextState = 13;
        moreGamesType = 0;
      } else if (menuSelected == 5) {
        nextState = 13;
        moreGamesType = 1;
      } else if (menuSelected == 6) {
        nextState = 12;
        dialogType = 3;
      }
    // Options menu (page 1)
    } else if (menuPage == 1) {
      // Back, or items 0 to 2, return to the main page and save the adjusted settings.
      if (pendingAction == 2 || menuSelected <= 2) {
        enterMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
        saveData((byte) 0);
      }
      if (menuSelected == 3) {
        enterMenu((byte) 2, Constants.MENU_DEFAULT_CURSOR[2]);
      } else if (menuSelected == 4) {
        nextState = 12;
        dialogType = 1;
      }
    // Language selection menu (page 2)
    } else if (menuPage == 2) {
      // Confirming a language stores it and reloads the text path and menu texts. It then goes to
      // the main page on first launch, or back to the options page otherwise.
      if (pendingAction == 1) {
        languageIndex = menuSelected;
        loadTextFile();
        saveData((byte) 0);
        texts = null;
        int count = 2;
        for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
          count += Constants.MENU_SIZES[i];
        }
        texts = new String[count];
        for (byte i = 0; i < texts.length; i++) {
          texts[i] = getText(textFilePath, i, 1);
        }
        if (languageSelected == 0) {
          languageSelected = 1;
          enterMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
        } else {
          enterMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
        }
      } else if (pendingAction == 2 && languageSelected == 1) {
        enterMenu((byte) 1, Constants.MENU_DEFAULT_CURSOR[1]);
      }
    // Mode selection menu (page 3)
    } else if (menuPage == 3) {
      qualifying = 0;
      if (pendingAction == 2) {
        enterMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
      } else if (menuSelected == 0) {
        raceMode = 0;
        nextState = 11;
      } else if (menuSelected == 1) {
        raceMode = 1;
        nextState = 11;
      } else if (menuSelected == 2) {
        // savedChampionshipTrack -1 means mode 2 is not in progress, so it starts at track 0 with the slots
        // cleared. Otherwise page 4 offers to continue or restart.
        if (savedChampionshipTrack == -1) {
          savedChampionshipTrack = 0;
          trackIndex = 0;
          raceMode = 2;
          qualifying = 1;
          for (int i = 0; i < 6; i++) {
            Constants.CHAMPIONSHIP_STANDINGS[i << 1] = 0;
            Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = 0;
          }
          saveData((byte) 0);
          nextState = 11;
        } else {
          enterMenu((byte) 4, Constants.MENU_DEFAULT_CURSOR[4]);
        }
      }
    // Car selection menu (page 4)
    } else if (menuPage == 4) {
      if (pendingAction == 2) {
        enterMenu((byte) 0, Constants.MENU_DEFAULT_CURSOR[0]);
      } else if (menuSelected == 0) {
        raceMode = 2;
        qualifying = 1;
        trackIndex = savedChampionshipTrack;
        for (int i = 0; i < 6; i++) {
          Constants.CHAMPIONSHIP_STANDINGS[i << 1] = savedScores[i];
          // savedWins comes back through a byte cast, which keeps only its low 8 bits.
          Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = (byte) savedWins[i];
        }
        nextState = 11;
      } else if (menuSelected == 1) {
        raceMode = 2;
        qualifying = 1;
        for (int i = 0; i < 6; i++) {
          Constants.CHAMPIONSHIP_STANDINGS[i << 1] = 0;
          Constants.CHAMPIONSHIP_STANDINGS[(i << 1) + 1] = 0;
        }
        saveData((byte) 0);
        // A restart first asks through dialog 4. updateDialog then resets savedChampionshipTrack and
        // trackIndex.
        nextState = 12;
        dialogType = 4;
      }
    }
    // pendingAction is cleared last, so the press that started the slide does not act again on the
    // new page.
    pendingAction = 0;
  }

  // Entries may hold several variants separated by '/', shown in turn.
  private String getRowText(int i) {
    // Splits the entry on '/' into at most 10 variants and shows one for every 8 frames. "A/B"
    // gives A for frames 0 to 7, B for 8 to 15, then A again.
    String s = texts[i];
    String[] rows = new String[10];
    int pos = 0;
    int count = 0;
    int done = 0;
    do {
      if (s.indexOf("/", pos) != -1) {
        rows[count] = s.substring(pos, s.indexOf("/", pos));
        pos = s.indexOf("/", pos) + 1;
      } else {
        rows[count] = s.substring(pos, s.length());
        done = 1;
      }
      count++;
    } while (count < rows.length && done == 0);
    return rows[frameCounter / 8 % count];
  }

  /**
   * Draws the current page from the bottom up. firstItem is where the page's texts start, and
   * valueBase is the index after all pages, where the two value labels sit. row counts down only
   * for drawn items, so disabled items and unavailable languages leave no gap.
   */
  private void drawMenuList(Graphics g) {
    if (backgroundImage == null) {
      backgroundImage = ImageUtil.loadImage("/Menu_SCR.png");
    }
    ImageUtil.drawImage(g, backgroundImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
    int firstItem = 0;
    int valueBase = 0;
    for (int i = 0; i < Constants.MENU_SIZES.length; i++) {
      valueBase += Constants.MENU_SIZES[i];
      if (i < menuPage) {
        firstItem += Constants.MENU_SIZES[i];
      }
    }
    int row = scrollCount - 1;
    for (int item = Constants.MENU_SIZES[menuPage] - 1; item >= 0; item--) {
      String label = getRowText(firstItem + item);
      int color = 0;
      int barStyle = 0;
      // Each row's slot is 208 × (45 + (row - visibleCount) × 8) / 100, so with visibleCount 4,
      // row 4 sits at 93 and row 0 at 27. While the list slides in, rows whose slot is lower are
      // held at menuY.
      int k = Math.min(208 * (45 + (row - visibleCount) * 8) / 100, menuY);
      if (itemEnabled[item] != 0) {
        if (menuPage == 1) {
          if (item == 0) {
            label = label + ": " + texts[valueBase + vibrationOn];
          } else if (item == 1) {
            label = label + ": " + Integer.toString(soundVolume);
          } else if (item == 2) {
            label = label + ": " + texts[valueBase + tipsEnabled];
          } else if (item == 5) {
            label = label + ": " + Integer.toString(lapCount);
          }
          if (menuState == 0 && menuSelected == item && (menuSelected <= 2 || menuSelected >= 5)) {
            label = "< " + label + " >";
          }
        } else if (menuPage == 2 && languageOk[item] == 0) {
          continue;
        }
        // The selected row gets a translucent band and a highlighted bar and text when idle. While
        // blinking it gets them only on odd animCounter values, which makes it flash.
        if (menuState != 1 && menuState != 3 && item == menuSelected && (menuState != 2 || animCounter % 2 != 0)) {
          color = 2;
          barStyle = 1;
          ImageUtil.fillAlphaRect(g, -2013265665, 0, k - 1, 208, menuSprites[0].getHeight() + 2);
        }
        drawTiledBar(g, menuX, k, 156, Graphics.TOP | Graphics.HCENTER, (byte) barStyle);
        drawText(g, label, menuX - 66, k, Graphics.LEFT, (byte) color);
        row--;
      }
    }
    ImageUtil.drawImage(g, menuSprites[2], Constants.ARROW_X[1], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 0);
    ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[1], Constants.ARROW_Y[0], Graphics.TOP | Graphics.LEFT, 0);
    ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[1], Constants.ARROW_Y[2], Graphics.TOP | Graphics.LEFT, 3);
    if (menuPage == 1 && (menuSelected <= 2 || menuSelected >= 5)) {
      ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[0], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 6);
      ImageUtil.drawImage(g, menuSprites[3], Constants.ARROW_X[2], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 5);
    }
    // On the first-launch language page the right soft key is hidden.
    if (menuPage == 2 && languageSelected != 1) {
      drawSoftkeys(g, -2, -1, 0);
    } else {
      drawSoftkeys(g, -2, -2, 0);
    }
  }

  /**
   * On the final loading step, fills soundIds with 4 to 11 and reads the three music files into
   * memory for startMusic.
   */
  private void updateIntro() {
    if (introTimer == 1) {
      soundIds = new int[8];
      for (int i = 0; i < 8; i++) {
        soundIds[i] = 4 + i;
      }
      musicFiles = new String[] {"/soundtest.mid", "/record.mid", "/menu.mid"};
      loadSounds(musicFiles);
    }
    introTimer--;
  }

  /**
   * The cover and loading label are drawn only on the first frame of the state, and the cover is
   * then released. Later frames redraw only the bar, which grows by LOADING_BAR_SIZE[0] /
   * introTotal pixels per finished step, so a size of 180 over 9 steps adds 20 per step.
   */
  private void drawIntro(Graphics graphics) {
    if (frameCounter == 0) {
      ImageUtil.drawImage(graphics, coverImage, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
      coverImage = null;
      System.gc();
      drawText(graphics, getText(textFilePath, 3, 0), 4, 191, Graphics.LEFT, (byte) 2);
    }
    graphics.setColor(-65536);
    graphics.fillRect(getTextWidth(getText(textFilePath, 3, 0), (byte) 0) + 9, 195, Constants.LOADING_BAR_SIZE[0] / introTotal * (introTotal - introTimer), Constants.LOADING_BAR_SIZE[1]);
  }

  /**
   * Handles the dialog's two soft keys by dialogType: code -6 confirms and -7 declines. For type
   * 0, confirming sets a silent volume to 3 and declining mutes, and the intro follows either way.
   * Type 1 restores DEFAULT_BEST_TIMES on confirm. Declining returns to the menu, or to the promo
   * screen for type 2, and saves the settings.
   */
  private void updateDialog() {
    if (pendingKey == -6) {
      if (dialogType == 0) {
        if (soundVolume == 0) {
          soundVolume = 3;
          saveData((byte) 0);
        }
        nextState = 2;
      } else if (dialogType == 1) {
        for (int i = 0; i < 3; i++) {
          bestTimes[i] = Constants.DEFAULT_BEST_TIMES[i];
        }
        nextState = 127;
        saveData((byte) 0);
      } else if (dialogType == 2) {
        openMoreGames();
      } else if (dialogType == 3) {
        MainClass.quit();
      } else if (dialogType == 4) {
        nextState = 11;
        savedChampionshipTrack = 0;
        trackIndex = 0;
      }
      pendingKey = 0;
    } else if (pendingKey == -7) {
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
      saveData((byte) 0);
      pendingKey = 0;
    }
  }

  /**
   * The three dialog lines sit at 208 × (35 + 5i) / 100, which is y 72, 83 and 93, inside a
   * translucent 145 by 104 panel. The soft keys show texts 1 and 2 of section 0.
   */
  private void drawDialog(Graphics graphics) {
    ImageUtil.drawImage(graphics, backgroundImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
    ImageUtil.fillAlphaRect(graphics, -872415232, 31, 41, 145, 104);
    graphics.setColor(16777215);
    graphics.drawRect(31, 41, 145, 104);
    for (int i = 0; i < texts.length; i++) {
      drawText(graphics, texts[i], 104, 208 * (35 + 5 * i) / 100, Graphics.HCENTER, (byte) 1);
    }
    drawSoftkeys(graphics, 1, 2, 0);
  }

  /**
   * Picks the link by screen and page: ClubGames_URL for the club screen, MoreGames_URL1,
   * MoreGames_URL2 and so on for promo pages, and MoreGames_URLT for the last page. An unset
   * property comes back as " " and nothing happens. Otherwise the platform is asked to open the
   * link and the application quits.
   */
  private void openMoreGames() {
    try {
      String url;
      if (moreGamesType == 1) {
        url = getAppProperty("ClubGames_URL");
      } else if (promoIndex < Constants.PROMO_LINE_COUNTS.length - 1) {
        url = getAppProperty("MoreGames_URL" + (promoIndex + 1));
      } else {
        url = getAppProperty("MoreGames_URLT");
      }
      if (!url.equals(" ")) {
        ((MIDlet) MainClass.midlet).platformRequest(url);
        MainClass.quit();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Left and right page through the promos only on the more-games screen. Confirm opens the link
   * dialog only when the matching property is "wap", and -7 returns to the main menu.
   */
  private void updateMoreGames() {
    readMenuKeys();
    if (keyStates == KEY_NUM4 && promoIndex > 0 && moreGamesType == 0) {
      promoIndex--;
      keyStates = 0;
    } else if (keyStates == KEY_NUM6 && promoIndex < Constants.PROMO_LINE_COUNTS.length - 1 && moreGamesType == 0) {
      promoIndex++;
      keyStates = 0;
    } else if (pendingKey == -6) {
      if (moreGamesType == 0 && moreGamesUrl.compareTo("wap") == 0 || moreGamesType == 1 && clubGamesUrl.compareTo("wap") == 0) {
        nextState = 12;
        dialogType = 2;
      }
      pendingKey = 0;
    } else if (pendingKey == -7) {
      nextState = 1;
      menuPage = 0;
      pendingKey = 0;
    } else {
      redrawFlag = false;
    }
  }

  private void drawMoreGames(Graphics graphics) {
    int leftKey = -1;
    int titleIndex = 12;
    if (moreGamesType == 1) {
      titleIndex = 19;
    }
    if (moreGamesType == 0 && moreGamesUrl.compareTo("wap") == 0 || moreGamesType == 1 && clubGamesUrl.compareTo("wap") == 0) {
      leftKey = -2;
    }
    drawMenuHeader(graphics, (byte) titleIndex, (byte) leftKey, (byte) -2);
    int y = 29;
    if (moreGamesType == 0) {
      for (byte j = 0; j < Constants.PROMO_LINE_COUNTS[promoIndex]; j++) {
        String text = getText(textFilePath, j, (byte) (9 + promoIndex));
        // The last line of a promo page shows only when the property is "wap" or on the last page.
        // A line containing '$' draws the page's image in its place and reserves the image height
        // plus one line.
        if (moreGamesUrl.compareTo("wap") == 0 || promoIndex >= Constants.PROMO_LINE_COUNTS.length - 1 || j != Constants.PROMO_LINE_COUNTS[promoIndex] - 1) {
          if (text.indexOf(36) == -1) {
            drawText(graphics, text, 104, y, Graphics.HCENTER, (byte) 1);
            y += Constants.SMALL_FONT_CELL[1] + 1;
          } else {
            ImageUtil.drawImage(graphics, promoImages[promoIndex], 104, y, Graphics.TOP | Graphics.HCENTER, 0);
            y += promoImages[promoIndex].getHeight() + Constants.SMALL_FONT_CELL[1] + 1;
          }
        }
      }
    } else if (moreGamesType == 1) {
      for (byte j = 0; j < 7; j++) {
        drawText(graphics, getText(textFilePath, j, 13), 104, y, Graphics.HCENTER, (byte) 1);
        y += Constants.SMALL_FONT_CELL[1] + 1;
      }
    }
    if (moreGamesType == 0 && promoIndex > 0) {
      ImageUtil.drawImage(graphics, menuSprites[3], Constants.ARROW_X[0], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 6);
    }
    if (moreGamesType == 0 && promoIndex < Constants.PROMO_LINE_COUNTS.length - 1) {
      ImageUtil.drawImage(graphics, menuSprites[3], Constants.ARROW_X[2], Constants.ARROW_Y[1], Graphics.TOP | Graphics.LEFT, 5);
    }
  }

  /**
   * Waits for a confirm on the final standings screen, then returns to the menu.
   */
  private void updateBackToMenu() {
    readMenuKeys();
    if (pendingKey == -6) {
      nextState = 1;
      pendingKey = 0;
    }
  }

  private void drawResultsScreen(Graphics graphics) {
    drawMenuHeader(graphics, (byte) 26, (byte) -2, (byte) -1);
    // place stops at the first standings entry whose controlType is 0, giving that car's final
    // position, where 0 is first.
    int place = 0;
    while (place < carCount && cars[scoreOrder[place]].controlType != 0) {
      place++;
    }
    int style = 1;
    drawText(graphics, texts[5], 104, 124, Graphics.HCENTER, (byte) 1);
    drawText(graphics, texts[6], 104, 135, Graphics.HCENTER, (byte) 1);
    if (place > 0) {
      drawText(graphics, texts[7], 104, 145, Graphics.HCENTER, (byte) 1);
    }
    // When the player is first, texts 1 to 3 flash every 2 frames. The place line joins texts 3
    // and 4 with place + 1.
    if (place == 0 && frameCounter / 2 % 2 == 0) {
      style = 3;
    }
    drawText(graphics, texts[1], 104, 72, Graphics.HCENTER, (byte) style);
    drawText(graphics, texts[2], 104, 83, Graphics.HCENTER, (byte) style);
    drawText(graphics, texts[3] + texts[4] + " " + Integer.toString(place + 1), 104, 93, Graphics.HCENTER, (byte) style);
    if (frameCounter / 2 % 2 == 0) {
      style = 3;
    }
    drawText(graphics, texts[0], 104, 41, Graphics.HCENTER, (byte) style);
  }

  /**
   * Slides the two title images in over six frames, fades an overlay over frames 7 to 12, then
   * shows three lines of section 3 near the bottom. The logo's x is -w + (w + 18) × frame / 6,
   * reaching 18 at frame 6, so with w 100, frame 3 gives -41. The second image moves left from 208
   * by 26 pixels per frame and stops at 52.
   */
  private void drawSplash(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 208, 208);
    int logoX;
    if ((logoX = -titleImages[1].getWidth() + (titleImages[1].getWidth() + 18) * frameCounter / 6) > 18) {
      logoX = 18;
    }
    ImageUtil.drawImage(graphics, titleImages[1], logoX, 33, Graphics.TOP | Graphics.LEFT, 0);
    int subX;
    if ((subX = 208 - frameCounter * 156 / 6) < 52) {
      subX = 52;
    }
    ImageUtil.drawImage(graphics, titleImages[0], subX, 46, Graphics.TOP | Graphics.LEFT, 0);
    if (frameCounter > 6 && frameCounter <= 12) {
      ImageUtil.fillAlphaRect(graphics, 0xffffff | (6 - frameCounter) * 255 / 6 << 24, 0, 0, 208, 208);
    }
    if (frameCounter > 6) {
      for (byte i = 0; i < 3; i++) {
        drawText(graphics, getText(textFilePath, i, 3), 104, 208 - Constants.LARGE_FONT_CELL[1] * (3 - i), Graphics.BASELINE | Graphics.HCENTER, (byte) 1);
      }
    }
  }

  /**
   * Shows the application name, version and vendor from the MIDlet properties among texts 9 to 11.
   * The Support property shows only when it is set.
   */
  private void drawAbout(Graphics graphics) {
    drawMenuHeader(graphics, (byte) 8, (byte) -1, (byte) -2);
    drawText(graphics, getAppProperty("MIDlet-Name"), 104, 41, Graphics.HCENTER, (byte) 1);
    drawText(graphics, getAppProperty("MIDlet-Version"), 104, 52, Graphics.HCENTER, (byte) 1);
    drawText(graphics, getText(textFilePath, 9, 0), 104, 72, Graphics.HCENTER, (byte) 1);
    drawText(graphics, getAppProperty("MIDlet-Vendor"), 104, 83, Graphics.HCENTER, (byte) 1);
    drawText(graphics, getText(textFilePath, 10, 0), 104, 104, Graphics.HCENTER, (byte) 1);
    drawText(graphics, getText(textFilePath, 11, 0), 104, 114, Graphics.HCENTER, (byte) 1);
    String str;
    if (!(str = getAppProperty("Support")).equals(" ")) {
      drawText(graphics, str, 104, 145, Graphics.HCENTER, (byte) 1);
    }
  }

  private void updateTrackSelect() {
    readMenuKeys();
    // trackIndex is fixed in mode 2 and wraps through 0 to 2 otherwise.
    if (keyStates == KEY_NUM2 && raceMode != 2) {
      trackIndex = (byte) ((trackIndex + 3 - 1) % 3);
    } else if (keyStates == KEY_NUM8 && raceMode != 2) {
      trackIndex = (byte) ((trackIndex + 1) % 3);
    } else if (pendingKey == -6) {
      nextState = 14;
      pendingKey = 0;
    } else if (pendingKey == -7) {
      nextState = 1;
      pendingKey = 0;
    } else {
      redrawFlag = false;
    }
  }

  /**
   * Draws three rows starting at (156 + 206i) × 208 / 1000, which is y 32, 75 and 118. Each row
   * has a framed thumbnail and a bar with the track name, its length from TRACK_LENGTHS and its
   * best time. The chosen track uses the selected thumbnail and highlighted styles, and in mode 2
   * the header shows text 1 with the race number.
   */
  private void drawTrackSelect(Graphics graphics) {
    ImageUtil.drawImage(graphics, backgroundImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT, 0);
    drawTiledBar(graphics, 104, 3, 195, Graphics.HCENTER, (byte) 1);
    if (raceMode != 2) {
      drawText(graphics, texts[0], 24, 3, Graphics.LEFT, (byte) 2);
    } else {
      drawText(graphics, texts[1] + " " + Integer.toString(trackIndex + 1), 24, 3, Graphics.LEFT, (byte) 2);
    }
    for (int i = 0; i < 3; i++) {
      int barStyle = 0;
      int nameStyle = 0;
      int textStyle = 1;
      int color = 7838139;
      int offset = 0;
      if (i == trackIndex) {
        barStyle = 1;
        nameStyle = 2;
        textStyle = 3;
        color = 16763904;
        offset = 3;
      }
      graphics.setColor(color);
      graphics.fillRect(6, (156 + 206 * i) * 208 / 1000, circuitImages[0].getWidth() + 2, circuitImages[0].getHeight() + 2);
      ImageUtil.drawImage(graphics, circuitImages[offset + i], 7, (156 + 206 * i) * 208 / 1000 + 1, Graphics.TOP | Graphics.LEFT, 0);
      drawTiledBar(graphics, 75, (156 + 206 * i) * 208 / 1000, 124, Graphics.TOP | Graphics.LEFT, (byte) barStyle);
      drawText(graphics, texts[4 + i], 88, (156 + 206 * i) * 208 / 1000, Graphics.TOP | Graphics.LEFT, (byte) nameStyle);
      drawText(graphics, texts[2] + " " + Integer.toString(Constants.TRACK_LENGTHS[i]) + " m.", 84, 208 * (237 + 206 * i) / 1000, Graphics.LEFT, (byte) textStyle);
      drawText(graphics, texts[3] + " " + formatTime(bestTimes[i]), 84, 208 * (294 + 206 * i) / 1000, Graphics.LEFT, (byte) textStyle);
    }
    drawSoftkeys(graphics, -2, -2, 0);
  }

  /**
   * Opens the pause menu on any soft-key press during the race, stopping the music. While paused,
   * confirm resumes (item 0) or quits to the main menu through a closing wipe (item 1). Up and
   * down move between the two items.
   */
  private void updatePauseMenu() {
    if (pauseState == 0) {
      if (pendingKey != 0) {
        stopMusic();
        pauseState = -1;
        pauseSelection = 0;
        pendingAction = 0;
      }
    } else {
      readMenuKeys();
      if (pendingKey != 0) {
        if (pauseSelection == 1) {
          startTransition((byte) 1, (byte) 0);
          nextState = 1;
          menuPage = 0;
          pauseState = 0;
        } else if (pauseSelection == 0) {
          dirtyFlag = true;
          pauseState = 0;
          // playTrack moves musicColumn on, so stepping back replays the same entry.
          if (hintTimer == 0 && musicColumn != 0) {
            musicColumn--;
            playTrack(musicRow, musicColumn);
          }
        }
      } else if (keyStates == KEY_NUM2 && pauseState != 0 && pauseSelection != 0) {
        pauseSelection = 0;
        keyStates = 0;
      } else if (keyStates == KEY_NUM8 && pauseState != 0 && pauseSelection != 1) {
        pauseSelection = 1;
        keyStates = 0;
      } else {
        redrawFlag = false;
      }
    }
    // Cleared every frame, so the press that opened or closed the menu does not carry over.
    pendingKey = 0;
  }

  /**
   * HINT_FLAGS comes in pairs: the even entry holds the state (0, -1 pending, 1 shown) and the
   * odd one the number of lines, read from section hintIndex / 2 + 17.
   */
  private void drawHint(Graphics graphics) {
    int y = 41;
    graphics.setColor(0);
    // The outer panel is lines × (cell + 1) + 8 high and the inner fill is 2 less. For 3 lines and
    // a 10-pixel cell, that is 41 and 39 pixels.
    graphics.fillRect(0, 41, 208, Constants.HINT_FLAGS[hintIndex + 1] * (Constants.SMALL_FONT_CELL[1] + 1) + 8);
    graphics.setColor(-12566464);
    graphics.fillRect(0, 42, 208, Constants.HINT_FLAGS[hintIndex + 1] * (Constants.SMALL_FONT_CELL[1] + 1) + 6);
    y += 3;
    for (int i = 0; i < Constants.HINT_FLAGS[hintIndex + 1]; i++) {
      drawText(graphics, getText(textFilePath, (byte) i, (byte) (hintIndex / 2 + 17)), 104, y, Graphics.HCENTER, (byte) 1);
      y += Constants.SMALL_FONT_CELL[1] + 1;
    }
  }

  // Flags marked -1 are pending; the first one found is shown and marked done.
  private boolean takePendingHint() {
    // allHintsShown is the AND of the nine states taken before marking, so it is non-zero only if
    // none of them is 0.
    allHintsShown = Constants.HINT_FLAGS[0];
    for (int i = 0; i < 18; i += 2) {
      allHintsShown &= Constants.HINT_FLAGS[i];
    }
    for (int i = 0; i < 18; i += 2) {
      if (Constants.HINT_FLAGS[i] == -1) {
        hintIndex = (byte) i;
        Constants.HINT_FLAGS[i] = 1;
        stopMusic();
        return true;
      }
    }
    return false;
  }

  /**
   * Dims the whole view and draws two bars at 208 × 30 / 100 = 62 and 208 × 40 / 100 = 83. The
   * unselected item is drawn first, then a translucent band and the highlighted bar for the
   * selected one. Item 0 shows text 18 and item 1 text 7.
   */
  private void drawPauseMenu(Graphics graphics) {
    if (pauseState != 0) {
      ImageUtil.fillAlphaRect(graphics, Integer.MIN_VALUE, 0, 0, 208, 208);
      int other = 1 - pauseSelection;
      drawTiledBar(graphics, 104, 208 * (30 + other * 10) / 100, 156, Graphics.TOP | Graphics.HCENTER, (byte) 0);
      drawText(graphics, getText(textFilePath, (byte) (18 - 11 * other), 0), 41, 208 * (30 + other * 10) / 100, Graphics.LEFT, (byte) 0);
      ImageUtil.fillAlphaRect(graphics, -2013265665, 0, 208 * (30 + pauseSelection * 10) / 100 - 1, 208, menuSprites[0].getHeight() + 2);
      drawTiledBar(graphics, 104, 208 * (30 + pauseSelection * 10) / 100, 156, Graphics.TOP | Graphics.HCENTER, (byte) 1);
      drawText(graphics, getText(textFilePath, (byte) (18 - 11 * pauseSelection), 0), 41, 208 * (30 + pauseSelection * 10) / 100, Graphics.LEFT, (byte) 2);
    }
  }

  /**
   * Records a key for the next frame. Soft-key codes set pendingAction (1 for -6 or -5, 2 for -7)
   * and keyAction, and direction keys become digit codes in keyCode. During a menu animation
   * pendingAction is dropped, so presses cannot queue up.
   */
  public final synchronized void keyPressed(int keyCode) {
    if (keyCode != -6 && keyCode != -5) {
      if (keyCode == -7) {
        pendingAction = 2;
      }
    } else {
      pendingAction = 1;
    }
    if (state == 1 && menuState != 0) {
      pendingAction = 0;
    }
    // Code -5 counts as key 5 in a running race and as a confirm (-6) anywhere else.
    if (keyCode == -5) {
      if (state == 4 && pauseState == 0) {
        this.keyCode = KEY_NUM5;
      } else {
        keyAction = -6;
      }
    } else if (keyCode != -6 && keyCode != -7) {
      // Game actions UP, DOWN, LEFT and RIGHT and keys 2, 8, 4 and 6 map to '2', '8',
      // '4' and '6'. Keys 1, 3 and 5 all become '5'.
      if (getGameAction(keyCode) != UP && keyCode != KEY_NUM2) {
        if (getGameAction(keyCode) != DOWN && keyCode != KEY_NUM8) {
          if (getGameAction(keyCode) != LEFT && keyCode != KEY_NUM4) {
            if (getGameAction(keyCode) != RIGHT && keyCode != KEY_NUM6) {
              if (keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM5) {
                this.keyCode = (byte) keyCode;
              } else {
                this.keyCode = KEY_NUM5;
              }
            } else {
              this.keyCode = KEY_NUM6;
            }
          } else {
            this.keyCode = KEY_NUM4;
          }
        } else {
          this.keyCode = KEY_NUM8;
        }
      } else {
        this.keyCode = KEY_NUM2;
      }
    } else {
      keyAction = (byte) keyCode;
    }
  }

  /**
   * Only the options page records release times, which updateMenu uses for the volume preview
   * delay.
   */
  public final synchronized void keyReleased(int keyCode) {
    if (state == 1 && menuPage == 1) {
      lastKeyReleaseTime = System.currentTimeMillis();
    }
  }

  /**
   * When the canvas is hidden during a race, the music stops and the pause menu opens.
   */
  public final void hideNotify() {
    if (state == 4) {
      stopMusic();
      pauseState = -1;
      pauseSelection = 0;
    }
  }

  /**
   * Starts a wipe of ten 22-pixel strips, with slot choosing the strip order from WIPE_PATTERNS.
   * update holds any nextState until the wipe finishes.
   */
  public static void startTransition(byte style, byte slot) {
    transitionWidth = 22;
    transitionSpan = transitionWidth;
    transitionTimer = 5;
    transitionStyle = style;
    transitionSlot = slot;
  }

  /**
   * Draws ten strips at x = 208 × (pattern % 10) / 10 and advances transitionTimer by 5 per call.
   * Until the timer passes 22, each strip is shaped by w = timer - i. After that, the first timer
   * - 22 strips count as done.
   */
  private static void drawTransition(Graphics graphics) {
    if (transitionTimer == 0) {
      return;
    }
    graphics.setColor(0);
    // Opening wipe: strip i shrinks toward its middle, drawn 22 - w wide once w reaches 0, and
    // vanishes when done. At timer 10, strip 0 is 12 wide. The wipe ends at timer 75, after 15
    // calls.
    if (transitionStyle == 0) {
      short remaining = 0;
      short timer;
      if ((timer = transitionTimer) > transitionSpan) {
        remaining = (short) (transitionTimer - transitionSpan);
        timer = (short) transitionSpan;
      }
      for (int i = 0; i < 10; i++) {
        int x = 208 * (Constants.WIPE_PATTERNS[transitionSlot][i] % 10) / 10;
        if (i >= remaining) {
          int w;
          if ((w = timer - (i - remaining)) >= 0) {
            graphics.fillRect(x + (w >> 1), 0, transitionWidth - w, 208);
          } else {
            graphics.fillRect(x, 0, transitionWidth, 208);
          }
        }
      }
      transitionTimer += 5;
      if (remaining >= 50) {
        transitionTimer = 0;
      }
    } else {
      // Closing wipe: strip i grows to w pixels wide, centred, and strips that are done are drawn
      // full width. At timer 10, strip 0 is 10 wide. The wipe ends at timer 35, after 7 calls.
      short remaining = 0;
      short timer;
      if ((timer = transitionTimer) > transitionSpan) {
        remaining = (short) (transitionTimer - transitionSpan);
        timer = (short) transitionSpan;
      }
      for (int i = 0; i < 10; i++) {
        int x = 208 * (Constants.WIPE_PATTERNS[transitionSlot][i] % 10) / 10;
        if (i < remaining) {
          graphics.fillRect(x, 0, transitionWidth, 208);
        } else {
          int w;
          if ((w = timer - (i - remaining)) >= 0) {
            int inset = transitionSpan - w;
            graphics.fillRect(x + (inset >> 1), 0, transitionWidth - inset, 208);
          }
        }
      }
      transitionTimer += 5;
      if (remaining >= 10) {
        transitionTimer = 0;
      }
    }
  }

  /**
   * Draws a time from digit images in this order: an optional sign glyph, one minute digit, glyph
   * 10, two second digits, glyph 11, and one tenths digit. The sign is glyph 12 for positive and
   * 13 for negative, after which the value is made positive. Style 1 shifts every glyph by 14.
   * 83450 ms draws 1, 23 and 4, and 0 with a sign shows no sign glyph.
   */
  private void drawTime(Graphics graphics, int i, int x, int y, byte style, byte withSign) {
    int off = 0;
    int innerX = x;
    if (style == 1) {
      off = 14;
    }
    if (withSign == 1) {
      if (i > 0) {
        ImageUtil.drawImage(graphics, numberImages[off + 12], innerX, y, Graphics.TOP | Graphics.LEFT, 0);
        innerX += numberImages[off + 12].getWidth() + 3;
      } else if (i < 0) {
        ImageUtil.drawImage(graphics, numberImages[off + 13], innerX, y, Graphics.TOP | Graphics.LEFT, 0);
        innerX += numberImages[off + 13].getWidth() + 3;
        i = -i;
      }
    }
    byte tenths = (byte) (i % 1000 / 100);
    byte minutes = (byte) (i / 60000);
    byte seconds = (byte) (i % 60000 / 1000);
    drawDigits(graphics, minutes, 1, innerX, y, (byte) off);
    innerX += numberImages[0].getWidth() + 1;
    ImageUtil.drawImage(graphics, numberImages[off + 10], innerX, y, Graphics.TOP | Graphics.LEFT, 0);
    innerX += numberImages[10].getWidth() + 1;
    drawDigits(graphics, seconds, 2, innerX, y, (byte) off);
    innerX += (numberImages[0].getWidth() + 1 << 1) + 1;
    ImageUtil.drawImage(graphics, numberImages[off + 11], innerX, y, Graphics.TOP | Graphics.LEFT, 0);
    drawDigits(graphics, tenths, 1, innerX + (numberImages[11].getWidth() + 1), y, (byte) off);
  }

  /**
   * Draws value with exactly digits digits, padded with leading zeros, from numberImages[base +
   * d], with 2 pixels between glyphs. Value 7 with 2 digits uses divisor 10 and draws 0 then 7.
   * Value 330 with 3 digits at base 28 draws 3, 3 and 0.
   */
  private static void drawDigits(Graphics graphics, int value, int digits, int x, int y, byte base) {
    int divisor = 1;
    int k = 0;
    while (k < digits - 1) {
      k++;
      divisor *= 10;
    }
    int drawX = x;
    int drawn = 0;
    while (drawn < digits - 1) {
      graphics.drawImage(numberImages[base + value / divisor], drawX, y, Graphics.TOP | Graphics.LEFT);
      drawn++;
      value %= divisor;
      divisor /= 10;
      drawX += numberImages[base].getWidth() + 2;
    }
    graphics.drawImage(numberImages[base + value], drawX, y, Graphics.TOP | Graphics.LEFT);
  }

  // Loads one resource group per step while the loading screen counts down.
  private void loadResources() {
    System.gc();
    // introTimer counts down from 9, so the steps run 9 to 1. They load the camera, the renderer,
    // the HUD images, the /motos.bin figures, the digit array and sets, the circuit pieces and the
    // textures. Step 8 must come before steps 6, 2 and 1, which use the renderer.
    switch (introTimer) {
      case 1:
        renderer.loadTextures("/TexNames.txt", (short) 8, (short) -1);
        break;
      case 2:
        circuitPieces = renderer.loadFigures("/piezas_circuitos.bin", (short) 85, (short) 0, (short) -1);
        break;
      case 3: {
        Image[] digits = images.loadImageStrip("/nums_marcador.bin", (short) 10, (short) 14, Constants.DIGIT_PALETTES, Constants.HUD_TRANSPARENT);
        for (int i = 0; i < digits.length; i++) {
          numberImages[28 + i] = digits[i];
        }
        break;
      }
      case 4: {
        Image[] digits = images.loadImageStrip("/nums_marcador.bin", (short) 14, (short) 0, Constants.DIGIT_OUTLINE_PALETTES, Constants.HUD_TRANSPARENT);
        for (int i = 0; i < digits.length; i++) {
          numberImages[14 + i] = digits[i];
        }
        break;
      }
      case 5: {
        // Step 5 allocates the 38 slots before steps 4 and 3 fill them: 14 glyphs of the first set
        // at 0, 14 of the second at 14, and 10 at 28 for the speed readout.
        numberImages = new Image[38];
        Image[] digits = images.loadImageStrip("/nums_marcador.bin", (short) 14, (short) 0, Constants.DIGIT_PALETTES, Constants.HUD_TRANSPARENT);
        for (int i = 0; i < digits.length; i++) {
          numberImages[i] = digits[i];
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
        camera.initialize(120, 220, 10.0F, 50, 1, 6000);
        break;
      default:
        break;
    }
    System.gc();
  }

  /**
   * This drops what loadResources built. setState skips it when leaving the loading state, so the
   * race keeps those resources.
   */
  private void releaseResources() {
    System.gc();
    camera = null;
    renderer = null;
    System.gc();
    hudImages = null;
    numberImages = null;
    System.gc();
  }

  /**
   * Returns " " instead of null or an empty string, so callers can compare the result with equals
   * without a null check.
   */
  private static String getAppProperty(String key) {
    String result;
    if ((result = ((MIDlet) MainClass.midlet).getAppProperty(key)) == null || result.length() == 0) {
      result = " ";
    }
    return result;
  }

  /**
   * Multiplies before dividing to keep precision, so volume step 3 of 5 gives 300 / 5 = 60.
   */
  private static int scaleValue(int value, int divisor, int multiplier) {
    return value * multiplier / divisor;
  }

  /**
   * Stores the start of a wall-clock delay that delayElapsed checks later.
   */
  private static void markTime() {
    timerStart = System.currentTimeMillis();
  }

  /**
   * This is true once delayMs have passed since markTime.
   */
  private static boolean delayElapsed(int delayMs) {
    if (delayMs - (int) (System.currentTimeMillis() - timerStart) <= 0) {
      return true;
    }
    return false;
  }

  /**
   * Sleeps at least 1 ms, so a negative remaining frame time still yields the processor.
   * Interruptions are ignored.
   */
  private static void sleep(int i) {
    try {
      Thread.sleep(i < 1 ? 1L : i);
    } catch (Exception e) {
    }
  }

  // Reads the resource twice: once to find its length, once to fill the buffer.
  private static byte[] readResource(String path) {
    System.gc();
    // Any failure, including a missing resource whose stream is null, lands in the catch and
    // returns null.
    InputStream in = new Object().getClass().getResourceAsStream(path);
    byte[] buffer = new byte[1024];
    byte[] data;
    try {
      int size = 0;
      int read;
      while ((read = in.read(buffer, 0, buffer.length)) > 0) {
        size += read;
      }
      in.close();
      System.gc();
      data = new byte[size];
      InputStream dataIn = new Object().getClass().getResourceAsStream(path);
      // read may return fewer bytes than asked, so the loop keeps reading at the current offset
      // until the buffer is full.
      for (int offset = dataIn.read(data, 0, data.length); offset < data.length; offset += dataIn.read(data, offset,
              data.length - offset)) {
      }
      dataIn.close();
    } catch (Exception e) {
      return null;
    }
    System.gc();
    return data;
  }

  /**
   * Keeps the names, which startMusic uses to pick the content type, and reads each non-null file
   * fully into soundData.
   */
  private static void loadSounds(String[] songs) {
    soundNames = songs;
    soundData = new byte[songs.length][];
    for (int i = 0; i < soundData.length; i++) {
      if (songs[i] != null) {
        soundData[i] = readResource(songs[i]);
      }
    }
  }

  /**
   * Stops any playing sound, then builds a player from the in-memory data only when playVolume is
   * not 0. soundLoop keeps the caller's loop value so that playerUpdate can recognise endless
   * music (0).
   */
  private static void startMusic(int ix, int loop) {
    soundLoop = loop;
    stopPlayer();
    if (playVolume != 0) {
      // MMAPI treats a loop count of -1 as endless, so any value below 1 plays forever.
      if (loop < 1) {
        loop = -1;
      }
      try {
        // Names ending in "amr" play as audio/amr, and all others as audio/midi.
        String type = soundNames[ix].endsWith("amr") ? "amr" : "midi";
        player = Manager.createPlayer(new ByteArrayInputStream(soundData[ix]), "audio/" + type);
        player.realize();
        player.prefetch();
        VolumeControl v;
        if ((v = (VolumeControl) ((Controllable) player).getControl("VolumeControl")) != null) {
          v.setLevel(scaleValue(playVolume, 5, 100));
        }
        player.setLoopCount(loop);
        player.start();
        currentMusic = ix;
      } catch (Exception e) {
      }
    }
  }

  /**
   * Does nothing when currentMusic is -1. Otherwise it stops, deallocates, closes and clears the
   * player, ignoring errors.
   */
  private static void stopPlayer() {
    if (currentMusic != -1) {
      try {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      } catch (Exception e) {
      }
      currentMusic = -1;
    }
  }

  /**
   * When the audio device becomes available again, endless music (soundLoop 0) restarts from the
   * beginning.
   */
  public final void playerUpdate(Player p, String event, Object eventData) {
    if (p != null && event.equals("deviceAvailable") && currentMusic >= 0 && soundLoop == 0) {
      startMusic(currentMusic, 0);
    }
  }
}
