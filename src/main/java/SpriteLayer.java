public final class SpriteLayer {
    public Cell drawOffset;

    public Cell[] attachPoints;
    
    public int durationMs;

    public int cellIndex;
}
