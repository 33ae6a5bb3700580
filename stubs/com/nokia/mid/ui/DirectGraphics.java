// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the flipped
// image draw that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws the whole image flipped: 8192 horizontally, 16384 vertically, 180 rotated. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
