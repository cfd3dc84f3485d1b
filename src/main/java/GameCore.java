/*
 * Loads the game's shared resources at start-up and runs the menus, message box, HUD counters and
 * sound queue, all from static state. init must run first: it reads the string table and the
 * resource directory, and only then can loadResource pull named blobs out of the numbered /bin
 * files that fonts, sprites, frame tables and sprite lists come from. Sprite images, per-sprite
 * frame tables and the global frame index live in parallel arrays that drawFrame, getFrameWidth
 * and getFrameHeight index by frame number. Settings and progress travel through one 37-byte
 * record store entry, read by loadSettings and written by saveSettings. Other classes call the
 * per-frame methods, which share state through fields here and in GameMain and GameScreen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCore
{
    /**
     * String table with 142 slots; loadStrings fills the first 141, and several entries are later
     * rewrapped with '|' line breaks.
     */
    public static String[] strings;
    /**
     * Number of bytes in each /bin file; loadResource moves on to the next file number when a read
     * reaches this many bytes.
     */
    private static int chunkSize;
    private static int entryCount;
    /**
     * Directory arrays filled by loadHeader, all indexed by the same entry number: byte size, /bin
     * file number and starting offset inside that file.
     */
    static int[] entrySizes;
    static int[] entryFiles;
    static int[] entryOffsets;
    static String[] entryNames;
    /**
     * Read cursor that loadResource reuses across calls: the open stream, its byte position and
     * the file number it is reading.
     */
    private static InputStream binStream;
    private static int binPosition;
    private static int entryIndex;
    private static int binFile;
    /**
     * True when all 13 levelCompletion values are 100; saveSettings recomputes it on every save.
     */
    public static boolean allComplete;
    /**
     * Chooses the main-menu variant in openMenu and whether a new game asks for confirmation
     * first.
     */
    public static boolean hasSave;
    /**
     * 0 means sound on and 1 means off; playSound ignores requests while it is 1, and drawMenu
     * shows strings[96 + soundOff] as the option's state.
     */
    private static int soundOff;
    private static int reservedSetting;
    /**
     * Flipped between 0 and 1 by menu action 110; its state text is strings[96 + optionToggle].
     */
    private static int optionToggle;
    /**
     * Highest level offered by the level list; openMenu(10) builds unlockedLevel + 1 entries,
     * counting down to level 0.
     */
    public static byte unlockedLevel;
    /**
     * One completion percentage per level, 13 in all; 100 marks a finished level and the length is
     * fixed by the record layout.
     */
    public static byte[] levelCompletion;
    private static Random random = new Random();
    /**
     * Sprite slots in a fixed order that spriteImages, spriteWidths, frameData and the frame table
     * all index by. A leading '*' marks the slots init fills with mirrored copies, and a leading
     * '_' or ':' is removed to form the .png and .fr file names. drawMenu uses slot 41 as the
     * title background and slot 42 for the spark dots.
     */
    private static final String[] spriteNames = new String[] { "shadow", "pickups", "faces", "subgame1", "subgame2", "subgame3", "hostages", "van2", "bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel", "*bruceul", "legsu", "_legsur", "legsr", "_legsdr", "legsd", "*legsdl", "*legsl", "*legsul", "door", "enemyu", "_enemyur", "enemyr", "_enemydr", "enemyd", "*spare", "*spare", "*spare", ":fxu", "_fxur", ":fxr", "_fxdr", ":fxd", "*fxdl", "*fxl", "*fxul", "title", "titlehi", "pictures", "props", "bdie", "liftdoor", "edie", "carpet01", "floor01", "floor02", "floor03", "outside", "tops01", "tops02", "walls01", "walls03", "walls04", "shelves", "concretefloor", "concretefloor2", "garageexit", "van", "lobby01", "toilet", "scenery", "office", "lift", "construct" };
    public static final int spriteCount = GameCore.spriteNames.length;
    /**
     * Loaded image for each sprite slot, or null when it has not been loaded or loading failed.
     */
    public static Image[] spriteImages;
    public static int[] spriteWidths;
    /**
     * Variant number the loaded image was stored with; loadSprite and mirrorSprite both record 0.
     */
    private static byte[] spriteVariants;
    /**
     * True for slots made by mirrorSprite; loadSprite returns those slots as they are instead of
     * loading a file.
     */
    private static boolean[] spriteMirrored;
    /**
     * Global frame table with two bytes per frame number: the sprite slot, then the record number
     * inside that slot's frameData.
     */
    public static byte[] frames;
    /**
     * Per-sprite frame records of six bytes each, loaded from the matching .fr resource.
     */
    public static byte[][] frameData;
    /**
     * Scratch values from the most recent frame lookup; drawFrame, getFrameWidth and
     * getFrameHeight all overwrite them.
     */
    private static byte frameSrcX;
    private static byte frameSrcY;
    private static byte frameWidth;
    private static byte frameHeight;
    private static byte framePivotX;
    private static byte framePivotY;
    private static byte frameSprite;
    private static byte frameSpare;
    private static int frameIndex;
    /**
     * Top-left corner of the clip rectangle drawFrame computes, clamped to zero.
     */
    private static int clipX;
    private static int clipY;
    private static int[] crcTable;
    /**
     * Raw PNG bytes of the sprite most recently loaded by loadSprite.
     */
    private static byte[] imageBuffer;
    /**
     * Digit strip made of 11 equally tall cells stacked vertically; numberHeight is the height of
     * one cell.
     */
    static Image numbersImage;
    static int numberWidth;
    static int numberHeight;
    /**
     * One Player per entry of soundFiles; a slot stays null when its player could not be created.
     */
    public static Player[] players;
    /**
     * A short sound queue: currentSound is the one started last, nextSound waits for it to stop
     * and queuedSound waits behind that; -1 marks an empty slot.
     */
    private static int currentSound;
    private static int nextSound;
    private static int queuedSound;
    private static byte[] soundSettings;
    private static String[] soundFiles;
    /**
     * Wrapped text of the open message box, or null when no box is shown.
     */
    public static String message;
    public static int messageWidth;
    public static int messageHeight;
    public static int messageLeft;
    public static int messageTop;
    public static int messageScroll;
    public static int messageMargin;
    /**
     * Space kept beside the text for a portrait: 36 when the message has one, otherwise 0.
     */
    public static int portraitWidth;
    /**
     * Set for timed messages: drawStatusText and drawArrow then draw nothing, and closeMessage
     * does not reset the keys.
     */
    public static boolean messageSuppressed;
    private static Image smallFont;
    public static FontRenderer fontRenderer;
    /**
     * Line height copied from the font renderer; scrollMessage moves by this many pixels per step.
     */
    private static int textLineHeight;
    /**
     * Portrait frame numbers derived from the message's table row: the base value plus 36 for the
     * still face and plus 64 for the talking face.
     */
    public static int portraitTalkFrame;
    public static int portraitFrame;
    public static int messageTimer;
    public static int messageDuration;
    /**
     * Action codes that answerMessage runs for the yes and no answers; -1 means the answer does
     * nothing.
     */
    public static int yesAction;
    public static int noAction;
    public static boolean canScrollForward;
    public static boolean canScrollBack;
    static int layoutX;
    static int layoutY;
    /**
     * Blink phase shared by every HUD slot in state 2; it counts from 0 to 8 and then restarts.
     */
    private static int blinkCounter;
    /**
     * HUD slot arrays indexed by slot number. Slot 0 holds energy, drawn as frame 9 and moving
     * vertically, while the other slots slide in and out horizontally.
     */
    public static int[] hudX;
    public static int[] hudSpeed;
    public static int[] hudY;
    public static int[] hudState;
    public static int[] hudTimer;
    public static int[] hudIcon;
    public static int[] hudValue;
    /**
     * Wrapped page text for menus of type 201.
     */
    private static String menuText;
    private static int currentMenu;
    private static int menuTitle;
    /**
     * 200 for a list of selectable items, 201 for a scrolling text page.
     */
    private static int menuType;
    private static int menuItemCount;
    public static int menuTextX;
    public static int menuTextY;
    public static int menuAreaX;
    public static int menuAreaY;
    public static int menuAreaWidth;
    public static int menuAreaHeight;
    /**
     * Vertical offset added to the page text's y position; it starts at 0 and only goes negative
     * as the page scrolls down.
     */
    private static int menuScroll;
    public static int menuBarHeight;
    /**
     * Index inside the current menus row of the highlighted item's action: 3, 5, 7 and so on. It
     * is -1 on text pages, and menuSelection is the same position counted from 0.
     */
    private static int menuCursor;
    private static int menuSelection;
    /**
     * Number of submenus opened since the main or pause menu; the back key works only while it is
     * above 0, or on menu 8.
     */
    public static int menuDepth;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    private static int[][] menus;
    /**
     * Three title-screen sparks in fixed point with 8 fractional bits: position, velocity, target
     * velocity and the steps left before a new target is picked.
     */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkVelX;
    private static int[] sparkVelY;
    private static int[] sparkTargetX;
    private static int[] sparkTargetY;
    private static int[] sparkSteps;
    
    static {
        // pairs of player type (1 = WAV, 0 = MIDI) and volume, one pair per sound file
        GameCore.soundSettings = new byte[] { 0, 20, 1, 50, 0, 50, 0, 50, 1, 60, 0, 50, 0, 60 };
        GameCore.soundFiles = new String[] { "title.mid", "1.wav", "explosion.mid", "item.mid", "4.wav", "move.mid", "open.mid" };
        GameCore.message = null;
        GameCore.messageScroll = 0;
        // each menu: title string, type (200 = item list, 201 = text page), then pairs of item string and action
        GameCore.menus = new int[][] { { 51, 200, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103, 139, 115, 140, 116 }, { 51, 200, 52, 10, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103, 139, 115, 140, 116 }, { 56, 200, 91, 109 }, { 89, 201, 90 }, { 93, 201, 94 }, { 91, 201, 91 }, { 92, 201, 92 }, { 95, 200, 52, 108, 56, 2, 50, 103 }, { 1000, 200, 1000, 112 }, { 95, 200, 52, 108, 56, 2, 50, 103, 110, 113 }, { 52, 200, 1001, 111 }, { 51, 200, 52, 10, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103, 139, 115, 140, 116 }, { 51, 200, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103, 139, 115, 140, 116 } };
    }
    
    /**
     * Start-up in a fixed order: strings, then the resource directory that every later
     * loadResource call needs, then font, defaults, saved settings, number images, frames,
     * sprites, mirrors and sounds. GameMain.loadProgress is raised after each stage.
     */
    public static void init() {
        loadStrings("tx");
        final String[] strings = GameCore.strings;
        // Two '|' breaks are added to string 90, the page text shown by menu row 3.
        strings[90] = new StringBuffer(String.valueOf(strings[90])).append("||").toString();
        ++GameMain.loadProgress;
        // Must come before the first loadResource call, because loadResource finds entries by
        // searching the names this reads.
        loadHeader("/res-head.bin");
        ++GameMain.loadProgress;
        final byte[] fontData = loadResource("sfont.png");
        GameCore.smallFont = Image.createImage(fontData, 0, fontData.length);
        GameCore.fontRenderer = new FontRenderer();
        GameCore.textLineHeight = GameCore.fontRenderer.lineHeight;
        ++GameMain.loadProgress;
        LevelMap.init();
        // Defaults set before loadSettings, so with no stored record the game starts at level 0
        // with a best time of 1:30 and the option toggle on.
        GameMain.bestMinutes = 1;
        GameMain.bestSeconds = 30;
        GameCore.allComplete = false;
        GameCore.hasSave = false;
        GameCore.unlockedLevel = 0;
        GameCore.soundOff = 0;
        GameCore.reservedSetting = 0;
        GameCore.optionToggle = 1;
        GameMain.levelNumber = 0;
        // Allocated before loadSettings, which copies exactly levelCompletion.length bytes into
        // it.
        GameCore.levelCompletion = new byte[13];
        ++GameMain.loadProgress;
        loadSettings();
        ++GameMain.loadProgress;
        // Writing back at once creates the record when the store was empty, because saveSettings
        // adds a record unless exactly one exists.
        saveSettings();
        ++GameMain.loadProgress;
        final byte[] numbersData = loadResource("numbers.png");
        GameCore.numbersImage = Image.createImage(numbersData, 0, numbersData.length);
        GameCore.numberWidth = GameCore.numbersImage.getWidth();
        // The image holds 11 stacked cells, so a 110-pixel-high image gives cells 10 pixels high.
        GameCore.numberHeight = GameCore.numbersImage.getHeight() / 11;
        GameMain.loadProgress += 2;
        buildCrcTable();
        GameCore.spriteImages = new Image[GameCore.spriteCount];
        GameCore.spriteWidths = new int[GameCore.spriteCount];
        GameCore.spriteMirrored = new boolean[GameCore.spriteCount];
        GameCore.spriteVariants = new byte[GameCore.spriteCount];
        ++GameMain.loadProgress;
        // Frames load before the sprite list and the mirror calls, since mirrorSprite copies
        // frameData references from the source slots.
        loadFrames();
        ++GameMain.loadProgress;
        loadSpriteList("core.lst");
        // Each call fills a '*' slot from an already loaded slot, for example slot 13 from slot
        // 11, so the left-facing images are never read from files.
        mirrorSprite(13, 11);
        mirrorSprite(14, 10);
        mirrorSprite(15, 9);
        mirrorSprite(21, 19);
        mirrorSprite(22, 18);
        mirrorSprite(23, 17);
        mirrorSprite(30, 28);
        mirrorSprite(31, 27);
        mirrorSprite(32, 26);
        mirrorSprite(38, 36);
        mirrorSprite(39, 35);
        mirrorSprite(40, 34);
        ++GameMain.loadProgress;
        initSounds();
        // Strings 0 to 47 are wrapped to 117 pixels and strings 132 and 122 to 112 pixels once, so
        // later drawing can just follow the '|' breaks.
        for (int i = 0; i < 48; ++i) {
            GameCore.strings[i] = wrapText(GameCore.strings[i], 117);
        }
        GameCore.strings[132] = wrapText(GameCore.strings[132], 112);
        GameCore.strings[122] = wrapText(GameCore.strings[122], 112);
    }
    
    // Reads the string table from a UTF-16LE resource that starts with a 2-byte marker.
    private static boolean loadStrings(final String name) {
        // 142 slots are made but only 141 lines are read, so the last slot stays null.
        GameCore.strings = new String[142];
        InputStream inputStream = null;
        try {
            (inputStream = name.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString())).skip(2L);
            if (inputStream == null) {
                return false;
            }
            // Lines are read one after another; each read also consumes its terminator and the
            // unit that follows.
            for (int i = 0; i < 141; ++i) {
                GameCore.strings[i] = readUnicodeLine(inputStream);
            }
            inputStream.close();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {}
            }
            return false;
        }
    }
    
    /**
     * Builds a line from little-endian 16-bit units: low byte first, then high byte, so bytes
     * 0x41, 0x00 give 'A'. It stops at a unit equal to 0, tab, LF or CR, then skips two more
     * bytes, which is the following unit of a CR LF pair.
     */
    private static String readUnicodeLine(final InputStream inputStream) throws IOException {
        String s = "";
        int c;
        while ((c = inputStream.read() | inputStream.read() << 8) != 0 && c != 9 && c != 10 && c != 13) {
            s = new StringBuffer(String.valueOf(s)).append((char)c).toString();
        }
        inputStream.skip(2L);
        return s;
    }
    
    // Inserts '|' line breaks so that no line is wider than maxWidth pixels.
    public static String wrapText(final String s, final int maxWidth) {
        // Two '|' are appended first, so the result always ends with at least two breaks.
        final StringBuffer sb;
        (sb = new StringBuffer(s)).append('|');
        sb.append('|');
        int pos = 0;
        int lineWidth = 0;
        while (pos < sb.length()) {
            final char c;
            // An existing break restarts the width count, so text that is already wrapped keeps
            // its breaks.
            if ((c = sb.charAt(pos)) == '|') {
                lineWidth = 0;
                ++pos;
                continue;
            }
            // Breaks fall at any character, not only at spaces. With maxWidth 10 and 4-pixel
            // characters, "abc" reaches 12 at 'c', so '|' goes in before it and 'c' starts the
            // next line at width 4.
            if ((lineWidth += FontRenderer.font.charWidth(c)) > maxWidth) {
                sb.insert(pos, '|');
                lineWidth = 0;
                ++pos;
                continue;
            }
            ++pos;
        }
        return sb.toString();
    }
    
    /**
     * Copies bytes from n up to but not including the first CR (13) as 8-bit characters; the array
     * must contain a CR at or after n.
     */
    public static String readAsciiLine(final byte[] array, int n) {
        final StringBuffer sb = new StringBuffer("");
        while (array[n] != 13) {
            sb.append((char)array[n]);
            ++n;
        }
        return sb.toString();
    }
    
    // Reads the resource directory: chunk size, entry count, then name, size, file and offset per entry.
    private static void loadHeader(final String path) {
        try {
            final InputStream stream;
            // When the header resource is missing, the arrays stay unallocated and entryCount
            // keeps its old value.
            if ((stream = ((Object)GameScreen.instance).getClass().getResourceAsStream(path)) != null) {
                GameCore.chunkSize = readNumber(stream);
                GameCore.entryNames = new String[GameCore.entryCount = readNumber(stream)];
                GameCore.entrySizes = new int[GameCore.entryCount];
                GameCore.entryFiles = new int[GameCore.entryCount];
                GameCore.entryOffsets = new int[GameCore.entryCount];
                for (int i = 0; i < GameCore.entryCount; ++i) {
                    String name = "";
                    int read;
                    do {
                        // A name is every byte up to CR; the skip after the loop drops the one
                        // byte that follows it.
                        if ((read = stream.read()) != 13) {
                            name = new StringBuffer(String.valueOf(name)).append((char)read).toString();
                        }
                    } while (read != 13);
                    stream.skip(1L);
                    GameCore.entryNames[i] = name;
                    GameCore.entrySizes[i] = readNumber(stream);
                    GameCore.entryFiles[i] = readNumber(stream);
                    GameCore.entryOffsets[i] = readNumber(stream);
                }
                stream.close();
            }
            System.gc();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Parses ASCII decimal digits until CR and then consumes one more byte, so "512" followed by
     * CR LF gives 512.
     */
    private static int readNumber(final InputStream inputStream) throws IOException {
        int value = 0;
        int read;
        do {
            if ((read = inputStream.read()) != 13) {
                value = value * 10 + read - 48;
            }
        } while (read != 13);
        inputStream.read();
        return value;
    }
    
    // Reads a packed resource, continuing into the following /bin file when it spans several.
    public static byte[] loadResource(final String name) {
        byte[] array = null;
        try {
            // Linear search by exact name. When nothing matches, the index stays -1, the array
            // access below throws, the exception is swallowed and null is returned.
            int found = -1;
            for (int i = 0; i < GameCore.entryCount; ++i) {
                if (GameCore.entryNames[i] != null && name.equals(GameCore.entryNames[i])) {
                    found = i;
                    break;
                }
            }
            GameCore.entryIndex = found;
            // Opens "/bin" plus the entry's file number, so an entry stored in file 3 is read from
            // /bin3.
            GameCore.binStream = ((Object)GameScreen.instance).getClass().getResourceAsStream(new StringBuffer("/bin").append(GameCore.entryFiles[GameCore.entryIndex]).toString());
            GameCore.binFile = GameCore.entryFiles[GameCore.entryIndex];
            if (GameCore.binStream != null) {
                // Skips to the entry's offset one byte at a time.
                for (int i = 0; i < GameCore.entryOffsets[GameCore.entryIndex]; ++i) {
                    GameCore.binStream.read();
                }
                GameCore.binPosition = GameCore.entryOffsets[GameCore.entryIndex];
            }
            int remaining;
            // The first read is limited to what is left of the current file. With chunkSize 1000,
            // offset 900 and size 250, it reads 100 bytes here and the remaining 150 from the next
            // file.
            int toRead = ((remaining = (array = new byte[GameCore.entrySizes[GameCore.entryIndex]]).length) <= GameCore.chunkSize - GameCore.binPosition) ? remaining : (GameCore.chunkSize - GameCore.binPosition);
            int offset = 0;
            while (true) {
                // read may return fewer bytes than asked, so it is repeated until this file's
                // share is done.
                do {
                    final int read = GameCore.binStream.read(array, offset, toRead);
                    offset += read;
                    toRead -= read;
                    remaining -= read;
                } while (toRead > 0);
                if (GameCore.binStream != null) {
                    GameCore.binStream.close();
                    GameCore.binStream = null;
                }
                System.gc();
                if (remaining <= 0) {
                    return array;
                }
                // The entry continues at byte 0 of the next numbered file, and each later file
                // gives at most chunkSize bytes.
                ++GameCore.binFile;
                GameCore.binStream = ((Object)GameScreen.instance).getClass().getResourceAsStream(new StringBuffer("/bin").append(GameCore.binFile).toString());
                GameCore.binPosition = 0;
                toRead = ((remaining < GameCore.chunkSize) ? remaining : GameCore.chunkSize);
            }
        }
        catch (Exception ex) {}
        // Reached only after an exception: null if the array was never made, otherwise the partly
        // filled array.
        return array;
    }
    
    /**
     * Layout of the 37-byte record: byte 0 save flag; 1 to 3 options; 4 and 5 state flags; 6
     * level; 7 and 8 health cap; 9 to 17 player values; 18 to 30 the 13 completion bytes; 31
     * allComplete; 32 and 33 best minutes and seconds; 34 to 36 unlock and move values.
     */
    private static boolean loadSettings() {
        final byte[] array = new byte[37];
        RecordStore openRecordStore;
        int numRecords;
        try {
            // The store is created when it does not exist yet; an empty store leaves every value
            // init set.
            numRecords = (openRecordStore = RecordStore.openRecordStore("-DM-DieHard-", true)).getNumRecords();
        }
        catch (Exception ex) {
            return false;
        }
        if (numRecords != 0) {
            try {
                openRecordStore.getRecord(1, array, 0);
            }
            catch (Exception ex) {
                return false;
            }
            GameCore.hasSave = (array[0] == 1);
            GameCore.soundOff = array[1];
            GameCore.reservedSetting = array[2];
            GameCore.optionToggle = array[3];
            // Two bytes read big-endian and masked to be unsigned, so 0x01, 0x02 gives 258.
            GameMain.stateFlags = (short)((array[4] & 0xFF) << 8 | (array[5] & 0xFF));
            GameMain.levelNumber = (GameCore.unlockedLevel = array[6]);
            // The health cap is stored as hundreds plus remainder, so bytes 2 and 50 give 250.
            GameMain.healthCap = (short)(array[7] * 100 + array[8]);
            GameMain.staminaCap = array[9];
            GameMain.ammoB = array[10];
            GameMain.lives = (short)((array[11] & 0xFF) << 8 | (array[12] & 0xFF));
            GameMain.ammoC = array[13];
            GameMain.bossAlive = (array[14] != 0);
            GameMain.timerP = array[15];
            GameMain.timerQ = array[16];
            GameMain.hasKey = (array[17] != 0);
            // Offset 18 plus 13 completion bytes leaves n at 31 for allComplete, and the last
            // field lands at 36, the final byte of the record.
            int n = 18;
            for (int i = 0; i < GameCore.levelCompletion.length; ++i) {
                GameCore.levelCompletion[i] = array[n++];
            }
            GameCore.allComplete = (array[n++] != 0);
            GameMain.bestMinutes = array[n++];
            GameMain.bestSeconds = array[n++];
            GameMain.mapAUnlock = array[n++];
            GameMain.moveCounter = array[n++];
            GameMain.mapBUnlock = array[n];
        }
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Writes the same 37-byte layout loadSettings reads, field for field.
     */
    public static boolean saveSettings() {
        final byte[] array = new byte[37];
        int n = 18;
        array[0] = (byte)(GameCore.hasSave ? 1 : 0);
        array[1] = (byte)GameCore.soundOff;
        array[2] = (byte)GameCore.reservedSetting;
        array[3] = (byte)GameCore.optionToggle;
        array[4] = (byte)(GameMain.stateFlags >> 8);
        array[5] = (byte)GameMain.stateFlags;
        array[6] = GameCore.unlockedLevel;
        array[7] = (byte)(GameMain.healthCap / 100);
        array[8] = (byte)(GameMain.healthCap % 100);
        array[9] = GameMain.staminaCap;
        array[10] = GameMain.ammoB;
        array[11] = (byte)(GameMain.lives >> 8);
        array[12] = (byte)GameMain.lives;
        array[13] = GameMain.ammoC;
        array[14] = (byte)(GameMain.bossAlive ? 1 : 0);
        array[15] = GameMain.timerP;
        array[16] = GameMain.timerQ;
        array[17] = (byte)(GameMain.hasKey ? 1 : 0);
        // allComplete is recomputed here from levelCompletion: one value other than 100 clears it.
        GameCore.allComplete = true;
        for (int i = 0; i < GameCore.levelCompletion.length; ++i) {
            array[n++] = GameCore.levelCompletion[i];
            if (GameCore.levelCompletion[i] != 100) {
                GameCore.allComplete = false;
            }
        }
        array[n++] = (byte)(GameCore.allComplete ? 1 : 0);
        array[n++] = GameMain.bestMinutes;
        array[n++] = GameMain.bestSeconds;
        array[n++] = GameMain.mapAUnlock;
        array[n++] = GameMain.moveCounter;
        array[n] = GameMain.mapBUnlock;
        RecordStore openRecordStore = null;
        try {
            // Record 1 is overwritten when it is the only record; any other count appends a new
            // record.
            if ((openRecordStore = RecordStore.openRecordStore("-DM-DieHard-", true)).getNumRecords() == 1) {
                openRecordStore.setRecord(1, array, 0, array.length);
            }
            else {
                openRecordStore.addRecord(array, 0, array.length);
            }
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (Exception ex2) {}
            }
        }
        return true;
    }
    
    /**
     * Result lies in [min, max): the remainder of nextInt by the span is between -(span-1) and
     * span-1, and its absolute value is added to min. randomRange(-128, 128) gives -128 to 127,
     * and equal bounds return min.
     */
    public static int randomRange(final int min, final int max) {
        if (max - min == 0) {
            return min;
        }
        return Math.abs(GameCore.random.nextInt() % (max - min)) + min;
    }
    
    /**
     * Transform 2 is the MIDP mirror transform, so the target gets a horizontally flipped copy.
     * Its frameData is the source's own array, not a copy.
     */
    private static void mirrorSprite(final int target, final int source) {
        GameCore.spriteImages[target] = Image.createImage(GameCore.spriteImages[source], 0, 0, GameCore.spriteImages[source].getWidth(), GameCore.spriteImages[source].getHeight(), 2);
        GameCore.spriteWidths[target] = GameCore.spriteWidths[source];
        GameCore.spriteMirrored[target] = true;
        GameCore.spriteVariants[target] = 0;
        GameCore.frameData[target] = GameCore.frameData[source];
    }
    
    /**
     * Returns a cached slot only when name, loaded image and variant all match; the name is
     * compared with its prefix, and any other case goes to loadSprite.
     */
    public static int getSprite(final String name, final byte variant) {
        for (int i = 0; i < GameCore.spriteCount; ++i) {
            if (GameCore.spriteNames[i].compareTo(name) == 0 && GameCore.spriteImages[i] != null && GameCore.spriteVariants[i] == variant) {
                return i;
            }
        }
        return loadSprite(name, variant);
    }
    
    /**
     * Returns the slot index, or -1 when the name is unknown or the image cannot be created.
     */
    private static int loadSprite(String name, final byte variant) {
        // A leading '*' is dropped before the search, so the search matches the name without it.
        if (name.charAt(0) == '*') {
            name = name.substring(1);
        }
        int n;
        for (n = 0; n < GameCore.spriteNames.length && GameCore.spriteNames[n].compareTo(name) != 0; ++n) {}
        if (n == GameCore.spriteNames.length) {
            return -1;
        }
        // Mirrored slots are returned without reloading, whatever variant was asked for.
        if (GameCore.spriteImages[n] != null && GameCore.spriteMirrored[n]) {
            return n;
        }
        if (GameCore.spriteImages[n] == null || GameCore.spriteVariants[n] != variant) {
            GameCore.spriteImages[n] = null;
            // '_' and then ':' are removed only to build the file name; the slot found above keeps
            // its full name.
            if (name.charAt(0) == '_') {
                name = name.substring(1);
            }
            if (name.charAt(0) == ':') {
                name = name.substring(1);
            }
            try {
                GameCore.imageBuffer = null;
                GameCore.imageBuffer = loadResource(new StringBuffer(String.valueOf(name)).append(".png").toString());
                GameCore.spriteMirrored[n] = false;
                // looks for a "tRNS" chunk in the PNG data
                for (int i = 0; i < GameCore.imageBuffer.length - 4; ++i) {
                    if (GameCore.imageBuffer[i] == 116 && GameCore.imageBuffer[i + 1] == 82 && GameCore.imageBuffer[i + 2] == 78 && GameCore.imageBuffer[i + 3] == 83) {
                        GameCore.spriteMirrored[n] = false;
                        break;
                    }
                }
                if (GameCore.imageBuffer != null) {
                    GameCore.spriteImages[n] = Image.createImage(GameCore.imageBuffer, 0, GameCore.imageBuffer.length);
                    GameCore.spriteWidths[n] = GameCore.spriteImages[n].getWidth();
                    GameCore.spriteVariants[n] = 0;
                    return n;
                }
                return -1;
            }
            catch (Exception ex) {
                GameCore.spriteImages[n] = null;
                return -1;
            }
        }
        // A slot already loaded with the requested variant falls through to -1 here; getSprite
        // returns such slots before calling this method.
        return -1;
    }
    
    /**
     * The list holds pairs of lines, a sprite name and a decimal variant, each ended by CR and one
     * more byte. "door", CR LF, "0", CR LF moves n to 6 and then to 9.
     */
    private static void loadSpriteList(final String name) {
        int n = 0;
        final byte[] data = loadResource(name);
        while (n < data.length) {
            final String spriteName = readAsciiLine(data, n);
            n += spriteName.length() + 2;
            final String variant = readAsciiLine(data, n);
            n += variant.length() + 2;
            loadSprite(spriteName, Byte.parseByte(variant));
            ++GameMain.loadProgress;
        }
    }
    
    public static void releaseSprite(final String name) {
        for (int i = 0; i < GameCore.spriteCount; ++i) {
            if (GameCore.spriteNames[i].compareTo(name) == 0) {
                System.gc();
                return;
            }
        }
    }
    
    /**
     * Loads the global frame table and then one .fr resource per slot. A '*' prefix is kept in the
     * file name, and init later gives the twelve mirrored slots their source's frame data through
     * mirrorSprite.
     */
    private static void loadFrames() {
        GameCore.frames = loadResource("frames.bin");
        GameCore.frameData = new byte[GameCore.spriteNames.length][];
        for (int i = 0; i < GameCore.spriteNames.length; ++i) {
            if (GameCore.spriteNames[i].charAt(0) == '_') {
                GameCore.frameData[i] = loadResource(new StringBuffer(String.valueOf(GameCore.spriteNames[i].substring(1))).append(".fr").toString());
            }
            else if (GameCore.spriteNames[i].charAt(0) == ':') {
                GameCore.frameData[i] = loadResource(new StringBuffer(String.valueOf(GameCore.spriteNames[i].substring(1))).append(".fr").toString());
            }
            else {
                GameCore.frameData[i] = loadResource(new StringBuffer(String.valueOf(GameCore.spriteNames[i])).append(".fr").toString());
            }
        }
    }
    
    // Each frame record holds six bytes: source x, source y, width, height, pivot x, pivot y.
    public static void drawFrame(final Graphics graphics, final int frame, final int unused, int x, int y) {
        // frames holds two bytes per frame, so frame 5 reads its slot from frames[10] and its
        // record number from frames[11]; record r starts at byte r * 6.
        GameCore.frameSprite = GameCore.frames[frame << 1];
        GameCore.frameIndex = GameCore.frames[(frame << 1) + 1] * 6;
        GameCore.frameSpare = 0;
        GameCore.frameSrcX = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex++];
        GameCore.frameSrcY = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex++];
        GameCore.frameWidth = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex++];
        GameCore.frameHeight = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex++];
        GameCore.framePivotX = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex++];
        GameCore.framePivotY = GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex];
        // State 5 uses the game-area clip and every other state the full-screen clip; the reset
        // matters because clipRect below only narrows the current clip.
        if (GameMain.gameState == 5) {
            GameScreen.resetGameClip(graphics);
        }
        else {
            GameScreen.resetClip(graphics);
        }
        // The clip origin is worked out from the pivot and clamped to zero below.
        GameCore.clipX = x - GameCore.framePivotX;
        GameCore.clipY = y - GameCore.framePivotY;
        // Clamping shrinks the size by the overhang: x 3 with pivot 8 gives -5, so a 20-pixel
        // width becomes 15 with the clip starting at 0.
        if (GameCore.clipX < 0) {
            GameCore.frameWidth += GameCore.clipX;
            GameCore.clipX = 0;
        }
        if (GameCore.clipY < 0) {
            GameCore.frameHeight += GameCore.clipY;
            GameCore.clipY = 0;
        }
        if (GameCore.clipX + GameCore.frameWidth >= 0 && GameCore.clipY + GameCore.frameHeight >= 0) {
            graphics.clipRect(GameCore.clipX, GameCore.clipY, GameCore.frameWidth, GameCore.frameHeight);
            // Anchor 20 is MIDP's TOP | LEFT. The image is shifted so that source pixel (srcX,
            // srcY) lands at (x - pivotX, y - pivotY): srcX 40, pivot 8 and x 100 put the image's
            // left edge at 52 and pixel 40 at 92.
            graphics.drawImage(GameCore.spriteImages[GameCore.frameSprite], x - (GameCore.frameSrcX + GameCore.framePivotX), y - (GameCore.frameSrcY + GameCore.framePivotY), 20);
        }
    }
    
    /**
     * Same lookup as drawFrame, returning byte 2 of the record; it overwrites the shared frame
     * scratch fields.
     */
    public static int getFrameWidth(final int frame) {
        GameCore.frameSprite = GameCore.frames[frame << 1];
        GameCore.frameIndex = GameCore.frames[(frame << 1) + 1] * 6;
        return GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex + 2];
    }
    
    /**
     * Same lookup, returning byte 3 of the record.
     */
    public static int getFrameHeight(final int frame) {
        GameCore.frameSprite = GameCore.frames[frame << 1];
        GameCore.frameIndex = GameCore.frames[(frame << 1) + 1] * 6;
        return GameCore.frameData[GameCore.frameSprite][GameCore.frameIndex + 3];
    }
    
    /**
     * Builds the standard reflected CRC-32 table for polynomial 0xEDB88320: each of the 256
     * entries is one byte value after eight shift-and-xor steps.
     */
    private static void buildCrcTable() {
        GameCore.crcTable = new int[256];
        for (int i = 0; i < 256; ++i) {
            int n = i;
            for (int j = 0; j < 8; ++j) {
                if ((n & 0x1) != 0x0) {
                    n = 0xEDB88320 ^ n >>> 1;
                }
                else {
                    n >>>= 1;
                }
            }
            GameCore.crcTable[i] = n;
        }
    }
    
    /**
     * soundSettings[2i] picks a WAV or MIDI player for file i and soundSettings[2i + 1] gives its
     * volume, so title.mid gets a MIDI player at level 20. Players are prefetched so that start
     * can begin quickly.
     */
    public static void initSounds() {
        GameCore.currentSound = -1;
        GameCore.players = new Player[GameCore.soundFiles.length];
        for (int i = 0; i < GameCore.soundFiles.length; ++i) {
            final byte type;
            if ((type = GameCore.soundSettings[i << 1]) == 1) {
                try {
                    final InputStream resourceAsStream = GameCore.soundFiles.getClass().getResourceAsStream(new StringBuffer("/").append(GameCore.soundFiles[i]).toString());
                    GameCore.players[i] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
                    GameCore.players[i].prefetch();
                }
                catch (Exception ex) {}
            }
            else if (type == 0) {
                try {
                    final InputStream resourceAsStream = GameCore.soundFiles.getClass().getResourceAsStream(new StringBuffer("/").append(GameCore.soundFiles[i]).toString());
                    GameCore.players[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
                    GameCore.players[i].prefetch();
                }
                catch (Exception ex) {}
            }
            // When creation failed the slot is null; the volume call then throws and the catch
            // skips that slot.
            final Controllable controllable = GameCore.players[i];
            final byte volume = GameCore.soundSettings[(i << 1) + 1];
            try {
                VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl)controllable.getControl("VolumeControl")) != null) {
                    volumeControl.setLevel(volume);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    // Starts the next queued sound once the current one has stopped playing.
    public static void updateSound() {
        // State 300 is the MMAPI prefetched state, which a player is in when it is not playing,
        // including after it stops.
        if (GameCore.nextSound != -1 && (GameCore.currentSound == -1 || (GameCore.currentSound != -1 && GameCore.players[GameCore.currentSound].getState() == 300))) {
            try {
                GameCore.players[GameCore.nextSound].start();
            }
            catch (Exception ex) {}
            // After a start the queue shifts forward: the queued sound becomes next and the queued
            // slot is emptied.
            GameCore.currentSound = GameCore.nextSound;
            GameCore.nextSound = GameCore.queuedSound;
            GameCore.queuedSound = -1;
        }
    }
    
    /**
     * Requests go into the empty next slot first and otherwise into the queued slot. Sound 4
     * replaces the next sound instead of waiting behind it, and a request made when both slots are
     * full is dropped.
     */
    public static void playSound(final int sound) {
        if (GameCore.soundOff == 0) {
            if (GameCore.nextSound == -1) {
                GameCore.nextSound = sound;
                return;
            }
            if (GameCore.queuedSound == -1) {
                if (sound == 4) {
                    GameCore.nextSound = sound;
                    return;
                }
                if (sound != 5 || GameCore.queuedSound != sound) {
                    GameCore.queuedSound = sound;
                }
            }
        }
    }
    
    /**
     * Stops every player and empties both waiting slots; currentSound is kept, and a stopped
     * player reports state 300, so updateSound can start the next request.
     */
    public static void stopSounds() {
        if (GameCore.players != null) {
            for (int i = 0; i < GameCore.players.length; ++i) {
                try {
                    GameCore.players[i].stop();
                }
                catch (Exception ex) {}
            }
        }
        GameCore.nextSound = -1;
        GameCore.queuedSound = -1;
    }
    
    public static void closeMessage() {
        GameCore.message = null;
        GameMain.messageActive = false;
        GameCore.messageScroll = 0;
        if (!GameCore.messageSuppressed) {
            GameScreen.resetKeys();
        }
    }
    
    /**
     * Reads row index of GameMain.tileTable: [0] portrait base or -1, [1] string index as an
     * unsigned byte, [2] and [3] the yes and no actions, [4] a duration that, when non-zero, makes
     * the message timed.
     */
    public static void showMessage(final int index, final int width, final int height, final int margin, final boolean autoHeight) {
        closeMessage();
        if (GameCore.message != null) {
            return;
        }
        GameScreen.resetKeys();
        GameCore.messageSuppressed = false;
        GameMain.messageActive = true;
        if (GameMain.tileTable[index][0] != -1) {
            GameCore.portraitFrame = GameMain.tileTable[index][0] + 36;
            GameCore.portraitTalkFrame = GameMain.tileTable[index][0] + 64;
            GameCore.portraitWidth = 36;
        }
        else {
            GameCore.portraitFrame = -1;
            GameCore.portraitTalkFrame = -1;
            GameCore.portraitWidth = 0;
        }
        GameCore.messageWidth = width;
        GameCore.messageMargin = margin;
        final int textIndex = GameMain.tileTable[index][1] & 0xFF;
        // Wrap width leaves both margins and the portrait: width 144, margin 5 and a portrait give
        // 144 - 10 - 36 = 98 pixels.
        GameCore.message = wrapText(GameCore.strings[textIndex], width - (margin << 1) - GameCore.portraitWidth);
        if (autoHeight) {
            final String text = GameCore.message;
            int lines = 0;
            // wrapText output ends with '|', so the line count equals the number of breaks:
            // "ab|cd||" counts 3 lines of lineHeight + 4 pixels.
            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == '|') {
                    ++lines;
                }
            }
            if (text.charAt(text.length() - 1) != '|') {
                ++lines;
            }
            GameCore.messageHeight = lines * (GameCore.fontRenderer.lineHeight + 4);
        }
        else {
            GameCore.messageHeight = height;
        }
        GameCore.canScrollForward = false;
        GameCore.canScrollBack = false;
        // Timed messages have no answer actions and set messageSuppressed, so they are not
        // answered or drawn with arrows.
        if (GameMain.tileTable[index][4] != 0) {
            final byte duration = GameMain.tileTable[index][4];
            GameCore.messageSuppressed = true;
            GameCore.messageTimer = 0;
            GameCore.messageDuration = duration;
            GameCore.noAction = -1;
            GameCore.yesAction = -1;
            return;
        }
        GameCore.yesAction = GameMain.tileTable[index][2];
        GameCore.noAction = GameMain.tileTable[index][3];
    }
    
    /**
     * Fixed layout of width 144 and margin 5; only the index and height are used.
     */
    public static void showDefaultMessage(final int index, final int unusedA, final int height, final int unusedB) {
        showMessage(index, 144, height, 5, false);
    }
    
    /**
     * 0 scrolls forward and any other value scrolls back, each by one line and only while the
     * matching flag allows it.
     */
    public static void scrollMessage(final byte direction) {
        if (direction == 0) {
            if (GameCore.canScrollForward) {
                GameCore.messageScroll += GameCore.textLineHeight;
            }
        }
        else if (GameCore.canScrollBack) {
            GameCore.messageScroll -= GameCore.textLineHeight;
        }
    }
    
    /**
     * 0 answers yes and 1 answers no; an answer with no action, or actions 2 to 4, leaves the box
     * open.
     */
    public static void answerMessage(final byte answer) {
        int action = -1;
        if (answer == 0 && GameCore.yesAction != -1) {
            action = GameCore.yesAction;
        }
        if (answer == 1 && GameCore.noAction != -1) {
            action = GameCore.noAction;
        }
        if (action == -1) {
            return;
        }
        switch (action) {
            case 0: {
                GameScreen.keysPressed = 1717986918;
                closeMessage();
                return;
            }
            case 1: {
                closeMessage();
                return;
            }
            case 2:
            case 3:
            case 4: {
                return;
            }
            case 5:
            case 10: {
                ++GameMain.ammoA;
                showHudItem(3, false);
                closeMessage();
                return;
            }
            case 6: {
                GameMain.stateFlags |= GameMain.flagBit8;
                GameMain.needsReset = true;
                closeMessage();
                return;
            }
            case 7:
            case 14: {
                closeMessage();
                GameMain.levelActive = false;
                GameMain.exitReason = 1;
                return;
            }
            case 8: {
                ++GameMain.timerQ;
                closeMessage();
                return;
            }
            case 9: {
                closeMessage();
                GameMain.mapOpened = true;
                return;
            }
            case 11: {
                closeMessage();
                ++GameMain.timerP;
                return;
            }
            case 12: {
                closeMessage();
                ++GameMain.timerQ;
                return;
            }
            case 13: {
                GameScreen.keysPressed = 1717986918;
                closeMessage();
                // Actions 13 and 15 set a deadline 5 or 15 minutes ahead (300000 or 900000 ms) and
                // keep the same span in timeScale.
                GameMain.deadline = System.currentTimeMillis() + 300000L;
                GameMain.timeScale = 300000L;
                return;
            }
            case 15: {
                GameScreen.keysPressed = 1717986918;
                closeMessage();
                GameMain.deadline = System.currentTimeMillis() + 900000L;
                GameMain.timeScale = 900000L;
                break;
            }
        }
    }
    
    /**
     * Fills a strip 16 pixels high from y 192 across the 176-pixel width and right-aligns the
     * string in it.
     */
    public static void drawStatusText(final Graphics graphics, final int index) {
        if (GameCore.messageSuppressed) {
            return;
        }
        GameScreen.resetClip(graphics);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 192, 176, 16);
        GameCore.fontRenderer.drawString(graphics, GameCore.strings[index], 176 - FontRenderer.font.stringWidth(GameCore.strings[index]), 193, 0);
    }
    
    // Draws a small triangle: 0 up, 1 down, 2 left, 3 right.
    public static void drawArrow(final Graphics graphics, final int direction, final int size, final int x, final int y, final int color) {
        if (GameCore.messageSuppressed) {
            return;
        }
        graphics.setColor(color);
        switch (direction) {
            case 0: {
                // Each row is a line whose length grows or shrinks by 2. Size 8 pointing up gives
                // lengths 0, 2, 4, 6 and 8, each row one pixel lower and starting one pixel
                // further left.
                int lineX = x;
                int lineY = y + 2;
                for (int k = 0; k <= size; k += 2) {
                    graphics.drawLine(lineX, lineY, lineX + k, lineY);
                    --lineX;
                    ++lineY;
                }
                break;
            }
            case 1: {
                int lineX = x - (size >> 1);
                // The down arrow's top is y + messageHeight - size, so its place also depends on
                // the current message height.
                int lineY = y + GameCore.messageHeight - size;
                for (int k = size; k >= 0; k -= 2) {
                    graphics.drawLine(lineX, lineY, lineX + k, lineY);
                    ++lineX;
                    ++lineY;
                }
                break;
            }
            case 2: {
                int lineX = x;
                int lineY = y + (size >> 1);
                for (int k = 0; k <= size; k += 2) {
                    graphics.drawLine(lineX, lineY, lineX, lineY + k);
                    ++lineX;
                    --lineY;
                }
                break;
            }
            case 3: {
                int lineX = x;
                int lineY = y;
                for (int k = size; k >= 0; k -= 2) {
                    graphics.drawLine(lineX, lineY, lineX, lineY + k);
                    ++lineX;
                    ++lineY;
                }
                break;
            }
        }
    }
    
    /**
     * Restarts slot n unless it is already sliding in (state 0) or fully shown (state 3). Slots
     * start off-screen at x 178 and y 160 - 20n, so slot 2 sits at y 120.
     */
    public static void showHudItem(final int n, final boolean b) {
        if (GameCore.hudState[n] != 0 && GameCore.hudState[n] != 3) {
            GameCore.hudY[n] = 160 - n * 20;
            GameCore.hudX[n] = 178;
            GameCore.blinkCounter = 0;
            // A changed value puts slot n at x 144 straight away and makes it blink (state 2);
            // slot 0 never blinks and instead slides up from y 194 at x 4.
            if (b && n != 0) {
                GameCore.hudX[n] = 144;
                GameCore.hudState[n] = 2;
            }
            else {
                GameCore.hudState[n] = 0;
            }
            if (n == 0) {
                GameCore.hudX[n] = 4;
                GameCore.hudY[n] = 194;
            }
        }
    }
    
    // HUD item states: 0 sliding in, 1 sliding out, 2 changed and blinking, 3 shown, 4 hidden.
    public static void drawHud(final Graphics graphics) {
        // Icons and values are refreshed on every call from GameMain; the loop below handles slots
        // 0 to 5.
        GameCore.hudIcon[0] = 9;
        GameCore.hudValue[0] = GameMain.player.energy;
        GameCore.hudIcon[1] = 10;
        GameCore.hudValue[1] = GameMain.ammoB;
        GameCore.hudIcon[2] = 11;
        GameCore.hudValue[2] = GameMain.lives;
        GameCore.hudIcon[3] = 12;
        GameCore.hudValue[3] = GameMain.ammoA;
        GameCore.hudIcon[4] = 13;
        GameCore.hudValue[4] = GameMain.ammoC;
        GameCore.hudIcon[5] = 14;
        GameCore.hudValue[5] = GameMain.lives;
        GameCore.hudIcon[6] = 15;
        GameCore.hudValue[6] = GameMain.lives;
        for (int i = 0; i < 6; ++i) {
            if (GameCore.hudState[i] == 0) {
                if (i == 0) {
                    // Slot 0 rises 4 pixels per call until its top reaches 192 - (frame 9 height +
                    // 2), which is 180 for a 10-pixel frame.
                    if (GameCore.hudY[i] > 192 - (getFrameHeight(9) + 2)) {
                        GameCore.hudY[i] -= 4;
                    }
                    else {
                        GameCore.hudY[i] = 192 - (getFrameHeight(9) + 2);
                        GameCore.hudState[i] = 3;
                    }
                }
                else {
                    // Other slots speed up by one pixel per call to at most 4 and stop once x
                    // reaches 144 or less.
                    if (GameCore.hudSpeed[i] < 4) {
                        ++GameCore.hudSpeed[i];
                    }
                    if (GameCore.hudX[i] > 144) {
                        GameCore.hudX[i] -= GameCore.hudSpeed[i];
                    }
                    else {
                        GameCore.hudSpeed[i] = 4;
                        GameCore.hudState[i] = 3;
                    }
                }
            }
            // Sliding out is held while the pause menu is open.
            if (GameCore.hudState[i] == 1 && !GameMain.inPauseMenu) {
                if (GameCore.hudSpeed[i] > 4) {
                    --GameCore.hudSpeed[i];
                }
                if (i == 0) {
                    if (GameCore.hudY[i] < 194) {
                        GameCore.hudY[i] += 4;
                    }
                    else {
                        GameCore.hudY[i] = 194;
                        GameCore.hudSpeed[i] = 4;
                        GameCore.hudState[i] = 4;
                    }
                }
                else if (GameCore.hudX[i] < 176) {
                    GameCore.hudX[i] += GameCore.hudSpeed[i];
                }
                else {
                    GameCore.hudSpeed[i] = 2;
                    GameCore.hudState[i] = 4;
                }
            }
            // A blinking slot stays for 90 calls and then starts sliding out.
            if (GameCore.hudState[i] == 2) {
                if (GameCore.hudTimer[i] < 90) {
                    ++GameCore.hudTimer[i];
                }
                else {
                    GameCore.hudTimer[i] = 0;
                    GameCore.hudState[i] = 1;
                }
            }
            // A shown slot waits 90 calls before sliding out; slot 0 calls adjustPower(0) and
            // starts counting only once GameMain.playerEnergy equals the player's energy.
            if (GameCore.hudState[i] == 3) {
                if (i == 0) {
                    GameMain.adjustPower(0);
                }
                if (i != 0 || GameMain.playerEnergy == GameMain.player.energy) {
                    if (GameCore.hudTimer[i] < 90) {
                        ++GameCore.hudTimer[i];
                    }
                    else {
                        GameCore.hudTimer[i] = 0;
                        GameCore.hudState[i] = 1;
                    }
                }
            }
            if (GameCore.hudState[i] != 4 && GameCore.hudX[i] < 176) {
                if (GameCore.hudState[i] == 2) {
                    // For the first 20 calls value + 1 is drawn; after that blinkCounter draws the
                    // value at 0 to 3, hides it at 4 to 7 and restarts at 8, a 9-call cycle.
                    if (GameCore.hudTimer[i] < 20) {
                        GameMain.drawNumber(graphics, GameCore.hudX[i], GameCore.hudY[i], GameCore.hudValue[i] + 1, GameCore.hudIcon[i]);
                    }
                    else if (GameCore.blinkCounter < 8) {
                        if (GameCore.blinkCounter < 4) {
                            GameMain.drawNumber(graphics, GameCore.hudX[i], GameCore.hudY[i], GameCore.hudValue[i], GameCore.hudIcon[i]);
                            ++GameCore.blinkCounter;
                        }
                        else {
                            ++GameCore.blinkCounter;
                        }
                    }
                    else {
                        GameCore.blinkCounter = 0;
                    }
                }
                else if (i != 0) {
                    GameMain.drawNumber(graphics, GameCore.hudX[i], GameCore.hudY[i], GameCore.hudValue[i], GameCore.hudIcon[i]);
                }
                else {
                    drawFrame(graphics, 9, 0, GameCore.hudX[i], GameCore.hudY[i]);
                }
            }
        }
    }
    
    /**
     * Menu 10 is rebuilt from unlockedLevel, menu 7 becomes 9 in the extended pause menu, and menu
     * 0 becomes the main-menu row that fits hasSave and allComplete.
     */
    public static void openMenu(int menu) {
        if (menu == 10) {
            // level selection list built from the unlocked levels
            GameCore.currentMenu = menu;
            GameCore.menuTitle = GameCore.menus[GameCore.currentMenu][0];
            GameCore.menuType = GameCore.menus[GameCore.currentMenu][1];
            GameCore.menuItemCount = GameCore.unlockedLevel + 1;
            int level = GameCore.unlockedLevel;
            // Entries count down from the highest level: unlockedLevel 2 gives {title, type, 119,
            // 2, 119, 1, 119, 0}, so cursor 3 starts on the newest level.
            final int[] items = new int[(GameCore.menuItemCount << 1) + 2];
            items[0] = GameCore.menuTitle;
            items[1] = GameCore.menuType;
            for (int i = 2; i < items.length; i += 2) {
                items[i] = 119;
                items[i + 1] = level;
                --level;
            }
            GameCore.menus[GameCore.currentMenu] = items;
            System.gc();
            GameCore.menuScroll = 0;
            GameCore.canScrollUp = false;
            GameCore.canScrollDown = false;
            GameCore.menuCursor = 3;
            GameCore.menuSelection = 0;
        }
        else {
            if (menu == 7) {
                GameCore.menuDepth = 0;
                if (GameMain.extendedPauseMenu) {
                    menu = 9;
                }
            }
            GameCore.currentMenu = menu;
            if (menu == 0) {
                if (GameCore.hasSave) {
                    if (GameCore.allComplete) {
                        GameCore.currentMenu = 11;
                    }
                    else {
                        GameCore.currentMenu = 1;
                    }
                }
                else if (GameCore.allComplete) {
                    GameCore.currentMenu = 12;
                }
                else {
                    GameCore.currentMenu = 0;
                }
            }
            GameCore.menuTitle = GameCore.menus[GameCore.currentMenu][0];
            GameCore.menuType = GameCore.menus[GameCore.currentMenu][1];
            // Rows are title, type and then item-action pairs, so a row of 18 values holds 8
            // items.
            GameCore.menuItemCount = (GameCore.menus[GameCore.currentMenu].length - 2) / 2;
            GameCore.menuScroll = 0;
            GameCore.canScrollUp = false;
            GameCore.canScrollDown = false;
            if (GameCore.menuType == 201) {
                // A text page wraps its string to the menu area width and has no cursor, so fire
                // does nothing there.
                GameCore.menuText = wrapText(GameCore.strings[GameCore.menus[GameCore.currentMenu][2]], GameCore.menuAreaWidth);
                GameCore.menuCursor = -1;
                GameCore.menuSelection = -1;
            }
            else {
                GameCore.menuCursor = 3;
                GameCore.menuSelection = 0;
            }
        }
        if (menu == 7) {
            GameCore.menuDepth = 0;
        }
    }
    
    /**
     * Random offset of 0 to 69 pixels in 8.8 fixed point; the y version gives 0 to 89.
     */
    private static int randomSparkX() {
        return randomRange(0, 70) << 8;
    }
    
    private static int randomSparkY() {
        return randomRange(0, 90) << 8;
    }
    
    /**
     * Each spark starts at a random place with a velocity of -128 to 127, that is under half a
     * pixel per frame in either direction, and then gets a first target.
     */
    public static void initSparks() {
        GameCore.sparkX = new int[3];
        GameCore.sparkY = new int[3];
        GameCore.sparkVelX = new int[3];
        GameCore.sparkVelY = new int[3];
        GameCore.sparkTargetX = new int[3];
        GameCore.sparkTargetY = new int[3];
        GameCore.sparkSteps = new int[3];
        for (int i = 0; i < 3; ++i) {
            GameCore.sparkX[i] = randomSparkX();
            GameCore.sparkY[i] = randomSparkY();
            GameCore.sparkVelX[i] = randomRange(-128, 128);
            GameCore.sparkVelY[i] = randomRange(-128, 128);
            retargetSpark(i);
        }
    }
    
    /**
     * Picks 16 to 31 steps and a target velocity that would cover the distance to a new random
     * point in that many steps.
     */
    private static void retargetSpark(final int n) {
        GameCore.sparkSteps[n] = randomRange(16, 32);
        GameCore.sparkTargetX[n] = (randomSparkX() - GameCore.sparkX[n]) / GameCore.sparkSteps[n];
        GameCore.sparkTargetY[n] = (randomSparkY() - GameCore.sparkY[n]) / GameCore.sparkSteps[n];
    }
    
    public static void drawMenu(final Graphics graphics) {
        // While paused the title background and sparks are skipped and only the menu is drawn.
        if (!GameMain.paused) {
            // title background with drifting sparks
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(GameCore.spriteImages[41], 0, 0, 0);
            graphics.setClip(0, 0, 176, 208);
            for (int i = 0; i < 3; ++i) {
                // Velocity moves 16 units per frame toward the target instead of jumping to it.
                if (GameCore.sparkVelX[i] > GameCore.sparkTargetX[i]) {
                    GameCore.sparkVelX[i] -= 16;
                }
                else if (GameCore.sparkVelX[i] < GameCore.sparkTargetX[i]) {
                    GameCore.sparkVelX[i] += 16;
                }
                if (GameCore.sparkVelY[i] > GameCore.sparkTargetY[i]) {
                    GameCore.sparkVelY[i] -= 16;
                }
                else if (GameCore.sparkVelY[i] < GameCore.sparkTargetY[i]) {
                    GameCore.sparkVelY[i] += 16;
                }
                GameCore.sparkX[i] += GameCore.sparkVelX[i];
                GameCore.sparkY[i] += GameCore.sparkVelY[i];
                if (--GameCore.sparkSteps[i] == 0) {
                    retargetSpark(i);
                }
                // Sparks map to the screen at x + 90 and y + 10 and are drawn only strictly inside
                // x 90 to 160 and below y 10.
                final int x = (GameCore.sparkX[i] >> 8) + 90;
                int y = (GameCore.sparkY[i] >> 8) + 10;
                if (x > 90 && x < 160 && y > 10) {
                    // Six one-pixel clip rows of widths 4, 6, 6, 6, 6 and 4 show image 42, drawn
                    // at (103, 5), through a small rounded window.
                    graphics.setClip(x + 1, y, 4, 1);
                    graphics.drawImage(GameCore.spriteImages[42], 103, 5, 0);
                    ++y;
                    for (int j = 0; j < 4; ++j) {
                        graphics.setClip(x, y, 6, 1);
                        graphics.drawImage(GameCore.spriteImages[42], 103, 5, 0);
                        ++y;
                    }
                    graphics.setClip(x + 1, y, 4, 1);
                    graphics.drawImage(GameCore.spriteImages[42], 103, 5, 0);
                }
                GameScreen.resetClip(graphics);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        if (GameCore.menuType == 200) {
            // The text of the highlighted item; a list bar twice menuBarHeight tall is drawn at
            // the bottom of the 208-pixel screen.
            final int itemText = GameCore.menus[GameCore.currentMenu][2 + (GameCore.menuSelection << 1)];
            graphics.setColor(0);
            graphics.fillRect(-2, 208 - (GameCore.menuBarHeight << 1), 178, GameCore.menuBarHeight << 1);
            graphics.setColor(8947848);
            graphics.drawRect(-2, 208 - (GameCore.menuBarHeight << 1), 178, GameCore.fontRenderer.lineHeight + 4);
            if (GameCore.currentMenu == 8) {
                final String text = GameCore.strings[111];
                GameCore.fontRenderer.drawString(graphics, text, 88 - (FontRenderer.font.stringWidth(text) >> 1), 208 - (GameCore.menuBarHeight << 1) + 2, 0);
            }
            else if (GameCore.currentMenu == 10) {
                final byte completion = GameCore.levelCompletion[GameCore.menus[GameCore.currentMenu][GameCore.menuCursor]];
                String levelName;
                // Level 0 is named by string 121, level 1 by string 120, and higher levels by
                // string 119 plus level - 1, so level 3 shows string 119 followed by " 2".
                if (GameCore.menus[GameCore.currentMenu][GameCore.menuCursor] == 0) {
                    levelName = GameCore.strings[121];
                }
                else if (GameCore.menus[GameCore.currentMenu][GameCore.menuCursor] == 1) {
                    levelName = GameCore.strings[120];
                }
                else {
                    levelName = new StringBuffer(String.valueOf(GameCore.strings[119])).append(" ").append(GameCore.menus[GameCore.currentMenu][GameCore.menuCursor] - 1).toString();
                }
                String s;
                if (completion == 100) {
                    s = new StringBuffer(String.valueOf(levelName)).append(" (100%) {").toString();
                }
                else {
                    s = new StringBuffer(String.valueOf(levelName)).append(" (").append(completion).append("%) ").append("}").toString();
                }
                GameCore.fontRenderer.drawString(graphics, s, 88 - (FontRenderer.font.stringWidth(s) >> 1), 208 - (GameCore.menuBarHeight << 1) + 2, 0);
            }
            else if (GameMain.moveCounter == 0 && itemText == 128) {
                GameCore.fontRenderer.drawStringAlt(graphics, GameCore.strings[itemText], 88 - FontRenderer.font.stringWidth(GameCore.strings[itemText]) / 2, 208 - (GameCore.menuBarHeight << 1) + 2, 0);
            }
            else {
                GameCore.fontRenderer.drawString(graphics, GameCore.strings[itemText], 88 - FontRenderer.font.stringWidth(GameCore.strings[itemText]) / 2, 208 - (GameCore.menuBarHeight << 1) + 2, 0);
            }
            int leftColor = 16711680;
            if (GameScreen.isPressed(17)) {
                leftColor = 16777215;
            }
            // The left arrow shows when an earlier item exists and the right arrow when a later
            // one does; each is drawn in another colour while its key is pressed.
            if (GameCore.menuSelection > 0) {
                drawArrow(graphics, 2, 8, 2, 208 - (GameCore.menuBarHeight << 1) + 5, leftColor);
            }
            int rightColor = 16711680;
            if (GameScreen.isPressed(18)) {
                rightColor = 16777215;
            }
            if (GameCore.menuSelection < GameCore.menuItemCount - 1) {
                drawArrow(graphics, 3, 8, 169, 208 - (GameCore.menuBarHeight << 1) + 5, rightColor);
            }
            String optionState = null;
            // Toggle items show their current state below the bar, taken from strings 96 and up.
            if (GameCore.menus[GameCore.currentMenu][GameCore.menuCursor] == 109) {
                optionState = GameCore.strings[96 + GameCore.soundOff];
            }
            if (GameCore.menus[GameCore.currentMenu][GameCore.menuCursor] == 110) {
                optionState = GameCore.strings[96 + GameCore.optionToggle];
            }
            if (optionState != null) {
                GameCore.fontRenderer.drawString(graphics, optionState, 88 - FontRenderer.font.stringWidth(optionState) / 2, 208 - (GameCore.fontRenderer.lineHeight + 2), 0);
            }
        }
        else if (GameCore.menuType == 201 && GameCore.menuText != null) {
            // drawText returns the text's bottom edge, which decides whether either scroll
            // direction is still possible.
            final int textBottom = GameCore.fontRenderer.drawText(graphics, GameCore.menuText, GameCore.menuTextX, GameCore.menuTextY + GameCore.menuScroll, GameCore.menuAreaY, GameCore.menuAreaY + GameCore.menuAreaHeight);
            GameCore.canScrollDown = false;
            GameCore.canScrollUp = false;
            // Taken together, the two tests allow scrolling down only when the bottom is at least
            // 38 pixels below the area: with the area ending at 150, it needs a bottom of 188 or
            // more.
            if (textBottom >= GameCore.menuAreaY + GameCore.menuAreaHeight - (GameCore.fontRenderer.lineHeight + 2)) {
                GameCore.canScrollDown = true;
            }
            if (textBottom < GameCore.menuAreaY + GameCore.menuAreaHeight + 38) {
                GameCore.canScrollDown = false;
            }
            if (GameCore.menuScroll < 0) {
                GameCore.canScrollUp = true;
            }
            if (GameCore.canScrollUp) {
                int upColor = 16711680;
                if (GameScreen.isPressed(GameScreen.leftKeys)) {
                    upColor = 16777215;
                }
                drawArrow(graphics, 0, 5, GameCore.menuAreaX + GameCore.menuAreaWidth / 2, GameCore.menuAreaY - 8, upColor);
            }
            if (GameCore.canScrollDown) {
                int downColor = 16711680;
                if (GameScreen.isPressed(GameScreen.rightKeys)) {
                    downColor = 16777215;
                }
                drawArrow(graphics, 1, 5, GameCore.menuAreaX + GameCore.menuAreaWidth / 2, GameCore.menuAreaY + GameCore.menuAreaHeight + 4, downColor);
            }
            graphics.setColor(8947848);
            graphics.drawLine(-2, 208 - GameCore.menuBarHeight, 178, 208 - GameCore.menuBarHeight);
        }
        final String backText = GameCore.strings[98];
        // The confirmation menu 8 shows its own two labels and skips the select and back texts.
        if (GameCore.currentMenu == 8) {
            final String leftText = GameCore.strings[59];
            GameCore.fontRenderer.drawString(graphics, leftText, 2, 208 - (GameCore.fontRenderer.lineHeight + 2), 0);
            final String rightText = GameCore.strings[60];
            GameCore.fontRenderer.drawString(graphics, rightText, 176 - (FontRenderer.font.stringWidth(rightText) + 2), 208 - (GameCore.fontRenderer.lineHeight + 2), 0);
            return;
        }
        if (GameCore.menuDepth > 0 && GameCore.currentMenu != 7) {
            GameCore.fontRenderer.drawString(graphics, backText, 176 - (FontRenderer.font.stringWidth(backText) + 2), 208 - (GameCore.fontRenderer.lineHeight + 2), 0);
        }
        if (GameCore.menuType == 200) {
            final String selectText = GameCore.strings[99];
            GameCore.fontRenderer.drawString(graphics, selectText, 2, 208 - (GameCore.fontRenderer.lineHeight + 2), 0);
        }
    }
    
    /**
     * Left and right keys scroll a text page one line at a time; up and down move the list cursor
     * two values and the selection by one.
     */
    public static void updateMenu() {
        if (GameScreen.isPressed(GameScreen.leftKeys)) {
            if (GameCore.canScrollUp) {
                GameCore.menuScroll += GameCore.fontRenderer.lineHeight;
            }
        }
        else if (GameScreen.isPressed(GameScreen.rightKeys) && GameCore.canScrollDown) {
            GameCore.menuScroll -= GameCore.fontRenderer.lineHeight;
        }
        if (GameScreen.isHeld(GameScreen.upKeys)) {
            if (GameCore.menuCursor > 3) {
                if (GameMain.paused) {
                    playSound(5);
                }
                GameCore.menuCursor -= 2;
                --GameCore.menuSelection;
            }
        }
        else if (GameScreen.isHeld(GameScreen.downKeys)) {
            if (GameMain.paused) {
                playSound(5);
            }
            // The cursor stops at the row's last action, so a row of 18 values lets it reach 17.
            if (GameCore.menuCursor < GameCore.menus[GameCore.currentMenu].length - 2) {
                GameCore.menuCursor += 2;
                ++GameCore.menuSelection;
            }
        }
        if (GameScreen.isHeld(GameScreen.fireKeys) || GameScreen.isHeld(12)) {
            // Fire on menu 8 confirms a new game: progress is cleared, level 0 starts and the
            // cleared state is saved.
            if (GameCore.currentMenu == 8) {
                GameCore.hasSave = false;
                for (int i = 0; i < GameCore.levelCompletion.length; ++i) {
                    GameCore.levelCompletion[i] = 0;
                }
                GameMain.levelNumber = 0;
                GameCore.unlockedLevel = 0;
                GameMain.levelActive = false;
                GameMain.setState(5, 5, false);
                EventLogger.log("mapopen", 0);
                saveSettings();
            }
            else if (GameCore.currentMenu == 10) {
                // The level number comes straight from the action value under the cursor, which
                // openMenu(10) set.
                GameMain.levelNumber = (byte)GameCore.menus[GameCore.currentMenu][GameCore.menuCursor];
                GameMain.levelActive = false;
                GameMain.setState(5, 5, false);
            }
            else if (GameCore.menuCursor > -1) {
                if (GameMain.paused) {
                    playSound(5);
                }
                final int action;
                // actions below 100 open another menu, 100 to 199 are commands
                if ((action = GameCore.menus[GameCore.currentMenu][GameCore.menuCursor]) >= 0 && action < 100) {
                    openMenu(action);
                    ++GameCore.menuDepth;
                }
                if (action >= 100 && action < 200) {
                    switch (action) {
                        case 102: {
                            // With a save present, a new game first asks for confirmation through
                            // menu 8; otherwise progress is cleared and level 0 starts at once.
                            if (GameCore.hasSave) {
                                openMenu(8);
                                break;
                            }
                            GameCore.hasSave = false;
                            for (int j = 0; j < GameCore.levelCompletion.length; ++j) {
                                GameCore.levelCompletion[j] = 0;
                            }
                            GameMain.levelNumber = 0;
                            GameCore.unlockedLevel = 0;
                            GameMain.levelActive = false;
                            GameMain.setState(5, 5, false);
                            saveSettings();
                            break;
                        }
                        case 103: {
                            // From a main-menu row the game moves to state 7; from other menus the
                            // level is ended with exit reason 5.
                            if (GameCore.currentMenu != 0 && GameCore.currentMenu != 1 && GameCore.currentMenu != 11 && GameCore.currentMenu != 12) {
                                GameMain.exitReason = 5;
                                GameMain.levelActive = false;
                                break;
                            }
                            GameMain.levelActive = false;
                            GameMain.setState(7, 7, false);
                            break;
                        }
                        case 108: {
                            GameMain.resumeGame();
                            break;
                        }
                        case 109: {
                            // Turning sound off also stops any playing sound, and either way the
                            // new setting is saved.
                            if ((GameCore.soundOff = 1 - GameCore.soundOff) == 1) {
                                stopSounds();
                            }
                            saveSettings();
                            break;
                        }
                        case 110: {
                            GameCore.optionToggle = 1 - GameCore.optionToggle;
                            saveSettings();
                            break;
                        }
                        case 111: {
                            GameMain.levelActive = false;
                            GameMain.setState(5, 5, false);
                            break;
                        }
                        case 112: {
                            GameMain.levelActive = false;
                            break;
                        }
                        case 113: {
                            GameMain.resumeGame();
                            GameMain.levelActive = false;
                            GameMain.exitReason = 0;
                            if (GameMain.levelNumber == 12) {
                                GameMain.exitReason = 5;
                                GameMain.levelActive = false;
                            }
                            break;
                        }
                        case 114: {
                            // With moveCounter 0 a separate Screen opens in mode 6 and sounds
                            // stop; otherwise level 127 is loaded.
                            if (GameMain.moveCounter == 0) {
                                DieHard.screen = null;
                                Screen.active = true;
                                (DieHard.screen = new Screen()).open(6, null, null, null, false, 0);
                                stopSounds();
                                break;
                            }
                            GameMain.levelNumber = 127;
                            GameMain.levelActive = false;
                            GameMain.setState(5, 5, false);
                            break;
                        }
                        case 115: {
                            // Asks the platform to open a link; any failure is ignored.
                            try {
                                ((MIDlet)DieHard.instance).platformRequest("http://wap.example");
                            }
                            catch (Exception ex) {}
                            break;
                        }
                        case 116: {
                            DieHard.screen = null;
                            Screen.active = true;
                            (DieHard.screen = new Screen()).open(-1, null, null, null, false, 0);
                            break;
                        }
                    }
                }
            }
        }
        // The back key works only inside a submenu or on menu 8, and only menus 2, 3, 4, 8 and 10
        // respond: back goes to the pause menu when paused, otherwise to the main menu.
        if (GameScreen.isHeld(13) && (GameCore.menuDepth > 0 || GameCore.currentMenu == 8)) {
            switch (GameCore.currentMenu) {
                case 2:
                case 3:
                case 4:
                case 8:
                case 10: {
                    if (GameMain.paused) {
                        GameCore.menuDepth = 0;
                        openMenu(7);
                        return;
                    }
                    GameCore.menuDepth = 0;
                    openMenu(0);
                    break;
                }
            }
        }
    }
}
