package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Pooled animations: sparks, explosions, the shield and the beam-in; some follow the player.
final public class Effect extends Sprite {
    private short timer;
    private boolean followPlayer;  // drawn at the player each frame (the shield)
    private boolean followPlayerAbove;  // drawn 20 px above the player
    // drop rolled by a fighter's explosion
    private byte dropType;
    private static Sprite exploded; // sprite whose explosion was spawned last
    private int offsetY;

    Effect() {
        this.followPlayer = false;
        this.followPlayerAbove = false;
        this.alive = false;
    }

    // A type-12 effect at the given place, with a timer and an action
    static void spawn(int posX, int posY, int timerValue, int unused2, int actionIdToSet) {
        Effect e;
        // The pool returns null when no free effect is left, and the spawn is then dropped without
        // notice.
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 12;
        // The timer is kept as a short, so larger values wrap. A value of -1 makes the effect
        // never expire in draw.
        e.timer = (short) timerValue;
        e.action = (byte) actionIdToSet;
        // offsetY is set only here. Effects taken from the pool by the other spawn methods keep
        // whatever offsetY they last had.
        e.offsetY = 21;
        e.followPlayer = false;
        e.followPlayerAbove = false;
        e.alive = true;
        e.frameStep = 0;
    }

    // The explosion (12/5) of the given sprite
    static void spawnExplosion(int posX, int posY, int unused1, int unused2, int unused3, Sprite source) {
        final Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 12;
        e.timer = 1;
        e.action = 5;
        e.followPlayer = false;
        e.followPlayerAbove = false;
        e.alive = true;
        // exploded is static, so each call re-binds it for every effect at once, and only the last
        // caller's source counts.
        exploded = source;
        e.frameStep = 0;
    }

    // A hit spark (13/3) at the given place
    static void spawnSpark(int posX, int posY, int unused1, int unused2, int unused3, int unused4) {
        final Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = 13;
        e.timer = 1;
        e.action = 3;
        e.followPlayer = false;
        e.alive = true;
        e.frameStep = 0;
    }

    // Any type and action; it may follow the player or sit above it
    static void spawnFollowing(int posX, int posY, int animId, int actionId, int timer, boolean follow, boolean above) {
        Effect e;
        if ((e = (Effect) GameCanvas.findFree(canvas.effects)) == null) {
            return;
        }
        e.posX = posX;
        e.posY = posY;
        e.type = animId;
        e.action = (byte) actionId;
        e.timer = (short) timer;
        e.alive = true;
        e.followPlayer = follow;
        e.followPlayerAbove = above;
    }

    final int[] getBounds() {
        return super.getBounds();
    }

    // Per-frame logic
    final void update() {
        Sprite projectile;
        // The shield (12/4) puts out the hostile shots it touches and leaves a spark
        if (this.type == 12 && this.action == 4
                && (projectile = GameCanvas.findSprite(super.getBounds(), canvas.enemyShots)) != null) {
            spawnFollowing(projectile.posX, projectile.posY, 13, 4, 1, false, false);
            projectile.alive = false;
        }
        // A fighter's explosion rolls a drop on frame 22, step 4
        if (this.type == 12 && this.action == 5 && exploded instanceof Boss && ((Boss) exploded).phase == 2
                && this.frameIndex == 22 && this.frameStep == 4) {
            this.dropType = GameLoader.dropRolls[GameLoader.randomInt(GameLoader.dropRolls.length)];
            // An entry of -1 in dropRolls means no drop for that roll.
            if (this.dropType != -1) {
                canvas.dropBullet(this.posX, this.posY + 1, this.dropType);
            }
        }
        if (this.alive && this.type == 12 && this.action == 6) {
            // This runs on every update, so the effect keeps drifting by offsetY each frame. It
            // moves up while the player runs script 26 and down otherwise.
            if (canvas.player.scriptId == 26) {
                this.posY -= offsetY;
            } else {
                this.posY += offsetY;
            }
        }
    }

    // Draws the effect; an unused one draws nothing
    final void draw(Graphics graphics) {
        if (!alive) {
            return;
        }

        selectFrame();

        final short[] spriteParts = GameLoader.spriteFrames[type][frameIndex];
        // Each part takes four shorts: picture id (its sign carries flip), 1-based frame-list
        // index (its sign carries flip), x offset and y offset.
        for (int i = 0; i < spriteParts.length / 4; i++) {
            final int index = i << 2;

            // the clip of this part
            final short[] picRect = GameLoader.spriteClips[type][Math.abs(spriteParts[index + 1]) - 1];
            // the transform from the signs
            final byte flip = Sprite.transformOf(spriteParts[index], spriteParts[index + 1]);

            // screen position; it stays 0,0 when the image is missing
            int drawX = 0, drawY = 0;
            final int picId = Math.abs(spriteParts[index]);

            Image image;
            switch (picId) {
                // Picture 50 is always treated as missing. That part is passed on with a null
                // image at 0,0.
                case 50:
                    image = null;
                    break;
                default:
                    image = canvas.spriteImages[picId];
                    break;
            }

            if (image == null) {
                System.out.println("PIC NOT EXIST picId = " + picId + " SP = " + (canvas.levelId + 1));
            } else {
                // follows the player, or sits 20 px above it
                if (followPlayer) {
                    this.posX = canvas.player.posX;
                    this.posY = canvas.player.posY;
                } else if (followPlayerAbove) {
                    this.posX = canvas.player.posX;
                    this.posY = canvas.player.posY - 20;
                }
                // world to screen
                drawX = posX + spriteParts[index + 2] - canvas.camX;
                drawY = posY + spriteParts[index + 3] - canvas.camY;
            }

            // a missing image is passed on as null
            GameLoader.drawSpriteAt(graphics, picRect, drawX, drawY, flip, image);
        }

        frameStep++;

        // After each full run of the animation the timer counts down; -1 never ends
        if (this.timer != -1 && this.timer >= 0 && frameStep > GameLoader.spriteSequences[type][action].length - 1) {
            if (followPlayer) {
                // A following effect loses 4 per frame. For example, timer 10 goes 6, 2, -2 and
                // ends on the third frame.
                this.timer -= 4;
            } else {
                this.timer--;
            }
            if (this.timer <= 0) {
                // the shield's end ends the player's invulnerability
                if (followPlayer) {
                    canvas.player.invulnerable = false;
                }
                this.followPlayerAbove = false;
                this.alive = false;

                switch (this.action) {
                    // Actions chain: the end of 6 spawns action 7 at the player with timer 1. The
                    // end of 8 spawns action 6 twenty pixels above the player with timer 4.
                    case 6:
                        spawn(canvas.player.posX, canvas.player.posY, 1, 12, 7);
                        break;
                    case 8:
                        spawn(canvas.player.posX, canvas.player.posY - 20, 4, 12, 6);
                        break;
                }

            }
        }
        // While the player is invulnerable, the shield's time gauge is drawn
        if (canvas.player.invulnerable) {
            graphics.setClip(0, 0, 240, 320);
            GameCanvas.drawTile(graphics, 4, 5, canvas.invincibleImage.getWidth(), 9, 0, canvas.invincibleImage);
            graphics.setClip(0, 0, 240, 320);
            GameLoader.drawImageAligned(graphics, 3, 9, this.timer, 3, 7, 8, 0, canvas.invincibleImage);
        }
    }
}
