import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsTheCanvasLoop() throws Exception {
		Emulator e = Emulator.start(false);
		e.waitState(5, 5000);
		e.waitState(12, 10000);
		assertEquals(0, e.num("RacingCanvas", "dialogType"));
	}
}
