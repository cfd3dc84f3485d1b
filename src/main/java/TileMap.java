import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    public static int startTileX;
    public static int startTileY;
    public static byte[] tileIds;
    public static byte[] solidMask;
    public static int mapWidth;
    public static int mapHeight;
    private static int mapPixelH;
    private static int mapPixelW;
    public static Image tileImage;
    public static int tilesPerRow;
    // cameraX/Y = smoothed pixel scroll position
    // viewX/Y = raw center-target pixel position
    public static int cameraX, cameraY, viewX, viewY;
    public static int objectCount;
    static short[] objectBounds;
    static byte[] objectTypes;
    private static int layerCount;
    public static byte[] layerHeaders;   // [2*i] = column, [2*i + 1] = entry count
    public static byte[][] layerData;    // per-column: triplets of [tileY, objType, flag]
    public static byte[] colorData;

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

    /**
     * The tile sheet's image slot is cleared only when imageLoaded is false. Animators are dropped
     * before the actor array.
     */
    public static void unload() {
        tileIds = null;
        layerData = null;
        layerHeaders = null;
        colorData = null;
        solidMask = null;
        objectTypes = null;
        objectBounds = null;
        int i = 0;
        Image tileImage1 = tileImage;
        for (; i < GameResources.spriteCount; i++)
            if (GameResources.images[i] == tileImage1) {
                if (!GameResources.imageLoaded[i])
                    GameResources.images[i] = null;
                System.gc();
                break;
            }

        tileImage = null;
        // Requires initActors to have run, since actors is dereferenced.
        for (i = 0; i < 48; i++) {
            Actor actor;
            (actor = actors[i]).mainAnim = null;
            actor.legsAnim = null;
            actor.overlayAnim = null;
            actor.armsAnim = null;
        }

        actors = null;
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
            byte abyte0[] = GameResources.readResource(mapName);
            String s = GameResources.readCString(abyte0, 1);
            // Each string field is followed by the next one length + 2 bytes later.
            int j0 = 1 + (s.length() + 2);
            String s1 = GameResources.readCString(abyte0, j0);
            int i = j0 + (s1.length() + 2);
            Image aimage[] = GameResources.images;
            // The second string is a numeric flag. A sprite already loaded with the same name and
            // flag is reused instead of loaded again.
            byte byte1 = Byte.parseByte(s1);
            int k;
            {
                String spriteName = s;
                int j = 0;
                for (; j < GameResources.spriteCount; j++)
                    if (GameResources.spriteNames[j].compareTo(spriteName) == 0 && GameResources.images[j] != null && GameResources.imageFlags[j] == byte1)
                        break;

                if (j < GameResources.spriteCount)
                    k = j;
                else
                    k = GameResources.loadSprite(spriteName, byte1);
            }
            tileImage = aimage[k];
            // Tiles are 8x8. With a 128-pixel-wide sheet, there are 16 per row, and tile 35 comes
            // from (24,16).
            tilesPerRow = tileImage.getWidth() / 8;
            tileImage.getHeight();
            mapWidth = abyte0[i++];
            mapHeight = abyte0[i++];
            mapPixelW = mapWidth << 3;
            mapPixelH = mapHeight << 3;
            tileIds = new byte[mapWidth * mapHeight];
            int i2;
            for (i2 = 0; i2 < tileIds.length; i2++)
                tileIds[i2] = abyte0[i++];

            layerCount = abyte0[i++];
            layerHeaders = new byte[layerCount << 1];
            layerData = new byte[layerCount][];
            i2 = 0;
            while (i2 < layerCount << 1) {
                layerHeaders[i2++] = abyte0[i++];
                layerHeaders[i2++] = abyte0[i++];
            }

            for (i2 = 0; i2 < layerCount; i2++) {
                // Each entry is two bytes in the file and three in memory. The third byte is a
                // spawned flag set here: 1 for type 14, else 0. Since only flag-0 entries ever
                // spawn, type-14 entries never spawn from scrolling; their position is kept in
                // startTileX/startTileY instead.
                layerData[i2] = new byte[layerHeaders[(i2 << 1) + 1] * 3];
                int j1 = 0;
                while (j1 < layerHeaders[(i2 << 1) + 1] * 3) {
                    layerData[i2][j1++] = abyte0[i++];
                    layerData[i2][j1++] = abyte0[i++];
                    if (abyte0[i - 1] == 14) {
                        layerData[i2][j1++] = 1;
                        startTileX = layerHeaders[i2 << 1];
                        startTileY = abyte0[i - 2];
                    } else {
                        layerData[i2][j1++] = 0;
                    }
                }
            }
            // Only this count is read unsigned (0..255). Map size and layer counts are signed
            // bytes.
            i2 = abyte0[i++] & 0xff;
            objectCount = i2;
            objectBounds = new short[i2 << 1];
            objectTypes = new byte[objectCount];
            i2 = 0;
            for (; i2 < objectCount; i2++) {
                objectTypes[i2] = abyte0[i++];
                // Bounds are stored in tiles and kept in pixels.
                objectBounds[i2 << 1] = (short) (abyte0[i++] << 3);
                objectBounds[(i2 << 1) + 1] = (short) (abyte0[i++] << 3);
            }
            i2 = 0;
            // One bit per tile plus a spare byte. If the file ends early, copying stops and the
            // remaining tiles read as not solid.
            solidMask = new byte[(mapWidth * mapHeight >> 3) + 1];
            for (; i2 < solidMask.length && i < abyte0.length; i2++) solidMask[i2] = abyte0[i++];
            String s3;
            (s3 = GameResources.readCString(abyte0, 1)).length();
            colorData = GameResources.readResource(new StringBuffer(String.valueOf(s3)).append(".col").toString());
            // One tile wider and taller than the 128x112 view.
            backBuffer = Image.createImage(136, 120);
            backGraphics = backBuffer.getGraphics();
            // -1 matches no tile position.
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
    public static void drawTile(int i, int j, int k) {
        // Indices past the map draw nothing and leave the clip as it was.
        if (i >= tileIds.length)
            return;
        backGraphics.setClip(j, k, 8, 8);
        // Id 255 is an empty tile and is filled with the current colour.
        if ((tileIndex = tileIds[i] & 0xff) != 255) {
            srcY = tileIndex / tilesPerRow << 3;
            srcX = tileIndex % tilesPerRow << 3;
            backGraphics.drawRegion(tileImage, srcX, srcY, 8, 8, 0, j, k, 20);
        } else {
            backGraphics.fillRect(j, k, 8, 8);
        }
    }


    public static boolean isSolid(int i, int j) {
        scratchIndex = j * mapWidth + i;
        // One bit per tile, row-major. With mapWidth 20, tile (3,2) has index 43, which is byte 5,
        // bit 3. There is no bounds check, so callers must pass in-map coordinates.
        if ((solidMask[scratchIndex >> 3] & 1 << scratchIndex % 8) != 0)
            return true;
        return false;
    }

    public static Image buildMinimap() {
        // One pixel per tile. The extra row and column leave room for the 2- and 3-pixel marks
        // drawn at the edges.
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

        for (int col = 0; col < layerHeaders.length; col += 2) {
            for (int ei = 0; ei < layerData[col >> 1].length; ei += 3) {
                // Entries flagged -1 are not shown.
                if (layerData[col >> 1][ei + 2] == -1)
                    continue;
                int x = layerHeaders[col] * 1;
                int y = (byte) (layerData[col >> 1][ei] * 1);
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

    public static void centerOnActor(Actor pActor) {
        centerCamera(pActor.posX, pActor.posY);
    }

    public static void centerCamera(int i, int j) {
        // The view is 128x112, so the target sits 64 and 56 pixels up-left of the point. The lower
        // clamps run first, so on a map narrower than 128 pixels the upper clamp wins and viewX
        // ends negative.
        TileMap.viewX = i - 64;
        TileMap.viewY = j - 56;
        if (TileMap.viewX < 0)
            TileMap.viewX = 0;
        if (TileMap.viewY < 0)
            TileMap.viewY = 0;
        if (TileMap.viewX > mapPixelW - 128)
            TileMap.viewX = mapPixelW - 128;
        if (TileMap.viewY > mapPixelH - 112)
            TileMap.viewY = mapPixelH - 112;
        // The camera moves half the remaining gap per call, capped at 2 pixels per axis. For
        // example, viewX 100 and cameraX 90 give 10 >> 1 = 5, clamped to 2, so cameraX becomes 92.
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
    static int tmpE;
    private static int frameOffset;

    static int tmpF;
    static int tmpH;

    static byte tmpM;

    private static short clipX;

    private static short clipY;
    private static byte clipW;
    private static byte clipH;
    // Frame offsets while a sprite is added; paint reuses them as the tile cache's pixel offsets.
    static int offsetX;
    static int offsetY;
    private static byte facing;
    static int tmpG;

    public static int addFrameSprite(short i, short j, short frame, byte decor, int pos, byte flipped, boolean flag1) {
        frameGroup = GameResources.frameData[frame << 1];
        // frameData holds (group, frame) pairs. A frame record is 6 bytes: srcX, srcY (unsigned),
        // width, height, offsetX and offsetY.
        frameOffset = GameResources.frameData[(frame << 1) + 1] * 6;
        facing = decor;
        // collapse the eight directions onto the five stored frame sets
        switch (decor) {
            case 1:
            case 7:
                decor = 0;
                break;
            case 3:
            case 5:
                decor = 4;
                break;
            default:
                break;
        }
        // After this, directions 2 and 6 map to 2, so only sets 0, 2 and 4 are used.
        if (decor > 4)
            decor = (byte) (8 - decor);
        // These two groups ignore direction and use set 0.
        if (frameGroup == 0x2d || frameGroup == 0x2f) {
            decor = 0;
            facing = 0;
        }
        clipX = (short) (GameResources.frameSets[frameGroup + decor][frameOffset++] & 0xff);
        clipY = (short) (GameResources.frameSets[frameGroup + decor][frameOffset++] & 0xff);
        clipW = GameResources.frameSets[frameGroup + decor][frameOffset++];
        clipH = GameResources.frameSets[frameGroup + decor][frameOffset++];
        offsetX = GameResources.frameSets[frameGroup + decor][frameOffset++];
        offsetY = GameResources.frameSets[frameGroup + decor][frameOffset];
        // Directions above 4, or flag1, draw mirrored. Flag 8 makes drawSprites use transform 2,
        // which is TRANS_MIRROR.
        if (facing <= 4 && !flag1) {
            return insertSprite((short) (i - offsetX), (short) (j - offsetY), j, (byte) (frameGroup + decor),
                    clipX, clipY, clipW, clipH, pos, flipped);
        }
        // mirrored: offset measured from the right edge
        return insertSprite((short) (i - (clipW - offsetX)), (short) (j - offsetY),
                j, (byte) (frameGroup + decor), clipX, clipY, clipW, clipH, pos, (byte) (flipped | 8));
    }

    /**
     * Sprites form a singly linked list through spriteNext, starting at spriteHead. Slots are used
     * in order 0..63, so the arrays must be allocated and spriteCount reset before use.
     */
    public static int insertSprite(short i, short j, short k, byte b0, short word0,
                                   short word1, byte byteA, byte byteB, int k1, byte b5) {
        if (spriteCount == 64) {
            return -1;
        }
        // Sprites fully outside the 128x112 view are dropped. The return value is the list
        // position, or -1 when culled or when the pool of 64 is full.
        if (i >= 128 || i + byteA < 0 || j >= 112 || j + byteB < 0) return -1;
        spriteX[spriteCount] = i;
        spriteY[spriteCount] = j;
        spriteDepth[spriteCount] = k;
        spriteImageIndex[spriteCount] = b0;
        spriteSrcX[spriteCount] = word0;
        spriteSrcY[spriteCount] = word1;
        spriteW[spriteCount] = byteA;
        spriteH[spriteCount] = byteB;
        spriteFlags[spriteCount] = b5;
        byte l1 = spriteHead;
        byte i2 = -1;
        int index = 0;
        if (k1 == -1) {
            // insert sorted by depth
            for (; index < spriteCount && k >= spriteDepth[l1]; l1 = spriteNext[l1]) {
                i2 = l1;
                index++;
            }
            spriteNext[spriteCount] = l1;
            if (i2 != -1) {
                spriteNext[i2] = spriteCount;
            } else {
                spriteHead = spriteCount;
            }
            spriteCount++;
            return index;
        }
        // An explicit position k1 is used as a list index, so it must not exceed spriteCount.
        for (; index < k1; index++) {
            i2 = l1;
            l1 = spriteNext[l1];
        }

        if (i2 == -1) {
            spriteNext[spriteCount] = spriteHead;
            spriteHead = spriteCount;
        } else {
            spriteNext[spriteCount] = l1;
            spriteNext[i2] = spriteCount;
        }
        spriteCount++;
        return index;
    }

    public static void drawSprites(Graphics g) {
        byte byte0 = TileMap.spriteHead;
        for (int i = 0; i < TileMap.spriteCount; i++) {
            // Flag 2 takes the source from the tile sheet instead of the sprite image table.
            Image image = (TileMap.spriteFlags[byte0] & 2) == 0 ? GameResources.images[TileMap.spriteImageIndex[byte0]]
                    : TileMap.tileImage;
            // The clip is reset to the view for every sprite, since other code may leave it
            // changed.
            g.setClip(0, 0, 128, 112);
            if ((TileMap.spriteFlags[byte0] & 8) == 0) {
                try {
                    g.drawRegion(image, TileMap.spriteSrcX[byte0], TileMap.spriteSrcY[byte0],
                            TileMap.spriteW[byte0], TileMap.spriteH[byte0], 0,
                            TileMap.spriteX[byte0], TileMap.spriteY[byte0], 20);
                } catch (Exception exception) {
                    System.out.println("Draw Region Exception. Send Sam these exact details:");
                    System.out.println((new StringBuffer(String.valueOf(TileMap.spriteSrcX[byte0])))
                            .append(" ").append(TileMap.spriteSrcY[byte0]).append(" ")
                            .append(TileMap.spriteW[byte0]).append(" ").append(TileMap.spriteH[byte0]).append(" ")
                            .append(TileMap.spriteX[byte0]).toString());
                    System.out.println((new StringBuffer(String.valueOf(image.getWidth()))).append(" ")
                            .append(image.getHeight()).toString());
                }
            } else {
                g.drawRegion(image, TileMap.spriteSrcX[byte0], TileMap.spriteSrcY[byte0],
                        TileMap.spriteW[byte0], TileMap.spriteH[byte0], 2,
                        TileMap.spriteX[byte0], TileMap.spriteY[byte0], 20);
            }
            byte0 = TileMap.spriteNext[byte0];
        }
        return;
    }

    static int tmpI;
    static byte spawnKind;
    public static Actor[] actors;
    static int tmpD;
    static int tmpL;
    static int tmpJ;
    static int tmpK;
    static int tmpAc;
    static int tmpAd;

    public static void initActors() {
        actors = new Actor[48];
        for (int i = 0; i < 48; i++)
            actors[i] = new Actor();
    }

    private static void decodeTileRow(int i, int j, int k, int l) {
        int idx = 0;
        try {
            // There is no length check. Running past the column end throws, and the catch is what
            // ends the scan. Entries must be sorted by row; rows in [j, k) spawn once and are then
            // flagged 1.
            for (; layerData[i][idx] < j; idx += 3) ;
            for (; layerData[i][idx] < k; idx += 3)
                if (layerData[i][idx + 2] == 0) {
                    spawnActor(layerData[i][idx + 1], l, layerData[i][idx],
                            i, idx, true);
                    layerData[i][idx + 2] = 1;
                }

        } catch (Exception _ex) {
        }

    }

    static byte tmpO;
    static byte tmpP;
    static int tmpAe;


    public static void updateVisibleTiles(boolean flag) {
        // Tiles from cameraX/8 - 1 to cameraX/8 + 18, rows j-1 to j+17, clamped to the map. For
        // example, cameraX 40 gives columns 4..23.
        int i = cameraX / 8;
        int j = cameraY / 8;
        int k = i + 17 + 1;
        int l = j + 17;
        if (i != 0)
            i--;
        if (j != 0)
            j--;
        if (l >= mapHeight)
            l = mapHeight - 1;
        // When flag is false, only newly exposed cells spawn: the whole edge columns i and k, plus
        // the top and bottom rows of inner columns. When flag is true, the whole rectangle is
        // scanned. Columns must be in ascending order for the early return to be correct.
        if (!flag) {
            for (int col = 0; col < layerHeaders.length; col += 2) {
                int i1 = col >> 1;
                if ((short) layerHeaders[col] == i || (short) layerHeaders[col] == k)
                    decodeTileRow(i1, j, l, layerHeaders[col]);
                if ((short) layerHeaders[col] > i && (short) layerHeaders[col] < k) {
                    byte byte1 = layerHeaders[col];
                    int k1 = l;
                    int j1 = j;
                    int l1 = i1;
                    // inner columns only spawn objects on the top and bottom edge rows
                    for (int entry = 0; entry < layerData[l1].length && layerData[l1][entry] <= k1; entry += 3) {
                        if ((layerData[l1][entry] == j1 || layerData[l1][entry] == k1)
                                && layerData[l1][entry + 2] == 0) {
                            spawnActor(layerData[l1][entry + 1], byte1,
                                    layerData[l1][entry], l1, entry, true);
                            layerData[l1][entry + 2] = 1;
                        }
                    }
                }
                if ((short) layerHeaders[col] > k)
                    return;
            }

        } else {
            for (int col = 0; col < layerHeaders.length; col += 2) {
                int i1 = col >> 1;
                if ((short) layerHeaders[col] >= i && (short) layerHeaders[col] <= k)
                    decodeTileRow(i1, j, l, layerHeaders[col]);
                else if ((short) layerHeaders[col] > k)
                    return;
            }

        }
    }

    static int tmpAf;

    public static Actor spawnActor(int monsterId, int col, int rowA, int rowB, int rowC, boolean flag) {
        if (monsterId == 95 || monsterId == 96)
            return null;
        // Negative type bytes become 128..255. Each type has 8 shorts: [0..2] are animations for
        // A, B and C (-1 means none), [3] facing, [4] flags, [5] the shared play argument, [6]
        // packed offset, [7] kind.
        monsterId &= 255;
        int i1 = col;
        int l = rowA;
        int i = rowB;
        // Returns null for types 95 and 96, or when all 48 slots are active.
        for (int actor = 0; actor < 48; actor++)
            if (!actors[actor].active) {
                int j = monsterId << 3;
                actors[actor].active = true;
                actors[actor].flags = objData[j + 4];
                actors[actor].direction = (byte) objData[j + 3];
                actors[actor].state = 0;
                actors[actor].kind = (byte) objData[j + 7];
                if (flag) {
                    // Offset word [6] holds doubled pixel offsets: x in the high byte, y in the
                    // low byte. For example, 0x0A06 gives x + 5 and y + 3. Tile coordinates are
                    // scaled by 8, and the sum is shifted into 8.8 fixed point.
                    actors[actor].fixedX = ((i1 << 3) + (objData[j + 6] >> 9)) << 8;
                    actors[actor].fixedY = ((l << 3) + ((objData[j + 6] & 255) >> 1)) << 8;
                    actors[actor].spawnLayer = (byte) i;
                    actors[actor].spawnIndex = (byte) rowC;
                    actors[actor].spawnValue = (byte) monsterId;
                } else {
                    // positions are kept in 8.8 fixed point
                    actors[actor].fixedX = i1 << 8;
                    actors[actor].fixedY = l << 8;
                    actors[actor].spawnLayer = -1;
                    actors[actor].spawnIndex = -1;
                    actors[actor].spawnValue = -1;
                }
                actors[actor].posX = actors[actor].fixedX >> 8;
                actors[actor].posY = actors[actor].fixedY >> 8;
                if (objData[j] != -1)
                    actors[actor].mainAnim.play((byte) objData[j], (byte) objData[j + 5]);
                if (objData[j + 1] != -1)
                    actors[actor].legsAnim.play((byte) objData[j + 1], (byte) objData[j + 5]);
                if (objData[j + 2] != -1)
                    actors[actor].overlayAnim.play((byte) objData[j + 2], (byte) objData[j + 5]);
                if ((actors[actor].flags & 128) != 0) {
                    actors[actor].armsAnim = new Animator(Animator.defaultSet);
                    actors[actor].armsAnim.play((byte) 7, (byte) 2);
                }
                return actors[actor];
            }

        return null;
    }

    public static void applyObjectBounds(Actor pActor, int typeByte) {
        // Types are compared unsigned. The first match wins, and with no match the actor's bounds
        // stay as they were.
        int typeKey = typeByte & 0xff;
        for (int index = 0; index < objectTypes.length; index++) {
            if ((objectTypes[index] & 0xff) == typeKey) {
                pActor.boundsX = objectBounds[index << 1];
                pActor.boundsY = objectBounds[(index << 1) + 1];
                break;
            }
        }
    }

    static int tmpAh;
    static int tmpAi;
    static int tmpAj;
    static int tmpAk;

    public static void spawnExplosion(int x, int y) {
        GameResources.playEffect(2);
        Actor.explodeAt(x, y);
        spawnKind = 32;
        // Nine type-10 actors: one at the point, three within 8 pixels and five within 12, with
        // staggered start frames.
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
        Game.targetX = -1;
        Game.targetY = -1;
    }

    static int tmpAl;
    static int tmpAm;
    static short pendingShortsA[] = new short[5], pendingShortsB[] = new short[5];

    private static short[] objData;

    public static void loadObjData() {
        byte[] binData = GameResources.readResource("obj.bin");
        // Entries are little-endian shorts. For example, bytes 0x34, 0x12 give 0x1234.
        objData = new short[binData.length >> 1]; // two bytes per entry
        int index = 0;
        for (int i = 0; i < binData.length; i += 2) {
            // little-endian 16-bit value
            int lowByte = binData[i] & 0xFF;
            // Shifting a signed byte carries its sign into the upper bits.
            int highByte = binData[i + 1] << 8;
            // Masking removes sign extension from the high byte.
            objData[index++] = (short) (highByte & 0xFF00 | lowByte);
        }
    }


}
