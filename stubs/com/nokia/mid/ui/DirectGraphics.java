/*
 * Stand-in for the Nokia UI API's DirectGraphics, which the phone's firmware provides and no
 * registry serves. Only what the game calls: drawing an image flipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;

    // Draws image at x, y with the given anchor, mirrored left to right when manipulation holds
    // FLIP_HORIZONTAL.
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
