import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator in this JVM, presses keys through the emulator's display as
 * the keypad does, and reads the game's state from the classes the emulator loaded.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final ClassLoader loader;

	private Emulator(ClassLoader loader) {
		this.loader = loader;
	}

	/** Starts MainClass with the manifest's properties plus the given "Key: value" lines. */
	static Emulator start(boolean fileRms, String... properties) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File("src/main/jad/MANIFEST.MF").toPath()));
		for (String p : properties) {
			lines.removeIf(l -> l.startsWith(p.substring(0, p.indexOf(':') + 1)));
			lines.add(p);
		}
		Files.write(jad.toPath(), lines);
		Object before = MIDletBridge.getCurrentMIDlet();
		List<String> args = new ArrayList<String>();
		if (fileRms) {
			args.add("--rms");
			args.add("file");
		}
		args.add("--propertiesjad");
		args.add(jad.getPath());
		args.add("MainClass");
		Headless.main(args.toArray(new String[0]));
		Object midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || midlet == before) {
			throw new IllegalStateException("the MIDlet did not start");
		}
		Emulator e = new Emulator(midlet.getClass().getClassLoader());
		e.waitFor("the canvas", () -> e.get("RacingCanvas", "instance") != null, 5000);
		return e;
	}

	/** Deletes the file record stores, so that the next file-RMS start is a first run. */
	static void clearStore() {
		File dir = new File(System.getProperty("user.home"), ".microemulator");
		deleteTree(dir);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	private Field field(String cls, String name) throws Exception {
		Class<?> c = Class.forName(cls, true, loader);
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if ((c = c.getSuperclass()) == null) {
					throw e;
				}
			}
		}
	}

	/** A field of the class; instance fields of RacingCanvas are read from its running instance. */
	Object get(String cls, String name) {
		try {
			Field f = field(cls, name);
			return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : get("RacingCanvas", "instance"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int num(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	/** A field of car i. */
	Object car(int i, String name) {
		try {
			Object car = java.lang.reflect.Array.get(get("RacingCanvas", "cars"), i);
			return field("Actor", name).get(car);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	int carNum(int i, String name) {
		return ((Number) car(i, name)).intValue();
	}

	int state() {
		return num("RacingCanvas", "state");
	}

	void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** One key stroke, then time for the game to see it and to see the key up. */
	void key(int code) throws InterruptedException {
		press(code);
		Thread.sleep(30);
		release(code);
		Thread.sleep(300);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(1); // a race frame takes about a millisecond
		}
	}

	void waitState(int state, long millis) throws Exception {
		waitFor("state " + state + " (now " + state() + ")", () -> state() == state && num("RacingCanvas", "tick") > 0,
				millis);
	}

	/** Waits until the menus stand still on the given page. */
	void waitMenu(int page) throws Exception {
		waitFor("menu page " + page, () -> state() == 1 && num("RacingCanvas", "tick") > 0
				&& num("RacingCanvas", "menuId") == page && num("RacingCanvas", "menuTransition") == 0, 5000);
	}

	/** Moves the menu cursor down to the row. */
	void moveTo(int row) throws Exception {
		while (num("RacingCanvas", "menuCursor") != row) {
			key(DOWN);
		}
	}

	/** Moves the menu cursor down to the row and selects it. */
	void choose(int row) throws Exception {
		moveTo(row);
		key(FIRE);

	}

	/** From the main menu: turns the in-race tips off in the options and comes back. */
	void tipsOff() throws Exception {
		choose(1);
		waitMenu(1);
		moveTo(2);
		key(RIGHT);
		key(SOFT_RIGHT);
		waitMenu(0);
	}

	/** From the main menu: Play, the game mode's row, the circuit, then waits for the race. */
	void race(int mode, int track) throws Exception {
		choose(0);
		waitMenu(3);
		choose(mode);
		waitState(11, 5000);
		while (num("RacingCanvas", "trackIndex") != track) {
			key(DOWN);
		}
		key(FIRE);
		waitRace();
	}

	/** Waits until the race is set up and running. */
	void waitRace() throws Exception {
		waitFor("the race", () -> state() == 4 && num("RacingCanvas", "tick") > 2, 15000);
	}

	/** Rides the race to its results, steering the player's bike; UP starts it when there are no lights. */
	void ride() throws Exception {
		waitRace();
		Rider rider = new Rider(this, num("RacingCanvas", "playerCarIndex"));
		rider.start();
		if (num("RacingCanvas", "startCounter") == 0) {
			key(UP);
		}
		waitState(7, 60000);
		rider.finish();
	}

	/** Answers no to the sound question and reaches the main menu, choosing English on a first run. */
	void toMainMenu() throws Exception {
		toMainMenu(SOFT_RIGHT);
	}

	void toMainMenu(int soundAnswer) throws Exception {
		waitState(12, 10000);
		key(soundAnswer);
		waitFor("menus", () -> state() == 1 && num("RacingCanvas", "tick") > 0
				&& num("RacingCanvas", "menuTransition") == 0, 10000);
		if (num("RacingCanvas", "menuId") == 2) {
			choose(0);
		}
		waitMenu(0);
	}

	/** Pauses the race and quits it from the pause menu. */
	void quitRace() throws Exception {
		key(SOFT_LEFT);
		key(DOWN);
		key(FIRE);
		waitMenu(0);
	}

	void quit() throws Exception {
		Object midlet = MIDletBridge.getCurrentMIDlet();
		midlet.getClass().getMethod("quit").invoke(null);
	}
}
