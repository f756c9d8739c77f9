import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Writes the selector's resources (placeholder art and texts) into src/main/resources:
 * image.bin in the layout SelectorCanvas.loadImages reads (int count, count int sizes, the PNG
 * bytes; size 0 where the selector draws nothing) and en/fr/it/de/es.txt in the layout
 * SelectorCanvas.loadText reads (UTF-16BE after a byte-order mark, lines ended by CR LF).
 * Not shipped. Run from the project root: java tools/GenResources.java
 */
public class GenResources {

    static final String[] LANGS = {"en", "fr", "it", "de", "es"};

    // lines 0..5 of the texts: title, names of TET, SM2, HPP, "Back", "Buy" (6..8 become the buy URIs)
    static final String[][] TEXTS = {
        {"More games", "Tetris", "The Sims 2", "Harry Potter", "Back", "Buy"},
        {"Plus de jeux", "Tetris", "Les Sims 2", "Harry Potter", "Retour", "Acheter"},
        {"Altri giochi", "Tetris", "The Sims 2", "Harry Potter", "Indietro", "Acquista"},
        {"Mehr Spiele", "Tetris", "Die Sims 2", "Harry Potter", "Zur\u00fcck", "Kaufen"},
        {"M\u00e1s juegos", "Tetris", "Los Sims 2", "Harry Potter", "Atr\u00e1s", "Comprar"},
    };

    static final String[] MORE_GAMES = {"More games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "M\u00e1s juegos"};

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        byte[][] png = new byte[41][];
        png[0] = png(60, 20, 0x2E8B57, "OK");                // left soft key
        png[1] = png(60, 20, 0xB22222, "Exit");              // right soft key
        png[2] = png(240, 24, 0x101828, null);               // soft key bar
        png[4] = png(234, 100, 0x3A7BD5, "Sims Bowling");    // game 1
        png[5] = png(234, 100, 0x6AB04C, "Sims Pets");       // game 2
        for (int l = 0; l < 5; l++) {
            png[6 + l] = png(200, 30, 0x7F5AB0, MORE_GAMES[l]); // more-games item per language
            for (int k = 0; k < 3; k++) {                       // three overlays per language
                png[26 + 3 * l + k] = png(48, 18, 0xF5D000, LANGS[l].toUpperCase());
            }
        }
        png[23] = png(200, 30, 0x1E3C72, null);              // language row
        png[24] = png(200, 30, 0xE07B00, null);              // its highlight
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(png.length);
        for (byte[] p : png) {
            out.writeInt(p == null ? 0 : p.length);
        }
        for (byte[] p : png) {
            if (p != null) {
                out.write(p);
            }
        }
        Files.write(new File(dir, "image.bin").toPath(), bytes.toByteArray());
        for (int l = 0; l < 5; l++) {
            StringBuilder s = new StringBuilder("\uFEFF");
            for (String line : TEXTS[l]) {
                s.append(line).append("\r\n");
            }
            Files.write(new File(dir, LANGS[l] + ".txt").toPath(), s.toString().getBytes(StandardCharsets.UTF_16BE));
        }
        System.out.println("wrote image.bin and 5 texts to " + dir);
    }

    /** A solid colour PNG, with an optional centred white label. */
    static byte[] png(int w, int h, int rgb, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (label != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(16, h - 6)));
            FontMetrics m = g.getFontMetrics();
            g.setColor(Color.WHITE);
            g.drawString(label, (w - m.stringWidth(label)) / 2, h > 40 ? 10 + m.getAscent() : (h - m.getHeight()) / 2 + m.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
