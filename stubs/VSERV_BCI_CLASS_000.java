/**
 * Stand-in for the ad SDK's class: it shows no ad and talks to no ad service. It only hands over
 * to the game's own start and, at the end, ends the MIDlet.
 */
public class VSERV_BCI_CLASS_000
{
    private final SmileVilleBubble midlet;

    public VSERV_BCI_CLASS_000(SmileVilleBubble midlet)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        this.midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd()
    {
        this.midlet.notifyDestroyed();
    }
}
