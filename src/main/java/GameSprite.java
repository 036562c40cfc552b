import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each map object is an animated sprite whose stats are chosen by kind and whose frame tables come
 * from one sprite name.
 */
public final class GameSprite {

	private GameScreen game;
	private Player mapLayer;
	private Image spriteSheet;
	protected int screenX;
	protected int screenY;
	private int frameIndex;
	private int frameHeight;
	private int frameWidthHalf;

	private int kind;
	private int hitPoints;
	private int maxHitPoints;
	private int damage;
	private int moveStep;
	private int speed;
	protected int facing;
	private int state;

	private int detectRange;
	private int attackRangeY;
	private int attackRangeX;

	private int cellX;
	private int cellY;
	private int playerCellY;
	private int defeated;
	private int sightRange;

	private int dropType = -1;
	private boolean hurt;

	private long lastTickTime;
	private int[][] frameSequences;
	private int[][][] animations;
	private int[][] frameRects;
	private int[][] frameOffsets;
	private int[][] hitBoxes;

	public GameSprite(GameScreen game, Player mapLayer, int type, int col, int xDrop, int yDrop) {
		this.game = game;
		this.mapLayer = mapLayer;
		// tile coordinates to pixel centre of a 16x16 tile
		screenY = (type << 4) + 8;
		screenX = (col << 4) + 8;
		// cellX is the tile row and cellY the column. defeated keeps the spawn row, which kind 5
		// returns to. playerCellY keeps the spawn column, which kind 4 stays near.
		cellX = type;
		cellY = col;
		defeated = cellX;
		playerCellY = cellY;
		facing = 1;
		kind = xDrop;
		dropType = yDrop;

		// Kind 5 leaves maxHitPoints at 0. Its health bar, which divides by it, is never drawn,
		// because takeDamage returns before setting hurt for kind 5.
		switch (kind) {
		case 0:
			frameHeight = 26;
			frameWidthHalf = 44;
			detectRange = 0;
			attackRangeY = 0;
			attackRangeX = 0;
			hitPoints = (maxHitPoints = 6);
			damage = 0;
			moveStep = 0;
			speed = 0;
			dropType = 0;
			loadSprites("men");
			break;

		case 1:
			frameHeight = 21;
			frameWidthHalf = 27;
			detectRange = 4;
			attackRangeY = 3;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 1);
			damage = 0;
			moveStep = 0;
			speed = 0;
			dropType = yDrop;
			loadSprites("v17");
			break;

		case 2:
			frameHeight = 26;
			frameWidthHalf = 43;
			detectRange = 4;
			attackRangeY = 2;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 12);
			damage = 1;
			moveStep = 6;
			speed = 6;
			sightRange = 4;
			dropType = yDrop;
			loadSprites("ball");
			break;

		case 3:
			frameHeight = 62;
			frameWidthHalf = 44;
			detectRange = 4;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 10);
			damage = 1;
			moveStep = 6;
			speed = 6;
			sightRange = 4;
			loadSprites("dog");
			break;

		case 4:
			frameHeight = 36;
			frameWidthHalf = 47;
			detectRange = 2;
			attackRangeY = 2;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 13);
			damage = 1;
			moveStep = 6;
			speed = 0;
			sightRange = 4;
			loadSprites("guai");
			break;

		case 5:
			frameHeight = 30;
			frameWidthHalf = 35;
			detectRange = 4;
			attackRangeY = 2;
			attackRangeX = 2;
			hitPoints = 10;
			damage = 1;
			moveStep = 0;
			speed = 8;
			loadSprites("fish");
			break;

		case 6:
			frameHeight = 38;
			frameWidthHalf = 32;
			detectRange = 4;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 8);
			damage = 1;
			moveStep = 0;
			speed = 0;
			loadSprites("hua");
			break;

		case 7:
			frameHeight = 49;
			frameWidthHalf = 37;
			detectRange = 4;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 15);
			sightRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("longguai");
			break;

		case 8:
			frameHeight = 41;
			frameWidthHalf = 55;
			detectRange = 6;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 14);
			sightRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("shouren");
			break;

		case 9:
			frameHeight = 49;
			frameWidthHalf = 56;
			detectRange = 4;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 16);
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("shou"); 
			break;

		case 10:
			frameHeight = 24;
			frameWidthHalf = 37;
			detectRange = 4;
			attackRangeY = 5;
			attackRangeX = 3;
			hitPoints = (maxHitPoints = 14);
			sightRange = 4;
			damage = 2;
			moveStep = 6;
			speed = 6;
			loadSprites("munaiyi");
			break;

		case 11:
			frameHeight = 32;
			frameWidthHalf = 48;
			detectRange = 4;
			attackRangeY = 2;
			attackRangeX = 2;
			damage = 1;
			hitPoints = (maxHitPoints = 12);
			sightRange = 4;
			moveStep = speed = 3;
			loadSprites("nvgui");
			break;

		case 12:
			frameHeight = 38;
			frameWidthHalf = 55;
			detectRange = 4;
			attackRangeY = 2;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 20);
			damage = 2;
			moveStep = 0;
			speed = 0;
			loadSprites("kuilei");
			break;

		case 13:
			frameHeight = 55;
			frameWidthHalf = 55;
			detectRange = 4;
			attackRangeY = 2;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 30);
			damage = 1;
			moveStep = 0;
			speed = 0;
			loadSprites("yaoling");
			break;

		case 14:
			frameHeight = 37;
			frameWidthHalf = 59;
			detectRange = 4;
			attackRangeY = 4;
			attackRangeX = 2;
			hitPoints = (maxHitPoints = 40);
			sightRange = 4;
			damage = 1;
			moveStep = 6;
			speed = 6;
			loadSprites("daji");
			break;
		}
	}

	protected final void paint(Graphics g, int cameraX, int cameraY) {
		// A sprite is drawn only near the 240 by 320 view. The view is widened by frameHeight
		// horizontally and by frameWidthHalf vertically.
		if (screenX > cameraX - frameHeight && screenX < cameraX + 240 + frameHeight
				&& screenY > cameraY - frameWidthHalf && screenY < cameraY + 320
				+ frameWidthHalf) {
			int x = screenX - cameraX;
			int y = screenY - cameraY;

			if (hurt) {
				int healthX = x - 15;
				int healthY = y - frameWidthHalf - 5;

				g.setClip(healthX, healthY, 30, 2);
				g.setColor(0xFFFFFF);
				g.fillRect(healthX, healthY, 30, 2);
				g.setColor(0xFF0000);
				// At 6 of 12 hit points: 6 * 100 / 12 = 50, then 50 * 30 / 100 = 15 of 30 pixels.
				// Scaling by 100 first keeps integer division from dropping to 0 early.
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
	 * A frame lists parts as {module, dx, dy}. A module is {x, y, w, h} in the sheet. The clip
	 * shows only that module at the part position.
	 */
	private static void drawFrame(Graphics g, GameSprite sprite, int y, int x) {
		int frame = sprite.frameSequences[sprite.state][sprite.frameIndex];
		int[][] parts = sprite.animations[frame];

		for (int i = 0; i < parts.length; i++) {
			int[] rect = sprite.frameRects[parts[i][0]];
			int partX = x + parts[i][1];
			int partY = y + parts[i][2];

			g.setClip(partX, partY, rect[2], rect[3]);
			g.drawImage(sprite.spriteSheet, partX - rect[0], partY - rect[1], 0);
		}
	}

	private static void drawFlippedFrame(Graphics g, GameSprite sprite, int y, int x) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		int frame = sprite.frameSequences[sprite.state][sprite.frameIndex];
		int[][] parts = sprite.animations[frame];

		for (int i = 0; i < parts.length; i++) {
			int[] rect = sprite.frameRects[parts[i][0]];
			// Mirrored parts negate dx, and the clip ends at partX instead of starting there.
			int partX = x - parts[i][1];
			int partY = y + parts[i][2];

			g.setClip(partX - rect[2], partY, rect[2], rect[3]);
			// 8192: horizontal flip; the source offset is mirrored across the sheet width
			directGraphics.drawImage(sprite.spriteSheet, partX - rect[2]
					- (sprite.spriteSheet.getWidth() - (rect[0] + rect[2])),
					partY - rect[1], 0, 8192);
		}
	}

	/**
	 * Advances one tick. cellX and cellY are recomputed from pixels at the end, so moves count in
	 * tile tests from the next tick.
	 */
	protected final void update() {
		boolean hostile;

		switch (kind) {
		case 0:
			frameIndex++;

			if (frameIndex >= frameSequences[state].length) {
				if (game.doorsOpen) {
					if (state < 2) {
						state++;
					} else if (mapLayer.tileY == cellX && mapLayer.tileX == cellY
							&& mapLayer.state == 0) {
						mapLayer.levelDone = true;
					}
				}

				frameIndex = 0;
			}
			break;

		case 1:
			switch (state) {
			case 0:

				break;

			case 1:
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					// A triggered kind 1 spawns an item two rows up if dropType is positive, or a
					// kind-11 sprite if it is negative, then removes itself.
					if (dropType > 0) {
						game.objects.addElement(new Sprite(game, mapLayer,
								cellX - 2, cellY, dropType, 0, 0));
						game.player.setState(0);
					} else if (dropType < 0) {
						game.enemies.addElement(new GameSprite(game, mapLayer,
								cellX, cellY, 11, 0));
					}

					game.enemies.removeElement(this);
				}
				break;
			}
			break;

		case 5:
			switch (state) {
			case 0:
				screenY -= speed;
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					setState(2);
				}

				if (collidesWithPlayer()) {
					mapLayer.takeDamage(damage);
					setState(1);
				}
				break;

			case 1:
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					setState(2);
				}
				break;

			case 2:
				screenY += speed;
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					setState(3);
					// Kind 5 drops back to its spawn row and waits 5000 ms before rising again.
					screenY = (defeated << 4) + 8;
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

				if (frameIndex >= frameSequences[state].length) {
					frameIndex = 0;

					// nextInt() % 5 may be negative, so only 0 counts, about one tick in five.
					if (game.random.nextInt() % 5 == 0) {
						setState(1);
					}
				}

				hostile = false;

				// player is within the detection range of this sprite
				if (Math.abs(mapLayer.tileY - cellX) < 2
						&& mapLayer.tileX <= cellY + detectRange
						&& mapLayer.tileX >= cellY - detectRange) {

					hostile = true;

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

					// If the player is behind this sprite, the attack roll is skipped this tick.
					// Facing 0 faces increasing columns.
					if (mapLayer.tileX < cellY && facing != 1
							|| mapLayer.tileX > cellY && facing != 0) {
						break;
					}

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

				if (frameIndex >= frameSequences[state].length) {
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

					// Kind 4 walks only within sightRange columns of its spawn column. Other kinds
					// walk only while the cell ahead is solidTiles[0] and the cell above that is
					// not wallTiles[0]. Otherwise the sprite turns and steps back.
					if (kind == 4) {
						if (Math.abs(cellY - playerCellY) < sightRange) {
							hostile = true;
						}
					} else {
						int groundCheck;
						int edgeCheck;

						if (facing == 0) {
							groundCheck = game.handler.getCell(cellX,
									cellY + 1);
							edgeCheck = game.handler.getCell(cellX - 1,
									cellY + 1);
						} else {
							groundCheck = game.handler.getCell(cellX,
									cellY - 1);
							edgeCheck = game.handler.getCell(cellX - 1,
									cellY - 1);
						}

						if (groundCheck == mapLayer.solidTiles[0]
								&& edgeCheck != mapLayer.wallTiles[0]) {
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

				if (frameIndex >= frameSequences[state].length) {
					setState(1);

				} else if (collidesWithPlayer()) {
					mapLayer.takeDamage(damage);
				}
				break;

			case 3:
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					if (game.nextRandom(5) == 0) {
						setState(2);
					} else {
						setState(0);
					}
				}
				break;

			case 4:
				frameIndex++;

				if (frameIndex >= frameSequences[state].length) {
					hurt = false;
					// The dying sprite stays on its last frame. Kinds 8, 12 and 13 also leave
					// items at fixed tiles, and kind 14 stuns the player.
					frameIndex = frameSequences[state].length - 1;

					game.enemies.removeElement(this);

					if (dropType > 0) {
						game.objects.addElement(new Sprite(game, mapLayer,
								cellX - 3, cellY, dropType, 0, 0));
					}

					switch (kind) {
					case 8:
						if (game.level == 5) {
							game.objects.addElement(new Sprite(game,
									mapLayer, 9, 4, 13, 0, 0));
						}
						break;

					case 12:
						game.objects.addElement(new Sprite(game, mapLayer,
								5, 39, 11, 0, 0));
						game.objects.addElement(new Sprite(game, mapLayer,
								5, 34, 10, 0, 0));
						break;

					case 13:
						game.objects.addElement(new Sprite(game, mapLayer,
								9, 18, 10, 0, 0));
						break;

					case 14:
						mapLayer.levelDone = true;
						break;
					}
				}
				break;
			}
			break;
		}

		cellX = screenY >> 4;
		cellY = screenX >> 4;
	}

	private boolean canAttack() {
		// The player must be in a different column within attackRangeY, on this row or fewer than
		// attackRangeX rows above, and in front. With attackRangeX 2 that is rows cellX - 1 and
		// cellX.
		if (mapLayer.tileX != cellY
				&& mapLayer.tileX >= cellY - attackRangeY
				&& mapLayer.tileX <= cellY + attackRangeY
				&& mapLayer.tileY <= cellX
				&& mapLayer.tileY > cellX - attackRangeX
				&& ((mapLayer.tileX > cellY && facing == 0) || (mapLayer.tileX < cellY && facing == 1))) {
			return true;
		}

		return false;
	}

	private boolean collidesWithPlayer() {
		// Player states 14 and 15 cannot be hit.
		if (mapLayer.state != 15
				&& mapLayer.state != 14) {
			int left, top, width, height;
			// A hit box is {x1, y1, x2, y2} from the sprite origin. When mirrored, -x2 becomes the
			// left edge.
			int[] box = hitBoxes[frameSequences[state][frameIndex]];

			if (facing == 0) {
				left = screenX + box[0];
			} else {
				left = screenX - box[2];
			}

			top = screenY + box[1];
			width = box[2] - box[0];
			height = box[3] - box[1];

			return mapLayer.overlaps(left, top, width, height);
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

	public final int[] currentFrameOffset() {
		return frameOffsets[frameSequences[state][frameIndex]];
	}

	protected final void takeDamage(int damage) {
		// When checkThree is true, all damage is ignored. Kinds 0 and 5 never take damage, and
		// kind 1 is only triggered.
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

		// Hit and dying states ignore further hits. A hit during an attack leaves the attack
		// running. The sprite always turns toward the player.
		if (state != 3 && state != 4) {
			if (mapLayer.tileX < cellY) {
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
	 * After release, update, paint and takeDamage cannot be used.
	 */
	protected final void release() {
		game = null;
		mapLayer = null;
	}

	private void loadSprites(String type) {
		frameSequences = game.getActions(type);
		animations = game.getFrames(type);
		frameRects = game.getModules(type);
		frameOffsets = game.getCollides(type);
		hitBoxes = game.getAttacks(type);

		spriteSheet = game.getImage(type);
	}

}
