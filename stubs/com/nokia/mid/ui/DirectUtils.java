// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. The flips are handed on
// to MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    default:
                        transform = Sprite.TRANS_NONE;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
