/**
 * Mutable holder for two public short coordinates with no behavior; final prevents subclassing.
 */
public final class Cell
{
    public short cellX;
    public short cellY;
}
