/*
 * Base of every game object, holding position, velocity, animation state and the alive and visible
 * flags. It reaches level tables and the screen through the static loader and canvas, which must
 * be set before any sprite is built or drawn. startAction and selectFrame pick frameIndex from
 * spriteSequences, while draw advances frameStep each call. Subclasses supply update and may
 * override drawMode and onDraw.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {

    short[] frameSequence;
    short frameIndex;
    byte action;
    byte frameStep;
    short width;
    short height;
    int drawX = 0;
    int drawY = 0;
    int posX;
    int posY;
    int nextX;
    int nextY;
    int type;
    int velX;
    int velY;
    boolean alive;
    boolean visible = true;
    static GameCanvas canvas;
    static GameLoader loader;

    /**
     * Rectangles are {x, y, w, h}, and edges that only touch do not count: x 0 with width 10
     * against other x 10 gives 10 > 10, false.
     */
    static boolean intersects(int x, int y, int w, int h, int[] other) {
        if (other == null) {
            return false;
        }
        return (x < other[0] + other[2] && x + w > other[0] && y < other[1] + other[3] && y + h > other[1]);
    }

    static boolean overlaps(int[] first, int[] second) {
        if ((first == null) || (second == null)) {
            return false;
        }
        return (first[0] < second[0] + second[2] && first[0] + first[2] > second[0] && first[1] < second[1] + second[3] && first[1] + first[3] > second[1]);
    }

    /**
     * viewW and viewH are ignored; the view is always 240 by 320.
     */
    static boolean inView(int px, int py, int pw, int ph, int viewX, int viewY, int viewW, int viewH) {
        return overlaps(new int[]{px, py, pw, ph}, new int[]{viewX, viewY, 240, 320});
    }

    /**
     * Each type's tables hold an x,y pair per action, so action 3 reads entries 6 and 7.
     */
    int[] getBounds() {
        return new int[]{this.posX + loader.boundsOffsets[this.type][this.action << 1],
                this.posY + loader.boundsOffsets[this.type][(this.action << 1) + 1],
                loader.boundsSizes[this.type][this.action << 1],
                loader.boundsSizes[this.type][(this.action << 1) + 1]};
    }

    // sign pair of the image and clip references picks the draw transform
    static byte transformOf(int imageRef, int clipRef) {
        // Example: imageRef -2 with clipRef 5 gives 2, and both negative give 3.
        if ((imageRef >= 0) && (clipRef >= 0)) {
            return 0;
        }
        if ((imageRef >= 0) && (clipRef < 0)) {
            return 1;
        }
        if ((imageRef < 0) && (clipRef >= 0)) {
            return 2;
        }
        return 3;
    }

    /**
     * Restarts the sequence of the given action at its first frame; the argument is an action
     * index and is stored as action.
     */
    final void startAction(int frame) {
        this.frameStep = 0;
        this.frameIndex = loader.spriteSequences[this.type][frame][this.frameStep];
        this.action = ((byte) frame);
    }

    final void selectFrame() {
        // Wraps the animation back to its first frame once frameStep goes past the end, or past
        // 127 while hidden (Sprite.draw).
        if (this.frameStep < 0 || this.frameStep > loader.spriteSequences[this.type][this.action].length - 1) {
            this.frameStep = 0;
        }
        this.frameIndex = loader.spriteSequences[this.type][this.action][this.frameStep];
    }

    /**
     * 0 draws as is, 1 mirrors each part horizontally and 2 vertically. Any other value draws
     * nothing, but frameStep still advances.
     */
    byte drawMode() {
        return 0;
    }

    /**
     * Hook run after drawX and drawY are set for each part and before it is drawn, so a subclass
     * can shift them.
     */
    void onDraw() {
    }

    abstract void update();

    void draw(Graphics g) {
        if (this.visible) {
            selectFrame();
            // A frame is groups of 4 shorts: image ref, 1-based clip ref, x offset and y offset.
            // The signs of the two refs choose the transform.
            short[] frameRef = loader.spriteFrames[this.type][this.frameIndex];
            int partCount = frameRef.length / 4;
            for (int p = 0; p < partCount; p++) {
                int i = p << 2;
                int clipIndex = Math.abs(frameRef[i + 1]) - 1;
                short[] clip = loader.spriteClips[this.type][clipIndex];
                byte transform = transformOf(frameRef[i], frameRef[i + 1]);
                int imageId = Math.abs(frameRef[i]);

                Image img = canvas.spriteImages[imageId];
                if (img == null) {
                    System.out.println("PIC NOT EXIST picId = " + imageId + " SP = " + (canvas.levelId + 1));
                } else {
                    switch (drawMode()) {
                        case 0:
                            this.drawX = (this.posX + frameRef[(i + 2)] - canvas.camX);
                            this.drawY = (this.posY + frameRef[(i + 3)] - canvas.camY);
                            onDraw();
                            loader.drawSpriteAt(g, clip, this.drawX, this.drawY, transform, img);
                            break;
                        case 1:
                            this.drawX = (this.posX - frameRef[(i + 2)] - clip[2] - canvas.camX);
                            this.drawY = (this.posY + frameRef[(i + 3)] - canvas.camY);
                            onDraw();
                            loader.drawSpriteFlippedX(g, clip, this.drawX, this.drawY, transform, img);
                            break;
                        case 2:
                            this.drawX = (this.posX + frameRef[(i + 2)] - canvas.camX);
                            this.drawY = (this.posY - frameRef[(i + 3)] - clip[3] - canvas.camY);
                            onDraw();
                            loader.drawSpriteFlippedY(g, clip, this.drawX, this.drawY, transform, img);
                            break;
                    }
                }
            }
        }
        // frameStep advances even while hidden or when an image is missing, so the animation keeps
        // its timing.
        this.frameStep++;
    }
}
