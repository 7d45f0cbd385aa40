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
 * every region the code cuts from them lies inside.
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources/res");

    // One colour per family: dark for full-screen backgrounds, lighter for bars, strips and icons.
    static final int BACKDROP = 0x1c2840, LOGO = 0xd8a838, MENU = 0x78a8d8, LABEL = 0xe08858,
            ROLE = 0x70c890, ACT = 0xb070d0, SPRITE = 0x58c8c8, HUD = 0xe0e070, SLIDE = 0xf0a8c0;

    // Palettes of the recoloured images: the colours GameLoader.recolorImage looks for.
    /** GameLoader.sourceColors (act/0.png and t22.png); entry 5 becomes a different light colour per hero. */
    static final int[] HERO_COLORS = {336526, 85685, 24800, 266302, 33008, 6332656, 10158594, 2113744,
            2121968, 5412095, 2450609};
    /** GameLoader.bossPaletteA[0] (act/9.png); entry 0 (orange-red) becomes grey. */
    static final int[] BOSS_COLORS = {13382400, 13408512, 16763904};
    /** GameLoader.targetColorsA (/res/1.png for levels 20..23); entry 36 (blue) becomes teal. */
    static final int[] LEVEL_COLORS = {11906345, 9733144, 8086288, 5915144, 4333824, 3758625, 5932098,
            2175232, 16777158, 14605890, 8107363, 11921317, 2171177, 2697521, 3750210, 3223865, 1583393,
            7570580, 2701617, 3228217, 2175273, 27466, 4344402, 4346442, 5925731, 1069650, 3223832, 4342288,
            4329546, 7012459, 15716005, 8671834, 10842995, 13016204, 6500674, 4329521, 38143, 5399428,
            7046317, 10270166, 8069425, 10828114, 14045828, 7026993, 16751814, 4340050, 6509171, 11902158,
            8680348, 14075623};

    public static void main(String[] args) throws IOException {
        if (!new File("pom.xml").isFile()) {
            throw new IOException("run from the repository root");
        }
        images();
        sounds();
        strings();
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
        // at x = its own width; BG3 14 rows of 72x18; BG4 4 cells of 18x18; BG5 "press a key";
        // BG6, BG7 unused.
        png("menu/BG0", 240, 320, BACKDROP);
        png("menu/BG1", 120, 160, 0x283850);
        png("menu/BG2", 120, 24, MENU);
        png("menu/BG3", 72, 14 * 18, MENU);
        png("menu/BG4", 4 * 18, 18, MENU);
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

        // act: actor sheets, cut by the GameLoader.levelTables clips (largest x+w 244, y+h 194);
        // which sheet each clip goes with comes from DrawData (later), whose parts must stay
        // inside. 0 (hero body) and 9 (boss) are recoloured. 22..27 intro pictures (GameCanvas
        // spawnTable2): 23 and 26 at x 45, the others full screen. 4..6, 18..21 are never loaded.
        for (int i : new int[] {1, 2, 3, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17}) {
            png("act/" + i, 244, 194, ACT);
        }
        png("act/0", 244, 194, HERO_COLORS, 5);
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

        // Level tile sheets: 16x16 tiles, 16 a row (tilesPerRow = width / 16); tile ids in the
        // map data (later) must lie inside. 1.png is recoloured for levels 20..23.
        png("0", 256, 256, 0x3a5a30);
        png("1", 256, 256, LEVEL_COLORS, 36);
        png("2", 256, 256, 0x6a5030);
        png("3", 256, 256, 0x4a4a6a);
    }

    /** One flat colour, as a one-entry palette PNG. */
    static void png(String name, int width, int height, int rgb) throws IOException {
        png(name, width, height, new int[] {rgb}, 0);
    }

    /** Indexed-colour PNG (PLTE chunk holds palette, in order) with every pixel set to entry pixel. */
    static void png(String name, int width, int height, int[] palette, int pixel) throws IOException {
        byte[] r = new byte[palette.length], g = new byte[palette.length], b = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, palette.length, r, g, b));
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raster.setSample(x, y, 0, pixel);
            }
        }
        File file = file(name + ".png");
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
        track.write(new byte[] {0, (byte) 0xc0, 0}); // program change: piano
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100}); // note on at once
            track.write(new byte[] {96, (byte) 0x80, (byte) note, 64}); // note off 96 ticks later
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0}); // end of track
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name)));
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0); // format
        out.writeShort(1); // tracks
        out.writeShort(96); // ticks per quarter note
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        out.close();
    }

    /** /res/StringData as GameLoader.loadStrings reads it: list A at 0, list B at 924. */
    static void strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeList(out, HELP);
        if (bytes.size() > 924) {
            throw new IOException("help list takes " + bytes.size() + " bytes, more than 924");
        }
        out.write(new byte[924 - bytes.size()]);
        writeList(out, ABOUT);
        FileOutputStream file = new FileOutputStream(file("StringData"));
        bytes.writeTo(file);
        file.close();
    }

    /** s16 count, then each string as writeUTF (u16 length + modified UTF-8). */
    static void writeList(DataOutputStream out, String[] strings) throws IOException {
        out.writeShort(strings.length);
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static File file(String name) {
        File file = new File(OUT, name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** List A: the two pages of GameLoader's local helpPages, in order. */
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

    /** List B: GameLoader.companyInfo's default lines. */
    static final String[] ABOUT = {"\u661f\u8fb0\u793a\u4f8b", "\u6e38\u620f\u5de5\u4f5c\u5ba4",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "4000000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@mail.example"};
}
