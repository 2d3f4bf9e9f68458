/*
 * Plays championships through the emulator. The first test rides qualifying and race on each of
 * the three circuits and checks the grid, the points per place and the sorted final standings. The
 * second uses file record stores: it leaves after one circuit, restarts the MIDlet, continues at
 * the second circuit with the same standings, then starts a new championship and finds the
 * standings cleared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {

	/**
	 * A copy, since the game goes on writing the shared array; entries come in (points, wins)
	 * pairs, so rider type t's points sit at index 2t.
	 */
	static int[] standings(Emulator e) {
		return ((int[]) e.get("Constants", "CHAMPIONSHIP_STANDINGS")).clone();
	}

	@Test
	public void threeCircuitsOfQualifyingAndRaceEndOnTheFinalScreen() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.tipsOff();
		e.choose(0);
		e.waitMenu(3);
		e.choose(2);
		byte[] points = (byte[]) e.get("Constants", "CHAMPIONSHIP_POINTS");
		for (int track = 0; track < 3; track++) {
			e.waitState(11, 5000);
			assertEquals(track, e.num("RacingCanvas", "trackIndex"));
			e.key(Emulator.DOWN); // the circuit is fixed in a championship
			assertEquals(track, e.num("RacingCanvas", "trackIndex"));
			e.key(Emulator.SOFT_LEFT);
			e.ride(); // qualifying: one lap
			assertEquals(1, e.num("RacingCanvas", "qualifying"));
			assertEquals(1, e.num("RacingCanvas", "raceLaps"));
			// rankOrder holds car indexes by result; mapping them to typeIndex records which rider
			// qualified in each place, and the race must then find those riders in car slots 0 to
			// 5.
			byte[] grid = (byte[]) e.get("RacingCanvas", "rankOrder");
			int[] qualified = new int[6];
			for (int i = 0; i < 6; i++) {
				qualified[i] = e.carNum(grid[i], "typeIndex");
			}
			// Points before the race, so that car points minus before[type*2] is what this race
			// added: a rider with 16 before and 20 after scored 4, third place.
			int[] before = standings(e);
			e.key(Emulator.SOFT_LEFT);
			e.ride();
			assertEquals(0, e.num("RacingCanvas", "qualifying"));
			for (int i = 0; i < 6; i++) { // the grid stood in qualifying order
				assertEquals(qualified[i], e.carNum(i, "typeIndex"));
			}
			// the player and the bikes ahead scored by their place (a bike that crosses
			// the line in the closing wipe may still pass one that scored); all points given
			byte[] order = (byte[]) e.get("RacingCanvas", "rankOrder");
			int player = e.num("RacingCanvas", "playerCarIndex");
			int given = 0;
			// Exact points are checked down to the player's own place and no further: with the
			// player third, places 0 to 2 are checked and the flag is false from place 3 on.
			boolean ahead = true;
			for (int i = 0; i < 6; i++) {
				int type = e.carNum(order[i], "typeIndex");
				int scored = e.carNum(order[i], "points") - before[type * 2];
				if (ahead) {
					assertEquals(points[i], scored);
				}
				ahead &= order[i] != player;
				given += scored;
			}
			assertEquals(10 + 6 + 4 + 3 + 2 + 1, given);
			e.key(Emulator.SOFT_LEFT);
			e.waitFor("the standings", () -> e.state() == 7 && e.num("RacingCanvas", "resultsPage") == 1, 5000);
			e.key(Emulator.SOFT_LEFT);
		}
		e.waitState(8, 5000);
		int total = 0;
		for (int i = 0; i < 6; i++) {
			total += e.carNum(i, "points");
		}
		// Three rounds of 26 points each make 78 in all, whatever the order.
		assertEquals(3 * (10 + 6 + 4 + 3 + 2 + 1), total);
		byte[] standing = (byte[]) e.get("RacingCanvas", "scoreOrder");
		for (int i = 1; i < 6; i++) {
			assertTrue(e.carNum(standing[i - 1], "points") >= e.carNum(standing[i], "points"));
		}
		assertEquals(-1, e.num("RacingCanvas", "savedChampionshipTrack"));
		e.key(Emulator.SOFT_LEFT);
		e.waitMenu(0);
	}

	@Test
	public void aChampionshipLeftAfterTheFirstCircuitContinuesAtTheSecond() throws Exception {
		// Empty file stores make this a first run, and file RMS keeps what the game saves for the
		// second start.
		Emulator.clearStore();
		Emulator e = Emulator.start(true);
		e.toMainMenu();
		e.tipsOff();
		e.choose(0);
		e.waitMenu(3);
		e.choose(2);
		e.waitState(11, 5000);
		e.key(Emulator.SOFT_LEFT);
		e.ride();
		e.key(Emulator.SOFT_LEFT);
		e.ride();
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("the standings", () -> e.num("RacingCanvas", "resultsPage") == 1, 5000);
		e.key(Emulator.SOFT_LEFT);
		e.waitState(11, 5000);
		// Standings after round one, taken at the second circuit's selection before leaving it.
		int[] saved = standings(e);
		e.key(Emulator.SOFT_RIGHT);
		e.waitMenu(3);
		e.quit();

		Emulator again = Emulator.start(true);
		again.toMainMenu();
		again.choose(0);
		again.waitMenu(3);
		again.choose(2);
		// With a championship saved, game mode row 2 now opens page 4 before circuit selection.
		again.waitMenu(4);
		again.choose(0); // continue
		again.waitState(11, 5000);
		assertEquals(1, again.num("RacingCanvas", "trackIndex"));
		assertArrayEquals(saved, standings(again));
		again.key(Emulator.SOFT_RIGHT);
		again.waitMenu(3);
		again.choose(2);
		again.waitMenu(4);
		again.choose(1); // new: asks first
		again.waitState(12, 5000);
		assertEquals(4, again.num("RacingCanvas", "dialogType"));
		again.key(Emulator.SOFT_LEFT);
		again.waitState(11, 5000);
		assertEquals(0, again.num("RacingCanvas", "trackIndex"));
		// A new championship starts at the first circuit with all twelve entries zero.
		assertArrayEquals(new int[12], standings(again));
		again.key(Emulator.SOFT_RIGHT);
		again.waitMenu(3);
	}
}
