public final class FallingItem
{
    public int x;
    public int y;
    public int frame;
    public int speed;
    public int delay;
    public boolean active;

    /**
     * This leaves every number at zero and active false until the fields are set.
     */
    public FallingItem()
    {
    }

    public FallingItem(int x, int f, int y, int sp, int d, boolean a)
    {
        this.x = x;
        this.frame = f;
        this.y = y;
        this.speed = sp;
        this.delay = d;
        this.active = a;
    }
}
