/*
 * Models one map creature or object whose kind, chosen at construction, sets its size, ranges, hit
 * points and speeds, and the named frame data loaded from GameScreen. update runs a per-kind state
 * machine each tick. Most kinds cycle through idle 0, walk 1, attack 2, hit 3 and dying 4, while
 * kinds 0, 1 and 5 follow their own cycles. takeDamage changes state from outside, and paint draws
 * the current frame, mirrored for facing 1.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSprite {

	private GameScreen game;
	private Player player;
	private Image spriteSheet;
	protected int screenX;
	protected int screenY;
	private int frameIndex;
	private int halfWidth;
	private int spriteHeight;

	/**
	 * Picks both the constructor's setup branch and the update branch; any kind but 0, 1 and 5
	 * takes the default update cycle.
	 */
	private int kind;
	private int hitPoints;
	private int maxHitPoints;
	private int damage;
	private int moveStep;
	private int speed;
	protected int facing;
	private int state;

	private int detectRange;
	private int attackRangeCols;
	private int attackRangeRows;

	private int tileRow;
	private int tileCol;
	private int spawnCol;
	private int spawnRow;
	private int patrolRange;

	/**
	 * Item spawned on death, or by kind 1 at the end of its state 1 animation. A value of 0 spawns
	 * nothing, and for kind 1 a negative value spawns a kind 11 GameSprite.
	 */
	private int dropType = -1;
	private boolean hurt;

	private long lastTickTime;
	/**
	 * Frame data shared by name. animations[state] lists frame numbers, frameSets[frame] lists
	 * parts as {module, x offset, y offset}, and modules[module] is {source x, source y, width,
	 * height} on spriteSheet.
	 */
	private int[][] animations;
	private int[][][] frameSets;
	private int[][] modules;
	private int[][] collideBoxes;
	/**
	 * Indexed by frame number; a box is {left, top, right, bottom} measured from the anchor when
	 * facing 0.
	 */
	private int[][] attackBoxes;

	public GameSprite(GameScreen game, Player player, int row, int col, int type, int drop) {
		this.game = game;
		this.player = player;
		// tile coordinates to pixel centre of a 16x16 tile
		screenY = (row << 4) + 8;
		screenX = (col << 4) + 8;
		// Kind 5 returns to the spawn row; kind 4 stays near the spawn column.
		tileRow = row;
		tileCol = col;
		spawnRow = tileRow;
		spawnCol = tileCol;
		facing = 1;
		kind = type;
		dropType = drop;

		// Ranges are counted in tiles and moveStep is the pixel step per walk tick, so kinds with
		// moveStep 0 turn in place instead of walking.
		switch (kind) {
		case 0:
			halfWidth = 26;
			spriteHeight = 44;
			detectRange = 0;
			attackRangeCols = 0;
			attackRangeRows = 0;
			hitPoints = (maxHitPoints = 6);
			damage = 0;
			moveStep = 0;
			speed = 0;
			dropType = 0;
			loadSprites("men");
			break;

		case 1:
			halfWidth = 21;
			spriteHeight = 27;
			detectRange = 4;
			attackRangeCols = 3;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 1);
			damage = 0;
			moveStep = 0;
			speed = 0;
			dropType = drop;
			loadSprites("v17");
			break;

		case 2:
			halfWidth = 26;
			spriteHeight = 43;
			detectRange = 4;
			attackRangeCols = 2;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 12);
			damage = 1;
			moveStep = 6;
			speed = 6;
			patrolRange = 4;
			dropType = drop;
			loadSprites("ball");
			break;

		case 3:
			halfWidth = 62;
			spriteHeight = 44;
			detectRange = 4;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 10);
			damage = 1;
			moveStep = 6;
			speed = 6;
			patrolRange = 4;
			loadSprites("dog");
			break;

		case 4:
			halfWidth = 36;
			spriteHeight = 47;
			detectRange = 2;
			attackRangeCols = 2;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 13);
			damage = 1;
			moveStep = 6;
			speed = 0;
			patrolRange = 4;
			loadSprites("guai");
			break;

		case 5:
			halfWidth = 30;
			spriteHeight = 35;
			detectRange = 4;
			attackRangeCols = 2;
			attackRangeRows = 2;
			// maxHitPoints stays 0 for kind 5, and paint divides by it. takeDamage returns before
			// setting hurt for this kind, so the bar is never drawn.
			hitPoints = 10;
			damage = 1;
			moveStep = 0;
			speed = 8;
			loadSprites("fish");
			break;

		case 6:
			halfWidth = 38;
			spriteHeight = 32;
			detectRange = 4;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 8);
			damage = 1;
			moveStep = 0;
			speed = 0;
			loadSprites("hua");
			break;

		case 7:
			halfWidth = 49;
			spriteHeight = 37;
			detectRange = 4;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 15);
			patrolRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("longguai");
			break;

		case 8:
			halfWidth = 41;
			spriteHeight = 55;
			detectRange = 6;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 14);
			patrolRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("shouren");
			break;

		case 9:
			halfWidth = 49;
			spriteHeight = 56;
			detectRange = 4;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 16);
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("shou"); 
			break;

		case 10:
			halfWidth = 24;
			spriteHeight = 37;
			detectRange = 4;
			attackRangeCols = 5;
			attackRangeRows = 3;
			hitPoints = (maxHitPoints = 14);
			patrolRange = 4;
			damage = 2;
			moveStep = 6;
			speed = 6;
			loadSprites("munaiyi");
			break;

		case 11:
			halfWidth = 32;
			spriteHeight = 48;
			detectRange = 4;
			attackRangeCols = 2;
			attackRangeRows = 2;
			damage = 1;
			hitPoints = (maxHitPoints = 12);
			patrolRange = 4;
			moveStep = speed = 3;
			loadSprites("nvgui");
			break;

		case 12:
			halfWidth = 38;
			spriteHeight = 55;
			detectRange = 4;
			attackRangeCols = 2;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 20);
			damage = 2;
			moveStep = 0;
			speed = 0;
			loadSprites("kuilei");
			break;

		case 13:
			halfWidth = 55;
			spriteHeight = 55;
			detectRange = 4;
			attackRangeCols = 2;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 30);
			damage = 1;
			moveStep = 0;
			speed = 0;
			loadSprites("yaoling");
			break;

		case 14:
			halfWidth = 37;
			spriteHeight = 59;
			detectRange = 4;
			attackRangeCols = 4;
			attackRangeRows = 2;
			hitPoints = (maxHitPoints = 40);
			patrolRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("daji");
			break;
		}
	}

	protected final void paint(Graphics g, int cameraX, int cameraY) {
		// A sprite is drawn only near the 240 by 320 view. The view is widened by halfWidth
		// horizontally and by spriteHeight vertically.
		if (screenX > cameraX - halfWidth && screenX < cameraX + 240 + halfWidth
				&& screenY > cameraY - spriteHeight && screenY < cameraY + 320
				+ spriteHeight) {
			int x = screenX - cameraX;
			int y = screenY - cameraY;

			// The red part scales hitPoints to 30 pixels with truncating integer steps: 6 of 12
			// gives 6*100/12 = 50, then 50*30/100 = 15 pixels.
			if (hurt) {
				int healthX = x - 15;
				int healthY = y - spriteHeight - 5;

				// None of the drawing code restores the clip, so later drawing on g must set its
				// own.
				g.setClip(healthX, healthY, 30, 2);
				g.setColor(0xFFFFFF);
				g.fillRect(healthX, healthY, 30, 2);
				g.setColor(0xFF0000);
				g.fillRect(healthX, healthY, hitPoints * 100 / maxHitPoints
						* 30 / 100, 2);
			}

			if (facing == 0) {
				drawFrame(g, this, y, x);
			} else {
				drawFlippedFrame(g, this, y, x);
			}
		}
	}

	/**
	 * Cuts each part from the sheet by clipping to the part's rectangle and drawing the whole
	 * sheet shifted by the module's source corner. Example: module {32, 0, 16, 20} with part
	 * offset (-8, -20) and anchor (100, 200) clips (92, 180, 16, 20) and draws the sheet at (60,
	 * 180).
	 */
	private static void drawFrame(Graphics g, GameSprite sprite, int y, int x) {
		int frame = sprite.animations[sprite.state][sprite.frameIndex];
		int[][] parts = sprite.frameSets[frame];

		for (int i = 0; i < parts.length; i++) {
			int[] rect = sprite.modules[parts[i][0]];
			int partX = x + parts[i][1];
			int partY = y + parts[i][2];

			g.setClip(partX, partY, rect[2], rect[3]);
			g.drawImage(sprite.spriteSheet, partX - rect[0], partY - rect[1], 0);
		}
	}

	/**
	 * Negates each part's x offset and clips to the left of that point. Example: sheet width 100,
	 * module {10, 0, 20, 30}, part offset x 5 and anchor x 50 give a clip starting at 25, and the
	 * flipped sheet is drawn at -45. That puts the module's flipped columns 70 to 89 on 25 to 44.
	 */
	private static void drawFlippedFrame(Graphics g, GameSprite sprite, int y, int x) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int frame = sprite.animations[sprite.state][sprite.frameIndex];
		int[][] parts = sprite.frameSets[frame];

		for (int i = 0; i < parts.length; i++) {
			int[] rect = sprite.modules[parts[i][0]];
			int partX = x - parts[i][1];
			int partY = y + parts[i][2];

			g.setClip(partX - rect[2], partY, rect[2], rect[3]);
			// The source offset is mirrored across the sheet width
			directGraphics.drawImage(sprite.spriteSheet, partX - rect[2]
					- (sprite.spriteSheet.getWidth() - (rect[0] + rect[2])),
					partY - rect[1], 0, DirectGraphics.FLIP_HORIZONTAL);
		}
	}

	/**
	 * Advances one tick. tileRow and tileCol are recomputed from pixels at the end, so moves count in
	 * tile tests from the next tick.
	 */
	protected final void update() {
		// Reused flag: in state 0 it means the player is within detection range, and in state 1 it
		// means the way ahead is open.
		boolean hostile;

		switch (kind) {
		// Kind 0 loops its animation. Once game.doorsOpen is set, each loop end raises state up to
		// 2, and in state 2 a player on this tile in player state 0 sets levelDone.
		case 0:
			frameIndex++;

			if (frameIndex >= animations[state].length) {
				if (game.doorsOpen) {
					if (state < 2) {
						state++;
					} else if (player.tileY == tileRow && player.tileX == tileCol
							&& player.state == 0) {
						player.levelDone = true;
					}
				}

				frameIndex = 0;
			}
			break;

		// Kind 1 waits in state 0 until takeDamage starts state 1. When that animation ends it
		// either spawns its drop two rows up and resets the player to state 0, or spawns a kind 11
		// GameSprite, and then removes itself.
		case 1:
			switch (state) {
			case 0:

				break;

			case 1:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					if (dropType > 0) {
						game.objects.addElement(new Sprite(game, player,
								tileRow - 2, tileCol, dropType, 0, 0));
						game.player.setState(0);
					} else if (dropType < 0) {
						game.enemies.addElement(new GameSprite(game, player,
								tileRow, tileCol, 11, 0));
					}

					game.enemies.removeElement(this);
				}
				break;
			}
			break;

		// Kind 5 rises speed pixels a tick in state 0 and falls in state 2. In state 3 it snaps to
		// its spawn row centre and waits over 5000 ms before rising again. Example: speed 8 over a
		// 6-frame rise lifts it 48 pixels.
		case 5:
			switch (state) {
			case 0:
				screenY -= speed;
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					setState(2);
				}

				// Checked after a possible switch to state 2, so the box then comes from state 2's
				// first frame, and a hit overrides the fall with state 1.
				if (collidesWithPlayer()) {
					player.takeDamage(damage);
					setState(1);
				}
				break;

			case 1:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					setState(2);
				}
				break;

			case 2:
				screenY += speed;
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					setState(3);
					screenY = (spawnRow << 4) + 8;
					lastTickTime = GameScreen.now();
				}
				break;

			case 3:
				if (GameScreen.now() - lastTickTime > 5000L) {
					setState(0);
				}
				break;
			}
			break;

		default:
			switch (state) {
			case 0:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					frameIndex = 0;

					// nextInt can be negative and % keeps its sign, so only exact multiples of 5
					// start a walk.
					if (game.random.nextInt() % 5 == 0) {
						setState(1);
					}
				}

				hostile = false;

				// player is within the detection range of this sprite
				if (Math.abs(player.tileY - tileRow) < 2
						&& player.tileX <= tileCol + detectRange
						&& player.tileX >= tileCol - detectRange) {

					hostile = true;

					// setStage(75) repeats on each tick the player is in range until
					// game.flags[10] is set; flags 5, 6 and 7 gate kinds 12, 13 and 14 the same
					// way.
					if (!game.flags[10]) {
						game.setStage(75);
					}
				}

				if (hostile) {
					switch (kind) {
					case 12:
						if (!game.flags[5]) {
							game.setStage(49);
						}
						break;

					case 13:
						if (!game.flags[6]) {
							game.setStage(67);
						}
						break;

					case 14:
						if (!game.flags[7]) {
							game.setStage(73);
						}
						break;
					}

					// A sprite facing away from the player leaves the state switch here and skips
					// the random attack or walk choice.
					if (player.tileX < tileCol && facing != 1
							|| player.tileX > tileCol && facing != 0) {
						break;
					}

					// Only results 1 and 3 act: 1 attacks when canAttack allows and 3 starts
					// walking. Any other result keeps the sprite idle.
					switch (game.nextRandom(9)) {
					case 1:
						if (canAttack()) {
							setState(2);
						}
						break;

					case 3:
						setState(1);
						break;
					}
				}
				break;

			case 1:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					frameIndex = 0;
				}

				switch (game.nextRandom(9)) {
				case 1:
					if (canAttack()) {
						setState(2);
					}
					break;

				case 2:
					setState(0);
					break;

				default:
					hostile = false;

					// Kind 4 walks only within patrolRange columns of its spawn column. Other kinds
					// walk only while the cell ahead is solidTiles[0] and the cell above that is
					// not wallTiles[0]. Otherwise the sprite turns and steps back.
					if (kind == 4) {
						// Example: spawnCol 10 and patrolRange 4 allow walking while tileCol is 7
						// to 13; at 14 or 6 the sprite turns and steps back.
						if (Math.abs(tileCol - spawnCol) < patrolRange) {
							hostile = true;
						}
					} else {
						int groundCheck;
						int edgeCheck;

						if (facing == 0) {
							groundCheck = game.handler.getCell(tileRow,
									tileCol + 1);
							edgeCheck = game.handler.getCell(tileRow - 1,
									tileCol + 1);
						} else {
							groundCheck = game.handler.getCell(tileRow,
									tileCol - 1);
							edgeCheck = game.handler.getCell(tileRow - 1,
									tileCol - 1);
						}

						if (groundCheck == player.solidTiles[0]
								&& edgeCheck != player.wallTiles[0]) {
							hostile = true;
						}
					}

					if (hostile) {
						if (facing == 0) {
							patrolRight(moveStep);
						} else {
							patrolLeft(moveStep);
						}
					} else {
						// facing flips before the step, so a blocked sprite moves one step the
						// other way on the same tick.
						if (facing == 0) {
							facing = 1;
							patrolLeft(moveStep);
						} else {
							facing = 0;
							patrolRight(moveStep);
						}
					}
					break;
				}
				break;

			case 2:
				frameIndex++;

				// The attack box is tested on each tick until the animation ends, so one attack
				// can deal damage on several ticks.
				if (frameIndex >= animations[state].length) {
					setState(1);

				} else if (collidesWithPlayer()) {
					player.takeDamage(damage);
				}
				break;

			case 3:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					if (game.nextRandom(5) == 0) {
						setState(2);
					} else {
						setState(0);
					}
				}
				break;

			// frameIndex is pinned to the last frame before removal, and the drop appears three
			// rows up. Kind 8 on level 5, kind 12 and kind 13 also place items at fixed tiles, and
			// kind 14 ends the level.
			case 4:
				frameIndex++;

				if (frameIndex >= animations[state].length) {
					hurt = false;
					frameIndex = animations[state].length - 1;

					game.enemies.removeElement(this);

					if (dropType > 0) {
						game.objects.addElement(new Sprite(game, player,
								tileRow - 3, tileCol, dropType, 0, 0));
					}

					switch (kind) {
					case 8:
						if (game.level == 5) {
							game.objects.addElement(new Sprite(game,
									player, 9, 4, 13, 0, 0));
						}
						break;

					case 12:
						game.objects.addElement(new Sprite(game, player,
								5, 39, 11, 0, 0));
						game.objects.addElement(new Sprite(game, player,
								5, 34, 10, 0, 0));
						break;

					case 13:
						game.objects.addElement(new Sprite(game, player,
								9, 18, 10, 0, 0));
						break;

					case 14:
						player.levelDone = true;
						break;
					}
				}
				break;
			}
			break;
		}

		tileRow = screenY >> 4;
		tileCol = screenX >> 4;
	}

	private boolean canAttack() {
		// The player must be in a different column within attackRangeCols, on this row or fewer
		// than attackRangeRows rows above, and in front. With attackRangeRows 2 that is rows
		// tileRow - 1 and tileRow.
		if (player.tileX != tileCol
				&& player.tileX >= tileCol - attackRangeCols
				&& player.tileX <= tileCol + attackRangeCols
				&& player.tileY <= tileRow
				&& player.tileY > tileRow - attackRangeRows
				&& ((player.tileX > tileCol && facing == 0) || (player.tileX < tileCol && facing == 1))) {
			return true;
		}

		return false;
	}

	/**
	 * Player states 14 and 15 are never hit. For facing 1 the box is mirrored about screenX: box
	 * {10, -30, 40, 0} at screenX 100 spans 110 to 140 facing 0 and 60 to 90 facing 1, with height
	 * 30 from screenY - 30.
	 */
	private boolean collidesWithPlayer() {
		if (player.state != 15
				&& player.state != 14) {
			int left, top, width, height;
			int[] box = attackBoxes[animations[state][frameIndex]];

			if (facing == 0) {
				left = screenX + box[0];
			} else {
				left = screenX - box[2];
			}

			top = screenY + box[1];
			width = box[2] - box[0];
			height = box[3] - box[1];

			return player.overlaps(left, top, width, height);
		}
		return false;
	}

	private void setState(int state) {
		frameIndex = 0;
		this.state = state;
	}

	private void patrolRight(int step) {
		// The right limit is mapCols << 4 pixels. At either limit the sprite clamps, turns and
		// goes idle.
		if (screenX >= game.handler.mapCols << 4) {
			screenX = game.handler.mapCols << 4;
			facing = (facing == 0) ? 1 : 0;
			state = 0;
			frameIndex = 0;
		} else {
			screenX += step;
		}
	}

	private void patrolLeft(int step) {
		if (screenX <= 0) {
			screenX = 0;
			facing = (facing == 0) ? 1 : 0;
			state = 0;
			frameIndex = 0;
		} else {
			screenX -= step;
		}
	}

	public final int[] currentCollideBox() {
		return collideBoxes[animations[state][frameIndex]];
	}

	/**
	 * When checkThree() is true all damage is blocked; kinds 0 and 5 ignore hits, and kind 1 only
	 * starts state 1. Other kinds turn and lose points only outside states 3 and 4, and go to
	 * state 3 unless attacking. Example: 12 points and damage 5 leave 7 and start state 3.
	 */
	protected final void takeDamage(int damage) {
		if (GameScreen.checkThree()) {
			return;
		}

		switch (kind) {
		case 0:
			return;

		case 1:
			if (state == 0) {
				setState(1);
			}
			return;

		case 5:
			return;
		}

		hurt = true;

		if (state != 3 && state != 4) {
			if (player.tileX < tileCol) {
				facing = 1;
			} else {
				facing = 0;
			}

			hitPoints -= damage;

			if (hitPoints <= 0) {
				setState(4);
			} else {
				if (state != 2) {
					setState(3);
				}
			}
		}
	}

	/**
	 * update reads game and player, so it must not run after this.
	 */
	protected final void release() {
		game = null;
		player = null;
	}

	/**
	 * All five tables and the sheet come from one type name, so frame numbers from animations must
	 * index frameSets, collideBoxes and attackBoxes alike.
	 */
	private void loadSprites(String type) {
		animations = game.getActions(type);
		frameSets = game.getFrames(type);
		modules = game.getModules(type);
		collideBoxes = game.getCollides(type);
		attackBoxes = game.getAttacks(type);

		spriteSheet = game.getImage(type);
	}

}
