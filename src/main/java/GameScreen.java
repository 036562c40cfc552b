/*
 * Runs the game on a canvas. A background thread loads level 1 and then ticks about every 80 ms.
 * Each tick filters the held-key bits, steps the player through its numbered states, updates
 * enemies and objects, then repaints. Level files and sprite tables are read as
 * whitespace-separated integer tokens from resources and cached by name. The tile layers go to the
 * handler, whose scroll position is mirrored in offsetX and offsetY. Key events, tick, loadLevel
 * and paint all synchronize on this screen. A conversation (subState 4) freezes play until FIRE
 * closes it, and closing the level's door stage sets doorsOpen.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that runs the game: it owns the map (handler), the player, the enemies and the map
 * objects, loads the levels and runs one tick about every 80 ms on its own thread.
 */
public class GameScreen extends Canvas implements Runnable {

	// The bits of heldKeys: a direction or FIRE together with its number key.
	private static final int KEY_UP = 0x1 | 0x10 << 2;
	/**
	 * Each constant is a direction bit plus the bit keyBit gives one number key, so either key
	 * matches: DOWN is 0x2 or key 8's 0x10 << 8 = 0x1000.
	 */
	private static final int KEY_DOWN = 0x2 | 0x10 << 8;
	private static final int KEY_LEFT = 0x4 | 0x10 << 4;
	private static final int KEY_RIGHT = 0x8 | 0x10 << 6;
	private static final int KEY_FIRE = 0x4000 | 0x10 << 5;
	/**
	 * 0x10 is the bit keyBit gives KEY_NUM0, so the slot key is 0.
	 */
	private static final int KEY_SLOT = 0x10;

	// FLAG_STAGES[i] is the conversation whose opening sets flags[i].
	private static final int[] FLAG_STAGES = { 76, 35, -1, 36, -1, 49, 67, 73, -1, -1, 75 };

	GameMidlet midlet;
	TileScroller handler;
	Player player;
	Vector enemies = new Vector();
	Vector objects = new Vector();
	Image[] images = new Image[17];
	/**
	 * Indexed like FLAG_STAGES; setStage sets an entry and nothing here clears one, so a flag
	 * stays set across levels.
	 */
	boolean[] flags = new boolean[11];
	Random random = new Random();

	/** The current level, 1 to 11. */
	int level;
	/**
	 * The camera's map-pixel position, kept equal to the handler's tile times 16 plus its pixel
	 * offset by syncCamera.
	 */
	int offsetX;
	int offsetY;
	/** The camera's right and left limits in map pixels. */
	int cameraMaxX;
	int cameraMinX;
	/** The held keys as bits. */
	int heldKeys;
	/** 4 while a conversation shows. */
	int subState;
	/** True once the level's door stage has been shown and closed. */
	boolean doorsOpen;
	/** Slot 1's count at the start of the level. */
	int levelStartItems;
	/**
	 * The loop tests this once per pass, so clearing it ends the thread after the current tick and
	 * paint.
	 */
	boolean running;
	/** The keys that are down, and those pressed since the last tick: a tap acts at that tick. */
	private int down;
	private int pressed;

	/**
	 * Name to the five tables built by readData, so each .txt file is parsed once.
	 */
	private Hashtable data = new Hashtable();
	private Hashtable sheets = new Hashtable();
	/**
	 * Read on first use by stageText.
	 */
	private String[] stageLines;
	private int stage;
	/**
	 * The conversation whose closing opens the doors; negative when the level has none.
	 */
	private int doorStage;

	/**
	 * Builds a 240×320 view with 16-pixel tiles and the player but starts no loop; startThread
	 * must follow.
	 */
	public GameScreen(GameMidlet midlet, int stage) {
		this.midlet = midlet;
		setFullScreenMode(true);
		handler = new TileScroller(this, 240, 320, 16);
		player = new Player(this, stage);
	}

	public GameScreen(GameMidlet midlet) {
		this(midlet, 0);
		startThread();
	}

	public void startThread() {
		running = true;
		new Thread(this).start();
	}

	/**
	 * A tick plus paint that takes 30 ms is followed by a 50 ms sleep; one over 80 ms starts the
	 * next pass at once. An interrupt ends the thread.
	 */
	public void run() {
		Display.getDisplay(midlet).setCurrent(this);
		loadLevel(1);
		while (running) {
			long start = now();
			tick();
			repaint();
			serviceRepaints();
			long wait = 80 - (now() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Gives null rather than throwing when the image cannot be made.
	 */
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			log("Cannot load " + path + ": " + e);
			return null;
		}
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static boolean checkThree() {
		return false;
	}

	static boolean checkSeven() {
		return false;
	}

	int nextRandom(int n) {
		return random.nextInt(n);
	}

	/**
	 * The five getters index readData's array in file order: 0 modules, 1 frames, 2 actions, 3
	 * collide boxes, 4 attack boxes.
	 */
	int[][] getActions(String name) {
		return (int[][]) readData(name)[2];
	}

	int[][][] getFrames(String name) {
		return (int[][][]) readData(name)[1];
	}

	int[][] getModules(String name) {
		return (int[][]) readData(name)[0];
	}

	int[][] getCollides(String name) {
		return (int[][]) readData(name)[3];
	}

	int[][] getAttacks(String name) {
		return (int[][]) readData(name)[4];
	}

	/**
	 * Images are looked up in the sheets table and loaded from /name.png only on a miss.
	 */
	Image getImage(String name) {
		Image image = (Image) sheets.get(name);
		if (image == null) {
			image = loadImage("/" + name + ".png");
			sheets.put(name, image);
		}
		return image;
	}

	/**
	 * Reads /name.txt once: modules, frames, actions, collide boxes and attack boxes.
	 */
	private Object[] readData(String name) {
		Object[] tables = (Object[]) data.get(name);
		if (tables == null) {
			String[] t = tokens("/" + name + ".txt");
			// A one-element array serves as a cursor that every helper advances in the same token
			// list.
			int[] at = { 0 };
			int[][] modules = readRows(t, at, 4);
			// The frame count comes first, then each frame as its own count of parts with three
			// numbers each.
			int[][][] frames = new int[number(t, at)][][];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = readRows(t, at, 3);
			}
			int[][] actions = new int[number(t, at)][];
			for (int i = 0; i < actions.length; i++) {
				// Each action row carries its own length: the tokens 2 5 6 give the row {5, 6}.
				actions[i] = readRow(t, at, number(t, at));
			}
			// The token order must match the file exactly; too few tokens throw
			// ArrayIndexOutOfBoundsException and stop the load.
			tables = new Object[] { modules, frames, actions, readRows(t, at, 4), readRows(t, at, 4) };
			data.put(name, tables);
		}
		return tables;
	}

	private static int number(String[] t, int[] at) {
		// Reads the token at the cursor and moves it on; a non-integer token throws
		// NumberFormatException.
		return Integer.parseInt(t[at[0]++]);
	}

	private static int[] readRow(String[] t, int[] at, int length) {
		int[] row = new int[length];
		for (int i = 0; i < length; i++) {
			row[i] = number(t, at);
		}
		return row;
	}

	private static int[][] readRows(String[] t, int[] at, int length) {
		// The row count is read first: with length 3, the tokens 2 1 2 3 4 5 6 give
		// {{1,2,3},{4,5,6}}.
		int[][] rows = new int[number(t, at)][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = readRow(t, at, length);
		}
		return rows;
	}

	private static String readText(String path) {
		StringBuffer text = new StringBuffer();
		try {
			// A missing resource gives null here, the read throws, and the catch logs it and
			// returns the text read so far, which is empty.
			InputStream in = GameScreen.class.getResourceAsStream(path);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				text.append(new String(buffer, 0, n, "UTF-8"));
			}
			in.close();
		} catch (Exception e) {
			log("Cannot read " + path + ": " + e);
		}
		return text.toString();
	}

	private static String[] split(String text, boolean lines) {
		Vector parts = new Vector();
		int start = -1;
		for (int i = 0; i <= text.length(); i++) {
			// A separator is placed past the end so the last part is flushed. Runs of separators
			// give no empty parts: the tokens of "a  b" are a and b.
			char c = i < text.length() ? text.charAt(i) : '\n';
			boolean separator = lines ? c == '\n' || c == '\r' : c <= ' ';
			if (!separator && start < 0) {
				start = i;
			} else if (separator && start >= 0) {
				parts.addElement(text.substring(start, i));
				start = -1;
			}
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	private static String[] tokens(String path) {
		return split(readText(path), false);
	}

	/**
	 * Loads /levelN.txt: sizes, tile image, door stage, both layers, enemies and objects.
	 */
	synchronized void loadLevel(int level) {
		// File order: rows, cols, tile image name, door stage, layer A, layer B, the enemy count
		// with four numbers each, and the object count with five numbers each.
		String[] t = tokens("/level" + level + ".txt");
		int[] at = { 0 };
		int rows = number(t, at);
		int cols = number(t, at);
		handler.image = getImage(t[at[0]++]);
		// A 160-pixel-wide tile image with 16-pixel tiles gives 10 tiles per row.
		handler.tilesPerRow = handler.image.getWidth() / handler.tileSize;
		doorStage = number(t, at);
		handler.tilesLayerA = readLayer(t, at, rows, cols);
		// Layer B and cellGrid are the same array, so collision reads the tiles that layer B
		// draws.
		handler.tilesLayerB = handler.cellGrid = readLayer(t, at, rows, cols);
		handler.mapRows = rows;
		handler.mapCols = cols;
		// With 56 columns and 15 visible, this gives (41 << 4) + 16 - 1 = 671.
		cameraMaxX = ((cols - handler.visibleCols) << 4) + handler.tileSize - 1;
		cameraMinX = 0;
		this.level = level;
		// A level with no door stage starts with its doors open.
		doorsOpen = doorStage < 0;
		subState = 0;
		resetOffsets();
		// The old sprites are released before they are removed from the lists.
		for (int i = 0; i < enemies.size(); i++) {
			((GameSprite) enemies.elementAt(i)).release();
		}
		for (int i = 0; i < objects.size(); i++) {
			((Sprite) objects.elementAt(i)).release();
		}
		enemies.removeAllElements();
		objects.removeAllElements();
		// The player is set up for the level before the sprites that take it are built.
		player.configure(level);
		player.updatePosition();
		for (int n = number(t, at); n > 0; n--) {
			int[] e = readRow(t, at, 4);
			enemies.addElement(new GameSprite(this, player, e[0], e[1], e[2], e[3]));
		}
		for (int n = number(t, at); n > 0; n--) {
			int[] o = readRow(t, at, 5);
			objects.addElement(new Sprite(this, player, o[0], o[1], o[2], o[3], o[4]));
		}
	}

	private static short[][] readLayer(String[] t, int[] at, int rows, int cols) {
		short[][] layer = new short[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Row-major order; each value is cast to short.
				layer[r][c] = (short) number(t, at);
			}
		}
		return layer;
	}

	void restart() {
		// Reloads the level from its file, so every change made during play is dropped and the
		// player is set up again.
		loadLevel(level);
	}

	/**
	 * Opens conversation n and sets the flag that its callers test.
	 */
	void setStage(int n) {
		stage = n;
		subState = 4;
		// Opening conversation 35, for example, sets flags[1].
		for (int i = 0; i < FLAG_STAGES.length; i++) {
			if (FLAG_STAGES[i] == n) {
				flags[i] = true;
			}
		}
	}

	private void syncCamera() {
		// Tile 3 with a 5-pixel offset gives 3 × 16 + 5 = 53.
		offsetX = (handler.tileX << 4) + handler.pixelOffsetX;
		offsetY = (handler.tileY << 4) + handler.pixelOffsetY;
	}

	void resetOffsets() {
		handler.scrollTo(0, 0);
		syncCamera();
	}

	/** Moves the camera right (0), left (1), down (2) or up (3) by n; returns how far it went. */
	private int scrollCamera(int direction, int n) {
		// Only one axis moves per call, so the change in offsetX + offsetY is the distance
		// actually scrolled. If the handler stops 4 pixels short of a 6-pixel request, the result
		// is 2.
		int before = offsetX + offsetY;
		switch (direction) {
		case 0:
			handler.scrollRight(n);
			break;
		case 1:
			handler.scrollLeft(n);
			break;
		case 2:
			handler.scrollDown(n);
			break;
		default:
			handler.scrollUp(n);
			break;
		}
		syncCamera();
		return Math.abs(offsetX + offsetY - before);
	}

	// The advance and retreat methods give what the map edge keeps the camera from taking to the
	// player.
	void advanceX(int n) {
		// Scrolling by 6 with only 2 scrolled moves the player right by the other 4 on screen.
		int rest = n - scrollCamera(0, n);
		if (rest > 0) {
			player.moveRight(rest);
		}
	}

	void retreatX(int n) {
		int rest = n - scrollCamera(1, n);
		if (rest > 0) {
			player.moveLeft(rest);
		}
	}

	void advanceY(int n) {
		int rest = n - scrollCamera(2, n);
		if (rest > 0) {
			player.moveDown(rest);
		}
	}

	void retreatY(int n) {
		int rest = n - scrollCamera(3, n);
		if (rest > 0) {
			player.moveUp(rest);
		}
	}

	// The push and pull methods move the camera and keep the player on its map place.
	void pushX(int n) {
		// The camera moves right by d, so the screen x drops by d and the map x (localX + offsetX)
		// stays the same.
		player.localX -= scrollCamera(0, n);
	}

	void pullX(int n) {
		player.localX += scrollCamera(1, n);
	}

	void pushY(int n) {
		player.localY -= scrollCamera(2, n);
	}

	void pullY(int n) {
		player.localY += scrollCamera(3, n);
	}

	protected synchronized void keyPressed(int keyCode) {
		// Sets the bit in all three masks; pressed keeps it until the next tick, so a key released
		// before that tick still acts.
		int bit = keyBit(keyCode);
		heldKeys |= bit;
		down |= bit;
		pressed |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		// Only down is cleared; heldKeys loses the bit at the next tick.
		down &= ~keyBit(keyCode);
	}

	private int keyBit(int keyCode) {
		// Number keys are tested first: KEY_NUM5 gives 0x10 << 5 = 0x200, which is inside
		// KEY_FIRE, so 5 fires too. Other keys with no game action give 0.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 0x10 << (keyCode - KEY_NUM0);
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 0x1;
		case DOWN:
			return 0x2;
		case LEFT:
			return 0x4;
		case RIGHT:
			return 0x8;
		case FIRE:
			return 0x4000;
		}
		return 0;
	}

	private boolean held(int keys) {
		return (heldKeys & keys) != 0;
	}

	private boolean take(int keys) {
		// Clears the bits, so a held key acts once; only keyPressed sets the bit again.
		boolean held = held(keys);
		heldKeys &= ~keys;
		return held;
	}

	synchronized void tick() {
		// Released keys leave heldKeys here, but a press that no tick has seen yet acts once first.
		heldKeys &= down | pressed;
		pressed = 0;
		// While a conversation shows, only FIRE counts and nothing else moves.
		if (subState == 4) {
			if (take(KEY_FIRE)) {
				subState = 0;
				if (stage == doorStage) {
					doorsOpen = true;
				}
			}
			return;
		}
		step(player);
		player.followCamera();
		// The loop runs over a copy because updates may remove sprites; the contains check skips
		// any sprite removed earlier in the same pass.
		Object[] list = new Object[enemies.size()];
		enemies.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			if (enemies.contains(list[i])) {
				((GameSprite) list[i]).update();
			}
		}
		list = new Object[objects.size()];
		objects.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			if (objects.contains(list[i])) {
				((Sprite) list[i]).update();
			}
		}
		if (player.levelDone) {
			// The item count is kept before the next level loads; after level 11 the loop stops
			// and the midlet starts a new game.
			levelStartItems = player.slots[1];
			if (level < 11) {
				loadLevel(level + 1);
			} else {
				running = false;
				midlet.restartGame();
				midlet.showGameScreen();
			}
		}
	}

	/** Advances the player's animation; true when it has ended. */
	private static boolean animate(Player p) {
		// Stops on the last frame: a 3-frame animation advances to 1 and then 2, and the call
		// after that returns true.
		if (p.frame + 1 >= p.animations[p.state].length) {
			return true;
		}
		p.frame++;
		return false;
	}

	/**
	 * The player's step for its state and the held keys.
	 */
	private void step(Player p) {
		// Right wins over left; with neither key held the value is 1.
		int direction = held(KEY_RIGHT) ? 0 : 1;
		switch (p.state) {
		case 0:
		case 1:
			// States 0 and 1 share their key handling, but only state 0 checks for clear space
			// below and falls into 7.
			if (p.state == 0) {
				p.nextFrame();
				if (p.isClearSpace()) {
					p.setState(7);
					break;
				}
			}
			// Only one key acts per tick, in the order up, fire, slot, then movement.
			if (take(KEY_UP)) {
				p.moveRequest = 0;
				p.setState(6);
			} else if (take(KEY_FIRE)) {
				p.setState(4);
			} else if (take(KEY_SLOT)) {
				p.nextSlot();
			} else if (!held(KEY_RIGHT | KEY_LEFT)) {
				if (p.state == 1) {
					p.setState(0);
				}
			} else {
				if (p.state == 0) {
					p.setState(1);
				} else {
					p.nextFrame();
				}
				p.facing = direction;
				// Walking happens only when the check for the current mode allows it.
				if (p.flying ? p.resolveHorizontal() : p.checkStep()) {
					walk(p, direction, p.walkSpeed);
				}
			}
			break;
		case 4:
			// The attack hits only at frame 0, so a swing damages once.
			if (p.frame == 0) {
				p.attackEnemies();
			}
			if (animate(p)) {
				p.setState(0);
			}
			break;
		case 6:
			p.update();
			break;
		case 7:
			if (p.checkLanding() == 0) {
				p.scrollDown(p.chaseSpeed);
			} else if (p.state == 7) {
				p.setState(8);
			}
			break;
		case 9:
			if (animate(p)) {
				int row = p.hitRow;
				int col = p.hitCol;
				p.setState(0);
				// Places the player at the centre of the hit tile: column 31 with offsetX 100
				// gives 31 × 16 + 8 - 100 = 404.
				p.localX = (col << 4) + 8 - offsetX;
				p.localY = (row << 4) + 8 - offsetY;
			}
			break;
		case 15:
			if (animate(p)) {
				// When the animation ends, the level is reloaded.
				restart();
			}
			break;
		case 17:
			if (take(KEY_UP)) {
				p.moveRequest = 0;
				p.setState(6);
			} else if (held(KEY_DOWN)) {
				p.setState(7);
			} else if (held(KEY_RIGHT | KEY_LEFT)) {
				p.facing = direction;
				if (p.onBar()) {
					walk(p, direction, p.walkSpeed);
				} else {
					p.setState(7);
				}
			}
			break;
		case 20:
			// This state lasts only while the key for the facing direction is held.
			if (!held(p.facing == 0 ? KEY_RIGHT : KEY_LEFT)) {
				p.setState(0);
			}
			break;
		case 22:
			if (held(KEY_UP)) {
				if (p.canClimbUp() && p.onRope()) {
					p.scrollUp(p.walkSpeed);
				}
			} else if (held(KEY_DOWN)) {
				if (p.isFootClear()) {
					p.scrollDown(p.walkSpeed);
				} else {
					p.setState(0);
				}
			} else if (held(KEY_RIGHT | KEY_LEFT)) {
				p.facing = direction;
				// Right gives a moveRequest of 2 and left gives 1; a jump straight up sets 0.
				p.moveRequest = 2 - direction;
				p.setState(6);
			}
			break;
		case 8:
		case 14:
		case 23:
		case 24:
		case 25:
		case 26:
			if (animate(p)) {
				p.setState(0);
			}
			break;
		}
		// Runs after every state, including those that did nothing.
		p.updatePosition();
	}

	private static void walk(Player p, int direction, int distance) {
		if (direction == 0) {
			p.scrollRight(distance);
		} else {
			p.scrollLeft(distance);
		}
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// The map is a ring: map pixel x lies at buffer pixel x % bufferWidth, so the view is
		// drawn in up to four pieces.
		int bx = offsetX % handler.bufferWidth;
		int by = offsetY % handler.bufferHeight;
		// The buffer is drawn at four offsets to cover the wrap: a 256-pixel buffer and offsetX
		// 300 give copies at x = -44 and x = 212.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				g.drawImage(handler.buffer, i * handler.bufferWidth - bx, j * handler.bufferHeight - by, 0);
			}
		}
		Object[] list = new Object[objects.size()];
		objects.copyInto(list);
		for (int i = 0; i < list.length; i++) {
			((Sprite) list[i]).draw(g, offsetX, offsetY);
		}
		for (int i = 0; i < enemies.size(); i++) {
			((GameSprite) enemies.elementAt(i)).paint(g, offsetX, offsetY);
		}
		paintPlayer(g, player);
		// paintPlayer leaves the clip on its last part, so the clip is reset before the status
		// line.
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawString("HP " + player.health + "  Slot " + player.selectedSlot + "  Items " + player.slots[1], 2, 2,
				Graphics.TOP | Graphics.LEFT);
		if (subState == 4) {
			g.setColor(0x000060);
			g.fillRect(0, 256, 240, 64);
			g.setColor(0xFFFFFF);
			g.drawString(stageText(stage), 6, 262, Graphics.TOP | Graphics.LEFT);
		}
	}

	private String stageText(int n) {
		if (stageLines == null) {
			stageLines = split(readText("/stage.txt"), true);
		}
		// split drops empty lines, so n counts non-empty lines only; a number past the end gives
		// an empty line.
		return n < stageLines.length ? stageLines[n] : "";
	}

	private static void paintPlayer(Graphics g, Player p) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Each part is {module, dx, dy}, and each module is {x, y, w, h} in the sheet. The clip is
		// set to the part and the whole sheet is drawn shifted so that only that module shows.
		int[][] parts = p.frameSets[p.animations[p.state][p.frame]];
		for (int i = 0; i < parts.length; i++) {
			int[] module = p.modules[parts[i][0]];
			int y = p.localY + parts[i][2];
			if (p.facing == 0) {
				int x = p.localX + parts[i][1];
				g.setClip(x, y, module[2], module[3]);
				g.drawImage(p.sprites, x - module[0], y - module[1], 0);
			} else {
				// When mirrored, the part is placed leftward from localX, and flipping moves the
				// module's left edge to sheetWidth - (x + w): a 100-wide sheet with a module at x
				// 10, width 20, starts at 70.
				int x = p.localX - parts[i][1] - module[2];
				g.setClip(x, y, module[2], module[3]);
				dg.drawImage(p.sprites, x - (p.sprites.getWidth() - (module[0] + module[2])), y - module[1], 0,
						DirectGraphics.FLIP_HORIZONTAL);
			}
		}
	}
}
