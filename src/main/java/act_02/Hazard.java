/*
 * Builds level objects from loader tables and runs them each frame: doors, barriers and several
 * kinds of trap. The constructor copies one table row into position, size and action, plus extra
 * fields that depend on the trap kind, and records the object's own index. Then update uses that
 * index to act on entries of the canvas's doors, barriers or traps arrays. getBounds gives a
 * hitbox that depends on hazard type, trap kind and the current frame. draw renders the selected
 * frame's parts and advances the animation only while the canvas is in sub-state 2.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level objects: doors (type 0), barriers (2) and traps (3)
final public class Hazard extends Sprite {
    /**
     * Index of this door or barrier in its data table; update reads canvas.doors at this index.
     */
    private short typeIndex;
    /**
     * Door destination x, copied to canvas.warpX when the player touches the door.
     */
    private short destX;
    private short destY;
    /**
     * The constructor's type argument; the switches in getBounds, update and draw branch on it.
     */
    private short hazardType;
    /**
     * Column 3 of a trap row; it picks the trap's behaviour in update, getBounds, checkTrigger and
     * draw.
     */
    byte trapType;
    /**
     * For a door, the facing copied to canvas.warpFacing. For trap kind 4, the patrol direction: 1
     * moves right by step, 0 moves left.
     */
    private byte kind;
    private short[] payload;
    /**
     * Hitbox x,y offset pairs for trap kind 1, one row per action. The pair for a frame starts at
     * frameIndex*2.
     */
    private byte[][] frameOffsets  = {
            { -85, -63, -65, -52, -43, -39, -16, -32, 11, -39, 33, -52, 53, -63 },
            { -85, -63, -65, -52, -43, -39, -16, -32, 11, -39, 33, -52, 53, -63 }  };
    /**
     * Hitbox x,y offset pairs for trap kind 3. The row is action % 6, and each pair covers two
     * frames (frameIndex / 2).
     */
    private byte[][] trapOffsets  = {
            { -30, -32, 34, -43, -32, -32 },
            { -45, -32, 5, -32, 48, -32 },
            { -52, -70, -6, -70, 41, -70 }  };
    /**
     * Trap kind 10's direction: true while the spike slides out (bobOffset falling), false while
     * it slides back.
     */
    private boolean rising = false;
    /**
     * Distance a kind 4 or kind 7 trap moves per update.
     */
    private byte step;
    /**
     * This trap's own index; update and checkTrigger use it to reach canvas.traps.
     */
    private byte targetIndex;
    /**
     * Right turning point of a kind 4 patrol, compared with posX.
     */
    private short rangeMax;
    private short rangeMin;
    /**
     * Update counter between shots of a kind 9 trap.
     */
    private byte counter;
    /**
     * Blink counter of a kind 5 trap; 0 means idle or done blinking.
     */
    private int phase = 0;
    boolean toggled;
    private byte fallSpeed = 0;
    boolean triggered;
    /**
     * Per-zone flags of kind 7 traps, indexed by targetIndex % 5.
     */
    private boolean[] activated;
    /**
     * Vertical slide offset of a kind 10 trap, from 0 down to about -(height-32). Barriers store
     * their height here and use it as hitbox height.
     */
    private int bobOffset;
    private byte[] buffer;

    /**
     * type selects the source table: 0 reads doorData, 2 reads barrierData, and 3 reads trapData for
     * the given level.
     */
    Hazard(final int level, final int index, final int type) {
        // Stored first, because every later dispatch goes through hazardType.
        this.hazardType = (short)type;
        switch (type) {
            case 3:
                // If a row is missing or shorter than its trap kind needs, the exception is
                // printed and the trap still becomes alive with whatever fields were set before
                // the throw.
                try {
                    final short[] data = GameLoader.trapData[level][index];
                    posX = data[0];
                    posY = data[1];
                    action = (byte)data[2];
                    trapType = (byte)data[3];
                    width = data[4];
                    height = data[5];
                    // Columns from 6 on depend on the trap kind.
                    switch (data[3]) {
                        case 4:
                            kind = (byte)data[6];
                            step = (byte)data[7];
                            rangeMax = data[8];
                            rangeMin = data[9];
                            targetIndex = (byte)index;
                            break;
                        case 9:
                            counter = 0;
                            break;
                        case 7:
                            activated = new boolean[8];
                            step = (byte)data[6];
                            targetIndex = (byte)index;
                            break;
                        case 10:
                            rising = true;
                            bobOffset = 0;
                            break;
                        case 5:
                            targetIndex = (byte)index;
                            triggered = false;
                            fallSpeed = (byte)data[6];
                            break;
                    }
                    // All traps share sprite set 14 in the loader's frame, clip and sequence
                    // tables.
                    this.type = 14;
                } catch (Exception ex) {
                    System.out.println("trap ex = " + ex + "data = " + trapType);
                }
                alive = true;
                break;
            case 1:
                posX = ((short[])null)[0];
                posY = ((short[])null)[1];
                width = ((short[])null)[2];
                height = ((short[])null)[3];
                this.type = ((short[])null)[4];
                action = (byte)((short[])null)[5];
                payload = new short[((Object[])null).length - 7];
                bobOffset = height;
                System.arraycopy(null, 7, payload, 0, payload.length);
                alive = true;
                break;
            case 0: {
                final short[] data = GameLoader.doorData[index];
                posX = data[0];
                posY = data[1];
                width = data[2];
                height = data[3];
                kind = (byte)data[4];
                destX = data[5];
                destY = data[6];
                typeIndex = (byte)index;
                action = 0;
                // Doors use sprite set 5.
                this.type = 5;
                alive = true;
                break;
            }
            case 2: {
                final short[] data = GameLoader.barrierData[index];
                posX = data[0];
                posY = data[1];
                width = data[2];
                height = data[3];
                action = (byte)data[4];
                typeIndex = (byte)index;
                final byte[] buf = new byte[0];
                buffer = buf;
                // Barriers use sprite set 7.
                this.type = 7;
                bobOffset = height;
                alive = true;
                for (int i = 0; i < buffer.length; ++i) {
                    buffer[i] = 0;
                }
                break;
            }
        }
        // draw skips anything not visible.
        visible = true;
    }

    // The frame bounds from Sprite, whatever the hazard type
    final int[] getBaseBounds() {
        return super.getBounds();
    }

    /**
     * Returns {x, y, width, height} in world space; null means no hitbox. For some trap kinds it
     * also wraps frameIndex as a side effect.
     */
    final int[] getBounds() {
        switch (hazardType) {
            case 0:
                // A door's box is shifted 10 px right and 24 px down from its position.
                return new int[] { posX + 10, posY + 24, width, height };
            case 1:
                return new int[] { posX, posY + bobOffset - 21, width, 21 };
            case 2:
                return new int[] { posX, posY, width, bobOffset };
        }
        switch (hazardType) {
            case 3:
                switch (trapType) {
                    case 0:
                        return new int[] { posX - 3, posY - 40, width, height };
                    case 1:
                        switch (action) {
                            case 1:
                                // Writing the wrapped value back into frameIndex keeps the offset
                                // lookup in its row, and it also changes the frame the sprite
                                // holds.
                                frameIndex = (byte)(frameIndex % 7);
                                break;
                            case 2:
                                frameIndex = (byte)(frameIndex % 14);
                                break;
                        }
                        // Example: action 1 with frameIndex 9 wraps to 2, reads entries 4 and 5
                        // (-43, -39) and gives a box at posX-36, posY-29.
                        return new int[] { posX + frameOffsets[action][frameIndex << 1] + 7,
                                           posY + frameOffsets[action][(frameIndex << 1) + 1] + 10, width, height };
                    case 3:
                        switch (action) {
                            case 6:
                                frameIndex = (byte)(frameIndex % 18);
                                break;
                            case 7:
                                frameIndex = (byte)(frameIndex % 24);
                                break;
                            case 8:
                                frameIndex = (byte)(frameIndex % 30);
                                break;
                        }
                        // Frame 5 of this trap has no hitbox.
                        if (frameIndex == 5) {
                            return null;
                        } else {
                            // Example: action 6 with frameIndex 4 reads row 0, pair 2 (-32, -32),
                            // so the box sits at posX-32, posY-32.
                            return new int[] { posX + trapOffsets[action % 6][(frameIndex / 2) << 1],
                                               posY + trapOffsets[action % 6][((frameIndex / 2) << 1) + 1], width, height };
                        }
                    case 4:
                        return new int[] { posX - width / 2, posY - height, width, height };
                    case 5:
                        return new int[] { posX - width / 2 - 2, posY - height, width, height };
                    case 10:
                        // Only the tip counts: half the width, centred (x offset -width/4), and a
                        // sixth of the height, moved with bobOffset. With width 40 and height 96
                        // this gives posX-10, posY-16+bobOffset, 20 by 16.
                        return new int[] { posX - width / 2 + width / 4, posY - height / 6 + bobOffset, width / 2, height / 6 };
                    case 6:
                        // Frame -1 draws nothing, so it has no hitbox either.
                        if (frameIndex == -1) {
                            return null;
                        } else {
                            return new int[] { posX - width / 2, posY - height, width, height };
                        }
                    case 7:
                        // Like kind 4, but raised by another half height.
                        return new int[] { posX - width / 2, posY - height - height / 2, width, height };
                }
        }
        return null;
    }
    @Override
    final void update() {
        // An exception from any branch is printed and swallowed, and update returns normally.
        try {
            switch (hazardType) {
                case 0:
                {
                    // Outside subState 10, the door is reset to action 0 on every update.
                    if (canvas.subState != 10) {
                        canvas.doors[typeIndex].startAction(0);
                        return;
                    }
                    // When the player's collision box overlaps the door's box, the warp values are
                    // set for the game to read.
                    if (canvas.doors != null && Sprite.overlaps(canvas.player.getCollisionBox(true), getBounds())) {
                        // On touch, the door's destination x, y and facing are copied into the game,
                        // and the door shows action 1.
                        canvas.warpX = canvas.doors[typeIndex].destX;
                        canvas.warpY = canvas.doors[typeIndex].destY;
                        canvas.warpFacing = canvas.doors[typeIndex].kind;
                        canvas.doors[typeIndex].startAction(1);
                        return;
                    }
                }
                case 1:
                    return;
                case 2:
                    // While a switch holds toggled, every barrier is taken away; otherwise all return
                    if (this.toggled) {
                        // toggled is read on this barrier, but the loop changes every barrier in
                        // canvas.barriers.
                        for (int i = 0; i < canvas.barriers.length; ++i) {
                            if (canvas.barriers[i].alive) {
                                canvas.barriers[i].alive = false;
                            }
                        }
                    } else {
                        for (int i = 0; i < canvas.barriers.length; ++i) {
                            canvas.barriers[i].alive = true;
                        }
                    }
                    return;
                case 3:
                    try {
                        switch (trapType) {
                            case 0:
                                // frameStep wraps so it stays inside the frame set. Frame 16 gives
                                // an 8x32 hitbox, and every other frame gives a zero-sized box.
                                if (frameStep > GameLoader.spriteSequences[type][action].length - 1) {
                                    frameStep = 0;
                                }
                                switch (GameLoader.spriteSequences[type][action][frameStep]) {
                                    case 16:
                                        width = 8;
                                        height = 32;
                                        break;
                                    default:
                                        height = 0;
                                        width = 0;
                                }
                                break;
                            case 3:
                            case 1:
                            case 2:
                                break;
                            case 4:
                                // patrols between rangeMin and rangeMax
                                if (canvas.traps[targetIndex].posX <= rangeMax && canvas.traps[targetIndex].kind == 1 || canvas.traps[targetIndex].posX <= rangeMin) {
                                    canvas.traps[targetIndex].posX += step;
                                    canvas.traps[targetIndex].kind = 1;
                                } else {
                                    canvas.traps[targetIndex].posX -= step;
                                    canvas.traps[targetIndex].kind = 0;
                                }
                                break;
                            case 5:
                                // blinks once triggered, then falls
                                if (phase != 0) {
                                    phase++;
                                    if (phase % 2 == 0) {
                                        visible = true;
                                    } else {
                                        visible = false;
                                    }
                                    if (phase >= 6) {
                                        phase = 0;
                                        triggered = true;
                                        visible = true;
                                    }
                                }
                                // checkTrigger only arms the trap when it is at phase 0 and not
                                // yet triggered, so a falling trap is not restarted.
                                checkTrigger();
                                // Once triggered, the trap drops fallSpeed pixels on every update.
                                if (alive && triggered && phase == 0) {
                                    posY += (int)fallSpeed;
                                }
                                break;
                            case 7:
                                checkTrigger();
                                // The flag is read at targetIndex % 5. The trap rises by step
                                // each update until posY is negative, and is then deactivated.
                                if (canvas.traps[targetIndex].alive && activated[targetIndex % 5]) {
                                    if (canvas.traps[targetIndex].posY >= 0) {
                                        canvas.traps[targetIndex].posY -= step;
                                    } else {
                                        canvas.traps[targetIndex].alive = false;
                                    }
                                }
                                break;
                            case 10:
                                // slides out and back in
                                if (rising) {
                                    if (bobOffset < -(height - 32)) {
                                        rising = false;
                                    } else {
                                        bobOffset -= 2;
                                        rising = true;
                                    }
                                } else if (bobOffset < 0) {
                                    bobOffset += 2;
                                } else {
                                    rising = true;
                                }
                                break;
                            case 9:
                            {
                                // the shot's direction follows the player's position
                                final byte[][] shootX = { { -30, 6 }, new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], { 35, 5 }, new byte[2] };
                                // The angle sector selects an action from 17 to 23. The muzzle
                                // offset row is action-17, and only rows 0 and 6 have non-zero
                                // offsets.
                                final int k = GameLoader.angleSector(canvas.player.posX - posX, canvas.player.posY - posY);
                                if (k > 20 && k <= 25) {
                                    action = 17;
                                } else if (k == 20) {
                                    action = 18;
                                } else if (k >= 15 && k < 20) {
                                    action = 19;
                                } else if (k > 25 && k <= 39) {
                                    action = 23;
                                } else if (k >= 20 && k < 25) {
                                    action = 22;
                                } else if (k > 0 && k <= 5) {
                                    action = 21;
                                } else if (k > 5 && k < 10) {
                                    action = 21;
                                } else if (k == 10) {
                                    action = 20;
                                } else if (k == 0) {
                                    action = 22;
                                }
                                // The post-increment fires on the update where counter was 21, so
                                // after a reset a shot leaves every 22 updates. It starts 18 px
                                // above posY plus the muzzle offset and goes into
                                // canvas.enemyShots.
                                if (counter++ > 20) {
                                    Projectile.spawnAtAngle(k, 12, 1, posX + shootX[action % 17][0],
                                            posY - 18 + shootX[action % 17][1], 1, 3, canvas.enemyShots);
                                    counter = 0;
                                    break;
                                }
                                break;
                            }
                        }
                    } catch (Exception ex3) {
                        System.out.println("ex1 = " + ex3 + " TRAP_TYPE = " + trapType);
                    }
                    break;
            }
        } catch (Exception ex) {
            System.out.println("----------------->ex =" + ex + " hazardType= " + hazardType);
        }
    }
    /**
     * Sets the trigger state for trap kinds 5 and 7 when the player's collision box enters the
     * trap's zone; other kinds do nothing.
     */
    private void checkTrigger() {
        switch (trapType) {
            case 5:
                // The zone is taken from getTargetBounds(0), which for kind 5 does not use its
                // argument.
                if (alive && Sprite.overlaps(getTargetBounds(0), canvas.player.getCollisionBox(true)) && phase == 0 && !triggered) {
                    phase = 1;
                    break;
                }
                break;
            case 7:
                if (canvas.traps[targetIndex].alive && Sprite.overlaps(getTargetBounds(targetIndex), canvas.player.getCollisionBox(true))) {
                    activated[targetIndex % 5] = true;
                    break;
                }
                break;
        }
    }
    /**
     * Returns the zone that checkTrigger tests against the player, or null for kinds without one.
     */
    private int[] getTargetBounds(final int idx) {
        switch (trapType) {
            case 5:
                // Kind 5: 5 px wider on each side, from the trap's top to 80 px below its base, so
                // a player passing underneath sets it off.
                return new int[] { posX - width / 2 - 5, posY - height, width + 10, height + 80 };
            case 7:
                // The zone surrounds this trap: two widths out on the left, four trap
                // heights above, and grown by 4 widths and 2 heights.
                return new int[] { canvas.traps[idx].posX - width / 2 - 2 * width, canvas.traps[idx].posY - 4 * height, canvas.traps[idx].width + 4 * width,
                                   canvas.traps[idx].height + 2 * height };
            default:
                return null;
        }
    }
    @Override
    final void draw(final Graphics g) {
        try {
            selectFrame();
            if (frameIndex != -1 && visible) {
                final short[] parts = GameLoader.spriteFrames[type][frameIndex];
                for (int i = 0; i < parts.length / 4; ++i) {
                    final int base = i << 2;
                    final short[] frameRect = GameLoader.spriteClips[type][Math.abs(parts[base + 1]) - 1];
                    final short srcX = frameRect[0];
                    final short srcY = frameRect[1];
                    final short srcW = frameRect[2];
                    final short srcH = frameRect[3];
                    final int drawX = posX + parts[base + 2] - canvas.camX;
                    final int drawY = posY + parts[base + 3] - canvas.camY;
                    final byte flip = Sprite.transformOf(parts[base], parts[base + 1]);
                    final Image image = canvas.spriteImages[Math.abs((int)parts[base])];
                    final short[] rect = { srcX, srcY, srcW, srcH };
                    switch (hazardType) {
                        case 3:
                            switch (trapType) {
                                case 10:
                                    // Shifts the image by bobOffset and clips to a box from the
                                    // trap's top whose height is height+bobOffset, so only part of
                                    // the spike shows while it is drawn up.
                                    GameLoader.drawSpriteClipped(g, rect, drawX, drawY + bobOffset, flip, image, new short[] {
                                            (short)(posX - width / 2 - canvas.camX), (short)(posY - height - canvas.camY), width,
                                            (short)(height + bobOffset) });
                                    break;
                                default:
                                    GameLoader.drawSpriteAt(g, rect, drawX, drawY, flip, image);
                                    break;
                            }
                            break;
                        default:
                            GameLoader.drawSpriteAt(g, rect, drawX, drawY, flip, image);
                            break;
                        case 0:
                            GameLoader.drawSpriteAt(g, rect, drawX, drawY, flip, image);
                            break;
                        case 1:
                            GameLoader.drawSpriteAt(g, rect, drawX, drawY, flip, image);
                            break;
                        case 2:
                            GameLoader.drawSpriteAt(g, rect, drawX, drawY, flip, image);
                            break;
                    }
                }
            }
            // Animation moves only in sub-state 2; in other states the same frame is drawn again.
            if (canvas.subState == 2) {
                ++frameStep;
            }
        } catch (Exception ex) {
            // A drawing exception is printed and the rest of this hazard's drawing is skipped for
            // the frame.
            System.out.println("------------->ex= " + ex);
        }
    }
}
