/*
 * Runs the game's lifecycle around GameScreen. The first startApp builds a GameScreen with
 * argument 0 and starts its thread, and each later start goes through showGameScreen. pauseApp
 * saves the current screen, and showGameScreen puts that saved GameScreen back while started is
 * set, or builds a new one after restartGame clears the flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{

	static boolean initialized = true;
	private boolean started;
	private Displayable savedDisplayable;
	/**
	 * Static, so the count lasts for the whole VM rather than for one MIDlet instance.
	 */
	public static int launchCount = 0;
	protected void startApp() {
		if(launchCount == 0){
			GameScreen screen = new GameScreen(this, 0);
			screen.startThread();
			launchCount++;
			started = true;
		}
		else{
			showGameScreen();
		}
	}
	public void pauseApp() {
		savedDisplayable = Display.getDisplay(this).getCurrent();
		if (savedDisplayable != null && savedDisplayable instanceof GameScreen)	{
			((GameScreen) savedDisplayable).restart();
			}
	}
	public void destroyApp(boolean flag) {
		if (savedDisplayable != null)
			savedDisplayable = null;
		notifyDestroyed();
	}
	public static void noop(){
			   
			  }


			  public void resetStarted(){
			    started = false;
			  }


			  /**
			   * Shows the gameScreen if it has been created previously,
			   * else creates a new gameScreen and shows it.
			   */
			  public void showGameScreen(){
			    if(started){
			      // If the saved screen is not a GameScreen, the display is left as it is.
			      if (savedDisplayable != null && savedDisplayable instanceof GameScreen){
			        Display.getDisplay(this).setCurrent(savedDisplayable);
			      }
			    }
			    else{
			      started = true;
			      Display.getDisplay(this).setCurrent(new GameScreen(this));
			    }
			  }
			  
			  public void restartGame(){
			    resetStarted();
			  }



			  public void resumeGame(){
			    showGameScreen();
			   }
}
