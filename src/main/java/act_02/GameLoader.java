/*
 * Loads, recolours and releases the canvas's images, music and binary data tables, saves and
 * restores player progress, and supplies sprite-drawing and direction helpers. The constructor
 * stores the canvas and itself in statics. startTask then records a task number and runs run on a
 * new thread: task 2 swaps in a level's images, map and object tables, and task 11 swaps in the
 * role-screen images, with loadDone cleared at the start and set at the end. Each data file is
 * read whole into dataBuffer and walked by the private read helpers through the shared cursor
 * readPos, with seekSection placing the cursor before each table. The resulting tables land in
 * static fields that other classes read. The static initializer builds fixed tables such as clip
 * values, colour pairs, story indices and per-level data, and savePlayerRecord and
 * loadPlayerRecord share one byte order in the record store "info1".
 */
package act_02;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Most members are static and reach the canvas through the static canvas field, so the constructor
 * has to run before any of them. Implementing Runnable lets startTask hand the stored instance to
 * a new Thread.
 */
public final class GameLoader implements Runnable {
    /**
     * Background music player built by loadMusic; playMusic and stopMusic both act on this one
     * player, so loadMusic has to run before either of them.
     */
    private static Player bgmPlayer;
    /**
     * Set by the constructor and read by every image method, including the static ones such as
     * releaseProjectImages, loadGameOverImages and clearGmImages, which therefore depend on a
     * loader having been constructed.
     */
    private static GameCanvas canvas = null;
    /**
     * The Runnable that startTask gives to each new thread; it stays null until the constructor
     * has run.
     */
    private static GameLoader instance = null;
    /**
     * Cleared when a background task starts and set again when it finishes.
     */
    static boolean loadDone = false;
    /**
     * Chosen by startTask and read once by the switch in run. Value 2 loads a level and 11 loads
     * the role screen; any other value only clears and sets loadDone again.
     */
    private static int task = -1;
    /**
     * Per-level object tables filled by loadObjectData, one SpData section each, from here down to
     * mapLayerN. A field is null when the level has no entry in its section, so code reading these
     * tables sees null for absent objects.
     */
    static short[][] exitData;
    static int[] spawnPoints;
    static short[][] fighterData;
    static short[][][] mapLayerB;
    static short[][] leverData;
    static short[][] switchData;
    static short[][] damageZoneData;
    static short[][] gemBoxData;
    static short[][] gateData;
    static short[][] doorData;
    static short[][] barrierData;
    static short[][] platformData;
    static short[][] beltData;
    static short[][] beltCells;
    static short[][] crateData;
    static int[] slopeData;
    static short[][] mapLayerN;
    /**
     * Drawing tables filled by loadDrawData from DrawData. They are read without a level entry, so
     * once loaded they serve every level unchanged.
     */
    static short[][][] actorFrames;
    static short[][][] spriteFrames;
    static short[][][] spriteClips;
    static byte[][][] spriteSequences;
    static short[][] boundsSizes;
    static byte[][] boundsOffsets;
    static byte[][] attackBoxSets;
    static byte[][][] attackFrameBoxes;
    static byte[][][] attackRects;
    static byte[][] bodyOffsets;
    static byte[][] bodySizes;
    static short[][][] actionSequences;
    /**
     * Filled from OtherData section 0 by loadOtherData and null until that call.
     */
    static byte[][] cameraEvents = null;
    /**
     * Filled by loadStringData from the start of StringData, because stringListOffsets[3] is never
     * assigned and keeps 0.
     */
    static String[] instructionLines = null;
    /**
     * This built-in list is what exists before loadStringData runs; that call replaces it with the
     * list at offset 924 of StringData, or with null if loadStrings fails.
     */
    static String[] aboutLines = {"\u661f\u8fb0\u793a\u4f8b", "\u6e38\u620f\u5de5\u4f5c\u5ba4",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "4000000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "service@mail.example"};
    /**
     * Filled by loadPersonData from PersonData sections 0, 2, 3, 6 and 7; the other sections of
     * that file are not read.
     */
    static short[][][] scripts = null;
    static short[][][] personCells = null;
    static short[][][][] personShorts = null;
    static short[][] bossSpawns = null;
    static byte[][] personBytes = null;
    static byte[] eventDone;
    /**
     * True until the first level load creates the two 240x320 buffers and the shared other images;
     * run then clears it so later level loads reuse them.
     */
    boolean imagesPending = true;
    /**
     * One generator shared by every randomInt call.
     */
    private static Random random = new Random();
    /**
     * Eleven fixed tables built in the static initializer. Every table length is a multiple of
     * four, and cells not assigned there keep the default 0.
     */
    static short[][] actorClips;
    /**
     * Colour pairs used only to recolour background 1 for levels 20 to 23.
     */
    private static int[] sheetFromColors;
    private static int[] sheetToColors;
    /**
     * Rows of {level, act slot}, read only by the level load in run.
     */
    private static byte[][] levelActImages;
    static byte[] dropRolls;
    /**
     * Three identical rows of source colours. Each row pairs by index with the same row of
     * bossToColors, and run uses row 0 of both when it recolours act image 9.
     */
    private static int[][] bossFromColors;
    private static int[][] bossToColors;
    /**
     * Forty steps of 9 degrees: entry k is 64 times the cosine of k times 9 degrees, rounded, so
     * entry 0 is 64, entry 10 is 0 and entry 20 is -64. angleSector compares the squares of these
     * entries with 4096 times dx squared over (dx squared plus dy squared), which lines up because
     * 64 squared is 4096.
     */
    static final byte[] angleTable;
    /**
     * Twenty-nine rows, one per level number; only nine rows are filled and the rest stay null.
     */
    static final short[][] npcData;
    /**
     * Two rows, each starting with an act image slot followed by level-plus-one values. run loads
     * that slot when the current level plus one appears in the row after column 0.
     */
    private static byte[][] actImageLevels;
    /**
     * One background number per level 0 to 27. run loads "/res/" plus this value plus ".png" for
     * every level except 20 to 23.
     */
    private static byte[] levelTypeTable;
    /**
     * Eleven rows whose even positions hold ascending numbers and whose odd positions hold 1 or 0,
     * alternating within each row.
     */
    static final byte[][] storyScripts;
    static final String[] storyLines;
    /**
     * Starts at -1 and is written as the last byte of the save record.
     */
    static byte currentStage;
    static final String[] endingTexts;
    static final String[] introTexts;
    static final String[] speechTexts;
    static final String[] menuLabels;
    /**
     * Per-level table of 28 rows; only row 12 is filled, with four triples.
     */
    static final short[][][] swarmData;
    static final short[][][] bossTables;
    static final short[][] triggerZones;
    /**
     * Per-level table of 28 rows; filled rows hold entries of six or seven shorts, and levels
     * without traps stay null.
     */
    static final short[][][] trapData;
    /**
     * The four progress arrays are written and read in this order by the save methods. Their
     * lengths (12, 12, 11 and 5) are part of the 51-byte record, so changing a length changes the
     * layout, and records written with the old layout no longer line up.
     */
    static byte[] stageState;
    static byte[] storyRead;
    static byte[] stageFlags;
    static byte[] heroUnlocked;
    static final byte[] stageLevels;
    /**
     * Thirty-six rows with only rows 7, 11 and 19 filled; each filled row holds one entry of four
     * shorts.
     */
    static final short[][][] pickupData;
    /**
     * Eleven palette colours that recolorImage looks for in act image 0 and t22. Each row of
     * recolorPalettes gives the eleven replacements, matched by index.
     */
    private static int[] sourceColors;
    private static int[][] recolorPalettes;
    /**
     * Created on the first startLogoMusic call and kept, so later calls restart the same player
     * instead of building a new one.
     */
    private static Player logoPlayer;
    /**
     * Whole contents of the data file being parsed. It is set at the start of each load*Data
     * method, cleared at its end, and read only through readInt, readShort, readByte and
     * readUnsignedByte.
     */
    private byte[] dataBuffer;
    /**
     * Cursor into dataBuffer. Each read helper advances it by the bytes it consumes, and
     * seekSection moves it to a section start.
     */
    private int readPos;
    /**
     * Start offsets into StringData. loadStringData uses index 3, which stays 0, and index 4,
     * which is 924.
     */
    private static int[] stringListOffsets;

    static {
        // Each of the eleven slots gets its own array, filled cell by cell. The local table is
        // pointed at a fresh array before every slot, so no two slots share storage.
        actorClips = new short[11][];
        short[] table = new short[516];
        table[2] = 35;
        table[3] = 27;
        table[4] = 35;
        table[6] = 17;
        table[7] = 32;
        table[8] = 52;
        table[10] = 18;
        table[11] = 31;
        table[12] = 70;
        table[14] = 20;
        table[15] = 30;
        table[16] = 90;
        table[18] = 16;
        table[19] = 30;
        table[20] = 120;
        table[22] = 8;
        table[23] = 14;
        table[24] = 106;
        table[25] = 1;
        table[26] = 14;
        table[27] = 28;
        table[28] = 120;
        table[29] = 14;
        table[30] = 7;
        table[31] = 8;
        table[32] = 120;
        table[33] = 22;
        table[34] = 6;
        table[35] = 7;
        table[37] = 27;
        table[38] = 35;
        table[39] = 28;
        table[40] = 112;
        table[41] = 29;
        table[42] = 18;
        table[43] = 25;
        table[44] = 82;
        table[45] = 30;
        table[46] = 30;
        table[47] = 30;
        table[48] = 64;
        table[49] = 31;
        table[50] = 18;
        table[51] = 34;
        table[52] = 35;
        table[53] = 32;
        table[54] = 29;
        table[55] = 34;
        table[57] = 55;
        table[58] = 33;
        table[59] = 29;
        table[60] = 81;
        table[61] = 65;
        table[62] = 29;
        table[63] = 19;
        table[64] = 119;
        table[65] = 62;
        table[66] = 14;
        table[67] = 22;
        table[68] = 65;
        table[69] = 65;
        table[70] = 16;
        table[71] = 19;
        table[72] = 33;
        table[73] = 66;
        table[74] = 32;
        table[75] = 15;
        table[77] = 84;
        table[78] = 45;
        table[79] = 14;
        table[80] = 45;
        table[81] = 84;
        table[82] = 44;
        table[83] = 14;
        table[84] = 89;
        table[85] = 84;
        table[86] = 40;
        table[87] = 14;
        table[88] = 129;
        table[89] = 84;
        table[90] = 4;
        table[91] = 10;
        table[93] = 98;
        table[94] = 40;
        table[95] = 13;
        table[96] = 40;
        table[97] = 98;
        table[98] = 19;
        table[99] = 15;
        table[100] = 59;
        table[101] = 98;
        table[102] = 21;
        table[103] = 16;
        table[104] = 80;
        table[105] = 98;
        table[106] = 27;
        table[107] = 16;
        table[108] = 107;
        table[109] = 98;
        table[110] = 11;
        table[111] = 15;
        table[112] = 118;
        table[113] = 98;
        table[114] = 12;
        table[115] = 11;
        table[118] = 12;
        table[119] = 15;
        table[120] = 12;
        table[122] = 12;
        table[123] = 15;
        table[124] = 24;
        table[126] = 12;
        table[127] = 15;
        table[128] = 36;
        table[130] = 19;
        table[131] = 16;
        table[132] = 55;
        table[134] = 17;
        table[135] = 16;
        table[137] = 15;
        table[138] = 14;
        table[139] = 15;
        table[140] = 14;
        table[141] = 15;
        table[142] = 16;
        table[143] = 14;
        table[144] = 31;
        table[145] = 16;
        table[146] = 13;
        table[147] = 16;
        table[148] = 44;
        table[149] = 16;
        table[150] = 14;
        table[151] = 15;
        table[152] = 58;
        table[153] = 16;
        table[154] = 13;
        table[155] = 13;
        table[157] = 30;
        table[158] = 14;
        table[159] = 19;
        table[160] = 14;
        table[161] = 29;
        table[162] = 16;
        table[163] = 18;
        table[164] = 30;
        table[165] = 32;
        table[166] = 16;
        table[167] = 16;
        table[168] = 46;
        table[169] = 31;
        table[170] = 17;
        table[171] = 16;
        table[174] = 59;
        table[175] = 61;
        table[176] = 59;
        table[178] = 30;
        table[179] = 61;
        table[180] = 89;
        table[182] = 30;
        table[183] = 39;
        table[184] = 119;
        table[186] = 29;
        table[187] = 31;
        table[188] = 148;
        table[190] = 26;
        table[191] = 24;
        table[192] = 179;
        table[194] = 16;
        table[195] = 30;
        table[196] = 148;
        table[197] = 27;
        table[198] = 31;
        table[199] = 36;
        table[200] = 179;
        table[201] = 30;
        table[202] = 10;
        table[203] = 11;
        table[204] = 147;
        table[205] = 31;
        table[206] = 32;
        table[207] = 32;
        table[208] = 89;
        table[209] = 39;
        table[210] = 58;
        table[211] = 24;
        table[214] = 33;
        table[215] = 36;
        table[216] = 33;
        table[218] = 29;
        table[219] = 36;
        table[220] = 62;
        table[222] = 21;
        table[223] = 36;
        table[224] = 83;
        table[226] = 27;
        table[227] = 33;
        table[228] = 110;
        table[230] = 17;
        table[231] = 22;
        table[232] = 127;
        table[233] = 11;
        table[234] = 6;
        table[235] = 11;
        table[236] = 110;
        table[237] = 22;
        table[238] = 9;
        table[239] = 7;
        table[240] = 119;
        table[241] = 22;
        table[242] = 13;
        table[243] = 16;
        table[244] = 29;
        table[246] = 15;
        table[247] = 108;
        table[248] = 44;
        table[250] = 33;
        table[251] = 18;
        table[252] = 14;
        table[253] = 17;
        table[254] = 15;
        table[255] = 91;
        table[256] = 58;
        table[257] = 19;
        table[258] = 30;
        table[259] = 31;
        table[261] = 25;
        table[262] = 14;
        table[263] = 38;
        table[264] = 44;
        table[265] = 27;
        table[266] = 14;
        table[267] = 81;
        table[268] = 58;
        table[269] = 50;
        table[270] = 31;
        table[271] = 59;
        table[273] = 63;
        table[274] = 14;
        table[275] = 45;
        table[278] = 57;
        table[279] = 43;
        table[280] = 57;
        table[282] = 52;
        table[283] = 44;
        table[284] = 109;
        table[286] = 56;
        table[287] = 45;
        table[288] = 165;
        table[290] = 24;
        table[291] = 46;
        table[293] = 43;
        table[294] = 55;
        table[295] = 56;
        table[296] = 55;
        table[297] = 44;
        table[298] = 50;
        table[299] = 26;
        table[300] = 105;
        table[301] = 45;
        table[302] = 26;
        table[303] = 25;
        table[304] = 131;
        table[305] = 45;
        table[306] = 26;
        table[307] = 30;
        table[308] = 157;
        table[309] = 46;
        table[310] = 22;
        table[311] = 32;
        table[312] = 55;
        table[313] = 70;
        table[314] = 34;
        table[315] = 25;
        table[316] = 89;
        table[317] = 70;
        table[318] = 39;
        table[319] = 21;
        table[320] = 128;
        table[321] = 75;
        table[322] = 26;
        table[323] = 19;
        table[324] = 154;
        table[325] = 78;
        table[326] = 12;
        table[327] = 15;
        table[330] = 30;
        table[331] = 16;
        table[332] = 30;
        table[334] = 30;
        table[335] = 16;
        table[336] = 60;
        table[337] = 1;
        table[338] = 9;
        table[339] = 5;
        table[340] = 60;
        table[341] = 6;
        table[342] = 9;
        table[343] = 10;
        table[345] = 16;
        table[346] = 21;
        table[347] = 28;
        table[348] = 21;
        table[349] = 16;
        table[350] = 31;
        table[351] = 26;
        table[352] = 52;
        table[353] = 16;
        table[354] = 18;
        table[355] = 15;
        table[356] = 52;
        table[357] = 31;
        table[358] = 11;
        table[359] = 11;
        table[360] = 63;
        table[361] = 31;
        table[362] = 7;
        table[363] = 5;
        table[364] = 21;
        table[365] = 42;
        table[366] = 21;
        table[367] = 26;
        table[368] = 42;
        table[369] = 42;
        table[370] = 21;
        table[371] = 16;
        table[373] = 44;
        table[374] = 21;
        table[375] = 29;
        table[376] = 42;
        table[377] = 58;
        table[378] = 15;
        table[379] = 15;
        table[380] = 57;
        table[381] = 58;
        table[382] = 10;
        table[383] = 11;
        table[384] = 21;
        table[385] = 68;
        table[386] = 18;
        table[387] = 5;
        table[390] = 49;
        table[391] = 41;
        table[392] = 49;
        table[394] = 35;
        table[395] = 39;
        table[396] = 84;
        table[398] = 28;
        table[399] = 36;
        table[400] = 84;
        table[401] = 36;
        table[402] = 25;
        table[403] = 31;
        table[404] = 49;
        table[405] = 39;
        table[406] = 34;
        table[407] = 37;
        table[409] = 41;
        table[410] = 45;
        table[411] = 39;
        table[412] = 83;
        table[413] = 67;
        table[414] = 12;
        table[415] = 27;
        table[416] = 95;
        table[417] = 67;
        table[418] = 12;
        table[419] = 17;
        table[420] = 49;
        table[421] = 76;
        table[422] = 32;
        table[423] = 35;
        table[425] = 80;
        table[426] = 40;
        table[427] = 34;
        table[428] = 81;
        table[429] = 94;
        table[430] = 10;
        table[431] = 16;
        table[432] = 91;
        table[433] = 94;
        table[434] = 16;
        table[435] = 9;
        table[438] = 49;
        table[439] = 60;
        table[440] = 49;
        table[442] = 47;
        table[443] = 58;
        table[444] = 96;
        table[446] = 43;
        table[447] = 57;
        table[448] = 139;
        table[450] = 23;
        table[451] = 16;
        table[452] = 139;
        table[453] = 16;
        table[454] = 12;
        table[455] = 31;
        table[456] = 139;
        table[457] = 47;
        table[458] = 8;
        table[459] = 9;
        table[461] = 60;
        table[462] = 66;
        table[463] = 37;
        table[464] = 66;
        table[465] = 58;
        table[466] = 72;
        table[467] = 34;
        table[468] = 138;
        table[469] = 72;
        table[470] = 13;
        table[471] = 20;
        table[472] = 151;
        table[473] = 64;
        table[474] = 13;
        table[475] = 28;
        table[477] = 97;
        table[478] = 43;
        table[479] = 45;
        table[480] = 43;
        table[481] = 97;
        table[482] = 37;
        table[483] = 38;
        table[484] = 80;
        table[485] = 92;
        table[486] = 80;
        table[487] = 27;
        table[488] = 80;
        table[489] = 119;
        table[490] = 83;
        table[491] = 25;
        table[493] = 73;
        table[494] = 28;
        table[495] = 19;
        table[496] = 28;
        table[497] = 73;
        table[498] = 26;
        table[499] = 17;
        table[500] = 57;
        table[501] = 69;
        table[502] = 8;
        table[503] = 6;
        table[504] = 54;
        table[505] = 75;
        table[506] = 12;
        table[507] = 13;
        table[509] = 92;
        table[510] = 20;
        table[511] = 11;
        table[512] = 21;
        table[513] = 93;
        table[514] = 17;
        table[515] = 12;
        actorClips[0] = table;
        table = new short[116];
        table[2] = 39;
        table[3] = 38;
        table[4] = 39;
        table[6] = 36;
        table[7] = 38;
        table[8] = 75;
        table[10] = 37;
        table[11] = 38;
        table[12] = 112;
        table[14] = 33;
        table[15] = 33;
        table[16] = 145;
        table[18] = 33;
        table[19] = 33;
        table[20] = 178;
        table[22] = 33;
        table[23] = 33;
        table[24] = 211;
        table[26] = 33;
        table[27] = 33;
        table[29] = 38;
        table[30] = 39;
        table[31] = 39;
        table[32] = 39;
        table[33] = 38;
        table[34] = 45;
        table[35] = 38;
        table[36] = 84;
        table[37] = 38;
        table[38] = 36;
        table[39] = 38;
        table[40] = 120;
        table[41] = 33;
        table[42] = 28;
        table[43] = 45;
        table[44] = 148;
        table[45] = 33;
        table[46] = 39;
        table[47] = 44;
        table[48] = 187;
        table[49] = 33;
        table[50] = 51;
        table[51] = 44;
        table[52] = 1;
        table[53] = 77;
        table[54] = 47;
        table[55] = 46;
        table[56] = 48;
        table[57] = 77;
        table[58] = 29;
        table[59] = 45;
        table[60] = 77;
        table[61] = 77;
        table[62] = 35;
        table[63] = 46;
        table[64] = 112;
        table[65] = 78;
        table[66] = 45;
        table[67] = 39;
        table[68] = 157;
        table[69] = 77;
        table[70] = 51;
        table[71] = 38;
        table[72] = 208;
        table[73] = 77;
        table[74] = 30;
        table[75] = 60;
        table[77] = 123;
        table[78] = 41;
        table[79] = 39;
        table[80] = 41;
        table[81] = 123;
        table[82] = 39;
        table[83] = 32;
        table[84] = 80;
        table[85] = 123;
        table[86] = 35;
        table[87] = 34;
        table[88] = 115;
        table[89] = 117;
        table[90] = 28;
        table[91] = 19;
        table[92] = 143;
        table[93] = 117;
        table[94] = 33;
        table[95] = 17;
        table[96] = 115;
        table[97] = 136;
        table[98] = 33;
        table[99] = 17;
        table[100] = 149;
        table[101] = 135;
        table[102] = 37;
        table[103] = 16;
        table[104] = 115;
        table[105] = 153;
        table[106] = 22;
        table[107] = 8;
        table[108] = 127;
        table[109] = 153;
        table[110] = 24;
        table[111] = 8;
        table[112] = 188;
        table[113] = 138;
        table[114] = 34;
        table[115] = 22;
        actorClips[1] = table;
        table = new short[20];
        table[1] = 8;
        table[2] = 32;
        table[3] = 56;
        table[4] = 32;
        table[6] = 32;
        table[7] = 64;
        table[8] = 64;
        table[9] = 2;
        table[10] = 32;
        table[11] = 62;
        table[12] = 96;
        table[13] = 8;
        table[14] = 32;
        table[15] = 56;
        table[16] = 128;
        table[18] = 36;
        table[19] = 64;
        actorClips[2] = table;
        table = new short[128];
        table[2] = 36;
        table[3] = 14;
        table[4] = 36;
        table[5] = 1;
        table[6] = 27;
        table[7] = 13;
        table[8] = 63;
        table[9] = 1;
        table[10] = 31;
        table[11] = 13;
        table[12] = 94;
        table[13] = 1;
        table[14] = 30;
        table[15] = 13;
        table[16] = 124;
        table[17] = 1;
        table[18] = 12;
        table[19] = 13;
        table[21] = 14;
        table[22] = 32;
        table[23] = 32;
        table[24] = 32;
        table[25] = 21;
        table[26] = 26;
        table[27] = 26;
        table[28] = 59;
        table[29] = 14;
        table[30] = 43;
        table[31] = 26;
        table[32] = 102;
        table[33] = 14;
        table[34] = 34;
        table[35] = 26;
        table[37] = 51;
        table[38] = 24;
        table[39] = 27;
        table[40] = 25;
        table[41] = 47;
        table[42] = 34;
        table[43] = 33;
        table[44] = 59;
        table[45] = 40;
        table[46] = 40;
        table[47] = 13;
        table[48] = 60;
        table[49] = 53;
        table[50] = 40;
        table[51] = 27;
        table[52] = 100;
        table[53] = 40;
        table[54] = 37;
        table[55] = 14;
        table[56] = 100;
        table[57] = 54;
        table[58] = 37;
        table[59] = 14;
        table[60] = 100;
        table[61] = 68;
        table[62] = 37;
        table[63] = 14;
        table[65] = 80;
        table[66] = 48;
        table[67] = 25;
        table[68] = 48;
        table[69] = 80;
        table[70] = 44;
        table[71] = 23;
        table[72] = 92;
        table[73] = 82;
        table[74] = 39;
        table[75] = 22;
        table[77] = 105;
        table[78] = 30;
        table[79] = 14;
        table[80] = 48;
        table[81] = 103;
        table[82] = 43;
        table[83] = 21;
        table[84] = 91;
        table[85] = 104;
        table[86] = 33;
        table[87] = 20;
        table[88] = 124;
        table[89] = 104;
        table[90] = 7;
        table[91] = 13;
        table[93] = 129;
        table[94] = 41;
        table[95] = 34;
        table[96] = 41;
        table[97] = 131;
        table[98] = 40;
        table[99] = 32;
        table[100] = 83;
        table[101] = 124;
        table[102] = 48;
        table[103] = 31;
        table[105] = 163;
        table[106] = 41;
        table[107] = 20;
        table[108] = 38;
        table[109] = 163;
        table[110] = 43;
        table[111] = 19;
        table[112] = 84;
        table[113] = 156;
        table[114] = 19;
        table[115] = 26;
        table[116] = 103;
        table[117] = 155;
        table[118] = 21;
        table[119] = 26;
        table[120] = 124;
        table[121] = 155;
        table[122] = 16;
        table[123] = 26;
        table[124] = 30;
        table[125] = 106;
        table[126] = 13;
        table[127] = 13;
        actorClips[3] = table;
        table = new short[12];
        table[2] = 23;
        table[3] = 27;
        table[5] = 27;
        table[6] = 19;
        table[7] = 20;
        table[9] = 47;
        table[10] = 21;
        table[11] = 27;
        actorClips[4] = table;
        table = new short[104];
        table[2] = 32;
        table[3] = 22;
        table[4] = 32;
        table[6] = 20;
        table[7] = 22;
        table[8] = 52;
        table[10] = 26;
        table[11] = 16;
        table[12] = 78;
        table[14] = 4;
        table[15] = 5;
        table[16] = 78;
        table[17] = 5;
        table[18] = 4;
        table[19] = 10;
        table[20] = 52;
        table[21] = 16;
        table[22] = 15;
        table[23] = 6;
        table[24] = 67;
        table[25] = 16;
        table[26] = 9;
        table[27] = 5;
        table[29] = 22;
        table[30] = 25;
        table[31] = 15;
        table[32] = 25;
        table[33] = 22;
        table[34] = 23;
        table[35] = 15;
        table[36] = 48;
        table[37] = 22;
        table[38] = 31;
        table[39] = 11;
        table[40] = 48;
        table[41] = 33;
        table[42] = 10;
        table[43] = 4;
        table[45] = 37;
        table[46] = 31;
        table[47] = 19;
        table[48] = 31;
        table[49] = 37;
        table[50] = 15;
        table[51] = 19;
        table[52] = 46;
        table[53] = 37;
        table[54] = 15;
        table[55] = 5;
        table[56] = 46;
        table[57] = 42;
        table[58] = 15;
        table[59] = 5;
        table[60] = 46;
        table[61] = 47;
        table[62] = 5;
        table[63] = 7;
        table[64] = 61;
        table[65] = 33;
        table[66] = 21;
        table[67] = 23;
        table[69] = 56;
        table[70] = 29;
        table[71] = 26;
        table[72] = 29;
        table[73] = 56;
        table[74] = 8;
        table[75] = 9;
        table[76] = 37;
        table[77] = 58;
        table[78] = 18;
        table[79] = 7;
        table[80] = 55;
        table[81] = 59;
        table[82] = 7;
        table[83] = 6;
        table[84] = 63;
        table[85] = 56;
        table[86] = 19;
        table[87] = 9;
        table[88] = 29;
        table[89] = 65;
        table[90] = 28;
        table[91] = 17;
        table[92] = 58;
        table[93] = 66;
        table[94] = 6;
        table[95] = 8;
        table[96] = 64;
        table[97] = 66;
        table[98] = 18;
        table[99] = 8;
        table[100] = 57;
        table[101] = 74;
        table[102] = 25;
        table[103] = 8;
        actorClips[5] = table;
        table = new short[32];
        table[2] = 40;
        table[3] = 30;
        table[4] = 40;
        table[6] = 26;
        table[7] = 31;
        table[8] = 66;
        table[10] = 17;
        table[11] = 28;
        table[13] = 30;
        table[14] = 31;
        table[15] = 31;
        table[16] = 31;
        table[17] = 31;
        table[18] = 30;
        table[19] = 22;
        table[20] = 61;
        table[21] = 31;
        table[22] = 18;
        table[23] = 13;
        table[24] = 61;
        table[25] = 45;
        table[26] = 17;
        table[27] = 15;
        table[28] = 31;
        table[29] = 53;
        table[30] = 13;
        table[31] = 12;
        actorClips[6] = table;
        table = new short[28];
        table[2] = 26;
        table[3] = 14;
        table[5] = 14;
        table[6] = 25;
        table[7] = 14;
        table[8] = 26;
        table[10] = 22;
        table[11] = 25;
        table[12] = 48;
        table[14] = 23;
        table[15] = 25;
        table[16] = 71;
        table[18] = 25;
        table[19] = 23;
        table[20] = 96;
        table[22] = 10;
        table[23] = 20;
        table[24] = 106;
        table[26] = 10;
        table[27] = 20;
        actorClips[7] = table;
        table = new short[208];
        table[2] = 83;
        table[3] = 25;
        table[4] = 83;
        table[6] = 82;
        table[7] = 34;
        table[9] = 25;
        table[10] = 83;
        table[11] = 35;
        table[12] = 83;
        table[13] = 34;
        table[14] = 43;
        table[15] = 51;
        table[16] = 126;
        table[17] = 34;
        table[18] = 38;
        table[19] = 28;
        table[21] = 60;
        table[22] = 83;
        table[23] = 25;
        table[24] = 126;
        table[25] = 64;
        table[26] = 6;
        table[27] = 10;
        table[28] = 133;
        table[29] = 66;
        table[30] = 5;
        table[31] = 6;
        table[32] = 138;
        table[33] = 62;
        table[34] = 26;
        table[35] = 34;
        table[36] = 127;
        table[37] = 76;
        table[38] = 10;
        table[39] = 10;
        table[41] = 85;
        table[42] = 37;
        table[43] = 42;
        table[44] = 37;
        table[45] = 85;
        table[46] = 47;
        table[47] = 31;
        table[48] = 84;
        table[49] = 85;
        table[50] = 24;
        table[51] = 31;
        table[52] = 108;
        table[53] = 86;
        table[54] = 28;
        table[55] = 30;
        table[56] = 136;
        table[57] = 97;
        table[58] = 15;
        table[59] = 18;
        table[60] = 151;
        table[61] = 97;
        table[62] = 11;
        table[63] = 18;
        table[65] = 127;
        table[66] = 35;
        table[67] = 28;
        table[68] = 37;
        table[69] = 116;
        table[70] = 55;
        table[71] = 27;
        table[72] = 92;
        table[73] = 116;
        table[74] = 29;
        table[75] = 27;
        table[76] = 121;
        table[77] = 116;
        table[78] = 21;
        table[79] = 16;
        table[80] = 142;
        table[81] = 116;
        table[82] = 12;
        table[83] = 16;
        table[84] = 154;
        table[85] = 115;
        table[86] = 11;
        table[87] = 15;
        table[89] = 155;
        table[90] = 25;
        table[91] = 11;
        table[92] = 29;
        table[93] = 155;
        table[94] = 6;
        table[95] = 10;
        table[96] = 35;
        table[97] = 143;
        table[98] = 28;
        table[99] = 29;
        table[100] = 63;
        table[101] = 143;
        table[102] = 24;
        table[103] = 29;
        table[104] = 87;
        table[105] = 143;
        table[106] = 15;
        table[107] = 20;
        table[108] = 102;
        table[109] = 143;
        table[110] = 15;
        table[111] = 20;
        table[112] = 117;
        table[113] = 143;
        table[114] = 9;
        table[115] = 20;
        table[116] = 126;
        table[117] = 143;
        table[118] = 17;
        table[119] = 20;
        table[120] = 121;
        table[121] = 132;
        table[122] = 19;
        table[123] = 11;
        table[124] = 141;
        table[125] = 132;
        table[126] = 10;
        table[127] = 11;
        table[128] = 154;
        table[129] = 130;
        table[130] = 11;
        table[131] = 14;
        table[132] = 144;
        table[133] = 144;
        table[134] = 19;
        table[135] = 15;
        table[137] = 166;
        table[138] = 25;
        table[139] = 16;
        table[140] = 25;
        table[141] = 166;
        table[142] = 7;
        table[143] = 7;
        table[144] = 87;
        table[145] = 163;
        table[146] = 14;
        table[147] = 14;
        table[148] = 101;
        table[149] = 163;
        table[150] = 14;
        table[151] = 14;
        table[152] = 115;
        table[153] = 163;
        table[154] = 14;
        table[155] = 14;
        table[156] = 129;
        table[157] = 163;
        table[158] = 11;
        table[159] = 9;
        table[160] = 130;
        table[161] = 173;
        table[162] = 8;
        table[163] = 5;
        table[164] = 144;
        table[165] = 160;
        table[166] = 5;
        table[167] = 5;
        table[168] = 140;
        table[169] = 165;
        table[170] = 10;
        table[171] = 10;
        table[172] = 150;
        table[173] = 159;
        table[174] = 15;
        table[175] = 15;
        table[177] = 182;
        table[178] = 22;
        table[179] = 12;
        table[180] = 25;
        table[181] = 173;
        table[182] = 22;
        table[183] = 21;
        table[184] = 47;
        table[185] = 173;
        table[186] = 21;
        table[187] = 21;
        table[188] = 68;
        table[189] = 173;
        table[190] = 18;
        table[191] = 21;
        table[192] = 86;
        table[193] = 178;
        table[194] = 10;
        table[195] = 16;
        table[196] = 96;
        table[197] = 178;
        table[198] = 17;
        table[199] = 16;
        table[200] = 114;
        table[201] = 178;
        table[202] = 24;
        table[203] = 16;
        table[204] = 139;
        table[205] = 175;
        table[206] = 26;
        table[207] = 19;
        actorClips[8] = table;
        table = new short[152];
        table[2] = 28;
        table[3] = 36;
        table[4] = 28;
        table[6] = 28;
        table[7] = 36;
        table[8] = 56;
        table[10] = 49;
        table[11] = 35;
        table[12] = 105;
        table[14] = 17;
        table[15] = 35;
        table[16] = 122;
        table[18] = 16;
        table[19] = 35;
        table[20] = 138;
        table[22] = 43;
        table[23] = 18;
        table[25] = 36;
        table[26] = 28;
        table[27] = 35;
        table[28] = 28;
        table[29] = 36;
        table[30] = 49;
        table[31] = 36;
        table[32] = 77;
        table[33] = 35;
        table[34] = 39;
        table[35] = 33;
        table[36] = 116;
        table[37] = 35;
        table[38] = 11;
        table[39] = 33;
        table[40] = 128;
        table[41] = 35;
        table[42] = 10;
        table[43] = 32;
        table[44] = 139;
        table[45] = 32;
        table[46] = 32;
        table[47] = 18;
        table[48] = 172;
        table[49] = 33;
        table[50] = 8;
        table[51] = 17;
        table[52] = 138;
        table[53] = 50;
        table[54] = 22;
        table[55] = 17;
        table[56] = 160;
        table[57] = 51;
        table[58] = 21;
        table[59] = 8;
        table[60] = 161;
        table[61] = 60;
        table[62] = 18;
        table[63] = 8;
        table[65] = 72;
        table[66] = 24;
        table[67] = 17;
        table[68] = 24;
        table[69] = 72;
        table[70] = 23;
        table[71] = 17;
        table[72] = 48;
        table[73] = 72;
        table[74] = 27;
        table[75] = 17;
        table[76] = 78;
        table[77] = 68;
        table[78] = 32;
        table[79] = 9;
        table[80] = 75;
        table[81] = 77;
        table[82] = 31;
        table[83] = 12;
        table[84] = 112;
        table[85] = 68;
        table[86] = 32;
        table[87] = 8;
        table[88] = 112;
        table[89] = 77;
        table[90] = 35;
        table[91] = 11;
        table[92] = 149;
        table[93] = 69;
        table[94] = 9;
        table[95] = 16;
        table[96] = 163;
        table[97] = 73;
        table[98] = 10;
        table[99] = 9;
        table[100] = 139;
        table[101] = 18;
        table[102] = 42;
        table[103] = 14;
        table[106] = 54;
        table[107] = 37;
        table[108] = 54;
        table[110] = 41;
        table[111] = 38;
        table[112] = 95;
        table[114] = 27;
        table[115] = 27;
        table[116] = 122;
        table[118] = 24;
        table[119] = 29;
        table[120] = 96;
        table[121] = 27;
        table[122] = 14;
        table[123] = 10;
        table[124] = 113;
        table[125] = 30;
        table[126] = 30;
        table[127] = 8;
        table[129] = 37;
        table[130] = 52;
        table[131] = 34;
        table[132] = 52;
        table[133] = 39;
        table[134] = 35;
        table[135] = 31;
        table[136] = 88;
        table[137] = 52;
        table[138] = 14;
        table[139] = 17;
        table[140] = 106;
        table[141] = 56;
        table[142] = 13;
        table[143] = 13;
        table[144] = 125;
        table[145] = 52;
        table[146] = 17;
        table[147] = 17;
        table[148] = 88;
        table[149] = 40;
        table[150] = 40;
        table[151] = 10;
        actorClips[9] = table;
        // From index 56 to the end this table repeats actorClips[8]: actorClips[10][56 + i] equals
        // actorClips[8][i], and 264 minus 56 is exactly the 208 cells of that table. Only the
        // first 56 cells are its own.
        table = new short[264];
        table[2] = 88;
        table[3] = 57;
        table[4] = 88;
        table[6] = 75;
        table[7] = 55;
        table[9] = 57;
        table[10] = 88;
        table[11] = 57;
        table[12] = 88;
        table[13] = 55;
        table[14] = 53;
        table[15] = 59;
        table[17] = 114;
        table[18] = 51;
        table[19] = 61;
        table[20] = 51;
        table[21] = 114;
        table[22] = 53;
        table[23] = 61;
        table[24] = 104;
        table[25] = 114;
        table[26] = 53;
        table[27] = 61;
        table[30] = 47;
        table[31] = 16;
        table[32] = 47;
        table[34] = 47;
        table[35] = 16;
        table[37] = 16;
        table[38] = 35;
        table[39] = 44;
        table[40] = 35;
        table[41] = 16;
        table[42] = 35;
        table[43] = 44;
        table[44] = 70;
        table[45] = 16;
        table[46] = 16;
        table[47] = 16;
        table[48] = 70;
        table[49] = 32;
        table[50] = 16;
        table[51] = 16;
        table[52] = 70;
        table[53] = 48;
        table[54] = 16;
        table[55] = 16;
        table[58] = 83;
        table[59] = 25;
        table[60] = 83;
        table[62] = 82;
        table[63] = 34;
        table[65] = 25;
        table[66] = 83;
        table[67] = 35;
        table[68] = 83;
        table[69] = 34;
        table[70] = 43;
        table[71] = 51;
        table[72] = 126;
        table[73] = 34;
        table[74] = 38;
        table[75] = 28;
        table[77] = 60;
        table[78] = 83;
        table[79] = 25;
        table[80] = 126;
        table[81] = 64;
        table[82] = 6;
        table[83] = 10;
        table[84] = 133;
        table[85] = 66;
        table[86] = 5;
        table[87] = 6;
        table[88] = 138;
        table[89] = 62;
        table[90] = 26;
        table[91] = 34;
        table[92] = 127;
        table[93] = 76;
        table[94] = 10;
        table[95] = 10;
        table[97] = 85;
        table[98] = 37;
        table[99] = 42;
        table[100] = 37;
        table[101] = 85;
        table[102] = 47;
        table[103] = 31;
        table[104] = 84;
        table[105] = 85;
        table[106] = 24;
        table[107] = 31;
        table[108] = 108;
        table[109] = 86;
        table[110] = 28;
        table[111] = 30;
        table[112] = 136;
        table[113] = 97;
        table[114] = 15;
        table[115] = 18;
        table[116] = 151;
        table[117] = 97;
        table[118] = 11;
        table[119] = 18;
        table[121] = 127;
        table[122] = 35;
        table[123] = 28;
        table[124] = 37;
        table[125] = 116;
        table[126] = 55;
        table[127] = 27;
        table[128] = 92;
        table[129] = 116;
        table[130] = 29;
        table[131] = 27;
        table[132] = 121;
        table[133] = 116;
        table[134] = 21;
        table[135] = 16;
        table[136] = 142;
        table[137] = 116;
        table[138] = 12;
        table[139] = 16;
        table[140] = 154;
        table[141] = 115;
        table[142] = 11;
        table[143] = 15;
        table[145] = 155;
        table[146] = 25;
        table[147] = 11;
        table[148] = 29;
        table[149] = 155;
        table[150] = 6;
        table[151] = 10;
        table[152] = 35;
        table[153] = 143;
        table[154] = 28;
        table[155] = 29;
        table[156] = 63;
        table[157] = 143;
        table[158] = 24;
        table[159] = 29;
        table[160] = 87;
        table[161] = 143;
        table[162] = 15;
        table[163] = 20;
        table[164] = 102;
        table[165] = 143;
        table[166] = 15;
        table[167] = 20;
        table[168] = 117;
        table[169] = 143;
        table[170] = 9;
        table[171] = 20;
        table[172] = 126;
        table[173] = 143;
        table[174] = 17;
        table[175] = 20;
        table[176] = 121;
        table[177] = 132;
        table[178] = 19;
        table[179] = 11;
        table[180] = 141;
        table[181] = 132;
        table[182] = 10;
        table[183] = 11;
        table[184] = 154;
        table[185] = 130;
        table[186] = 11;
        table[187] = 14;
        table[188] = 144;
        table[189] = 144;
        table[190] = 19;
        table[191] = 15;
        table[193] = 166;
        table[194] = 25;
        table[195] = 16;
        table[196] = 25;
        table[197] = 166;
        table[198] = 7;
        table[199] = 7;
        table[200] = 87;
        table[201] = 163;
        table[202] = 14;
        table[203] = 14;
        table[204] = 101;
        table[205] = 163;
        table[206] = 14;
        table[207] = 14;
        table[208] = 115;
        table[209] = 163;
        table[210] = 14;
        table[211] = 14;
        table[212] = 129;
        table[213] = 163;
        table[214] = 11;
        table[215] = 9;
        table[216] = 130;
        table[217] = 173;
        table[218] = 8;
        table[219] = 5;
        table[220] = 144;
        table[221] = 160;
        table[222] = 5;
        table[223] = 5;
        table[224] = 140;
        table[225] = 165;
        table[226] = 10;
        table[227] = 10;
        table[228] = 150;
        table[229] = 159;
        table[230] = 15;
        table[231] = 15;
        table[233] = 182;
        table[234] = 22;
        table[235] = 12;
        table[236] = 25;
        table[237] = 173;
        table[238] = 22;
        table[239] = 21;
        table[240] = 47;
        table[241] = 173;
        table[242] = 21;
        table[243] = 21;
        table[244] = 68;
        table[245] = 173;
        table[246] = 18;
        table[247] = 21;
        table[248] = 86;
        table[249] = 178;
        table[250] = 10;
        table[251] = 16;
        table[252] = 96;
        table[253] = 178;
        table[254] = 17;
        table[255] = 16;
        table[256] = 114;
        table[257] = 178;
        table[258] = 24;
        table[259] = 16;
        table[260] = 139;
        table[261] = 175;
        table[262] = 26;
        table[263] = 19;
        actorClips[10] = table;
        // sheetFromColors and sheetToColors are paired by index: the palette colour from[i] becomes
        // to[i] when the level image is recoloured. Both must keep the same length.
        sheetFromColors = new int[]{11906345, 9733144, 8086288, 5915144, 4333824, 3758625, 5932098, 2175232, 16777158,
                14605890, 8107363, 11921317, 2171177, 2697521, 3750210, 3223865, 1583393, 7570580, 2701617, 3228217,
                2175273, 27466, 4344402, 4346442, 5925731, 1069650, 3223832, 4342288, 4329546, 7012459, 15716005,
                8671834, 10842995, 13016204, 6500674, 4329521, 38143, 5399428, 7046317, 10270166, 8069425, 10828114,
                14045828, 7026993, 16751814, 4340050, 6509171, 11902158, 8680348, 14075623};
        sheetToColors = new int[]{11882281, 9711896, 8068112, 5901064, 4325387, 5920033, 8684098, 3219456, 16767430,
                14579266, 11646307, 14804901, 2172457, 2698801, 3751746, 3225145, 1714456, 7574670, 2898217, 3424817,
                2371873, 27395, 4346447, 4543042, 6056794, 1069606, 3219480, 4333840, 1773642, 2359403, 15705517,
                8671867, 10843028, 13012131, 6500674, 3280962, 65471, 5407875, 7056810, 10278608, 8069485, 10828186,
                13587158, 7024976, 16162047, 3752274, 5396339, 10265806, 7568796, 13028583};
        // Each pair is {level, act image slot}: when the loading level equals the first byte,
        // that act image and act image 8 are loaded.
        levelActImages = new byte[5][];
        // Three rows name level 15, so a level 15 load fills act slots 0, 12 and 16. Because one
        // of them is slot 0, it also recolours slot 18.
        levelActImages[0] = new byte[]{15, 0};
        levelActImages[1] = new byte[]{3, 9};
        levelActImages[2] = new byte[]{23, 7};
        levelActImages[3] = new byte[]{15, 12};
        levelActImages[4] = new byte[]{15, 16};
        dropRolls = new byte[]{-1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, -1};
        // Paired with bossToColors row by row for recolorImage; run uses only row 0 of each.
        bossFromColors = new int[][]{{13382400, 13408512, 16763904}, {13382400, 13408512, 16763904},
                {13382400, 13408512, 16763904}};
        // Each row holds the three replacement colours for the matching bossFromColors row.
        bossToColors = new int[][]{{6250335, 8816262, 13421772}, {10040268, 13395711, 13421823},
                {6710784, 10066176, 13434624}};
        angleTable = new byte[]{64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61,
                -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
        npcData = new short[29][];
        npcData[0] = new short[]{1120, 160, 0, 1};
        npcData[2] = new short[]{227, 560, 2, 0};
        npcData[4] = new short[]{784, 272, 3, 0};
        npcData[5] = new short[]{192, 96, 3, 0};
        npcData[10] = new short[]{960, 288, 0, 1};
        npcData[13] = new short[]{720, 112, 1, 0};
        npcData[16] = new short[]{784, 288, 2, 1};
        npcData[22] = new short[]{800, 272, 3, 1};
        npcData[25] = new short[]{176, 96, 1, 1};
        // Worked case: loading level 0 looks for 1. Row 0 contains it, so act slot 1 is loaded
        // from file, and row 1 contains it too, so slot 9 is recoloured. Level 7 looks for 8,
        // which neither row holds, so neither slot is touched.
        actImageLevels = new byte[][]{{1, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 20, 21, 22, 23, 25,
                26, 27, 28}, {9, 1, 11, 6, 5, 10, 15, 17, 18, 20, 26, 27, 22, 23}};
        // Example: level 9 reads entry 2 and loads "/res/2.png". Entries for levels 20 to 23
        // exist, but run takes the recoloured path for those levels instead.
        levelTypeTable = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2,
                2};
        storyScripts = new byte[11][];
        storyScripts[0] = new byte[]{0, 1, 1, 0, 2, 1, 3, 0, 4, 1, 5, 0};
        storyScripts[1] = new byte[]{6, 0, 7, 1, 8, 0, 9, 1};
        storyScripts[2] = new byte[]{10, 1, 11, 0, 12, 1, 13, 0, 14, 1};
        storyScripts[3] = new byte[]{18, 1, 19, 0, 20, 1, 21, 0, 22, 1, 23, 0};
        storyScripts[4] = new byte[]{24, 1, 25, 0, 26, 1, 27, 0, 28, 1, 29, 0, 30, 1, 31, 0};
        storyScripts[5] = new byte[]{37, 1, 38, 0, 39, 1};
        storyScripts[6] = new byte[]{42, 1, 43, 0, 44, 1, 45, 0, 46, 1};
        storyScripts[7] = new byte[]{47, 1, 48, 0, 49, 1};
        storyScripts[8] = new byte[]{50, 1, 51, 0, 52, 1, 53, 0};
        storyScripts[9] = new byte[]{54, 1, 55, 0, 56, 1, 57, 0, 58, 1};
        storyScripts[10] = new byte[]{59, 1, 60, 0, 61, 1};
        storyLines = new String[]{"\u91cc\u6602\uff0c\u4f60\u53ef\u7b97\u6765\u4e86\uff0c\u6211\u4ee5\u4e3a\u4f60\u8fd9\u4e2a\u6c34\u661f\u5b88\u62a4\u8005\u4e5f\u51fa\u4e8b\u4e86\u5462\u3002",
                "\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\u60c5\uff1f\u5176\u4ed6\u884c\u661f\u7684\u5b88\u62a4\u8005\u5728\u54ea\u91cc\uff1f",
                "\u4ed6\u4eec\u53ef\u80fd\u4e0d\u4f1a\u6765\u4e86\u2026\u2026",
                "\u600e\u4e48\u53ef\u80fd\uff0c\u5f53\u5e74\u60a8\u628a\u6211\u4eec\u4ece\u6b7b\u4ea1\u8fb9\u7f18\u6551\u56de\u5e76\u6539\u9020\u6210\u5f3a\u5927\u7684\u5b88\u62a4\u8005\uff0c\u6211\u4eec\u600e\u4e48\u53ef\u80fd\u505a\u51fa\u80cc\u53db\u60a8\u7684\u4e8b\u60c5\u3002",
                "\u6211\u5f53\u7136\u76f8\u4fe1\u4f60\u4eec\uff0c\u6211\u7684\u610f\u601d\u662f\u4ed6\u4eec\u53ef\u80fd\u51fa\u4e8b\u4e86\u3002\u4f60\u8d1f\u8d23\u5b88\u62a4\u7684\u6c34\u661f\u79bb\u6211\u6700\u8fdc\uff0c\u4f60\u90fd\u5df2\u7ecf\u6765\u4e86\uff0c\u4ed6\u4eec\u5982\u679c\u6ca1\u6709\u51fa\u4e8b\uff0c\u65e9\u5c31\u5e94\u8be5\u5230\u4e86\u3002",
                "\u522b\u62c5\u5fc3\uff0c\u91d1\u661f\u79bb\u8fd9\u91cc\u6700\u8fd1\uff0c\u6211\u53bb\u90a3\u91cc\u770b\u770b\u51fa\u4e86\u4ec0\u4e48\u4e8b\u60c5\u3002",
                "\u535a\u58eb\uff0c\u6211\u56de\u6765\u4e86\u3002",
                "\u91d1\u661f\u90a3\u91cc\u51fa\u4e86\u4ec0\u4e48\u4e8b\u60c5\uff1f",
                "\u4e0d\u77e5\u9053\uff0c\u91d1\u661f\u5b88\u62a4\u8005\u4e0d\u5728\u4ed6\u6240\u8d1f\u8d23\u7684\u52a8\u529b\u63a7\u5236\u5ba4\u91cc\u3002",
                "\u91d1\u661f\u5b88\u62a4\u8005\u4e0d\u4f1a\u65e0\u7f18\u65e0\u6545\u79bb\u5f00\u81ea\u5df1\u7684\u5c97\u4f4d\uff0c\u4e00\u5b9a\u51fa\u4e86\u4ec0\u4e48\u5927\u4e8b\u3002\u4f46\u662f\u4f60\u5148\u4e0d\u8981\u7ba1\u91d1\u661f\u4e86\uff0c\u6728\u661f\u7684\u673a\u68b0\u8b66\u536b\u4e0d\u77e5\u53d7\u5230\u4ec0\u4e48\u5f71\u54cd\uff0c\u5168\u90e8\u8fdb\u5165\u4e86\u72c2\u66b4\u72b6\u6001\uff0c\u4e3a\u4e86\u786e\u4fdd\u5de5\u4f5c\u4eba\u5458\u7684\u5b89\u5168\uff0c\u4f60\u9700\u8981\u53bb\u9500\u6bc1\u8fd9\u6279\u72c2\u66b4\u7684\u673a\u68b0\u8b66\u536b\u3002",
                "\u91cc\u6602\uff0c\u6211\u6536\u5230\u91d1\u661f\u5b88\u62a4\u8005\u53d1\u51fa\u7684\u4fe1\u53f7\u4e86\u3002",
                "\u771f\u7684\u5417\uff1f\u4ed6\u5728\u4ec0\u4e48\u5730\u65b9\uff1f",
                "\u5177\u4f53\u4f4d\u7f6e\u4e0d\u592a\u6e05\u695a\uff0c\u53ea\u80fd\u786e\u5b9a\u662f\u5728\u706b\u661f\u7684\u67d0\u5904\u3002",
                "\u91d1\u661f\u5b88\u62a4\u8005\u4e3a\u4ec0\u4e48\u8981\u53bb\u706b\u661f\u2026\u2026\u4e8b\u60c5\u4f3c\u4e4e\u5f88\u4e0d\u5bfb\u5e38\u2026\u2026\u4f60\u80fd\u628a\u6211\u9001\u5230\u53d1\u51fa\u4fe1\u53f7\u7684\u5730\u65b9\u5417\uff1f",
                "\u6211\u65e0\u6cd5\u628a\u4f60\u4f20\u9001\u5230\u4fe1\u53f7\u53d1\u51fa\u7684\u5177\u4f53\u4f4d\u7f6e\uff0c\u53ea\u80fd\u9760\u4f60\u81ea\u5df1\u4ed4\u7ec6\u5bfb\u627e\u4e86\u3002",
                "\u91d1\u661f\u5b88\u62a4\u8005\uff01",
                "\u91cc\u6602\u2026\u2026\u4f60\u662f\u6765\u6551\u6211\u7684\u5417\uff1f",
                "\u4e00\u5207\u90fd\u7b49\u56de\u5230\u8428\u6069\u535a\u58eb\u7684\u57fa\u5730\u518d\u8bf4\u5427\u3002",
                "\u539f\u6765\u5982\u6b64\uff0c\u91d1\u661f\u5b88\u62a4\u8005\u53d1\u89c9\u5f02\u5e38\u60c5\u51b5\u540e\u53bb\u901a\u77e5\u79bb\u4ed6\u6700\u8fd1\u7684\u706b\u661f\u5b88\u62a4\u8005\uff0c\u6ca1\u60f3\u5230\u5374\u4e2d\u4e86\u57cb\u4f0f\u2026\u2026\u53ef\u662f\u706b\u661f\u5b88\u62a4\u8005\u8eb2\u5728\u54ea\u91cc\u5462\uff1f",
                "\u7528\u536b\u661f\u76d1\u63a7\u4e5f\u65e0\u6cd5\u627e\u5230\u5417\uff1f",
                "\u521a\u624d\u4ece\u571f\u661f\u53d1\u51fa\u4e00\u79cd\u5e72\u6270\u6ce2\u963b\u6321\u4e86\u6211\u7684\u76d1\u63a7\u4eea\uff0c\u6211\u73b0\u5728\u65e0\u6cd5\u770b\u5230\u4efb\u4f55\u4f4d\u7f6e\u7684\u60c5\u51b5\uff0c\u4e00\u5b9a\u6709\u67d0\u79cd\u4eea\u5668\u5728\u53d1\u51fa\u8fd9\u79cd\u5e72\u6270\u6ce2\u3002",
                "\u4f20\u9001\u529f\u80fd\u8fd8\u80fd\u7528\u5417\uff1f",
                "\u53ef\u4ee5\u7684\uff0c\u53ef\u662f\u5728\u5145\u6ee1\u672a\u77e5\u56e0\u7d20\u7684\u60c5\u51b5\u4e0b\u8d38\u7136\u524d\u5f80\u571f\u661f\u5b9e\u5728\u592a\u5371\u9669\u4e86\u3002",
                "\u6ca1\u5173\u7cfb\u7684\uff0c\u5982\u679c\u6211\u4eec\u6ca1\u6709\u76d1\u63a7\u4eea\u7684\u8bdd\u5c31\u66f4\u52a0\u88ab\u52a8\u4e86\uff0c\u8ba9\u6211\u53bb\u6bc1\u6389\u8fd9\u4e9b\u4eea\u5668\u3002",
                "\u73b0\u5728\u6709\u4e24\u4e2a\u6d88\u606f\uff0c\u4e00\u4e2a\u597d\u6d88\u606f\u548c\u4e00\u4e2a\u574f\u6d88\u606f\u3002\u4f60\u60f3\u5148\u542c\u54ea\u4e00\u4e2a\uff1f",
                "\u5f53\u7136\u662f\u597d\u6d88\u606f\u3002",
                "\u597d\u6d88\u606f\u662f\u536b\u661f\u76d1\u63a7\u5df2\u7ecf\u6062\u590d\u6b63\u5e38\u4e86\u3002",
                "\u8fd9\u662f\u7406\u6240\u5f53\u7136\u7684\u5427\uff0c\u574f\u6d88\u606f\u662f\u4ec0\u4e48\uff1f",
                "\u6211\u901a\u8fc7\u536b\u661f\u76d1\u63a7\u770b\u5230\u4e86\u5929\u738b\u661f\u5b88\u62a4\u8005\u6b63\u5728\u7834\u574f\u91d1\u661f\u3002",
                "\u4ec0\u4e48\uff1f\uff01\u5929\u738b\u661f\u5b88\u62a4\u8005\u4e3a\u4ec0\u4e48\u8981\u90a3\u4e48\u505a\uff1f",
                "\u4e0d\u77e5\u9053\u2026\u2026",
                "\u628a\u6211\u4f20\u8fc7\u53bb\uff0c\u6211\u8981\u5411\u4ed6\u95ee\u4e2a\u660e\u767d\u3002",
                "\u5929\u738b\u661f\u5b88\u62a4\u8005\uff0c\u4f60\u4ece\u90a3\u4e48\u9065\u8fdc\u7684\u5730\u65b9\u8fc7\u6765\u5c31\u662f\u4e3a\u4e86\u7834\u574f\u91d1\u661f\u5417\uff1f",
                "\u539f\u6765\u4f60\u5728\u8fd9\u91cc\uff0c\u6211\u542c\u8bf4\u4f60\u5728\u91d1\u661f\u51fa\u73b0\u8fc7\uff0c\u4fbf\u5927\u8001\u8fdc\u8d76\u5230\u8fd9\u91cc\uff0c\u6ca1\u60f3\u5230\u4f60\u5df2\u7ecf\u79bb\u5f00\u4e86\uff0c\u4f46\u662f\u6211\u4e0d\u60f3\u767d\u6765\u4e00\u8d9f\uff0c\u53ea\u597d\u62ff\u8fd9\u91cc\u51fa\u6c14\u4e86\u3002",
                "\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff1f\u4e3a\u4ec0\u4e48\u4f60\u8981\u8fd9\u4e48\u505a\uff1f",
                "\u53ea\u8981\u6d88\u706d\u4f60\u4eec\u91d1\u3001\u6728\u3001\u6c34\u3001\u706b\u3001\u571f\u4e94\u4e2a\u5b88\u62a4\u8005\uff0c\u6574\u4e2a\u5b87\u5b99\u5c31\u4f1a\u638c\u63e1\u5728\u6211\u7684\u624b\u91cc\u3002\u522b\u5fd8\u8bb0\uff0c\u6211\u53ef\u4e0d\u662f\u8428\u6069\u535a\u58eb\u6539\u9020\u7684\u3002",
                "\u53ef\u6076\uff0c\u4f60\u8fd9\u4e2a\u5c45\u5fc3\u53f5\u6d4b\u7684\u5bb6\u4f19\uff0c\u6709\u672c\u4e8b\u5c31\u6765\u6253\u5012\u6211\uff01",
                "\u5929\u738b\u661f\u5b88\u62a4\u8005\u7684\u786e\u505a\u8fc7\u4e00\u4e9b\u8fc7\u5206\u7684\u4e8b\u60c5\uff0c\u4f46\u7edf\u6cbb\u5b87\u5b99\u8fd9\u79cd\u76ee\u6807\u4e0d\u50cf\u662f\u4ece\u4ed6\u53e3\u4e2d\u8bf4\u51fa\u7684\u8bdd\uff0c\u90a3\u5bb6\u4f19\u4e00\u5b9a\u53d7\u4eba\u6002\u607f\u3002",
                "\u96be\u9053\u8bf4\u8fd8\u6709\u4e00\u4e2a\u5e55\u540e\u7684\u9ed1\u624b\u5728\u64cd\u7eb5\u8fd9\u4e00\u5207\uff1f",
                "\u8fd9\u4e9b\u95ee\u9898\u56de\u5934\u518d\u7814\u7a76\uff0c\u6211\u521a\u521a\u641c\u7d22\u5230\u6728\u661f\u4e0a\u53d1\u51fa\u7684\u6c42\u6551\u4fe1\u53f7\uff0c\u4f60\u53bb\u90a3\u91cc\u770b\u770b\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\u60c5\u3002",
                "\u6728\u661f\u5b88\u62a4\u8005\uff01",
                "\u91cc\u6602\u2026\u2026\u706b\u661f\u5b88\u62a4\u8005\u90a3\u5bb6\u4f19\u75af\u4e86\uff01",
                "\u706b\u661f\u5b88\u62a4\u8005\u88ad\u51fb\u4e86\u6728\u661f\uff1f\u600e\u4e48\u53ef\u80fd\uff0c\u706b\u661f\u5b88\u62a4\u8005\u7684\u6b63\u4e49\u611f\u6700\u5f3a\uff0c\u4ed6\u4e0d\u53ef\u80fd\u505a\u51fa\u8fd9\u79cd\u8fc7\u5206\u7684\u4e8b\u60c5\uff0c\u9664\u975e\u2026\u2026",
                "\u535a\u58eb\u60a8\u60f3\u5230\u4e86\u4ec0\u4e48\uff1f",
                "\u4f60\u4eec\u5728\u88ab\u6539\u9020\u6210\u534a\u4eba\u534a\u673a\u5668\u540e\uff0c\u8111\u7535\u6ce2\u5c31\u6210\u4e86\u63a7\u5236\u884c\u52a8\u7684\u4e3b\u8981\u52a8\u529b\u3002\u654c\u4eba\u53ef\u80fd\u638c\u63e1\u4e86\u4f60\u4eec\u7684\u8111\u7535\u6ce2\u9891\u7387\u8303\u56f4\uff0c\u5982\u679c\u63a7\u5236\u5f97\u5f53\uff0c\u786e\u5b9e\u53ef\u4ee5\u505a\u51fa\u4e00\u4e9b\u53ef\u6015\u7684\u4e8b\u60c5\u3002",
                "\u4ec0\u4e48\uff1f\u6211\u4eec\u5c45\u7136\u6709\u8fd9\u4e48\u81f4\u547d\u7684\u5f31\u70b9\uff1f",
                "\u522b\u60ca\u614c\uff0c\u8fd9\u79cd\u95ee\u9898\u6211\u65e9\u5c31\u60f3\u5230\u8fc7\uff0c\u6211\u5728\u4f60\u4eec\u7684\u8eab\u4e0a\u5b89\u7f6e\u4e86\u4e00\u7ec4\u62b5\u6297\u5916\u6765\u7535\u6ce2\u7684\u91d1\u5c5e\u7403\uff0c\u706b\u661f\u5b88\u62a4\u8005\u8eab\u4e0a\u7684\u90a3\u4e9b\u91d1\u5c5e\u7403\u4e00\u5b9a\u88ab\u85cf\u4e86\u8d77\u6765\uff0c\u4f60\u4eec\u53bb\u627e\u627e\u90a3\u4e9b\u91d1\u5c5e\u7403\uff0c\u6211\u6709\u529e\u6cd5\u8ba9\u706b\u661f\u5b88\u62a4\u8005\u6062\u590d\u6b63\u5e38\u3002",
                "\u5c31\u662f\u8fd9\u4e9b\u91d1\u5c5e\u7403\uff0c\u6709\u4e86\u8fd9\u4e9b\u4e1c\u897f\u5c31\u53ef\u4ee5\u8ba9\u706b\u661f\u5b88\u62a4\u8005\u6062\u590d\u6b63\u5e38\u3002",
                "\u706b\u661f\u5b88\u62a4\u8005\u73b0\u5728\u5728\u54ea\u91cc\uff1f",
                "\u90a3\u5bb6\u4f19\u73b0\u5728\u6b63\u5728\u571f\u661f\u53d1\u98d9\uff0c\u4f60\u4eec\u5feb\u53bb\u5236\u6b62\u4ed6\u5427\u3002",
                "\u597d\u4e86\uff0c\u706b\u661f\u5b88\u62a4\u8005\u4e5f\u6062\u590d\u6b63\u5e38\u4e86\uff0c\u73b0\u5728\u7684\u76ee\u6807\u662f\u627e\u5230\u571f\u661f\u5b88\u62a4\u8005\u3002",
                "\u8fd8\u6ca1\u6709\u53d1\u73b0\u571f\u661f\u5b88\u62a4\u8005\u7684\u4fe1\u53f7\u5417\uff1f",
                "\u6ca1\u6709\uff0c\u4f46\u662f\u6211\u5728\u91d1\u661f\u4e0a\u770b\u5230\u4e86\u4ed6\u8eab\u4e0a\u7684\u4e00\u4e2a\u5c0f\u96f6\u4ef6\u2026\u2026",
                "\u91d1\u661f\u8fd9\u4e48\u5927\uff0c\u770b\u6765\u53ea\u6709\u4e00\u70b9\u4e00\u70b9\u5bfb\u627e\u7ebf\u7d22\u4e86\u3002",
                "\u6839\u636e\u571f\u661f\u5b88\u62a4\u8005\u7684\u63cf\u8ff0\uff0c\u90a3\u4e2a\u5e55\u540e\u9ed1\u624b\u5e94\u8be5\u5c31\u662f\u51a5\u738b\u661f\u7684\u5b88\u62a4\u8005\u3002\u4ed6\u66fe\u7ecf\u662f\u4e2a\u519b\u961f\u7684\u9ad8\u7ea7\u519b\u5b98\uff0c\u56e0\u4e3a\u6697\u5730\u5efa\u7acb\u79c1\u4eba\u519b\u961f\uff0c\u88ab\u53d1\u73b0\u5e76\u9063\u9001\u5230\u51a5\u738b\u661f\u540e\u56e0\u5c65\u5386\u6218\u529f\u88ab\u5c01\u4e3a\u51a5\u738b\u661f\u7684\u5b88\u62a4\u8005\u3002",
                "\u4e8b\u4e0d\u5b9c\u8fdf\uff0c\u6211\u4eec\u8981\u9a6c\u4e0a\u8d76\u5230\u51a5\u738b\u661f\u624d\u662f\u3002",
                "\u53bb\u51a5\u738b\u661f\u7684\u4e8b\u5148\u653e\u4e00\u653e\uff0c\u6211\u4eec\u8fd8\u6709\u66f4\u91cd\u8981\u7684\u4e8b\u3002\u8fd8\u8bb0\u5f97\u5929\u738b\u661f\u7684\u5b88\u62a4\u8005\u5417\uff0c\u4ed6\u4ee5\u524d\u66fe\u7ecf\u662f\u51a5\u738b\u661f\u7684\u4e0b\u5c5e\u3002",
                "\u4ed6\u4e0d\u662f\u88ab\u6211\u4eec\u6253\u8d25\u4e86\u5417\uff1f",
                "\u4ed6\u786e\u5b9e\u88ab\u4f60\u4eec\u6253\u8d25\u4e86\uff0c\u4f46\u662f\u51a5\u738b\u661f\u7684\u5b88\u62a4\u8005\u5229\u7528\u4ed6\u7684\u6570\u636e\u5236\u9020\u4e86\u4e00\u6279\u514b\u9686\u6218\u58eb\u6b63\u5728\u653b\u6253\u6728\u661f\uff0c\u4f60\u4eec\u8d76\u5feb\u53bb\u63f4\u52a9\u6728\u661f\u3002",
                "\u597d\u4e86\uff0c\u662f\u505a\u4e2a\u4e86\u65ad\u7684\u65f6\u5019\u4e86\uff0c\u4f60\u4eec\u90fd\u51c6\u5907\u597d\u4e86\u5417\uff1f",
                "\u51c6\u5907\u597d\u4e86\u3002", "\u597d\uff0c\u51fa\u53d1\uff0c\u76ee\u6807\u51a5\u738b\u661f\uff01",
                "\u51a5\u738b\u661f\u5b88\u62a4\u8005\uff0c\u4f60\u6700\u597d\u675f\u624b\u5c31\u64d2\uff0c\u8ddf\u6211\u56de\u53bb\u63a5\u53d7\u94f6\u6cb3\u7cfb\u5ba1\u5224\u5385\u7684\u5236\u88c1\uff01",
                "\u522b\u505a\u68a6\u4e86\uff0c\u4f60\u4eec\u8fd9\u4e9b\u5b88\u62a4\u8005\u7684\u6218\u6597\u529b\u548c\u6211\u6839\u672c\u5c31\u4e0d\u662f\u4e00\u4e2a\u6863\u6b21\uff0c\u6211\u624d\u662f\u5b87\u5b99\u7684\u7edf\u6cbb\u8005\u3002",
                "\u6211\u770b\u4f60\u662f\u5f7b\u5e95\u8ff7\u5931\u5728\u7edf\u6cbb\u5b87\u5b99\u8fd9\u79cd\u865a\u5e7b\u7684\u68a6\u5883\u4e2d\u4e86\u3002",
                "\u68a6\u5883\uff1f\uff01\u6211\u73b0\u5728\u5c31\u8ba9\u4f60\u89c1\u8bc6\u5230\u6211\u7684\u5389\u5bb3\u3002",
                "\u5728\u8fd9\u91cc\uff01"};
        currentStage = -1;
        endingTexts = new String[]{"\u51a5\u738b\u661f\u5b88\u62a4\u8005\u88ab\u6253\u8d25\u4e86",
                "\u5b87\u5b99\u518d\u6b21\u6062\u590d\u4e86\u548c\u5e73\u2026\u2026"};
        introTexts = new String[]{"\u592a\u9633\u7cfb\u7684\u4e03\u5927\u884c\u661f\u6709\u6761\u4e0d\u7d0a\u5730",
                "\u8fd0\u884c\u4e86\u51e0\u5343\u5e74\u4ece\u6ca1\u6709\u51fa\u8fc7\u5f02\u5e38",
                "\u56e0\u4e3a\u6bcf\u4e2a\u884c\u661f\u90fd\u6709\u4e00\u4e2a\u80fd\u529b\u5f3a",
                "\u5927\u7684\u5b88\u62a4\u8005\u5728\u80cc\u540e\u9ed8\u9ed8\u5730\u5904\u7406",
                "\u5404\u79cd\u5371\u673a\u60c5\u51b5\uff0c\u4f46\u662f\u6700\u8fd1\u53d1\u751f",
                "\u5728\u706b\u661f\u4e0a\u7684\u4e00\u8fde\u4e32\u4e0d\u660e\u4e8b\u4ef6\u4f3c",
                "\u4e4e\u9884\u793a\u7740\u4e00\u573a\u6ce2\u53ca\u6574\u4e2a\u592a\u9633\u7cfb",
                "\u7684\u6d69\u52ab\u5373\u5c06\u53d1\u751f\uff0c\u4e3a\u4e86\u8c03\u67e5\u4e8b",
                "\u60c5\u7684\u8d77\u56e0\uff0c\u6c34\u661f\u5b88\u62a4\u8005\u91cc\u6602\u6765",
                "\u5230\u4e86\u592a\u9633\u7cfb\u63a7\u5236\u4e2d\u5fc3\u2026\u2026"};
        speechTexts = new String[]{"\u884c\u8d70:  \u6570\u5b57\u952e4/6", "\u8df3\u8dc3\uff1a \u6570\u5b57\u952e1/2/3",
                "\u6309\u6570\u5b57\u952e1/2/3\u952e\u8df3\u51fa", "\u4e0b\u8e72\uff1a\u6570\u5b57\u952e8",
                "\u8fde\u7eed\u6309\u8df3\u8dc3\u952e\u53ef\u4ee5\u65bd\u5c55\u4e8c\u6bb5\u8df3\u8dc3"};
        menuLabels = new String[]{"\u751f\u547d\u5f3a\u5316", "\u6b66\u5668\u5f3a\u5316", "\u80fd\u91cf\u5f3a\u5316",
                "\u7ed3\u675f\u5f3a\u5316", "\u63d0\u9ad8\u6700\u5927\u751f\u547d\u503c",
                "\u63d0\u9ad8\u6b66\u5668\u4f24\u5bb3", "\u589e\u52a0\u9b54\u6cd5\u503c\u6062\u590d\u901f\u5ea6",
                "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u6309*\u952e\u8df3\u8fc7", "\u97f3\u4e50[\u5173]",
                "\u97f3\u4e50[\u5f00]", "\u91cd\u65b0\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f",
                "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u5185\u5bb9",
                "\u9000\u51fa\u6e38\u620f", "\u6e38\u620f\u5931\u8d25", "\u7ee7\u7eed\u6e38\u620f",
                "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u7ed3\u675f\u6e38\u620f",
                "\u8bf7\u7a0d\u7b49", "/res/string", "\u6682\u505c\u754c\u9762", "\u7ee7\u7eed", "\u9000\u51fa",
                "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", "\u662f", "\u5426",
                "\u6574\u4e2a\u57ce\u5e02\u5df2\u7ecf\u6ca6\u4e3a\u4e00\u7247\u5e9f\u589f\u2026\u2026"};
        swarmData = new short[28][][];
        swarmData[12] = new short[][]{{352, 112, 0}, {608, 112, 0}, {832, 128, 0}, {480, 336, 0}};
        // Thirty-nine rows, none of which this initializer fills.
        bossTables = new short[39][][];
        // Two rows of five shorts, both beginning with 13.
        triggerZones = new short[][]{{13, 976, 208, 16, 48}, {13, 672, 32, 16, 80}};
        trapData = new short[28][][];
        // Seven-short entries occur only in rows 1, 16 and 26, and row 16 mixes them with one
        // six-short entry. Every other filled row uses six-short entries.
        trapData[1] = new short[][]{{408, 32, 10, 5, 17, 12, 8}, {425, 32, 10, 5, 17, 12, 10}, {442, 32, 10, 5, 17, 12, 13},
                {520, 32, 10, 5, 17, 12, 10}, {537, 32, 10, 5, 17, 12, 10}, {554, 32, 10, 5, 17, 12, 10}};
        trapData[2] = new short[][]{{120, 758, 0, 1, 16, 16}, {249, 664, 0, 1, 16, 16}};
        trapData[4] = new short[][]{{355, 138, 1, 1, 16, 16}};
        trapData[6] = new short[][]{{773, 115, 0, 1, 16, 16}, {952, 115, 0, 1, 16, 16}};
        trapData[8] = new short[][]{{1360, 256, 7, 3, 10, 29}, {755, 118, 0, 1, 16, 16}, {1189, 174, 1, 1, 16, 16}};
        trapData[9] = new short[][]{{208, 1031, 0, 1, 16, 16}, {240, 525, 11, 6, 96, 22}, {240, 621, 11, 6, 96, 22},
                {199, 871, 28, 10, 32, 86}, {269, 871, 28, 10, 32, 86}};
        trapData[10] = new short[][]{{968, 106, 0, 1, 16, 16}, {1058, 131, 1, 1, 16, 16}, {1147, 106, 0, 1, 16, 16},
                {441, 289, 29, 10, 32, 80}, {657, 273, 30, 10, 32, 64}};
        trapData[12] = new short[][]{{376, 320, 0, 1, 16, 15}};
        trapData[14] = new short[][]{{96, 544, 0, 1, 16, 15}, {128, 320, 15, 6, 160, 16}, {128, 256, 15, 6, 160, 16}};
        trapData[16] = new short[][]{{200, 48, 10, 5, 17, 12, 10}, {216, 48, 10, 5, 17, 12, 10},
                {232, 48, 10, 5, 17, 12, 10}, {248, 48, 10, 5, 17, 12, 10}, {264, 48, 10, 5, 17, 12, 10},
                {280, 48, 10, 5, 17, 12, 10}, {296, 48, 10, 5, 17, 12, 10}, {312, 48, 10, 5, 17, 12, 10},
                {831, 137, 1, 1, 16, 16}};
        trapData[21] = new short[][]{{192, 672, 1, 1, 16, 16}, {192, 480, 1, 1, 16, 16}, {144, 320, 1, 1, 16, 16},
                {224, 320, 1, 1, 16, 16}, {304, 320, 1, 1, 16, 16}};
        trapData[22] = new short[][]{{192, 268, 1, 1, 16, 16}, {496, 140, 1, 1, 16, 16}, {704, 140, 1, 1, 16, 16}};
        trapData[24] = new short[][]{{1008, 120, 0, 1, 16, 15}};
        trapData[25] = new short[][]{{448, 128, 1, 1, 16, 16}, {624, 128, 1, 1, 16, 16}, {816, 128, 1, 1, 16, 16},
                {688, 320, 1, 1, 16, 16}};
        trapData[26] = new short[][]{{664, 48, 10, 5, 24, 17, 8}, {680, 48, 10, 5, 24, 17, 8}, {696, 48, 10, 5, 24, 17, 8},
                {712, 48, 10, 5, 24, 17, 8}, {728, 48, 10, 5, 24, 17, 8}};
        // All twelve stage states start at -1; storyRead and stageFlags below start as zeros.
        stageState = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        storyRead = new byte[12];
        stageFlags = new byte[11];
        // Only hero 0 starts at 0; the other four start at -1.
        heroUnlocked = new byte[]{0, -1, -1, -1, -1};
        stageLevels = new byte[]{0, 8, 6, 13, 2, 10, 5, 14, 16, 25, 21};
        pickupData = new short[36][][];
        pickupData[7] = new short[][]{{288, 272, 1, 2}};
        pickupData[11] = new short[][]{{256, 272, 0, 5}};
        pickupData[19] = new short[][]{{240, 288, 2, 8}};
        sourceColors = new int[]{336526, 85685, 24800, 266302, 33008, 6332656, 10158594, 2113744, 2121968, 5412095,
                2450609};
        // Row k serves hero variant k+1 in run and fills slot 18+k in loadRoleImages and
        // loadActionImages.
        recolorPalettes = new int[][]{{5509651, 9838370, 12002857, 2035201, 15151156, 16411245, 16776960, 12002857,
                15151156, 16411245, 15151156},
                {3089670, 3089670, 6836750, 1250049, 8611602, 12293931, 65535, 6836750, 8611602, 12293931, 8611602},
                {4391563, 4391563, 7802602, 1966652, 9647103, 11891711, 65535, 7802602, 9647103, 11891711, 9647103},
                {80661, 80661, 157988, 72458, 107319, 3984492, 15885601, 157988, 107319, 3984492, 107319}};
        // Only index 4 is assigned; indexes 0 to 3 keep 0.
        stringListOffsets = new int[5];
        stringListOffsets[4] = 924;
    }

    /**
     * Must run before startTask or any static loader, because both the thread target and the
     * canvas field come from here. A later construction replaces both statics.
     */
    GameLoader() {
        canvas = GameCanvas.instance();
        instance = this;
    }

    /**
     * The task is stored before the thread starts so run sees it. loadDone is only cleared once
     * the new thread enters run, so a caller that polls loadDone straight after this call can
     * still read true from the previous task.
     */
    static void startTask(int newTask) {
        task = newTask;
        (new Thread(instance)).start();
    }

    /**
     * Runs on the loader thread and clears loadDone while it works. Every image that could be
     * reused is released and collected before new ones are created, which keeps peak memory lower
     * than replacing them one by one.
     */
    public final void run() {
        loadDone = false;
        // Tasks other than 2 and 11 do nothing besides toggling loadDone.
        switch(task) {
            case 2: {
                // Level load: the role, act, sprite and hud arrays and the tile sheet are dropped
                // before anything new is created.
                for(int index = 0; index < canvas.roleImages.length; ++index) {
                    canvas.roleImages[index] = null;
                }

                for(int index = 0; index < canvas.actImages.length; ++index) {
                    canvas.actImages[index] = null;
                }

                for(int index = 0; index < canvas.spriteImages.length; ++index) {
                    canvas.spriteImages[index] = null;
                }

                for(int index = 0; index < canvas.hudImages.length; ++index) {
                    canvas.hudImages[index] = null;
                }

                canvas.roleImages[5] = null;
                canvas.tileSheet = null;
                // Collect now so the dropped images are freed before the large new ones are
                // allocated.
                System.gc();
                // The level number drives every per-level choice below and indexes levelTypeTable,
                // so it must be 0..27.
                byte level = canvas.nextLevel;
                if(imagesPending) {
                    // The two off-screen buffers and their Graphics are made only while
                    // imagesPending is true. releaseAll drops them, so imagesPending must be true
                    // again before the next level load for them to be remade.
                    canvas.bufferImage = Image.createImage(240, 320);
                    canvas.bufferGraphics = canvas.bufferImage.getGraphics();
                    canvas.cacheImage = Image.createImage(240, 320);
                    canvas.cacheGraphics = canvas.cacheImage.getGraphics();
                    // otherImages[0] is loaded only for levels 0 and 8; on other first loads that
                    // slot keeps whatever it held.
                    if(level == 0 || level == 8) {
                        canvas.otherImages[0] = loadImage("/res/oth0.png");
                    }

                    canvas.otherImages[2] = loadImage("/res/oth2.png");
                    canvas.invincibleImage = loadImage("/res/wudi.png");
                    canvas.otherImages[4] = loadImage("/res/oth4.png");
                    canvas.otherImages[5] = loadImage("/res/oth5.png");
                    canvas.otherImages[6] = loadImage("/res/oth6.png");
                    // Cleared so later level loads skip this whole block.
                    imagesPending = false;
                    System.gc();
                }

                // Act image 2 is needed only by the nine listed levels. The act array was cleared
                // above, so on this path the null test passes whenever the level matches.
                if((level == 0 || level == 13 || level == 2 || level == 10 || level == 4 || level == 5 || level == 16
                        || level == 22 || level == 25) && canvas.actImages[2] == null) {
                    canvas.actImages[2] = loadImage("/res/act/2.png");
                }

                // Loaded for every level; the variant 0 case below loads act image 3 a second
                // time.
                canvas.actImages[15] = loadImage("/res/act/15.png");
                canvas.actImages[3] = loadImage("/res/act/3.png");
                System.out.println("game.player1.type = " + canvas.mainActor.variant);
                // Each character type gets act image 0 and t22 in its own colours; type 0 uses
                // the plain files. t22 is therefore skipped in the t-image loop further down.
                switch(canvas.mainActor.variant) {
                    case 0:
                        canvas.actImages[0] = loadImage("/res/act/0.png");
                        canvas.spriteImages[22] = loadImage("/res/t22.png");
                        canvas.actImages[3] = loadImage("/res/act/3.png");
                        canvas.actImages[11] = loadImage("/res/act/11.png");
                        break;
                    case 1:
                        // Variant k uses palette row k-1, so variant 1 takes row 0. Each variant
                        // also loads its own extra act images.
                        canvas.actImages[0] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[0], false);
                        canvas.spriteImages[22] = recolorImage("/res/t22.png", sourceColors, recolorPalettes[0], false);
                        canvas.actImages[12] = loadImage("/res/act/12.png");
                        canvas.actImages[16] = loadImage("/res/act/16.png");
                        break;
                    case 2:
                        canvas.actImages[0] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[1], false);
                        canvas.spriteImages[22] = recolorImage("/res/t22.png", sourceColors, recolorPalettes[1], false);
                        canvas.actImages[14] = loadImage("/res/act/14.png");
                        break;
                    case 3:
                        canvas.actImages[0] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[2], false);
                        canvas.spriteImages[22] = recolorImage("/res/t22.png", sourceColors, recolorPalettes[2], false);
                        canvas.actImages[17] = loadImage("/res/act/17.png");
                        break;
                    case 4:
                        canvas.actImages[0] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[3], false);
                        canvas.spriteImages[22] = recolorImage("/res/t22.png", sourceColors, recolorPalettes[3], false);
                        canvas.actImages[13] = loadImage("/res/act/13.png");
                        break;
                    // Any other variant leaves act image 0 and t22 empty, and the t-image loop
                    // below does not fill t22.
                    default:
                        break;
                }

                // Actor2.drawParts draws the body of heroes 1..4 from slots 18..21.
                if(canvas.mainActor.variant > 0) {
                    // This aliases one Image: variant 2 puts the same object into slot 19 as into
                    // slot 0, so clearing one slot does not free the image while the other still
                    // holds it.
                    canvas.actImages[17 + canvas.mainActor.variant] = canvas.actImages[0];
                }

                System.gc();
                // Loads project images 0, 1, 4 and 5, t12 and s5; the s-image loop that follows
                // loads s5 again.
                loadProjectImages();

                // Loads s0 up to the last hud slot, including s5 again.
                for(int index = 0; index < canvas.hudImages.length; ++index) {
                    canvas.hudImages[index] = loadImage("/res/s" + index + ".png");
                }

                canvas.roleImages[5] = loadImage("/res/sRole/5.png");
                System.gc();

                // Every table row whose level matches is applied. When the slot is 0, a
                // palette-0 recolour goes into slot 18 as well.
                for(int index = 0; index < levelActImages.length; ++index) {
                    // Level 3 matches row {3, 9}, loading act/9.png and act/8.png. When slot 0
                    // matches, the plain act/0.png replaces the variant image set above, while
                    // slot 17+variant keeps the earlier image.
                    if(level == levelActImages[index][0]) {
                        byte slot = levelActImages[index][1];
                        canvas.actImages[slot] = loadImage("/res/act/" + slot + ".png");
                        if(slot == 0) {
                            canvas.actImages[18] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[0], false);
                        }

                        canvas.actImages[8] = loadImage("/res/act/8.png");
                    }
                }

                System.gc();

                // Every t-image comes from file except t22, which the variant switch supplied.
                for(int index = 0; index < canvas.spriteImages.length; ++index) {
                    if(index != 22) {
                        canvas.spriteImages[index] = loadImage("/res/t" + index + ".png");
                    }
                }

                canvas.tipImage = loadImage("/res/tip.png");

                // Only two rows exist in actImageLevels. Slot 9 is the one image that is recoloured
                // with the boss palettes; every other slot is loaded from its own file.
                for(int row = 0; row < 2; ++row) {
                    // Column 0 holds the slot, so the scan starts at column 1.
                    for(int column = 1; column < actImageLevels[row].length; ++column) {
                        if(actImageLevels[row][column] == level + 1) {
                            if(actImageLevels[row][0] == 9) {
                                System.out.println("333333333333333333333333333333");
                                // When row 1 matches, slot 9 becomes a recolour using row 0 of the
                                // boss colour pairs, overwriting any plain act/9.png loaded above.
                                canvas.actImages[actImageLevels[row][0]] = recolorImage("/res/act/9.png", bossFromColors[0], bossToColors[0], false);
                            } else {
                                canvas.actImages[actImageLevels[row][0]] = loadImage("/res/act/" + actImageLevels[row][0] + ".png");
                            }
                        }
                    }
                }

                System.gc();
                // Levels 20..23 reuse background 1 recoloured through sheetFromColors/B instead of
                // reading levelTypeTable.
                if(level >= 20 && level <= 23) {
                    // Levels 20 to 23 recolour background 1 with the sheet colour pairs.
                    canvas.tileSheet = recolorImage("/res/1.png", sheetFromColors, sheetToColors, false);
                } else {
                    // Example: level 12 reads entry 3 and loads /res/3.png.
                    canvas.tileSheet = loadImage("/res/" + levelTypeTable[level] + ".png");
                }

                System.gc();
                // Map first, then the object tables. Both files are chosen by canvas.nextLevel,
                // the same value held in level.
                readMapData(canvas.nextLevel);
                loadObjectData(canvas.nextLevel);
                break;
            }
            case 11:
                // Role screen: the level-only project images are dropped before the role and hero
                // images are loaded.
                releaseProjectImages();
                loadRoleImages();
                break;
            default:
                break;
        }

        // Reached after either task finishes normally. An exception thrown out of a case ends the
        // thread before this line, leaving loadDone false.
        loadDone = true;
    }

    /**
     * Releases the project images, t12 and s5 loaded for a level, before the role screen
     * loads its own images.
     */
    private static void releaseProjectImages() {
        for(int index = 0; index < canvas.projectImages.length; ++index) {
            canvas.projectImages[index] = null;
        }

        // t12 and s5 are the two images loadProjectImages adds beside the project images.
        canvas.spriteImages[12] = null;
        canvas.hudImages[5] = null;
        System.gc();
    }

    /**
     * Loads every role image, the plain act image 0, its four recoloured copies in slots 18 to 21,
     * and act images 3 and 11 to 17, so every hero's images are present at once. Collection runs
     * first so freed project images are reclaimed before the loads.
     */
    private void loadRoleImages() {
        System.gc();

        for(int index = 0; index < canvas.roleImages.length; ++index) {
            canvas.roleImages[index] = loadImage("/res/sRole/" + index + ".png");
        }

        canvas.actImages[0] = loadImage("/res/act/0.png");
        // Slot 18+k uses palette row k, the same row run uses for variant k+1.
        canvas.actImages[18] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[0], false);
        canvas.actImages[19] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[1], false);
        canvas.actImages[20] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[2], false);
        canvas.actImages[21] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[3], false);
        canvas.actImages[3] = loadImage("/res/act/3.png");
        canvas.actImages[11] = loadImage("/res/act/11.png");
        canvas.actImages[12] = loadImage("/res/act/12.png");
        canvas.actImages[13] = loadImage("/res/act/13.png");
        canvas.actImages[14] = loadImage("/res/act/14.png");
        canvas.actImages[15] = loadImage("/res/act/15.png");
        canvas.actImages[16] = loadImage("/res/act/16.png");
        canvas.actImages[17] = loadImage("/res/act/17.png");
    }

    /**
     * Loads act slots from file except 4 to 6 and 18 to 21, then fills 18 to 21 with recolours of
     * act image 0 only where they are empty, so existing hero copies are kept.
     */
    final void loadActionImages() {
        for(int index = 0; index < canvas.actImages.length; ++index) {
            // Example: index 5 fails the first test and index 19 the second, so both are skipped;
            // index 3 and index 17 are loaded.
            if((index < 4 || index > 6) && (index < 18 || index > 21)) {
                canvas.actImages[index] = loadImage("/res/act/" + index + ".png");
            }
        }

        if(canvas.actImages[18] == null) {
            canvas.actImages[18] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[0], false);
        }

        if(canvas.actImages[19] == null) {
            canvas.actImages[19] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[1], false);
        }

        if(canvas.actImages[20] == null) {
            canvas.actImages[20] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[2], false);
        }

        if(canvas.actImages[21] == null) {
            canvas.actImages[21] = recolorImage("/res/act/0.png", sourceColors, recolorPalettes[3], false);
        }
    }

    /**
     * Drops every image reference held by the canvas, including the off-screen buffers, then asks
     * for collection. After this a level load has to run before drawing; resetGame sets
     * imagesPending again, so that load creates the buffers anew.
     */
    final void releaseAll() {
        canvas.bufferImage = null;
        canvas.bufferGraphics = null;
        canvas.tileSheet = null;
        canvas.cacheImage = null;
        canvas.cacheGraphics = null;

        for(int index = 0; index < canvas.roleImages.length; ++index) {
            canvas.roleImages[index] = null;
        }

        for(int index = 0; index < canvas.actImages.length; ++index) {
            canvas.actImages[index] = null;
        }

        for(int index = 0; index < canvas.spriteImages.length; ++index) {
            canvas.spriteImages[index] = null;
        }

        for(int index = 0; index < canvas.otherImages.length; ++index) {
            canvas.otherImages[index] = null;
        }

        for(int index = 0; index < canvas.hudImages.length; ++index) {
            canvas.hudImages[index] = null;
        }

        // Clears the gm images as well, through the same helper other code uses.
        clearGmImages();

        for(int index = 0; index < canvas.dialogImages.length; ++index) {
            canvas.dialogImages[index] = null;
        }

        canvas.invincibleImage = null;
        canvas.tipImage = null;
        // Both win image slots are cleared, although loadWinImage fills only slot 1.
        canvas.winImages[0] = null;
        canvas.winImages[1] = null;
        System.gc();
    }

    /**
     * Fills only empty logo slots, so repeated calls add no work once the images exist, then does
     * the same for the menu backgrounds.
     */
    final void loadLogoImages() {
        for(int index = 0; index < GameCanvas.logoImages.length; ++index) {
            if(GameCanvas.logoImages[index] == null) {
                GameCanvas.logoImages[index] = loadImage("/res/logoG/" + index + ".png");
            }
        }

        loadMenuBackgrounds();
    }

    /**
     * Only empty menu slots are loaded; filled ones are kept as they are.
     */
    final void loadMenuBackgrounds() {
        for(int index = 0; index < canvas.menuImages.length; ++index) {
            if(canvas.menuImages[index] == null) {
                canvas.menuImages[index] = loadImage("/res/menu/BG" + index + ".png");
            }
        }
    }

    /**
     * Reloads every tell slot, including ones already filled.
     */
    final void loadTellImages() {
        for(int index = 0; index < canvas.tellImages.length; ++index) {
            canvas.tellImages[index] = loadImage("/res/tell/tell" + index + ".png");
        }
    }

    /**
     * Replaces menu background 1 whether or not loadMenuBackgrounds already filled it, and loads
     * other images 1 and 3.
     */
    final void loadLoadingScreenImages() {
        canvas.menuImages[1] = loadImage("/res/menu/BG1.png");
        canvas.otherImages[3] = loadImage("/res/oth3.png");
        canvas.otherImages[1] = loadImage("/res/oth1.png");
    }

    /**
     * Loads every gm image and reloads menu backgrounds 1 to 4 unconditionally. clearGmImages
     * releases only the gm images, not these backgrounds.
     */
    final void loadGmImages() {
        for(int index = 0; index < canvas.gmImages.length; ++index) {
            canvas.gmImages[index] = loadImage("/res/gm/GM" + index + ".png");
        }

        canvas.menuImages[1] = loadImage("/res/menu/BG1.png");
        canvas.menuImages[2] = loadImage("/res/menu/BG2.png");
        canvas.menuImages[3] = loadImage("/res/menu/BG3.png");
        canvas.menuImages[4] = loadImage("/res/menu/BG4.png");
    }

    /**
     * Static so it can drop the gm images without a loader instance, but it still relies on canvas
     * having been set by the constructor.
     */
    static void clearGmImages() {
        for(int index = 0; index < canvas.gmImages.length; ++index) {
            canvas.gmImages[index] = null;
        }
    }

    /**
     * A level load in run clears every role slot, slot 6 included, but leaves dialogImages as they
     * are.
     */
    final void loadDialogImages() {
        canvas.roleImages[6] = loadImage("/res/sRole/6.png");

        for(int index = 0; index < canvas.dialogImages.length; ++index) {
            canvas.dialogImages[index] = loadImage("/res/dialog" + index + ".png");
        }
    }

    /**
     * Project images 2 and 3 are left out here; loadGameOverImages loads them separately.
     */
    private void loadProjectImages() {
        // Project images 0 and 1 come from this loop; 4 and 5 are loaded one by one below.
        for(int index = 0; index < 2; ++index) {
            canvas.projectImages[index] = loadImage("/res/project/" + index + ".png");
        }

        canvas.projectImages[4] = loadImage("/res/project/4.png");
        canvas.projectImages[5] = loadImage("/res/project/5.png");
        canvas.spriteImages[12] = loadImage("/res/t12.png");
        canvas.hudImages[5] = loadImage("/res/s5.png");
        System.gc();
    }

    /**
     * Fills the two project slots loadProjectImages skips; releaseProjectImages clears them again
     * along with the rest.
     */
    static void loadGameOverImages() {
        canvas.projectImages[2] = loadImage("/res/project/2.png");
        canvas.projectImages[3] = loadImage("/res/project/3.png");
        System.gc();
    }

    /**
     * Only slot 1 is loaded, and only when empty; slot 0 is cleared by releaseAll but not filled
     * here.
     */
    final void loadWinImage() {
        if(canvas.winImages[1] == null) {
            canvas.winImages[1] = loadImage("/res/win.png");
        }
    }

    /**
     * Reads newbig<level>.bin in big-endian order: width and height as signed bytes, then four
     * blocks, each preceded by an int length: tile map, tile frames, tile lookup and tile ids.
     * Level 5 reads /res/data/newbig5.bin.
     */
    private void readMapData(int level) {
        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/res/data/newbig" + level + ".bin"));
            // Signed byte reads: a stored 200 would come back as -56.
            canvas.mapWidth = input.readByte();
            canvas.mapHeight = input.readByte();
            int length = input.readInt();
            canvas.tileMap = new byte[length];
            input.readFully(canvas.tileMap);
            length = input.readInt();
            // The frame block is cut into rows of three bytes. Its length has to be a multiple of
            // three, since leftover bytes would be read as the start of the next length.
            canvas.tileFrames = new byte[length / 3][3];

            for(int index = 0; index < length / 3; ++index) {
                input.readFully(canvas.tileFrames[index]);
            }

            length = input.readInt();
            canvas.tileLookup = new byte[length];
            input.readFully(canvas.tileLookup);
            length = input.readInt();
            canvas.tileIds = new byte[length];
            input.readFully(canvas.tileIds);
            input.close();
        } catch (IOException e) {
            // On an IO error, the canvas fields written before the failure keep their new values
            // and the rest keep the previous level's.
            System.out.println("readMapData error ex = " + e);
        }
    }

    // Maps a direction vector to one of the 40 steps of angleTable
    static int angleSector(int dx, int dy) {
        // The zero vector gives step 0. Axes and exact diagonals are answered directly: right is
        // 0, straight up (negative dy) is 10, left 20, down 30, and the four diagonals are 5, 15,
        // 25 and 35. Steps therefore count from +x towards -y, which is counter-clockwise on a
        // screen whose y grows downward.
        if(dx == 0 && dy == 0) {
            return 0;
        }
        if(dx == 0) {
            return dy < 0 ? 10 : 30;
        }
        if(dy == 0) {
            return dx < 0 ? 20 : 0;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if(absX == absY) {
            if(dx > 0) {
                return dy > 0 ? 35 : 5;
            }
            return dy > 0 ? 25 : 15;
        }
        int first;
        int last;
        // Otherwise the five-step range holding the angle is picked from the signs and from which
        // axis dominates. For example, dx positive and dy negative with dx dominant gives range 0
        // to 5.
        if(dx > 0) {
            if(dy > 0) {
                if(absX > absY) {
                    first = 35;
                    last = 40;
                } else {
                    first = 30;
                    last = 35;
                }
            } else if(absX > absY) {
                first = 0;
                last = 5;
            } else {
                first = 5;
                last = 10;
            }
        } else if(dy > 0) {
            if(absX > absY) {
                first = 20;
                last = 25;
            } else {
                first = 25;
                last = 30;
            }
        } else if(absX > absY) {
            first = 15;
            last = 20;
        } else {
            first = 10;
            last = 15;
        }

        // ratio is 4096 times the squared cosine of the angle, on the same scale as the squared
        // table entries. squareX << 12 is evaluated in int, so it stays correct only while the
        // absolute value of dx is at most 724.
        int squareX = dx * dx;
        long ratio = (squareX << 12) / (squareX + dy * dy);
        long previous = angleTable[first] * angleTable[first];
        int step = first + 1;
        int notWrapped = 1;
        long current;

        // Walks the range until ratio equals a squared entry or lies strictly between the previous
        // and current ones. Reaching step 40 wraps to 0 and ends the walk after that step.
        do {
            if(step >= 40) {
                step -= 40;
                notWrapped = 0;
            }

            current = angleTable[step] * angleTable[step];
            if(ratio == current || (current - ratio) * (ratio - previous) > 0L) {
                break;
            }

            ++step;
            previous = current;
        } while(step <= last && notWrapped != 0);

        // Steps back when the previous entry was closer. Worked case dx=3, dy=-1: range 0 to 5,
        // ratio = 36864/10 = 3686. The squares run 4096, 3969, 3721, 3249, and the walk stops at
        // step 3 because 3686 lies between 3721 and 3249; 3721 is closer, so the result is 2, that
        // is 18 degrees against the true 18.4.
        if(Math.abs(current - ratio) > Math.abs(previous - ratio)) {
            --step;
        }

        // Only the wrap case can step back to -1, which becomes 39.
        if(step < 0) {
            step += 40;
        }

        return step;
    }

    static int randomInt(int bound) {
        // Dropping the sign bit with >>>1 gives 0 to 2^31-1, so a positive bound yields 0 to
        // bound-1: randomInt(6) returns 0 to 5. A bound of 0 throws ArithmeticException.
        return (random.nextInt() >>> 1) % bound;
    }

    final void startLogoMusic() {
        try {
            // Builds the logo MIDI player on first use. realize and prefetch run before start so
            // playback can begin promptly, and the resource stream is closed once the player is
            // prefetched.
            if(logoPlayer == null) {
                try {
                    InputStream input;
                    (logoPlayer = Manager.createPlayer(input = this.getClass().getResourceAsStream("/res/logoG/sound.mid"), "audio/midi")).realize();
                    logoPlayer.prefetch();
                    input.close();
                } catch (Exception e) {
                    System.out.println("loadMusicG=========  " + e);
                }
            }

            // A loop count of -1 repeats until stop is called.
            logoPlayer.setLoopCount(-1);
            logoPlayer.start();
            System.out.println("\u5f00\u542f\u4e86\u97f3\u4e50logoG");
        } catch (MediaException e) {
            System.out.println("playeMusic = " + e);
        }
    }

    static void stopLogoMusic() {
        try {
            // Any exception here, including one from a player that was never created, is only
            // logged.
            logoPlayer.stop();
        } catch (Exception e) {
            System.out.println("stopMusic = " + e);
        }
    }

    final void loadMusic() {
        InputStream input = this.getClass().getResourceAsStream("/res/music.mid");

        // Each call creates, realizes and prefetches a new background player and replaces the
        // reference held in bgmPlayer.
        try {
            (bgmPlayer = Manager.createPlayer(input, "audio/midi")).realize();
            bgmPlayer.prefetch();
            input.close();
        } catch (Exception e) {
            System.out.println("loadMusic = " + e);
        }
    }

    static void playMusic() {
        try {
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.start();
            // musicOn is set only after start returns without a MediaException.
            canvas.musicOn = true;
        } catch (MediaException e) {
            System.out.println("playeMusic = " + e);
        }
    }

    static void stopMusic(boolean switchOff) {
        try {
            bgmPlayer.stop();
            // With switchOff false, playback stops but canvas.musicOn keeps its value; with true,
            // music is also recorded as off.
            if(switchOff) {
                canvas.musicOn = false;
            }
        } catch (Exception e) {
            System.out.println("stopMusic = " + e);
        }
    }

    // Replaces colors in the PNG palette (PLTE chunk) and rewrites the chunk CRC
    private Image recolorImage(String path, int[] fromColors, int[] toColors, boolean singleColor) {
        try {
            InputStream input;
            // The whole resource is read into one array sized by available().
            byte[] data = new byte[(input = this.getClass().getResourceAsStream(path)).available()];
            input.read(data);
            input.close();
            int mode = 0;

            try {
                int chunkStart = 0;
                int crc = -1;

                for(int index = 0; index < data.length; ++index) {
                    // Finds the PLTE chunk type. The four bytes before it hold the chunk length,
                    // big-endian, and the palette entries follow the type as RGB triples.
                    if(data[index] == 80 && data[index + 1] == 76 && data[index + 2] == 84 && data[index + 3] == 69) {
                        chunkStart = index;
                        break;
                    }
                }

                // If no PLTE bytes were found, chunkStart is still 0 and this read at index -4
                // throws. The catch below then leaves the bytes unchanged, so the image is built
                // from the original file.
                int chunkLength = (data[chunkStart - 4] & 255) << 24 | (data[chunkStart - 3] & 255) << 16 | (data[chunkStart - 2] & 255) << 8 | data[chunkStart - 1] & 255;
                if(mode == 0) {
                    // Each fromColors entry is compared with every palette triple, and matches
                    // take the toColors value at the same index. Colours are packed 0xRRGGBB, so
                    // 0x123456 matches red 0x12, green 0x34, blue 0x56. Replacements happen in
                    // fromColors order, so a replacement equal to a later source colour is changed
                    // again.
                    for(int color = 0; color < fromColors.length; ++color) {
                        for(int entry = 0; entry < chunkLength / 3; ++entry) {
                            int offset = chunkStart + 4 + entry * 3;
                            int red = data[offset] & 255;
                            int green = data[offset + 1] & 255;
                            int blue = data[offset + 2] & 255;
                            if(red == (fromColors[color] >> 16 & 255) && green == (fromColors[color] >> 8 & 255) && blue == (fromColors[color] & 255)) {
                                data[offset] = (byte)(toColors[color] >> 16);
                                data[offset + 1] = (byte)(toColors[color] >> 8);
                                data[offset + 2] = (byte)toColors[color];
                            }
                        }
                    }
                } else {
                    for(int entry = 0; entry < chunkLength / 3; ++entry) {
                        int offset = chunkStart + 4 + entry * 3;
                        data[offset] = (byte)(toColors[0] >> 16);
                        data[offset + 1] = (byte)(toColors[0] >> 8);
                        data[offset + 2] = (byte)toColors[0];
                    }
                }

                // CRC-32 as PNG uses it: start at all ones, apply the reflected polynomial
                // 0xEDB88320, cover the chunk type and data (chunkLength + 4 bytes), and
                // complement at the end. A palette edited without a matching CRC may be rejected
                // by the image decoder.
                for(int index = chunkStart; index < chunkStart + chunkLength + 4; ++index) {
                    crc ^= data[index] & 255;

                    for(int bit = 0; bit < 8; ++bit) {
                        if((crc & 1) != 0) {
                            crc = crc >>> 1 ^ 0xedb88320;
                        } else {
                            crc >>>= 1;
                        }
                    }
                }

                int checksum = ~crc;
                // The CRC goes big-endian into the four bytes that follow the chunk data.
                data[chunkStart + 4 + chunkLength] = (byte)(checksum >> 24);
                data[chunkStart + 4 + chunkLength + 1] = (byte)(checksum >> 16);
                data[chunkStart + 4 + chunkLength + 2] = (byte)(checksum >> 8);
                data[chunkStart + 4 + chunkLength + 3] = (byte)checksum;
            } catch (Exception e) {
                System.out.println("imgConvert error " + e);
            }

            // Built from the edited bytes, or from the original bytes when patching failed.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("getColoredImage error " + e);
            // null when the resource cannot be read or decoded; callers store the value as is.
            return null;
        }
    }

    /**
     * Record layout, 51 bytes: lives, bonusLife, gemCount, variant, levelId, nextLevel as one byte each; gemCarry
     * and barWidth as 2-byte shorts; then stageState (12), storyRead (12), stageFlags
     * (11), heroUnlocked (5), and currentStage last. loadPlayerRecord reads fields in exactly this
     * order. Values are cut to their written width.
     */
    static byte[] savePlayerRecord(Actor actor) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(actor.lives);
            output.writeByte(actor.bonusLife);
            output.writeByte(actor.gemCount);
            // write stores the low eight bits, the same as writeByte.
            output.write(actor.variant);
            output.writeByte(canvas.levelId);
            output.writeByte(canvas.nextLevel);
            output.writeShort(canvas.gemCarry);
            output.writeShort(actor.barWidth);

            for(int index = 0; index < stageState.length; ++index) {
                output.writeByte(stageState[index]);
            }

            for(int index = 0; index < storyRead.length; ++index) {
                output.writeByte(storyRead[index]);
            }

            for(int index = 0; index < stageFlags.length; ++index) {
                output.writeByte(stageFlags[index]);
            }

            for(int index = 0; index < heroUnlocked.length; ++index) {
                output.writeByte(heroUnlocked[index]);
            }

            output.writeByte(currentStage);
            byte[] record = bytes.toByteArray();
            RecordStore store;
            // Opening with create true makes the store on first save. An empty store receives its
            // first record, which takes id 1 in a new store, and later saves overwrite record 1.
            if((store = RecordStore.openRecordStore("info1", true)).getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }

            store.closeRecordStore();
            bytes.close();
            output.close();
            // The serialized bytes are returned; any failure returns null instead.
            return record;
        } catch (Exception e) {
            System.out.println("savePersonInfo error " + e);
            return null;
        }
    }

    static boolean loadPlayerRecord(Actor actor) {
        try {
            RecordStore store;
            // Returns false when nothing has been saved or any read fails. Fields are assigned as
            // they are read, so a record that is cut short leaves the earlier fields updated and
            // the rest untouched.
            if((store = RecordStore.openRecordStore("info1", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(bytes);
            actor.lives = input.readByte();
            actor.bonusLife = input.readByte();
            actor.gemCount = input.readByte();
            actor.variant = input.readByte();
            canvas.levelId = input.readByte();
            canvas.nextLevel = input.readByte();
            canvas.gemCarry = input.readShort();
            actor.barWidth = input.readShort();
            System.out.println("sp =  " + canvas.levelId + " tempSp=  " + canvas.nextLevel + " life = " + actor.lives);

            for(int index = 0; index < stageState.length; ++index) {
                stageState[index] = input.readByte();
            }

            for(int index = 0; index < storyRead.length; ++index) {
                storyRead[index] = input.readByte();
            }

            for(int index = 0; index < stageFlags.length; ++index) {
                stageFlags[index] = input.readByte();
            }

            for(int index = 0; index < heroUnlocked.length; ++index) {
                heroUnlocked[index] = input.readByte();
            }

            currentStage = input.readByte();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void drawSpriteAt(Graphics graphics, short[] frame, int x, int y, int transform, Image image) {
        // frame holds srcX, srcY, width and height in its first four cells, and transform uses
        // drawImageAligned's numbering.
        drawImageAligned(graphics, frame[0], frame[1], frame[2], frame[3], x, y, transform, image);
    }

    static void drawSpriteClipped(Graphics graphics, short[] frame, int x, int y, int transform, Image image, short[] clip) {
        // Like drawSpriteAt for transforms 0 and 1, but the clip is the overlap of the target
        // rectangle with clip, given as x, y, width, height. Other transforms set the clip and
        // draw nothing.
        short srcX = frame[0];
        short srcY = frame[1];
        short width = frame[2];
        short height = frame[3];
        short[] target = {(short)x, (short)y, width, height};
        // Example: clip {0, 0, 100, 100} and a 20x20 target at (90, 10) overlap from (90, 10) with
        // width min(100, 110) - 90 = 10 and height 20.
        int[] overlap = {Math.max(clip[0], target[0]), Math.max(clip[1], target[1]),
                Math.min(clip[0] + clip[2], target[0] + target[2]) - Math.max(clip[0], target[0]),
                Math.min(clip[1] + clip[3], target[1] + target[3]) - Math.max(clip[1], target[1])};
        short[] area = {(short)overlap[0], (short)overlap[1], (short)overlap[2], (short)overlap[3]};
        // The clip stays set after return, so callers restore it themselves.
        graphics.setClip(area[0], area[1], area[2], area[3]);
        switch(transform) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1: {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                // clipRect intersects with the current clip, so this only trims to the 240x320
                // screen and never widens the overlap.
                graphics.clipRect(0, 0, 240, 320);
                // Mirrored offset: in a sheet 100 wide, a frame at srcX 10 with width 20 sits at
                // 100 - 10 - 20 = 70 in the flipped sheet, so the sheet is drawn at x - 70.
                directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            default:
                break;
        }
    }

    static void drawSpriteFlippedX(Graphics graphics, short[] frame, int x, int y, int transform, Image image) {
        // Adds a horizontal flip to the requested transform: 0 and 1 swap, 2 and 3 swap, so a
        // vertical flip (2) becomes the 180 rotation (3). transform must be 0 to 3.
        byte[] transforms = new byte[]{1, 0, 3, 2};
        drawImageAligned(graphics, frame[0], frame[1], frame[2], frame[3], x, y, transforms[transform], image);
    }

    static void drawSpriteFlippedY(Graphics graphics, short[] frame, int x, int y, int transform, Image image) {
        // Adds a vertical flip: 0 and 2 swap, 1 and 3 swap, so a horizontal flip (1) becomes the
        // 180 rotation (3).
        byte[] transforms = new byte[]{2, 3, 0, 1};
        drawImageAligned(graphics, frame[0], frame[1], frame[2], frame[3], x, y, transforms[transform], image);
    }

    /**
     * Draws one frame out of a sprite sheet: the clip is set to the destination rectangle, then
     * the whole sheet is drawn shifted so the frame lands there. Transforms: 0 plain, 1 horizontal
     * flip, 2 vertical flip, 3 rotated 180.
     */
    static void drawImageAligned(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int transform, Image image) {
        // This clip stays in force when the method returns.
        graphics.setClip(x, y, width, height);
        DirectGraphics directGraphics;
        switch(transform) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                return;
            case 1:
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                // clipRect only narrows the clip to the screen; it cannot enlarge the frame
                // rectangle.
                graphics.clipRect(0, 0, 240, 320);
                directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                return;
            case 2:
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                graphics.clipRect(0, 0, 240, 320);
                // Vertical offset: in a sheet 80 high, a frame at srcY 16 with height 16 sits at
                // 80 - 16 - 16 = 48 once flipped, so the sheet is drawn at y - 48.
                directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                return;
            case 3:
                directGraphics = DirectUtils.getDirectGraphics(graphics);
                graphics.clipRect(0, 0, 240, 320);
                // Rotating by 180 mirrors both axes, so both offsets above apply together.
                directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            // Any transform outside 0 to 3 sets the clip and draws nothing.
            default:
                break;
        }
    }

    static Image loadImage(String path) {
        try {
            // Any failure is logged and returns null, so a missing file leaves an empty slot
            // instead of stopping the load.
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("create image fail ex = " + e + " path = " + path);
            return null;
        }
    }

    static String[] loadStrings(String path, int offset) {
        try {
            DataInputStream input;
            (input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(path))).skip(offset);
            String[] strings = new String[input.readShort()];

            for(int index = 0; index < strings.length; ++index) {
                strings[index] = input.readUTF();
            }

            input.close();
            return strings;
        } catch (Exception e) {
            System.out.println("Read Dialog Error: " + e + " path = " + path);
            return null;
        }
    }

    private int[] readIntArray(int entry, int start) {
        if(!this.seekSection(entry, start)) {
            return null;
        }
        // The count is one unsigned byte, so at most 255 ints; null is returned when the level has
        // no entry.
        int[] values = new int[this.readUnsignedByte()];

        for(int index = 0; index < values.length; ++index) {
            values[index] = this.readInt();
        }

        return values;
    }

    private short[][][][] readShort4D(int entry, int start) {
        // entry is not passed to seekSection, so reading starts at start with no presence table;
        // loadPersonData passes -1 anyway. Every dimension is preceded by its own unsigned byte
        // count.
        if(!this.seekSection(-1, start)) {
            return null;
        }
        short[][][][] values = new short[this.readUnsignedByte()][][][];

        for(int first = 0; first < values.length; ++first) {
            values[first] = new short[this.readUnsignedByte()][][];

            for(int second = 0; second < values[first].length; ++second) {
                values[first][second] = new short[this.readUnsignedByte()][];

                for(int third = 0; third < values[first][second].length; ++third) {
                    values[first][second][third] = new short[this.readUnsignedByte()];

                    for(int fourth = 0; fourth < values[first][second][third].length; ++fourth) {
                        values[first][second][third][fourth] = this.readShort();
                    }
                }
            }
        }

        return values;
    }

    private short[][] readShort2D(int entry, int start) {
        if(!this.seekSection(entry, start)) {
            return null;
        }
        // Layout: a row count byte, then per row a count byte and that many big-endian shorts.
        // Bytes 02 | 01 00 05 | 02 FF FF 00 01 give {{5}, {-1, 1}}.
        short[][] values = new short[this.readUnsignedByte()][];

        for(int row = 0; row < values.length; ++row) {
            values[row] = new short[this.readUnsignedByte()];

            for(int column = 0; column < values[row].length; ++column) {
                values[row][column] = this.readShort();
            }
        }

        return values;
    }


    private byte[][] readByte2D(int entry, int start) {
        // Same layout as readShort2D with one signed byte per value; like readShort4D it does not
        // pass entry on.
        if(!this.seekSection(-1, start)) {
            return null;
        }
        byte[][] values = new byte[this.readUnsignedByte()][];

        for(int row = 0; row < values.length; ++row) {
            values[row] = new byte[this.readUnsignedByte()];

            for(int column = 0; column < values[row].length; ++column) {
                values[row][column] = this.readByte();
            }
        }

        return values;
    }

    private short[][][] readShort3D(int entry, int start) {
        if(!this.seekSection(entry, start)) {
            return null;
        }
        // Three nested levels, each preceded by an unsigned byte count, ending in big-endian
        // shorts.
        short[][][] values = new short[this.readUnsignedByte()][][];

        for(int first = 0; first < values.length; ++first) {
            values[first] = new short[this.readUnsignedByte()][];

            for(int second = 0; second < values[first].length; ++second) {
                values[first][second] = new short[this.readUnsignedByte()];

                for(int third = 0; third < values[first][second].length; ++third) {
                    values[first][second][third] = this.readShort();
                }
            }
        }

        return values;
    }

    private byte[][][] readByte3D(int entry, int start) {
        // Same nesting as readShort3D with signed bytes; entry is not passed on here either.
        if(!this.seekSection(-1, start)) {
            return null;
        }
        byte[][][] values = new byte[this.readUnsignedByte()][][];

        for(int first = 0; first < values.length; ++first) {
            values[first] = new byte[this.readUnsignedByte()][];

            for(int second = 0; second < values[first].length; ++second) {
                values[first][second] = new byte[this.readUnsignedByte()];

                for(int third = 0; third < values[first][second].length; ++third) {
                    values[first][second][third] = this.readByte();
                }
            }
        }

        return values;
    }

    // Moves to a section; with an entry other than -1 it skips to that entry, or returns false if the entry is absent
    private boolean seekSection(int entry, int start) {
        try {
            // Layout for a level-indexed read: a count byte, count presence bytes, count int
            // offsets, then the bodies, with each offset measured from the byte after the offset
            // table. Example: count 3, present {1, 0, 1}, offsets {0, 0, 40} make a 1 + 3 + 12 =
            // 16-byte header, so entry 2 lands at start + 16 + 40 and entry 1 returns false.
            this.readPos = start;
            if(entry == -1) {
                return true;
            }
            int count;
            byte[] present = new byte[count = this.readUnsignedByte()];

            for(int index = 0; index < present.length; ++index) {
                present[index] = this.readByte();
            }

            if(present[entry] == 0) {
                return false;
            }
            int[] offsets = new int[count];

            for(int index = 0; index < offsets.length; ++index) {
                offsets[index] = this.readInt();
            }

            this.readPos += offsets[entry];
            return true;
        } catch (Exception e) {
            // An entry beyond count throws inside this try and returns false, so the caller yields
            // null just as for an absent entry.
            System.out.println("Error in beforeReadProcess =  start = " + start);
            return false;
        }
    }


    private void loadObjectData(int level) {
        try {
            // readPos is reset because the previous load left it somewhere in another file.
            this.readPos = 0;
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/SpData"));
            this.dataBuffer = new byte[input.available()];
            input.readFully(this.dataBuffer);
            // SpData begins with 20 big-endian int offsets, one per section, and each table is
            // read from its section with the level as entry. Sections 8 and 11 are not read, and
            // section 19 is parsed and the result discarded.
            int[] sections = new int[20];

            for(int index = 0; index < sections.length; ++index) {
                sections[index] = this.readInt();
            }

            exitData = this.readShort2D(level, sections[0]);
            spawnPoints = this.readIntArray(level, sections[1]);
            fighterData = this.readShort2D(level, sections[2]);
            mapLayerB = this.readShort3D(level, sections[3]);
            leverData = this.readShort2D(level, sections[4]);
            switchData = this.readShort2D(level, sections[5]);
            damageZoneData = this.readShort2D(level, sections[6]);
            gemBoxData = this.readShort2D(level, sections[7]);
            gateData = this.readShort2D(level, sections[9]);
            doorData = this.readShort2D(level, sections[10]);
            barrierData = this.readShort2D(level, sections[12]);
            platformData = this.readShort2D(level, sections[13]);
            beltData = this.readShort2D(level, sections[14]);
            beltCells = this.readShort2D(level, sections[15]);
            crateData = this.readShort2D(level, sections[16]);
            slopeData = this.readIntArray(level, sections[17]);
            mapLayerN = this.readShort2D(level, sections[18]);
            this.readShort3D(-1, sections[19]);
            // Dropping the buffer frees the file copy; the tables built from it hold their own
            // arrays.
            this.dataBuffer = null;
            input.close();
        } catch (Exception e) {
            System.out.println("loadObjectData error ex = " + e);
        }
    }

    final void loadDrawData() {
        try {
            this.readPos = 0;
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/DrawData"));
            this.dataBuffer = new byte[input.available()];
            input.readFully(this.dataBuffer);
            // DrawData begins with 13 section offsets. Every table is read with -1, so the same
            // tables serve all levels; section 1 is parsed and discarded.
            int[] sections = new int[13];

            for(int index = 0; index < sections.length; ++index) {
                sections[index] = this.readInt();
            }

            actorFrames = this.readShort3D(-1, sections[0]);
            this.readShort2D(-1, sections[1]);
            spriteFrames = this.readShort3D(-1, sections[2]);
            spriteClips = this.readShort3D(-1, sections[3]);
            spriteSequences = this.readByte3D(-1, sections[4]);
            boundsSizes = this.readShort2D(-1, sections[5]);
            boundsOffsets = this.readByte2D(-1, sections[6]);
            attackBoxSets = this.readByte2D(-1, sections[7]);
            attackFrameBoxes = this.readByte3D(-1, sections[8]);
            attackRects = this.readByte3D(-1, sections[9]);
            bodyOffsets = this.readByte2D(-1, sections[10]);
            bodySizes = this.readByte2D(-1, sections[11]);
            actionSequences = this.readShort3D(-1, sections[12]);
            this.dataBuffer = null;
            input.close();
        } catch (Exception e) {
            System.out.println("loadDrawData error ex = " + e);
        }
    }

    final void loadOtherData() {
        try {
            this.readPos = 0;
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/OtherData"));
            this.dataBuffer = new byte[input.available()];
            input.readFully(this.dataBuffer);
            // OtherData begins with four section offsets, of which only section 0 is read.
            int[] sections = new int[4];

            for(int index = 0; index < sections.length; ++index) {
                sections[index] = this.readInt();
            }

            cameraEvents = this.readByte2D(-1, sections[0]);
            this.dataBuffer = null;
            input.close();
        } catch (Exception e) {
            System.out.println("loadOtherData error ex = " + e);
        }
    }

    static void loadStringData() {
        try {
            String path = "/res/StringData";
            // Both lists come from StringData: the instructions from offset 0 and the about text
            // from offset 924. A failed read returns null, which replaces the field.
            instructionLines = loadStrings("/res/StringData", stringListOffsets[3]);
            aboutLines = loadStrings(path, stringListOffsets[4]);
        } catch (Exception e) {
            System.out.println("loadStringData error ex = " + e);
        }
    }

    final void loadPersonData() {
        try {
            this.readPos = 0;
            DataInputStream input = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/res/PersonData"));
            this.dataBuffer = new byte[input.available()];
            input.readFully(this.dataBuffer);
            // PersonData begins with 11 section offsets. Each read seeks to its own absolute
            // start, so sections 1, 4, 5, 8, 9 and 10 can be passed over without parsing.
            int[] sections = new int[11];

            for(int index = 0; index < 11; ++index) {
                sections[index] = this.readInt();
            }

            scripts = this.readShort3D(-1, sections[0]);
            personCells = this.readShort3D(-1, sections[2]);
            personShorts = this.readShort4D(-1, sections[3]);
            bossSpawns = this.readShort2D(-1, sections[6]);
            personBytes = this.readByte2D(-1, sections[7]);
            this.dataBuffer = null;
            input.close();
        } catch (Exception e) {
            System.out.println("loadPersonData error ex = " + e);
        }
    }

    private int readInt() {
        // Big-endian: bytes 00 00 01 2C give 300, and readPos advances by four. Reading past the
        // buffer throws, which the load method's catch logs.
        return (this.dataBuffer[this.readPos++] & 255) << 24 | (this.dataBuffer[this.readPos++] & 255) << 16 | (this.dataBuffer[this.readPos++] & 255) << 8 | this.dataBuffer[this.readPos++] & 255;
    }

    private short readShort() {
        // Big-endian and signed: bytes FF FE give -2, and readPos advances by two.
        return (short)((this.dataBuffer[this.readPos++] & 255) << 8 | this.dataBuffer[this.readPos++] & 255);
    }

    private byte readByte() {
        // Signed, so a stored 0x80 reads as -128.
        return this.dataBuffer[this.readPos++];
    }

    private int readUnsignedByte() {
        // Masks to 0 to 255, so a stored 0xFF counts as 255; every table count is read through
        // this helper.
        return this.dataBuffer[this.readPos++] & 255;
    }
}
