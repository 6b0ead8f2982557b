/*
 * Runs the game as a MIDlet. startApp hands over to VSERV_BCI_CLASS_000, and
 * VSERV_BCI_orgApp_Start_001 builds the canvas once and shows it. Pausing or destroying the app
 * stops the canvas, and static flags on BubbleCanvas carry the state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SmileVilleBubble extends MIDlet
{
    private BubbleCanvas screen;

    public final void VSERV_BCI_orgApp_Start_001()
    {
        BubbleCanvas.paused = false;
        // The canvas is kept across resumes, so it is built only on the first call.
        if (this.screen == null)
            this.screen = new BubbleCanvas(this);
        this.screen.start2();
        Display.getDisplay(this).setCurrent(this.screen);
    }

    public void pauseApp()
    {
        BubbleCanvas.paused = true;
        BubbleCanvas.playing = false;
        BubbleCanvas.started = false;
        // Before the start screen hands over there is no canvas to stop.
        if (this.screen != null)
            this.screen.stop2();
    }

    public void destroyApp(boolean unconditional)
    {
        if (this.screen != null)
            this.screen.stop2();
    }

    public final void exitGame()
    {
        // The canvas is stopped before VSERV_BCI_CLASS_000 takes over at the end.
        destroyApp(false);
        new VSERV_BCI_CLASS_000(this).showAtEnd();
    }

    public void VSERV_BCI_orgApp_Start_000() {
    }
    protected void startApp() {
        new VSERV_BCI_CLASS_000(this).showAtStart();
    }
}
