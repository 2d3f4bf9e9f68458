/**
 * A player's hands in a race: holds the key of the bend the bike is on (LEFT on surface 2, RIGHT
 * on surface 1) and nothing on straights.
 */
final class Rider extends Thread {
	private final Emulator e;
	private final int car;
	private volatile boolean stop;
	int held;

	Rider(Emulator e, int car) {
		this.e = e;
		this.car = car;
		setDaemon(true);
	}

	public void run() {
		while (!stop) {
			int want = 0;
			try {
				int surface = e.carNum(car, "surfaceType");
				want = surface == 2 ? Emulator.LEFT : surface == 1 ? Emulator.RIGHT : 0;
			} catch (RuntimeException ignored) {
			}
			if (want != held) {
				if (held != 0) {
					e.release(held);
				}
				if (want != 0) {
					e.press(want);
				}
				held = want;
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException ex) {
				return;
			}
		}
		if (held != 0) {
			e.release(held);
		}
	}

	void finish() throws InterruptedException {
		stop = true;
		join();
	}
}
