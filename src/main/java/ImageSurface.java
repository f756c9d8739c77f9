import javax.microedition.lcdui.Image;

public final class ImageSurface extends Surface {
    public Image image;

    public byte variant;

    public final Image getImage() {
        return image;
    }

    public ImageSurface(int variant) {
        super(0);
        this.variant = (byte) variant;
        if (variant != 1) {
            return;
        }
    }

    public Surface sourceSprite;

    private void buildImage(byte[] buffer, byte[] pixelData) {
        int imageDataSize = pixelData.length - 4;
        int offset = 33;
        buffer[offset++] = 0;
        buffer[offset++] = 0;
        buffer[offset++] = (byte) (imageDataSize >>> 8);
        buffer[offset++] = (byte) (imageDataSize & 0xff);
        String chunkType = "\u504C\u5445";
        GameObject.writeChars(chunkType, buffer, offset);
        System.arraycopy(pixelData, 0, buffer, offset + 4, pixelData.length);
        image = Image.createImage(buffer, 0, buffer.length);
        clipY = (short) image.getWidth();
        clipWidth = (short) image.getHeight();
    }

    private static int writeBytes(Bundle input, int size,
                                  byte[] buffer, int pos) {
        input.input.readBytes(buffer, pos, size);
        pos += size;
        return pos;
    }

    public final void loadFormat1(Bundle inputStream) {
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
        byte[] data = new byte[headerSize + (4 + imageDataLength - 21 + 12 + 4)];
        int pos = writeBytes(inputStream, 17, data, GameObject.writeChars("\u8950\u4E47\u0D0A\u1A0A\u0000\r\u4948\u4452", data, 0)) + colorSize;
        if (extraLength > 0) {
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = (byte) (extraLength >>> 8);
            data[pos++] = (byte) (extraLength & 0xff);
            pos = writeBytes(inputStream, extraLength + 4, data, GameObject.writeChars("\u7452\u4E53", data, pos));
        }
        GameObject.writeChars("\u0000\u0000\u4945\u4E44\uAE42\u6082", data,
                writeBytes(inputStream, imageDataLength - 21, data,
                        GameObject.writeChars("\u4944\u4154", data, writeBytes(inputStream, 4, data, pos))));
        buildImage(data, (byte[]) inputStream.readObject(
                (byte) 5, false, false));
        if (!keepBuffer) {
            data = null;
        }
        buffer = data;
    }

    public final void load(Bundle inputStream) {
        Surface base;
        base = (Surface) inputStream
                .readObject((byte) -21, true, false);
        clipY = base.clipY;
        clipWidth = base.clipWidth;
        buildFrom(base,
                (byte[]) inputStream.readObject(
                        (byte) 5, false, false));
        sourceSprite = base;
    }

    private void buildFrom(Surface source, byte[] pixelData) {
        buildImage(source.buffer, pixelData);
        buffer = null;
    }

    public final void load(byte[] pixelData) {
        if (variant != 1) {
            buildFrom(sourceSprite, pixelData);
            return;
        }
    }

    // a plain image is one frame the size of the image (clipY x clipWidth)
    public final int getFrameCount() {
        return 1;
    }

    public final short getTileSize(int frame) {
        return clipY;
    }

    public final short getFrameValue(int frame) {
        return clipWidth;
    }

    public final void blit(int frame, Surface target, short x, short y) {
        target.paintClipped(this, x, y, (short) 0, (short) 0, clipY, clipWidth);
    }

    public final void blitPart(int frame, Surface target, short x, short y, short w, short h, boolean tileX, boolean tileY) {
        if (tileX || tileY) {
            target.paintTiled(this, clipY, clipWidth, (short) 0, (short) 0, (short) 0, (short) 0, clipY, clipWidth, x, y, w, h);
            return;
        }
        target.paintClipped(this, x, y, (short) 0, (short) 0, clipY, clipWidth);
    }

    // an image is drawn from, not on: paintRect and configure have nothing to do
    public final void paintRect(Surface src, int dx, int dy, int sx, int sy, int w, int h, byte flags) {
    }

    public final void configure(short x, short y, short w, short h, boolean fill, int r, int g, int b) {
    }
}
