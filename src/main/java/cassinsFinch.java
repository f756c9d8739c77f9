public final class cassinsFinch {
    public domesticGoat parent;

    public domesticGoat[] children;
    
    public int size;

    public int index;
}
