/*
 * Pauses and resumes through the host, checks that pausing resets the level, and checks that the
 * same screen comes back running after the advertising screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseResumeTest {

	@Test
	public void pauseRestartsTheLevelAndResumeBringsBackTheSameRunningScreen() throws Exception {
		// A pause and a resume on the advertising screen still let a key there start the game.
		Game.boot();
		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		GameScreen screen = Game.enter();
		// The host key code for RIGHT is taken from the canvas itself.
		int right = screen.getKeyCode(Canvas.RIGHT);
		Game.display().keyPressed(right);
		Thread.sleep(500);
		Game.display().keyReleased(right);
		Thread.sleep(200);
		assertTrue(screen.offsetX > 0);

		MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
		// After the pause, the camera is back at 0 and the player at the start x of 64.
		assertEquals(0, screen.offsetX);
		assertEquals(64, screen.player.posX);

		MIDletBridge.getMIDletAccess(Game.midlet).startApp();
		Game.waitFor(AdvertTorpedoLi.class);
		Game.key(Canvas.KEY_NUM5);
		// The same screen object is shown again, not a new one.
		assertSame(screen, Game.waitFor(GameScreen.class));
		Thread.sleep(500);
		assertSame(screen, Game.current());
		Game.display().keyPressed(right);
		Thread.sleep(500);
		Game.display().keyReleased(right);
		assertTrue(screen.offsetX > 0);
	}
}
