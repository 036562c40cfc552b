import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the suite in MicroEmulator's Headless host and drives it as the host does. */
final class Game {

	static MIDlet midlet;

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Starts ExtendTorpedoMidlet and waits for its advertising screen. */
	static void boot() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "ExtendTorpedoMidlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(AdvertTorpedoLi.class);
	}

	/** Presses and releases a key through the host. */
	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(100);
		display().keyReleased(keyCode);
	}

	static Displayable waitFor(Class type) throws Exception {
		for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
			Thread.sleep(50);
		}
		if (!type.isInstance(current())) {
			throw new AssertionError("shown: " + current());
		}
		return current();
	}

	/** Boots, passes the advertising screen and waits for level 1. */
	static GameScreen play() throws Exception {
		boot();
		return enter();
	}

	/** Passes the advertising screen and waits for level 1. */
	static GameScreen enter() throws Exception {
		key(Canvas.KEY_NUM5);
		GameScreen screen = (GameScreen) waitFor(GameScreen.class);
		for (int i = 0; i < 100 && screen.level != 1; i++) {
			Thread.sleep(50);
		}
		return screen;
	}

	/** Boots into level 1, stops the loop and loads the level, so that tests tick by hand. */
	static GameScreen stopped(int level) throws Exception {
		GameScreen screen = play();
		screen.running = false;
		Thread.sleep(300);
		screen.loadLevel(level);
		ticks(screen, 3);
		return screen;
	}

	static void ticks(GameScreen screen, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			screen.tick();
			Thread.sleep(10);
		}
	}

	/** Ticks at the loop's pace, for what the game times (catching ropes and bars). */
	static void timedTicks(GameScreen screen, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			screen.tick();
			Thread.sleep(80);
		}
	}

	/** Holds a key for n ticks, then releases it. */
	static void hold(GameScreen screen, int keyCode, int n) throws Exception {
		screen.keyPressed(keyCode);
		timedTicks(screen, n);
		screen.keyReleased(keyCode);
	}

	/** Puts the player on the floor at a map column and lets the camera settle. */
	static void put(GameScreen screen, int col) throws Exception {
		screen.player.localX = (col << 4) + 8 - screen.offsetX;
		screen.player.updatePosition();
		ticks(screen, 30);
	}
}
