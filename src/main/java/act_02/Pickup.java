package act_02;

import javax.microedition.lcdui.Graphics;

public final class Pickup
  extends Sprite
{
  byte pickupType = 0;
  
  /**
   * Reads x, y, action and pickupType from pickupData at the given level and index.
   */
  Pickup(int level, int index)
  {
    short[] data = loader.pickupData[level][index];
    this.posX = data[0];
    this.posY = data[1];
    this.action = ((byte)data[2]);
    this.pickupType = ((byte)data[3]);
    this.type = 9;
    this.alive = true;
  }
  
  final void update() {}
  
  final void draw(Graphics g)
  {
    super.draw(g);
  }
}
