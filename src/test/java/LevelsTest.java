/*
 * Checks conversations, doors and level changes on one screen whose loop is stopped, loading
 * levels and ticking by hand between assertions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Conversations, doors and the passage from level to level. */
public class LevelsTest {

	static GameScreen screen;

	@BeforeClass
	public static void boot() throws Exception {
		screen = Game.stopped(1);
	}

	/**
	 * stage is private, so it is read by reflection.
	 */
	private static int stage() throws Exception {
		Field f = GameScreen.class.getDeclaredField("stage");
		f.setAccessible(true);
		return f.getInt(screen);
	}

	private static void close() throws Exception {
		// Key 5 carries the FIRE bit, so one tick closes the conversation.
		screen.keyPressed(Canvas.KEY_NUM5);
		Game.ticks(screen, 1);
	}

	/** Level 1 without its roaming enemy, whose first sight opens a hint by chance. */
	private static void level1() throws Exception {
		screen.loadLevel(1);
		screen.enemies.removeElementAt(1);
	}

	@Test
	public void npcStageOpensTheDoorWhichLeadsToLevelTwoKeepingItems() throws Exception {
		level1();
		Player p = screen.player;
		p.slots[1] = 3;
		// Column 44 is the door, which holds while it is closed.
		Game.put(screen, 44);
		assertEquals("a closed door holds", 1, screen.level);
		// Column 8 reaches the NPC, whose conversation 0 is level 1's door stage.
		Game.put(screen, 8);
		assertEquals(4, screen.subState);
		assertEquals(0, stage());
		assertFalse(screen.doorsOpen);
		Game.ticks(screen, 5);
		assertEquals("nothing moves while it shows", 4, screen.subState);
		close();
		assertEquals(0, screen.subState);
		assertTrue(screen.doorsOpen);
		Game.put(screen, 44);
		assertEquals(2, screen.level);
		// The items held at the door carry into level 2 and are recorded as its start count.
		assertEquals(3, screen.levelStartItems);
		assertEquals(3, screen.player.slots[1]);
		assertEquals(40, screen.handler.mapCols);
	}

	@Test
	public void itemHintShowsOnce() throws Exception {
		level1();
		// FLAG_STAGES[0] is 76, so clearing flag 0 lets the item hint open once more; the loop
		// closes it each time and counts how often it shows.
		screen.flags[0] = false;
		Player p = screen.player;
		Game.put(screen, 18);
		int items = p.slots[1];
		screen.objects.addElement(new Sprite(screen, p, 8, 20, 1, 0, 0));
		screen.objects.addElement(new Sprite(screen, p, 8, 24, 1, 0, 0));
		int shown = 0;
		screen.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 20; i++) {
			Game.ticks(screen, 1);
			if (screen.subState == 4) {
				shown++;
				assertEquals(76, stage());
				screen.keyReleased(Canvas.KEY_NUM6);
				close();
				screen.keyPressed(Canvas.KEY_NUM6);
			}
		}
		screen.keyReleased(Canvas.KEY_NUM6);
		assertEquals(1, shown);
		assertEquals(items + 2, p.slots[1]);
	}

	@Test
	public void bossDeathOnLevelFiveBringsTheDoorStage() throws Exception {
		screen.loadLevel(5);
		assertFalse(screen.doorsOpen);
		((GameSprite) screen.enemies.elementAt(0)).takeDamage(100);
		Game.ticks(screen, 6);
		assertEquals(4, screen.subState);
		assertEquals(33, stage());
		close();
		assertTrue(screen.doorsOpen);
	}

	@Test
	public void lastBossDeathStartsANewGame() throws Exception {
		// Killing the last level's boss stops this screen's loop, and a new screen must come up at
		// level 1 and running.
		screen.loadLevel(11);
		((GameSprite) screen.enemies.elementAt(0)).takeDamage(100);
		Game.ticks(screen, 6);
		assertFalse(screen.running);
		GameScreen next = (GameScreen) Game.waitFor(GameScreen.class);
		for (int i = 0; i < 40 && next == screen; i++) {
			Thread.sleep(50);
			next = (GameScreen) Game.current();
		}
		assertNotSame(screen, next);
		Thread.sleep(300);
		assertEquals(1, next.level);
		assertTrue(next.running);
		next.running = false;
	}
}
