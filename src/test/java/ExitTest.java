/*
 * Presses the right soft key (code -7) on the advertising screen, then waits up to 40 × 50 ms for
 * the host's current midlet to change.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void rightSoftKeyOnTheAdvertisingScreenEndsTheMidlet() throws Exception {
		Game.boot();
		Game.display().keyPressed(-7);
		for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == Game.midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
