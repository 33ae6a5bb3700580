/*
 * Renders a game on a full-screen canvas and turns key presses into direction and action fields
 * that the Game object reads. Resources come from PNG images, a text table, tone sounds and a
 * packed archive whose entries are located by summing fixed sizes. The Graphics captured on the
 * first paint is kept and used by every later drawing call, which runs through paintFrame and the
 * menuRedraw and gameRedraw flags that Game sets. Level drawing combines a ring-buffered tile map
 * that follows an easing camera with sprite frames and a HUD. Menus are built as parallel text and
 * data arrays, and long texts scroll through an off-screen buffer.
 */
package unnamed;

import UnderWorld.Game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in public fields that Game reads and writes directly. The drawing methods that
 * use graphics or directGraphics assume paint has already run once, because that is where both are
 * captured.
 */
public class GameScreen extends FullCanvas {
    public boolean active;
    public Game game;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Counts down once per paint. When it drops below zero it is reset to 10 and the backlight is
     * switched on again, so the call repeats every eleventh paint.
     */
    public int lightTimer;
    /**
     * Byte length of each entry in /Multi.arc, in file order. An entry's offset is the sum of the
     * sizes before it, and each entry is read at exactly its listed length.
     */
    public short[] archiveSizes;
    /**
     * Set to -1, 0 or 1 by keyPressed, together with dirY, and cleared on any key release.
     */
    public int dirX;
    public int dirY;
    /**
     * 1 to 9 for the number keys, 10 for key 0, 42 for star and 35 for pound; 0 when no such key
     * is down.
     */
    public int pressedKey;
    /**
     * 2 for fire or key 5, 1 for key code -7, -1 for key code -6, and 0 otherwise.
     */
    public int actionKey;
    /**
     * Seven panel sprites of four shorts each: source x, source y, width and height inside
     * panelImage. Frames of one sprite lie side by side at steps of its width. Entry 2 is
     * rewritten on every HUD redraw to size the health bar.
     */
    public short[] entityData;
    public int screenWidth;
    public int screenHeight;
    /**
     * pendingClear with clearColor, and pendingImage, are one-shot requests that paintFrame
     * consumes.
     */
    public boolean pendingClear;
    public int clearColor;
    public Image pendingImage;
    public boolean firstPaint;
    public Image tileSheet;
    public Image seleneImage;
    public Image wolfImage;
    public Image humanImage;
    public Image gateImage;
    public Image panelImage;
    public Image enemyImage;
    public byte[] mapData;
    public byte[] tileSetData;
    public byte[] frameData;
    public byte[] wolfFrames;
    public byte[] humanFrames;
    public byte[] gateData;
    public byte[] tileIndexData;
    public byte[] splashData;
    public byte[] enemyFrames;
    public byte[] glyphWidths;
    public Image fontImage;
    public Image menuImage;
    public byte[][][] textTable;
    /**
     * Top of the menu content area. contentBottom is used as the height of that area, not as a
     * coordinate.
     */
    public int contentTop;
    public int contentBottom;
    public boolean hudDirty;
    /**
     * Shown ammo and health values. Each game frame they move by one toward game.ammo and
     * game.health, so the HUD numbers count up or down instead of jumping.
     */
    public int displayedValue;
    public int displayedHealth;
    public int screenState;
    public int previousState;
    /**
     * menuDirty gates renderMenu as a whole. repaintNeeded is raised on every visible change for
     * the caller to read.
     */
    public boolean menuDirty;
    public boolean repaintNeeded;
    /**
     * Mode 1 shows static text, mode 2 scrolls text through the scroll buffer, and mode 3 is a
     * selectable menu.
     */
    public int menuMode;
    public int selectionIndex;
    public int pendingAction;
    /**
     * Parallel to menuItemData: each item's alternative strings. The item's data row is {alignment
     * flags, action code, index of the alternative shown}.
     */
    public String[][] menuText;
    public int[][] menuItemData;
    /**
     * scrollOffset is the pixel shift within the current line, scrollLineIndex is the next text
     * line to draw, and scrollRemaining counts the blank lines still to scroll after the text
     * ends.
     */
    public boolean scrolling;
    public int scrollOffset;
    public int scrollLineIndex;
    public int scrollRemaining;
    public int scrollBgColor;
    public int scrollWidth;
    public int scrollHeight;
    public int lineHeight;
    public Image scrollImage;
    public Graphics scrollGraphics;
    public String[][] scrollText;
    /**
     * Text box used by drawTextAt. Every glyph is placed at textOffsetX/Y plus its local x and y,
     * and alignment is measured against textWidth and textHeight.
     */
    public int textOffsetX;
    public int textOffsetY;
    public int textWidth;
    public int textHeight;
    public int fontSourceX;
    public int fontSourceY;
    public int fontCellWidth;
    public int fontCellHeight;
    public Image glyphSheet;
    /**
     * Six bytes per glyph: x offset, y offset, width, height, and source x and y stored minus 128.
     * The glyph index is the character byte minus 48.
     */
    public byte[] glyphMetrics;
    public int charSpacing;
    public int lineGap;
    public int cursorX;
    public int cursorY;
    /**
     * Added to cameraX on every camera update.
     */
    public int shakeOffset;
    /**
     * Level map bytes, addressed in 16-column blocks through game.tileIndex. mapWidth and
     * mapHeight are counted in tiles.
     */
    public byte[] tileMap;
    public int mapWidth;
    public int mapHeight;
    public int tileX;
    public int tileY;
    /**
     * Off-screen image one or two tiles larger than the view in each direction. It is used as a
     * ring buffer indexed by tile position modulo viewTilesX and viewTilesY.
     */
    public Image mapBuffer;
    public Graphics mapBufferGraphics;
    /**
     * One key per buffer slot, recording which tile was last drawn there. A value of -1 forces
     * that slot to be redrawn.
     */
    public short[] tileCache;
    public int viewTilesX;
    public int viewTilesY;
    /**
     * Buffer slot column and row that hold the camera's top-left tile.
     */
    public int offsetTileX;
    public int offsetTileY;
    public int tilesPerRow;
    /**
     * Camera position in world pixels. Every sprite is drawn at its world position minus the
     * camera.
     */
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public Sound[] sounds;
    /**
     * Slot of the sound last started, or -1 after stopSound.
     */
    public int currentSound;

    /**
     * Reads the screen size once, and all later layout code uses these values. initFlags queues a
     * clear to color 0 for the first paintFrame.
     */
    public GameScreen(Game parent) {
        active = false;
        archiveSizes = (new short[]{1056, 126, 126, 36, 192, 480, 240, 171, 186, 72, 480, 60, 2688, 256, 256, 256, 208, 208, 208, 128});
        entityData = (new short[]{42, 7, 4, 5, 58, 0, 7, 7, 0, 0, 57, 5, 0, 5, 35, 7, 86, 0, 42, 12, 128, 0, 58, 10, 186, 0, 15, 11});
        screenWidth = getWidth();
        screenHeight = getHeight();
        pendingClear = false;
        firstPaint = true;
        menuDirty = false;
        repaintNeeded = false;
        charSpacing = 1;
        lineGap = 1;
        game = parent;
        System.gc();
        initFlags();
        System.gc();
    }

    public void showNotify() {
        game.paused = false;
    }

    /**
     * Hiding the canvas sets both paused and pauseRequested. Showing it clears only paused.
     */
    public void hideNotify() {
        game.paused = true;
        game.pauseRequested = true;
    }

    /**
     * Only the first call captures the Graphics and draws a frame through paintFrame. Later calls
     * only tick the light timer, so game drawing happens outside paint, through the stored
     * graphics.
     */
    public void paint(Graphics graphics) {
        if (firstPaint) {
            firstPaint = false;
            this.graphics = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            paintFrame();
        }
        // Starting from 0, the first paint takes the timer to -1, resets it to 10 and turns the
        // lights on. The next ten paints only count down.
        --lightTimer;
        if (lightTimer < 0) {
            lightTimer = 10;
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Opens the archive anew on every call and skips all earlier entries. For index 2 it skips
     * 1056 + 126 = 1182 bytes, then reads 126. Exceptions are swallowed, so the returned array
     * always has the listed length, and it stays zero-filled where reading stopped.
     */
    public byte[] loadArchiveEntry(int index) {
        System.gc();
        DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/Multi.arc"));
        byte[] resource = new byte[archiveSizes[index]];
        try {
            for (int i = 0; i < index; ++i) {
                inputStream.skipBytes(archiveSizes[i]);
            }
            inputStream.readFully(resource, 0, resource.length);
            inputStream.close();
        } catch (Exception ex) {
        }
        System.gc();
        return resource;
    }

    /**
     * Reads a table of byte strings: a big-endian 16-bit count, then for each entry a big-endian
     * 16-bit length followed by that many bytes. If reading fails before the table is allocated
     * the result is null; a later failure leaves the remaining slots null.
     */
    public byte[][] loadTextResource(String resource) {
        System.gc();
        DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(resource));
        byte[][] entries = null;
        try {
            entries = new byte[inputStream.read() << 8 | inputStream.read()][];
            for (int i = 0; i < entries.length; ++i) {
                int n = inputStream.read() << 8 | inputStream.read();
                entries[i] = new byte[n];
                inputStream.readFully(entries[i], 0, n);
            }
            inputStream.close();
        } catch (Exception ex) {
        }
        System.gc();
        return entries;
    }

    /**
     * Clears all four input fields first, so only the most recent key counts. Number keys give
     * eight directions, with 1, 3, 7 and 9 as diagonals, and key 5 also acts as action 2.
     */
    public void keyPressed(int key) {
        dirX = 0;
        dirY = 0;
        pressedKey = 0;
        actionKey = 0;
        // Java matches the explicit cases before default, even though default comes first here.
        // Only key codes not listed fall through to getGameAction, where arrows set a single
        // direction and FIRE sets actionKey 2 without a pressedKey.
        switch (key) {
            default:
                switch (getGameAction(key)) {
                    case UP: {
                        dirY = -1;
                        return;
                    }
                    case LEFT: {
                        dirX = -1;
                        return;
                    }
                    case RIGHT: {
                        dirX = 1;
                        return;
                    }
                    case DOWN: {
                        dirY = 1;
                        return;
                    }
                    case FIRE: {
                        actionKey = 2;
                        break;
                    }
                }
                return;
            case -7: {
                actionKey = 1;
                return;
            }
            case -6: {
                actionKey = -1;
                return;
            }
            case KEY_NUM0: {
                pressedKey = 10;
                return;
            }
            case KEY_NUM1: {
                pressedKey = 1;
                dirX = -1;
                dirY = -1;
                return;
            }
            case KEY_NUM2: {
                pressedKey = 2;
                dirY = -1;
                return;
            }
            case KEY_NUM3: {
                pressedKey = 3;
                dirX = 1;
                dirY = -1;
                return;
            }
            case KEY_NUM4: {
                pressedKey = 4;
                dirX = -1;
                return;
            }
            case KEY_NUM5: {
                pressedKey = 5;
                actionKey = 2;
                return;
            }
            case KEY_NUM6: {
                pressedKey = 6;
                dirX = 1;
                return;
            }
            case KEY_NUM7: {
                pressedKey = 7;
                dirX = -1;
                dirY = 1;
                return;
            }
            case KEY_NUM8: {
                pressedKey = 8;
                dirY = 1;
                return;
            }
            case KEY_NUM9: {
                pressedKey = 9;
                dirX = 1;
                dirY = 1;
                return;
            }
            case KEY_STAR: {
                pressedKey = 42;
                return;
            }
            case KEY_POUND:
                pressedKey = 35;
        }
    }

    /**
     * Any release clears every field, even if another key is still held.
     */
    public void keyReleased(int key) {
        dirX = 0;
        dirY = 0;
        pressedKey = 0;
        actionKey = 0;
    }

    /**
     * Example: a 100-pixel-wide image on a 128-pixel screen is drawn at x = (128 - 100) >> 1 = 14.
     */
    public void drawCentered(Image image) {
        drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1);
    }

    /**
     * Clips to the destination rectangle and offsets the whole image so that (sx, sy) lands at
     * (dx, dy). Only regions starting past the right or bottom edge are skipped, and the clip is
     * not limited to the play view.
     */
    public void drawImageRegion(Image image, int sx, int sy, int w, int h, int dx, int dy) {
        if (dx >= screenWidth || dy >= screenHeight) {
            return;
        }
        graphics.setClip(dx, dy, w, h);
        graphics.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same placement as drawImageRegion but on any Graphics, which lets text be drawn into the
     * scroll buffer.
     */
    public void drawImageInClip(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each frame is six signed bytes: x offset, y offset, width, height, and source x and y stored
     * minus 128. A zero width marks an empty frame.
     */
    public void drawSpriteFrame(Image image, int sx, int sy, int frame, byte[] data) {
        int n = frame * 6;
        int n2 = data[n++];
        int n3 = data[n++];
        int n4;
        if ((n4 = data[n++]) == 0) {
            return;
        }
        int n5 = data[n++];
        int b = 0;
        // a negative width or height marks a mirrored frame
        if (n4 < 0) {
            n4 *= -1;
            b = 1;
        }
        if (n5 < 0) {
            n5 *= -1;
            b |= 2;
        }
        // Adding 128 maps the stored bytes to source positions 0 to 255. The destination is the
        // world position plus the frame offset minus the camera.
        drawImageClipped(image, data[n++] + 128, data[n] + 128, n4, n5, sx + n2 - cameraX, sy + n3 - cameraY, b);
    }

    /**
     * Each frame is made of count parts of six bytes each, laid out like the entries
     * drawSpriteFrame reads. A zero-width part ends the frame early. Only a negative height flips
     * a part here, and it flips it vertically.
     */
    public void drawFrameSequence(Image image, int sx, int sy, int frame, byte[] data, int viewW, int count) {
        int n;
        // The frame index times count times 6 gives the byte offset. For example, frame 3 with 4
        // parts starts at byte 72.
        if ((n = frame * (count * 6)) < data.length) {
            for (int i = 0; i < count; ++i) {
                int n2 = data[n++];
                int n3 = data[n++];
                int n4;
                if ((n4 = data[n++]) == 0) {
                    return;
                }
                byte b = 0;
                int n5;
                if ((n5 = data[n++]) < 0) {
                    b = 2;
                    n5 *= -1;
                }
                drawImageClipped(image, data[n++] + 128, data[n++] + 128, n4, n5, sx + n2 - cameraX, sy + n3 - cameraY, b);
            }
        } else {
            // frames past the end of the table are drawn horizontally mirrored
            int n6 = n - data.length;
            for (int j = 0; j < count; ++j) {
                int n7 = data[n6++];
                int n8 = data[n6++];
                int n9;
                if ((n9 = data[n6++]) == 0) {
                    return;
                }
                int n10;
                byte b2;
                if ((n10 = data[n6++]) < 0) {
                    b2 = 3;
                    n10 *= -1;
                } else {
                    b2 = 1;
                }
                // Mirroring measures a part's x from the right edge of a viewW-wide box. With
                // viewW 40, a part 10 wide at offset 5 lands at 40 - 10 - 5 = 25.
                drawImageClipped(image, data[n6++] + 128, data[n6++] + 128, n9, n10, sx + viewW - n9 - n7 - cameraX, sy + n8 - cameraY, b2);
            }
        }
    }

    /**
     * Transform 0 draws normally; 1 and 2 use DirectGraphics' FLIP_HORIZONTAL (8192) and
     * FLIP_VERTICAL (16384), and 3 uses ROTATE_180, which equals both flips together.
     */
    public void drawImageClipped(Image image, int sx, int sy, int w, int h, int dx, int dy, int transform) {
        if (dx > screenWidth || dx + w < 0 || dy > screenHeight || dy + h < 0) {
            return;
        }
        // The destination is clipped to the play view, so map sprites cannot overdraw the HUD
        // strip below it.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(dx, dy, w, h);
        switch (transform) {
            case 0: {
                graphics.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                // A horizontal flip moves the source region to x = imageWidth - sx - w. Placing
                // the image at dx + sx - imageWidth + w therefore puts the region's left edge at
                // dx. The vertical and 180-degree cases apply the same arithmetic to y.
                directGraphics.drawImage(image, dx + sx - image.getWidth() + w, dy - sy, Graphics.TOP | Graphics.LEFT, 8192);
                break;
            }
            case 2: {
                directGraphics.drawImage(image, dx - sx, dy + sy - image.getHeight() + h, Graphics.TOP | Graphics.LEFT, 16384);
                break;
            }
            case 3: {
                directGraphics.drawImage(image, dx + sx - image.getWidth() + w, dy + sy - image.getHeight() + h, Graphics.TOP | Graphics.LEFT, 180);
                break;
            }
        }
    }

    /**
     * Entity accessors index entityData in steps of four shorts: source x, source y, width,
     * height.
     */
    public int getEntityWidth(int index) {
        return entityData[(index << 2) + 2];
    }

    public int getEntityHeight(int index) {
        return entityData[(index << 2) + 3];
    }

    public void setEntityX(int index, int x) {
        entityData[(index << 2) + 0] = (short) x;
    }

    public void setEntityWidth(int index, int w) {
        entityData[(index << 2) + 2] = (short) w;
    }

    /**
     * Reads source x, source y, width and height for the given type. The frame selects a cell to
     * the right of the source x, one width per step.
     */
    public void drawSpriteFromTable(Image image, short[] table, int type, int frame, int x, int y, boolean checkBounds) {
        int n;
        short n2 = table[n = type << 2];
        short n3 = table[++n];
        short n4 = table[++n];
        short n5 = table[++n];
        if (x > screenWidth || x + n4 < 0 || y > screenHeight || y + n5 < 0) {
            return;
        }
        // Example: type 0 starts at source x 42 with width 4, so digit frame 3 is taken from x 42
        // + 3 * 4 = 54.
        int n6 = n2 + frame * n4;
        // With checkBounds the sprite is clipped to the play view, as for pickups; without it, to
        // the whole screen, as for HUD pieces.
        if (checkBounds) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
        } else {
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        graphics.clipRect(x, y, n4, n5);
        graphics.drawImage(image, x - n6, y - n3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null if the image cannot be read.
     */
    public Image loadImage(String path) {
        Image image = null;
        System.gc();
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
        }
        System.gc();
        return image;
    }

    public void initFlags() {
        clearColor = 0;
        pendingClear = true;
    }

    /**
     * Loads the frame tables that drawEntities needs for kinds 0, 1 and 2, so this must run before
     * the first level is drawn.
     */
    public void loadResources() {
        loadSounds();
        mapData = loadArchiveEntry(1);
        tileSetData = loadArchiveEntry(2);
        frameData = loadArchiveEntry(12);
        wolfFrames = loadArchiveEntry(10);
        humanFrames = loadArchiveEntry(6);
    }

    public void fillScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Applies the queued clear first and then the centered image, so the image is not wiped in the
     * same frame. The image reference is dropped after it has been drawn once.
     */
    public void paintFrame() {
        if (pendingClear) {
            pendingClear = false;
            fillScreen(clearColor);
        }
        if (pendingImage != null) {
            drawCentered(pendingImage);
            pendingImage = null;
            System.gc();
        }
        processGameRequests();
    }

    /**
     * Each flag is cleared before its drawing runs.
     */
    public void processGameRequests() {
        if (game.menuRedraw) {
            game.menuRedraw = false;
            renderMenu();
        }
        if (game.gameRedraw) {
            game.gameRedraw = false;
            drawGame();
        }
    }

    public void loadSpriteImages() {
        System.gc();
        seleneImage = loadImage("/Selene.png");
        wolfImage = loadImage("/Lobo.png");
        humanImage = loadImage("/Humano.png");
        System.gc();
    }

    /**
     * Wolf and human images are reloaded only when loadEnemyAssets or releaseAllImages has nulled
     * them. tileIndexData must be loaded before loadLevelTiles, which needs it.
     */
    public void loadLevelAssets() {
        if (wolfImage == null) {
            wolfImage = loadImage("/Lobo.png");
        }
        if (humanImage == null) {
            humanImage = loadImage("/Humano.png");
        }
        switch (game.levelNumber) {
            case 1: {
                gateData = loadArchiveEntry(3);
                gateImage = loadImage("/Compuerta.png");
                break;
            }
            case 2: {
                gateData = loadArchiveEntry(11);
                gateImage = loadImage("/Salpicar.png");
                splashData = loadArchiveEntry(0);
                break;
            }
            default: {
                gateImage = null;
                break;
            }
        }
        // Level numbers 0 to 3 map to archive entries 16 to 19, the last ones in archiveSizes.
        tileIndexData = loadArchiveEntry(16 + game.levelNumber);
        // Starting both HUD counters at 0 makes them count up to the real values over the first
        // frames of the level.
        displayedHealth = (displayedValue = 0);
        hudDirty = true;
        loadLevelTiles();
    }

    /**
     * buildTileImage indexes a three-entry height table by level number, so this only works for
     * levels 0 to 2. setMapSize must run before setMap, because setMap fills the tile cache it
     * allocates.
     */
    public void loadLevelTiles() {
        panelImage = loadImage("/Panel.png");
        hudDirty = true;
        tileSheet = buildTileImage(loadImage("/Tiles.png"), 16, tileIndexData);
        game.tileFlags = loadArchiveEntry(13 + game.levelNumber);
        System.gc();
        // Subtracting 32 leaves room for the 22-pixel offset used in drawGame and the 10-pixel
        // bottom strip.
        setMapSize(screenWidth, screenHeight - 32);
        setMap(game.levelMap, game.mapWidthTiles, game.mapHeightTiles, 16);
    }

    public void releaseLevelTiles() {
        panelImage = null;
        tileSheet = null;
        releaseTileBuffers();
    }

    public void releaseStageImages() {
        System.gc();
        splashData = null;
        gateImage = null;
        tileSheet = null;
        enemyFrames = null;
        enemyImage = null;
        releaseTileBuffers();
        System.gc();
    }

    public void releaseAllImages() {
        System.gc();
        seleneImage = (wolfImage = (humanImage = (tileSheet = (gateImage = (enemyImage = null)))));
        enemyFrames = null;
        releaseTileBuffers();
        System.gc();
    }

    /**
     * Frees the tile buffers and the wolf and human images before loading the enemy assets.
     * setMapData then rebuilds the buffers at the current view size with an invalidated cache;
     * nothing is redrawn until the next camera update.
     */
    public void loadEnemyAssets() {
        releaseTileBuffers();
        System.gc();
        wolfImage = (humanImage = null);
        enemyFrames = loadArchiveEntry(4);
        enemyImage = loadImage("/Enemigo.png");
        setMapData(game.levelMap);
    }

    /**
     * Draws one game frame: camera update, map, pickups, three entity groups, level overlays, an
     * optional boss bar, and a HUD that is redrawn only when its values changed.
     */
    public void drawGame() {
        // The camera looks ahead of the player by a fifth of the screen width on the side given by
        // facing. For example, with playerX 100, facing 1 and width 128, the target x is 100 + 20
        // + 25 = 145.
        int n = game.playerX + 20 + ((game.facing != 1) ? (-(screenWidth / 5)) : (screenWidth / 5));
        int n2 = game.playerY + 15;
        if (game.playerState == 1) {
            n2 -= screenHeight >> 3;
        } else if (game.playerState == 2) {
            n2 += screenHeight >> 3;
        } else if (game.playerState == 6) {
            n2 += screenHeight >> 3;
        }
        centerCameraOn(n, n2);
        // The play view is drawn 22 pixels lower than the screen top, leaving the strip above it
        // for the lines drawn in the HUD section.
        graphics.translate(0, 22);
        drawMap(graphics);
        // Pickup positions are stored in 8-pixel units, so they are shifted by 3 to get world
        // pixels, and element 2 is the frame.
        for (int i = 0; i < game.pickupCount; ++i) {
            drawSpriteFromTable(panelImage, entityData, 1, game.pickups[game.pickupIndices[i]][2], (game.pickups[game.pickupIndices[i]][0] << 3) - cameraX, (game.pickups[game.pickupIndices[i]][1] << 3) - cameraY, true);
        }
        drawEntities(game.hazards, game.hazardIndices, game.hazardCount);
        drawEntities(game.monsterSlots, game.monsterIndices, game.monsterCount);
        drawEntities(game.sprites, game.spriteSlots, game.spriteCount);
        switch (game.levelNumber) {
            case 1: {
                // Level 1 overlays sit at fixed world positions. The second one advances a frame
                // every 16 ticks of triggerTimer, and the third moves 32 pixels left when the gate
                // is open.
                drawSpriteFrame(gateImage, 2128, 424, 2, gateData);
                drawSpriteFrame(gateImage, 2128, 426, 3 + (game.triggerTimer >> 4), gateData);
                drawSpriteFrame(gateImage, 3248 - (game.gateOpen ? 32 : 0), 459, 0, gateData);
                drawSpriteFrame(gateImage, 3248, 459, 1, gateData);
                break;
            }
            case 2: {
                // Level 2 redraws the water strips over the player, over enemies in the water and
                // over the boss, so these appear partly submerged.
                if (game.playerSplash != -1) {
                    drawMapTiles(game.playerX, game.playerY, 40, 40);
                }
                for (int j = 0; j < game.hazardCount; ++j) {
                    JumperEnemy jumperEnemy = game.hazards[game.hazardIndices[j]];
                    if (jumperEnemy.splashSprite == -1) {
                        int n4 = jumperEnemy.posX >> 3;
                        // skip enemies that are above the water line
                        if (jumperEnemy.posY + 16 <= splashData[n4 + n4] << 3) {
                            continue;
                        }
                    }
                    drawMapTiles(jumperEnemy.posX, jumperEnemy.posY, 40, 40);
                }
                if (game.bossIndex != -1) {
                    drawMapTiles(game.sprites[game.bossIndex].posX, game.sprites[game.bossIndex].posY, 80, 60);
                    break;
                }
                break;
            }
        }
        if (game.bossArena) {
            // The value game.scaleValue returns for bossHealth, 100 and a quarter of the screen
            // width is doubled. The result is the width of a 2-pixel bar centred at y 8 of the
            // play view.
            n2 = game.scaleValue(game.bossHealth, 100, screenWidth >> 2);
            n = n2 + n2;
            graphics.setColor(65280);
            graphics.setClip((screenWidth >> 1) - (n >> 1), 8, n, 2);
            graphics.fillRect((screenWidth >> 1) - (n >> 1), 8, n, 2);
        }
        // Undoes the earlier translate, so the HUD below uses plain screen coordinates.
        graphics.translate(0, -22);
        drawSpriteFromTable(panelImage, entityData, 3, 0, 0, screenHeight - getEntityHeight(3) - getEntityHeight(5), false);
        drawSpriteFromTable(panelImage, entityData, 4, 0, screenWidth - getEntityWidth(4), screenHeight - getEntityHeight(4) - getEntityHeight(5), false);
        // Each counter moves by one step per frame and marks the HUD dirty, so the HUD keeps
        // redrawing until both counters reach their targets.
        if (game.ammo != displayedValue) {
            displayedValue += ((displayedValue > game.ammo) ? -1 : 1);
            hudDirty = true;
        }
        if (game.health != displayedHealth) {
            displayedHealth += ((displayedHealth > game.health) ? -1 : 1);
            hudDirty = true;
        }
        if (!hudDirty) {
            return;
        }
        hudDirty = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(10223616);
        graphics.drawLine(0, 20, 128, 20);
        graphics.setColor(4325376);
        graphics.drawLine(0, 21, 128, 21);
        graphics.setColor(7012352);
        graphics.fillRect(0, screenHeight - getEntityHeight(5), 128, 10);
        drawSpriteFromTable(panelImage, entityData, 5, 0, 34, screenHeight - 10, false);
        drawSpriteFromTable(panelImage, entityData, 6, 0, 112, screenHeight - 13, false);
        int n3;
        // The health bar grows outward from a centre column. If scaleValue gives 10, panel entry 2
        // starts at source x 28 - 10 = 18 with width 21, and it is drawn at screenWidth - 75.
        setEntityX(2, 28 - (n3 = game.scaleValue(displayedHealth, 30, 28)));
        setEntityWidth(2, n3 + n3 + 1);
        drawSpriteFromTable(panelImage, entityData, 2, 0, screenWidth - 65 - n3, screenHeight - 7, false);
        // Shows the hundreds, tens and units of the ammo counter, four pixels apart.
        drawSpriteFromTable(panelImage, entityData, 0, displayedValue / 100 % 10, screenWidth - 30, screenHeight - 10, false);
        drawSpriteFromTable(panelImage, entityData, 0, displayedValue / 10 % 10, screenWidth - 26, screenHeight - 10, false);
        drawSpriteFromTable(panelImage, entityData, 0, displayedValue % 10, screenWidth - 22, screenHeight - 10, false);
    }

    /**
     * Draws 8-pixel-wide strips of gateImage over the tile columns covering the given world box.
     * The rows are limited to those strictly inside the water band of the first column, using
     * splashData's two bytes per column: top and bottom row. Only usable while splashData and
     * gateImage are loaded.
     */
    public void drawMapTiles(int sx, int sy, int w, int h) {
        int n = sx + w >> 3;
        int n2 = sy + h >> 3;
        int n3 = sx >> 3;
        int n4;
        if ((n4 = sy >> 3) <= splashData[n3 + n3]) {
            n4 = splashData[n3 + n3] + 1;
        }
        if (n2 >= splashData[n3 + n3 + 1]) {
            n2 = splashData[n3 + n3 + 1] - 1;
        }
        // Example: sx 100 and w 40 cover columns 12 to 17, so 17 - 12 + 1 = 6 strips are drawn.
        int n5 = n - (n3 - 1);
        int n6 = n2 - (n4 - 1);
        int n7 = (n3 << 3) - cameraX;
        int n8 = (n4 << 3) - cameraY;
        for (int i = 0; i < n5; ++i) {
            drawImageClipped(gateImage, 0, 0, 8, n6 << 3, n7 + (i << 3), n8, 0);
        }
    }

    /**
     * Draws the listed slots of an entity array. Each slot's kind picks the image and frame table,
     * and kinds outside 0 to 4 are not drawn.
     */
    public void drawEntities(PathMover[] pathMovers, int[] array, int n) {
        for (int i = 0; i < n; ++i) {
            int n2;
            // The frame to draw is the sum of a base frame, a facing shift and an animation
            // offset.
            int n3 = pathMovers[n2 = array[i]].baseFrame + pathMovers[n2].facingShift + pathMovers[n2].offset;
            switch (pathMovers[n2].kind) {
                case 0: {
                    drawFrameSequence(seleneImage, pathMovers[n2].posX, pathMovers[n2].posY, n3, frameData, 40, 4);
                    break;
                }
                case 1: {
                    drawFrameSequence(wolfImage, pathMovers[n2].posX, pathMovers[n2].posY, n3, wolfFrames, 40, 4);
                    break;
                }
                case 2: {
                    // Kind 2 is cast to PatrolEnemy only to read hidden; a hidden patroller is
                    // skipped.
                    if (!((PatrolEnemy) pathMovers[n2]).hidden) {
                        drawFrameSequence(humanImage, pathMovers[n2].posX, pathMovers[n2].posY, n3, humanFrames, 40, 4);
                    }
                    break;
                }
                case 3: {
                    drawSpriteFrame(gateImage, pathMovers[n2].posX, pathMovers[n2].posY, n3, gateData);
                    break;
                }
                case 4: {
                    // Kind 4 mirrors within an 80-pixel box instead of 40.
                    drawFrameSequence(enemyImage, pathMovers[n2].posX, pathMovers[n2].posY, n3, enemyFrames, 80, 4);
                    break;
                }
            }
        }
    }

    public void loadMenuAssets() {
        System.gc();
        glyphWidths = loadArchiveEntry(5);
        fontImage = loadImage("/Font.png");
        menuImage = loadImage("/Menu.png");
        textTable = game.loadLevelData("/Textos.tex");
    }

    /**
     * Sets a 10 by 10 glyph cell with one pixel between characters and no gap between lines. With
     * a 128-pixel screen, contentBottom is 128 - 15 - 32 = 81 pixels of content height.
     */
    public void beginScreen(int screen) {
        setGlyphSheet(fontImage, 0, 0, 10, 10, glyphWidths);
        setSpacing(1, 0);
        contentTop = 32;
        contentBottom = screenHeight - 12 - 3 - contentTop;
        showScreen(screen);
    }

    public void releaseMenuAssets() {
        System.gc();
        textTable = null;
        glyphWidths = null;
        fontImage = (menuImage = null);
        System.gc();
        releaseScrollBuffer();
        releaseGlyphs();
        clearMenu();
        System.gc();
    }

    /**
     * Records the previous screen and rebuilds the item list for the new one. Screens 0 and 1 are
     * menus or static text, 6 and 7 scroll long texts, and 8 and 9 end the game with a timed
     * message.
     */
    public void showScreen(int screen) {
        previousState = screenState;
        screenState = screen;
        switch (screen) {
            case 0: {
                resetMenu();
                if (game.introDone) {
                    // The action 1 item is offered only once selectedLevel is not 0.
                    if (game.selectedLevel != 0) {
                        addMenuTextItem(0, new String(textTable[1][0]), 1);
                    }
                    addMenuTextItem(0, new String(textTable[0][0]), 0);
                    // The option items start on the values stored in game, so difficulty, musicOn
                    // and soundOn must be valid indices into their string arrays.
                    addMenuEntry(0, new String[]{new String(textTable[12][0]), new String(textTable[12][1]), new String(textTable[12][2])}, 20, game.difficulty);
                    addMenuEntry(0, new String[]{new String(textTable[2][0]), new String(textTable[2][1])}, 10, game.musicOn);
                    addMenuEntry(0, new String[]{new String(textTable[3][0]), new String(textTable[3][1])}, 11, game.soundOn);
                    addMenuTextItem(0, new String(textTable[4][0]), 6);
                    addMenuTextItem(0, new String(textTable[5][0]), 7);
                    addMenuTextItem(0, new String(textTable[7][0]), 9);
                } else {
                    addMenuTextItem(0, new String(textTable[1][0]), 1);
                    addMenuEntry(0, new String[]{new String(textTable[2][0]), new String(textTable[2][1])}, 10, game.musicOn);
                    addMenuEntry(0, new String[]{new String(textTable[3][0]), new String(textTable[3][1])}, 11, game.soundOn);
                    addMenuTextItem(0, new String(textTable[4][0]), 6);
                    addMenuTextItem(0, new String(textTable[6][0]), 8);
                    addMenuTextItem(0, new String(textTable[7][0]), 9);
                }
                beginSelection();
                // Centers the menu block by its widest item. On a 128-pixel screen with an
                // 80-pixel widest item, x is 24 and the width is 80.
                int n = screenWidth - measureMaxWidth(menuText) >> 1;
                setTextLayout(n, contentTop, screenWidth - (n + n), contentBottom);
                break;
            }
            case 1: {
                resetMenu();
                addMenuTextItem(2, new String(textTable[9][0]));
                addMenuTextItem(2, " ");
                addMenuTextItem(2, new String(textTable[9][game.levelNumber + 1]));
                addMenuTextItem(2, " ");
                // Items of type 2 are drawn centered, because drawTextLine uses the item type as
                // its alignment flags.
                addWrappedText(2, new String(textTable[13][game.levelNumber]), glyphWidths, charSpacing, screenWidth);
                enableTextMode();
                setTextLayout(0, contentTop, screenWidth, contentBottom);
                break;
            }
            case 6: {
                // The layout must be set before wrapping, because wrapping uses textWidth. It also
                // puts the text offset at 0, so text lands at the origin of the scroll buffer.
                setTextLayout(0, 0, screenWidth, contentBottom);
                resetMenu();
                for (int n2 = 0; n2 < textTable[10].length; ++n2) {
                    addWrappedText(0, new String(textTable[10][n2]), glyphWidths, charSpacing, textWidth);
                }
                enableListMode();
                break;
            }
            case 7: {
                setTextLayout(0, 0, screenWidth, contentBottom);
                resetMenu();
                for (int n3 = 0; n3 < textTable[11].length; ++n3) {
                    addWrappedText(0, new String(textTable[11][n3]), glyphWidths, charSpacing, textWidth);
                }
                enableListMode();
                break;
            }
            case 8: {
                // Screens 8 and 9 differ only in the message, the timer length and whether credits
                // follow.
                game.creditsNext = false;
                game.endGame();
                resetMenu();
                addMenuTextItem(2, new String(textTable[8][0]));
                enableTextMode();
                setTextLayout(0, contentTop, screenWidth, contentBottom);
                game.messageTimer = 50;
                break;
            }
            case 9: {
                game.creditsNext = true;
                game.endGame();
                resetMenu();
                addMenuTextItem(2, new String(textTable[14][0]));
                enableTextMode();
                setTextLayout(0, contentTop, screenWidth, contentBottom);
                game.messageTimer = 60;
                break;
            }
        }
    }

    /**
     * menuDirty stays set until resetMenu, so a shown screen is redrawn on every request.
     */
    public void renderMenu() {
        if (!menuDirty) {
            return;
        }
        // While scrolling past the first line, the background is not repainted; only the scroll
        // window is drawn over the previous frame.
        if (menuMode != 2 || (scrolling && scrollLineIndex == 0)) {
            fillScreen(7077888);
            // Draws the top 32 rows of menuImage as a header, then its rows 18 to 31 flipped
            // vertically just below the content area as a footer.
            drawImageRegion(menuImage, 0, 0, menuImage.getWidth(), 32, screenWidth - menuImage.getWidth() >> 1, 0);
            drawImageFlippedV(menuImage, 0, 18, menuImage.getWidth(), 14, screenWidth - menuImage.getWidth() >> 1, contentTop + contentBottom);
        }
        if (menuMode != 2) {
            drawMenuItems(menuText, menuItemData);
        }
        if (menuMode == 2) {
            // A scrollSpeed of -1 pauses scrolling, 1 moves three pixels per frame, and any other
            // value moves one.
            if (game.scrollSpeed != -1) {
                advanceScroll();
                if (game.scrollSpeed == 1) {
                    advanceScroll();
                    advanceScroll();
                }
                drawScroll(graphics, 0, contentTop);
            }
            // When the scroll ends, or input stops it, the buffer is freed and the main menu
            // returns.
            if (!scrolling) {
                releaseScrollBuffer();
                System.gc();
                showScreen(0);
            }
        }
    }

    /**
     * As with a vertical flip in drawImageClipped, the image is placed at dy + sy - imageHeight +
     * h so that the flipped source rows start at dy.
     */
    public void drawImageFlippedV(Image image, int sx, int sy, int w, int h, int dx, int dy) {
        graphics.setClip(dx, dy, w, h);
        directGraphics.drawImage(image, dx - sx, dy + sy - image.getHeight() + h, Graphics.TOP | Graphics.LEFT, 16384);
    }

    public void resetMenu() {
        menuDirty = (repaintNeeded = false);
        menuText = null;
        menuItemData = null;
        selectionIndex = 0;
    }

    public void clearMenu() {
        resetMenu();
    }

    public void addMenuTextItem(int itemType, String text) {
        addMenuEntry(itemType, new String[]{text}, 0, 0);
    }

    public void addMenuTextItem(int itemType, String text, int action) {
        addMenuEntry(itemType, new String[]{text}, action, 0);
    }

    /**
     * Grows both arrays by one on each call, copying the existing row references. childIndex is
     * the alternative shown first.
     */
    public void addMenuEntry(int itemType, String[] lines, int action, int childIndex) {
        int n = (menuItemData != null) ? menuItemData.length : 0;
        String[][] array = new String[n + 1][];
        int[][] array2 = new int[n + 1][];
        int i;
        for (i = 0; i < n; ++i) {
            array2[i] = menuItemData[i];
            array[i] = menuText[i];
        }
        array[i] = lines;
        array2[i] = new int[]{itemType, action, childIndex};
        menuText = array;
        menuItemData = array2;
    }

    /**
     * Splits text into lines no wider than maxW. Any byte below 48 counts as glyph 10 and is a
     * possible break point, and the break character itself is dropped.
     */
    public void addWrappedText(int itemType, String text, byte[] glyphIndex, int gap, int maxW) {
        int n = 0;
        int n2 = 0;
        byte[] bytes = text.getBytes();
        while (n2 < bytes.length) {
            int n3 = n;
            int n5;
            // remember the last space that still fits into the line width
            for (int n4 = 0; n4 < maxW; n4 += glyphIndex[n5 * 6 + 2] + gap) {
                if (n3 == bytes.length) {
                    n2 = n3;
                    break;
                }
                // A break byte records the position just before it as the latest line end and is
                // measured with glyph 10's width.
                if ((n5 = bytes[n3++] - 48) < 0) {
                    n2 = n3 - 1;
                    n5 = 10;
                }
            }
            // If no break fits before maxW, the line runs on to the next break byte, so a long
            // word overruns rather than splitting.
            if (n2 - n < 1) {
                while (n3 < bytes.length && bytes[n3] >= 48) {
                    ++n3;
                }
                n2 = n3;
            }
            addMenuEntry(itemType, new String[]{text.substring(n, n2)}, 0, 0);
            // Example: with every glyph advancing 6 pixels and maxW 20, "ab cd" gives "ab", since
            // the space is seen at 12 pixels and "c" pushes past 20, and then "cd".
            n = n2 + 1;
        }
    }

    public void enableTextMode() {
        menuDirty = (repaintNeeded = true);
        menuMode = 1;
    }

    /**
     * Sizes the scroll buffer from the current text box, so setTextLayout has to come first.
     */
    public void enableListMode() {
        initScrollBuffer(textWidth, textHeight, fontCellHeight, 7077888);
        startScroll(menuText);
        menuDirty = (repaintNeeded = true);
        menuMode = 2;
    }

    public void beginSelection() {
        startSelection(0);
    }

    public void startSelection(int childIndex) {
        selectionIndex = childIndex;
        menuDirty = (repaintNeeded = true);
        menuMode = 3;
    }

    /**
     * Key -1 moves the selection up and key 1 moves it down, both bounded by the list. Confirming
     * cycles the selected item's alternative, records its action and returns true.
     */
    public boolean handleMenuInput(int key, boolean ok) {
        if (menuMode == 3) {
            if (key == -1 && selectionIndex > 0) {
                --selectionIndex;
                repaintNeeded = true;
            } else if (key == 1 && selectionIndex < menuItemData.length - 1) {
                ++selectionIndex;
                repaintNeeded = true;
            }
            if (ok) {
                int[] array;
                // Advances the alternative index and wraps at the item's string count. An item
                // with one string goes 0 to 1 and back to 0, while a two-choice toggle flips
                // between 0 and 1.
                if (++(array = menuItemData[selectionIndex])[2] == menuText[selectionIndex].length) {
                    array[2] = 0;
                }
                pendingAction = menuItemData[selectionIndex][1];
                repaintNeeded = true;
                return true;
            }
        }
        // In scroll mode, confirming stops the scroll early; renderMenu then returns to the main
        // menu.
        if (menuMode == 2 && ok) {
            scrolling = false;
        }
        return false;
    }

    /**
     * Read after handleMenuInput, it already holds the newly chosen alternative.
     */
    public int getSelectedValue() {
        return menuItemData[selectionIndex][2];
    }

    /**
     * Carries out the action stored by handleMenuInput. The option actions copy the chosen index
     * into game settings, and actions 6 and 7 replace the menu with a scrolling text.
     */
    public void applyMenuAction() {
        switch (pendingAction) {
            case 0: {
                // a new game starts from the first level, then continues like "continue"
                game.selectedLevel = (game.levelNumber = 0);
            }
            case 1: {
                game.menuPhase = 1;
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                clearMenu();
                showScreen(6);
                return;
            }
            case 7: {
                clearMenu();
                showScreen(7);
                return;
            }
            case 8: {
                showScreen(8);
                return;
            }
            case 9: {
                game.exitRequested = 1;
                return;
            }
            case 10: {
                // The chosen index becomes musicOn; a nonzero index starts event 0 and zero stops
                // playback.
                if ((game.musicOn = getSelectedValue()) != 0) {
                    playEvent(0);
                    return;
                }
                stopAudio();
                return;
            }
            case 11: {
                game.soundOn = getSelectedValue();
                return;
            }
            case 20: {
                // Falls through into default, which only returns.
                game.difficulty = getSelectedValue();
            }
            default: {
                return;
            }
        }
    }

    /**
     * The image is one line taller than the visible area; the hidden bottom line is where each new
     * text line is drawn before it scrolls into view.
     */
    public void initScrollBuffer(int width, int height, int lineHeight, int bg) {
        scrollWidth = width;
        scrollHeight = height;
        this.lineHeight = lineHeight;
        scrollOffset = lineHeight;
        scrollBgColor = bg;
        scrollImage = Image.createImage(width, height + lineHeight);
        (scrollGraphics = scrollImage.getGraphics()).setColor(bg);
        scrollGraphics.setClip(0, 0, width, height + lineHeight);
        scrollGraphics.fillRect(0, 0, width, height + lineHeight);
    }

    public void releaseScrollBuffer() {
        scrollImage = null;
        scrollGraphics = null;
        scrollText = null;
    }

    public void startScroll(String[][] text) {
        scrollLineIndex = 0;
        scrollText = text;
        // One more than the visible line count, so the text scrolls fully out of view before
        // scrolling stops. With a height of 81 and 10-pixel lines, that is 9 blank lines.
        scrollRemaining = scrollHeight / lineHeight + 1;
        scrolling = true;
    }

    /**
     * Moves the text one pixel per call. After a full line, the buffer is drawn onto itself one
     * line higher, the bottom line is cleared, and the next centered text line is drawn there.
     */
    public boolean advanceScroll() {
        if (!scrolling) {
            return false;
        }
        if (++scrollOffset >= lineHeight) {
            scrollOffset = 0;
            scrollGraphics.setClip(0, 0, scrollWidth, scrollHeight + lineHeight);
            scrollGraphics.drawImage(scrollImage, 0, -lineHeight, Graphics.TOP | Graphics.LEFT);
            scrollGraphics.setColor(scrollBgColor);
            scrollGraphics.fillRect(0, scrollHeight, scrollWidth, lineHeight);
            if (scrollLineIndex < scrollText.length) {
                drawTextAt(scrollGraphics, scrollText[scrollLineIndex++][0], 0, scrollHeight, 2);
            } else if (--scrollRemaining < 0) {
                scrolling = false;
            }
        }
        return scrolling;
    }

    public void drawScroll(Graphics g, int x, int y) {
        if (scrolling) {
            g.setClip(x, y, scrollWidth, scrollHeight);
            // Shows the visible window with the buffer shifted up by scrollOffset pixels, giving
            // smooth movement between whole-line shifts.
            g.drawImage(scrollImage, x, y - scrollOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setTextLayout(int x, int y, int w, int h) {
        textOffsetX = x;
        textOffsetY = y;
        textWidth = w;
        textHeight = h;
        cursorX = 0;
        cursorY = 0;
    }

    public void releaseGlyphs() {
        glyphSheet = null;
        glyphMetrics = null;
    }

    /**
     * Resets character spacing and line gap to 1, so setSpacing has to be called afterwards to
     * change them.
     */
    public void setGlyphSheet(Image image, int x, int y, int cellW, int cellH, byte[] metrics) {
        glyphSheet = image;
        fontSourceX = x;
        fontSourceY = y;
        fontCellWidth = cellW;
        fontCellHeight = cellH;
        glyphMetrics = metrics;
        cursorX = 0;
        cursorY = 0;
        lineGap = (charSpacing = 1);
    }

    public void setSpacing(int charSpacing, int lineGap) {
        this.charSpacing = charSpacing;
        this.lineGap = lineGap;
    }

    /**
     * Adds each glyph's width plus spacing, then removes the trailing spacing. Widths 4 and 5 with
     * spacing 1 give 10. An empty string gives -charSpacing.
     */
    public int measureText(byte[] bytes) {
        int n = 0;
        for (int i = 0; i < bytes.length; ++i) {
            int n2;
            if ((n2 = bytes[i] - 48) < 0) {
                n2 = 10;
            }
            n += glyphMetrics[n2 * 6 + 2] + charSpacing;
        }
        return n - charSpacing;
    }

    public int measureMaxWidth(String[][] strings) {
        int n = 0;
        for (int i = 0; i < strings.length; ++i) {
            int n2;
            if (n < (n2 = measureText(strings[i][0].getBytes()))) {
                n = n2;
            }
        }
        return n;
    }

    public void drawTextLine(String text, int alignment) {
        cursorX = 0;
        drawTextAt(graphics, text, cursorX, cursorY, alignment);
    }

    /**
     * Horizontal alignment bit 2 centers and bit 1 right-aligns within textWidth; bit 8 centers
     * vertically and bit 4 bottom-aligns within textHeight. Afterwards cursorX is the end of the
     * text and cursorY moves down one line.
     */
    public void drawTextAt(Graphics g, String text, int x, int y, int alignment) {
        byte[] bytes = text.getBytes();
        if ((alignment & 0x2) != 0x0) {
            x += textWidth - measureText(bytes) >> 1;
        } else if ((alignment & 0x1) != 0x0) {
            x += textWidth - measureText(bytes);
        }
        if ((alignment & 0x8) != 0x0) {
            y += textHeight - fontCellHeight >> 1;
        } else if ((alignment & 0x4) != 0x0) {
            y += textHeight - fontCellHeight;
        }
        for (int i = 0; i < bytes.length; ++i) {
            int n;
            if ((n = bytes[i] - 48) < 0) {
                // Byte 62 of the metrics is glyph 10's width (10 * 6 + 2), so spaces and other low
                // bytes advance without drawing.
                x += glyphMetrics[62] + charSpacing;
            } else {
                int n2 = n * 6;
                int n3 = glyphMetrics[n2 + 4] + 128;
                int n4 = glyphMetrics[n2 + 5] + 128;
                drawImageInClip(g, glyphSheet, fontSourceX + n3, fontSourceY + n4, glyphMetrics[n2 + 2], glyphMetrics[n2 + 3], textOffsetX + x + glyphMetrics[n2], textOffsetY + y + glyphMetrics[n2 + 1]);
                x += glyphMetrics[n2 + 2] + charSpacing;
            }
        }
        cursorX = x;
        cursorY += fontCellHeight + lineGap;
    }

    /**
     * Stacks the items from the top of the text box, each drawn with its current alternative and
     * its type as alignment. A "< " marker is added on the selected row in selection mode.
     */
    public void drawMenuItems(String[][] text, int[][] array) {
        // Centers the block vertically. With a text height of 81, five items, 10-pixel cells and
        // gap 0, the first line is at (81 - 50) >> 1 = 15.
        cursorY = textHeight - (fontCellHeight + lineGap) * array.length >> 1;
        int n = -1000;
        int n2 = 0;
        for (int i = 0; i < text.length; ++i) {
            if (menuMode == 3 && i == selectionIndex) {
                n = cursorX;
                n2 = cursorY;
            }
            drawTextLine(text[i][array[i][2]], array[i][0]);
        }
        if (n != -1000) {
            // A right alignment against -textWidth gives x = -width of "< ", so the marker ends
            // exactly at the left edge of the text box.
            drawTextAt(graphics, "< ", -textWidth, n2, 1);
        }
    }

    /**
     * Builds a compact tile sheet with 8-pixel tiles. Source tile i is copied to slot indices[i]
     * only when that slot number exceeds every earlier one, so for indices {0, 0, 1, 2} source
     * tiles 0, 2 and 3 go to slots 0, 1 and 2.
     */
    public Image buildTileImage(Image tiles, int tilesPerRow, byte[] indices) {
        int n = -1;
        Image image;
        // Sheet heights 48, 56 and 64 are chosen by level number, so levelNumber must be 0, 1 or
        // 2.
        Graphics graphics = (image = Image.createImage(128, new byte[]{48, 56, 64}[game.levelNumber])).getGraphics();
        graphics.setColor(3162176);
        graphics.setClip(0, 0, 128, 64);
        graphics.fillRect(0, 0, 128, 64);
        for (int i = 0; i < indices.length; ++i) {
            if ((indices[i] & 0xFF) > n) {
                n = (indices[i] & 0xFF);
                graphics.setClip(n % tilesPerRow << 3, n / tilesPerRow << 3, 8, 8);
                graphics.drawImage(tiles, (n % tilesPerRow << 3) - (i % tilesPerRow << 3), (n / tilesPerRow << 3) - (i / tilesPerRow << 3), Graphics.TOP | Graphics.LEFT);
            }
        }
        System.gc();
        return image;
    }

    /**
     * Allocates enough tiles to cover a view at any sub-tile scroll: one extra tile when the size
     * divides by 8, two otherwise. A 128 by 96 view gives 17 by 13 tiles and a 136 by 104 buffer.
     */
    public void setMapSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        viewTilesX = (width >> 3) + ((width % 8 == 0) ? 1 : 2);
        viewTilesY = (height >> 3) + ((height % 8 == 0) ? 1 : 2);
        tileCache = new short[viewTilesX * viewTilesY];
        mapBuffer = Image.createImage(viewTilesX << 3, viewTilesY << 3);
        mapBufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * Resets the camera tile and the ring offsets, invalidates every cache slot, then fills the
     * buffer for the top-left corner.
     */
    public void setMap(byte[] tiles, int tileWidth, int tileHeight, int tilesPerRow) {
        shakeOffset = 0;
        tileMap = tiles;
        mapWidth = tileWidth;
        mapHeight = tileHeight;
        this.tilesPerRow = tilesPerRow;
        tileY = (tileX = 0);
        offsetTileY = (offsetTileX = 0);
        for (int i = 0; i < tileCache.length; ++i) {
            tileCache[i] = -1;
        }
        redrawTileCache();
    }

    /**
     * Reallocates the buffers at the current view size without moving the camera. The next
     * updateCamera call redraws every slot.
     */
    public void setMapData(byte[] tiles) {
        setMapSize(viewWidth, viewHeight);
        tileMap = tiles;
        for (int i = 0; i < tileCache.length; ++i) {
            tileCache[i] = -1;
        }
    }

    /**
     * Clamps the target into the map; x stops one pixel earlier than y. If the target is more than
     * a view away, the camera jumps straight to it; otherwise it eases toward it.
     */
    public void updateCamera(int targetX, int targetY) {
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= (mapWidth << 3) - viewWidth) {
            targetX = (mapWidth << 3) - viewWidth - 1;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= (mapHeight << 3) - viewHeight) {
            targetY = (mapHeight << 3) - viewHeight;
        }
        // After clamping, these wrap loops only change the target when the map is smaller than the
        // view.
        for (; targetX < 0; targetX += mapWidth << 3) {
        }
        for (; targetY < 0; targetY += mapHeight << 3) {
        }
        for (; targetX >= mapWidth << 3; targetX -= mapWidth << 3) {
        }
        for (; targetY >= mapHeight << 3; targetY -= mapHeight << 3) {
        }
        if (cameraX - targetX < -viewWidth || cameraX - targetX > viewWidth) {
            cameraX = targetX;
        }
        if (cameraY - targetY < -viewHeight || cameraY - targetY > viewHeight) {
            cameraY = targetY;
        }
        // Each step moves a quarter of the remaining distance plus one, which never overshoots.
        // From 0 toward 40 the camera goes to 11, then 19, then 25.
        if (targetX > cameraX) {
            cameraX += (targetX - cameraX >> 2) + 1;
        }
        if (targetX < cameraX) {
            cameraX -= (cameraX - targetX >> 2) + 1;
        }
        if (targetY > cameraY) {
            cameraY += (targetY - cameraY >> 2) + 1;
        }
        if (targetY < cameraY) {
            cameraY -= (cameraY - targetY >> 2) + 1;
        }
        cameraX += shakeOffset;
        tileX = cameraX >> 3;
        tileY = cameraY >> 3;
        // The ring offsets tell redrawTileCache and drawMap which buffer slot holds the camera's
        // top-left tile.
        offsetTileX = tileX % viewTilesX;
        offsetTileY = tileY % viewTilesY;
        redrawTileCache();
    }

    public void setCameraTarget(int targetX, int targetY) {
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= (mapWidth << 3) - viewWidth) {
            targetX = (mapWidth << 3) - viewWidth - 1;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= (mapHeight << 3) - viewHeight) {
            targetY = (mapHeight << 3) - viewHeight;
        }
        updateCamera(targetX, targetY);
    }

    public void centerCameraOn(int targetX, int targetY) {
        // Converts a target meant as the view's centre into the top-left position that
        // setCameraTarget expects.
        setCameraTarget(targetX - (viewWidth >> 1), targetY - (viewHeight >> 1));
    }

    // the map buffer is a ring buffer; only tiles that changed are redrawn
    public void redrawTileCache() {
        int n = 0;
        // Buffer slots below offsetTileX hold the columns that wrapped past the right edge, so
        // slot 0 holds map column tileX + viewTilesX - offsetTileX. Rows use the same scheme.
        int i = tileX + (viewTilesX - offsetTileX);
        int n2;
        if ((n2 = tileY + (viewTilesY - offsetTileY)) < 0) {
            n2 += mapHeight;
        }
        if (n2 >= mapHeight) {
            n2 -= mapHeight;
        }
        if (i < 0) {
            i += mapWidth;
        }
        if (i >= mapWidth) {
            i -= mapWidth;
        }
        int j = 0;
        while (j < viewTilesY) {
            // At the row holding the camera's top row, the row index drops back by viewTilesY to
            // tileY.
            if (j == offsetTileY && (n2 -= viewTilesY) < 0) {
                n2 += mapHeight;
            }
            int k = 0;
            int n3 = offsetTileX;
            int n4 = 0;
            // Pass 0 fills slots 0 to offsetTileX - 1; then the column steps back by viewTilesX,
            // to tileX, and pass 1 fills the remaining slots.
            while (n4 < 2) {
                while (k < n3) {
                    // The map is stored in blocks 16 columns wide, found through
                    // game.tileIndex. The cache key keeps the tile id in the low byte and the
                    // low byte of column XOR row in the high byte, so a slot is redrawn when
                    // either its id or its map position changes.
                    short n5 = (short) ((i ^ n2) << 8 & 0xFF00 | (tileMap[game.tileIndex[n2 * (mapWidth >> 4) + (i >> 4)] + (i & 0xF)] & 0xFF));
                    if (tileCache[n++] != n5) {
                        tileCache[n - 1] = n5;
                        short n6 = (short) (tileIndexData[n5 & 0xFF] & 0xFF);
                        mapBufferGraphics.setClip(k << 3, j << 3, 8, 8);
                        mapBufferGraphics.drawImage(tileSheet, (k << 3) - (n6 % tilesPerRow << 3), (j << 3) - (n6 / tilesPerRow << 3), Graphics.TOP | Graphics.LEFT);
                        // On level 2, water rows strictly inside the column's band get a gateImage
                        // overlay. The row just below the band top shows gateImage's first eight
                        // rows, and deeper rows show its next eight.
                        if (game.levelNumber == 2 && n2 > splashData[i + i] && n2 < splashData[i + i + 1]) {
                            int n7 = (n2 - 1 == splashData[i + i]) ? 0 : 8;
                            mapBufferGraphics.drawImage(gateImage, k << 3, (j << 3) - n7, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if (++i >= mapWidth) {
                        i -= mapWidth;
                    }
                    ++k;
                }
                if (n4 != 0) {
                    ++n2;
                    if (n2 >= mapHeight) {
                        n2 -= mapHeight;
                    }
                } else {
                    if ((i -= viewTilesX) < 0) {
                        i += mapWidth;
                    }
                    n3 = viewTilesX;
                }
                ++n4;
            }
            ++j;
        }
    }

    /**
     * Unwraps the ring buffer with four clipped blits. With 17 buffer columns, offsetTileX 5 and
     * cameraX % 8 equal to 3, the left part spans 12 * 8 - 3 = 93 pixels, drawn with the buffer at
     * x -43. The buffer start then fills screen x 93 onward.
     */
    public void drawMap(Graphics g) {
        int n = cameraX % 8;
        int n2 = cameraY % 8;
        int n3 = (viewTilesX - offsetTileX << 3) - n;
        int n4 = (viewTilesY - offsetTileY << 3) - n2;
        int n5 = viewWidth - n3;
        int n6 = viewHeight - n4;
        int n7 = -(offsetTileX << 3) - n;
        int n8 = -(offsetTileY << 3) - n2;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(0, 0, n3, n4);
        g.drawImage(mapBuffer, n7, n8, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(n3, 0, n5, n4);
        g.drawImage(mapBuffer, n3, n8, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(0, n4, n3, n6);
        g.drawImage(mapBuffer, n7, n4, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, viewWidth, viewHeight);
        g.clipRect(n3, n4, n5, n6);
        g.drawImage(mapBuffer, n3, n4, Graphics.TOP | Graphics.LEFT);
    }

    public void releaseTileBuffers() {
        tileMap = null;
        tileCache = null;
        mapBufferGraphics = null;
        mapBuffer = null;
    }

    /**
     * Each entry of the sound resource becomes a Sound in format 1. Any failure leaves sounds
     * unset or only partly filled.
     */
    public void loadSounds() {
        try {
            byte[][] soundData = loadTextResource("/UnderWorld.sou");
            sounds = new Sound[soundData.length];
            for (int i = 0; i < sounds.length; ++i) {
                sounds[i] = new Sound(soundData[i], 1);
                sounds[i].init(soundData[i], 1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requests are ignored while musicOn is 0. The index goes through a nine-entry table to a
     * sound slot; for example, event 1 calls index 4, which plays slot 2. Any playing sound is
     * stopped first.
     */
    public void playSound(int index, int loops) {
        if (game.musicOn != 0) {
            byte b = new byte[]{0, 1, 1, 1, 2, 2, 3, 4, 5}[index];
            if (game.musicOn != 0) {
                stopSound();
                try {
                    sounds[b].play(loops);
                } catch (Exception ex) {
                }
                currentSound = b;
            }
        }
    }

    public void stopSound() {
        if (currentSound != -1) {
            try {
                sounds[currentSound].stop();
            } catch (Exception ex) {
            }
            currentSound = -1;
        }
    }

    /**
     * Vibration is gated by soundOn and runs at intensity 32 for the given duration.
     */
    public void vibrate(int duration) {
        if (game.soundOn != 0) {
            try {
                DeviceControl.startVibra(32, duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Event 0 plays slot 1 once with loop count 0, and event 1 plays slot 2 with loop count 1.
     * Other events do nothing.
     */
    public void playEvent(int event) {
        switch (event) {
            case 0: {
                playSound(1, 0);
                break;
            }
            case 1: {
                playSound(4, 1);
                break;
            }
        }
    }

    public void stopAudio() {
        stopSound();
    }

}
