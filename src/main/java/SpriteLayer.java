public final class SpriteLayer {
    public Cell parent;

    public Cell[] children;
    
    public int size;

    public int index;
}
