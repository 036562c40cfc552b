/*
 * Drives the player's states on level 1 with the loop stopped, pressing keys and ticking by hand,
 * with conversations and the roaming enemy taken out in setup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's states on level 1's map, ticked by hand. */
public class PlayerControlsTest {

	static GameScreen screen;
	Player p;
	GameSprite ball;

	@BeforeClass
	public static void boot() throws Exception {
		screen = Game.stopped(1);
	}

	@Before
	public void level1() throws Exception {
		screen.loadLevel(1);
		// No conversation (the NPC's or the first-enemy hint) stops the ticks here, and the one
		// roaming enemy is taken out so that it hurts no one by chance.
		screen.objects.removeAllElements();
		// flags[10] belongs to stage 75, the first-enemy hint, so setting it keeps that hint shut.
		screen.flags[10] = true;
		ball = (GameSprite) screen.enemies.elementAt(1);
		screen.enemies.removeElement(ball);
		p = screen.player;
		// Loading a level keeps the facing; each test starts facing right, as a new game does.
		p.facing = 0;
		Game.ticks(screen, 3);
	}

	@Test
	public void walksBothWaysAndWallStopsIt() throws Exception {
		Game.hold(screen, Canvas.KEY_NUM6, 10);
		// The player starts at x 64; ten walking ticks add 60.
		assertEquals(64 + 60, p.posX);
		assertTrue(screen.offsetX > 0);
		Game.ticks(screen, 1);
		assertEquals(0, p.state);
		Game.hold(screen, Canvas.KEY_NUM4, 30);
		// The wall in column 1 knocks the player back and holds it off.
		assertTrue(p.posX >= 40 && p.posX < 56);
		assertEquals(10, p.tileY);
	}

	@Test
	public void jumpsInPlaceAndTowardAHeldDirection() throws Exception {
		screen.keyPressed(Canvas.KEY_NUM2);
		Game.ticks(screen, 3);
		assertEquals(6, p.state);
		// The start floor is at y 168; after three ticks the jump is more than 20 pixels above it.
		assertTrue(p.posY < 168 - 20);
		Game.ticks(screen, 8);
		assertEquals(0, p.state);
		assertEquals(168, p.posY);
		assertEquals(64, p.posX);

		screen.keyPressed(Canvas.KEY_NUM6);
		screen.keyPressed(Canvas.KEY_NUM2);
		Game.ticks(screen, 10);
		screen.keyReleased(Canvas.KEY_NUM6);
		// A jump while right is held lands on the same floor 60 pixels further right.
		assertEquals(124, p.posX);
		assertEquals(168, p.posY);
	}

	@Test
	public void aTapBetweenTwoTicksStillJumps() throws Exception {
		screen.keyPressed(Canvas.KEY_NUM2);
		screen.keyReleased(Canvas.KEY_NUM2);
		// The press and release both come before a tick, and pressed still carries the key into
		// it.
		Game.ticks(screen, 2);
		assertEquals(6, p.state);
	}

	@Test
	public void walkingRightMeetsAStopTileAndAJumpClearsIt() throws Exception {
		Game.put(screen, 34);
		Game.hold(screen, Canvas.KEY_NUM6, 6);
		// Walking into the stop tile at column 36 ends in state 25.
		assertEquals(25, p.state);
		assertEquals(36, p.tileX);
		screen.keyPressed(Canvas.KEY_NUM6);
		screen.keyPressed(Canvas.KEY_NUM2);
		Game.ticks(screen, 12);
		screen.keyReleased(Canvas.KEY_NUM6);
		assertEquals(10, p.tileY);
		assertTrue(p.tileX > 37);
	}

	@Test
	public void fallsAndLands() throws Exception {
		Game.put(screen, 44);
		Game.hold(screen, Canvas.KEY_NUM6, 6);
		Game.ticks(screen, 3);
		assertEquals(11, p.tileY);
		assertEquals(0, p.state);
		// Lifting the player 80 pixels above the floor makes the next tick start a fall, state 7.
		p.localY -= 80;
		Game.ticks(screen, 1);
		assertEquals(7, p.state);
		Game.ticks(screen, 12);
		assertEquals(0, p.state);
		assertEquals(11, p.tileY);
		// The lower floor goes on: the player walks along it, not inside the ground above.
		int col = p.tileX;
		Game.hold(screen, Canvas.KEY_NUM6, 10);
		assertTrue(p.tileX > col + 2);
		assertEquals(11, p.tileY);
		assertEquals(0, screen.handler.getCell(10, p.tileX));
	}

	@Test
	public void walkingLeftFromAFloorsEdgeKeepsWalking() throws Exception {
		// The body box reaches from the floor's last column, 45, over the open column 46.
		Game.put(screen, 45);
		// The body box now spans the floor's last column and the open column beyond it.
		p.localX += 10;
		p.updatePosition();
		screen.keyPressed(Canvas.KEY_NUM4);
		Game.ticks(screen, 1);
		screen.keyReleased(Canvas.KEY_NUM4);
		assertEquals(1, p.state);
		assertEquals(10, p.tileY);
	}

	@Test
	public void climbsTheRopeUpAndDownAndJumpsOff() throws Exception {
		Game.put(screen, 17);
		Game.hold(screen, Canvas.KEY_NUM2, 7);
		// Holding up beside the rope for 7 ticks catches it, state 22.
		assertEquals(22, p.state);
		Game.hold(screen, Canvas.KEY_NUM2, 20);
		assertEquals(22, p.state);
		// The rope top tile in row 3 stops the climb.
		assertEquals(72, p.posY);
		Game.hold(screen, Canvas.KEY_NUM8, 30);
		assertEquals(0, p.state);
		assertEquals(168, p.posY);

		Game.hold(screen, Canvas.KEY_NUM2, 7);
		assertEquals(22, p.state);
		int x = p.posX;
		// Pressing right on the rope jumps off, state 6, which carries the player more than 50
		// pixels right.
		Game.hold(screen, Canvas.KEY_NUM6, 1);
		assertEquals(6, p.state);
		Game.timedTicks(screen, 20);
		assertEquals(0, p.state);
		assertTrue(p.posX > x + 50);
	}

	@Test
	public void hangsFromTheBarMovesAlongAndDrops() throws Exception {
		Game.put(screen, 22);
		Game.hold(screen, Canvas.KEY_NUM2, 7);
		assertEquals(17, p.state);
		int x = p.posX;
		Game.hold(screen, Canvas.KEY_NUM6, 3);
		assertEquals(17, p.state);
		// Along the bar, three ticks move the player 18 pixels.
		assertEquals(x + 18, p.posX);
		Game.hold(screen, Canvas.KEY_NUM6, 20);
		Game.ticks(screen, 20);
		assertEquals(0, p.state);
		assertEquals(10, p.tileY);
		assertTrue(p.tileX > 26);
	}

	@Test
	public void climbsOntoTheLedgeAndStopsAtItsEnd() throws Exception {
		Game.put(screen, 28);
		screen.keyPressed(Canvas.KEY_NUM2);
		Game.ticks(screen, 2);
		// Up below the ledge starts the climb, state 9, which ends on row 8 at column 31.
		assertEquals(9, p.state);
		Game.ticks(screen, 4);
		assertEquals(0, p.state);
		assertEquals(8, p.tileY);
		assertEquals(31, p.tileX);
		screen.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 20 && p.state != 26; i++) {
			Game.ticks(screen, 1);
		}
		screen.keyReleased(Canvas.KEY_NUM6);
		assertEquals(26, p.state);
		assertEquals(8, p.tileY);
	}

	@Test
	public void attacksKillTheEnemyAndTheSlotSetsTheDamage() throws Exception {
		screen.enemies.addElement(ball);
		assertEquals(10, hit(ball));
		// With one item in slot 1 and key 0 choosing that slot, each hit takes 4: 10, then 6, then
		// 2.
		p.slots[1] = 1;
		p.setState(0);
		screen.keyPressed(Canvas.KEY_NUM0);
		Game.ticks(screen, 1);
		assertEquals(1, p.selectedSlot);
		assertEquals(6, hit(ball));
		assertEquals(2, hit(ball));
		hit(ball);
		Game.ticks(screen, 10);
		assertFalse(screen.enemies.contains(ball));
	}

	/** Stands beside the enemy and attacks until a hit lands; returns its hit points. */
	private int hit(GameSprite enemy) throws Exception {
		java.lang.reflect.Field f = GameSprite.class.getDeclaredField("hitPoints");
		f.setAccessible(true);
		int before = f.getInt(enemy);
		for (int i = 0; i < 20 && f.getInt(enemy) == before; i++) {
			Game.ticks(screen, 5);
			p.health = 5;
			p.setState(0);
			p.facing = 0;
			// Places the player 16 pixels left of the enemy, facing it, before each attack.
			p.localX = enemy.screenX - 16 - screen.offsetX;
			p.updatePosition();
			screen.keyPressed(Canvas.KEY_NUM5);
			Game.ticks(screen, 2);
		}
		return f.getInt(enemy);
	}

	@Test
	public void deathRestartsTheLevel() throws Exception {
		Game.put(screen, 30);
		screen.enemies.removeElementAt(0);
		// Five damage kills the player (state 15). When its animation ends, the level reloads:
		// health 5, three enemies, camera at 0 and player at x 64.
		p.takeDamage(5);
		assertEquals(15, p.state);
		Game.ticks(screen, 10);
		assertEquals(5, p.health);
		assertEquals(3, screen.enemies.size());
		assertEquals(0, screen.offsetX);
		assertEquals(64, p.posX);
	}
}
