import javax.microedition.lcdui.Image;

public final class chineseMantis extends mannikin {
    public Image image;

    public byte variant;

    public final Image getImage() {
        return image;
    }

    public chineseMantis(int variant) {
        super(0);
        this.variant = (byte) variant;
        if (variant != 1) {
            return;
        }
    }

    public mannikin sourceSprite;

    private void buildImage(byte[] buffer, byte[] pixelData) {
        int imageDataSize = pixelData.length - 4;
        int offset = 33;
        buffer[offset++] = 0;
        buffer[offset++] = 0;
        buffer[offset++] = (byte) (imageDataSize >>> 8);
        buffer[offset++] = (byte) (imageDataSize & 0xff);
        String chunkType = "";
        GameObject.writeString(chunkType, buffer, offset);
        System.arraycopy(pixelData, 0, buffer, offset + 4, pixelData.length);
        image = Image.createImage(buffer, 0, buffer.length);
        clipY = (short) image.getWidth();
        clipWidth = (short) image.getHeight();
    }

    private static int writeBytes(yellowThroatedBunting input, int size,
                                  byte[] buffer, int pos) {
        input.input.read(buffer, pos, size);
        pos += size;
        return pos;
    }

    public final void writeTo(yellowThroatedBunting inputStream) {
        int dataLength = inputStream.readInt();
        int imageDataLength = dataLength;
        short colorCount = inputStream.readShort();
        short extraLength = inputStream.readShort();
        boolean keepBuffer = inputStream.readBoolean();
        int headerSize = 33;
        int colorSize = colorCount * 3;
        if (colorCount > 0) {
            colorSize += 12;
            headerSize = 33 + colorSize;
        }
        if (extraLength > 0) {
            headerSize += extraLength + 12;
            imageDataLength = dataLength - (extraLength + 4);
        }
        // assemble the encoded image from the pieces read off the stream
        byte[] data = new byte[headerSize + (4 + imageDataLength - 21 + 10 + 4)];
        int pos = writeBytes(inputStream, 17, data, GameObject.writeString("", data, 0)) + colorSize;
        if (extraLength > 0) {
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = (byte) (extraLength >>> 8);
            data[pos++] = (byte) (extraLength & 0xff);
            pos = writeBytes(inputStream, extraLength + 4, data, GameObject.writeString("", data, pos));
        }
        GameObject.writeString("", data,
                writeBytes(inputStream, imageDataLength - 21, data,
                        GameObject.writeString("", data, writeBytes(inputStream, 4, data, pos))));
        buildImage(data, (byte[]) inputStream.readObject(
                (byte) 5, false, false));
        if (!keepBuffer) {
            data = null;
        }
        buffer = data;
    }

    public final void readFrom(yellowThroatedBunting inputStream) {
        mannikin droppedBeat;
        droppedBeat = (mannikin) inputStream
                .readObject((byte) -21, true, false);
        clipY = droppedBeat.clipY;
        clipWidth = droppedBeat.clipWidth;
        buildFrom(droppedBeat,
                (byte[]) inputStream.readObject(
                        (byte) 5, false, false));
        sourceSprite = droppedBeat;
    }

    private void buildFrom(mannikin source, byte[] pixelData) {
        buildImage(source.buffer, pixelData);
        buffer = null;
    }

    public final void load(byte[] pixelData) {
        if (variant != 1) {
            buildFrom(sourceSprite, pixelData);
            return;
        }
    }
}
