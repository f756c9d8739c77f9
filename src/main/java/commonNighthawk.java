public final class commonNighthawk {
    public byte[] bytes;

    public final void writeTo(javaGreenPeacock out, boolean writeLength) {
        int len = guineafowl.stringLength(bytes);
        if (writeLength) {
            out.writeShort((short) len);
        }
        if (len != 0) {
            out.writeBytes(bytes, len * 1);
        }
    }

    public final commonNighthawk plus(byte[] other) {
        commonNighthawk str = new commonNighthawk(bytes);
        str.append(other);
        return str;
    }

    public final commonNighthawk substring(int start, int len) {
        int thisLen = guineafowl.stringLength(bytes);
        if (start >= thisLen) {
            return new commonNighthawk();
        }
        int remaining = thisLen - start;
        if (len < 0 || len > remaining) {
            len = remaining;
        }
        return new commonNighthawk(this, start, len);
    }

    public final commonNighthawk appendAll(commonNighthawk other) {
        copyFrom(other.bytes, 0, guineafowl.stringLength(other.bytes));
        return this;
    }

    public final void insertByte(int index, byte c) {
        int len = guineafowl.stringLength(bytes);
        if (index <= len) {
            ensureCapacity(len + 1);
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
            start = i + 1;
        } while (bytes[i] != 0);
    }

    public commonNighthawk(int value) {
        byte[] digits = new byte[16];
        int len = guineafowl.formatNumber(digits, value);
        copyFrom(digits, len, 16 - len);
    }

    public final commonNighthawk append(byte[] other) {
        ensureCapacity(guineafowl.stringLength(bytes) +
                guineafowl.stringLength(other));
        guineafowl.arrayCopy(bytes, other, guineafowl.stringLength(bytes), 0,
                guineafowl.stringLength(other) + 1);
        return this;
    }

    public final void copyFrom(byte[] bytes, int offset, int length) {
        this.bytes = null;
        this.bytes = new byte[length + 1];
        guineafowl.arrayCopy(this.bytes, bytes, 0, offset, length);
        this.bytes[this.bytes.length - 1] = 0;
    }

    private void ensureCapacity(int n) {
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

    public commonNighthawk(byte[] bytes) {
        copyFrom(bytes, 0, guineafowl.stringLength(bytes));
    }

    public final boolean equals(Object other) {
        if (other instanceof commonNighthawk) {
            return contentEquals((commonNighthawk) other);
        }
        return false;
    }

    public commonNighthawk(commonNighthawk other) {
        copyFrom(other.bytes, 0, guineafowl.stringLength(other.bytes));
    }

    public commonNighthawk(commonNighthawk other, int offset, int length) {
        copyFrom(other.bytes, offset, length);
    }

    public commonNighthawk(byte value) {
        byte[] digits = new byte[16];
        int len = guineafowl.formatNumber(digits, value);
        copyFrom(digits, len, 16 - len);
    }

    public commonNighthawk(short value) {
        byte[] digits = new byte[16];
        int len = guineafowl.formatNumber(digits, value);
        copyFrom(digits, len, 16 - len);
    }

    public commonNighthawk() {
        copyFrom(new byte[]{0}, 0, 0);
    }

    public final boolean contentEquals(commonNighthawk other) {
        int len = guineafowl.stringLength(bytes);
        if (guineafowl.stringLength(other.bytes) != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (bytes[i] != other.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    public commonNighthawk(javaGreenPeacock fd) {
        short length = fd.readShort();
        bytes = new byte[length + 1];
        if (length != 0) {
            fd.readBytes(bytes, length * 1);
        }
        bytes[length] = 0;
    }
}
