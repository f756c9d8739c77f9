/*
 * Paints one widget as a shape chosen by kind, using level as a colour, a percentage or a
 * fixed-point amount depending on the case, then calls the base paint. Position and size fields
 * carry 12 fractional bits, so each is shifted down to whole pixels first. Most bordered kinds
 * draw the border only when both sides exceed 3 pixels, then step one pixel inward so the fill
 * sits inside it. The offset and clip arguments are only passed on to the base class.
 */
import javax.microedition.lcdui.Graphics;

public final class ShapeWidget extends Widget {

    public int level;   // value or colour, depending on kind
    public int kind;    // selects the shape drawn

    public final void paint(Graphics graphics, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight) {
        PetsApp app = (PetsApp) GameApp.instance;
        // posX 40960 becomes 10 pixels (40960 >> 12).
        int sx = posX >> 12;
        int sy = posY >> 12;
        int sw = width >> 12;
        int sh = height >> 12;

        switch (kind) {
            default:
                // Any kind without its own case fills the box with level as a 0xRRGGBB colour.
                graphics.setColor(level);
                graphics.fillRect(sx, sy, sw, sh);
                break;

            case 1: {
                // drawRect covers one pixel more than the width given, so the size is cut by one
                // before the border and again after stepping inside: sw 10 puts the border on
                // x..x+9 and leaves x+1 with width 8 for the fill.
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0xFFFFFF);
                    // Each line stops one pixel short of both ends, leaving the corners open.
                    graphics.drawLine(sx, sy + 1, sx, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy, sx + sw - 1, sy);
                    graphics.drawLine(sx + sw, sy + 1, sx + sw, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy + sh, sx + sw - 1, sy + sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                // level is a percentage with 12 fractional bits: level 50 << 12 with sh 8 gives
                // 204800 * 8 / 100 >> 12 = 4, a half-height bar drawn up from the bottom.
                int barHeight = level * sh / 100 >> 12;
                graphics.setColor(PetsApp.getUnlockThreshold(level));
                graphics.fillRect(sx, sy + sh - barHeight, sw, barHeight);
                break;
            }

            case 3: {
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(sx, sy, sw, sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                int barHeight = level * sh / 100 >> 12;
                // Unlike kind 1, the space above the bar is filled as well.
                graphics.setColor(0x535D9B);
                graphics.fillRect(sx, sy, sw, sh - barHeight);
                graphics.setColor(PetsApp.getUnlockThreshold(level));
                graphics.fillRect(sx, sy + sh - barHeight, sw, barHeight);
                break;
            }

            case 4: {
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(sx, sy, sw, sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                int valAbs = GameApp.abs(level);
                // The magnitude of level is a fraction with 4096 as 1.0; valAbs 2048 fills half of
                // sh.
                int barHeight = valAbs * sh >> 12;
                graphics.setColor(0x535D9B);
                graphics.fillRect(sx, sy, sw, sh - barHeight);
                // Blend colour from green to red as the value grows
                int r = (valAbs * 255 >> 12) + ((4096 - valAbs) * 75 >> 12);
                int g = (valAbs * 75 >> 12) + ((4096 - valAbs) * 255 >> 12);
                graphics.setColor((r << 16) + (g << 8) + (valAbs * 75 >> 12));
                graphics.fillRect(sx, sy + sh - barHeight, sw, barHeight);
                break;
            }

            case 5: {
                // The two bevels are tried in turn, each needing both sides above 3 pixels, so a
                // small box gets one bevel or none.
                if (sw > 3 && sh > 3) {
                    // Raised border (top+left light, bottom+right dark)
                    sw--;
                    sh--;
                    graphics.setColor(0xBCBEE8);
                    graphics.drawLine(sx, sy, sx, sy + sh);
                    graphics.drawLine(sx + 1, sy, sx + sw - 1, sy);
                    graphics.setColor(0x191A2D);
                    graphics.drawLine(sx + sw, sy, sx + sw, sy + sh);
                    graphics.drawLine(sx + 1, sy + sh, sx + sw - 1, sy + sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                if (sw > 3 && sh > 3) {
                    // Inner border (top+left lighter, bottom+right darker)
                    sw--;
                    sh--;
                    graphics.setColor(0x979BDC);
                    graphics.drawLine(sx, sy, sx, sy + sh);
                    graphics.drawLine(sx + 1, sy, sx + sw - 1, sy);
                    graphics.setColor(0x474A7F);
                    graphics.drawLine(sx + sw, sy, sx + sw, sy + sh);
                    graphics.drawLine(sx + 1, sy + sh, sx + sw - 1, sy + sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                graphics.setColor(0x535D9B);
                graphics.fillRect(sx, sy, sw, sh);
                break;
            }

            case 6: {
                // Dark top and left with light bottom and right, the reverse of kind 5, and the
                // fill colour comes from level.
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0x474A7F);
                    graphics.drawLine(sx, sy + 1, sx, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy, sx + sw - 1, sy);
                    graphics.setColor(0x979BDC);
                    graphics.drawLine(sx + sw, sy + 1, sx + sw, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy + sh, sx + sw - 1, sy + sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                graphics.setColor(level);
                graphics.fillRect(sx, sy, sw, sh);
                break;
            }

            case 7: {
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0x474A7F);
                    graphics.drawLine(sx, sy + 1, sx, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy, sx + sw - 1, sy);
                    graphics.setColor(0x979BDC);
                    graphics.drawLine(sx + sw, sy + 1, sx + sw, sy + sh - 1);
                    graphics.drawLine(sx + 1, sy + sh, sx + sw - 1, sy + sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                // Here level is a plain percentage; shifting it left by 12 gives the colour lookup
                // the same scale that kinds 1 and 3 pass.
                int valFixed = level << 12;
                // level 25 with sw 40 gives splitX 10: the left 10 pixels take the looked-up
                // colour and the other 30 the background.
                int splitX = level * sw / 100;
                graphics.setColor(0x5A6BBD);
                graphics.fillRect(sx + splitX, sy, sw - splitX, sh);
                graphics.setColor(PetsApp.getUnlockThreshold(valFixed));
                graphics.fillRect(sx, sy, splitX, sh);
                break;
            }

            case 8:
                // Drawing is handed to PetsApp.drawBubble with the pixel box.
                app.drawBubble(graphics, sx, sy, sw, sh);
                break;

            case 9: {
                // 2-rect outlined box
                graphics.setColor(level);
                // The outer outline is drawn at any size; only the inner one needs room.
                sw--;
                sh--;
                graphics.drawRect(sx, sy, sw, sh);
                sx++;
                sy++;
                sw--;
                sh--;
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.drawRect(sx, sy, sw, sh);
                }
                break;
            }

            case 10: {
                // Pie/arc fill
                int arcDeg = level >> 12;
                graphics.setColor(PetsApp.getScoreBracket(level));
                graphics.fillArc(sx, sy, sw, sh, 90, arcDeg);
                break;
            }

            case 11: {
                // Bar centred horizontally
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(sx, sy, sw, sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                graphics.setColor(0x32CD32);
                // Each unit of level adds 8% of the inner width, centred: sw 100 gives barW 8, and
                // level 5 gives a 40-pixel bar starting at sx + 30.
                int barW = sw * 8 / 100;
                graphics.fillRect(sx + (sw >> 1) - (level * barW >> 1), sy, level * barW, sh);
                break;
            }

            case 12: {
                // Layered frame with filled centre
                graphics.setColor(0x848ACE);
                // The first and third outlines are always drawn and the second only if room
                // remains, each one pixel further in.
                sw--;
                sh--;
                graphics.drawRect(sx, sy, sw, sh);
                sx++;
                sy++;
                sw--;
                sh--;

                if (sw > 3 && sh > 3) {
                    sw--; sh--;
                    graphics.drawRect(sx, sy, sw, sh);
                    sx++; sy++; sw--; sh--;
                }

                sw--; sh--;
                graphics.drawRect(sx, sy, sw, sh);
                sx++; sy++; sw--; sh--;

                // The last two outlines share one size but sit one pixel apart diagonally, giving
                // a shaded edge; the fill then starts two pixels further in.
                graphics.setColor(0x5A619C);
                graphics.drawRect(sx, sy, sw, sh);

                graphics.setColor(0x393C6B);
                sx--; sy--;

                graphics.drawRect(sx, sy, sw, sh);
                sx += 2; sy += 2; sw -= 2; sh -= 2;

                graphics.setColor(0x5A65A5);
                graphics.fillRect(sx, sy, sw, sh);
                break;
            }

            case 13: {
                // Rounded-rect filled
                graphics.setColor(0xFFFFFF);
                // Both calls use 5-pixel corner arcs on the same box, so the outline runs along
                // the edge of the fill.
                graphics.fillRoundRect(sx, sy, sw, sh, 5, 5);
                graphics.setColor(0x4C6197);
                graphics.drawRoundRect(sx, sy, sw, sh, 5, 5);
                break;
            }

            case 14:
                // Full circle fill
                graphics.setColor(level);
                // Fills the ellipse inside the box, which is a circle only when sw equals sh.
                graphics.fillArc(sx, sy, sw, sh, 0, 360);
                break;

            case 15: {
                if (sw > 3 && sh > 3) {
                    sw--;
                    sh--;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect(sx, sy, sw, sh);
                    sx++;
                    sy++;
                    sw--;
                    sh--;
                }
                int valAbs = GameApp.abs(level);
                // Horizontal form of kind 4: the bar grows leftward from the right edge by valAbs
                // / 4096 of sw.
                int barWidth = valAbs * sw >> 12;
                graphics.setColor(0x535D9B);
                graphics.fillRect(sx, sy, sw - barWidth, sh);
                // Colours come from the unfilled share inv, reversing kind 4: a full bar (inv 0)
                // is r 75, g 255, b 0 and an empty one r 255, g 75, b 75.
                int inv = 4096 - valAbs;
                int col = (inv * 255 >> 12) + ((4096 - inv) * 75 >> 12);
                int col2 = ((4096 - inv) * 255 >> 12) + (inv * 75 >> 12);
                graphics.setColor((col << 16) + (col2 << 8) + (inv * 75 >> 12));
                graphics.fillRect(sx + sw - barWidth, sy, barWidth, sh);
                break;
            }
        }
        // Runs after the shape, so anything the base class paints lands on top of it.
        super.paint(graphics, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight);
    }

}
