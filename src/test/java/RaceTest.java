/*
 * Rides races through the emulator and checks the canvas and car fields the race leaves behind:
 * practice best laps on each circuit, the finishing order and lap record of a six-rider race, a
 * crash and respawn, pausing by soft key or by another screen, a tip that holds the race, and the
 * sound cue rows. A Rider thread steers while the test polls fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {

	@Test
	public void practiceOnEachCircuitEndsAfterTheLapsWithABestLap() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		// Tips are off so that no tip holds the race.
		e.tipsOff();
		for (int track = 0; track < 3; track++) {
			e.race(0, track);
			assertEquals(1, e.num("RacingCanvas", "carCount"));
			if (track == 0) {
				// FIRE pressed on the finish line and held into the results: they wait for a new press
				new Thread(() -> {
					try {
						// Presses FIRE the moment car 0 finishes and keeps it down; half a second
						// later the state must still be 7, the results, and only then is the key
						// released.
						e.waitFor("the finish", () -> e.carNum(0, "finished") == 1, 60000);
						e.press(Emulator.FIRE);
					} catch (Exception ignored) {
					}
				}).start();
			}
			e.ride();
			// The lap counter stands at 4 once the race is over; as no lap beats the best, the
			// total is at least three times it, so a best of 30000 needs 90000 or more.
			assertEquals(4, e.carNum(0, "lap"));
			assertEquals(1, e.carNum(0, "finished"));
			int best = e.carNum(0, "bestLap");
			assertTrue(best > 0 && best < Integer.MAX_VALUE && best * 3 <= e.carNum(0, "totalTime"));
			if (track == 0) {
				Thread.sleep(500);
				assertEquals(7, e.state());
				e.release(Emulator.FIRE);
			}
			e.key(Emulator.SOFT_LEFT);
			e.waitMenu(0);
		}
	}

	@Test
	public void singleRaceEndsWithSixRidersInFinishingOrderAndSavesTheRecordUntilReset() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.tipsOff();
		e.race(1, 0);
		assertEquals(6, e.num("RacingCanvas", "carCount"));
		// UP before the green light costs speed at the launch
		e.waitFor("the lights", () -> e.num("RacingCanvas", "startCounter") > 5, 5000);
		// A startCounter past 5 is still before green; launchBoost is read straight after the
		// press, so the press itself must set it.
		e.press(Emulator.UP);
		Thread.sleep(30);
		e.release(Emulator.UP);
		assertTrue(e.num("RacingCanvas", "launchBoost") > 0);
		e.waitFor("green", () -> e.num("RacingCanvas", "startCounter") > e.num("RacingCanvas", "startDelay"), 10000);
		e.key(Emulator.UP);
		assertNotEquals(0, e.carNum(0, "raceState"));
		Rider rider = new Rider(e, 0);
		rider.start();
		// Tick at which each car's finished flag was first seen, MAX_VALUE until then; polling
		// ends when the race leaves state 4.
		int[] finishedAt = new int[6];
		Arrays.fill(finishedAt, Integer.MAX_VALUE);
		while (e.state() == 4) {
			int tick = e.num("RacingCanvas", "tick");
			for (int i = 0; i < 6; i++) {
				if (finishedAt[i] == Integer.MAX_VALUE && e.carNum(i, "finished") == 1) {
					finishedAt[i] = tick;
				}
			}
			Thread.sleep(1);
		}
		rider.finish();
		e.waitState(7, 5000);
		byte[] order = (byte[]) e.get("RacingCanvas", "rankOrder");
		for (int i = 1; i < 6; i++) {
			// Two cars can finish between polls and share a tick, hence less or equal.
			assertTrue("finishing order", finishedAt[order[i - 1]] <= finishedAt[order[i]]);
		}
		int best = e.carNum(0, "bestLap");
		// Circuit 0's best lap must beat its default of 36000, be stored as its record and raise
		// newRecord.
		assertTrue(best < ((int[]) e.get("Constants", "DEFAULT_BEST_TIMES"))[0]);
		assertEquals(best, ((int[]) e.get("RacingCanvas", "bestLapTimes"))[0]);
		assertEquals(Boolean.TRUE, e.get("RacingCanvas", "newRecord"));
		e.key(Emulator.SOFT_LEFT);
		e.waitMenu(0);
		// options, reset records: yes puts the default best laps back
		e.choose(1);
		// Options row 4 resets the records behind dialog type 1, whose yes puts the defaults back.
		e.waitMenu(1);
		e.choose(4);
		e.waitState(12, 5000);
		assertEquals(1, e.num("RacingCanvas", "dialogType"));
		e.key(Emulator.SOFT_LEFT);
		e.waitMenu(1);
		assertArrayEquals((int[]) e.get("Constants", "DEFAULT_BEST_TIMES"), (int[]) e.get("RacingCanvas", "bestLapTimes"));
	}

	@Test
	public void aBikeThatLeavesTheTrackCrashesAndComesBack() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.tipsOff();
		// No Rider runs yet, so after UP the bike goes straight and leaves the road; moveState
		// stays 5 until the respawn.
		e.race(0, 1);
		e.key(Emulator.UP);
		// no hands on the bars: the bike runs wide in the first bend
		e.waitFor("a crash", () -> e.carNum(0, "moveState") == 5, 20000);
		int segment = e.carNum(0, "segment");
		// hands back on the bars in the gravel; the offset is read once the frame after the respawn is done
		Rider rider = new Rider(e, 0);
		rider.start();
		e.waitFor("the respawn", () -> e.carNum(0, "moveState") != 5, 5000);
		int tick = e.num("RacingCanvas", "tick");
		// Waiting for the tick to pass tick+1 makes sure a whole frame ran after the respawn
		// before the lane offset is read.
		e.waitFor("the frame after it", () -> e.num("RacingCanvas", "tick") > tick + 1, 1000);
		float offset = ((float[]) e.car(0, "lanePositions"))[1];
		assertTrue("back on the road: " + offset, Math.abs(offset) < 200);
		e.waitFor("the ride to go on", () -> e.carNum(0, "segment") != segment, 10000);
		rider.finish();
		e.quitRace();
	}

	@Test
	public void pauseFromTheSoftKeyOrHidingThenQuitToTheMenu() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.tipsOff();
		e.race(0, 0);
		e.key(Emulator.UP);
		e.waitFor("speed", () -> e.carNum(0, "lapTime") > 500, 5000);
		e.key(Emulator.SOFT_LEFT);
		assertNotEquals(0, e.num("RacingCanvas", "paused"));
		// While paused, lapTime must not change over 300 ms.
		int lapTime = e.carNum(0, "lapTime");
		Thread.sleep(300);
		assertEquals(lapTime, e.carNum(0, "lapTime"));
		e.key(Emulator.FIRE); // continue
		e.waitFor("the race to go on", () -> e.carNum(0, "lapTime") > lapTime, 5000);

		MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
		Object canvas = Display.getDisplay(midlet).getCurrent();
		// Another Displayable taking the screen pauses the race by itself; the canvas is then
		// shown again and its pause menu still answers.
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		e.waitFor("the pause", () -> e.num("RacingCanvas", "paused") != 0, 5000);
		Display.getDisplay(midlet).setCurrent((javax.microedition.lcdui.Displayable) canvas);
		Thread.sleep(300);
		e.key(Emulator.DOWN);
		// DOWN moves to pause option 1, whose FIRE quits to the main menu.
		assertEquals(1, e.num("RacingCanvas", "pauseOption"));
		e.key(Emulator.FIRE);
		e.waitMenu(0);
	}

	@Test
	public void aTipStopsTheRaceWhileItIsShownAndIsNotShownAgain() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.race(0, 2);
		// Tips stay on here; the first tip on circuit 2 is tip 0, and UP held half a second while
		// it shows leaves the bike unstarted.
		e.waitFor("the first tip", () -> e.num("RacingCanvas", "hintTimer") > 0, 5000);
		assertEquals(0, e.num("RacingCanvas", "hintIndex"));
		e.press(Emulator.UP);
		Thread.sleep(500);
		e.release(Emulator.UP);
		assertEquals(0, e.carNum(0, "raceState"));
		e.waitFor("the tip to close", () -> e.num("RacingCanvas", "hintTimer") == 0, 10000);
		assertEquals(1, ((byte[]) e.get("Constants", "HINT_FLAGS"))[0]);
		e.quitRace();
	}

	@Test
	public void soundCuesFollowTheLaunchTheBrakeAndItsRelease() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu(Emulator.SOFT_LEFT);
		e.tipsOff();
		e.race(0, 0);
		Rider rider = new Rider(e, 0);
		rider.start();
		e.key(Emulator.UP);
		// musicRow is the MUSIC_SEQUENCES row in use: 5 after the launch, 1 while DOWN brakes, 2
		// once it is released.
		e.waitFor("the launch cue", () -> e.num("RacingCanvas", "musicRow") == 5, 2000);
		e.press(Emulator.DOWN);
		e.waitFor("the brake cue", () -> e.num("RacingCanvas", "musicRow") == 1, 2000);
		e.release(Emulator.DOWN);
		e.waitFor("the engine cue", () -> e.num("RacingCanvas", "musicRow") == 2, 2000);
		rider.finish();
		e.quitRace();
	}
}
