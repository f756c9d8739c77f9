/**
 * Holds a zero-terminated byte string whose array may be longer than its text, so every length is
 * taken from GameObject.strlen rather than bytes.length. Constructors copy from bytes, another
 * Text, a range, a number laid out by GameObject.formatInt, or a stream record of a short length
 * and that many bytes; the editing methods grow the array in place and keep the terminator after
 * the last byte.
 */
public final class Text {
    public byte[] bytes;

    public final void writeTo(DataStream out, boolean writeLength) {
        int len = GameObject.strlen(bytes);
        // Only the length and text bytes are written; the terminator is not.
        if (writeLength) {
            out.writeShort((short) len);
        }
        if (len != 0) {
            out.write(bytes, len * 1);
        }
    }

    public final Text concat(byte[] other) {
        Text str = new Text(bytes);
        str.append(other);
        return str;
    }

    public final Text substring(int start, int len) {
        int thisLen = GameObject.strlen(bytes);
        if (start >= thisLen) {
            return new Text();
        }
        int remaining = thisLen - start;
        // A negative or too long len takes the rest: "hello" from 2 with -1 gives remaining 3, so
        // "llo".
        if (len < 0 || len > remaining) {
            len = remaining;
        }
        return new Text(this, start, len);
    }

    public final Text set(Text other) {
        copyFrom(other.bytes, 0, GameObject.strlen(other.bytes));
        return this;
    }

    public final void insertByte(int index, byte c) {
        int len = GameObject.strlen(bytes);
        // An index past the end leaves the text unchanged.
        if (index <= len) {
            ensureCapacity(len + 1);
            // The shift starts by moving the terminator up one place; "ab" with 'x' at 1 gives
            // bytes[3]=0, bytes[2]='b', bytes[1]='x', so "axb".
            for (len = len + 1; len > index; len--) {
                bytes[len] = bytes[len - 1];
            }
            bytes[index] = c;
        }
    }

    public final void removeRange(int start, int count) {
        int i;
        do {
            bytes[i = start] = bytes[start + count];
            // The tail moves left by count until the copied terminator is reached.
            start = i + 1;
        } while (bytes[i] != 0);
    }

    public Text(int value) {
        byte[] digits = new byte[16];
        int len = GameObject.formatInt(digits, value);
        // The digits end at index 16, and len is where they begin.
        copyFrom(digits, len, 16 - len);
    }

    public final Text append(byte[] other) {
        ensureCapacity(GameObject.strlen(bytes) +
                GameObject.strlen(other));
        // The extra byte copies other's terminator too.
        GameObject.copyString(bytes, other, GameObject.strlen(bytes), 0,
                GameObject.strlen(other) + 1);
        return this;
    }

    public final void copyFrom(byte[] bytes, int offset, int length) {
        this.bytes = null;
        this.bytes = new byte[length + 1];
        GameObject.copyString(this.bytes, bytes, 0, offset, length);
        this.bytes[this.bytes.length - 1] = 0;
    }

    private void ensureCapacity(int n) {
        // The array needs n+1 bytes, and the new size is always above n+1: n=7 gives (8>>3)+1=2,
        // so 16 bytes.
        if (n + 1 > bytes.length) {
            byte[] temp2 = bytes;
            // grow to the next multiple of 8
            bytes = new byte[(((n + 1) >> 3) + 1) << 3];
            int i = 0;
            do {
                bytes[i] = temp2[i];
            } while (temp2[i++] != 0);
        }
    }

    public Text(byte[] bytes) {
        copyFrom(bytes, 0, GameObject.strlen(bytes));
    }

    public final boolean equals(Object other) {
        if (other instanceof Text) {
            return contentEquals((Text) other);
        }
        return false;
    }

    public Text(Text other) {
        copyFrom(other.bytes, 0, GameObject.strlen(other.bytes));
    }

    public Text(Text other, int offset, int length) {
        copyFrom(other.bytes, offset, length);
    }

    public Text(byte value) {
        byte[] digits = new byte[16];
        int len = GameObject.formatInt(digits, value);
        copyFrom(digits, len, 16 - len);
    }

    public Text(short value) {
        byte[] digits = new byte[16];
        int len = GameObject.formatInt(digits, value);
        copyFrom(digits, len, 16 - len);
    }

    public Text() {
        copyFrom(new byte[]{0}, 0, 0);
    }

    public final boolean contentEquals(Text other) {
        int len = GameObject.strlen(bytes);
        // Texts of different lengths differ without comparing any bytes.
        if (GameObject.strlen(other.bytes) != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (bytes[i] != other.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public Text(DataStream fd) {
        short length = fd.readShort();
        bytes = new byte[length + 1];
        if (length != 0) {
            fd.read(bytes, length * 1);
        }
        // The stream record has no terminator, so one is added here.
        bytes[length] = 0;
    }
}
