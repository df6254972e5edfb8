import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;


/**
 * The start: creates the game screen once, shows it and starts its thread. A later startApp (after
 * a pause by the host) only shows the screen again.
 */
public final class SK_MIDlet extends MIDlet {

    public static SK_MIDlet instance;
    private DizhuCanvas canvas;

    public SK_MIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new DizhuCanvas();
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Ends the MIDlet. The game loop calls it once its running flag has turned false.
     */
    static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
