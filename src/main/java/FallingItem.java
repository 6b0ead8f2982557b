/**
 * Holds one falling object's position, animation frame, speed, delay and hit flag as public
 * fields; the constructor takes x, then frame, then y.
 */
public final class FallingItem
{
    public int x;
    public int y;
    public int frame;
    public int speed;
    public int delay;
    public boolean hasHit;

    public FallingItem(int x, int frame, int y, int speed, int delay, boolean hasHit)
    {
        this.x = x;
        this.frame = frame;
        this.y = y;
        this.speed = speed;
        this.delay = delay;
        this.hasHit = hasHit;
    }
}
