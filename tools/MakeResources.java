import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources/res/ (committed). Not part of the Maven
 * build or of the game. Run by hand from the repository root:
 *
 *     java tools/MakeResources.java
 *
 * One method per family of files. Images are blank placeholders: one flat colour, sized so that
 * every region the code cuts from them lies inside; the menu items' highlighted looks get a second.
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources/res");

    // One colour per family: dark for full-screen backgrounds, lighter for bars, strips and icons.
    static final int BACKDROP = 0x1c2840, LOGO = 0xd8a838, MENU = 0x78a8d8, LABEL = 0xe08858,
            ROLE = 0x70c890, ACT = 0xb070d0, SPRITE = 0x58c8c8, HUD = 0xe0e070, SLIDE = 0xf0a8c0,
            MENU_LIT = 0xf8f8f8;

    // Palettes of the recoloured images: the colours GameLoader.recolorImage looks for.
    /** GameLoader.sourceColors (act/0.png and t22.png); entry 5 becomes a different light colour per hero. */
    static final int[] HERO_COLORS = {336526, 85685, 24800, 266302, 33008, 6332656, 10158594, 2113744,
            2121968, 5412095, 2450609};
    /** GameLoader.bossFromColors[0] (act/9.png); entry 0 (orange-red) becomes grey. */
    static final int[] BOSS_COLORS = {13382400, 13408512, 16763904};
    /** GameLoader.sheetFromColors (/res/1.png for levels 20..23); entry 36 (blue) becomes teal. */
    static final int[] LEVEL_COLORS = {11906345, 9733144, 8086288, 5915144, 4333824, 3758625, 5932098,
            2175232, 16777158, 14605890, 8107363, 11921317, 2171177, 2697521, 3750210, 3223865, 1583393,
            7570580, 2701617, 3228217, 2175273, 27466, 4344402, 4346442, 5925731, 1069650, 3223832, 4342288,
            4329546, 7012459, 15716005, 8671834, 10842995, 13016204, 6500674, 4329521, 38143, 5399428,
            7046317, 10270166, 8069425, 10828114, 14045828, 7026993, 16751814, 4340050, 6509171, 11902158,
            8680348, 14075623};

    public static void main(String[] args) throws IOException {
        // OUT is a relative path, so pom.xml in the working directory is the check that the files
        // land under the repository root.
        if (!new File("pom.xml").isFile()) {
            throw new IOException("run from the repository root");
        }
        images();
        sounds();
        strings();
        drawData();
        personData();
        otherData();
        levels();
    }

    static void images() throws IOException {
        // logoG: 0 logo top, 1 music-prompt art (bottom of screen), 2 roll background, 3 exit
        // picture; 4..11 roll pieces, cut from their top-left by GameCanvas.rollSprites (7 is also
        // the logo bottom); 12 unused.
        png("logoG/0", 160, 120, LOGO);
        png("logoG/1", 240, 60, LOGO);
        png("logoG/2", 176, 200, BACKDROP);
        png("logoG/3", 200, 100, LOGO);
        int[][] roll = {{51, 60}, {49, 29}, {48, 29}, {48, 46}, {46, 46}, {50, 50}, {48, 72}, {51, 60}};
        for (int i = 0; i < roll.length; i++) {
            png("logoG/" + (i + 4), roll[i][0], roll[i][1], LOGO);
        }
        png("logoG/12", 16, 16, LOGO);

        // menu: BG0 splash; BG1 a 120x160 quarter drawn mirrored four times; BG2 title, centred
        // at x = its own width; BG3 14 rows of 72x18, the items highlighted (rows 0-6, MENU_LIT)
        // then plain (7-13); BG4 4 cells of 18x18, the chosen look (0, 1) then plain (2, 3); BG5
        // "press a key"; BG6, BG7 unused.
        png("menu/BG0", 240, 320, BACKDROP);
        png("menu/BG1", 120, 160, 0x283850);
        png("menu/BG2", 120, 24, MENU);
        // In row mode, 14 entries over 252 px give pixel row y the entry y * 14 / 252 = y / 18.
        // Each 18 px item is one flat colour: 0..6 lit, 7..13 plain.
        png("menu/BG3", 72, 14 * 18, true, new int[] {MENU_LIT, MENU}, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1);
        // In column mode, x * 4 / 72 = x / 18, so cells 0 and 1 are lit and cells 2 and 3 plain.
        png("menu/BG4", 4 * 18, 18, new int[] {MENU_LIT, MENU}, 0, 0, 1, 1);
        png("menu/BG5", 96, 16, MENU);
        png("menu/BG6", 16, 16, MENU);
        png("menu/BG7", 16, 16, MENU);

        // oth: 0 speech bubble; 1 loading-screen bar (y 294); 2 bullet, 2 cells of 25x12
        // (Bullet.draw); 3 loading segments, 18 cells of 13x15; 4 goal icon, 4 cells; 5 "/";
        // 6 digits, 10 cells.
        png("oth0", 200, 40, LABEL);
        png("oth1", 240, 26, LABEL);
        png("oth2", 2 * 25, 12, LABEL);
        png("oth3", 18 * 13, 15, LABEL);
        png("oth4", 4 * 24, 24, LABEL);
        png("oth5", 8, 12, LABEL);
        png("oth6", 10 * 6, 10, LABEL);

        // sRole: 0 scrolling strip; 1 story panel; 2 hero list; 3 selected slot; 4 slot (its
        // height is the row pitch; icons sit 16 px down); 5 hero icons, 6 cells of 15x17;
        // 6 "more text" arrow; 7 select background, a 120x160 quarter; 8 locked silhouettes,
        // 5 cells; 9 title; 10 story decoration; 11 pedestal.
        png("sRole/0", 176, 64, ROLE);
        png("sRole/1", 240, 320, BACKDROP);
        png("sRole/2", 70, 190, ROLE);
        png("sRole/3", 44, 36, 0xa0e8b8);
        png("sRole/4", 40, 36, ROLE);
        png("sRole/5", 6 * 15, 17, 0xa0e8b8);
        png("sRole/6", 12, 12, 0xa0e8b8);
        png("sRole/7", 120, 160, 0x203828);
        png("sRole/8", 5 * 48, 64, ROLE);
        png("sRole/9", 120, 20, ROLE);
        png("sRole/10", 48, 48, ROLE);
        png("sRole/11", 104, 96, ROLE);

        // act: actor sheets, cut by the GameLoader.actorClips clips (largest x+w 244, y+h 194);
        // which sheet each clip goes with comes from DrawData (later), whose parts must stay
        // inside. 0 (hero body) and 9 (boss) are recoloured. 22..27 intro pictures (GameCanvas
        // backdropLayers): 23 and 26 at x 45, the others full screen. 4..6, 18..21 are never loaded.
        for (int i : new int[] {1, 2, 3, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17}) {
            png("act/" + i, 244, 194, ACT);
        }
        // Every pixel is palette entry 5, so the image holds the colour that is replaced for each
        // hero.
        png("act/0", 244, 194, HERO_COLORS, 5);
        // Every pixel is entry 0, the colour the recolouring turns grey.
        png("act/9", 244, 194, BOSS_COLORS, 0);
        for (int i : new int[] {22, 24, 25, 27}) {
            png("act/" + i, 240, 320, 0x2c1e3a);
        }
        png("act/23", 150, 200, ACT);
        png("act/26", 150, 200, ACT);

        // t: sprite sheets cut by DrawData clips (later), which must lie inside 128x128;
        // t8 is also cut at (60, 0, 15, 15) on the results screen. t22 is recoloured per hero.
        for (int i = 0; i < 22; i++) {
            png("t" + i, 128, 128, SPRITE);
        }
        png("t22", 128, 128, HERO_COLORS, 5);

        // s (HUD): 0 bar (y 285); 1 life cap; 2 bonus tick; 3 life fill, cut up to 109 wide;
        // 4 unused; 5 digits, 10 cells of 7x13; 6 hero icons, 5 cells.
        png("s0", 240, 35, 0x404860);
        png("s1", 4, 8, HUD);
        png("s2", 10, 8, HUD);
        png("s3", 112, 6, 0xe05050);
        png("s4", 16, 16, HUD);
        png("s5", 10 * 7, 13, HUD);
        png("s6", 5 * 20, 20, HUD);

        // project: 0/1 results slides, 2/3 game-over slides (slide in from x -143 and 240 - 190
        // to rest at x 48); 4 life-bar fill, cut up to 64x6; 5 its frame at (79, 220).
        png("project/0", 144, 190, SLIDE);
        png("project/1", 144, 24, 0xc08098);
        png("project/2", 144, 160, SLIDE);
        png("project/3", 144, 24, 0xc08098);
        png("project/4", 64, 6, 0xe05050);
        png("project/5", 70, 8, HUD);

        // Single images: text box (y 40); in-game menu bar, 88 wide (centred, left edge at 76);
        // its cursor, 2x3 cells; story-scroll background (y 80); ending picture (y 80); gauge of
        // the invincibility pick-up (Effect: frame 9 rows, then a 3-row bar up to 3+46 wide);
        // NPC marker, 4 cells.
        png("dialog0", 240, 90, MENU);
        png("gm/GM0", 88, 24, MENU);
        png("gm/GM1", 2 * 8, 3 * 16, 0xd0e8ff);
        png("tell/tell0", 240, 160, BACKDROP);
        png("win", 240, 160, SLIDE);
        png("wudi", 52, 12, HUD);
        png("tip", 4 * 16, 16, LABEL);

        // Level tile sheets: three flat 16x16 tiles in a row (tilesPerRow = width / 16): sky,
        // solid ground, one-way platform (see levels()). 1.png is recoloured for levels 20..23.
        tiles("0", new int[] {0x20304a, 0x3a5a30, 0x6a8a50}, 0, 1, 2);
        // The sky is entry 36, the recoloured one; ground is entry 12 and the ledge entry 8.
        tiles("1", LEVEL_COLORS, 36, 12, 8);
        tiles("2", new int[] {0x2a2030, 0x6a5030, 0x9a7850}, 0, 1, 2);
        tiles("3", new int[] {0x181828, 0x4a4a6a, 0x7a7a9a}, 0, 1, 2);
    }

    /** A tile sheet: one flat 16x16 tile per given palette entry, in a row. */
    static void tiles(String name, int[] palette, int... entries) throws IOException {
        // Each entry is 16 px wide, so tile n starts at x 16 n and tilesPerRow equals the entry
        // count.
        png(name, 16 * entries.length, 16, palette, entries);
    }

    /** One flat colour, as a one-entry palette PNG. */
    static void png(String name, int width, int height, int rgb) throws IOException {
        png(name, width, height, new int[] {rgb}, 0);
    }

    /**
     * Indexed-colour PNG (PLTE chunk holds palette, in order); with one entry every pixel is set to
     * it, with several the image is cut into equal columns, one entry each.
     */
    static void png(String name, int width, int height, int[] palette, int... pixels) throws IOException {
        png(name, width, height, false, palette, pixels);
    }

    /** As above, cut into equal rows instead where rows is set. */
    static void png(String name, int width, int height, boolean rows, int[] palette, int... pixels)
            throws IOException {
        byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            // (byte) keeps the low 8 bits of each channel: BACKDROP 0x1c2840 gives r 0x1c, g 0x28,
            // b 0x40.
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, palette.length, r, g, b));
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Integer division spreads the entries evenly: 4 entries over 72 px give x 0..17
                // entry 0 and x 18..35 entry 1. Each entry named must exist in the palette.
                raster.setSample(x, y, 0, rows ? pixels[y * pixels.length / height] : pixels[x * pixels.length / width]);
            }
        }
        File file = file(name + ".png");
        // ImageIO.write returns false, rather than throwing, when no writer handles the format.
        if (!ImageIO.write(image, "png", file)) {
            throw new IOException("no PNG writer for " + file);
        }
    }

    static void sounds() throws IOException {
        midi("music.mid", new int[] {60, 64, 67, 72, 67, 64, 60});
        midi("logoG/sound.mid", new int[] {72, 67, 64, 60});
    }

    /** Standard MIDI File, format 0: one track, 96 ticks a quarter note, one quarter note per pitch. */
    static void midi(String name, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Each event starts with a delta time. 0 and 96 are below 128, so each fits a one-byte
        // variable-length quantity; a longer note would need more bytes.
        track.write(new byte[] {0, (byte) 0xc0, 0}); // program change: piano
        for (int note : notes) {
            // 0x90 is note-on on channel 0. The note and the velocity must both stay below 128.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100}); // note on at once
            track.write(new byte[] {96, (byte) 0x80, (byte) note, 64}); // note off 96 ticks later
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0}); // end of track
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)));
        out.writeBytes("MThd");
        // The header body is always 6 bytes: format, track count and division.
        out.writeInt(6);
        out.writeShort(0); // format
        out.writeShort(1); // tracks
        out.writeShort(96); // ticks per quarter note
        out.writeBytes("MTrk");
        // The chunk length counts only the track bytes, which is why the track is built in its own
        // buffer first.
        out.writeInt(track.size());
        track.writeTo(out);
        out.close();
    }

    /** /res/StringData as GameLoader.loadStrings reads it: list A at 0, list B at 924. */
    static void strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeList(out, HELP);
        // List B must start at byte 924, so a longer list A stops the run instead of overlapping
        // it.
        if (bytes.size() > 924) {
            throw new IOException("help list takes " + bytes.size() + " bytes, more than 924");
        }
        // Zero bytes fill the gap up to 924.
        out.write(new byte[924 - bytes.size()]);
        writeList(out, ABOUT);
        FileOutputStream file = new FileOutputStream(file("StringData"));
        bytes.writeTo(file);
        file.close();
    }

    /** s16 count, then each string as writeUTF (u16 length + modified UTF-8). */
    static void writeList(DataOutputStream out, String[] strings) throws IOException {
        // The count is written as s16, so a count above 32767 would read back negative.
        out.writeShort(strings.length);
        for (String s : strings) {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeUTF(s);
        }
    }

    static File file(String name) {
        File file = new File(OUT, name);
        // Creates folders such as logoG or data on first use. When they already exist mkdirs
        // returns false, and that is ignored.
        file.getParentFile().mkdirs();
        return file;
    }

    // ---------------------------------------------------------------------------------------
    // Data files, in the formats GameLoader's readers parse: big-endian, every count a u8.

    /** Grows a big-endian byte buffer; the readers' encodings (GameLoader.readShort3D ...). */
    static final class Bin {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        int size() {
            return out.size();
        }

        Bin u8(int v) throws IOException {
            // Every count is one unsigned byte. A table of more than 255 rows, or a row of more
            // than 255 values, stops the run here instead of wrapping.
            if (v < 0 || v > 255) {
                throw new IOException("count out of range: " + v);
            }
            out.writeByte(v);
            return this;
        }

        Bin shorts(short[] row) throws IOException {
            u8(row.length);
            for (short v : row) {
                // Two bytes each, big-endian.
                out.writeShort(v);
            }
            return this;
        }

        Bin bytes(byte[] row) throws IOException {
            u8(row.length);
            // Raw bytes; the readers get them back signed, -128..127.
            out.write(row);
            return this;
        }

        Bin ints(int[] row) throws IOException {
            u8(row.length);
            for (int v : row) {
                out.writeInt(v);
            }
            return this;
        }

        Bin short2D(short[][] rows) throws IOException {
            u8(rows.length);
            for (short[] row : rows) {
                shorts(row);
            }
            return this;
        }

        Bin short3D(short[][][] table) throws IOException {
            u8(table.length);
            for (short[][] rows : table) {
                short2D(rows);
            }
            return this;
        }

        Bin byte2D(byte[][] rows) throws IOException {
            u8(rows.length);
            for (byte[] row : rows) {
                bytes(row);
            }
            return this;
        }

        Bin byte3D(byte[][][] table) throws IOException {
            u8(table.length);
            for (byte[][] rows : table) {
                byte2D(rows);
            }
            return this;
        }
    }

    /** A file of sections: a header of s32 absolute offsets, then the bodies in order. */
    static void sections(String name, Bin... bodies) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)));
        // The header holds bodies.length s32s, so the first body starts right after it: at 52 for
        // DrawData's 13 sections, at 44 for PersonData's 11.
        int offset = 4 * bodies.length;
        for (Bin body : bodies) {
            out.writeInt(offset);
            offset += body.size();
        }
        for (Bin body : bodies) {
            // Bodies are written in header order with no padding, so each offset is the sum of the
            // sizes before it.
            body.bytes.writeTo(out);
        }
        out.close();
    }

    static Bin empty() throws IOException {
        // A table with zero rows, which is just its one count byte.
        return new Bin().u8(0);
    }

    static short[] s(int... values) {
        short[] row = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast wraps: a value outside -32768..32767 is stored wrapped, not rejected.
            row[i] = (short) values[i];
        }
        return row;
    }

    static byte[] b(int... values) {
        byte[] row = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 255 is stored as -1.
            row[i] = (byte) values[i];
        }
        return row;
    }

    /** n copies of the value, as the rows of a sequence or a box table. */
    static int[] times(int n, int... values) {
        // n copies of the whole list: times(3, 7, 8) gives {7, 8, 7, 8, 7, 8}.
        int[] row = new int[n * values.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = values[i % values.length];
        }
        return row;
    }

    static int[] join(int[]... parts) {
        int length = 0;
        for (int[] part : parts) {
            length += part.length;
        }
        int[] row = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, row, at, part.length);
            at += part.length;
        }
        return row;
    }

    // Actor frame parts {image (act/N), clip (1-based, GameLoader.actorClips[group]), dx, dy},
    // drawn from the feet (posX, posY) facing right.
    static final int[] STAND = {0, 13, -9, -34, 0, 17, -7, -52};
    static final int[] CROUCH = {0, 11, -9, -25, 0, 29, -6, -36};
    static final int[] LYING = {0, 20, -22, -14};
    /** Per hero: the weapon sheet (act/N, loaded with that hero) and its clip. */
    static final int[] WEAPON_IMAGE = {11, 12, 14, 17, 13}, WEAPON_CLIP = {53, 58, 76, 88, 105};

    /** /res/DrawData: 13 sections, whole tables (GameLoader.loadDrawData). */
    static void drawData() throws IOException {
        // Section 0, actor frames [group][frame]: 0 the heroes, 3 the NPC, the rest the bosses'.
        short[][][] actorFrames = new short[11][][];
        // Every group 0..10 must be filled. short3D reads each entry's length, so a null one stops
        // the run with a NullPointerException.
        actorFrames[0] = heroFrames();
        actorFrames[3] = npcFrames();
        for (int group : new int[] {1, 2, 4, 5, 6, 7, 8, 9, 10}) {
            // These are placeholders. fighters() below replaces groups 1, 8, 9 and 10, so it must
            // run after this.
            actorFrames[group] = new short[][] {s(1, 1, -16, -48)};
        }
        // Sections 2..6, the sprite objects by type (spriteFrames, spriteClips, spriteSequences,
        // boundsSizes, boundsOffsets).
        short[][][] frames = new short[15][][], clips = new short[15][][];
        byte[][][] sequences = new byte[15][][];
        short[][] sizes = new short[15][];
        byte[][] offsets = new byte[15][];
        sprites(frames, clips, sequences, sizes, offsets);
        // Sections 7..9, attack boxes: [type][state] -> set; [row][set][step] -> box; [row][box].
        byte[][] attackSets = new byte[11][];
        for (int type = 0; type < attackSets.length; type++) {
            // -1 for each of the 19 states means no attack box set.
            attackSets[type] = b(times(19, -1));
        }
        for (int type : new int[] {0, 3}) {
            // States 8, 16 and 9 take sets 0, 1 and 2: the attack, the crouched attack and the
            // charge described below.
            attackSets[type][8] = 0;
            attackSets[type][16] = 1;
            attackSets[type][9] = 2;
        }
        byte[][][] attackSteps = new byte[15][][];
        byte[][][] attackBoxes = new byte[15][][];
        for (int row = 0; row < 15; row++) {
            // Rows without boxes still need a zero-length table rather than null, because byte3D
            // reads every length.
            attackSteps[row] = new byte[0][];
            attackBoxes[row] = new byte[0][];
        }
        // Hero 0 (row 0) and heroes 1..4 (rows 11..14): a box in front on a few steps of the
        // attack (set 0), crouched attack (set 1) and charge (set 2); hero 0's charge hits at
        // frame 46 (step 7) and 47 (step 8).
        attackSteps[0] = new byte[][] {pad(-1, -1, -1, 0, 0, -1, -1, 0), pad(-1, -1, 1, 1), pad(-1, -1, -1, -1, -1, -1, -1, 2, 2)};
        attackSteps[11] = new byte[][] {pad(-1, -1, 0, 0, -1, 0, 0), pad(-1, -1, 1, 1), pad()};
        attackSteps[12] = new byte[][] {pad(-1, -1, 0, 0), pad(-1, -1, 1, 1), pad()};
        attackSteps[13] = new byte[][] {pad(-1, -1, -1, -1, -1, -1, -1, -1, -1, 0), pad(-1, -1, 1, 1), pad()};
        attackSteps[14] = new byte[][] {pad(-1, -1, -1, -1, -1, -1, -1, 0), pad(-1, -1, 1, 1), pad()};
        // The NPC's sets 1 and 2 are all -1, so it has no box in those states.
        attackSteps[3] = new byte[][] {pad(-1, -1, -1, -1, 0, 0), pad(), pad()};
        for (int row : new int[] {0, 11, 12, 13, 14}) {
            attackBoxes[row] = new byte[][] {b(6, -40, 36, 24), b(6, -22, 32, 16), b(-30, -24, 60, 24)};
        }
        attackBoxes[3] = new byte[][] {b(20, -36, 34, 30)};
        // Sections 10, 11, body boxes [type][2 * state]: x offset; width, height. The hero is
        // 20x48, 28 high crouched (states 2, 7, 16); the NPC 60x40.
        byte[][] boxOffsets = new byte[11][], boxSizes = new byte[11][];
        for (int type = 0; type < 11; type++) {
            // One pair per state for 19 states: the offset pair is {x, 0} and the size pair
            // {width, height}, at 2 * state and 2 * state + 1.
            boxOffsets[type] = b(times(19, -16, 0));
            boxSizes[type] = b(times(19, 32, 48));
        }
        boxOffsets[0] = b(times(19, -10, 0));
        boxSizes[0] = b(times(19, 20, 48));
        for (int state : new int[] {2, 7, 16}) {
            // Index 2 * state + 1 is the height of that state's pair.
            boxSizes[0][2 * state + 1] = 28;
        }
        boxOffsets[3] = b(times(19, -30, 0));
        boxSizes[3] = b(times(19, 60, 40));
        // Section 12, animation rows [type][row] -> frames (Actor.actionTable picks the row).
        short[][][] rows = new short[11][][];
        rows[0] = heroRows();
        rows[3] = npcRows();
        for (int group : new int[] {1, 2, 4, 5, 6, 7, 8, 9, 10}) {
            // One row of one frame here; fighters() later gives groups 1, 8, 9 and 10 fifteen rows
            // each.
            rows[group] = new short[][] {s(0)};
        }
        fighters(actorFrames, rows, attackSets, attackSteps, attackBoxes, boxOffsets, boxSizes);
        // The sections follow the reader's order, with section 1 written empty.
        sections("DrawData", new Bin().short3D(actorFrames), empty(), new Bin().short3D(frames),
                new Bin().short3D(clips), new Bin().byte3D(sequences), new Bin().short2D(sizes),
                new Bin().byte2D(offsets), new Bin().byte2D(attackSets), new Bin().byte3D(attackSteps),
                new Bin().byte3D(attackBoxes), new Bin().byte2D(boxOffsets), new Bin().byte2D(boxSizes),
                new Bin().short3D(rows));
    }

    // ---------------------------------------------------------------------------------------
    // The fighters (act_02.Boss): their DrawData rows, the level bosses (PersonData section 6)
    // and the fighters of level 8 (SpData section 2).

    /**
     * A fighter's type group: {group, sheet act/N, half width, height}, then the parts {clip
     * (GameLoader.actorClips[group]), dx, dy} of its body, its step, its arm (struck out front)
     * and its body lying down, then its attack box {dx, dy, w, h}. Group 1 the ordinary fighters
     * (act/1 is loaded on the ordinary levels); 9, 8 and 10 the bosses of levels 3, 15 and 23, on
     * the sheets those levels load (GameLoader.levelActImages: act/9, act/16, act/7).
     */
    static final int[][][] FIGHTERS = {
            {{1, 1, 16, 48}, {15, -14, -45}, {16, -17, -46}, {26, 8, -40}, {29, -17, -22}, {8, -44, 44, 28}},
            {{9, 9, 20, 56}, {1, -14, -56, 7, -14, -35}, {2, -14, -56, 8, -24, -36}, {26, 10, -48},
                    {33, -26, -34}, {10, -50, 48, 32}},
            {{8, 16, 24, 60}, {4, -21, -60, 13, -12, -31}, {11, -18, -60, 14, -14, -30}, {17, 10, -52},
                    {3, -41, -35}, {12, -54, 50, 34}},
            {{10, 7, 28, 64}, {5, -25, -61}, {6, -26, -61}, {8, 12, -52}, {3, -44, -57}, {14, -56, 54, 36}}};

    /**
     * Frames 0, 1 stand; 2, 3 walk; 4 wind-up; 5 strike; 6 hurt; 7 down; 8 throw. Animation rows
     * by Boss state: 0 stand, 1 walk, 8 attack (the strike from its seventh frame), 10 hurt, 11
     * getting up, 12 counter (the throw), 13 thrown, 14 dying; the other rows stand. Attack set 0
     * (state 8) holds the attack box on every step: Boss strikes on a frame of its own timer.
     */
    static void fighters(short[][][] actorFrames, short[][][] rows, byte[][] attackSets, byte[][][] attackSteps,
            byte[][][] attackBoxes, byte[][] boxOffsets, byte[][] boxSizes) {
        for (int[][] f : FIGHTERS) {
            int group = f[0][0];
            int sheet = f[0][1];
            // Frame 1 is the body 1 px lower, frame 4 leans back 3 px, frame 6 is moved (-4, 2),
            // and frame 8 raises the arm 8 px.
            int[] body = sheetParts(sheet, f[1], 0, 0), arm = sheetParts(sheet, f[3], 0, 0);
            actorFrames[group] = new short[][] {s(body), s(sheetParts(sheet, f[1], 0, 1)),
                    s(sheetParts(sheet, f[2], 0, 0)), s(body), s(sheetParts(sheet, f[1], -3, 0)), s(join(body, arm)),
                    s(sheetParts(sheet, f[1], -4, 2)), s(sheetParts(sheet, f[4], 0, 0)),
                    s(join(body, sheetParts(sheet, f[3], 0, -8)))};
            rows[group] = new short[15][];
            for (int state = 0; state < 15; state++) {
                rows[group][state] = s(0);
            }
            rows[group][0] = s(0, 0, 0, 1, 1, 1);
            rows[group][1] = s(2, 2, 3, 3);
            rows[group][8] = s(4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5);
            rows[group][10] = s(6);
            rows[group][11] = s(7, 7, 7, 7, 7, 0, 0, 0, 0, 0);
            rows[group][12] = s(4, 4, 4, 8, 8, 8, 8, 8, 8, 8);
            rows[group][13] = s(6, 6, 7, 7);
            rows[group][14] = s(6);
            attackSets[group][8] = 0;
            // Set 0 on all 16 steps, the length pad() gives every set; the longest fighter row
            // here has 12.
            attackSteps[group] = new byte[][] {b(times(16, 0))};
            attackBoxes[group] = new byte[][] {b(f[5])};
            // The box is centred on the feet: group 1, half width 16, gives offset -16, width 32
            // and height 48.
            boxOffsets[group] = b(times(19, -f[0][2], 0));
            boxSizes[group] = b(times(19, 2 * f[0][2], f[0][3]));
        }
    }

    /** Frame parts {image, clip, dx, dy} on one sheet from {clip, dx, dy} triples, moved by (x, y). */
    static int[] sheetParts(int image, int[] triples, int x, int y) {
        // Three ints in, four out: group 9's body list of six ints becomes two parts, eight ints.
        // One or two leftover ints are dropped.
        int[] parts = new int[triples.length / 3 * 4];
        for (int i = 0; i < triples.length / 3; i++) {
            parts[4 * i] = image;
            parts[4 * i + 1] = triples[3 * i];
            parts[4 * i + 2] = triples[3 * i + 1] + x;
            parts[4 * i + 3] = triples[3 * i + 2] + y;
        }
        return parts;
    }

    /**
     * PersonData section 6 (GameLoader.bossSpawns): the level bosses, one a row {x, y, type group,
     * life, speed, damage, level}, standing on the floor (y 304) across the room from the hero.
     */
    static Bin levelBosses() throws IOException {
        // y 304 is the floor top of a 21-tile-high map, which is the height of levels 3, 15 and
        // 23.
        return new Bin().short2D(new short[][] {s(192, 304, 9, 120, 4, 10, 3), s(192, 304, 8, 160, 4, 12, 15),
                s(192, 304, 10, 200, 5, 14, 23)});
    }

    /**
     * SpData section 2 (GameLoader.fighterData): count fighters {x, y, type group, life, speed,
     * damage} along the floor from x, 80 px apart: stage 1's seven on level 8 (stageFlags[1] >=
     * 7), past the hill, and stage 9's eight on level 25 (stageFlags[9] >= 8).
     */
    static Bin levelFighters(int count, int x, int y) throws IOException {
        short[][] fighters = new short[count][];
        for (int i = 0; i < fighters.length; i++) {
            // Fighter i stands at x + 80 i. From 720, level 8's seven reach 1200, inside its 87 *
            // 16 = 1392 px.
            fighters[i] = s(x + 80 * i, y, 1, 24, 3, 6);
        }
        return new Bin().short2D(fighters);
    }

    /** An attack-box set, padded with -1 to the longest animation row (16 steps). */
    static byte[] pad(int... steps) {
        // A set of more than 16 steps throws ArrayIndexOutOfBoundsException here.
        byte[] set = b(times(16, -1));
        for (int i = 0; i < steps.length; i++) {
            set[i] = (byte) steps[i];
        }
        return set;
    }

    static short[] parts(int[]... parts) {
        return s(join(parts));
    }

    /**
     * Hero frames: hero 0 uses 0..49, hero k 50 + 30 (k - 1) onwards. The ids Actor tests stay
     * where it looks for them: 35 (special shot), 46/47 (charge), 90 (hero 2's quake), 126 (hero 3's
     * shot), 155..157 (hero 4's shots).
     */
    static short[][] heroFrames() {
        // 170 frames are 50 for hero 0 plus 30 for each of heroes 1..4, so hero 4 uses 140..169.
        short[][] frames = new short[170][];
        int[] weapon = {WEAPON_IMAGE[0], WEAPON_CLIP[0], 6, -40};
        for (int f = 0; f < 50; f++) {
            boolean crouched = f == 8 || (f >= 17 && f <= 19) || f >= 48;
            boolean armed = (f >= 20 && f <= 27) || (f >= 32 && f <= 36) || (f >= 40 && f <= 49);
            frames[f] = f >= 37 && f <= 39 ? parts(LYING) : parts(crouched ? CROUCH : STAND, armed ? weapon : new int[0]);
        }
        for (int hero = 1; hero <= 4; hero++) {
            // Hero 3 starts at 50 + 60 = 110, so its shot frame 126 is its frame 16, an armed one.
            int first = 50 + 30 * (hero - 1);
            weapon = new int[] {WEAPON_IMAGE[hero], WEAPON_CLIP[hero], 6, -40};
            for (int i = 0; i < 30; i++) {
                boolean crouched = i == 8 || i >= 24;
                boolean armed = (i >= 10 && i <= 19) || i == 24 || i == 25;
                frames[first + i] = i >= 21 && i <= 23 ? parts(LYING) : parts(crouched ? CROUCH : STAND, armed ? weapon : new int[0]);
            }
        }
        return frames;
    }

    /**
     * Hero animation rows 0..56: hero 0's rows 0..16, hero k's from 17 + 10 (k - 1). A jump's row
     * (4, 5) lasts its 10 frames of flight: the second jump is taken only while it plays.
     */
    static short[][] heroRows() {
        // 57 rows are hero 0's 17 plus 10 for each other hero.
        short[][] rows = new short[57][];
        int[][] hero0 = {{0, 0, 0, 1, 1, 1}, {2, 3, 4, 5, 6, 7}, {8}, {14, 14}, {10, 10, 11, 11, 12, 12, 13, 13, 14, 14},
                join(times(8, 9), times(2, 14)), {15, 16, 15, 16}, {17, 18, 19, 18}, {20, 21, 22, 23, 24, 25, 26, 46, 27},
                {40, 41, 42, 43, 44, 45, 45, 46, 47, 47, 0}, {28, 28, 29, 29}, {30, 30, 31, 31, 30, 30}, {0, 1},
                {32, 32, 33, 33, 34, 34, 34, 34, 34, 34, 34, 35, 35, 36}, {37, 37, 38, 38, 39, 39, 39, 39, 39, 39, 39, 39},
                {14, 14}, {48, 48, 49, 49, 49, 8}};
        for (int i = 0; i < hero0.length; i++) {
            rows[i] = s(hero0[i]);
        }
        int[][] attacks = {{60, 61, 62, 63, 64, 65, 66, 67}, {90, 90, 90, 91, 92, 93, 94, 95},
                {120, 121, 122, 123, 124, 125, 125, 125, 125, 126, 127, 127},
                {150, 151, 152, 153, 154, 154, 154, 155, 154, 156, 154, 157, 158, 159}};
        for (int hero = 1; hero <= 4; hero++) {
            // Hero 2's frames start at 80 and its rows at 27, so its quake frame 90 falls in its
            // attack row.
            int f = 50 + 30 * (hero - 1), row = 17 + 10 * (hero - 1);
            rows[row] = s(f, f, f, f + 1, f + 1, f + 1);
            rows[row + 1] = s(f + 2, f + 3, f + 4, f + 5, f + 6, f + 7);
            rows[row + 2] = s(f + 8);
            rows[row + 3] = s(f + 9, f + 9);
            rows[row + 4] = s(times(10, f + 9));
            rows[row + 5] = s(f + 26, f + 27);
            rows[row + 6] = s(attacks[hero - 1]);
            rows[row + 7] = s(times(6, f + 20));
            rows[row + 8] = s(join(new int[] {f + 21, f + 21, f + 22, f + 22}, times(8, f + 23)));
            rows[row + 9] = s(f + 24, f + 24, f + 25, f + 25, f + 8);
        }
        return rows;
    }

    /**
     * NPC frames (group 3, act/2, clips of actorClips[3]); those it shows while ridden carry the
     * hero (act/0) on its back. Variant 10 uses 0..9 (it shoots at 6 and 8), 9 10..19, 11 20..29,
     * 12 30..39.
     */
    static short[][] npcFrames() {
        int[] body = {2, 26, -24, -31, 2, 32, 12, -44}, rider = {0, 10, -12, -58}, gun = {2, 20, 24, -30};
        short[][] frames = new short[40][];
        for (int f = 0; f < 40; f++) {
            // Frames 9, 18, 19, 28 and 36..39 show the NPC without the hero.
            boolean ridden = !(f == 9 || f == 18 || f == 19 || f == 28 || f >= 36);
            boolean armed = (f >= 4 && f <= 8) || (f >= 24 && f <= 27);
            frames[f] = parts(body, ridden ? rider : new int[0], armed ? gun : new int[0]);
        }
        return frames;
    }

    /** NPC rows 0..26 (Actor.actionTable rows 9..12, and 5..8 for the unridden idle). */
    static short[][] npcRows() {
        int[][] rows = {{10, 10, 10, 11, 11, 11}, {12, 12, 13, 13}, {14, 14, 15, 15}, {0, 0, 0, 1, 1, 1},
                {2, 2, 3, 3}, {4, 4, 5, 6, 6, 6, 6, 6, 7, 8, 8, 8, 8, 8, 4}, {20, 20, 20, 21, 21, 21},
                {22, 22, 23, 23}, {24, 24, 25, 25, 26, 26, 27, 27}, {30, 30, 30, 31, 31, 31}, {32, 32, 33, 33},
                {18, 18, 18, 19, 19, 19}, {9}, {28}, join(times(6, 36), times(6, 37)), {0, 0, 1, 1, 0, 0},
                {16, 16, 17, 17, 16, 16}, {29, 29, 29, 29, 20, 20}, {34, 34, 35, 35, 34, 34}, {18}, {18}, {18},
                {18}, {1, 1, 0, 0}, {17, 17, 16, 16}, {29, 29, 29, 29}, {35, 35, 34, 34}};
        short[][] table = new short[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            table[i] = s(rows[i]);
        }
        return table;
    }

    /**
     * The sprite objects by type: one flat part per frame, cut from sheet tN (spriteImages), with a
     * bounds box per action. Type: 0 platforms, 1 and 3 shots, 2 crates, 4 gates, 5 doors, 6
     * switches, 7 barriers, 8 belts, 9 quest items, 10 guards, 11 gems (the HUD plays action 1's
     * frames 0..3 from t8), 12 and 13 effects, 14 traps.
     */
    static void sprites(short[][][] frames, short[][][] clips, byte[][][] sequences, short[][] sizes,
            byte[][] offsets) {
        // {type, sheet, width, height, x offset, y offset, actions, steps per action}
        int[][] kinds = {{0, 0, 48, 16, -24, 0, 22, 1}, {1, 1, 12, 12, -6, -6, 9, 1}, {2, 2, 32, 33, -16, -33, 2, 1},
                {3, 21, 12, 12, -6, -6, 2, 1}, {4, 4, 48, 48, 0, 0, 2, 1}, {5, 5, 20, 40, 10, 24, 2, 1},
                {6, 6, 33, 27, -16, -27, 6, 1}, {7, 7, 16, 64, 0, 0, 2, 1}, {8, 11, 16, 16, 0, 0, 8, 3},
                {9, 9, 16, 16, -8, -16, 3, 1}, {10, 10, 32, 32, -16, -32, 1, 1}, {12, 13, 32, 32, -16, -16, 9, 3},
                {13, 14, 16, 16, -8, -8, 6, 3}, {14, 15, 160, 96, -96, -80, 31, 1}};
        // Type 11 is not in kinds; all of its tables are written below, and must be, since a null
        // one stops the writing.
        for (int[] k : kinds) {
            int type = k[0];
            // One clip and one frame per type, so every step of every action shows frame 0.
            clips[type] = new short[][] {s(0, 0, k[2], k[3])};
            frames[type] = new short[][] {s(k[1], 1, k[4], k[5])};
            sequences[type] = new byte[k[6]][];
            for (int action = 0; action < k[6]; action++) {
                sequences[type][action] = b(times(k[7], 0));
            }
            // One {width, height} and one {x, y} offset per action, the same for all of them.
            sizes[type] = s(times(k[6], k[2], k[3]));
            offsets[type] = b(times(k[6], k[4], k[5]));
        }
        // Switches: pressing (1) and releasing (2) play once, longer than the resting 0 and 3.
        sequences[6][1] = b(0, 0, 0);
        sequences[6][2] = b(0, 0, 0);
        // Effects: the invincibility shield (4) around the hero, for 12 cycles of 8 steps; the
        // teleport beam (6) a tall column that stays in view while it moves 21 px a step.
        clips[12] = new short[][] {s(0, 0, 32, 32), s(32, 0, 40, 56), s(72, 0, 24, 128)};
        frames[12] = new short[][] {s(13, 1, -16, -16), s(13, 2, -20, -52), s(13, 3, -12, -128)};
        sequences[12][4] = b(times(8, 1));
        sequences[12][6] = b(2, 2);
        setBox(sizes[12], offsets[12], 4, -20, -52, 40, 56);
        // Height 255 fits in the short sizes, and -128 is the lowest offset a byte holds.
        setBox(sizes[12], offsets[12], 6, -20, -128, 40, 255);
        // Traps (Hazard type 3, GameLoader.trapData): frames 0..6, and 7..13 again, are the seven
        // places of a swinging blade (trap type 1, Hazard.frameOffsets); 16 is the frame on which a
        // flame (trap type 0) hurts. Type 1 swings to and fro (action 0) or round (action 1); type 3
        // (actions 6..8) steps through frames 0..5, of which 5 is harmless; type 6 (actions 11, 15)
        // shows and hides (-1); the others hold still.
        int[] swing = {-85, -63, -65, -52, -43, -39, -16, -32, 11, -39, 33, -52, 53, -63};
        clips[14] = new short[][] {s(0, 0, 16, 16)};
        frames[14] = new short[17][];
        for (int f = 0; f < 17; f++) {
            // f % 7 repeats the seven places for frames 7..13. Frame 9 takes pair 2, (-65, -52),
            // and is drawn at (-58, -42). Frames 14..16 are one plain part.
            frames[14][f] = f < 14 ? s(15, 1, swing[f % 7 * 2] + 7, swing[f % 7 * 2 + 1] + 10) : s(15, 1, -8, -16);
        }
        sequences[14][0] = b(0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1);
        sequences[14][1] = b(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        for (int action = 6; action <= 8; action++) {
            sequences[14][action] = b(0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5);
        }
        // Both actions share one array: 10 steps shown, then 10 steps of -1.
        sequences[14][11] = sequences[14][15] = b(join(times(10, 0), times(10, -1)));
        // The effect of a destroyed object (12/5) shows frame 22 on its fourth step, where Effect
        // may drop a health orb for a boss.
        frames[12] = java.util.Arrays.copyOf(frames[12], 23);
        for (int f = 3; f < 23; f++) {
            frames[12][f] = frames[12][0];
        }
        // Frame 22 sits on the fourth step, index 3.
        sequences[12][5] = b(0, 0, 0, 22, 0, 0);
        // Gems: frames 0..3 the menuClosing gem (action 1, and the HUD), 4 the gem box (action 0),
        // 5 the invincibility item (2), 6 the stage item (3); anchored at their top-left.
        clips[11] = new short[][] {s(0, 0, 15, 15), s(15, 0, 15, 15), s(30, 0, 15, 15), s(45, 0, 15, 15),
                s(0, 15, 25, 25), s(60, 0, 15, 15), s(25, 15, 14, 14)};
        frames[11] = new short[7][];
        for (int f = 0; f < 7; f++) {
            frames[11][f] = s(8, f + 1, 0, 0);
        }
        sequences[11] = new byte[][] {b(4), b(0, 1, 2, 3), b(5), b(6)};
        // Action 0 gets the 25x25 box, actions 1 and 2 get 15x15, and action 3 gets 14x14,
        // matching their clips.
        sizes[11] = s(25, 25, 15, 15, 15, 15, 14, 14);
        // Anchored at the top-left, so the offsets of all four actions are 0.
        offsets[11] = b(times(4, 0, 0));
    }

    static void setBox(short[] sizes, byte[] offsets, int action, int x, int y, int width, int height) {
        offsets[2 * action] = (byte) x;
        offsets[2 * action + 1] = (byte) y;
        sizes[2 * action] = (short) width;
        sizes[2 * action + 1] = (short) height;
    }

    /**
     * /res/PersonData: 11 sections, of which GameLoader reads 0 (the actor scripts), 2, 3, 6 (the
     * boss spawns) and 7. A script is a list of commands (Actor.updateState): a state number; [1, x]
     * walk to x; [3, y] fall to y (the showcase); [8] attack; [100, n] wait n frames.
     */
    static void personData() throws IOException {
        short[][][] scripts = new short[32][][];
        for (int layer = 0; layer < scripts.length; layer++) {
            // Unused layers are empty lists rather than null, because short3D needs every entry.
            scripts[layer] = new short[0][];
        }
        // Rewards and level openings: the hero stops, then a pause. Layer 9 beams the hero in
        // (Actor.applyStep: the beam at frame 6 of its second command, the hero shown at 21);
        // layer 26 beams it out (hidden at frame 10 of its second command).
        scripts[0] = new short[][] {s(0)};
        scripts[22] = new short[][] {s(0)};
        // These are the reward script ids ProgressTest expects: 1, 19, 20, 21 and 23.
        for (int layer : new int[] {1, 19, 20, 21, 23}) {
            scripts[layer] = new short[][] {s(0), s(100, 10)};
        }
        scripts[9] = new short[][] {s(100, 1), s(100, 25), s(0)};
        scripts[26] = new short[][] {s(100, 1), s(100, 20)};
        // The hero showcase (GameCanvas state 13): each hero walks in or drops in, attacks, then
        // waits while its bio slides in and out over the last four commands.
        short[][] wait = {s(0), s(100, 10), s(100, 10), s(100, 30), s(100, 12)};
        scripts[27] = showcase(s(1, 100), wait);
        scripts[28] = showcase(s(3, 272), wait);
        scripts[29] = showcase(s(1, 160), wait);
        scripts[30] = showcase(s(3, 272), wait);
        scripts[31] = showcase(s(3, 272), wait);
        // Only sections 0 and 6 hold data; the rest are empty tables.
        sections("PersonData", new Bin().short3D(scripts), empty(), empty(), empty(), empty(), empty(), levelBosses(),
                empty(), empty(), empty(), empty());
    }

    static short[][] showcase(short[] entry, short[][] wait) {
        short[][] script = new short[2 + wait.length][];
        script[0] = entry;
        // Command 8, the attack, comes between the entry and the waits.
        script[1] = s(8);
        System.arraycopy(wait, 0, script, 2, wait.length);
        return script;
    }

    /**
     * /res/OtherData: 4 sections, of which GameLoader reads 0, the camera events: a switch with
     * cameraEventId e + 1 pans the camera by row e.
     */
    static void otherData() throws IOException {
        // Row e is event e + 1: {e + 1, x step, y step (-1: x only), first tick, last tick}.
        byte[][] events = {b(1, 4, -1, 1, 30)};
        sections("OtherData", new Bin().byte2D(events), empty(), empty(), empty());
    }

    /** Cell values of the maps: tileLookup pairs {tile, collision code} for cells 1, 2, 3. */
    static final int SKY = 1, GROUND = 2, LEDGE = 3;

    /**
     * The levels the story reaches, as {level, width, height} in 16 px tiles: wide and high enough
     * for what GameLoader's own tables place on them.
     */
    static final int[][] LEVELS = {{0, 94, 21}, {2, 30, 49}, {3, 15, 21}, {5, 16, 21}, {6, 100, 21}, {7, 21, 21},
            {8, 87, 21}, {10, 74, 21}, {11, 19, 21}, {12, 56, 23}, {13, 64, 21}, {14, 20, 36}, {15, 15, 21},
            {16, 60, 21}, {19, 18, 21}, {21, 22, 44}, {23, 15, 21}, {25, 54, 22}};

    /**
     * /res/data/newbig<L>.bin for each level, and /res/SpData with their objects. A map is a floor
     * two tiles thick with walls at both ends; level 0 adds one-way ledges up to its NPC at
     * (1120, 160), level 8 a hill of two slopes (SpData section 17: left << 21 | top << 10 |
     * width << 1 | falling). Everyone starts on the floor facing right, at x 48 (220 on level 14).
     */
    static void levels() throws IOException {
        // The 20 sections are indexed by level id 0..27, so every id in LEVELS must be below 28.
        Bin[][] spData = new Bin[20][28];
        for (int[] level : LEVELS) {
            int id = level[0], width = level[1], height = level[2];
            byte[] cells = new byte[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // The bottom two rows and both end columns are ground: on a 21-row map these
                    // are rows 19 and 20, so the floor top is y 304.
                    boolean solid = row >= height - 2 || col == 0 || col == width - 1;
                    cells[row * width + col] = (byte) (solid ? GROUND : SKY);
                }
            }
            if (id == 0) {
                // Level 0's ledges climb on rows 16, 13 and 10 (y 256, 208, 160); the last one is
                // under the NPC.
                ledge(cells, width, 16, 62, 65);
                ledge(cells, width, 13, 66, 69);
                ledge(cells, width, 10, 69, 84);
            }
            if (id == 8) {
                // A hill: a slope up at x 400, a plateau 48 px high, a slope down at x 576.
                for (int row = 16; row < 19; row++) {
                    // Rows 16..18 and columns 28..35 give a top of y 256 over x 448..575, resting
                    // on the floor rows.
                    for (int col = 28; col < 36; col++) {
                        cells[row * width + col] = GROUND;
                    }
                }
                // Packed as left << 21 | top << 10 | width << 1 | falling. Top must stay below
                // 2048 and width below 512 to keep the fields apart, and left below 1024 keeps the
                // int positive. Only the second slope sets falling.
                spData[17][8] = new Bin().ints(new int[] {400 << 21 | 256 << 10 | 48 << 1, 576 << 21 | 256 << 10 | 48 << 1 | 1});
            }
            if (id == 12) {
                // Ledges up to the guards that GameLoader.swarmData hangs at y 112 and 128.
                stairs(cells, width, 7, 20, 24);
                stairs(cells, width, 7, 36, 40);
                stairs(cells, width, 8, 50, 54);
            }
            if (id == 16) {
                // A ledge under the falling blocks of GameLoader.trapData (x 200..312, y 48).
                stairs(cells, width, 8, 11, 20);
            }
            if (id == 14) {
                // Steps up the shaft to the blocks that GameLoader.trapData shows and hides (x 48..208,
                // y 304..320 and 240..256), clear of the floor's blade and of the exit: on the top one
                // (y 352) the hero stands in the lower block.
                ledge(cells, width, 31, 11, 14);
                ledge(cells, width, 28, 15, 18);
                ledge(cells, width, 25, 11, 14);
                ledge(cells, width, 22, 7, 10);
            }
            map(id, width, height, cells);
            // 21 rows give 304, and 22 rows give 320.
            int floor = (height - 2) * 16;
            // Level 14's floor blade (GameLoader.trapData) swings over x 18..172.
            int start = id == 14 ? 220 : 48;
            // Packed in the same way as SpData section 17: x << 21 | floor << 10 | 1.
            spData[1][id] = new Bin().ints(new int[] {start << 21 | floor << 10 | 1});
        }
        // Level 0 (stage 0): the exit at the far end sets the stage goal; one gem to collect.
        spData[0][0] = new Bin().short2D(new short[][] {s(1440, 224, 32, 80, 0, 0)});
        spData[7][0] = new Bin().short2D(new short[][] {s(200, 272, 1)});
        spData[2][8] = levelFighters(7, 720, 304);
        spData[2][25] = levelFighters(8, 240, 320);
        // Level 6: one of each level object, left to right along the floor (top 304).
        // Gem boxes {x, y, kind} (top-left): a burst of ten gems, one gem, invincibility, a
        // stage item.
        spData[7][6] = rows(s(120, 279, 0), s(170, 289, 1), s(210, 289, 2), s(250, 290, 3));
        // A crate {x, y, action} that falls to the floor and can be stood on; a pressure plate
        // {x, y, variant, extra, cameraEventId}: pressed, it opens the barrier {x, y, w, h, action}
        // and, pressed by a crate, starts camera event 1 (OtherData).
        spData[16][6] = rows(s(330, 200, 0));
        // The last value, 1, is camera event 1, row 0 of OtherData.
        spData[5][6] = rows(s(460, 304, 0, 0, 1));
        spData[12][6] = rows(s(540, 240, 16, 64, 0));
        // Levers {x, y, variant, extra, cameraEventId}: the first starts and stops platform 0, the
        // second turns belt 0 round.
        spData[4][6] = rows(s(620, 304, 1, 0, -1), s(1100, 304, 2, 0, -1));
        // Platforms {action, subType, -, x, y, speed, stopped, -, path...}: 0 runs between two
        // points once the lever starts it, 1 crumbles when stood on and comes back.
        spData[13][6] = rows(s(0, 3, 0, 680, 256, 2, 1, 0, 680, 256, 800, 256), s(0, 11, 0, 880, 256, 0, 0, 0));
        // A belt {x, y, w, h - 1, direction, speed, cells...} set in the floor, its cells drawn at
        // {x, y} pairs.
        spData[14][6] = rows(s(960, 304, 96, 15, 1, 3, 20, 1, 1, 1, 1, 10));
        // Six cells, 16 px apart, along the 96 px belt.
        spData[15][6] = rows(s(960, 304, 976, 304, 992, 304, 1008, 304, 1024, 304, 1040, 304));
        // A door {x, y, w, h, facing, x, y}: up inside it goes back to the start.
        spData[10][6] = rows(s(1200, 240, 20, 40, 0, 100, 304));
        // A gate {x, y, action} and a damage zone {x, y, w, h}.
        spData[9][6] = rows(s(1400, 256, 0));
        spData[6][6] = rows(s(1480, 290, 40, 14));
        // The stages (GameLoader.stageLevels): an exit {x, y, w, h, level, spawn} at the far end
        // of each first level leads to the level of the stage's goal; a gem lies where each stage
        // starts, so the results have gems to count; level 5 holds stage 6's four items.
        int[][] exits = {{6, 7}, {13, 12}, {2, 3}, {10, 11}, {14, 15}, {16, 19}, {21, 23}};
        for (int[] exit : exits) {
            int[] from = level(exit[0]);
            // The exit is 64 px in from the right end and stands 80 high on the floor: level 6,
            // 100 tiles wide, puts it at (1536, 224).
            spData[0][exit[0]] = rows(s(from[1] * 16 - 64, (from[2] - 2) * 16 - 80, 32, 80, exit[1], 0));
        }
        for (int start : new int[] {8, 6, 13, 2, 10, 5, 14, 16, 25, 21}) {
            // Keeps a section 7 entry written earlier, such as level 6's gem boxes.
            if (spData[7][start] == null) {
                // y is the floor top minus 15, so the 15 px gem rests on the floor: 289 on a
                // 21-row map.
                spData[7][start] = rows(s(40, (level(start)[2] - 2) * 16 - 15, 1));
            }
        }
        // Written after the loop, so it replaces the single gem the loop gave level 5.
        spData[7][5] = rows(s(40, 289, 1), s(80, 290, 3), s(120, 290, 3), s(160, 290, 3), s(200, 290, 3));
        // Level 16: a crate that its NPC, ridden, can break (only a striking NPC, variant 11,
        // breaks crates; level 13's variant 10 shoots instead), on the way to the NPC at 784.
        spData[16][16] = rows(s(700, 304, 1));
        // Level 10: a crate left of its NPC (variant 9, the only one that pushes crates, Actor
        // state 6), for the ridden NPC to push.
        spData[16][10] = rows(s(880, 304, 0));
        Bin[] sections = new Bin[20];
        for (int section = 0; section < sections.length; section++) {
            // Section 19 is a plain empty table, not a per-level one.
            sections[section] = section == 19 ? empty() : perLevel(spData[section]);
        }
        sections("SpData", sections);
    }

    /**
     * A one-way ledge on row top from column from to to, and steps down to its left every three
     * rows (48 px, one jump), the last within a double jump of the floor.
     */
    static void stairs(byte[] cells, int width, int top, int from, int to) {
        // This is the first of the two ground rows.
        int floor = cells.length / width - 2;
        ledge(cells, width, top, from, to);
        // Each step is 4 columns further left. from must leave room for every step, since a
        // negative column falls into the row above.
        for (int row = top + 3, col = from - 4; row <= floor - 3; row += 3, col -= 4) {
            ledge(cells, width, row, col, col + 3);
        }
    }

    static Bin rows(short[]... rows) throws IOException {
        return new Bin().short2D(rows);
    }

    /** The row of LEVELS for the level. */
    static int[] level(int id) {
        for (int[] level : LEVELS) {
            if (level[0] == id) {
                return level;
            }
        }
        // Exits and gems are placed from a level's size, so a level not in LEVELS stops the run.
        throw new IllegalArgumentException("no map for level " + id);
    }

    static void ledge(byte[] cells, int width, int row, int from, int to) {
        for (int col = from; col <= to; col++) {
            cells[row * width + col] = LEDGE;
        }
    }

    /** A per-level section: u8 count, count present flags, count s32 offsets, then the bodies. */
    static Bin perLevel(Bin[] levels) throws IOException {
        // The count, then one present byte per level, then one s32 offset per level.
        Bin section = new Bin().u8(levels.length);
        for (Bin level : levels) {
            section.out.writeByte(level == null ? 0 : 1);
        }
        int offset = 0;
        for (Bin level : levels) {
            section.out.writeInt(offset);
            // Offsets count from the first body. An absent level takes no bytes, so it shares the
            // offset of the next one.
            offset += level == null ? 0 : level.size();
        }
        for (Bin level : levels) {
            if (level != null) {
                level.bytes.writeTo(section.out);
            }
        }
        return section;
    }

    /**
     * GameLoader.readMapData: s8 width, s8 height; cells; layered tiles (none); tileLookup, pairs
     * {drawn tile, collision code} per cell value (1 air, -2 solid, 5 one-way, as Actor2 reads
     * them); tileIds, the sheet cell + 1 of each drawn tile.
     */
    static void map(int level, int width, int height, byte[] cells) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file("data/newbig" + level + ".bin")));
        // Each is one signed byte, so widths and heights can go up to 127.
        out.writeByte(width);
        out.writeByte(height);
        // The cell count is written as s32 ahead of the cells.
        out.writeInt(cells.length);
        out.write(cells);
        // Zero layered tiles.
        out.writeInt(0);
        // In lookup, cell 1 draws tile 1 as air (1), cell 2 draws tile 2 as solid (-2), and cell 3
        // draws tile 3 as one-way (5).
        byte[] lookup = b(1, 1, 2, -2, 3, 5), ids = b(1, 1, 2, 3);
        out.writeInt(lookup.length);
        out.write(lookup);
        out.writeInt(ids.length);
        out.write(ids);
        out.close();
    }

    /** List A: the help text's two pages, in order. */
    static final String[] HELP = {
            "\u5e2e\u52a9\u4fe1\u606f", "", "\u6e38\u620f\u7b80\u4ecb:", "",
            "\u5728\u9065\u8fdc\u7684\u672a\u6765\uff0c\u5b88\u536b\u94f6\u6cb3\u7cfb",
            "\u548c\u5e73\u7684\u91cd\u5927\u8d23\u4efb\u843d\u5230\u4e86\u91d1\u661f",
            "\u3001\u6728\u661f\u3001\u6c34\u661f\u3001\u706b\u661f\u3001\u571f\u661f",
            "\u4e94\u4f4d\u5b88\u62a4\u8005\u7684\u8eab\u4e0a\uff0c\u6bcf\u4e2a\u5b88",
            "\u62a4\u8005\u90fd\u6709\u81ea\u5df1\u72ec\u7279\u7684\u7edd\u6d3b\u3002",
            "\u4f46\u662f\u4e00\u6b21\u9634\u8c0b\u5bfc\u81f4\u51e0\u4f4d\u5b88\u62a4",
            "\u8005\u5168\u90e8\u9047\u96be\u6216\u5931\u8e2a\uff0c\u53ea\u6709\u6c34",
            "\u661f\u5b88\u62a4\u8005\u4fa5\u5e78\u8eb2\u8fc7\u4e00\u52ab\uff0c\u73a9",
            "\u5bb6\u8981\u505a\u7684\u5c31\u662f\u626e\u6f14\u6c34\u661f\u5b88\u62a4",
            "\u8005\u6df1\u5165\u5176\u4ed6\u884c\u661f\u5b8c\u6210\u5404\u79cd\u4efb",
            "\u52a1\uff0c\u6551\u51fa\u6240\u6709\u5b88\u62a4\u8005\u5e76\u6253\u5012",
            "\u5e55\u540e\u9ed1\u624b\u3002\u968f\u7740\u4efb\u52a1\u7684\u5c55\u5f00",
            "\uff0c\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u7684\u89d2\u8272\u4e5f\u8d8a",
            "\u6765\u8d8a\u591a\uff0c\u5982\u4f55\u5408\u7406\u5229\u7528\u6bcf\u4e2a",
            "\u5b88\u62a4\u8005\u7684\u80fd\u529b\u662f\u987a\u5229\u8fc7\u5173\u7684",
            "\u5173\u952e\u6240\u5728\u3002", "", "\u64cd\u4f5c\u8bf4\u660e\uff1a",
            "\u5411\u5de6\u8dd1\uff1a\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4",
            "\u5411\u53f3\u8dd1\uff1a\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6",
            "\u8df3  \u8dc3\uff1a\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2",
            "\u4e0b  \u8e72\uff1a\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8",
            "\u653b  \u51fb\uff1a\u6570\u5b57\u952e5",
            "\u5de6\u8f6f\u952e\u5f39\u51fa\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8fd4",
            "\u56de\uff0c\u5de6\u8f6f\u952e\u786e\u5b9a",
            "\u5f97\u523064\u4e2a\u5b9d\u77f3\u53ef\u4ee5\u589e\u52a0\u4e00\u4e2a", "\u751f\u547d\u4e0a\u9650"};

    /** List B: GameLoader.aboutLines's default lines. */
    static final String[] ABOUT = {"\u661f\u8fb0\u793a\u4f8b", "\u6e38\u620f\u5de5\u4f5c\u5ba4",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "4000000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@mail.example"};
}
