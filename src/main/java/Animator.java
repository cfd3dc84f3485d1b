/**
 * Runs one animation script for an actor: which frame it shows, for how long, and the steps its
 * actions wait on. The scripts of bruce.scr, objects.scr and baddies.scr are loaded back to back
 * into scriptData, and scriptIndex holds where each animation starts; play(anim, set) picks
 * animation anim of script set (0 bruce, 1 objects, 2 baddies) through Actor.scripts.
 *
 * A .scr file is a count of animations, then each animation as its length in bytes and its
 * commands. A command is an opcode byte, most with one argument byte:
 * 0 end, 1 f show frame f (255 shows none), 2 n wait n ticks, 3 loop to the start, 4 end and clear
 * the actor's active, 5 n set the actor's actionStep to n, 6 loop to the start unless actionStep
 * is 3, 7 a make the actor take action a.
 */
public final class Animator {
    public static byte[] scriptData;
    public static short[] scriptIndex;
    public static int scriptEnd;
    public static int scriptCount;
    public static final int defaultSet = 0;

    private int set;
    private int start = -1;
    private int cursor = -1;
    // Ticks left before the script goes on; it may be set before the first update to delay the
    // start.
    public byte frame;
    // Frame id shown, or -1 for none.
    public short frameId = -1;

    public Animator(int set) {
        this.set = set;
    }

    /**
     * Appends the animations of a script file to scriptData and returns the index of its first
     * animation, which play adds its animation number to.
     */
    public static int loadScript(String name) {
        byte[] data = GameResources.readResource(name);
        int first = scriptCount;
        int offset = 1;
        for (int i = 0; i < data[0]; i++) {
            int length = data[offset++];
            scriptIndex[scriptCount++] = (short) scriptEnd;
            System.arraycopy(data, offset, scriptData, scriptEnd, length);
            scriptEnd += length;
            offset += length;
        }
        return first;
    }

    public void play(byte anim, byte set) {
        this.set = set;
        play(anim);
    }

    // Starts animation anim of the current set; the frame shown stays until the script changes it.
    public void play(byte anim) {
        start = cursor = scriptIndex[Actor.scripts[set] + anim];
        frame = 0;
    }

    // Steps the script by one tick. Does nothing when nothing plays.
    public void update(Actor actor) {
        if (frame > 0) {
            frame--;
            return;
        }
        while (cursor >= 0) {
            int argument = scriptData[cursor + 1];
            switch (scriptData[cursor]) {
                case 0:
                    cursor = -1;
                    return;
                case 1:
                    frameId = (short) (argument == -1 ? -1 : argument & 0xFF);
                    cursor += 2;
                    break;
                case 2:
                    frame = (byte) (argument - 1);
                    cursor += 2;
                    return;
                case 3:
                    cursor = start;
                    break;
                case 4:
                    actor.active = false;
                    cursor = -1;
                    return;
                case 5:
                    actor.actionStep = (byte) argument;
                    cursor += 2;
                    break;
                case 6:
                    cursor = actor.actionStep == 3 ? cursor + 1 : start;
                    break;
                case 7:
                    cursor += 2;
                    actor.setAction((byte) argument);
                    break;
            }
        }
    }
}
