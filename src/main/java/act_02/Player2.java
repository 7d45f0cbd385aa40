/*
 * Block object built from crateData. Each update it falls under gravity, lands on tiles, switches
 * or other crates, and is pushed back out of side-blocking tiles. A switch it overlaps receives it
 * as target through attach. Action 1 blocks also carry hp and a blink timer and explode at zero.
 * collidesWith tests a rectangle against two thin strips on its sides.
 */
package act_02;

public final class Player2
  extends Sprite
{
  private Enemy standingOn;
  int hp;
  int blinkTimer;
  
  /**
   * Actions 0 and 1 get a 32 by 33 size, and only action 1 gets hp 10; other actions leave the
   * size at 0.
   */
  Player2(byte index)
  {
    this.posX = loader.crateData[index][0];
    this.posY = loader.crateData[index][1];
    this.action = ((byte)loader.crateData[index][2]);
    switch (this.action)
    {
    case 0: 
      this.width = 32;
      this.height = 33;
      break;
    case 1: 
      this.width = 32;
      this.height = 33;
      hp = 10;
      blinkTimer = 0;
    }
    this.type = 2;
    this.alive = true;
  }
  
  final void update()
  {
    // Bounds are taken before the fall step, so the switch tests below use the previous position.
    int[] bounds = getBounds();
    this.posY += this.velY;
    
    // fall until a landing tile is found below the feet
    int startTile = GameCanvas.tileCoordX(this.posX - this.width / 2 + 2);
    int endTile = GameCanvas.tileCoordX(this.posX + this.width / 2 - 2);
    int tileRow = GameCanvas.tileCoordY(this.posY);
    boolean hit = false;
    for (int col = startTile; col <= endTile; col++)
    {
      int tile = canvas.tileAt(col, tileRow);
      if (Actor2.isLandingTile(tile, this.velY))
      {
        hit = true;
        this.posY = (tileRow << 4);
        this.velY = 0;
        break;
      }
    }
    if (!hit)
    {
      // Gravity adds 4 per update up to 16: 4, 8, 12, 16, then it stays at 16.
      this.velY += 4;
      if (this.velY >= 16) {
        this.velY = 16;
      }
    }
    if (canvas.switches != null)
    {
      for (int idx = 0; idx < canvas.switches.length; idx++) {
        // When several switches overlap, the last one in the array becomes standingOn.
        if ((this.posY > 0) && Sprite.overlaps(canvas.switches[idx].getBounds(), bounds))
        {
          this.standingOn = canvas.switches[idx];
          // Rests on top of the switch with a 13-pixel offset, and the switch records this crate as
          // its target.
          this.posY = (canvas.switches[idx].posY - canvas.switches[idx].height + 13);
          canvas.switches[idx].attach(this);
        }
      }
      if ((this.standingOn != null) && 
        (!Sprite.overlaps(bounds, this.standingOn.getBounds()))) {
        this.standingOn = null;
      }
    }
    if (this.velY > 0) {
      // Only while falling does it rest on a crate below, with its bottom one pixel inside that
      // crate's top edge; equals skips itself in the list.
      for (int idx = 0; idx < canvas.crates.length; idx++) {
        if ((canvas.crates[idx].alive) && (!equals(canvas.crates[idx]))) {
          if ((Sprite.overlaps(getBounds(), canvas.crates[idx].getBounds())) && (this.posY < canvas.crates[idx].posY))
          {
            this.posY = (canvas.crates[idx].posY - canvas.crates[idx].height + 1);
            this.velY = 0;
          }
        }
      }
    }
    // Example: with width 32 and a blocking tile in column 10, posX snaps to 160 - 16 = 144, so
    // the right edge lies on the tile's left side.
    int tileRightX = GameCanvas.tileCoordX(this.posX + this.width / 2);
    int tileRowDown = GameCanvas.tileCoordY(this.posY - this.height / 2);
    int tile1 = canvas.tileAt(tileRightX, tileRowDown);
    if (Actor2.blocksSideways(tile1)) {
      this.posX = ((tileRightX << 4) - this.width / 2);
    }
    int tileLeftX = GameCanvas.tileCoordX(this.posX - this.width / 2);
    int tile2 = canvas.tileAt(tileLeftX, tileRowDown);
    if (Actor2.blocksSideways(tile2)) {
      this.posX = ((tileRightX - 1 << 4) + this.width / 2);
    }
    this.velX = 0;
    if (this.action == 1)
    {
      if (hp <= 0)
      {
        this.alive = false;
        // Action 1 breaks once hp reaches zero or below; each strike of the hero takes 4.
        Effect.spawnExplosion(this.posX, this.posY, 1, 12, 5, this);
      }
      if (this.blinkTimer != 0)
      {
        this.blinkTimer += 1;
        if (this.blinkTimer % 2 == 0) {
          this.visible = true;
        } else {
          this.visible = false;
        }
        if (this.blinkTimer >= 6)
        {
          this.blinkTimer = 0;
          this.visible = true;
        }
      }
    }
  }
  
  /**
   * The strips are 2 wide and 15 tall, starting 8 pixels below the top on each side; a null rect
   * never collides.
   */
  final boolean collidesWith(int[] rect)
  {
    if (rect != null)
    {
      int[] left = { this.posX - this.width / 2, this.posY - this.height + 8, 2, 15 };
      int[] right = { this.posX + this.width / 2 - 2, this.posY - this.height + 8, 2, 15 };
      if ((Sprite.overlaps(rect, left)) || (Sprite.overlaps(rect, right))) {
        return true;
      }
      return false;
    }
    return false;
  }
}
