/*
 * MIDlet entry point. The first startApp builds and starts the game canvas and tries to load the
 * logo, and every start shows the canvas. quit stops music through destroyApp, then notifies the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameMidlet instance;
	
	public static MainGameCanvas screen = null;
	
	public GameMidlet() {
		instance = this;
	}

	public void startApp() {
		
		// startApp can run again after pauseApp, so this guard keeps a single canvas.
		if (screen == null)
        {
			screen = new MainGameCanvas();
			screen.startGame();
			
			try
			{
				MainGameCanvas.logoImage  = Image.createImage("/l.png");
			}
			catch(Throwable error) {}

        } 
        Display.getDisplay(instance).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		
		   SoundManager.stopPlayer();
		
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

}
