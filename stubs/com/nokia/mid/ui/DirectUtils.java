// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui), which no registry serves:
// only the member the game calls, drawing through plain MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
