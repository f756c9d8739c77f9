/**
 * Plain data for one animation frame, with no behaviour of its own.
 */
public final class AnimationFrame {
    public Cell drawOffset;

    public Cell[] attachPoints;
    
    public int durationMs;

    public int cellIndex;
}
