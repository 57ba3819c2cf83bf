/*
 * Connects the MIDlet lifecycle to one GameView. The first startApp creates the view, shows it and
 * starts its thread, and a later startApp resumes it while it is still current. pauseApp pauses
 * the view, and destroyApp stops it before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class  midlet extends MIDlet{
	/**
	 * Display Object
	 */
	private Display display;

	/**
	 * Game View Object
	 */
	private GameView view;
	
	public midlet(){
		
		
	}

	/**
	 * start game.
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		Displayable currentView = display.getCurrent();
		if ( currentView == null )
		{
			view = new GameView( this );
			display.setCurrent( view );
			view.startThread();
		}
		else if ( currentView == view )
		{
			view.resumeGame();
		}
	}

	/**
	 * Pause game.
	 */
	public void pauseApp() {
		if (view != null) {
			view.pauseGame();
		}
	}

	/**
	 * Destroy Game.
	 */
	public void destroyApp(boolean unconditional) {
		if (view != null) {
			view.stopGame();
		}
		notifyDestroyed();
	}
}
