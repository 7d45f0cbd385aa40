/*
 * One class serves six kinds of map object: the kind byte picks the loader layer, and update
 * branches on it. Kind 4 latches a target through attach and plays an animation, at whose end it
 * sets or clears the toggled flag on every barrier. Kind 1 flips between actions 4 and 5 in
 * toggleAction. Kind 5 moves itself and the canvas gem list toward screen anchors, adding each
 * arriving gem to the player's gemCount. Kind 6 carries hp and a blink timer and explodes at zero
 * hp. Kinds 1 and 4 may open a camera event.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Enemy
  extends Sprite
{
  private byte kind;
  byte targetKind;
  byte targetIndex;
  private short cameraEventId = -1;
  private Sprite target;
  byte mode;
  private int moveX;
  private int moveY;
  private byte speed;
  private byte spare = 0;
  /**
   * These are the values mode is compared against in update; in mode 0 a kind 5 object does
   * nothing.
   */
  byte modeChase = 1;
  byte modeReturn = 2;
  /**
   * Delays grow by 5 per index, so Enemy(3) waits 15 updates before moving.
   */
  private short[] delayTable = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45 };
  private short moveDelay = 0;
  /**
   * Counts return-mode updates against moveDelay; it is reset to 0 when the gem is collected.
   */
  int delayCount;
  /**
   * 0 means not blinking, and any other value starts a blink. From 1 it steps to 2 (shown), 3
   * (hidden), 4 (shown) and 5 (hidden), then at 6 it resets to 0 and the object stays shown.
   */
  int blinkTimer;
  int hp;
  
  /**
   * The index selects the per-gem step delay from delayTable, so it must be between 0 and 9 or
   * the error is printed and the delay stays 0.
   */
  public Enemy(int i)
  {
    try
    {
      this.action = 1;
      this.type = 11;
      this.moveDelay = this.delayTable[i];
      // alive is left false here, so the return loop skips a gem made this way until something
      // else sets it.
      this.mode = 0;
    }
    catch (Exception ex)
    {
      System.out.println("function eror ex = " + ex);
    }
  }
  
  /**
   * The kind chooses which map layer index reads from; for kind 6 level picks the table as well.
   * For kinds 1 to 4 and 6, any posX and posY set inside the switch are then overwritten from
   * data[0] and data[1].
   */
  Enemy(int level, int index, int kind)
  {
    this.kind = ((byte)kind);
    short[] data = null;
    switch (this.kind)
    {
    case 1: 
      data = loader.leverData[index];
      this.type = 6;
      this.action = 5;
      this.targetKind = ((byte)data[2]);
      // A target index of -1 in the layer data means none, so the field keeps its default.
      if (data[3] != -1) {
        this.targetIndex = ((byte)data[3]);
      }
      this.cameraEventId = data[4];
      break;
    case 2: 
      data = loader.damageZoneData[index];
      this.width = data[2];
      this.height = data[3];
      break;
    case 3: 
      data = loader.gateData[index];
      this.posX = data[0];
      this.posY = data[1];
      this.width = 48;
      this.height = 48;
      this.action = ((byte)data[2]);
      this.type = 4;
      break;
    case 4: 
      data = loader.switchData[index];
      this.targetKind = ((byte)data[2]);
      this.targetIndex = ((byte)data[3]);
      this.cameraEventId = data[4];
      this.width = 33;
      this.height = 27;
      this.action = 0;
      this.type = 6;
      break;
    case 5: 
      data = loader.gemBoxData[index];
      // Box styles 0 to 3 fix size and action; any other value leaves width, height and action at
      // 0.
      switch (data[2])
      {
      case 0: 
        this.width = 25;
        this.height = 25;
        this.action = 0;
        break;
      case 1: 
        this.width = 15;
        this.height = 15;
        this.action = 1;
        break;
      case 2: 
        this.width = 15;
        this.height = 15;
        this.action = 2;
        break;
      case 3: 
        this.width = 14;
        this.height = 14;
        this.action = 3;
      }
      this.moveX = 3;
      this.moveY = 5;
      this.speed = 14;
      this.mode = 0;
      this.type = 11;
      break;
    case 6: 
      data = loader.swarmData[level][index];
      this.action = ((byte)data[2]);
      this.type = 10;
      this.blinkTimer = 0;
      this.hp = 10;
    }
    // An unknown kind leaves data null, so the position stays 0 while alive still becomes true.
    if (data != null)
    {
      this.posX = data[0];
      this.posY = data[1];
    }
    this.alive = true;
  }
  
  final int[] getBounds()
  {
    // Kind 2 keeps posX, posY as the top-left corner with its layer-given size, instead of using
    // the per-type bounds tables.
    switch (this.kind)
    {
    case 2: 
      return new int[] { this.posX, this.posY, this.width, this.height };
    }
    return super.getBounds();
  }
  
  final byte drawMode()
  {
    return 0;
  }
  
  final void update()
  {
    if (this.kind == 4) {
      if ((target != null) && (action == 3))
      {
        // An Actor target is tested with its collision box and anything else with getBounds. Once
        // it no longer overlaps, clearTarget moves action 3 to 2.
        boolean isActor;
        if (((isActor = target instanceof Actor)) && (!Sprite.overlaps(getBounds(), ((Actor)target).getCollisionBox(false)))) {
          clearTarget();
        } else if ((!isActor) && (!Sprite.overlaps(getBounds(), target.getBounds()))) {
          clearTarget();
        }
      }
      // frameStep only advances in Sprite.draw, so these transitions fire on the first update
      // after the sequence has been drawn past its last frame.
      if (frameStep > loader.spriteSequences[type][action].length - 1) {
        if (action == 1)
        {
          // Action 1 sets every barrier's toggled flag, which takes them away, and rests in action
          // 3. Action 2 clears it and returns to action 0.
          startAction(3);
          for (int idx = 0; idx < canvas.barriers.length; idx++) {
            canvas.barriers[idx].toggled = true;
          }
          if ((target instanceof Player2)) {
            startCameraEvent();
          }
        }
        else if (action == 2)
        {
          startAction(0);
          for (int idx = 0; idx < canvas.barriers.length; idx++) {
            canvas.barriers[idx].toggled = false;
          }
        }
      }
    }
    if (this.kind == 5)
    {
      if (this.mode == this.modeChase)
      {
        int dx = 0;
        int dy = 0;
        switch (this.action)
        {
        // Anchors are screen offsets plus the camera, so they follow the view; an action other
        // than 0 or 1 aims at world 0,0.
        case 0:
          dx = 2 + canvas.camX;
          dy = 302 + canvas.camY;
          break;
        case 1:
          dx = 204 + canvas.camX;
          dy = 4 + canvas.camY;
        }
        // step towards the screen anchor along the nearest angle sector
        int sector = GameLoader.angleSector(dx - this.posX, dy - this.posY);
        // Each step is speed times the table entry shifted right by 6, so an entry of 32 gives 14
        // * 32 >> 6 = 7 pixels.
        this.moveX = (this.speed * GameLoader.angleTable[sector] >> 6);
        this.moveY = (this.speed * GameLoader.angleTable[((sector + 10) % GameLoader.angleTable.length)] >> 6);
        this.posX += this.moveX;
        this.posY += this.moveY;
        // The object dies once its 25-pixel square touches the 8-pixel box from hitBox.
        int[] rect = new int[4];rect[0] = this.posX;rect[1] = this.posY;rect[2] = 25;rect[3] = 25;
        if (Sprite.overlaps(rect, hitBox(this.action))) {
          this.alive = false;
        }
      }
      int dx = 0;
      int dy = 0;
      switch (this.action)
      {
      case 0:
        dx = 204 + canvas.camX;
        dy = 6 + canvas.camY;
        break;
      case 1:
        dx = 204 + canvas.camX;
        dy = 6 + canvas.camY;
      }
      if (this.mode == this.modeReturn) {
        for (int idx = 0; idx < canvas.gems.length; idx++) {
          if (canvas.gems[idx].alive)
          {
            int sector = GameLoader.angleSector(dx - canvas.gems[idx].posX, dy - canvas.gems[idx].posY);
            this.moveX = (this.speed * GameLoader.angleTable[sector] >> 6);
            this.moveY = (this.speed * GameLoader.angleTable[((sector + 10) % GameLoader.angleTable.length)] >> 6);
            // Each gem moves only after its own delay count passes its moveDelay, which
            // spreads their movement out.
            if (canvas.gems[idx].delayCount++ >= canvas.gems[idx].moveDelay)
            {
              // Example: with moveDelay 15 the test fails while delayCount is 0 to 14, and from 15
              // on the gem moves every update.
              canvas.gems[idx].posX += this.moveX;
              canvas.gems[idx].posY += this.moveY;
              int gemX = canvas.gems[idx].posX;
              int gemY = canvas.gems[idx].posY;
              int[] rect = new int[4];rect[0] = gemX;rect[1] = gemY;rect[2] = 15;rect[3] = 15;
              if (Sprite.overlaps(rect, hitBox(this.action)))
              {
                canvas.gems[idx].alive = false;
                canvas.player.gemCount += 1;
                canvas.gems[idx].delayCount = 0;
                // Return mode ends only when the last gem reaches the target.
                if (idx == canvas.gems.length - 1) {
                  this.mode = 0;
                }
              }
            }
          }
        }
      }
    }
    if (this.kind == 6)
    {
      if (this.hp <= 0)
      {
        this.alive = false;
        this.visible = false;
        loader.stageFlags[3] += 1;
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
   * Actions 0 and 1 both give the same 8 by 8 box at screen offset 204, 6 plus the camera. Any
   * other action leaves the box at world 0,0.
   */
  private static int[] hitBox(int actionNow)
  {
    int[] box = new int[4];
    switch (actionNow)
    {
    case 0: 
      box[0] = (204 + canvas.camX);
      box[1] = (6 + canvas.camY);
      break;
    case 1: 
      box[0] = (204 + canvas.camX);
      box[1] = (6 + canvas.camY);
    }
    box[2] = 8;
    box[3] = 8;
    return box;
  }
  
  final void draw(Graphics g)
  {
    super.draw(g);
  }
  
  /**
   * Only kind 1 reacts: action 4 becomes 5 and any other action becomes 4, and a camera event is
   * tried each time.
   */
  final void toggleAction()
  {
    if (this.kind == 1)
    {
      if (this.action == 4) {
        this.action = 5;
      } else {
        this.action = 4;
      }
      startCameraEvent();
    }
  }
  
  /**
   * Stores the object resting on this switch. Only an idle action 0 starts press animation 1, so
   * calls made every update leave a running animation alone.
   */
  final void attach(Sprite actor)
  {
    target = actor;
    if (this.action == 0) {
      this.action = 1;
    }
  }
  
  private void clearTarget()
  {
    target = null;
    if (this.action == 3) {
      this.action = 2;
    }
  }
  
  private void startCameraEvent()
  {
    if (this.cameraEventId != -1)
    {
      // cameraEventId is stored starting from 1 while the stage tables start from 0. The stage opens
      // only if its entry matches and its scratch slot is still 0.
      canvas.eventIndex = ((short)(this.cameraEventId - 1));
      // For example, cameraEventId 3 reads index 2 and needs cameraEvents[2][0] to be 3. On
      // success the player state is set to 0 and screen 8 is shown.
      if ((loader.cameraEvents[canvas.eventIndex][0] == this.cameraEventId) && (loader.eventDone[canvas.eventIndex] == 0))
      {
        canvas.player.setState((byte)0);
        canvas.setScreen((byte)8);
      }
    }
  }
}
