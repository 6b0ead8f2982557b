public final class BubbleState
{
    public int row;
    public int column;
    public int colour;
    public int speed;
    public int frame;
    public boolean active;

    /**
     * This leaves every number at zero and active false until the fields are set.
     */
    public BubbleState()
    {
    }

    public BubbleState(int r, int c, int col, int sp, int f, boolean a)
    {
        this.row = r;
        this.column = c;
        this.colour = col;
        this.speed = sp;
        this.frame = f;
        this.active = a;
    }
}
