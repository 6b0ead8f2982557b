public final class FlyingBubble
{
    public int row;
    public int column;
    public int colour;
    public int speed;
    public int frame;
    public int delay;

    /**
     * This leaves every number at zero until the fields are set.
     */
    public FlyingBubble()
    {
    }

    public FlyingBubble(int r, int c, int col, int sp, int f, int d)
    {
        this.row = r;
        this.column = c;
        this.colour = col;
        this.speed = sp;
        this.frame = f;
        this.delay = d;
    }
}
