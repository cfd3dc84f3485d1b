/*
 * Loads one tile map and its 8-pixel tileset from a resource, draws its tiles into an off-screen
 * buffer and answers per-tile solid checks. It also eases a camera toward a target centered on a
 * point, and keeps a depth-sorted linked list of up to 64 sprites that drawSprites paints in list
 * order. A pool of 48 actors is filled from per-column object entries as updateVisibleTiles scans
 * the view. loadObjData must fill the object table before spawnActor runs, and loadMap must
 * succeed before drawing, solid checks or spawning. unload drops the map, the actor pool and the
 * sprite arrays; all state is static, so only one map is live at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap {

    public static int startTileX;
    public static int startTileY;
    /**
     * One byte per tile, row-major with mapWidth per row; drawTile treats 255 as an empty cell
     * filled with the current color.
     */
    public static byte[] tileIds;
    /**
     * One bit per tile in the same row-major order, lowest bit first; sized (mapWidth * mapHeight
     * >> 3) + 1 bytes.
     */
    public static byte[] solidMask;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Map size in pixels (tiles times 8), used by centerCamera to keep the 128x112 view inside the
     * map.
     */
    private static int mapPixelH;
    private static int mapPixelW;
    public static Image tileImage;
    /**
     * Number of 8-pixel tiles across one row of tileImage, used to turn a tile id into a source
     * column and row.
     */
    public static int tilesPerRow;
    // cameraX/Y = smoothed pixel scroll position
    // viewX/Y = raw center-target pixel position
    public static int cameraX, cameraY, viewX, viewY;
    public static int objectCount;
    /**
     * Pairs of x, y per object type, stored in pixels as the file's tile values times 8;
     * objectTypes holds the matching type at the same index.
     */
    static short[] objectBounds;
    static byte[] objectTypes;
    private static int layerCount;
    public static byte[] layerHeaders;   // [2*i] = column, [2*i + 1] = entry count
    public static byte[][] layerData;    // per-column: triplets of [tileY, objType, flag]
    public static byte[] colorData;

    /**
     * 136x120 pixels, which is 17x15 tiles: one tile wider and taller than the 128x112 view.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int cacheTileX;
    public static int cacheTileY;
    public static int scrollX;
    public static int scrollY;
    public static int scratchIndex;       // scratch value for solid checks and camera steps
    public static boolean mapReady;
    // Tile cache state that Game's paint keeps: first visible tile, map index being drawn, cache
    // size in tiles, scroll direction (-1 none, 1 right or down, 0 left or up), the split of the
    // ring buffer, the shake offset, and the tiles under a sprite that may cover it.
    public static int firstTileX, firstTileY, tileCursor, columns, rows, scrollDirX, scrollDirY;
    public static int wrapW, wrapH;
    public static byte shakeOffset;
    public static int scanX, scanY, scanW, scanH;

    public static void unload() {
        tileIds = null;
        layerData = null;
        layerHeaders = null;
        colorData = null;
        solidMask = null;
        objectTypes = null;
        objectBounds = null;
        // Only the first images slot holding the tileset is handled; it is cleared only when
        // imageLoaded is false for it.
        int i = 0;
        for (; i < GameResources.spriteCount; i++)
            if (GameResources.images[i] == tileImage) {
                if (!GameResources.imageLoaded[i])
                    GameResources.images[i] = null;
                System.gc();
                break;
            }

        tileImage = null;
        // Assumes initActors has run, since all 48 entries are read; afterwards actors is null and
        // must be rebuilt before spawnActor.
        for (i = 0; i < 48; i++) {
            Actor actor = actors[i];
            actor.mainAnim = null;
            actor.legsAnim = null;
            actor.overlayAnim = null;
            actor.armsAnim = null;
        }

        actors = null;
        // Sprite arrays are dropped here too, so insertSprite cannot run again until they are set
        // up anew.
        backBuffer = null;
        spriteX = null;
        spriteY = null;
        spriteDepth = null;
        spriteImageIndex = null;
        spriteSrcX = null;
        spriteSrcY = null;
        spriteW = null;
        spriteH = null;
        spriteFlags = null;
        spriteNext = null;
        System.gc();
    }

    public static void loadMap(String mapName) {
        try {
            byte[] data = GameResources.readResource(mapName);
            // File layout from byte 1: tileset name, flag text, width, height, tiles, layer
            // headers, layer entries, object table, then the solid mask. Each string advances the
            // position by its length plus 2.
            String tilesetName = GameResources.readCString(data, 1);
            int flagOffset = 1 + (tilesetName.length() + 2);
            String flagText = GameResources.readCString(data, flagOffset);
            int pos = flagOffset + (flagText.length() + 2);
            byte flag = Byte.parseByte(flagText);
            // Reuse an already loaded images slot whose name and flag both match, so the same
            // tileset is not loaded twice; otherwise load it.
            int slot;
            {
                int index = 0;
                for (; index < GameResources.spriteCount; index++)
                    if (GameResources.spriteNames[index].compareTo(tilesetName) == 0 && GameResources.images[index] != null && GameResources.imageFlags[index] == flag)
                        break;

                if (index < GameResources.spriteCount)
                    slot = index;
                else
                    slot = GameResources.loadSprite(tilesetName, flag);
            }
            tileImage = GameResources.images[slot];
            tilesPerRow = tileImage.getWidth() / 8;
            // Width and height are single signed bytes, in tiles.
            mapWidth = data[pos++];
            mapHeight = data[pos++];
            mapPixelW = mapWidth << 3;
            mapPixelH = mapHeight << 3;
            tileIds = new byte[mapWidth * mapHeight];
            int n;
            for (n = 0; n < tileIds.length; n++)
                tileIds[n] = data[pos++];

            layerCount = data[pos++];
            layerHeaders = new byte[layerCount << 1];
            layerData = new byte[layerCount][];
            n = 0;
            while (n < layerCount << 1) {
                layerHeaders[n++] = data[pos++];
                layerHeaders[n++] = data[pos++];
            }

            for (n = 0; n < layerCount; n++) {
                // Each entry is two bytes in the file and three in memory. The third byte is a
                // spawned flag set here: 1 for type 14, else 0. Since only flag-0 entries ever
                // spawn, type-14 entries never spawn from scrolling; their position is kept in
                // startTileX/startTileY instead.
                layerData[n] = new byte[layerHeaders[(n << 1) + 1] * 3];
                int k = 0;
                while (k < layerHeaders[(n << 1) + 1] * 3) {
                    layerData[n][k++] = data[pos++];
                    layerData[n][k++] = data[pos++];
                    // data[pos - 1] is the type byte just copied and data[pos - 2] its row, so the
                    // start tile takes the column from the header and the row from the entry.
                    if (data[pos - 1] == 14) {
                        layerData[n][k++] = 1;
                        startTileX = layerHeaders[n << 1];
                        startTileY = data[pos - 2];
                    } else {
                        layerData[n][k++] = 0;
                    }
                }
            }
            // The object count is read unsigned, so up to 255 objects; each takes three bytes:
            // type, x tile, y tile.
            n = data[pos++] & 0xff;
            objectCount = n;
            objectBounds = new short[n << 1];
            objectTypes = new byte[objectCount];
            n = 0;
            for (; n < objectCount; n++) {
                objectTypes[n] = data[pos++];
                objectBounds[n << 1] = (short) (data[pos++] << 3);
                objectBounds[(n << 1) + 1] = (short) (data[pos++] << 3);
            }
            n = 0;
            solidMask = new byte[(mapWidth * mapHeight >> 3) + 1];
            // The mask is read until it is full or the data runs out; any bytes left unread stay
            // 0, which marks those tiles as not solid.
            for (; n < solidMask.length && pos < data.length; n++) solidMask[n] = data[pos++];
            colorData = GameResources.readResource(tilesetName + ".col");
            backBuffer = Image.createImage(136, 120);
            backGraphics = backBuffer.getGraphics();
            cacheTileX = -1;
            cacheTileY = -1;
            scrollX = 0;
            scrollY = 0;
            mapReady = true;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    static int tileIndex;
    static int srcX;

    static int srcY;
    /**
     * Copies one 8x8 tile into backGraphics at (x, y). The clip limits drawing to that cell, so
     * drawRegion cannot spill over neighbouring cells. An index past the map end draws nothing.
     */
    public static void drawTile(int index, int x, int y) {
        if (index >= tileIds.length)
            return;
        backGraphics.setClip(x, y, 8, 8);
        if ((tileIndex = tileIds[index] & 0xff) != 255) {
            // Division binds tighter than the shift: with 16 tiles per row, id 35 gives row 2 and
            // column 3, so source (24, 16).
            srcY = tileIndex / tilesPerRow << 3;
            srcX = tileIndex % tilesPerRow << 3;
            backGraphics.drawRegion(tileImage, srcX, srcY, 8, 8, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            backGraphics.fillRect(x, y, 8, 8);
        }
    }


    public static boolean isSolid(int x, int y) {
        // Bit index is row-major: with mapWidth 20, tile (5, 2) is index 45, so byte 5, bit 5. No
        // bounds check is made, so x and y must lie inside the map.
        scratchIndex = y * mapWidth + x;
        if ((solidMask[scratchIndex >> 3] & 1 << scratchIndex % 8) != 0)
            return true;
        return false;
    }

    public static Image buildMinimap() {
        // One pixel per tile, with a little extra space for the 2- and 3-pixel marks that may
        // reach past the right and bottom edges.
        Image image = Image.createImage(mapWidth + 1, mapHeight + 2);
        Graphics gfx = image.getGraphics();
        gfx.setColor(-6250336);
        gfx.fillRect(0, 0, image.getWidth(), image.getHeight());
        gfx.setColor(-14671840);
        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++)
                if (isSolid(j, i))
                    gfx.fillRect(j, i, 2, 3);
        }

        // col steps over header pairs, so col >> 1 is the layer (column) index into layerData and
        // layerHeaders[col] is the map column.
        for (int col = 0; col < layerHeaders.length; col += 2) {
            for (int ei = 0; ei < layerData[col >> 1].length; ei += 3) {
                // Entries whose flag byte is -1 are left off the map; flags 0 and 1 are drawn.
                if (layerData[col >> 1][ei + 2] == -1)
                    continue;
                int x = layerHeaders[col];
                int y = layerData[col >> 1][ei];
                // Marks are chosen by the entry's object type; types not listed draw nothing.
                switch (layerData[col >> 1][ei + 1]) {
                    default:
                        break;
                    case -118:
                    case -100:
                    case -99:
                    case -98:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        gfx.setColor(-8421377);
                        gfx.fillRect(x, y, 2, 2);
                        break;

                    case 16:
                        gfx.setColor(-16711936);
                        gfx.fillRect(x - 1, y, 2, 3);
                        break;

                    case 17:
                        gfx.setColor(-16711936);
                        gfx.fillRect(x, y - 1, 2, 3);
                        break;

                    case 13:
                        gfx.setColor(-16711936);
                        gfx.fillRect(x - 1, y - 2, 2, 4);
                        gfx.fillRect(x - 1, y, 4, 2);
                        break;

                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                        gfx.setColor(-65536);
                        gfx.fillRect(x - 1, y, 2, 3);
                        break;
                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 27:
                        gfx.setColor(-65536);
                        gfx.fillRect(x, y - 1, 2, 3);
                        break;
                    case 48:
                        gfx.setColor(-65281);
                        gfx.fillRect(x, y, 2, 2);
                        break;
                }
            }

        }
        gfx.setColor(-1);
        // Player marker
        gfx.fillRect(Game.player.posX / 8, Game.player.posY / 8 + 1, 2, 2);
        return image;
    }

    public static void centerOnActor(Actor actor) {
        centerCamera(actor.posX, actor.posY);
    }

    /**
     * Sets viewX/viewY to the point minus half the view (64, 56), clamped to the map, then moves
     * the camera half the remaining distance, at most 2 pixels per call. Example: viewX 100 and
     * cameraX 90 give a step of 5, clamped to 2, so cameraX becomes 92.
     */
    public static void centerCamera(int x, int y) {
        TileMap.viewX = x - 64;
        TileMap.viewY = y - 56;
        if (TileMap.viewX < 0)
            TileMap.viewX = 0;
        if (TileMap.viewY < 0)
            TileMap.viewY = 0;
        // The upper clamp runs last, so it wins over the lower one.
        if (TileMap.viewX > mapPixelW - 128)
            TileMap.viewX = mapPixelW - 128;
        if (TileMap.viewY > mapPixelH - 112)
            TileMap.viewY = mapPixelH - 112;
        // The arithmetic shift rounds down: a gap of -1 steps by -1, while a gap of +1 steps by 0.
        if ((scratchIndex = TileMap.viewX - TileMap.cameraX >> 1) > 2)
            scratchIndex = 2;
        else if (scratchIndex < -2)
            scratchIndex = -2;
        TileMap.cameraX += scratchIndex;
        if ((scratchIndex = TileMap.viewY - TileMap.cameraY >> 1) > 2) {
            scratchIndex = 2;
        } else if (scratchIndex < -2) {
            scratchIndex = -2;
        }
        TileMap.cameraY += scratchIndex;
    }

    /**
     * Parallel per-slot sprite arrays; slots are filled in insertion order and chained in draw
     * order through spriteNext, starting at spriteHead.
     */
    public static short[] spriteX;
    public static short[] spriteY;
    static short[] spriteDepth;
    public static byte[] spriteImageIndex;
    public static short[] spriteSrcX;
    public static short[] spriteSrcY;
    public static byte[] spriteW;
    public static byte[] spriteH;
    public static byte[] spriteFlags;
    public static byte[] spriteNext;
    public static byte spriteCount;
    public static byte spriteHead;

    private static int frameGroup;
    private static int frameOffset;



    private static short clipX;

    private static short clipY;
    private static byte clipW;
    private static byte clipH;
    // Frame offsets while a sprite is added; paint reuses them as the tile cache's pixel offsets.
    static int offsetX;
    static int offsetY;
    private static byte facing;

    /**
     * Looks up frame's group and record in frameData, reads its 6-byte record (clip x, y, width,
     * height and anchor offset), then adds the sprite with depth y so it sorts by its anchor row.
     * Returns insertSprite's result, -1 when not added.
     */
    public static int addFrameSprite(short x, short y, short frame, byte direction, int position, byte flags, boolean mirrored) {
        frameGroup = GameResources.frameData[frame << 1];
        // Each frame record is 6 bytes, so the stored index is scaled by 6.
        frameOffset = GameResources.frameData[(frame << 1) + 1] * 6;
        facing = direction;
        // collapse the eight directions onto the five stored frame sets
        switch (direction) {
            case 1:
            case 7:
                direction = 0;
                break;
            case 3:
            case 5:
                direction = 4;
                break;
            default:
                break;
        }
        // After the collapse, 6 becomes 2; all eight directions end on sets 0, 2 or 4 of the
        // group. Example: 7 gives 0, 5 gives 4, 6 gives 2.
        if (direction > 4)
            direction = (byte) (8 - direction);
        // These two groups always use set 0 and are never mirrored by direction, only by the
        // mirrored argument.
        if (frameGroup == 0x2d || frameGroup == 0x2f) {
            direction = 0;
            facing = 0;
        }
        // The clip origin is read unsigned so it can reach 255; width, height and offsets stay
        // signed.
        clipX = (short) (GameResources.frameSets[frameGroup + direction][frameOffset++] & 0xff);
        clipY = (short) (GameResources.frameSets[frameGroup + direction][frameOffset++] & 0xff);
        clipW = GameResources.frameSets[frameGroup + direction][frameOffset++];
        clipH = GameResources.frameSets[frameGroup + direction][frameOffset++];
        offsetX = GameResources.frameSets[frameGroup + direction][frameOffset++];
        offsetY = GameResources.frameSets[frameGroup + direction][frameOffset];
        // Directions above 4, or a set mirrored, draw mirrored. Flag 8 makes drawSprites draw
        // with TRANS_MIRROR.
        if (facing <= 4 && !mirrored) {
            return insertSprite((short) (x - offsetX), (short) (y - offsetY), y, (byte) (frameGroup + direction),
                    clipX, clipY, clipW, clipH, position, flags);
        }
        // mirrored: offset measured from the right edge
        return insertSprite((short) (x - (clipW - offsetX)), (short) (y - offsetY),
                y, (byte) (frameGroup + direction), clipX, clipY, clipW, clipH, position, (byte) (flags | 8));
    }

    /**
     * Adds a sprite at slot spriteCount and links it into the draw list. Returns the list position
     * it took, or -1 when the list is full or the sprite lies wholly outside the 128x112 view.
     */
    public static int insertSprite(short x, short y, short depth, byte image, short sourceX,
                                   short sourceY, byte width, byte height, int position, byte flags) {
        if (spriteCount == 64) {
            return -1;
        }
        if (x >= 128 || x + width < 0 || y >= 112 || y + height < 0) return -1;
        spriteX[spriteCount] = x;
        spriteY[spriteCount] = y;
        spriteDepth[spriteCount] = depth;
        spriteImageIndex[spriteCount] = image;
        spriteSrcX[spriteCount] = sourceX;
        spriteSrcY[spriteCount] = sourceY;
        spriteW[spriteCount] = width;
        spriteH[spriteCount] = height;
        spriteFlags[spriteCount] = flags;
        byte node = spriteHead;
        byte previous = -1;
        int index = 0;
        if (position == -1) {
            // insert sorted by depth
            for (; index < spriteCount && depth >= spriteDepth[node]; node = spriteNext[node]) {
                previous = node;
                index++;
            }
            // When the walk reaches the end, node is the tail's stale next value; it is never
            // followed because drawSprites stops after spriteCount nodes.
            spriteNext[spriteCount] = node;
            if (previous != -1) {
                spriteNext[previous] = spriteCount;
            } else {
                spriteHead = spriteCount;
            }
            spriteCount++;
            return index;
        }
        // An explicit position is used as a list index, so it must not exceed spriteCount.
        for (; index < position; index++) {
            previous = node;
            node = spriteNext[node];
        }

        if (previous == -1) {
            spriteNext[spriteCount] = spriteHead;
            spriteHead = spriteCount;
        } else {
            spriteNext[spriteCount] = node;
            spriteNext[previous] = spriteCount;
        }
        spriteCount++;
        return index;
    }

    /**
     * Walks the list from spriteHead for spriteCount nodes. Flag 2 takes the source from tileImage
     * instead of the images slot, and flag 8 draws mirrored.
     */
    public static void drawSprites(Graphics g) {
        byte node = TileMap.spriteHead;
        for (int i = 0; i < TileMap.spriteCount; i++) {
            Image image = (TileMap.spriteFlags[node] & 2) == 0 ? GameResources.images[TileMap.spriteImageIndex[node]]
                    : TileMap.tileImage;
            // The clip is reset to the full view for each sprite, which undoes any clip left by
            // earlier drawing.
            g.setClip(0, 0, 128, 112);
            if ((TileMap.spriteFlags[node] & 8) == 0) {
                try {
                    g.drawRegion(image, TileMap.spriteSrcX[node], TileMap.spriteSrcY[node],
                            TileMap.spriteW[node], TileMap.spriteH[node], Sprite.TRANS_NONE,
                            TileMap.spriteX[node], TileMap.spriteY[node], Graphics.TOP | Graphics.LEFT);
                } catch (Exception exception) {
                    System.out.println("Draw Region Exception. Send Sam these exact details:");
                    System.out.println((new StringBuffer(String.valueOf(TileMap.spriteSrcX[node])))
                            .append(" ").append(TileMap.spriteSrcY[node]).append(" ")
                            .append(TileMap.spriteW[node]).append(" ").append(TileMap.spriteH[node]).append(" ")
                            .append(TileMap.spriteX[node]).toString());
                    System.out.println((new StringBuffer(String.valueOf(image.getWidth()))).append(" ")
                            .append(image.getHeight()).toString());
                }
            } else {
                g.drawRegion(image, TileMap.spriteSrcX[node], TileMap.spriteSrcY[node],
                        TileMap.spriteW[node], TileMap.spriteH[node], Sprite.TRANS_MIRROR,
                        TileMap.spriteX[node], TileMap.spriteY[node], Graphics.TOP | Graphics.LEFT);
            }
            node = TileMap.spriteNext[node];
        }
    }

    static byte spawnKind;
    public static Actor[] actors;

    public static void initActors() {
        // 48 is the pool size that unload and spawnActor also loop over.
        actors = new Actor[48];
        for (int i = 0; i < 48; i++)
            actors[i] = new Actor();
    }

    /**
     * layer indexes layerData and column is that layer's map column, passed on as the spawn x in
     * tiles.
     */
    private static void decodeTileRow(int layer, int fromRow, int toRow, int column) {
        int idx = 0;
        try {
            // There is no length check. Running past the column end throws, and the catch is what
            // ends the scan. Entries must be sorted by row; rows in [fromRow, toRow) spawn once and
            // are then flagged 1.
            for (; layerData[layer][idx] < fromRow; idx += 3) ;
            for (; layerData[layer][idx] < toRow; idx += 3)
                if (layerData[layer][idx + 2] == 0) {
                    spawnActor(layerData[layer][idx + 1], column, layerData[layer][idx],
                            layer, idx, true);
                    layerData[layer][idx + 2] = 1;
                }

        } catch (Exception _ex) {
        }

    }



    /**
     * Spawns map objects whose tiles come into view, marking each entry's flag byte 1 so it spawns
     * once. Relies on layer headers sorted by column and entries sorted by row.
     */
    public static void updateVisibleTiles(boolean full) {
        // Tiles from cameraX/8 - 1 to cameraX/8 + 18, rows cameraY/8 - 1 to cameraY/8 + 17, clamped
        // to the map. For example, cameraX 40 gives columns 4..23.
        int left = cameraX / 8;
        int top = cameraY / 8;
        int right = left + 17 + 1;
        int bottom = top + 17;
        if (left != 0)
            left--;
        if (top != 0)
            top--;
        // Only bottom is clamped; left and right are not, which is harmless since columns outside
        // the map have no header.
        if (bottom >= mapHeight)
            bottom = mapHeight - 1;
        // When full is false, only newly exposed cells spawn: the whole edge columns left and
        // right, plus the top and bottom rows of inner columns. When full is true, the whole
        // rectangle is scanned. Columns must be in ascending order for the early return to be
        // correct.
        if (!full) {
            for (int col = 0; col < layerHeaders.length; col += 2) {
                int layer = col >> 1;
                if ((short) layerHeaders[col] == left || (short) layerHeaders[col] == right)
                    decodeTileRow(layer, top, bottom, layerHeaders[col]);
                if ((short) layerHeaders[col] > left && (short) layerHeaders[col] < right) {
                    // inner columns only spawn objects on the top and bottom edge rows
                    for (int entry = 0; entry < layerData[layer].length && layerData[layer][entry] <= bottom; entry += 3) {
                        if ((layerData[layer][entry] == top || layerData[layer][entry] == bottom)
                                && layerData[layer][entry + 2] == 0) {
                            spawnActor(layerData[layer][entry + 1], layerHeaders[col],
                                    layerData[layer][entry], layer, entry, true);
                            layerData[layer][entry + 2] = 1;
                        }
                    }
                }
                // Columns come in ascending order, so once one is past right no later one can be
                // in view.
                if ((short) layerHeaders[col] > right)
                    return;
            }

        } else {
            for (int col = 0; col < layerHeaders.length; col += 2) {
                int layer = col >> 1;
                if ((short) layerHeaders[col] >= left && (short) layerHeaders[col] <= right)
                    decodeTileRow(layer, top, bottom, layerHeaders[col]);
                else if ((short) layerHeaders[col] > right)
                    return;
            }

        }
    }


    /**
     * Takes the first free actor of the 48 and sets it up from the 8-value objData record for the
     * type. Map spawns get tile coordinates plus a per-type pixel offset and remember their layer,
     * entry and type; other spawns take pixel coordinates and store -1 there. Returns null if the
     * pool is full.
     */
    public static Actor spawnActor(int type, int x, int y, int layer, int index, boolean fromMap) {
        // Checked before masking, so the types 95 and 96 never spawn.
        if (type == 95 || type == 96)
            return null;
        type &= 255;
        for (int slot = 0; slot < 48; slot++)
            if (!actors[slot].active) {
                // Record layout by offset: 0 to 2 animation ids for main, legs and overlay (-1 for
                // none), 3 direction, 4 flags, 5 the second play argument, 6 a packed spawn
                // offset, 7 kind.
                int entry = type << 3;
                actors[slot].active = true;
                actors[slot].flags = objData[entry + 4];
                actors[slot].direction = (byte) objData[entry + 3];
                actors[slot].state = 0;
                actors[slot].kind = (byte) objData[entry + 7];
                if (fromMap) {
                    // Offset 6 packs x in the bits above 8 and y in the low byte, each halved.
                    // Example: 0x0A10 gives x 5 and y 8, so tile (3, 4) spawns at pixel (29, 40),
                    // stored as 29 << 8 and 40 << 8.
                    actors[slot].fixedX = ((x << 3) + (objData[entry + 6] >> 9)) << 8;
                    actors[slot].fixedY = ((y << 3) + ((objData[entry + 6] & 255) >> 1)) << 8;
                    actors[slot].spawnLayer = (byte) layer;
                    // spawnIndex is the entry's byte offset in its layer, cast to a byte.
                    actors[slot].spawnIndex = (byte) index;
                    actors[slot].spawnValue = (byte) type;
                } else {
                    // positions are kept in 8.8 fixed point
                    actors[slot].fixedX = x << 8;
                    actors[slot].fixedY = y << 8;
                    actors[slot].spawnLayer = -1;
                    actors[slot].spawnIndex = -1;
                    actors[slot].spawnValue = -1;
                }
                actors[slot].posX = actors[slot].fixedX >> 8;
                actors[slot].posY = actors[slot].fixedY >> 8;
                if (objData[entry] != -1)
                    actors[slot].mainAnim.play((byte) objData[entry], (byte) objData[entry + 5]);
                if (objData[entry + 1] != -1)
                    actors[slot].legsAnim.play((byte) objData[entry + 1], (byte) objData[entry + 5]);
                if (objData[entry + 2] != -1)
                    actors[slot].overlayAnim.play((byte) objData[entry + 2], (byte) objData[entry + 5]);
                // Flag bit 128 gives the actor a fresh arms animator started with (7, 2); without
                // it armsAnim keeps whatever it held.
                if ((actors[slot].flags & 128) != 0) {
                    actors[slot].armsAnim = new Animator(Animator.defaultSet);
                    actors[slot].armsAnim.play((byte) 7, (byte) 2);
                }
                return actors[slot];
            }

        return null;
    }

    /**
     * Copies the pixel bounds of the first object whose type matches the low 8 bits of type; with
     * no match the actor's bounds stay as they were.
     */
    public static void applyObjectBounds(Actor actor, int type) {
        int typeKey = type & 0xff;
        for (int index = 0; index < objectTypes.length; index++) {
            if ((objectTypes[index] & 0xff) == typeKey) {
                actor.boundsX = objectBounds[index << 1];
                actor.boundsY = objectBounds[(index << 1) + 1];
                break;
            }
        }
    }


    public static void spawnExplosion(int x, int y) {
        GameResources.playEffect(2);
        Actor.explodeAt(x, y);
        // spawnKind is set before the type-10 spawns below.
        spawnKind = 32;
        // Nine type-10 actors are requested: one at the center with legs frame 0, three within 8
        // pixels and five within 12 with later legs frames. Any that find the pool full are
        // skipped.
        Actor spawnActor = spawnActor(10, x, y, -1, -1, false);
        if (spawnActor != null)
            spawnActor.legsAnim.frame = 0;
        for (int spawnIndex = 0; spawnIndex < 3; spawnIndex++) {
            spawnActor = spawnActor(10,
                    x + GameResources.randomRange(-8, 8),
                    y + GameResources.randomRange(-8, 8),
                    -1, -1, false);
            if (spawnActor != null)
                spawnActor.legsAnim.frame = (byte) GameResources.randomRange(3, 6);
        }
        for (int spawnIndex = 0; spawnIndex < 5; spawnIndex++) {
            spawnActor = spawnActor(10,
                    x + GameResources.randomRange(-12, 12),
                    y + GameResources.randomRange(-12, 12),
                    -1, -1, false);
            if (spawnActor != null)
                spawnActor.legsAnim.frame = (byte) GameResources.randomRange(5, 8);
        }
        // Both targets are reset to -1 after the blast.
        Game.targetX = -1;
        Game.targetY = -1;
    }


    private static short[] objData;

    /**
     * Must run before spawnActor, which reads objData by type times 8. Each pair of bytes becomes
     * one value; a trailing odd byte is not used as a value.
     */
    public static void loadObjData() {
        byte[] binData = GameResources.readResource("obj.bin");
        objData = new short[binData.length >> 1]; // two bytes per entry
        int index = 0;
        for (int i = 0; i < binData.length; i += 2) {
            // little-endian 16-bit value
            int lowByte = binData[i] & 0xFF;
            // The shift sign-extends a high byte of 0x80 or more, so the mask keeps just bits 8 to
            // 15. Example: bytes 0x34, 0x12 give 0x1234.
            int highByte = binData[i + 1] << 8;
            objData[index++] = (short) (highByte & 0xFF00 | lowByte);
        }
    }


}
