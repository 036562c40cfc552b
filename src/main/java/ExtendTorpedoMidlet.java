/*
 * Puts the advSlip screen in front of the game when the MIDlet starts and brings the game's screen
 * back later. startApp shows advSlip while advSlip.isStartScreen() is true and otherwise falls
 * through to GameMidlet.startApp. startOriginApp then shows the remembered originCanvas, or first
 * starts the game and takes its screen when none was remembered.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class  ExtendTorpedoMidlet extends GameMidlet {
    public ExtendTorpedoMidlet() {
	}

	/**
	 * Field initializers run before the constructor body, so originCanvas starts as whatever
	 * screen is current when the MIDlet is built.
	 */
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas = Display.getDisplay(this).getCurrent();

	public void destroyApp(boolean p1) {
		super.destroyApp(p1);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		Displayable displayable = Display.getDisplay(this).getCurrent();
		if (this.originCanvas == this.advSlip){
			super.startApp();
		} else {
			// The first non-null screen seen other than advSlip is remembered once and never
			// overwritten on later resumes.
			if (displayable != null && displayable != this.advSlip && this.originCanvas == null) {
				this.originCanvas = displayable;
			}
			if (this.advSlip.isStartScreen()) {
				Display.getDisplay(this).setCurrent(this.advSlip);
			} else {
				super.startApp();
			}
		}
	}

	 public void startOriginApp() {
	        if (originCanvas == null) {
	            super.startApp();
	        	originCanvas = Display.getDisplay(this).getCurrent();
	            // Spins on getCurrent until the display reports a screen other than advSlip.
	            while (originCanvas == advSlip) {
	            	originCanvas = Display.getDisplay(this).getCurrent();
	            }
	        }
	        Display.getDisplay(this).setCurrent(this.originCanvas);
	        if (!this.originCanvas.isShown()) {
	            super.startApp();
	        }
	    }

	 public void destroyOriginApp() {
	        destroyApp(true);
	   }
	}
