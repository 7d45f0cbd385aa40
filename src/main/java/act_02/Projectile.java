/*
 * Projectiles live in a pool. The three static spawn methods take a free entry via
 * GameCanvas.findFree, set its start point and speed, and return null when none is free. Each
 * update culls it outside its view window, then places it at its start point plus dist along an
 * angle-table direction, with dist growing by speed. Type 3 goes out and turns back past 100
 * pixels from centerX; its turn state is static, reset by every spawn and shared by all live
 * projectiles.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile
        extends Sprite {

    private byte phase;
    byte speed;
    private byte angleIndex;
    /**
     * Signed distance from the start point along the direction. The position is recomputed from it
     * each update rather than accumulated.
     */
    private short dist;
    /**
     * Stored as short, so spawn coordinates must lie within -32768 to 32767.
     */
    private short startX;
    private short startY;
    private static boolean turned = false;
    private int dir;
    /**
     * Counts updates after the turn; it is shared by all projectiles and reset to 0 by any spawn.
     */
    private static int counter = 0;
    /**
     * Only 0 and 1 are handled; any other value leaves inside false, so a type 3 projectile dies
     * on its first update.
     */
    private static byte areaId;
    private static int centerX;

    Projectile() {
        this.alive = false;
    }

    final void update() {
        if (this.type == 3) {
            boolean inside = false;

            int px = this.posX;
            int py = this.posY;

            byte area = areaId;
            int y = py;
            int x = px;
            switch (area) {
                case 0:
                    // Keeps it while x is within 200 pixels beyond either side of the 240-wide
                    // view and y is inside the 320-high view.
                    inside = (x > canvas.camX - 200)
                            && (x < canvas.camX + 240 + 200)
                            && (y > canvas.camY)
                            && (y < canvas.camY + 320);
                    break;
                case 1:
                    inside = (x > canvas.camX - 200)
                            && (x < canvas.camX + 240 + 200)
                            && (y > canvas.camY)
                            && (y < canvas.camY + 320);
            }
            if (!inside) {
                this.alive = false;
            }
        }

        // Type 1 with action 5 or 8 is culled against viewRect, and action 4 against the larger
        // bigViewRect. Anything else outside viewRect dies unless it is type 1, type 3 or action
        // 3.
        if ((this.type == 1) && ((this.action == 5) || (this.action == 8))) {
            if (!GameCanvas.intersects(super.getBounds(), canvas.viewRect())) {
                this.alive = false;
            }
        } else if (this.action == 4) {
            if (!GameCanvas.intersects(super.getBounds(), canvas.bigViewRect())) {
                this.alive = false;
            }
        } else if ((!GameCanvas.intersects(super.getBounds(), canvas.viewRect()))
                && (this.type != 1) && (this.type != 3) && (this.action != 3)) {
            this.alive = false;
        }

        // move outward from the start point along the stored angle
        switch (this.type) {
            case 3:
                if (this.action == 0) {
                    int diff = Math.abs(this.posX - centerX);
                    // Past 100 pixels the direction reverses, and once turned, dir stays negative
                    // even after the projectile comes back within 100.
                    if (diff > 100) {
                        turned = true;
                        this.dir = (-this.speed);
                    } else if (!turned) {
                        this.dir = this.speed;
                    }
                    // After the turn, dist holds for 6 updates (counter 0 to 5) before shrinking.
                    // Because counter is static, several boomerangs in flight share this pause.
                    if (!turned || counter++ > 5) {
                        this.dist += this.dir;
                    }
                    // Example: dist 21 with a table entry of 64 gives an offset of 21 * 64 >> 6 =
                    // 21 pixels from the start point.
                    this.velX = (this.dist * GameLoader.angleTable[this.angleIndex] >> 6);
                    this.velY = (this.dist * GameLoader.angleTable[((this.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);
                    this.posX = (this.startX + this.velX);
                    this.posY = (this.startY + this.velY);
                } else {
                    this.dist += this.speed;
                    this.velX = (this.dist * GameLoader.angleTable[this.angleIndex] >> 6);
                    this.velY = (this.dist * GameLoader.angleTable[((this.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);
                    this.posX = (this.startX + this.velX);
                    this.posY = (this.startY + this.velY);
                }
                break;
            default:
                this.dist += this.speed;

                this.velX = (this.dist * GameLoader.angleTable[this.angleIndex] >> 6);
                this.velY = (this.dist * GameLoader.angleTable[((this.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);

                this.posX = (this.startX + this.velX);
                this.posY = (this.startY + this.velY);
        }

        if (this.action == 5) {
            int col0 = GameCanvas.tileCoordX(this.posX - width / 2 + 2);
            int col1 = GameCanvas.tileCoordX(this.posX + width / 2 - 2);
            int row = GameCanvas.tileCoordY(this.posY);

            boolean hitWall = false;
            for (int col = col0; col <= col1; col++) {
                int tile = canvas.tileAt(col, row);
                if (Actor2.isWallTile(tile, this.velY)) {
                    hitWall = true;
                    this.posY = (row << 4);
                    this.velY = 0;
                    break;
                }
            }

            // A wall hit ends the projectile at once, with posY set to the row times 16.
            if (hitWall) {
                this.posY = (row << 4);
                this.velY = 0;
                this.speed = 0;
                this.alive = false;
            }
        }

        // In canvas state 13 the side-blocking check below is skipped.
        if (canvas.state == 13) {
            return;
        }

        if ((this.type == 1) && (this.action == 5)) {
            // This check uses the full width, without the 2-pixel inset of the wall test. On a hit
            // it spawns an effect 15 pixels lower and dies.
            int col0 = GameCanvas.tileCoordX(this.posX - width / 2);
            int col1 = GameCanvas.tileCoordX(this.posX + width / 2);
            int row = GameCanvas.tileCoordY(this.posY);
            for (int col = col0; col <= col1; col++) {
                int tile = canvas.tileAt(col, row);
                if (Actor2.blocksSideways(tile)) {
                    this.posY = (row << 4);
                    this.velX = 0;
                    Effect.spawnFollowing(this.posX, this.posY + 15, 13, 5, 1, false, false);
                    this.alive = false;
                    return;
                }
            }
        }
    }

    /**
     * Draws like Sprite.draw, but mirrors by the sign of velX instead of drawMode and never checks
     * visible. A mirrored part also subtracts its clip width so it stays aligned.
     */
    final void draw(Graphics g) {
        selectFrame();
        short[] frameRef = loader.spriteFrames[this.type][this.frameIndex];
        int partCount = frameRef.length / 4;
        for (int k = 0; k < partCount; k++) {
            int p = k << 2;
            int clipIndex = Math.abs(frameRef[(p + 1)]) - 1;
            short[] clip = loader.spriteClips[this.type][clipIndex];
            int drawY = this.posY + frameRef[(p + 3)] - canvas.camY;
            byte transform = transformOf(frameRef[p], frameRef[(p + 1)]);
            Image img = canvas.spriteImages[Math.abs(frameRef[p])];
            if (this.velX >= 0) {
                loader.drawSpriteAt(g, clip, this.posX + frameRef[(p + 2)] - canvas.camX, drawY, transform, img);
            } else {
                loader.drawSpriteFlippedX(g, clip, this.posX - frameRef[(p + 2)] - loader.spriteClips[this.type][(Math.abs(frameRef[(p + 1)]) - 1)][2] - canvas.camX, drawY, transform, img);
            }
        }
        this.frameStep++;
    }

    final int[] getBounds() {
        return super.getBounds();
    }

    /**
     * angle, reserved, type and action are ignored: a boomerang always starts at angle 0 as type
     * 3, action 0. centerX and areaId are static, so a new spawn changes them for any boomerang in
     * flight.
     */
    static Projectile spawnBoomerang(int angle, int speed, int reserved, int x, int y, int type, int action, Projectile[] pool, int area, int originX) {
        Projectile p;
        if ((p = (Projectile) GameCanvas.findFree(pool)) == null) {
            return null;
        }
        p.posX = x;
        p.posY = y;
        p.startX = ((short) x);
        p.startY = ((short) y);
        p.phase = 0;
        centerX = originX;
        p.angleIndex = 0;
        p.speed = ((byte) speed);
        p.dist = 5;
        areaId = (byte) area;
        p.velX = (p.dist * GameLoader.angleTable[p.angleIndex] >> 6);
        p.velY = (p.dist * GameLoader.angleTable[((p.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);
        p.type = 3;
        p.action = 0;
        p.alive = true;
        counter = 0;
        turned = false;
        return p;
    }

    /**
     * angle must be a valid angleTable index; dist starts at 5, so the first velX and velY already
     * point along the angle.
     */
    static Projectile spawnAtAngle(int angle, int speed, int reserved, int x, int y, int type, int action, Projectile[] pool) {
        Projectile p;
        if ((p = (Projectile) GameCanvas.findFree(pool)) == null) {
            return null;
        }
        p.posX = x;
        p.posY = y;
        p.startX = ((short) x);
        p.startY = ((short) y);
        p.phase = 0;
        p.angleIndex = ((byte) angle);
        p.speed = ((byte) speed);
        p.dist = 5;
        p.velX = (p.dist * GameLoader.angleTable[p.angleIndex] >> 6);
        p.velY = (p.dist * GameLoader.angleTable[((p.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);
        p.type = type;
        p.action = ((byte) action);
        p.alive = true;
        counter = 0;
        turned = false;
        return p;
    }

    /**
     * type is ignored and forced to 1, and the angle index is always 0.
     */
    static Projectile spawnDirected(int angle, int speed, int reserved, int x, int y, int type, int action, Projectile[] pool, int facing) {
        Projectile p;
        if ((p = (Projectile) GameCanvas.findFree(pool)) == null) {
            return null;
        }
        p.posX = x;
        p.posY = y;
        p.startX = ((short) x);
        p.startY = ((short) y);
        p.phase = 0;
        p.angleIndex = 0;
        p.speed = ((byte) speed);
        // Facing 0 (left) sends the projectile the negative way along angle 0, and any other value
        // sends it the positive way.
        if (facing == 0) {
            p.dist = -1;
        } else {
            p.dist = 1;
        }
        p.velX = (p.dist * GameLoader.angleTable[p.angleIndex] >> 6);
        p.velY = (p.dist * GameLoader.angleTable[((p.angleIndex + 10) % GameLoader.angleTable.length)] >> 6);
        p.type = 1;
        p.action = ((byte) action);
        p.alive = true;
        counter = 0;
        turned = false;
        return p;
    }
}
