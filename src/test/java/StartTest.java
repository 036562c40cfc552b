/*
 * Starts the game, checks level 1's map size, tiles, sprites and start row, then holds right
 * through the host and checks that the player and camera moved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void keyOnAdvertisingScreenShowsLevelOneAndRightScrollsIt() throws Exception {
		GameScreen screen = Game.play();
		assertEquals(1, screen.level);
		assertEquals(21, screen.handler.mapRows);
		assertEquals(56, screen.handler.mapCols);
		// Cell (10, 4) is floor value 2, and (9, 18) holds value 75.
		assertEquals(2, screen.handler.getCell(10, 4));
		assertEquals(75, screen.handler.getCell(9, 18));
		assertEquals(99, screen.handler.tilesLayerA[0][0]);
		assertEquals(3, screen.enemies.size());
		assertEquals(1, screen.objects.size());
		assertEquals(10, screen.player.tileY);

		int startX = screen.player.posX;
		Game.display().keyPressed(screen.getKeyCode(Canvas.RIGHT));
		Thread.sleep(1000);
		Game.display().keyReleased(screen.getKeyCode(Canvas.RIGHT));
		Thread.sleep(300);
		// Four steps or more; the man at column 10 stops the walk with a conversation.
		assertTrue(screen.player.posX >= startX + 24);
		assertTrue(screen.offsetX > 0);
		// The camera offset must match the handler's tile and pixel offset, and the player's map x
		// must be its screen x plus the camera offset.
		assertEquals(screen.handler.tileX * 16 + screen.handler.pixelOffsetX, screen.offsetX);
		assertEquals(screen.player.localX + screen.offsetX, screen.player.posX);
	}
}
