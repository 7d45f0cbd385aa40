/*
 * Falling object with a two-frame flicker. update moves it down by stepY each tick and stops it on
 * the first wall tile under its inset width. draw shows it from otherImages[2] unless dropType is
 * -1.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Bullet extends Sprite {

    byte dropType;
    private Effect effect = null;
    int stepY = 0;
    private byte[] frameCycle = {0, 0, 1, 1, 0, 0, 1, 1};
    private int cycleIndex = 0;

    Bullet() {
        this.alive = false;
    }

    final void update() {
        this.posY += this.stepY;

        // Same inset-column test as the crates use, but a wall hit also stops stepY for good.
        int col0 = GameCanvas.tileCoordX(this.posX - width / 2 + 2);
        int col1 = GameCanvas.tileCoordX(this.posX + width / 2 - 2);
        int row = GameCanvas.tileCoordY(this.posY);

        boolean hitWall = false;
        for (int col = col0; col <= col1; col++) {
            int tile = canvas.tileAt(col, row);
            if (Actor2.isWallTile(tile, this.velY)) {
                hitWall = true;
                this.posY = row << 4;
                this.velY = 0;
                break;
            }
        }

        if (hitWall) {
            this.posY = row << 4;
            this.velY = 0;
            this.stepY = 0;
        }
    }

    final void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);

        if (this.dropType != -1) {
            // cycleIndex runs 1 to 7 and then back to 0: at 7 the post-increment test passes and
            // resets it. This means each value of the 0,0,1,1 pattern shows for two draws.
            if (cycleIndex++ >= frameCycle.length - 1) {
                cycleIndex = 0;
            }

            GameCanvas.drawTile(g, this.posX - canvas.camX - this.width / 2, this.posY - this.height - canvas.camY, 25, 12, frameCycle[cycleIndex], canvas.otherImages[2]);
        }
    }

    /**
     * posX is the horizontal centre and posY the bottom edge of the box.
     */
    final int[] getBounds() {
        return new int[]{this.posX - this.width / 2, this.posY - this.height, this.width, this.height};
    }
}
