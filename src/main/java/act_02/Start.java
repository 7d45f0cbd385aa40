/*
 * MIDlet entry point. The first startApp creates the GameCanvas, records this instance in the
 * static field and shows the canvas; later calls reuse the canvas.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start
  extends MIDlet
{
  static Start instance = null;
  
  private GameCanvas game = null;
  private Display display = null;
  
  public void startApp()
  {
    if (game == null)
    {
      instance = this;
      
      game = new GameCanvas();
      
      display = Display.getDisplay(instance);
      display.setCurrent(game);
    }
  }
  
  public void pauseApp()
  {
    
  }
  
  public void destroyApp(boolean unconditional)
  {
    display.setCurrent(null);
    notifyDestroyed();
  }
}
