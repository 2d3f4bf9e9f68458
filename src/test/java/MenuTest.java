/*
 * Checks the menus through the emulator: the first-run sound and language questions, options saved
 * in file record stores and read back at a restart, help scrolling and about, the more-games entry
 * with and without its property, and the exit question. Each test starts its own MIDlet and waits
 * on canvas states and menu pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class MenuTest {

	@Test
	public void firstRunAsksSoundThenLanguageThenShowsMainMenu() throws Exception {
		Emulator e = Emulator.start(false);
		e.waitState(5, 5000);
		e.waitState(12, 10000);
		// SOFT_LEFT answers yes to sound, which leaves the volume at 3; the language page, menu 2,
		// follows.
		e.key(Emulator.SOFT_LEFT);
		e.waitState(2, 5000);
		e.waitMenu(2);
		assertEquals(3, e.num("RacingCanvas", "soundVolume"));
		assertEquals(2, e.num("RacingCanvas", "languageCount"));
		// DOWN then FIRE picks the second of the two languages, index 1, and with it the text file
		// asserted below.
		e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		e.waitMenu(0);
		assertEquals(1, e.num("RacingCanvas", "language"));
		assertEquals("/text_es.txt", e.get("RacingCanvas", "textFile"));
		e.quit();
	}

	@Test
	public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
		Emulator.clearStore();
		Emulator e = Emulator.start(true);
		e.toMainMenu();
		e.choose(1);
		e.waitMenu(1);
		// Row 0 is vibration and row 1 the volume, each changed with RIGHT.
		e.key(Emulator.RIGHT); // vibration off
		e.key(Emulator.DOWN);
		e.key(Emulator.RIGHT);
		e.key(Emulator.RIGHT); // volume 2
		e.choose(5);
		e.key(Emulator.RIGHT);
		e.key(Emulator.RIGHT); // laps 5
		e.key(Emulator.SOFT_RIGHT);
		e.waitMenu(0);
		e.quit();

		e = Emulator.start(true);
		// The saved options are already loaded when the sound question appears, so they are
		// checked in state 12.
		e.waitState(12, 10000);
		assertEquals(0, e.num("RacingCanvas", "vibrationOn"));
		assertEquals(2, e.num("RacingCanvas", "soundVolume"));
		assertEquals(5, e.num("RacingCanvas", "lapCount"));
		// Language 0 is the one toMainMenu chose on the first run.
		assertEquals(0, e.num("RacingCanvas", "language"));
		e.key(Emulator.SOFT_LEFT);
		e.waitMenu(0); // the language was chosen before: no language page
		e.quit();
	}

	@Test
	public void helpScrollsAndAboutOpensAndBothGoBack() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		e.choose(2);
		e.waitState(9, 5000);
		// One DOWN moves the help text up 16 pixels.
		int top = e.num("RacingCanvas", "scrollY");
		e.key(Emulator.DOWN);
		assertEquals(top - 16, e.num("RacingCanvas", "scrollY"));
		e.key(Emulator.SOFT_RIGHT);
		e.waitMenu(0);
		e.choose(3);
		e.waitState(10, 5000);
		e.key(Emulator.SOFT_RIGHT);
		e.waitMenu(0);
		e.quit();
	}

	@Test
	public void moreGamesIsHiddenWithoutItsProperty() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		// Without a MoreGames property, entries 4 and 5 of menuEnabled are zero.
		byte[] enabled = (byte[]) e.get("RacingCanvas", "menuEnabled");
		assertEquals(0, enabled[4]);
		assertEquals(0, enabled[5]);
		e.quit();
	}

	@Test
	public void moreGamesWithWapOpensTheUrlAndEnds() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// The emulator reports the opened URL as a message, which this listener collects for the
		// final wait.
		Message.addListener((level, title, text, t) -> messages.add(text));
		Emulator e = Emulator.start(false, "MoreGames: wap");
		e.toMainMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		e.choose(4);
		e.waitState(13, 5000);
		// RIGHT moves to promo 1; FIRE asks with dialog type 2, and yes ends the MIDlet and opens
		// that promo's URL.
		e.key(Emulator.RIGHT);
		assertEquals(1, e.num("RacingCanvas", "promoIndex"));
		e.key(Emulator.FIRE);
		e.waitState(12, 5000);
		assertEquals(2, e.num("RacingCanvas", "dialogType"));
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		e.waitFor("the URL", () -> messages.toString().contains("http://localhost/games/2"), 5000);
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		Emulator e = Emulator.start(false);
		e.toMainMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		e.choose(6);
		e.waitState(12, 5000);
		// Exit on row 6 asks with dialog type 3; no returns to the menu, and SOFT_RIGHT on the
		// main menu asks again.
		assertEquals(3, e.num("RacingCanvas", "dialogType"));
		e.key(Emulator.SOFT_RIGHT);
		e.waitMenu(0);
		e.key(Emulator.SOFT_RIGHT);
		e.waitState(12, 5000);
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// The emulator keeps the first MIDlet's class loader, so this reads the ended canvas, left
		// in the dialog.
		assertTrue(e.state() == 12);
	}
}
