/**
 * A widget that paints in one of several modes fixed by its constructor: mode 0 draws one frame of
 * a frame source, mode 1 draws text with a font object, mode 2 hands its box, mirrorX and three
 * stored values to the target's configure, and any other mode draws an overlay image. readState
 * loads the fields the mode uses from a Bundle, and handleCommand sends animation slots 7 (frame
 * index) and 8 (three colour components) to the mode that owns them. In text mode mirrorX is the
 * word-wrap flag: layoutText fills lineBreaks with character offsets and lineStarts with pixel
 * widths per line and sets the height, and paint reads those arrays to draw only the rows that
 * reach the clip.
 */
public final class Label extends BaseWidget
{
  public Surface frames;
  public int frameIndex;
  /**
   * One-slot scratch for handleFrameIndex, allocated only by the mode 0 constructor.
   */
  public int[] indexBuf;

  public Text text;
  public GameObject font;
  public short firstLine;
  /**
   * Text mode: lineCount + 1 character offsets, entry m being where line m starts and the last
   * entry the end of the text. Mode 2: three colour components.
   */
  public short[] lineBreaks;
  /**
   * Pixel width of each line, not a start offset; unwrapped text has a single entry set by
   * rebuildText.
   */
  public short[] lineStarts;
  public short lineCount;
  public byte alignment;
  /**
   * Width the last wrap used; layout wraps again only when the widget's width no longer matches
   * it.
   */
  public short wrapWidth;
  public Surface overlay;
  /**
   * Text mode: wrap on. Frame mode: keep the widget's width instead of the frame's. Overlay mode:
   * with mirrorY, picks the tiled paint.
   */
  public boolean mirrorX;
  public boolean mirrorY;
  public byte mode;

  public final void paint(Surface graphicsTarget)
  {
    switch (this.mode)
    {
    case 0:
      if (this.frames == null)
        break;
      this.frames.blitPart(this.frameIndex, graphicsTarget, this.x, this.y, this.width, this.height, this.mirrorX, this.mirrorY);

      break;
    case 1:
      Text textBuffer = this.text;
      GameObject textFont = this.font;
      if (textBuffer.bytes[0] == 0)
        break;
      if (textFont == null)
        return;

      // Multi-line wrapped text; a single line takes the simpler path further down.
      if ((this.mirrorX) && (this.lineCount > 1))
      {
        short[] widths = this.lineStarts;
        short count = this.lineCount;
        short left = this.x;
        short top = this.y;
        short boxWidth = this.width;
        short boxHeight = this.height;
        short first = this.firstLine;
        byte align = this.alignment;
        short[] offsets = this.lineBreaks;

        if (textFont == null)
          return;
        int i = 0;

        int j = 0;

        i = textFont.getLineHeight();
        j = i;
        // Row pitch k is line height plus storeKind; j is the height of the first row drawn, a
        // bare line height unless rows are skipped.
        int k = i + textFont.storeKind;

        short screenX = (short)(left + graphicsTarget.originX);
        short originY = graphicsTarget.originY;
        short screenY = (short)(top + originY);

        // 1 when the box's horizontal span fits inside the clip, so only the vertical test is left
        // per row.
        int insideX = (screenX >= graphicsTarget.clipX) && ((short)(screenX + boxWidth - 1) <= (short)(graphicsTarget.clipX + graphicsTarget.clipWidth - 1)) ? 1 : 0;

        short clipTop = graphicsTarget.clipY;
        short clipBottom = (short)(graphicsTarget.clipY + graphicsTarget.clipHeight - 1);
        short bottom = (short)(screenY + boxHeight - 1);

        int hidden = clipTop - screenY;

        // skip the rows that lie above the clip area
        int visibleTop = screenY;
        int startLine = first;
        if (hidden > 0)
        {
          visibleTop = screenY + hidden;
          if (hidden > i)
          {
            // Line height 10, storeKind 2 gives k = 12 and rows at 0..9, 12..21, 24..33; with 30
            // pixels hidden this gives first + 1 + 20 / 12 = first + 2, the row at 24..33.
            startLine = first + 1 + (hidden - i) / k;
            j = k;
          }

        }

        // Every line lies above the clip, so nothing is drawn.
        if (startLine > count - 1) {
          break;
        }

        if (bottom > clipBottom)
          bottom = clipBottom;

        int skipped = (startLine - first) * k;

        // Back to local coordinates, moved down past the skipped rows, since drawText takes local
        // positions.
        screenY = (short)(screenY - graphicsTarget.originY + skipped);

        int visibleTopLocal = visibleTop - originY;
        int bottomLocal = bottom - originY;

        int line = startLine;

        int rowTop = top + skipped;

        int rowEnd = rowTop + j;
        do
        {
          // skipClip is set only for a row lying wholly inside the clip; partial rows keep it
          // false.
          int inside = (insideX != 0) && (visibleTopLocal <= rowTop) && (rowEnd - 1 <= bottomLocal) ? 1 : 0;

          graphicsTarget.skipClip = (inside != 0);

          // Needs lineBreaks to hold lineCount + 1 entries; layoutText guarantees this.
          int charCount = offsets[(line + 1)] - offsets[line];

          textFont.drawText(graphicsTarget, textBuffer, (short)(left + GameObject.align(align, boxWidth, widths[line])), screenY, offsets[line], charCount);

          screenY = (short)(screenY + k);
          line++;
          rowTop = rowEnd;
          rowEnd += k;
        }
        while ((line < count) && (rowTop <= bottomLocal));

        // Cleared so later drawing on the shared target is clipped normally.
        graphicsTarget.skipClip = false; break;
      }

      short posX = this.x;
      short posY = this.y;
      short boxW = this.width;
      short boxH = this.height;
      byte textAlign = this.alignment;
      int length = GameObject.strlen(textBuffer.bytes);
      // Unwrapped text is one row whose width rebuildText stored.
      short lineWidth = this.lineStarts[0];

      if (textBuffer.bytes[0] == 0)
        return;
      int overlaps = 0;

      int screenLeft = (short)(posX + graphicsTarget.originX);
      short screenTop = (short)(posY + graphicsTarget.originY);
      short clipX = graphicsTarget.clipX;
      short clipY = graphicsTarget.clipY;
      short clipW = graphicsTarget.clipWidth;
      short clipH = graphicsTarget.clipHeight;
      // Box wholly inside the clip sets skipClip; a box that only partly overlaps is drawn with
      // clipping; no overlap draws nothing.
      if ((screenLeft >= clipX) && (screenTop >= clipY) && (((short)(screenLeft + boxW - 1) <= (short)(clipX + clipW - 1))) && (((short)(screenTop + boxH - 1) <= (short)(clipY + clipH - 1))))
      {
        graphicsTarget.skipClip = true; } else {
        if ((screenLeft + boxW >= clipX) && (screenTop + boxH >= clipY) && (clipX + clipW >= screenLeft) && (clipY + clipH >= screenTop))
        {
          overlaps = 1; } else {
          overlaps = 0;
        }

        if (overlaps == 0) break;
      }

      textFont.drawText(graphicsTarget, textBuffer, (short)(posX + GameObject.align(textAlign, boxW, lineWidth)), posY, 0, length);

      graphicsTarget.skipClip = false; break;
    case 2:
      graphicsTarget.configure(this.x, this.y, this.width, this.height, this.mirrorX, this.lineBreaks[0], this.lineBreaks[1], this.lineBreaks[2]);

      break;
    default:
      Surface overlayImage = this.overlay;
      if (overlayImage == null)
        break;
      // Without mirror flags the overlay is drawn once from its own origin; otherwise paintTiled
      // fills the box using the overlay's clipY and clipWidth.
      if ((!this.mirrorX) && (!this.mirrorY))
      {
        graphicsTarget.paintClipped(overlayImage, this.x, this.y, (short)0, (short)0, this.width, this.height);
      }
      else
        graphicsTarget.paintTiled(overlayImage, overlayImage.clipY, overlayImage.clipWidth, (short)0, (short)0, (short)0, (short)0, overlayImage.clipY, overlayImage.clipWidth, this.x, this.y, this.width, this.height);
      break;
    }
  }

  public final void setSprite(Surface frames)
  {
    this.frames = frames;
    // Reapplying the current index wraps it by the new frame count and refreshes the size.
    setFrame(this.frameIndex);
  }

  public final void handleCommand(int slot, boolean apply, AnimNode track)
  {
    switch (this.mode) {
    case 0:
      handleFrameIndex(slot, apply, track);

      break;
    case 2:
      handleQuad(slot, apply, track);

      break;
    default:
      super.handleCommand(slot, apply, track);
    }
  }

  private void readTextState(Bundle stream)
  {
    super.read(stream);

    this.text = null;

    this.text = ((Text)stream.readObject((byte)17, false, false));
    this.font = ((GameObject)stream.readObject((byte)15, false, false));
    this.alignment = stream.readByte();
    // Read and discarded to keep the stream position.
    stream.readShort();
    this.mirrorX = stream.readBoolean();
    layoutText();
    if (!this.mirrorX)
    {
      rebuildText(true);
    }
  }

  private void readOverlayState(Bundle stream)
  {
    super.read(stream);

    this.overlay = ((Surface)stream.readObject((byte)-21, true, false));
    byte flags = stream.readByte();
    // Bit 0 sets mirrorX and bit 1 mirrorY.
    this.mirrorX = ((flags & 0x1) != 0);
    this.mirrorY = ((flags & 0x2) != 0);
  }

  private void readStaticState(Bundle stream) {
    super.read(stream);

    this.mirrorX = stream.readBoolean();

    // the colour is packed as RGB565
    int packed = stream.readShort();
    // Each field is widened to eight bits with its low bits set: 0xFFFF gives 255, 255, 255, and 0
    // gives 7, 3, 7.
    short[] rgb = new short[] { (short)((packed & 0xF800) >> 8 | 0x7), (short)((packed & 0x7E0) >> 3 | 0x3), (short)((packed & 0x1F) << 3 | 0x7) };

    GameObject.copy3(rgb, this.lineBreaks);
  }

  public final void rebuildText(boolean kill)
  {
    GameObject textFont = this.font;
    Text textBuffer = this.text;
    // Wrapped text with no layout yet is left unmeasured.
    if ((textBuffer == null) || (textFont == null) || ((this.mirrorX) && (this.lineBreaks == null))) {
      return;
    }

    // Only the first entry is filled: the width of the whole text as one line.
    short[] widths = new short[this.lineCount];

    int i = 0;

    i = textFont.textWidth(textBuffer, 0, GameObject.strlen(textBuffer.bytes), kill);

    widths[0] = (short)i;

    this.lineStarts = widths;
  }

  private void flushPending()
  {
    if ((this.visible) && (this.mirrorX)) {
      repaint();
    }
    super.refresh();
  }

  public final void setFrame(int index)
  {
    Surface frameSource = this.frames;
    if (frameSource != null) {
      // With 4 frames, index 6 becomes frame 2.
      int i = index % frameSource.getFrameCount();
      this.frameIndex = i;
      short frameWidth = frameSource.getTileSize(i);
      short frameHeight = frameSource.getFrameValue(i);

      if (this.mirrorX)
        frameWidth = this.width;
      if (this.mirrorY)
        frameHeight = this.height;
      setSize(frameWidth, frameHeight);
    }
  }

  public final void setPoints(short[] corners)
  {
    // Repaints only when a component changed.
    if ((this.lineBreaks[0] != corners[0]) || (this.lineBreaks[1] != corners[1]) || (this.lineBreaks[2] != corners[2])) {
      GameObject.copy3(corners, this.lineBreaks);
      repaint();
    }
  }

  public final void layoutText()
  {
    short maxWidth = this.width;
    GameObject textFont = this.font;
    // Zero width or no font keeps the previous layout.
    if ((maxWidth == 0) || (textFont == null))
      return;
    if (!this.mirrorX) {
      this.lineCount = 1;

      return;
    }
    int i = 0;

    short j = 0;

    Text textBuffer = this.text;
    short breakPos = -1;
    int breakWidth = 0;

    int capacity = GameObject.strlen(textBuffer.bytes) + 1;     // a line starts at each character at most

    short[] starts = new short[capacity];
    short[] widths = new short[capacity];
    // position and width at the last character 31 on the current line
    short softPos = -1;
    int softWidth = 0;

    starts[0] = 0;
    short lines = 1;

    byte n = 0;
    while (true) {
      n = textBuffer.bytes[j];
      if (n == 0)
        break;
      // 13, 32 and 29 are break points, 13 also forces a new line
      if ((n == 13) || (n == 32) || (n == 29))
      {
        breakPos = j;
        breakWidth = i;
      }
      else if (n == 31)
      {
        softPos = j;
        softWidth = i;
      }

      // A character stays on the line when its width measured with true fits; the width added is
      // measured with false.
      if ((n != 13) && (i + textFont.charWidth(n, i == 0, true) <= maxWidth))
      {
        i += textFont.charWidth(n, i == 0, false);
      }
      else
      {
        n = 0;

        if ((breakPos == -1) && (softPos != -1))
        {
          breakPos = softPos;
          breakWidth = softWidth;
        }

        // No break point on the line, so it breaks just before the current character, which then
        // starts the next line.
        if (breakPos == -1)
        {
          breakPos = (short)(j - 1);
          breakWidth = i;
          n = textBuffer.bytes[breakPos];
        }
        else if (breakPos > 0)
        {
          n = textBuffer.bytes[(breakPos - 1)];
        }

        softPos = -1;
        softWidth = 0;

        // The line's width is adjusted by the true/false width difference of the character before
        // the break, as for the last line below.
        int lineWidth = breakWidth + (textFont.charWidth(n, breakWidth == 0, true) - textFont.charWidth(n, breakWidth == 0, false));

        widths[(lines - 1)] = (short)lineWidth;

        int index = lines;
        lines = (short)(lines + 1);
        starts[index] = (short)(breakPos + 1);

        // Scanning goes on at breakPos + 1 after the j++ below. Width 40, 10-pixel characters, "ab
        // cd": the space at 2 is the break, giving offsets 0, 3, 5 and widths 20, 20 when both
        // widths agree.
        j = breakPos;
        breakPos = -1;
        i = 0;
      }
      j++;
    }

    short[] lineOffsets = new short[lines + 1];

    short[] lineWidths = new short[lines];

    for (int m = 0; m < lines; m++) {
      lineOffsets[m] = starts[m];

      lineWidths[m] = widths[m];
    }

    if (j > 0)
    {
      n = textBuffer.bytes[(j - 1)];

      i += textFont.charWidth(n, i == 0, true) - textFont.charWidth(n, i == 0, false);
    }

    // j is the index of the terminating zero, the end of the last line.
    lineOffsets[lines] = j;

    lineWidths[(lines - 1)] = (short)i;

    this.lineBreaks = lineOffsets;
    this.lineStarts = lineWidths;
    this.lineCount = lines;
    this.wrapWidth = maxWidth;
    // Height is lines × line height plus the gaps between them: 3 lines of 10 with storeKind 2
    // give 34.
    setSize(maxWidth, (short)((lines - 1) * (textFont.getLineHeight() + textFont.storeKind) + textFont.getLineHeight()));
  }

  private void handleFrameIndex(int slot, boolean apply, AnimNode track)
  {
    switch (slot)
    {
    case 7:
      // Apply: frame from outputs[0], plus the base in outputs[4] when track.mode is non-zero;
      // store: the current frame goes to outputs[4] as that base.
      if (apply)
      {
        int[] index = this.indexBuf;
        int i = 0;
        int j = 0;
        for (i = 0; i < 1; i++)
        {
          index[i] = track.outputs[i];

          if (track.mode != 0)
          {
            j = i + 4;
            index[i] += track.outputs[j];
          }
        }
        setFrame(index[0]);
      } else {
        int[] current = new int[1]; current[0] = this.frameIndex;
        for (int i = 0; i < 1; i++)
          track.outputs[4 + i] = current[i];
      }

      break;
    default:
      super.handleCommand(slot, apply, track);
    }
  }

  private void handleQuad(int slot, boolean apply, AnimNode track)
  {
    switch (slot)
    {
    case 8:
      if (apply)
      {
        int[] values = track.outputs;

        int red = 0;
        int green = 0;
        int blue = 0;

        short[] color = new short[3];
        if (track.mode != 0)
        {
          red = values[0] + values[4];
          green = values[1] + values[5];
          blue = values[2] + values[6];
        }
        else
        {
          red = values[0];
          green = values[1];
          blue = values[2];
        }

        // The byte cast wraps each sum into 0..255, so 250 + 10 gives 4.
        color[0] = (short)((byte)red & 0xFF);
        color[1] = (short)((byte)green & 0xFF);
        color[2] = (short)((byte)blue & 0xFF);

        setPoints(color);
      } else {
        // Stores the current components as the base that relative tracks add to.
        int[] values = track.outputs; values[4] = this.lineBreaks[0]; values[5] = this.lineBreaks[1]; values[6] = this.lineBreaks[2];
      }

      break;
    default:
      super.handleCommand(slot, apply, track);
    }
  }

  public final void setText(Text text)
  {
    this.text = text;
    layoutText();
    if (!this.mirrorX) {
      rebuildText(true);
    }
    // This expression always yields 0, so new text is shown from its first line.
    this.firstLine = (short)((0 < this.lineCount) || (this.lineCount <= 0) ? 0 : (this.lineCount - 1));

    repaint();
  }

  public final void refresh()
  {
    if (this.mode != 1)
    {
      super.refresh();

      return;
    }

    flushPending();
  }

  public final void layout()
  {
    byte currentMode = this.mode;
    if (currentMode != 1)
    {
      super.layout(); return;
    }

    // Text mode wraps again only when wrapped and the width changed since the last wrap.
    if ((this.mirrorX) && (this.wrapWidth != this.width))
      layoutText();
  }

  public Label(int type)
  {
    // Each mode allocates only the buffers it uses; modes other than 0, 1 and 2 allocate none.
    this.mode = ((byte)type);
    switch (type) {
    case 2:
      this.lineBreaks = new short[3]; break;
    case 0:
      this.indexBuf = new int[1]; break;
    case 1:
      this.alignment = 0;

      this.text = new Text();
      this.lineCount = 1;
    }
  }

  public final void readState(Bundle stream) {
    switch (this.mode) {
    case 1:
      readTextState(stream); break;
    case 2:
      readStaticState(stream); break;
    case 0:
      this.overlay = null;
      // Frame mode reads the overlay record first, so its flags set mirrorX and mirrorY before
      // setFrame sizes the widget.
      readOverlayState(stream);

      this.frames = ((Surface)stream.readObject((byte)-56, true, false));
      this.frameIndex = stream.readInt();
      setFrame(this.frameIndex); break;
    default:
      readOverlayState(stream);
    }
  }

  // text: word wrap at the width on or off (one line); lays the text out again
  public final void setWrapped(boolean wrapped)
  {
    if (this.mirrorX == wrapped)
      return;
    this.mirrorX = wrapped;
    // Cleared so a later layout wraps again even when layoutText returns early.
    this.wrapWidth = 0;
    layoutText();
    if (!wrapped)
      rebuildText(true);
    repaint();
  }
}
