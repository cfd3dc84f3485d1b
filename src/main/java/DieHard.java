import javax.microedition.midlet.MIDlet;

// The MIDlet: the phone starts it, and it runs Game.runLoop on a thread of its own
public final class DieHard extends MIDlet implements Runnable {
    public static MainCanvas canvas;
    public static DieHard instance;
    // The billing screen being shown, if any; Game, GameResources and MainCanvas all use it.
    public static TextPainter textPainter;

    /**
     * Runs on every start and every return from pause, so the canvas and the game thread are made
     * only the first time. MainCanvas's constructor makes itself the current display.
     */
    protected void startApp() {
        if (canvas == null) {
            instance = this;
            canvas = new MainCanvas(this);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    // runLoop returns after state 7, the exit chosen from the title menu.
    public void run() {
        Game.runLoop();
        notifyDestroyed();
    }
}
