package act_02;

import javax.microedition.lcdui.Graphics;

public final class Pickup
  extends Sprite
{
  byte pickupType = 0;
  
  /**
   * Reads x, y, action and pickupType from pickupData: level index1, row index2.
   */
  Pickup(int index1, int index2)
  {
    short[] data = loader.pickupData[index1][index2];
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
