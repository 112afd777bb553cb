/*
 * Generates every resource file the game loads, using Java2D for placeholder art, hand-built MIDI
 * data, and the two text files under tools. Packs 0..6 share one container format: an int count,
 * one int length per entry, then the entries back to back. Each pack holds a different thing:
 * sprite sheets (each an atlas PNG with a frame table and an animation table), whole images, a
 * bitmap font, tunes, level trees, and palettes. texts() is read once and feeds both the font, so
 * that each character the texts use gets a glyph, and the text package, which repeats the same
 * texts for five languages.
 */
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.*;
import javax.imageio.ImageIO;

/**
 * Writes the game data into src/main/resources: packs 0..6 (the format Util reads) and
 * Package_Text (the format GameText.loadTexts reads), from tools/texts.txt and tools/levels.txt.
 * Placeholder art only. Run from the project root: java tools/DataGen.java
 */
public class DataGen {
    /**
     * Used for every drawn label and for the font pack; font() throws if this font cannot display
     * a needed character.
     */
    static final String FONT = "DejaVu Sans";
    /**
     * Indexed by piece colour 0..5; the colour bomb paints all six as pie slices.
     */
    static final int[] COL = {0xE53935, 0xFB8C00, 0xFDD835, 0x43A047, 0x1E88E5, 0x8E24AA};
    /**
     * A relative path, so the tool has to run from the project root.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        // Set before the first AWT class is used, so that drawing works on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        // A pack with no entries is just the int 0.
        pack("0", List.of());
        List<byte[]> sheets = new ArrayList<>();
        // Sheet ids 0..16 match the cases of sheet(); the entry position in pack 1 is the sheet
        // id.
        for (int i = 0; i < 17; i++) sheets.add(sheet(i).bytes());
        pack("1", sheets);
        // The order here is the entry index: splash, help, three backgrounds (only the last two
        // with a board checker), then two strips.
        pack("2", List.of(png(splash()), png(help()), png(background(0x1A237E, 0x283593, false)),
                png(background(0x311B92, 0x4527A0, true)), png(background(0x004D40, 0x00695C, true)),
                png(strip(0x1A1A40)), png(strip(0x00302A))));
        List<String> texts = texts();
        // Two entries: the glyph table, then the PNG strip of glyphs.
        pack("3", font(texts));
        pack("4", List.of(
                midi(160, 9, "72:1 76:1 79:1 84:2 79:1 84:4 0:2"),
                midi(120, 0, "60:2 64:2 67:2 64:2 65:2 69:2 72:4 71:2 67:2 69:2 65:2 64:2 62:2 60:4"),
                midi(140, 11, "64:1 67:1 71:2 69:1 67:1 64:2 62:1 64:1 67:2 69:1 71:1 72:4 71:2 67:2 64:4 0:2"),
                midi(130, 73, "69:2 72:2 76:2 74:1 72:1 71:2 67:2 69:4 72:2 74:2 76:2 79:2 77:1 76:1 74:2 69:4")));
        pack("5", levels());
        List<byte[]> pals = new ArrayList<>();
        // Three palettes, each a count of 3 followed by three pairs that put one of the fixed
        // greys white, light grey and grey next to one colour of p.
        for (int[] p : new int[][]{{0xFFE0FF, 0xF060E0, 0xA02090}, {0xE0FFFF, 0x40E0F0, 0x0090B0}, {0xFFFFA0, 0xFFE040, 0xC09000}}) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeShort(3);
            for (int i = 0; i < 3; i++) { d.writeInt(new int[]{0xFFFFFF, 0xC0C0C0, 0x808080}[i]); d.writeInt(p[i]); }
            pals.add(b.toByteArray());
        }
        pack("6", pals);
        textPackage(texts);
    }

    // ---------- containers ----------

    static void pack(String name, List<byte[]> entries) throws IOException {
        // DataOutputStream writes big-endian. Two entries of 5 and 7 bytes give 4 + 2 * 4 + 12 =
        // 24 bytes.
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(OUT, name)))) {
            d.writeInt(entries.size());
            for (byte[] e : entries) d.writeInt(e.length);
            for (byte[] e : entries) d.write(e);
        }
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** Frames are regions of parts; parts are packed into one PNG. Anims are lists of (frame, ticks). */
    static class Sheet {
        List<BufferedImage> parts = new ArrayList<>();
        /**
         * x and y are offsets inside the part; bytes() adds the part's position in the atlas to
         * them.
         */
        List<int[]> frames = new ArrayList<>(); // part, x, y, w, h, ox, oy
        List<int[]> anims = new ArrayList<>();

        int add(BufferedImage im) { return add(im, 0, 0); }

        /**
         * Each new part gets one frame covering the whole image, with the given draw offset, and
         * its frame index is returned.
         */
        int add(BufferedImage im, int ox, int oy) {
            parts.add(im);
            frames.add(new int[]{parts.size() - 1, 0, 0, im.getWidth(), im.getHeight(), ox, oy});
            return frames.size() - 1;
        }

        /**
         * Pads with copies of frame f up to index upTo - 1, so that the next frame added lands at
         * a fixed index. For example, with 8 frames, dup(0, 12) adds four copies and the next add
         * returns 12.
         */
        void dup(int f, int upTo) { while (frames.size() < upTo) frames.add(frames.get(f).clone()); }

        /**
         * Missing ids below id are filled with {0, 1} (frame 0 for one tick), so anims can be set
         * in any order with gaps. Every frame of one anim gets the same tick count.
         */
        void anim(int id, int ticks, int... fr) {
            while (anims.size() <= id) anims.add(new int[]{0, 1});
            int[] a = new int[fr.length * 2];
            for (int i = 0; i < fr.length; i++) { a[2 * i] = fr[i]; a[2 * i + 1] = ticks; }
            anims.set(id, a);
        }

        byte[] bytes() throws IOException {
            // A sheet given no anims gets one per frame, each showing that frame alone.
            if (anims.isEmpty()) for (int i = 0; i < frames.size(); i++) anim(i, 1, i);
            int[][] pos = new int[parts.size()][];
            int x = 0, y = 0, rowH = 0, w = 1;
            for (int i = 0; i < parts.size(); i++) {
                BufferedImage p = parts.get(i);
                // Shelf packing: a part that would pass x = 256 starts a new row under the tallest
                // part of the current one. The x > 0 test lets a part wider than 256 still take a
                // row of its own. Two 180-wide menu rows, for example, go at (0,0) and (0,34).
                if (x > 0 && x + p.getWidth() > 256) { x = 0; y += rowH; rowH = 0; }
                pos[i] = new int[]{x, y};
                x += p.getWidth();
                // w starts at 1 and tracks the widest row.
                w = Math.max(w, x);
                rowH = Math.max(rowH, p.getHeight());
            }
            BufferedImage atlas = img(w, y + rowH);
            Graphics2D g = atlas.createGraphics();
            for (int i = 0; i < parts.size(); i++) g.drawImage(parts.get(i), pos[i][0], pos[i][1], null);
            byte[] png = png(atlas);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The sheet layout is: u16 frame count, then six u16s per frame (atlas x, atlas y, w,
            // h, ox, oy); u16 anim count, then for each anim a u16 pair count and its (frame,
            // ticks) pairs; finally an int PNG length and the PNG bytes.
            d.writeShort(frames.size());
            for (int[] f : frames) {
                d.writeShort(pos[f[0]][0] + f[1]); d.writeShort(pos[f[0]][1] + f[2]);
                for (int i = 3; i < 7; i++) d.writeShort(f[i]);
            }
            d.writeShort(anims.size());
            for (int[] a : anims) { d.writeShort(a.length / 2); for (int v : a) d.writeShort(v); }
            d.writeInt(png.length);
            d.write(png);
            return b.toByteArray();
        }
    }

    // ---------- drawing helpers ----------

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static BufferedImage draw(int w, int h, Consumer<Graphics2D> f) { return draw(w, h, true, f); }

    /**
     * Antialiasing is turned off by callers that need exact pixels: the flat greys of the effects
     * and the glyphs, whose outline is found from non-transparent pixels.
     */
    static BufferedImage draw(int w, int h, boolean aa, Consumer<Graphics2D> f) {
        BufferedImage im = img(w, h);
        Graphics2D g = im.createGraphics();
        if (aa) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        f.accept(g);
        g.dispose();
        return im;
    }

    static Color c(int rgb) { return new Color(rgb); }

    /**
     * Splits the packed RGB into channels so that a separate alpha can be applied.
     */
    static Color c(int rgb, int alpha) { return new Color(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha); }

    static void text(Graphics2D g, String s, int size, int rgb, int cx, int cy) {
        g.setFont(new Font(FONT, Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(c(rgb));
        // Centres the string on (cx, cy): half the advance width to the left, and half of ascent
        // minus descent down from cy to the baseline.
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    /**
     * The fill is inset 1 px, and the 2 px border is drawn one pixel smaller so that it stays
     * inside w by h.
     */
    static void box(Graphics2D g, int w, int h, int fill, int border) {
        g.setColor(c(fill));
        g.fillRoundRect(1, 1, w - 2, h - 2, 12, 12);
        g.setColor(c(border));
        g.setStroke(new BasicStroke(2));
        g.drawRoundRect(1, 1, w - 3, h - 3, 12, 12);
    }

    /**
     * n vertices starting straight up at -pi/2, with odd ones at radius r * inner. With inner 1
     * this gives a regular polygon; with n 10 and inner 0.5 it gives a five-pointed star.
     */
    static Shape poly(double cx, double cy, double r, int n, double inner) {
        Path2D p = new Path2D.Double();
        for (int i = 0; i < n; i++) {
            double rr = i % 2 == 1 ? r * inner : r, t = Math.PI * 2 * i / n - Math.PI / 2;
            if (i == 0) p.moveTo(cx + rr * Math.cos(t), cy + rr * Math.sin(t));
            else p.lineTo(cx + rr * Math.cos(t), cy + rr * Math.sin(t));
        }
        p.closePath();
        return p;
    }

    /** Piece colour k, shape k: circle, square, triangle, diamond, hexagon, star. */
    static Shape shape(int k, double s) {
        // m is an 8% margin, r the radius inside it and h the centre. The triangle is moved down r
        // / 4 and enlarged so that it fills the cell about as much as the other shapes.
        double m = s * .08, r = s / 2 - m, h = s / 2;
        switch (k) {
            case 0: return new Ellipse2D.Double(m, m, 2 * r, 2 * r);
            case 1: return new RoundRectangle2D.Double(m + 1, m + 1, 2 * r - 2, 2 * r - 2, 5, 5);
            case 2: return poly(h, h + r / 4, r * 1.3, 3, 1);
            case 3: return poly(h, h, r * 1.12, 4, 1);
            case 4: return poly(h, h, r, 6, 1);
            default: return poly(h, h, r * 1.05, 10, .5);
        }
    }

    /** kind: 0 plain, 1 column (vertical stripes), 2 row (horizontal stripes), 3 bomb, 4 colour bomb, 5 fruit, 6 stone, 7 cracked stone. */
    static BufferedImage piece(int kind, int k, int st, int s) {
        return draw(s, s, g -> {
            if (kind == 4) {
                for (int i = 0; i < 6; i++) {
                    g.setColor(c(COL[i]));
                    // Six 60-degree slices, one per piece colour, turned 15 degrees more for each
                    // animation step st.
                    g.fill(new Arc2D.Double(2, 2, s - 4, s - 4, st * 15 + i * 60, 60, Arc2D.PIE));
                }
                g.setColor(Color.BLACK);
                g.draw(new Ellipse2D.Double(2, 2, s - 4, s - 4));
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Double(s / 2.0 - 3, s / 2.0 - 3, 6, 6));
            } else if (kind == 5) {
                // st 0..3 bobs the fruit 0, 1, 2, 1 px down.
                int dy = new int[]{0, 1, 2, 1}[st];
                g.setColor(c(0x2E7D32));
                g.setStroke(new BasicStroke(2));
                g.draw(new Line2D.Double(s * .5, 2 + dy, s * .3, s * .55 + dy));
                g.draw(new Line2D.Double(s * .5, 2 + dy, s * .72, s * .55 + dy));
                g.fill(new Ellipse2D.Double(s * .5, dy, s * .3, s * .15));
                g.setColor(c(0xB71C1C));
                g.fill(new Ellipse2D.Double(s * .06, s * .45 + dy - 2, s * .44, s * .44));
                g.fill(new Ellipse2D.Double(s * .5, s * .45 + dy - 2, s * .44, s * .44));
            } else if (kind >= 6) {
                g.setColor(c(0x9E9E9E));
                g.fillRoundRect(1, 1, s - 2, s - 2, 6, 6);
                g.setColor(c(0x616161));
                g.setStroke(new BasicStroke(2));
                g.drawRoundRect(2, 2, s - 4, s - 4, 6, 6);
                if (kind == 7) {
                    g.setColor(Color.BLACK);
                    g.drawPolyline(new int[]{s / 4, s / 2, s * 2 / 5, s * 3 / 4}, new int[]{3, s / 3, s * 2 / 3, s - 3}, 4);
                }
            } else {
                Shape sh = shape(k, s);
                g.setColor(c(COL[k]));
                g.fill(sh);
                if (kind == 1 || kind == 2) {
                    // The stripes are clipped to the piece's shape and spaced 6 px apart. They
                    // shift by st * 3 / 2 (0, 1, 3, 4 px) per step, and start at i = -1 so that
                    // the edge stays covered after the shift.
                    g.clip(sh);
                    g.setColor(c(0xFFFFFF, 210));
                    for (int i = -1; i < 5; i++) {
                        int p = i * 6 + st * 3 / 2;
                        if (kind == 1) g.fillRect(p, 0, 2, s); else g.fillRect(0, p, s, 2);
                    }
                    g.setClip(null);
                }
                g.setColor(c(COL[k]).darker().darker());
                g.draw(sh);
                if (kind == 3) {
                    // The ring grows by 1 px on odd steps, which makes the bomb pulse across its
                    // four frames.
                    double r = s * .22 + st % 2;
                    g.setStroke(new BasicStroke(2.5f));
                    g.setColor(Color.BLACK);
                    g.draw(new Ellipse2D.Double(s / 2.0 - r, s / 2.0 - r, 2 * r, 2 * r));
                    g.setColor(Color.WHITE);
                    g.fill(new Ellipse2D.Double(s / 2.0 - 2, s / 2.0 - 2, 4, 4));
                }
            }
        });
    }

    /** A 28x28 board tile: a fill and/or a 3 px outline (-1 = none). */
    static BufferedImage tile(int fill, int line) {
        return draw(28, 28, g -> {
            // A negative fill or line skips that layer; the 3 px outline is drawn at 1..26 so that
            // it stays inside the 28 px tile.
            if (fill >= 0) { g.setColor(c(fill)); g.fillRect(0, 0, 28, 28); }
            if (line >= 0) { g.setColor(c(line)); g.setStroke(new BasicStroke(3)); g.drawRect(1, 1, 25, 25); }
        });
    }

    static void clock(Graphics2D g, double x, double y, double d, int face) {
        g.setColor(c(face));
        g.fill(new Ellipse2D.Double(x, y, d, d));
        g.setColor(Color.BLACK);
        // The outline is d / 12 wide, at least 1 px, so small and large clocks keep the same look.
        g.setStroke(new BasicStroke((float) Math.max(1, d / 12)));
        g.draw(new Ellipse2D.Double(x, y, d, d));
        g.draw(new Line2D.Double(x + d / 2, y + d / 2, x + d / 2, y + d * .18));
        g.draw(new Line2D.Double(x + d / 2, y + d / 2, x + d * .75, y + d / 2));
    }

    static void arrow(Graphics2D g, int w, int h) { // double-headed arrow along the long side
        // The arrow runs along the longer side.
        boolean across = w > h;
        int l = across ? w : h, m = (across ? h : w) / 2;
        Path2D p = new Path2D.Double();
        // The points are given for a horizontal arrow with 10 px heads and 3 px insets at both
        // ends; for a vertical arrow, x and y are swapped.
        double[][] pts = {{3, m}, {13, m - 9}, {13, m - 3}, {l - 13, m - 3}, {l - 13, m - 9}, {l - 3, m}, {l - 13, m + 9}, {l - 13, m + 3}, {13, m + 3}, {13, m + 9}};
        for (int i = 0; i < pts.length; i++) {
            double a = across ? pts[i][0] : pts[i][1], b = across ? pts[i][1] : pts[i][0];
            if (i == 0) p.moveTo(a, b); else p.lineTo(a, b);
        }
        p.closePath();
        g.setColor(Color.WHITE);
        g.fill(p);
        g.setColor(Color.BLACK);
        g.draw(p);
    }

    // ---------- sheets (pack /1) ----------

    static Sheet sheet(int id) {
        Sheet s = new Sheet();
        switch (id) {
            case 0: // loading spinner
                for (int f = 0; f < 8; f++) {
                    // A copy that does not change, for the lambda, which cannot capture the loop
                    // variable f.
                    int ff = f;
                    s.add(draw(32, 32, g -> {
                        for (int d = 0; d < 8; d++) {
                            double t = Math.PI * d / 4;
                            g.setColor(c(d == ff ? 0xFFFFFF : 0x607D8B));
                            g.fill(new Ellipse2D.Double(13 + 11 * Math.cos(t), 13 + 11 * Math.sin(t), 6, 6));
                        }
                    }));
                }
                s.anim(0, 3, 0, 1, 2, 3, 4, 5, 6, 7);
                break;
            case 1: // menu rows
                for (int f = 0; f < 3; f++) {
                    // Frames 0..2 are rows 45, 90 and 135 px wide, centred on x 90, that grow into
                    // frame 3.
                    int bw = 45 * (f + 1);
                    s.add(draw(180, 34, g -> { g.setColor(c(0x1565C0)); g.fillRoundRect(90 - bw / 2, 1, bw, 32, 12, 12); }));
                }
                for (int[] fb : new int[][]{{0x1565C0, 0x90CAF9}, {0xFF8F00, 0xFFE082}, {0xF4511E, 0xFFCCBC}})
                    s.add(draw(180, 34, g -> box(g, 180, 34, fb[0], fb[1])));
                // Anim 0 grows frames 0..3 at 2 ticks each; anim 1 alternates frames 4 and 5 every
                // 8 ticks.
                s.anim(0, 2, 0, 1, 2, 3);
                s.anim(1, 8, 4, 5);
                break;
            case 2: // buttons: replay, level list, back, next, menu, OK; then pressed
                for (int p = 0; p < 2; p++)
                    for (int j = 0; j < 6; j++) {
                        // Frames 0..5 are the six symbols on the dark background, and frames 6..11
                        // are the same symbols pressed, on the lighter one.
                        int bg = p == 0 ? 0x37474F : 0x90A4AE, sym = j;
                        s.add(draw(36, 36, g -> {
                            g.setColor(c(bg));
                            g.fillRoundRect(1, 1, 34, 34, 10, 10);
                            g.setColor(Color.WHITE);
                            g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                            switch (sym) {
                                case 0: g.draw(new Arc2D.Double(9, 9, 18, 18, 90, 270, Arc2D.OPEN));
                                    g.fillPolygon(new int[]{17, 24, 17}, new int[]{4, 9, 14}, 3); break;
                                case 1: for (int i = 0; i < 9; i++) g.fillRect(8 + i % 3 * 8, 8 + i / 3 * 8, 5, 5); break;
                                case 2: g.fillPolygon(new int[]{7, 18, 18}, new int[]{18, 8, 28}, 3); g.drawLine(18, 18, 28, 18); break;
                                case 3: g.fillPolygon(new int[]{29, 18, 18}, new int[]{18, 8, 28}, 3); g.drawLine(8, 18, 18, 18); break;
                                case 4: for (int y = 11; y <= 25; y += 7) g.drawLine(9, y, 27, y); break;
                                default: g.drawPolyline(new int[]{9, 15, 27}, new int[]{18, 25, 11}, 3);
                            }
                        }));
                    }
                break;
            case 3: { // pieces
                for (int k = 0; k < 6; k++) s.add(piece(0, k, 0, 24));
                s.add(piece(6, 0, 0, 24));
                s.add(piece(7, 0, 0, 24));
                // Frame layout of this sheet: 0..5 plain colours, 6 stone, 7 cracked stone, 8..11
                // padding, 12..15 slime, 16..87 striped and bomb pieces, 88..91 colour bomb,
                // 92..95 padding, 96..99 fruit, 100 padding, 101..104 the four 100x40 pictures.
                s.dup(0, 12);
                // Each entry is {colour, alpha, inset}: the inset shrinks the blob and the falling
                // alpha fades it over frames 14 and 15.
                int[][] slime = {{0x9CCC65, 230, 0}, {0x7CB342, 230, 0}, {0x9CCC65, 150, 3}, {0x9CCC65, 70, 6}};
                for (int[] sl : slime)
                    s.add(draw(24, 24, g -> {
                        g.setColor(c(sl[0], sl[1]));
                        g.fill(new RoundRectangle2D.Double(1 + sl[2], 3 + sl[2], 22 - 2 * sl[2], 20 - 2 * sl[2], 10, 10));
                        g.setColor(c(0x33691E, sl[1]));
                        g.draw(new RoundRectangle2D.Double(1 + sl[2], 3 + sl[2], 22 - 2 * sl[2], 20 - 2 * sl[2], 10, 10));
                        g.fill(new Ellipse2D.Double(7, 9, 3, 3));
                        g.fill(new Ellipse2D.Double(14, 9, 3, 3));
                    }));
                // 3 kinds x 6 colours x 4 steps = 72 frames, from 16 to 87, in kind, colour, step
                // order.
                for (int kind = 1; kind <= 3; kind++)
                    for (int k = 0; k < 6; k++)
                        for (int st = 0; st < 4; st++) s.add(piece(kind, k, st, 24));
                for (int st = 0; st < 4; st++) s.add(piece(4, 0, st, 24));
                s.dup(0, 96);
                for (int st = 0; st < 4; st++) s.add(piece(5, 0, st, 24));
                s.dup(0, 101);
                s.add(draw(100, 40, g -> {
                    g.drawImage(piece(2, 4, 0, 24), 38, 8, null);
                    g.translate(2, 10); arrow(g, 34, 20); g.translate(62, 0); arrow(g, 34, 20);
                }));
                s.add(draw(100, 40, g -> {
                    g.setColor(Color.WHITE);
                    g.drawRect(30, 1, 39, 37);
                    g.drawImage(piece(3, 0, 0, 32), 34, 4, null);
                }));
                s.add(draw(100, 40, g -> {
                    g.drawImage(piece(0, 0, 0, 20), 4, 10, null);
                    g.drawImage(piece(0, 0, 0, 20), 76, 10, null);
                    g.drawImage(piece(4, 0, 0, 32), 34, 4, null);
                }));
                s.add(draw(100, 40, g -> {
                    g.drawImage(piece(3, 0, 0, 28), 14, 6, null);
                    g.drawImage(piece(2, 4, 0, 28), 58, 6, null);
                    text(g, "+", 18, 0xFFFFFF, 50, 20);
                }));
                for (int k = 0; k < 6; k++) {
                    s.anim(k, 1, k);
                    for (int kind = 0; kind < 3; kind++) {
                        // kind 0..2 here stands for piece kinds 1..3. For colour k = 2 and kind
                        // index 1, the first frame is 16 + 24 + 8 = 48, and anim 26 + 12 + 2 = 40
                        // plays frames 48..51. The anim ids used run 26..31, 38..43 and 50..55,
                        // and the gaps get the default anim.
                        int b = 16 + kind * 24 + 4 * k;
                        s.anim(26 + 12 * kind + k, 4, b, b + 1, b + 2, b + 3);
                    }
                }
                s.anim(18, 1, 6);
                s.anim(21, 1, 7);
                s.anim(22, 10, 12, 13);
                s.anim(24, 3, 12, 14, 15);
                s.anim(25, 3, 13, 12);
                // Anim 62 cycles the colour bomb frames 88..91, and anim 64 the fruit frames
                // 96..99.
                s.anim(62, 4, 88, 89, 90, 91);
                s.anim(64, 6, 96, 97, 98, 99);
                break;
            }
            case 4: // HUD
                // HUD frames: 0 and 1 a box, 2 a bar, 3 swap arrows, 4 a clock, 5..15 digits 0..9
                // and a colon, 16..39 small pieces, 40 fruit, 41 colour bomb.
                s.add(draw(20, 20, g -> { g.setColor(c(0x546E7A)); g.fillRect(2, 2, 16, 16); }));
                s.dup(0, 2);
                s.add(draw(16, 32, g -> { g.setColor(c(0x263238)); g.fillRect(0, 0, 16, 32); g.setColor(c(0x546E7A)); g.fillRect(0, 30, 16, 2); }));
                s.add(draw(20, 20, g -> {
                    g.setColor(Color.WHITE);
                    g.fillPolygon(new int[]{1, 7, 7}, new int[]{6, 1, 11}, 3);
                    g.fillRect(7, 5, 11, 2);
                    g.fillPolygon(new int[]{19, 13, 13}, new int[]{14, 9, 19}, 3);
                    g.fillRect(2, 13, 11, 2);
                }));
                s.add(draw(20, 20, g -> clock(g, 1, 1, 18, 0xFFFFFF)));
                // split("") yields one string per character, so each glyph gets its own 8x12
                // frame.
                for (String d : "0123456789:".split("")) s.add(draw(8, 12, g -> text(g, d, 11, 0xFFFFFF, 4, 6)));
                for (int kind = 0; kind < 4; kind++)
                    for (int k = 0; k < 6; k++) s.add(piece(new int[]{0, 2, 1, 3}[kind], k, 0, 20));
                s.add(piece(5, 0, 0, 20));
                s.add(piece(4, 0, 0, 20));
                break;
            case 5: // intro header
                for (int border : new int[]{0xFFD54F, 0xFFFFFF})
                    s.add(draw(160, 40, g -> { box(g, 160, 40, 0x6A1B9A, border); text(g, "Goals", 20, 0xFFFFFF, 80, 20); }));
                // The two borders alternate every 15 ticks.
                s.anim(0, 15, 0, 1);
                break;
            case 6: { // board tiles and cursors, frames 0..15 in order
                // Fills a whole tile with the given colour and a dark circle in the middle, used
                // for the two shades of frames 11 and 15.
                IntFunction<BufferedImage> spawner = col -> draw(28, 28, g -> { g.setColor(c(col)); g.fillRect(0, 0, 28, 28); g.setColor(c(0x0D1F0D)); g.fillOval(7, 7, 14, 14); });
                s.add(tile(0xF8BBD0, -1));
                s.add(tile(-1, 0xEC407A));
                s.add(tile(0x263238, 0x101820));
                s.add(tile(0xB3E5FC, -1));
                s.add(draw(28, 28, g -> {
                    g.setColor(c(0xFFFFFF, 200)); g.setStroke(new BasicStroke(2));
                    g.drawRect(1, 1, 25, 25); g.drawLine(4, 12, 12, 4); g.drawLine(16, 24, 24, 16);
                }));
                s.add(tile(0xFFE0B2, -1));
                s.add(draw(28, 28, g -> clock(g, 15, 1, 12, 0xFFFFFF)));
                s.add(tile(-1, 0xFFFFFF));
                s.add(tile(-1, 0xFFEB3B));
                s.add(draw(28, 28, g -> clock(g, 2, 2, 24, 0xFFFFFF)));
                s.add(tile(-1, 0x00E676));
                s.add(spawner.apply(0x1B5E20));
                s.add(draw(56, 28, g -> arrow(g, 56, 28)));
                s.add(draw(28, 56, g -> arrow(g, 28, 56)));
                s.add(draw(28, 28, g -> clock(g, 15, 1, 12, 0xFFEB3B)));
                s.add(spawner.apply(0x66BB6A));
                // These anims refer to fixed frame numbers, so the add calls above must keep their
                // order: frames 6 and 14 are the white and yellow corner clocks, and 11 and 15 are
                // the two shades.
                s.anim(2, 1, 0);
                s.anim(3, 8, 6, 14);
                s.anim(4, 3, 14, 6, 14);
                s.anim(5, 12, 11, 15);
                s.anim(6, 1, 2);
                s.anim(7, 10, 7, 8);
                s.anim(8, 1, 10);
                s.anim(9, 1, 13);
                s.anim(10, 1, 12);
                break;
            }
            case 7: // level grid cells: 0 locked, 1 locked selected, 2..5 open with 0..3 stars, 6..9 selected
                for (int f = 0; f < 10; f++) {
                    // Frames 0 and 1 are locked (stars -1); frames 2..5 and 6..9 both cycle 0..3
                    // stars. For example, f 7 gives (7 - 2) % 4 = 1 star, highlighted.
                    int stars = f < 2 ? -1 : (f - 2) % 4;
                    boolean hl = f == 1 || f > 5;
                    s.add(draw(48, 48, g -> {
                        box(g, 48, 48, stars < 0 ? 0x616161 : 0x1565C0, 0x90CAF9);
                        if (hl) { g.setColor(c(0xFFEB3B)); g.setStroke(new BasicStroke(4)); g.drawRoundRect(2, 2, 43, 43, 12, 12); }
                        if (stars < 0) {
                            g.setColor(c(0xBDBDBD)); g.setStroke(new BasicStroke(2));
                            g.drawArc(19, 5, 10, 12, 0, 180); g.fillRect(16, 11, 16, 10);
                        } else for (int i = 0; i < 3; i++) {
                            g.setColor(c(i < stars ? 0xFFEB3B : 0x0D47A1));
                            // Three stars at x 13, 24 and 35; those below the count are yellow.
                            g.fill(poly(13 + 11 * i, 38, 5.5, 10, .45));
                        }
                    }));
                }
                break;
            case 8: // effects in base colours, centred
                for (int f = 0; f < 4; f++) {
                    int r = 4 + 3 * f;
                    // Frames 0..3 are rings of radius 4, 7, 10 and 13 with offset -14, so that
                    // they centre on the draw point. Antialiasing is off so that only the three
                    // flat greys and transparency appear.
                    s.add(draw(28, 28, false, g -> {
                        g.setColor(c(0xC0C0C0)); g.fillOval(14 - r - 1, 14 - r - 1, 2 * r + 2, 2 * r + 2);
                        g.setColor(c(0xFFFFFF)); g.fillOval(14 - r + 1, 14 - r + 1, 2 * r - 2, 2 * r - 2);
                        // Clear punches out the middle of the ring, leaving it transparent.
                        g.setComposite(AlphaComposite.Clear); g.fillOval(14 - r + 3, 14 - r + 3, 2 * r - 6, 2 * r - 6);
                    }), -14, -14);
                }
                for (int dir = 0; dir < 2; dir++)
                    for (int f = 0; f < 4; f++) {
                        // dir 0 gives 28x56 vertical bands in frames 4..7, and dir 1 gives 56x28
                        // horizontal ones in frames 8..11, with band widths growing 3 px per
                        // frame. The offset of half the size centres each one.
                        int w = dir == 0 ? 28 : 56, h = dir == 0 ? 56 : 28, t = 4 + 3 * f, vert = dir;
                        s.add(draw(w, h, false, g -> {
                            int[][] bands = {{0x808080, t + 4}, {0xC0C0C0, t + 2}, {0xFFFFFF, t}};
                            for (int[] b : bands) {
                                g.setColor(c(b[0]));
                                if (vert == 0) g.fillRect(14 - b[1] / 2, 0, b[1], 56); else g.fillRect(0, 14 - b[1] / 2, 56, b[1]);
                            }
                        }), -w / 2, -h / 2);
                    }
                s.anim(0, 2, 0, 1, 2, 3);
                s.anim(1, 2, 4, 5, 6, 7);
                s.anim(2, 2, 8, 9, 10, 11);
                break;
            case 9: // stars
                for (int col : new int[]{0xFFD600, 0x757575})
                    s.add(draw(32, 32, g -> {
                        Shape st = poly(16, 17, 15, 10, .45);
                        g.setColor(c(col)); g.fill(st); g.setColor(Color.BLACK); g.draw(st);
                    }));
                break;
            case 10: case 11: case 12: case 13: case 14: // results titles
                // Ids 10..14 share the same two frames, a win title and a retry title.
                s.add(draw(200, 40, g -> { box(g, 200, 40, 0x2E7D32, 0xFFFFFF); text(g, "Well done!", 22, 0xFFFFFF, 100, 20); }));
                s.add(draw(200, 40, g -> { box(g, 200, 40, 0xC62828, 0xFFFFFF); text(g, "Try again", 22, 0xFFFFFF, 100, 20); }));
                break;
            case 15: // every other pixel black: drawn again and again it dims no further
                // For even i from 0 to 254, x = i % 16 plus the row's parity and y = i / 16, which
                // gives a checkerboard. Row 1 starts at x 1, so no two black pixels touch side by
                // side.
                s.add(draw(16, 16, g -> { g.setColor(Color.BLACK); for (int i = 0; i < 256; i += 2) g.fillRect(i % 16 + i / 16 % 2, i / 16, 1, 1); }));
                break;
            case 16: { // box border cut from one 18x18 box
                s.add(draw(18, 18, g -> {
                    g.setColor(c(0x0D1B4A)); g.fillRect(0, 0, 18, 18);
                    g.setColor(c(0x90CAF9)); g.fillRect(0, 0, 18, 2); g.fillRect(0, 16, 18, 2); g.fillRect(0, 0, 2, 18); g.fillRect(16, 0, 2, 18);
                }));
                // The 6x6 cells are in the order top-left, top, top-right, left, right, bottom,
                // bottom-left, bottom-right, centre.
                int[][] cells = {{0, 0}, {6, 0}, {12, 0}, {0, 6}, {12, 6}, {6, 12}, {0, 12}, {12, 12}, {6, 6}};
                // Replaces the whole-image frame that add made. The nine frames all point at part
                // 0, and bytes() adds their offsets to the part's position in the atlas.
                s.frames.clear();
                for (int[] xy : cells) s.frames.add(new int[]{0, xy[0], xy[1], 6, 6, 0, 0});
                break;
            }
        }
        return s;
    }

    // ---------- images (pack /2) ----------

    static BufferedImage splash() {
        return draw(200, 120, g -> {
            box(g, 200, 120, 0x1A237E, 0x90CAF9);
            text(g, "Three in a Row", 20, 0xFFFFFF, 100, 36);
            // Three plain pieces, in colours 0..2, at x 44, 84 and 124.
            for (int i = 0; i < 3; i++) g.drawImage(piece(0, i, 0, 32), 44 + 40 * i, 64, null);
        });
    }

    static BufferedImage help() {
        return draw(240, 320, g -> {
            g.setColor(c(0x1A237E));
            g.fillRect(0, 0, 240, 320);
            text(g, "Controls", 18, 0xFFEB3B, 120, 30);
            String[] lines = {"Arrow keys or taps:", "move the cursor", "", "Fire / 5 or a tap:", "pick a piece", "",
                    "Then pick a neighbour:", "the two pieces swap", "", "Left soft key:", "pause"};
            for (int i = 0; i < lines.length; i++) text(g, lines[i], 13, i % 3 == 0 ? 0x90CAF9 : 0xFFFFFF, 120, 66 + 18 * i);
        });
    }

    static BufferedImage background(int base, int cell, boolean board) {
        return draw(240, 320, g -> {
            g.setColor(c(base));
            g.fillRect(0, 0, 240, 320);
            g.setColor(c(cell));
            if (board) { // the 8x8 board of 28 px cells sits at (8, 44)
                // The board is 8 x 28 = 224 px wide from x 8. i / 8 is the row and i % 8 the
                // column; a cell is filled when their sum is even.
                for (int i = 0; i < 64; i++) if ((i / 8 + i % 8) % 2 == 0) g.fillRect(8 + i % 8 * 28, 44 + i / 8 * 28, 28, 28);
            }
        });
    }

    static BufferedImage strip(int col) {
        return draw(240, 40, g -> { g.setColor(c(col)); g.fillRect(0, 0, 240, 40); g.setColor(c(0x90CAF9)); g.fillRect(0, 0, 240, 2); });
    }

    // ---------- font (pack /3) ----------

    static List<byte[]> font(List<String> texts) throws IOException {
        Font f = new Font(FONT, Font.PLAIN, 10);
        FontMetrics fm = img(1, 1).createGraphics().getFontMetrics(f);
        // h adds two rows for the 1 px outline above and below, and the baseline is written as asc
        // + 1 because glyphs are drawn one pixel down.
        int asc = fm.getAscent(), h = asc + fm.getDescent() + 2;
        TreeSet<Integer> cs = new TreeSet<>();
        // The base set is 32..126 and 161..255 except 173.
        for (int ch = 32; ch < 256; ch++) if (ch < 127 || ch > 160 && ch != 173) cs.add(ch);
        // Characters from the texts outside the base set are added too; the TreeSet drops
        // duplicates and keeps the table in code order.
        for (String t : texts) t.chars().filter(ch -> ch >= 32).forEach(cs::add);
        List<BufferedImage> glyphs = new ArrayList<>();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Header: cell height, baseline and glyph count; then per glyph a UTF-16 char, its x in
        // the strip and its width, all u16.
        d.writeShort(h);
        d.writeShort(asc + 1);
        d.writeShort(cs.size());
        int x = 0;
        for (int ch : cs) {
            if (!f.canDisplay(ch)) throw new IllegalStateException("no glyph for " + (char) ch);
            // One extra column on the right for the outline, while the glyph is drawn at x 1,
            // leaving the left outline column free.
            int w = fm.charWidth(ch) + 1; // the right outline column falls under the next glyph's left one
            BufferedImage gl = draw(w, h, false, g -> { g.setFont(f); g.setColor(Color.WHITE); g.drawString(String.valueOf((char) ch), 1, asc + 1); });
            BufferedImage o = img(w, h);
            for (int py = 0; py < h; py++)
                for (int px = 0; px < w; px++) {
                    // A pixel drawn by the glyph becomes white; a pixel not drawn but next to a
                    // drawn one (in its 3x3 neighbourhood) becomes black; everything else stays
                    // transparent.
                    boolean on = gl.getRGB(px, py) >>> 24 != 0, edge = false;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int qx = px + dx, qy = py + dy;
                            edge |= qx >= 0 && qy >= 0 && qx < w && qy < h && gl.getRGB(qx, qy) >>> 24 != 0;
                        }
                    if (on || edge) o.setRGB(px, py, on ? 0xFFFFFFFF : 0xFF000000);
                }
            glyphs.add(o);
            d.writeChar(ch);
            d.writeShort(x);
            d.writeShort(w);
            x += w;
        }
        BufferedImage row = img(x, h);
        x = 0;
        // The glyphs are laid side by side at the x values written into the table.
        for (BufferedImage gl : glyphs) { row.createGraphics().drawImage(gl, x, 0, null); x += gl.getWidth(); }
        return List.of(b.toByteArray(), png(row));
    }

    // ---------- tunes (pack /4): tokens "note:eighths", note 0 = rest ----------

    static byte[] midi(int bpm, int program, String notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Microseconds per quarter note; 120 bpm gives 500000. Rest collects the ticks of rests
        // until the next note.
        int us = 60000000 / bpm, rest = 0;
        // Delta 0 and a tempo meta event (FF 51, 3 bytes), then delta 0 and a program change on
        // channel 0.
        t.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us, 0, (byte) 0xC0, (byte) program});
        for (String tok : notes.split(" ")) {
            // The header below sets 96 ticks per quarter, so an eighth is 48 ticks; "72:1" is note
            // 72 for 48 ticks.
            int n = Integer.parseInt(tok.split(":")[0]), len = 48 * Integer.parseInt(tok.split(":")[1]);
            // Rests, including several in a row, become the delta time before the next note-on.
            if (n == 0) { rest += len; continue; }
            vlq(t, rest);
            t.write(new byte[]{(byte) 0x90, (byte) n, 100});
            vlq(t, len);
            // The note-off follows after len ticks, and the next note-on has a delta of 0 unless
            // rests came between.
            t.write(new byte[]{(byte) 0x80, (byte) n, 0});
            rest = 0;
        }
        // A closing rest becomes the delta before end of track, so the tune lasts through it.
        vlq(t, rest);
        t.write(new byte[]{(byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0 with a single track.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return b.toByteArray();
    }

    /**
     * MIDI variable-length number: 7 bits per byte, most significant first, with the top bit set
     * on every byte but the last. For example, 480 = 3 * 128 + 96 is written as 0x83 0x60.
     */
    static void vlq(ByteArrayOutputStream o, int v) {
        int n = 0;
        while (v >> (7 * (n + 1)) != 0) n++;
        for (int i = n; i > 0; i--) o.write(0x80 | (v >> (7 * i)) & 0x7F);
        o.write(v & 0x7F);
    }

    // ---------- levels (pack /5) ----------

    static byte[] node(int type, int id, List<Integer> attrs, List<byte[]> kids) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int len = 20 + 4 * attrs.size();
        for (byte[] k : kids) len += k.length;
        for (int v : new int[]{type, id, len, attrs.size() / 2, kids.size()}) d.writeInt(v);
        for (int v : attrs) d.writeInt(v);
        for (byte[] k : kids) d.write(k);
        return b.toByteArray();
    }

    static List<Integer> ints(String s) {
        List<Integer> l = new ArrayList<>();
        // Splits on whitespace or '/', so "1 2/3" gives 1, 2, 3.
        for (String t : s.trim().split("[\\s/]+")) if (!t.isEmpty()) l.add(Integer.parseInt(t));
        return l;
    }

    static List<byte[]> levels() throws IOException {
        List<byte[]> maps = new ArrayList<>(), tree = new ArrayList<>();
        List<List<String>> blocks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("tools/levels.txt"))) {
            // Everything after '#' is dropped, and a line starting with "level" opens a new block
            // for the lines that follow.
            line = line.replaceAll("#.*", "").trim();
            if (line.startsWith("level")) blocks.add(new ArrayList<>());
            if (!line.isEmpty()) blocks.get(blocks.size() - 1).add(line);
        }
        for (List<String> bl : blocks) {
            List<String> rows = new ArrayList<>();
            List<Integer> attrs = new ArrayList<>();
            List<String[]> goals = new ArrayList<>();
            List<byte[]> kids = new ArrayList<>(), spawns = new ArrayList<>(), tiles = new ArrayList<>(), pieces = new ArrayList<>();
            for (String line : bl) {
                // The first word picks the line type, and the rest is parsed as ints.
                String[] w = line.split("\\s+", 2);
                List<Integer> v = w.length > 1 ? ints(w[1]) : List.of();
                switch (w[0]) {
                    case "level": attrs.addAll(List.of(31, v.get(0), 22, v.get(1))); break;
                    case "hint": attrs.addAll(List.of(42, v.get(0), 41, v.get(1), 44, v.get(2), 43, v.get(3))); break;
                    case "item": attrs.addAll(List.of(36, v.get(0))); break;
                    // Goals are kept as raw words and turned into nodes after the map, because
                    // type 24 needs the tile count from it.
                    case "goal": goals.add(w[1].split("\\s+")); break;
                    case "spawn": {
                        List<byte[]> slots = new ArrayList<>();
                        // The first int is the spawn node's type; each following triple becomes a
                        // type-28 child with keys 8, 7 and 27.
                        for (int i = 1; i < v.size(); i += 3) slots.add(node(28, 0, List.of(8, v.get(i), 7, v.get(i + 1), 27, v.get(i + 2)), List.of()));
                        spawns.add(node(v.get(0), 0, List.of(), slots));
                        break;
                    }
                    default:
                        // Any other line is a map row and must be exactly 8 characters, one per
                        // column.
                        if (line.length() != 8) throw new IllegalStateException("bad map row: " + line);
                        rows.add(line);
                }
            }
            int jelly = 0;
            for (int r = 0; r < rows.size(); r++)
                for (int col = 0; col < 8; col++) {
                    char ch = rows.get(r).charAt(col);
                    // '1'..'5' give tile types 1..5, and letters give 6 plus their place in the
                    // string, so 'f' is 6 and 'o' is 16.
                    int t = ch >= '1' && ch <= '5' ? ch - '0' : 6 + "fbedacsmxro".indexOf(ch);
                    if (ch == '.') continue;
                    if (t < 1) throw new IllegalStateException("bad map cell: " + ch);
                    // Only type-1 cells in the last 8 rows are counted; with 10 rows, rows 2..9
                    // count.
                    if (t == 1 && r >= rows.size() - 8) jelly++;
                    (t < 6 ? tiles : pieces).add(node(2, 0, List.of(1, t, 3, col * 16, 4, (r + 1) * 16, 5, 16, 6, 16), List.of()));
                }
            // All tiles come before all pieces in the map's children.
            tiles.addAll(pieces);
            maps.add(node(1, 0, List.of(1, 8, 2, rows.size(), 3, 16, 4, 16), tiles));
            for (String[] gl : goals) { // values: 26 points | 25 p s count | 23 p s p s count | 24 (count = type-1 tiles)
                List<Integer> a = new ArrayList<>();
                // After the type word, values alternate keys 20 and 10, and the last value gets
                // key 27. For example, "25 3 1 10" gives 20:3, 10:1, 27:10.
                for (int i = 1; i < gl.length; i++) a.addAll(List.of(i == gl.length - 1 ? 27 : i % 2 == 1 ? 20 : 10, Integer.parseInt(gl[i])));
                // Type 24 ignores its written numbers and takes the counted type-1 cells as its
                // single value.
                if (gl[0].equals("24")) a = List.of(27, jelly);
                kids.add(node(Integer.parseInt(gl[0]), 0, a, List.of()));
            }
            kids.addAll(spawns);
            // Levels get ids 1, 2, 3... in file order.
            tree.add(node(21, tree.size() + 1, attrs, kids));
        }
        while (maps.size() < 70) maps.add(new byte[0]);
        maps.add(node(20, 0, List.of(), tree));
        return maps;
    }

    // ---------- texts ----------

    static List<String> texts() throws IOException {
        TreeMap<Integer, String> m = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("tools/texts.txt"), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // Only "key=value" lines with a key before '=' count; a literal backslash-n in the
            // file becomes a newline.
            if (eq > 0 && !line.startsWith("#")) m.put(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1).replace("\\n", "\n"));
        }
        List<String> l = new ArrayList<>();
        // Ids without a line become "-" so that list index equals text id; TextsTest expects "-"
        // at 10.
        for (int i = 0; i <= m.lastKey(); i++) l.add(m.getOrDefault(i, "-"));
        return l;
    }

    /** Five equal language blocks; little-endian u16s (GameText.loadTexts). */
    static void textPackage(List<String> texts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream(), tb = new ByteArrayOutputStream();
        List<Integer> ends = new ArrayList<>();
        // ends holds the running UTF-8 byte offset after each text.
        for (String t : texts) { tb.write(t.getBytes(StandardCharsets.UTF_8)); ends.add(tb.size()); }
        int n = texts.size();
        // The first u16 is the number of bytes in a block after it: 2 for the texts length, the
        // texts, 4 for two more u16s, and 2 per end offset. With 3 texts of 20 bytes in all, it is
        // 2 + 20 + 4 + 4 = 30, and the block is 32 bytes.
        List<Integer> block = new ArrayList<>(List.of(2 + tb.size() + 4 + 2 * (n - 1), tb.size()));
        // All five language blocks are identical copies of the same texts.
        for (int lang = 0; lang < 5; lang++) {
            // Low byte first; write(int) keeps only the low 8 bits, so v >> 8 gives the high byte.
            for (int v : block) { all.write(v); all.write(v >> 8); }
            all.write(tb.toByteArray());
            // The byte size of the end table, then the text count. Only the first n - 1 ends are
            // written, since the last text ends at the texts length.
            for (int v : new int[]{2 * (n - 1), n}) { all.write(v); all.write(v >> 8); }
            for (int i = 0; i < n - 1; i++) { all.write(ends.get(i)); all.write(ends.get(i) >> 8); }
        }
        Files.write(new File(OUT, "Package_Text").toPath(), all.toByteArray());
    }
}
