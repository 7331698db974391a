import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
   public static GameMIDlet instance;
   public GameScreen screen;
   private static boolean firstStart = true;
   //constructor
   public GameMIDlet()
   {
      instance = this;
   }
   //creates the game screen
   public final void createScreen()
   {
      screen = new GameScreen(Display.getDisplay(this));
   }
   //inherited method
   public final void destroyApp(boolean unconditional)
   {
   }
   //inherited method
   public final void pauseApp()
   {
      // Marks the game hidden so the screen can react while the application is paused.
      GameScreen.hidden = true;
   }
   //closes the application
   public final void exitGame()
   {
      // notifyDestroyed does not call destroyApp, so cleanup runs here first.
      destroyApp(false);
      notifyDestroyed();
   }
   //inherited method
   public final void startApp()
   {
      // startApp also runs on every resume, so only the first launch builds and shows the screen.
      if(firstStart){
         createScreen();
         Display.getDisplay(this).setCurrent(screen);
         firstStart = false;
      }
      else
      {
         GameScreen.hidden = true;
      }
   }
}
