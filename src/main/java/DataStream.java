/**
 * Big-endian data stream: the typed reads and writes of the game's save and
 * resource streams, built on two block transfers the subclass supplies.
 * GameObject extends it and overrides the typed methods for its own stream types.
 */
public abstract class DataStream {

    /** Reads length bytes into buf; returns the count read. */
    public abstract int read(byte[] buf, int length);

    /** Writes the first length bytes of buf; returns the count written. */
    public abstract int write(byte[] buf, int length);

    public byte readByte() {
        byte[] buf = new byte[1];
        read(buf, 1);
        return buf[0];
    }

    public short readShort() {
        byte[] buf = new byte[2];
        read(buf, 2);
        return (short) ((buf[0] & 0xff) << 8 | buf[1] & 0xff);
    }

    public int readInt() {
        byte[] buf = new byte[4];
        read(buf, 4);
        return (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 | buf[3] & 0xff;
    }

    /** A short length, then that many bytes. */
    public Text readString() {
        return new Text(this);
    }

    public void writeByte(byte value) {
        byte[] buf = new byte[1];
        buf[0] = value;
        write(buf, 1);
    }

    public void writeShort(short value) {
        byte[] buf = new byte[2];
        buf[0] = (byte) (value >> 8);
        buf[1] = (byte) value;
        write(buf, 2);
    }

    public void writeInt(int value) {
        byte[] buf = new byte[4];
        buf[0] = (byte) (value >> 24);
        buf[1] = (byte) (value >> 16);
        buf[2] = (byte) (value >> 8);
        buf[3] = (byte) value;
        write(buf, 4);
    }

    /** A short length, then the bytes up to the terminating 0. */
    public void writeString(Text text) {
        text.writeTo(this, true);
    }
}
