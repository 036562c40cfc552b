import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advertising SDK's start screen, which no package registry serves: a blank
 * screen with no advertising. A key hands over to the game; the right soft key exits.
 */
public class AdvertTorpedoLi extends Canvas {

	private static final int RIGHT_SOFT_KEY = -7;

	private final ExtendTorpedoMidlet midlet;

	private AdvertTorpedoLi(MIDlet midlet) {
		this.midlet = (ExtendTorpedoMidlet) midlet;
		setFullScreenMode(true);
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		return new AdvertTorpedoLi(midlet);
	}

	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == RIGHT_SOFT_KEY) {
			midlet.destroyOriginApp();
			return;
		}
		// startOriginApp waits for the display to change, so it runs off the event thread.
		new Thread(new Runnable() {
			public void run() {
				midlet.startOriginApp();
			}
		}).start();
	}
}
