/*
 * Loads and holds the game's shared data and interface state in static fields: the text table,
 * resources packed across numbered "bin" files, the save record, sprite images and frame tables,
 * sounds, a message box, the sliding HUD counters and the paged menus. loadResources has to run
 * first, because it reads the resource index that readResource searches and fills the tables that
 * the drawing methods index. Sound effects pass through a two-slot queue: playEffect fills
 * queuedSound and then nextSound, and startQueuedSound starts the queued sound once the current
 * player has stopped. The menu position lives in menuId, cursorIndex and cursorPage; setMenu sets
 * it, drawMenu reads it and handleInput moves it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameResources {
    /**
     * Filled by loadTextFile with 141 strings in 142 slots, so the last slot stays null;
     * loadResources and other callers replace some entries with copies that wrapText has broken
     * into lines with '|'.
     */
    public static String[] texts;
    /**
     * Length in bytes of each bin file, read from the index header; readResource uses it to work
     * out how much of a resource lies in the current bin and how much continues in the next.
     */
    private static int resTotal;
    /**
     * Number of entries in the resource index; readResource searches resNames only up to this
     * count.
     */
    private static int resCount;
    /**
     * resSizes, resBins, resSkips and resNames are parallel arrays indexed by index entry: byte
     * size, number of the bin file the data starts in, and the number of bytes to skip in that bin
     * before the data begins.
     */
    static int[] resSizes;
    static int[] resBins;
    static int[] resSkips;
    static String[] resNames;
    /**
     * The fields from here to resBin hold the state of the readResource call in progress: the open
     * bin stream, the bytes skipped in it, the matched entry and the current bin number.
     */
    private static InputStream resStream;
    private static int resSkipped;
    private static int resIndex;
    private static int resBin;
    public static boolean unlocked;
    /**
     * A value of 0 means the feature is on: playEffect plays sound only while musicOff is 0 and
     * vibrates only while vibrateOff is 0; handleInput flips each setting between 0 and 1.
     */
    private static int musicOff;
    private static int hintsOff;
    private static int vibrateOff;
    /**
     * Loaded and saved together with Game.levelNumber; setMenu(10) lists levels from stage down to
     * 0, so it bounds the level-select menu.
     */
    public static byte stage;
    /**
     * Thirteen per-level percentages, saved at bytes 21 to 33 of the record; drawMenu shows the
     * entry for the level under the cursor in the level-select footer.
     */
    public static byte[] progress;
    private static Random random;
    /**
     * Indexed in parallel with images, imageWidths, imageFlags, imageLoaded and frameSets;
     * loadSprite refuses names starting with '*', '_' or ':', and loadFrames skips empty names and
     * those starting with '_' or ':'.
     */
    static final String[] spriteNames;
    public static final int spriteCount;
    /**
     * Sized to spriteCount in loadResources; a slot stays null until loadSprite decodes
     * "<name>.png" for that sprite.
     */
    public static Image[] images;
    public static int[] imageWidths;
    /**
     * Set to 0 by loadSprite after a load; a later loadSprite call with the same type byte returns
     * -1 and keeps the image.
     */
    public static byte[] imageFlags;
    public static boolean[] imageLoaded;
    /**
     * Two bytes per frame id: the sprite index whose image and frame set are used, then the number
     * of the 6-byte record within that set.
     */
    public static byte[] frameData;
    /**
     * One byte array per sprite, loaded from "<name>.fr" as consecutive 6-byte records: left, top,
     * width, height, offset X, offset Y.
     */
    public static byte[][] frameSets;
    /**
     * The fields down to frameMode hold the record that drawFrame or frameExtent decoded most
     * recently; they are overwritten on each call.
     */
    private static short frameLeft;
    private static short frameTop;
    private static byte frameW;
    private static byte frameH;
    private static byte frameOffX;
    private static byte frameOffY;
    static byte frameImage;
    private static byte frameMode;
    /**
     * Index of the next byte to read in frameSets[frameImage]; set to record number times 6, so
     * record 3 starts at byte 18.
     */
    static int frameCursor;
    private static int drawX;
    private static int drawY;
    private static byte[] pendingBytes;
    /**
     * A strip of 11 equally wide cells; digitW is one cell and digitH the full image height.
     */
    static Image digitImage;
    static int digitW;
    static int digitH;
    /**
     * One player per soundFiles entry, created by loadSounds; an entry whose type byte is neither
     * 0 nor 1, or whose creation failed, stays null.
     */
    public static Player[] sounds;
    /**
     * Sound ids, with -1 for none: the sound last started, the one startQueuedSound will start
     * next, and the one after it.
     */
    private static int playingSound;
    private static int queuedSound;
    private static int nextSound;
    /**
     * Vibration length in milliseconds per effect id; a 0 entry means that effect does not
     * vibrate.
     */
    private static short[] vibrateMs;
    /**
     * Pairs indexed by sound id times 2; loadSounds reads only the first byte of each pair.
     */
    private static byte[] soundTypes;
    private static String[] soundFiles;
    public static String boxText;
    public static int boxWidth;
    public static int boxHeight;
    public static int boxLeft;
    public static int boxTop;
    /**
     * Added to or taken from in steps of lineHeight by scrollBox; closeBox resets it to 0.
     */
    public static int scrollOffset;
    public static int boxPadding;
    /**
     * Written as 0 when a box opens.
     */
    private static int boxState;
    /**
     * Set when the message row has a nonzero mode: the box then has no choices, and drawBoxFooter
     * and drawArrow draw nothing.
     */
    public static boolean textTimed;
    private static Image sfontImage;
    public static Font font;
    /**
     * Font height plus 2 pixels, the scroll step of scrollBox.
     */
    private static int lineHeight;
    public static int titleId;
    public static int titleIcon;
    public static int textTimer;
    public static int textDuration;
    /**
     * Action codes from columns 2 and 3 of the message row, carried out by chooseOption; -1 means
     * that side does nothing.
     */
    public static int choiceLeft;
    public static int choiceRight;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    /**
     * The menu arrays below are indexed by HUD item 0 to 6; updateMenu animates items 0 to 5.
     */
    static int menuCount;
    static int menuIndex;
    private static int blinkCounter;
    /**
     * Per-item position, speed and timer; menuState holds the phase: 0 sliding in, 3 shown, 1
     * sliding out, 4 parked, 2 showing a new value before sliding out.
     */
    public static int[] menuX;
    public static int[] menuSpeed;
    public static int[] menuY;
    public static int[] menuState;
    public static int[] menuTimer;
    /**
     * Icon id and value that updateMenu refreshes on every call before drawing.
     */
    public static int[] menuIcon;
    public static int[] menuValue;
    /**
     * Text of a kind-51 menu row, wrapped to panelW by setMenu and drawn by drawMenu.
     */
    private static String scrollText;
    /**
     * Column 1 of the current menu row: 50 is a paged list, 51 is a scrolling text page.
     */
    public static short menuKind;
    /**
     * menuFirst holds column 0 of the current row, menuId is the row of menuTable in use, and
     * menuLength is the number of option pairs in it.
     */
    private static short menuFirst;
    private static int menuId;
    private static int menuLength;
    public static int textX;
    public static int textY;
    public static int panelX;
    public static int panelY;
    public static int panelW;
    public static int panelH;
    /**
     * Vertical text offset for kind-51 pages; 0 is the top, and each scroll down subtracts one
     * line of font.height + 2 pixels.
     */
    private static int scrollPos;
    public static int footerH;
    /**
     * Column of menuTable[menuId] holding the action of the selected pair, always odd: 3 for the
     * first pair, 5 for the second; -1 on text pages.
     */
    private static int cursorIndex;
    /**
     * Zero-based number of the selected pair; it moves in step with cursorIndex, so cursorIndex =
     * 3 + 2 * cursorPage.
     */
    private static int cursorPage;
    /**
     * Count of submenus entered from the root; the back key and the soft-key label only act while
     * it is above 0.
     */
    public static int menuDepth;
    public static boolean showUpArrow;
    public static boolean showDownArrow;
    /**
     * Each row: column 0 is kept in menuFirst, column 1 is the menu kind, then pairs of text index
     * and action value; on kind-51 rows column 2 is the text index of the page.
     */
    private static short[][] menuTable;
    /**
     * drawMenu paints a kind-51 page once and then sets this; handleInput clears it when the page
     * scrolls or the back key is pressed.
     */
    public static boolean menuDrawn;

    /**
     * Loads everything in a fixed order, and each finished step advances Game.maxProgress. Texts
     * come first because the wrapping at the end rewrites them, and the image tables must exist
     * before the sprite list fills them.
     */
    public static void loadResources() {
        // Texts come first so the wrapping at the end of this method has strings to rewrite.
        loadTextFile("tx");
        Game.maxProgress++;

        try {
            InputStream indexStream;
            // The index file holds resTotal, resCount and then, per entry, a name, a size, a bin
            // number and a skip count, each terminated by CR plus one further byte.
            if ((indexStream = MainCanvas.midlet.getClass().getResourceAsStream("/res-head.bin")) != null) {

                resTotal = readInt(indexStream);
                resCount = readInt(indexStream);
                resNames = new String[resCount];
                resSizes = new int[resCount];
                resBins = new int[resCount];
                resSkips = new int[resCount];
                for (int index = 0;
                     index < resCount;
                     index++) {

                    // The name is read byte by byte up to CR, and skip(1) then drops the byte
                    // after the CR, so each name line ends in two bytes like the numbers do.
                    String name = "";
                    int c;
                    do
                    if ((c = indexStream.read()) != '\r') {
                        name = new StringBuffer().append(name).append(
                                (char) c).toString();
                    }
                    while (c != '\r');
                    indexStream.skip(1L);
                    resNames[index] = name;

                    resSizes[index] = readInt(indexStream);

                    resBins[index] = readInt(indexStream);

                    resSkips[index] = readInt(indexStream);
                }
                indexStream.close();
            }
            System.gc();
        } catch (Exception exception) {
        }
        Game.maxProgress++;

        byte[] data;
        // This is the first use of readResource, so it depends on the index having loaded.
        sfontImage = Image.createImage(
                data = readResource("sfont.png"), 0,
                data.length);

        GameResources.font = new Font();

        lineHeight = font.height + 2;
        Game.maxProgress++;

        TileMap.loadObjData();

        // Default settings and progress; loadSave overwrites them only when a record already
        // exists.
        unlocked = false;
        stage = 0;
        musicOff = 0;
        hintsOff = 0;
        vibrateOff = 1;
        Game.levelNumber = 0;
        progress = new byte[13];
        Game.maxProgress++;

        loadSave();
        Game.maxProgress++;

        // Writing straight back creates the record on a first run, so later saves find exactly one
        // record and update it.
        saveGame();
        Game.maxProgress++;

        digitImage = Image.createImage(
                data = readResource("numbers.png"), 0,
                data.length);
        // The digit image holds 11 equal cells side by side; a 110-pixel-wide strip gives cells of
        // 10 pixels.
        digitW = digitImage.getWidth() / 11;
        digitH = digitImage.getHeight();
        Game.maxProgress += 2;

        // These tables must exist before loadFrames and loadSpriteList index them by sprite
        // number.
        images = new Image[spriteCount];
        imageWidths = new int[spriteCount];
        imageLoaded = new boolean[spriteCount];
        imageFlags = new byte[spriteCount];
        Game.maxProgress++;

        loadFrames();
        Game.maxProgress++;

        loadSpriteList("core.lst");
        Game.maxProgress++;

        loadSounds();

        // The first 48 texts wrap at 85 pixels, texts 132 and 122 at 102 and text 14 at 64; each
        // result gains wrapText's trailing "||".
        for (int index = 0; index < 48; index++) {
            texts[index] = wrapText(texts[index], 85);
        }
        texts[132] = wrapText(texts[132], 102);
        texts[122] = wrapText(texts[122], 102);

        texts[14] = wrapText(texts[14], 64);
    }

    private static boolean loadTextFile(String resName) {


        // The table has 142 slots, but only 141 strings are read below.
        texts = new String[142];


        InputStream textStream = null;
        try {
            // The text file holds 16-bit little-endian characters; its first two bytes are skipped
            // before the first string.
            textStream = resName.getClass().getResourceAsStream(new StringBuffer().append('/').append(resName).toString());
            textStream.skip(2L);


            if (textStream == null) {
                return false;
            }

            // Strings are read in file order, so text index n is the n-th line of the file.
            for (int index = 0; index < 141; index++) {
                texts[index] = readString(textStream);
            }

            textStream.close();
            System.gc();
            return true;
        } catch (Exception ex) {
            if (textStream != null) {
                try {
                    textStream.close();
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    /**
     * Reads characters of two bytes each, low byte first, until a 0, tab, LF or CR character; the
     * two bytes skipped afterwards drop one more character, so a CR LF ending is consumed whole,
     * for example bytes 'H',0,'i',0,13,0,10,0 give "Hi" and leave the stream after the LF.
     */
    private static String readString(InputStream stream) throws IOException {
        String result = "";
        int ch;
        while (((ch = stream.read() | stream.read() << 8) != 0) && (ch != 9) &&
                (ch != 10) &&
                (ch != 13)) {

            result = new StringBuffer().append(result).append((char) ch).
                    toString();
        }

        stream.skip(2L);
        return result;
    }

    /**
     * Walks the text adding each character's system-font width and inserts '|' before the first
     * character that pushes the running width past lineWidth, so lines break mid-word; an existing
     * '|' resets the width, and the result always ends with "||". With 4-pixel characters and
     * lineWidth 10, "abcd" becomes "ab|cd||".
     */
    public static String wrapText(String input, int lineWidth) {
        StringBuffer buffer;
        (buffer = new StringBuffer(input)).append('|');
        buffer.append('|');
        int index = 0;
        int width = 0;
        while (index < buffer.length()) {
            char ch;
            if ((ch = buffer.charAt(index)) == '|') {
                width = 0;
                index++;
            } else if ((width += Font.systemFont.charWidth(ch)) > lineWidth) {
                buffer.insert(index, '|');
                width = 0;
                index++;
            } else {
                index++;
            }
        }
        return buffer.toString();
    }

    /**
     * Collects bytes from offset up to, but not including, the first byte equal to 13, each byte
     * cast to a char; callers step over the 13 and one more byte.
     */
    public static String readCString(byte[] data, int offset) {
        StringBuffer buffer = new StringBuffer("");
        int index = offset;
        while (data[index] != 13) {

            buffer.append((char) data[index]);
            index++;
        }

        return buffer.toString();
    }

    /**
     * Parses decimal ASCII digits up to CR and then reads one more byte, so "42\r\n" gives 4 * 10
     * + 2 = 42 and leaves the stream after the LF; an empty line gives 0.
     */
    private static int readInt(InputStream stream) throws IOException {
        int result = 0;
        int ch;
        do {
            if ((ch = stream.read()) != '\r') {
                result = result * 10 + ch - 48;
            }
        } while (ch != '\r');
        stream.read();
        return result;
    }

    /**
     * Finds the entry by exact name, skips resSkips bytes in its starting bin, then reads up to
     * the end of that bin and continues in bin+1, bin+2 and so on until resSizes bytes are in the
     * array.
     */
    public static byte[] readResource(String resName) {
        byte[] data = null;
        try {
            int index;
            for (index = 0; index < resCount; index++) {
                if ((resNames[index] != null) &&
                        (resName.equals(resNames[index]))) {
                    break;
                }
            }
            // A name not in the index gives -1, the array access below throws, and the method
            // returns null.
            if (index == resCount) {
                index = -1;
            }

            resIndex = index;
            resStream = MainCanvas.midlet.getClass().getResourceAsStream(
                    new StringBuffer().append("/bin").append(
                            resBins[resIndex]).toString());
            resBin = resBins[resIndex];
            if (resStream != null) {
                int skipNeeded = resSkips[resIndex];
                for (int i = 0; i < skipNeeded; i++) {
                    resStream.read();
                }
                resSkipped = resSkips[resIndex];
            }


            // The first chunk is bounded by what is left in this bin: with resTotal 1000, skip 900
            // and size 250 it reads 100 bytes here and 150 from the next bin.
            int size = (data = new byte[resSizes[resIndex]]).length;
            int chunk = size <= resTotal - resSkipped ? size : resTotal -
                    resSkipped;
            int offset = 0;
            // a resource may continue in the following bin files
            while (true) {
                int read;
                // read may return fewer bytes than asked, so the loop repeats until the chunk is
                // complete.
                do {

                    read = resStream.read(data, offset, chunk);
                    offset += read;
                    chunk -= read;
                    size -= read;
                } while (chunk > 0);


                // Each bin stream is closed before the next one opens, so only one stream is open
                // at a time.
                if (resStream != null) {
                    resStream.close();
                    resStream = null;
                }
                System.gc();

                if (size <= 0) {
                    return data;
                }
                resBin++;
                resStream = MainCanvas.midlet.getClass().getResourceAsStream(
                        new StringBuffer().append("/bin").append(resBin).
                        toString());
                // Data in a following bin starts at its first byte, so no skip applies.
                resSkipped = 0;
                chunk = size < resTotal ? size : resTotal;
            }
        } catch (Exception exception) {
        }
        // Any exception ends the method with whatever data holds, which is null if it failed
        // before the array was allocated.
        return data;
    }

    /**
     * Opens the store, creating it when missing, and copies record 1 into the settings, Game
     * fields and progress; an empty store leaves the defaults that loadResources set, and a
     * failure to open or read returns false.
     */
    private static boolean loadSave() {
        byte[] buffer = new byte[37];
        RecordStore store;
        int recordCount;
        try {
            recordCount = (store = RecordStore.openRecordStore(
                    "-DM-DieHard-", true)).getNumRecords();
        } catch (Exception ex) {
            return false;
        }
        if (recordCount != 0) {
            try {
                store.getRecord(1, buffer, 0);
            } catch (Exception ex) {
                return false;
            }
            int index = 0;



            // Record layout, 37 bytes: settings and stats at 0–6, playerFlags big-endian at 7–8,
            // stage at 9, shotDamage at 10–11, maxAmmo at 12, grenades at 13, ammo big-endian at
            // 14–15, then lives, flashlight, bonusF, bonusG and key at 16–20, and 13 progress
            // bytes at 21–33. Bytes 34–36 are unused.
            unlocked = buffer[(index++)] == 1;

            musicOff = buffer[(index++)];

            hintsOff = buffer[(index++)];

            vibrateOff = buffer[(index++)];

            Game.statA = buffer[(index++)];

            Game.statB = buffer[(index++)];

            Game.statC = buffer[(index++)];

            // Two bytes rebuild the 16-bit flags, high byte first; the mask stops a negative low
            // byte from setting the upper bits.
            Game.playerFlags = (short) ((buffer[(index++)] & 0xFF) << 8 |
                                        buffer[(index++)] & 0xFF);

            // The stored stage also becomes the current level number.
            Game.levelNumber = stage = buffer[(index++)];

            // shotDamage is stored as hundreds and remainder, so 250 is saved as 2 and 50.
            Game.shotDamage = (short) (buffer[(index++)] * 100);
            Game.shotDamage = (short) (Game.shotDamage + buffer[(index++)]);

            Game.maxAmmo = buffer[(index++)];

            Game.grenades = buffer[(index++)];

            // Ammo is rebuilt big-endian, the same way as playerFlags.
            Game.ammo = (short) ((buffer[(index++)] & 0xFF) << 8 |
                                   buffer[(index++)] & 0xFF);

            Game.lives = buffer[(index++)];

            Game.hasFlashlight = buffer[(index++)] != 0;

            Game.bonusF = buffer[(index++)];

            Game.bonusG = buffer[(index++)];

            Game.hasKey = buffer[(index++)] != 0;
            for (int i = 0; i < progress.length; i++) {

                progress[i] = buffer[(index++)];
            }
        }


        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Packs the same 37-byte layout that loadSave reads, in the same order, so the two methods
     * must change together.
     */
    public static boolean saveGame() {
        byte[] buffer = new byte[37];
        int index = 0;

        buffer[(index++)] = (unlocked ? (byte) 1 : 0);

        buffer[(index++)] = (byte) musicOff;

        buffer[(index++)] = (byte) hintsOff;

        buffer[(index++)] = (byte) vibrateOff;

        buffer[(index++)] = Game.statA;

        buffer[(index++)] = Game.statB;

        buffer[(index++)] = Game.statC;

        // High byte first, matching the read in loadSave.
        buffer[(index++)] = (byte) (Game.playerFlags >> 8);
        buffer[(index++)] = (byte) Game.playerFlags;

        buffer[(index++)] = stage;

        // The hundreds byte is signed, so shotDamage from 0 to 12799 survives the round trip.
        buffer[(index++)] = (byte) (Game.shotDamage / 100);

        // A remainder of 0 to 99 always fits in a byte.
        buffer[(index++)] = (byte) (Game.shotDamage % 100);

        buffer[(index++)] = Game.maxAmmo;

        buffer[(index++)] = Game.grenades;

        // Ammo is split big-endian like playerFlags.
        buffer[(index++)] = (byte) (Game.ammo >> 8);
        buffer[(index++)] = (byte) Game.ammo;

        buffer[(index++)] = Game.lives;

        buffer[(index++)] = (Game.hasFlashlight ? (byte) 1 : 0);

        buffer[(index++)] = Game.bonusF;

        buffer[(index++)] = Game.bonusG;

        buffer[(index++)] = (Game.hasKey ? (byte) 1 : 0);
        for (int i = 0; i < progress.length; i++) {

            buffer[(index++)] = progress[i];
        }
        RecordStore store = null;
        try {
            int recordCount;
            // With exactly one record, record 1 is overwritten; any other count adds a new record.
            if ((recordCount = (store = RecordStore.openRecordStore(
                    "-DM-DieHard-", true)).getNumRecords()) == 1) {

                store.setRecord(1, buffer, 0, buffer.length);
            } else {

                store.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // The store is closed on every path, including after a failed write.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    /**
     * For max > min the result lies in min to max - 1: with min 3 and max 7, nextInt % 4 ranges
     * from -3 to 3, its absolute value from 0 to 3, so the result is 3 to 6; equal bounds return
     * min.
     */
    public static int randomRange(int min, int max) {
        if (max - min == 0) {
            return min;
        }
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    /**
     * Returns the sprite index when its image is present and marked loaded, or after decoding
     * "<name>.png"; returns -1 for a name not in spriteNames, for names starting with '*', '_' or
     * ':', for a failed load, and when an image exists whose imageFlags equals type.
     */
    public static int loadSprite(String name, byte type) {
        if (name.charAt(0) == '*') {
            return -1;
        }
        int index;
        for (index = 0; index < spriteNames.length; index++) {
            if (spriteNames[index].compareTo(name) == 0) {
                break;
            }
        }
        if (index == spriteNames.length) {
            return -1;
        }

        // A present image marked loaded is reused without reading anything.
        if ((images[index] != null) && (imageLoaded[index])) {
            return index;
        }
        if ((images[index] != null) && (imageFlags[index] == type)) {
            return -1;
        }
        // The slot is cleared before the prefix checks, so a '_' or ':' name leaves its slot
        // empty.
        images[index] = null;
        if (name.charAt(0) == '_') {
            return -1;
        }
        if (name.charAt(0) == ':') {
            return -1;
        }
        try {
            pendingBytes = null;
            pendingBytes = readResource(new StringBuffer().append(name).append(
                    ".png").toString());
            // The loaded mark is cleared before decoding.
            imageLoaded[index] = false;
            if (pendingBytes == null) {
                return -1;
            }
            images[index] = Image.createImage(pendingBytes, 0,
                                              pendingBytes.length);
            imageWidths[index] = images[index].getWidth();
            imageFlags[index] = 0;
        } catch (Exception ex) {
            images[index] = null;
            return -1;
        }
        return index;
    }

    /**
     * The list resource holds pairs of 13-terminated strings, each followed by one more byte: a
     * sprite name, then its type as decimal text; each pair loads one sprite and advances the
     * loading progress by one.
     */
    private static void loadSpriteList(String resName) {
        int cursor = 0;
        byte[] data = readResource(resName);
        while (cursor < data.length) {
            String name = readCString(data, cursor);
            // The type string starts after the name, its 13 byte and the byte that follows it,
            // hence name.length() + 2.
            String type = readCString(data, cursor + (name.length() + 2));
            cursor += name.length() + 2 + (type.length() + 2);
            loadSprite(name, Byte.parseByte(type));
            Game.maxProgress++;
        }
    }

    /**
     * frames.bin maps frame ids to sprites, and each sprite with a plain name gets its own record
     * set from "<name>.fr"; both must be loaded before drawFrame runs.
     */
    private static void loadFrames() {
        frameData = readResource(
                "frames.bin");
        frameSets = new byte[spriteNames.length][];
        for (int i = 0; i < spriteNames.length;
                     i++) {
            if ((spriteNames[i].length() != 0) &&
                    (spriteNames[i].charAt(0) != '_') &&
                    (spriteNames[i].charAt(0) != ':')) {
                frameSets[i] = readResource(
                        new StringBuffer().append(spriteNames[i]).append(
                                ".fr").toString());
            }
        }
    }

    /**
     * Looks up the frame's sprite and 6-byte record, clips to the cell and draws the whole sheet
     * offset so that the cell's anchor point lands on posX, posY; the third argument is not read.
     */
    public static void drawFrame(Graphics g, int frameId, int unusedFlags,
                                 int posX, int posY) {
        // each frame record holds left, top, width, height, offsetX, offsetY
        frameImage = frameData[(frameId << 1)];
        frameCursor = frameData[((frameId << 1) + 1)] * 6;
        frameMode = 0;
        // Left and top are masked to 0 to 255; width, height and offsets keep their signed byte
        // values.
        frameLeft = (short) (frameSets[frameImage][(frameCursor++)] & 0xFF);
        frameTop = (short) (frameSets[frameImage][(frameCursor++)] & 0xFF);

        frameW = frameSets[frameImage][(frameCursor++)];
        frameH = frameSets[frameImage][(frameCursor++)];

        frameOffX = frameSets[frameImage][(frameCursor++)];
        frameOffY = frameSets[frameImage][frameCursor];
        // The base clip depends on the game state; clipRect below narrows it further.
        if (Game.state == 5) {
            MainCanvas.clipPlayfield(g);
        } else {
            MainCanvas.clipSquare(g);
        }
        if (frameMode > 4) {
            g.clipRect(posX - (frameW - frameOffX), posY - frameOffY, frameW,
                       frameH);
            MainCanvas.directGraphics.drawImage(images[frameImage],
                                                posX - (imageWidths[frameImage] - (frameLeft + frameOffX)),
                                                posY - (frameTop + frameOffY),
                                                Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        } else {

            // The frame's top-left corner is the anchor minus its offsets.
            drawX = (posX - frameOffX);
            drawY = (posY - frameOffY);
            // Part of the frame left of or above the screen is cut from the width or height: posX
            // 3 with offset 8 gives drawX -5, so a 20-pixel width becomes 15 and drawX becomes 0.
            if (drawX < 0) {
                frameW = (byte) (frameW + drawX);
                drawX = 0;
            }
            if (drawY < 0) {
                frameH = (byte) (frameH + drawY);
                drawY = 0;
            }
            // After trimming, the frame is skipped when its width or height has become negative.
            if ((drawX + frameW < 0) || (drawY + frameH < 0)) {
                return;
            }
            // The clip shows only the on-screen part of this cell of the sheet. The image is
            // shifted by frameLeft and frameTop so the cell sits at posX - offX, posY - offY.
            g.clipRect(drawX, drawY, frameW, frameH);
            g.drawImage(images[frameImage],
                        posX - (frameLeft + frameOffX),
                        posY - (frameTop + frameOffY), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reads the entry at frameData[18] and [19], which is frame id 9, the one updateMenu passes,
     * and returns byte 3 of its record, the frame height; the argument is not read.
     */
    private static int frameExtent(int frameId) {
        frameImage = frameData[18];
        frameCursor = frameData[19] * 6;
        return frameSets[frameImage][(frameCursor + 3)];
    }

    /**
     * Creates one player per sound file: a type byte of 1 makes a WAV player, 0 a MIDI player;
     * realize is called at load so a later start has less to do.
     */
    private static void loadSounds() {
        playingSound = -1;
        sounds = new Player[soundFiles.length];
        for (int i = 0; i < soundFiles.length; i++) {
            byte soundType;
            if ((soundType = soundTypes[(i << 1)]) == 1) {
                try {
                    InputStream stream = soundFiles.getClass().
                                         getResourceAsStream(
                                                 new StringBuffer().append('/').append(soundFiles[i]).
                                                 toString());

                    sounds[i] = Manager.createPlayer(stream, "audio/x-wav");


                    sounds[i].realize();
                } catch (Exception ex) {
                }
            } else if (soundType == 0) {
                try {
                    InputStream stream = soundFiles.getClass().
                                         getResourceAsStream(
                                                 new StringBuffer().append('/').append(soundFiles[i]).
                                                 toString());



                    sounds[i] = Manager.createPlayer(stream, "audio/midi");


                    sounds[i].realize();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Starts queuedSound only when nothing has played yet or the current player is in state 300,
     * PREFETCHED, meaning it has stopped or finished; the old player is stopped and deallocated
     * first, then the queue shifts up by one slot.
     */
    public static void startQueuedSound() {
        if (queuedSound != -1) {
            if ((playingSound == -1) ||
                    ((playingSound != -1) && (sounds[playingSound].getState() == 300))) {
                try {
                    if (playingSound != -1) {
                        sounds[playingSound].stop();
                        sounds[playingSound].deallocate();
                    }
                    sounds[queuedSound].start();
                } catch (Exception exception) {
                }
                // The queue advances even when start threw, so a failing sound is not retried.
                playingSound = queuedSound;
                queuedSound = nextSound;
                nextSound = -1;
            }
        }
    }

    /**
     * Ids 4, 5 and 6 are ignored entirely; other ids vibrate for vibrateMs[sfxId] milliseconds
     * when vibration is on, and with music on go into the first empty queue slot, or are dropped
     * when both slots are full.
     */
    public static void playEffect(int sfxId) {
        if ((sfxId != 4) && (sfxId != 5) && (sfxId != 6)) {
            if ((vibrateOff == 0) && (vibrateMs[sfxId] != 0)) {
                Display.getDisplay(MainCanvas.midlet).vibrate(vibrateMs[sfxId]);
            }
            if (musicOff == 0) {
                if (queuedSound == -1) {
                    queuedSound = sfxId;
                } else if (nextSound == -1) {
                    if (sfxId == 4) {
                        queuedSound = sfxId;
                    } else if ((sfxId != 5) || (nextSound != sfxId)) {
                        nextSound = sfxId;
                    }
                }
            }
        }
    }

    /**
     * Stops every player and empties the queue; null players throw and are skipped by the catch,
     * and playingSound keeps its value.
     */
    public static void stopSounds() {
        if (sounds != null) {
            for (int i = 0; i < sounds.length; i++) {
                try {
                    sounds[i].stop();
                } catch (Exception exception) {
                }
            }
        }
        queuedSound = -1;
        nextSound = -1;
    }

    /**
     * Clearing boxText marks the box as closed; key state is cleared only for an interactive box,
     * not a timed one.
     */
    public static void closeBox() {
        boxText = null;
        Game.dialogOpen = false;
        scrollOffset = 0;
        if (!textTimed) {
            MainCanvas.clearAllKeys();
        }
        boxHeight = 0;
    }

    /**
     * Opens the box for row messageId of Game.messageTable: [0] a target or -1, [1] the text index
     * masked to 0–255, [2] and [3] the left and right choices, and [4] a mode that, when nonzero,
     * replaces the choices.
     */
    public static void openBox(int messageId, int width, int height, int padding, boolean autoTextHeight) {
        closeBox();
        if (boxText != null) {
            return;
        }
        MainCanvas.clearAllKeys();
        textTimed = false;
        Game.dialogOpen = true;
        // Column 0, when not -1, selects the title text at that value plus 64.
        if (Game.messageTable[messageId][0] != -1) {
            titleIcon = -1;
            titleId = (Game.messageTable[messageId][0] + 64);
            boxState = 0;
        } else {
            titleIcon = -1;
            titleId = -1;
            boxState = 0;
        }
        boxWidth = width;
        boxPadding = padding;
        // Text is wrapped to the box width less padding on each side: width 96 with padding 5
        // leaves 86 pixels.
        boxText = wrapText(
                texts[(short) (Game.messageTable[messageId][1] & 0xFF)],
                width - (padding << 1));
        // The height counts the '|' breaks, including the two that wrapText appends: "ab|cd||" has
        // 3, so it is 4 lines of font.height + 4 pixels.
        if (autoTextHeight) {
            int count = 0;
            String text = boxText;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '|') {
                    count++;
                }
            }
            boxHeight = ((count + 1) * (font.height + 4));
        } else {
            System.out.println(new StringBuffer().append("box height set to:").
                               append(height).toString());
            boxHeight = height;
        }

        canScrollUp = false;
        canScrollDown = false;
        // A nonzero mode sets textTimed and clears both choices, so chooseOption then does nothing.
        if (Game.messageTable[messageId][4] != 0) {
            byte mode = (byte) Game.messageTable[messageId][4];
            textTimed = true;
            textTimer = 0;
            // The mode byte becomes the duration, and the timer starts from 0.
            textDuration = mode;
            choiceRight = -1;
            choiceLeft = -1;
        } else {
            choiceLeft = Game.messageTable[messageId][2];
            choiceRight = Game.messageTable[messageId][3];
        }
    }

    /**
     * Only messageId is used, as the messageTable row; the box is 96 by 56 with padding 5.
     */
    public static void openBoxDefault(int messageId, int width, int height, int padding) {
        openBox(messageId, 96, 56, 5, false);
    }

    /**
     * Direction 0 adds one line to scrollOffset when canScrollUp is set; any other value subtracts
     * one line when canScrollDown is set.
     */
    public static void scrollBox(byte direction) {
        if (direction == 0) {
            if (canScrollUp) {
                scrollOffset += lineHeight;
            }
        } else if (canScrollDown) {
            scrollOffset -= lineHeight;
        }
    }

    /**
     * Side 0 takes the left choice and 1 the right; a side set to -1 does nothing, and each action
     * code runs its own effect below, most of them closing the box.
     */
    public static void chooseOption(byte side) {
        int choice = -1;
        if ((side == 0) && (choiceLeft != -1)) {
            choice = choiceLeft;
        }
        if ((side == 1) && (choiceRight != -1)) {
            choice = choiceRight;
        }
        if (choice == -1) {
            return;
        }
        switch (choice) {
            case 0:
                // Sets MainCanvas.pressedKeys to a fixed mask before closing.
                MainCanvas.pressedKeys = 1717986918;
                closeBox();
                break;
            case 1:
                closeBox();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
            case 10:
                // The bonus counter grows and HUD item 3, which shows Game.bonusC, is reset so it
                // can slide back in.
                Game.bonusC++;
                resetMenuItem(3, false);
                closeBox();
                break;
            case 7:
            case 14:
                closeBox();
                // Ends the level with result 1.
                Game.levelActive = false;
                Game.levelResult = 1;
                break;
            case 8:
                Game.bonusG++;
                closeBox();
                break;
            case 9:
                closeBox();
                Game.mapAvailable = true;
                break;
            case 11:
                closeBox();
                Game.bonusF++;
                break;
            case 12:
                closeBox();
                Game.bonusG++;
                break;
            case 13:
                MainCanvas.pressedKeys = 1717986918;
                closeBox();
                // Sets Game.stateTime to 300000 ms after the current time.
                Game.stateTime = (System.currentTimeMillis() + 300000L);
                break;
            case 15:
                MainCanvas.pressedKeys = 1717986918;
                closeBox();
                Game.stateTime = (System.currentTimeMillis() + 300000L);
        }
    }

    /**
     * Paints a black 16-pixel strip along the bottom of the 128 × 128 screen and right-aligns the
     * text in it. Nothing is drawn while textTimed.
     */
    public static void drawBoxFooter(Graphics g, int textId) {
        if (textTimed) {
            return;
        }
        MainCanvas.clipSquare(g);
        g.setColor(-16777216);
        g.fillRect(0, 112, 128, 16);
        // The x position is 128 minus the text width, so the text ends at the right edge.
        font.drawString(g, texts[textId],
                        128 - Font.systemFont.stringWidth(texts[textId]), 114,
                        0);
    }

    /**
     * Draws a small three-line triangle: 0 points up, 1 down, 2 left, 3 right. size is not read.
     * Nothing is drawn while textTimed.
     */
    public static void drawArrow(Graphics g, int direction, int size,
                                 int posX, int posY, int color) {
        // Every direction is drawn one pixel lower than posY.
        posY++;
        if (textTimed) {
            return;
        }
        int x = posX;
        int y = posY;
        g.setColor(color);
        switch (direction) {
            case 0:
                posY += 2;
                // Three lines of length 0, 2 and 4, each one pixel left and lower than the last,
                // so the tip is at the top.
                for (int lineLength = 0; lineLength <= 5; lineLength += 2) {

                    g.drawLine(posX, posY, posX + lineLength, posY);
                    posX--;
                    posY++;
                }
                break;
            case 1:
                posX -= 2;
                // The down arrow is placed relative to boxHeight: it starts at posY + boxHeight -
                // 5 and its lines shrink from 4 to 0, with the tip at the bottom.
                posY += boxHeight - 5;
                for (int lineLength = 5; lineLength >= 0; lineLength -= 2) {

                    g.drawLine(posX, posY, posX + lineLength, posY);
                    posX++;
                    posY++;
                }
                break;
            case 2:
                posY += 2;
                // Vertical lines of length 0, 2 and 4, each one pixel right and higher, so the tip
                // points left.
                for (int lineLength = 0; lineLength <= 5; lineLength += 2) {

                    g.drawLine(posX, posY, posX, posY + lineLength);
                    posX++;
                    posY--;
                }
                break;
            case 3:
                // Vertical lines of length 4, 2 and 0 from the unshifted copies, each one pixel
                // right and lower, so the tip points right.
                for (int lineLength = 5; lineLength >= 0; lineLength -= 2) {

                    g.drawLine(x, y, x, y + lineLength);
                    x++;
                    y++;
                }
        }
    }

    /**
     * Items sliding in (state 0) or shown (state 3) are left as they are; others go back
     * off-screen at x 130, one row of 10 pixels higher per index, and either slide in (state 0)
     * or, with sliding set, wait at x 112 in state 2.
     */
    public static void resetMenuItem(int index, boolean sliding) {
        if ((menuState[index] == 0) || (menuState[index] == 3)) {
            return;
        }
        menuY[index] = (96 - index * 10);
        menuX[index] = 130;
        blinkCounter = 0;
        if ((sliding) && (index != 0)) {
            menuX[index] = 112;
            menuState[index] = 2;
        } else {
            menuState[index] = 0;
        }
        // Item 0 moves vertically rather than horizontally and starts at 4, 114 at the bottom
        // left.
        if (index == 0) {
            menuX[index] = 4;
            menuY[index] = 114;
        }
    }

    /**
     * Advances and draws HUD items 0 to 5 through the phases: slide in, hold for 90 calls, slide
     * out unless Game.inMenu, park; state 2 holds at x 112 for 90 calls before sliding out.
     */
    public static void updateMenu(Graphics g) {
        int shown = 0;
        menuIcon[0] = 9;
        menuValue[0] = Game.player.health;
        menuIcon[1] = 10;
        menuValue[1] = Game.grenades;
        menuIcon[2] = 11;
        menuValue[2] = Game.ammo;
        menuIcon[3] = 12;
        menuValue[3] = Game.bonusC;
        menuIcon[4] = 13;
        menuValue[4] = Game.lives;
        menuIcon[5] = 14;
        menuValue[5] = Game.ammo;
        menuIcon[6] = 15;
        menuValue[6] = Game.ammo;
        for (int i = 0; i < 6; i++) {

            if (menuState[i] == 0) {

                // Item 0 rises 4 pixels per call to 112 minus (frame 9 height + 2); with height 10
                // the target is 100, and from 114 it goes 110, 106, 102, 98, then snaps to 100.
                if (i == 0) {

                    if (menuY[i] > 112 -
                            (frameExtent(9) + 2)) {
                        menuY[i] -= 4;
                    } else {

                        menuY[i] = (112 -
                                    (frameExtent(9) + 2));

                        menuState[i] = 3;
                    }
                } else {
                    // Other items accelerate up to 4 pixels per call while moving left to x 112.
                    if (menuSpeed[i] < 4) {
                        menuSpeed[i]++;
                    }

                    if (menuX[i] > 112) {
                        menuX[i] -= menuSpeed[i];
                    } else {

                        menuSpeed[i] = 4;

                        menuState[i] = 3;
                    }
                }
            }

            if (menuState[i] == 1) {
                // Items wait in place while Game.inMenu is set and only then slide out.
                if (!Game.inMenu) {
                    if (menuSpeed[i] > 4) {
                        menuSpeed[i]--;
                    }

                    if (i == 0) {
                        if (menuY[i] < 114) {
                            menuY[i] += 4;
                        } else {

                            menuY[i] = 114;
                            menuSpeed[i] = 4;
                            menuState[i] = 4;
                        }
                    } else if (menuX[i] < 128) {
                        menuX[i] += menuSpeed[i];
                    } else {

                        // The parked speed of 2 means the next slide-in accelerates from 2 up to
                        // 4.
                        menuSpeed[i] = 2;
                        menuState[i] = 4;
                    }
                }
            }
            if (menuState[i] == 2) {
                if (menuTimer[i] < 90) {
                    menuTimer[i]++;
                } else {
                    menuTimer[i] = 0;
                    menuState[i] = 1;
                }
            }
            if (menuState[i] == 3) {
                if (i == 0) {

                    // Item 0 runs changeHealth(0) on each call while shown and only starts its
                    // hold timer once the displayed health has reached the real value.
                    Game.changeHealth(0);
                }


                if ((i != 0) ||
                    (Game.displayedHealth == Game.player.health)) {
                    if (menuTimer[i] < 90) {
                        menuTimer[i]++;
                    } else {
                        menuTimer[i] = 0;
                        menuState[i] = 1;
                    }
                }
            }
            // Items that are parked or fully off-screen at x 128 or more are not drawn.
            if ((menuState[i] != 4) && (menuX[i] < 128)) {
                if (menuState[i] == 2) {
                    if (menuTimer[i] < 20) {
                        // For the first 20 of the 90 calls, state 2 draws the value plus one.
                        shown = menuValue[i] + 1;
                        Game.drawNumber(g, menuX[i], menuY[i], shown,
                                        menuIcon[i]);
                    } else {
                        // After that the value blinks: it is drawn while blinkCounter is 0–3 and
                        // hidden for 4–8, then the count restarts. blinkCounter is shared by all
                        // items.
                        shown = menuValue[i];
                        // blink the value while it is shown
                        if (blinkCounter < 8) {
                            if (blinkCounter < 4) {
                                Game.drawNumber(g, menuX[i], menuY[i], shown,
                                                menuIcon[i]);
                                blinkCounter += 1;
                            } else {
                                blinkCounter += 1;
                            }
                        } else {
                            blinkCounter = 0;
                        }
                    }
                } else if (i != 0) {
                    Game.drawNumber(g, menuX[i], menuY[i], menuValue[i],
                                    menuIcon[i]);
                } else {
                    // Item 0 is drawn as frame 9 rather than as a number.
                    drawFrame(g, 9, 0, menuX[i], menuY[i]);
                }
            }
        }
    }

    public static void setMenu(int menuIndex) {
        // Row 10 is rebuilt each time with stage + 1 pairs of text 119 and a level number, from
        // stage down to 0: stage 2 gives {first, kind, 119, 2, 119, 1, 119, 0}.
        if (menuIndex == 10) {
            menuId = menuIndex;
            menuFirst = menuTable[menuId][0];
            menuKind = menuTable[menuId][1];
            menuLength = (stage + 1);
            byte stageValue = stage;
            short[] newMenu = new short[(menuLength << 1) + 2];
            newMenu[0] = menuFirst;
            newMenu[1] = menuKind;
            for (int i = 2; i < newMenu.length; i += 2) {
                newMenu[i] = 119;
                newMenu[(i + 1)] = stageValue;
                stageValue = (byte) (stageValue - 1);
            }
            menuTable[menuId] = newMenu;
            System.gc();

            scrollPos = 0;
            showUpArrow = false;
            showDownArrow = false;
        } else {
            // Row 7 clears menuDepth and becomes row 9 once Game.sequenceComplete is set.
            if (menuIndex == 7) {
                menuDepth = 0;
                if (Game.sequenceComplete) {
                    menuIndex = 9;
                }
            }
            menuId = menuIndex;
            // Row 0 becomes row 1 when unlocked; row 1 has an extra option whose action value 10
            // leads to level select.
            if (menuId == 0) {
                if (unlocked) {
                    menuId = 1;
                } else {
                    menuId = 0;
                }
            }
            menuFirst = menuTable[menuId][0];
            menuKind = menuTable[menuId][1];
            menuLength = ((menuTable[menuId].length - 2) / 2);

            scrollPos = 0;
            showUpArrow = false;
            showDownArrow = false;

            // Text pages set the cursor to -1, so fire in handleInput selects nothing there.
            if (menuKind == 51) {
                scrollText = wrapText(texts[menuTable[menuId][2]], panelW);

                cursorIndex = -1;
                cursorPage = -1;

                return;
            }
        }
        // List menus start on the first pair: action column 3, page 0.
        cursorIndex = 3;
        cursorPage = 0;
    }

    public static void drawMenu(Graphics g) {
        int cursorColor = 0;
        boolean paused = Game.paused;
        g.setClip(0, 0, 128, 128);

        // Paged lists show one option at a time in a footer band 2 * footerH tall, with left and
        // right arrows between pages.
        if (menuKind == 50) {
            int helpIndex = 0;
            // The text index of the selected pair sits one column before its action, at 2 + 2 *
            // cursorPage.
            helpIndex = (short) menuTable[menuId][(2 + (cursorPage << 1))];
            g.setColor(0);
            g.fillRect(-2, 128 - (footerH << 1), 130,
                            footerH << 1);
            g.setColor(8947848);
            g.drawRect(-2, 128 - (footerH << 1), 130,
                            font.height + 4);

            if (menuId == 8) {
                font.drawString(g, texts[111],
                                64 -
                                (Font.systemFont.stringWidth(texts[111]) >>
                                1),
                                128 - (footerH << 1) + 2,
                                0);
            } else if (menuId == 10) {
                // In level select the action column holds the level number, which indexes progress
                // and picks the name: level 0 uses text 121, level 1 text 120, and level 4 shows
                // text 119 followed by " 3".
                byte percent = progress[
                        menuTable[menuId][cursorIndex]];
                String levelName;
                if (menuTable[menuId][cursorIndex] == 0) {
                    levelName = texts[121];
                } else if (menuTable[menuId][cursorIndex] == 1) {
                    levelName = texts[120];
                } else {
                    levelName = new StringBuffer().append(texts[119]).
                                append(" ").append(
                                        menuTable[menuId][cursorIndex] - 1).toString();
                }
                String labelText;
                // At 100 percent the label ends in "{", otherwise in "}".
                if (percent == 100) {
                    labelText = new StringBuffer().append(levelName).append(
                            " (100%) {").toString();
                } else {
                    labelText = new StringBuffer().append(levelName).append(
                            " (").append(percent).append("%) ").append("}").
                            toString();
                }
                font.drawString(g, labelText,
                                64 - (Font.systemFont.stringWidth(labelText) >> 1),
                                128 - (footerH << 1) + 2,
                                0);
            } else {
                font.drawString(g, texts[helpIndex],
                                64 -
                                Font.systemFont.stringWidth(texts[helpIndex]) / 2,
                                128 - (footerH << 1) + 2,
                                0);
            }
            // Arrows are red, or white while their key is held; the left one shows only past the
            // first page and the right one only before the last.
            cursorColor = 16711680;
            if (MainCanvas.isHeld(17)) {
                cursorColor = 16777215;
            }
            if (cursorPage > 0) {
                drawArrow(g, 2, 5, 2, 128 - (footerH << 1) + 2,
                          cursorColor);
            }


            cursorColor = 16711680;
            if (MainCanvas.isHeld(18)) {
                cursorColor = 16777215;
            }
            if (cursorPage < menuLength - 1) {
                drawArrow(g, 3, 5, 128 - 7,
                          128 - (footerH << 1) + 2,
                          cursorColor);
            }

            String text = null;
            // Action values 39 and 40 toggle music and vibration; the value line shows text 96 for
            // setting 0 and text 97 for setting 1.
            if (menuTable[menuId][cursorIndex] == 39) {
                text = texts[(96 + musicOff)];
            }
            if (menuTable[menuId][cursorIndex] == 40) {
                text = texts[(96 + vibrateOff)];
            }
            if (text != null) {
                font.drawString(g, text,
                                64 -
                                Font.systemFont.stringWidth(text) / 2,
                                128 -
                                (font.height + 2), 0);
            }
        } else if ((menuKind == 51) && (scrollText != null) &&
                   (!menuDrawn)) {
            // The page is painted once per change of menuDrawn, from the returned y after the last
            // line.
            int y = font.drawClipped(g, scrollText, textX,
                                          textY + scrollPos, panelY,
                                          panelY + panelH);
            showDownArrow = false;
            showUpArrow = false;
            // Taken together, the two checks show the down arrow only when that y is at least 38
            // pixels below the panel bottom.
            if (y >= panelY + panelH -
                    (font.height + 2)) {
                showDownArrow = true;
            }
            if (y < panelY + panelH + 38) {
                showDownArrow = false;
            }
            // The up arrow appears once the text has scrolled down at least one line.
            if (scrollPos < 0) {
                showUpArrow = true;
            }
            if (showUpArrow) {
                cursorColor = 16711680;
                if (MainCanvas.anyHeld(MainCanvas.keysTop)) {
                    cursorColor = 16777215;
                }
                drawArrow(g, 0, 5, panelX + panelW /
                          2, panelY - 8, cursorColor);
            }
            if (showDownArrow) {
                cursorColor = 16711680;
                if (MainCanvas.anyHeld(MainCanvas.keysBottom)) {
                    cursorColor = 16777215;
                }
                drawArrow(g, 1, 5, panelX + panelW /
                          2, panelY + panelH + 2,
                          cursorColor);
            }
            g.setColor(8947848);
            g.drawLine(-2, 128 - footerH, 130,
                            128 - footerH);
            menuDrawn = true;
        }
        String actionText = texts[98];
        // Row 8 shows texts 59 and 60 as its two soft-key labels and nothing more.
        if (menuId == 8) {
            font.drawString(g, texts[59], 2, 128 -
                           (font.height + 2), 0);
            font.drawString(g, texts[60],
                             128 -
                             (Font.systemFont.stringWidth(texts[60]) + 2),
                             128 -
                             (font.height + 2), 0);
            return;
        } else if (menuDepth > 0) {
            if (Game.state == 5) {
                font.drawString(g, actionText,
                                 128 -
                                 (Font.systemFont.stringWidth(actionText) + 2),
                                 128 -
                                 (font.height + 2), 0);
            } else {
                font.drawString(g, actionText,
                                 128 -
                                 (Font.systemFont.stringWidth(actionText) + 2),
                                 128 -
                                 (font.height + 2), 0);
            }
        }
        // Paged lists also label the left soft key with text 98's neighbour, text 99.
        if (menuKind == 50) {
            font.drawString(g, texts[99], 2, 128 -
                           (font.height + 2), 0);
        }
    }

    /**
     * Applies one frame of menu keys: up and down scroll text pages, left and right move between
     * pairs, fire or key 12 runs the selected action, and key 13 goes back to the root.
     */
    public static void handleInput() {
        if (MainCanvas.anyHeld(MainCanvas.keysTop)) {
            // Scrolling happens only while the matching arrow is shown, and menuDrawn is cleared
            // so the page is painted again.
            if (showUpArrow) {
                menuDrawn = false;
                scrollPos += font.height + 2;
            }
        } else if (MainCanvas.anyHeld(MainCanvas.keysBottom)) {
            if (showDownArrow) {
                scrollPos -= font.height + 2;
                menuDrawn = false;
            }
        }
        if (MainCanvas.anyJustPressed(MainCanvas.keysLeft)) {
            // Column 3 is the first pair, so left stops there.
            if (cursorIndex > 3) {
                if (Game.paused) {
                    playEffect(5);
                }
                cursorIndex -= 2;
                cursorPage -= 1;
            }
        } else if (MainCanvas.anyJustPressed(MainCanvas.keysRight)) {
            if (Game.paused) {
                playEffect(5);
            }
            // Right stops at the last pair: row 2 has 6 columns, so cursorIndex goes from 3 to 5
            // and no further.
            if (cursorIndex < menuTable[menuId].length - 2) {
                cursorIndex += 2;
                cursorPage += 1;
            }
        }
        if ((MainCanvas.anyJustPressed(MainCanvas.keysFire)) ||
            (MainCanvas.isJustPressed(12))) {
            // Row 8 confirms a full reset: progress and stage are wiped, the map setting is
            // cleared, level 0 starts and the save is rewritten.
            if (menuId == 8) {
                unlocked = false;
                for (int i = 0; i < progress.length; i++) {
                    progress[i] = 0;
                }
                Game.levelNumber = 0;
                stage = 0;
                Game.levelActive = false;
                Game.setState(5, 5, false);
                Settings.setValue("mapopen", 0);
                saveGame();
            } else if (menuId == 10) {
                // Level select starts the level number stored in the chosen action column.
                Game.levelNumber = (byte) menuTable[menuId][cursorIndex];
                Game.levelActive = false;
                Game.setState(5, 5, false);
            } else if (cursorIndex > -1) {
                if (Game.paused) {
                    playEffect(5);
                }
                short menuValue;
                // Values 0 to 29 open that row of menuTable one level deeper; 30 to 49 are
                // commands.
                if (((menuValue = menuTable[menuId][cursorIndex]) >= 0) &&
                        (menuValue < 30)) {
                    setMenu(menuValue);
                    menuDepth += 1;
                }
                if ((menuValue >= 30) && (menuValue < 50)) {
                    switch (menuValue) {
                        case 32:
                            // When unlocked, a new game first asks for confirmation through row 8;
                            // otherwise it resets and starts at once.
                            if (unlocked) {
                                setMenu(8);
                                break;
                            }
                            unlocked = false;
                            for (int i = 0; i < progress.length; i++) {
                                progress[i] = 0;
                            }
                            Game.levelNumber = 0;
                            stage = 0;
                            Game.levelActive = false;
                            Game.setState(5, 5, false);
                            saveGame();
                            break;
                        case 33:
                            // From the root rows 0 and 1 it switches to state 7; elsewhere it ends
                            // the level with result 5.
                            if ((menuId != 0) && (menuId != 1)) {
                                Game.levelResult = 5;
                                Game.levelActive = false;
                                break;
                            }
                            Game.levelActive = false;
                            Game.setState(7, 7, false);
                            break;
                        case 43:
                            Game.resumeGame();
                            Game.levelActive = false;
                            Game.levelResult = 0;
                            // Level 9 ends with result 5 instead of 0.
                            if (Game.levelNumber == 9) {
                                Game.levelResult = 5;
                                Game.levelActive = false;
                            }
                            break;
                        case 42:
                            Game.levelActive = false;
                            break;
                        case 41:
                            Game.levelActive = false;
                            Game.setState(5, 5, false);
                            break;
                        case 44:
                            // With statB 0 it shows text page 6 and stops sounds; otherwise it
                            // starts level 127.
                            if (Game.statB == 0) {
                                DieHard.textPainter = null;
                                TextPainter.active = true;
                                DieHard.textPainter = new TextPainter();
                                DieHard.textPainter.show(6, null, null, null, false,
                                                 0);
                                stopSounds();
                            } else {
                                Game.levelNumber = 127;
                                Game.levelActive = false;
                                Game.setState(5, 5, false);
                            }
                            break;
                        case 45:
                            // Opens a web page through platformRequest and then ends the MIDlet.
                            try {
                                ((MIDlet) DieHard.instance).platformRequest(
                                        "http://wap.games.example");
                                ((MIDlet) DieHard.instance).notifyDestroyed();
                            } catch (Exception exception) {
                            }
                            break;
                        case 46:
                            DieHard.textPainter = null;
                            TextPainter.active = true;
                            DieHard.textPainter = new TextPainter();
                            DieHard.textPainter.show(-1, null, null, null, false,
                                             0);
                            break;
                        case 38:
                            Game.resumeGame();
                            // Clearing the fire keys stops the press that resumed the game from
                            // being read again.
                            MainCanvas.clearKeyGroup(
                                    MainCanvas.keysFire);
                            break;
                        case 39:
                            // The setting flips between 0 and 1, sounds stop when it turns off,
                            // and the new value is saved at once.
                            musicOff = (1 - musicOff);
                            if (musicOff == 1) {
                                stopSounds();
                            }
                            saveGame();
                            break;
                        case 40:
                            vibrateOff = (1 - vibrateOff);
                            saveGame();
                    }
                }
            }
        }
        if (MainCanvas.isJustPressed(13)) {
            menuDrawn = false;
            // Back returns rows 2, 3, 4, 8 and 10 to the root, the pause row 7 when paused or row
            // 0 otherwise; other rows ignore it.
            if ((menuDepth > 0) || (menuId == 8)) {
                switch (menuId) {
                    case 7:
                    case 9:
                    case 12:
                    case 6:
                    case 5:
                    case 11:
                    default:
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                    case 8:
                        if (Game.paused) {
                            menuDepth = 0;
                            setMenu(7);
                        } else {
                            menuDepth = 0;
                            setMenu(0);
                        }
                }
            }
        }
    }

    static {
        random = new Random();

        // Positions in this array are sprite indices that frameData and the image tables rely on,
        // so entries cannot be moved; empty and prefixed names keep their slots.
        spriteNames = new String[]{"shadow", "pickups", "", "subgame1", "subgame2", "", "hostages", "", "bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel", "*bruceul", "", "", "", "", "", "", "", "", "door", "", "", "", "", "", "", "", "", ":fxu", "_fxur", ":fxr", "_fxdr", ":fxd", "*fxdl", "*fxl", "*fxul", "*spare", "*spare", "pictures", "props", "", "liftdoor", "", "garage", "offices"};


        spriteCount = spriteNames.length;


        // One entry per effect id, in milliseconds.
        vibrateMs = new short[]{0, 100, 1000, 50, 50, 0, 75};

        // pairs of (type, value): 0 = midi, 1 = wav, -1 = no sound
        soundTypes = new byte[]{0, 20, 0, 50, 0, 50, 0, 50, -1, 60, -1, 50, -1, 60};




        // The same sound id indexes this array, soundTypes pairs and vibrateMs.
        soundFiles = new String[]{"title.mid", "pistol.mid", "explosion.mid", "item.mid", "", "", ""};



        boxText = null;
        scrollOffset = 0;
        // Rows 0 and 1 are the root menus, 7 and 9 the pause menus, 8 the reset confirmation and
        // 10 the level select that setMenu rebuilds.
        menuTable = new short[][]{new short[]{51, 50, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33, 139, 45, 140, 46}, new short[]{51, 50, 52, 10, 49, 32, 56, 2, 93, 4, 89, 3, 50, 33, 139, 45, 140, 46}, new short[]{56, 50, 91, 39, 92, 40}, new short[]{89, 51, 90}, new short[]{93, 51, 94}, new short[]{91, 51, 91}, new short[]{92, 51, 92}, new short[]{95, 50, 52, 38, 56, 2, 50, 33}, new short[]{100, 50, 100, 42}, new short[]{95, 50, 52, 38, 56, 2, 50, 33, 110, 43}, new short[]{52, 50, 101, 41}};


        menuDrawn = false;
    }
}
