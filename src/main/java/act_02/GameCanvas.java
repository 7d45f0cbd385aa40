/*
 * Runs the whole game on one canvas: a thread started by the constructor loops about every 50 ms,
 * turning the latest key into actions for the current state (top-level screen) and subState
 * (screen inside a game), advancing that screen, then repainting. setState and setScreen switch
 * screens and load their images; startLoading shows a loading bar and then hands over to
 * setScreen(2), which builds the level from GameLoader tables through loadLevel and loadEnemies.
 * paint shares tick, textCounter and the camera with the update half, and drawWorld layers a
 * scrolled tile cache, sprites, foreground tiles and the HUD. Sprites reach the canvas through the
 * static current and Sprite.canvas.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Maps a tile number to its 1-based cell in tileSheet, which drawTileCell splits into column
	 * and row with tilesPerRow. Its length is also the cut-off: a tile number at or below
	 * -tileIds.length is a layered tile read from tileFrames instead.
	 */
	byte[] tileIds;

	/**
	 * One byte per map cell, row after row, mapWidth cells per row. A cell value c picks the entry
	 * pair starting at (|c| - 1) * 2 in tileLookup, and a negative c negates the tile number found
	 * there, which drawTileCell then draws mirrored.
	 */
	byte[] tileMap;

	/**
	 * Layered tiles, indexed by 127 - |tile|: column 0 is a layer mode, 1 the back tile and 2 the
	 * front tile. drawTiles draws both into the background, and drawWorld redraws the front one
	 * over sprites unless the mode is 1.
	 */
	byte[][] tileFrames;

	/**
	 * Two entries per map cell value: the even one is the tile number drawTiles draws, the odd one
	 * is what tileAt returns, and markTiles only flags cells where that odd value is nonzero.
	 */
	byte[] tileLookup;

	/**
	 * Ends the run loop, which then calls destroyApp; set by setState(4), openUrl and the exit
	 * prompt.
	 */
	private boolean quitRequested = false;

	/**
	 * When true, drawWorld repaints every visible tile into bufferImage instead of scrolling the
	 * cached background. loadLevel sets it, and so does resuming play from the pause screen.
	 */
	private boolean redrawAll = true;

	/**
	 * Follows the sound cursor: cursorCol 0 makes it false, any other column true. hideNotify and
	 * the pause screen read it to decide whether to stop and restart music.
	 */
	boolean musicOn = false;

	/**
	 * Tells resetGame whether to start fresh progress or fill mainActor from the saved player
	 * record.
	 */
	boolean loadSaved = false;

	/**
	 * Cleared by setScreen(2) on levels that host a spawned boss, and set again by loadLevel,
	 * resetGame and onBossDefeated.
	 */
	boolean exitsOpen = true;

	/**
	 * Number of 16-pixel cells across tileSheet, set in setScreen(2) before any tile is drawn; a
	 * sheet 256 pixels wide gives 16.
	 */
	private byte tilesPerRow;

	/**
	 * Top-level screen read by run and paint, for example 0 logo, 1 main menu, 5 in a game (see
	 * subState), 6 loading and 8 paused. setState is the usual way to change it; the pause screen
	 * writes it back directly.
	 */
	byte state;

	/**
	 * Mode given to startLoading. When the loading bar fills, 2 opens the level held in nextLevel
	 * and 11 opens the story panel.
	 */
	private byte loadTask;

	/**
	 * Screen inside a game while state is 5: 0 ending, 1 game over, 2 play, 3 story dialog, 4
	 * scripted animation, 5 message, 7 pause menu, 8 and 9 camera pan, 10 wipe, 11 story and hero
	 * panel, 12 results. setScreen assigns it after its switch, so each case there still sees the
	 * previous value.
	 */
	byte subState;

	/**
	 * Map size in 16-pixel tiles; the world is mapWidth << 4 by mapHeight << 4 pixels, which
	 * bounds the camera and drawTiles.
	 */
	byte mapHeight;

	byte mapWidth;

	/**
	 * Shake amplitude in pixels for each axis; updateGame negates it on every frame it is applied.
	 */
	private byte shakeX;

	private byte shakeY;

	/**
	 * Script id queued for the player, -1 when none. checkTriggers turns a queued id into
	 * setScreen(4) on the next update and then clears it.
	 */
	byte pendingAnim = -1;

	/**
	 * Level currently built, set at the end of setScreen(2) and used to index per-level tables
	 * during play; -1 before the first level.
	 */
	byte levelId = -1;

	/**
	 * Row of GameLoader.spawnPoints where the player enters the next level; checkExits and the
	 * menus set it before loading.
	 */
	private byte startIndex = -1;

	/**
	 * Level to load next. updateGame starts loading as soon as it is not -1, and run clears it
	 * after setScreen(2) has read it.
	 */
	byte nextLevel = -1;

	/**
	 * Page of the pause menu (subState 7): 1 the sliding list, 2 sound, 3 help, 4 confirm return
	 * to the main menu.
	 */
	private byte menuState;

	/**
	 * Facing given to the player, together with warpX and warpY, at the moment the wipe of
	 * subState 10 is fully closed.
	 */
	byte warpFacing;

	/**
	 * With savedState, the screen hideNotify interrupted; the pause screen copies both back when
	 * the left soft key is pressed.
	 */
	private byte savedSubState = 0;

	private byte savedState = 0;

	/**
	 * storyLines index shown by the message box in drawWorld; -1 hides it.
	 */
	private short textId;

	/**
	 * Frame counter shared by many screens for blinking, delays and progress; setState and
	 * setScreen reset it, so a screen's timing starts at 0 when it opens.
	 */
	private short tick = 0;

	/**
	 * shakeXCount and shakeYCount are frames of shake left on each axis; updateGame applies and
	 * counts them down, and loadLevel and level changes clear them.
	 */
	private short shakeXCount;

	private short shakeYCount;

	/**
	 * Distance in pixels used to place the camera ahead of the player; updateGame grows it by 6 a
	 * frame up to 130, and mirrorCamera swaps it to 240 minus itself.
	 */
	private short camOffset;

	/**
	 * Frames elapsed in the current camera event of subState 8.
	 */
	private short panTick = 0;

	/**
	 * y of the first line of scrolling text; each screen sets its own start value before
	 * scrolling.
	 */
	private short textY = 320;

	/**
	 * Row of GameLoader.cameraEvents played by subState 8.
	 */
	short eventIndex;

	/**
	 * Shared cycle index: the blinkColors step on the results and game-over screens, and the
	 * vertical scroll of the panel background in drawPanel.
	 */
	private int animPhase = 0;

	/**
	 * Characters of the current text typed so far; drawText grows it by one a frame.
	 */
	private int charCount = 0;

	/**
	 * World x of the left edge of the 240 by 320 view; drawing subtracts it from every world x.
	 */
	int camX;

	/**
	 * World y of the top edge of the view.
	 */
	int camY;

	/**
	 * Camera position at the last drawWorld; the difference to camX and camY tells how far to
	 * scroll the cached background.
	 */
	private int prevCamX;

	private int prevCamY;

	/**
	 * Tile range covering the view, computed by drawWorld for incremental redraws; the max values
	 * are exclusive and clamped to the map size.
	 */
	private int minTileX;

	private int maxTileX;

	private int minTileY;

	private int maxTileY;

	// 1 up, 2 down, 3 left, 4 right, 5 left soft key, 6 right soft key, 7 fire,
	// 8 key 0, 9 key 1, 10 key 3, 11 '#', 13 '*'
	private int keyAction;

	/**
	 * Last raw key code pressed, 0 after release.
	 */
	private int rawKey;

	/**
	 * Text id waiting to be shown; updateGame clears it when a level change starts.
	 */
	int pendingTextId = -1;

	/**
	 * Horizontal cursor for two-choice rows such as sound on and off.
	 */
	private int cursorCol;

	/**
	 * Vertical cursor for lists: the pause menu, the hero slots and, through menuChoice, the main
	 * menu.
	 */
	private int cursorRow;

	/**
	 * Highlighted main menu entry, 0 to 6, kept in step with cursorRow.
	 */
	private int menuChoice;

	/**
	 * Set by the constructor and returned by instance(), so other classes can reach the canvas.
	 */
	private static GameCanvas current = null;

	private Font font;

	private GameLoader loader;

	/**
	 * Sprites updated and drawn as one group, rebuilt by each loadLevel; hitActors searches it for
	 * bosses.
	 */
	private Actor2[] actors;

	/**
	 * One Pickup per row of GameLoader.pickupData[level], or null on levels without them;
	 * findPickup expects it not to be null.
	 */
	Pickup[] pickups;

	/**
	 * Two slots filled from the level's boss table; checkTriggers sets the array to null on levels
	 * without one, and loadLevel recreates it when needed.
	 */
	private Boss[] bosses = new Boss[2];

	/**
	 * The sprite under control, which the camera, HUD and damage follow; loadLevel points it at
	 * mainActor, while the hero showcase creates its own Actor.
	 */
	Actor player;

	/**
	 * Hero kept across levels, created by resetGame; its variant is the chosen hero type.
	 */
	Actor mainActor;

	/**
	 * Non-player actor placed by loadLevel from GameLoader.npcData; drawWorld shows a tip icon
	 * above it.
	 */
	Actor npc;

	/**
	 * Fixed pools of ten; resetGame creates the objects, and setScreen(2) marks them all dead when
	 * a level loads.
	 */
	Projectile[] heroShots = new Projectile[10];

	Projectile[] enemyShots = new Projectile[10];

	/**
	 * Level objects built by loadEnemies, one per row of the matching GameLoader table, or null
	 * when the level has none.
	 */
	Enemy[] levers;

	Enemy[] switches;

	Enemy[] damageZones;

	private Enemy[] gates;

	Enemy[] gemBoxes;

	Enemy[] swarm;

	/**
	 * Doors, barriers and traps built in setScreen(2); doors and traps wake when checkTriggers
	 * sees them in view, while barriers start alive.
	 */
	Hazard[] doors;

	Hazard[] barriers;

	Hazard[] traps;

	/**
	 * Platforms and belts are rebuilt in setScreen(2) after loadLevel, which first sets both to
	 * null, so the rebuild has to come later.
	 */
	Mover[] platforms;

	Mover[] belts;

	/**
	 * Player2 objects built from GameLoader.crateData, updated and drawn like the other sprite
	 * groups.
	 */
	Player2[] crates;

	/**
	 * Pool of five effects created by resetGame and made dead by clearEffects on every level load.
	 */
	Effect[] effects = new Effect[5];

	/**
	 * Pool of five bullets; setScreen(2) replaces them with new objects, and dropBullet takes a
	 * dead one through findFree.
	 */
	Bullet[] bullets = new Bullet[5];

	/**
	 * Ten Enemy objects, created only when the level has gem boxes.
	 */
	Enemy[] gems;

	/**
	 * Background buffer holding the tiles around the camera, copied to the screen each frame by
	 * drawWorld.
	 */
	Image bufferImage = null;

	Graphics bufferGraphics = null;

	/**
	 * Scratch image: drawWorld draws bufferImage into it shifted by the camera move, adds the
	 * uncovered tiles, then copies it back into bufferImage.
	 */
	Image cacheImage = null;

	Graphics cacheGraphics = null;

	/**
	 * Tile atlas of 16-pixel cells that drawTileCell cuts tiles from.
	 */
	Image tileSheet;

	Image[] spriteImages = new Image[23];

	Image[] actImages = new Image[28];

	Image[] tellImages = new Image[1];

	Image[] menuImages = new Image[8];

	Image[] otherImages = new Image[7];

	Image[] winImages = new Image[2];

	Image[] dialogImages = new Image[1];

	Image[] gmImages = new Image[2];

	Image[] hudImages = new Image[7];

	Image[] projectImages = new Image[6];

	Image invincibleImage = null;

	Image tipImage = null;

	Image[] roleImages = new Image[12];

	/**
	 * Static, so the logo images survive screen changes; paint clears them once the rolling logo
	 * ends.
	 */
	static Image[] logoImages = new Image[13];

	private String currentText = null;

	/**
	 * Horizontal offset of the hero bio text in the showcase (state 13); the text is drawn at 240
	 * + bioScroll, so it starts just off the right edge.
	 */
	private int bioScroll = 0;

	/**
	 * posePhase indexes previewPoses for the previewed hero, and poseRepeats counts finished loops
	 * of the current pose.
	 */
	private int posePhase;

	private int poseRepeats;

	// first animation sequence of each hero
	private static byte[] heroFirstRows = {0, 17, 27, 37, 47};

	byte deathDelay = 0;

	/**
	 * True until loadLevel runs once; while it stays true, the main menu's second entry opens
	 * state 11's page instead of loading a saved game.
	 */
	private boolean firstTime = true;

	/**
	 * Slide-in distance of the results and game-over panels; each frame moves them 5 or 8 pixels,
	 * up to 190.
	 */
	private int slideX;

	private boolean sliding;

	private boolean slideDone;

	private boolean slideEnded;

	/**
	 * Number shown by the results tally: it climbs to gemsToCount and then drains back to 0 into
	 * the bar.
	 */
	private int gemsShown;

	/**
	 * Gems to tally, copied from player.gemCount by setScreen(12); the drain may lower it by whole
	 * 64-point blocks.
	 */
	private int gemsToCount;

	/**
	 * Each colour appears twice, so blinking text keeps a colour for two frames.
	 */
	private int[] blinkColors;

	/**
	 * Points below 64 left over from earlier tallies; run adds them to the next tally when it
	 * converts points into life.
	 */
	int gemCarry;

	/**
	 * Copy of gemCarry taken when a tally is confirmed; the results bar starts from it.
	 */
	private int shownGemCarry;

	/**
	 * True when typing has reached the end of the current page; drawText then keeps the whole page
	 * shown.
	 */
	private boolean textDone;

	/**
	 * Lines the dialog has paged past; drawText adds that many lines of characters to its typing
	 * limit.
	 */
	private byte pageIndex;

	/**
	 * Shared counter: half-height of the wipe and letterbox bars, blink index on some screens, and
	 * pauses in the results tally; screens reset it before use.
	 */
	short textCounter;

	/**
	 * firstLine is the first wrapped row shown; lastLine is set by drawWrapped to the index of the
	 * last row, so run can tell whether more rows remain.
	 */
	private byte firstLine;

	private byte lastLine;

	/**
	 * Turns on the message box of drawWorld; showMessage sets it and finishing the message clears
	 * it.
	 */
	boolean showText;

	/**
	 * Second step of the exit prompt of state 16: the first left soft key sets it, the next one
	 * calls openUrl.
	 */
	private boolean exitConfirmed;

	/**
	 * Position the player is moved to when the wipe closes; showMessage stores the player's
	 * position here.
	 */
	short warpX;

	short warpY;

	/**
	 * Main menu page: 1 the title image with a blinking prompt, 2 the list of entries.
	 */
	private byte menuPage;

	// hero type for each selection slot
	private static byte[] heroBySlot = {0, 2, 4, 1, 3};

	// HUD icon for each hero type
	private static byte[] heroIconCells = {0, 3, 1, 4, 2};

	/**
	 * Hero type previewed in the selection panel, taken from heroBySlot for the cursor slot.
	 */
	private byte previewHero;

	/**
	 * Set once the end of a pan has waited 10 frames; drawWorld then shrinks the letterbox and
	 * returns to play.
	 */
	private boolean panEnding;

	private int panEndTimer;

	/**
	 * Set by choosing the first pause-menu entry; paint slides the menu away and then calls
	 * handleMenuKey(7) again.
	 */
	private boolean menuClosing;

	/**
	 * Each row lists backdropLayers rows shown one per frame; the showcase plays the rows in order
	 * and stays on the last, where the hero runs its script.
	 */
	private int[][] backdropSequences;

	/**
	 * Static, so the showcase position keeps its value across canvas instances.
	 */
	private static int seqIndex = 0;

	private static int seqStep = 0;

	/**
	 * Pixels per frame moved by scrollText; the info pages use 8 while down is held and 3
	 * otherwise, the intro uses 1.
	 */
	private short scrollSpeed;

	boolean showLogoOnly;

	boolean inGame;

	private int[][] backdropLayers;

	/**
	 * Bio lines per hero variant, shown by the showcase.
	 */
	private String[][] heroBios;

	/**
	 * panelMode picks what drawPanel shows: panelStory before the dialog, panelClear after it,
	 * panelSelect for hero selection; the next three fields hold those fixed codes.
	 */
	private byte panelMode;

	private byte panelStory;

	private byte panelClear;

	private byte panelSelect;

	/**
	 * Frame within the current pose sequence of the panel preview.
	 */
	private int poseStep;

	/**
	 * Three lines per selection slot, indexed by cursorRow.
	 */
	private String[][] skillTexts;

	// per hero: {sequence, repeats} pairs for the selection preview
	private static byte[][][] previewPoses = {
		{{0, 2}, {8, 2}, {0, 2}},
		{{17, 2}, {23, 2}, {17, 1}},
		{{27, 2}, {33, 2}, {27, 1}},
		{{37, 2}, {43, 2}, {37, 1}},
		{{47, 2}, {53, 2}}
	};

	/**
	 * Entry within the current stage's story script.
	 */
	private byte storyIndex;

	/**
	 * speakerSlot indexes the box mode and textSlot the text of the current entry in storyScripts;
	 * both step by two as storyIndex grows.
	 */
	private byte speakerSlot;

	private byte textSlot;

	/**
	 * tipTick steps through tipFrames (icon cell) and tipBob (vertical offset) together, giving an
	 * eight-frame animation above the npc.
	 */
	private int tipTick;

	private byte[] tipFrames;

	private int[] tipBob;

	/**
	 * Rows {stage, icon cell, goal}: while GameLoader.currentStage matches, drawWorld shows the
	 * icon, the stage's stageFlags value and the goal.
	 */
	private byte[][] stageGoals;

	/**
	 * True while the wipe of subState 10 is closing; cleared once it is fully closed and the
	 * player has been moved.
	 */
	private boolean wipeClosing;

	private int flashTick;

	/**
	 * Four hidden then five shown frames; screens step an index through it to blink prompts.
	 */
	private int[] blinkPattern;

	/**
	 * Frame of the spinning gem in the HUD.
	 */
	private int gemSpinTick;

	/**
	 * Pose sequence drawn in drawPanel; setScreen(11) starts it at the hero's first sequence.
	 */
	private int poseSequence;

	private int blinkTick;

	private int promptBlinkTick;

	/**
	 * Last rectangle from viewRect or bigViewRect, reused within one drawing loop.
	 */
	private int[] scratchRect;

	/**
	 * Starting x of the four pause-menu slices; each one starts further left, so they arrive one
	 * after another.
	 */
	private byte[] sliceOffsets;

	/**
	 * Slices still centred while the menu closes; one more leaves each frame.
	 */
	private int sliceCount;

	/**
	 * Distance the slices have moved in while opening, 10 a frame.
	 */
	private int sliceX;

	/**
	 * Set once the last slice is centred; only then does the menu take up and down and draw its
	 * labels.
	 */
	private boolean menuOpen;

	/**
	 * Set when the closing slices have left the screen; handleMenuKey then resumes play.
	 */
	private boolean menuClosed;

	/**
	 * x of the departing slices while closing, 10 more each frame.
	 */
	private int sliceShift;

	/**
	 * Characters per wrapped row in drawText and drawWrapped.
	 */
	private byte charsPerLine;

	/**
	 * Last character index drawText typed to, reused once the page is done.
	 */
	private int lastEnd;

	/**
	 * Box mode of the message box: 1 draws the dialog image as is, other values draw it with
	 * transform 1.
	 */
	short textBoxMode;

	/**
	 * Lit cells of the loading bar, 0 to 17; loadBarTick halves its speed.
	 */
	private int loadBarStep;

	private int loadBarTick;

	/**
	 * Lines drawn on the loading screen.
	 */
	private String[] helpLines;

	/**
	 * Frames the rolling logo has run; static, so setState does not reset it.
	 */
	private static int rollCounter;

	/**
	 * Clip rectangles {x, y, w, h} for the rolling logo, indexed by a 1-based id.
	 */
	private final short[][] rollSprites;

	/**
	 * Frame of rollSeq drawn by drawRollLogo.
	 */
	private int rollIndex;

	/**
	 * Row of rollDefs for each frame of the rolling logo; repeated values hold the first and last
	 * pictures longer.
	 */
	private final byte[] rollSeq;

	/**
	 * Rows of four-short entries {image id, sprite id, x, y} drawn by drawRollLogo.
	 */
	private final short[][] rollDefs;

	/**
	 * Per-frame marks, indexed [column][row] from the camera's top-left tile, of tiles whose front
	 * layer must be drawn again over sprites.
	 */
	private boolean[][] tileVisible;

	/**
	 * Scratch rectangle used by markTiles.
	 */
	private int[] rect;

	/**
	 * speakingA and speakingB ask drawWorld for a bubble this frame and are cleared after each
	 * frame; firstA and firstB turn off for good once a bubble has timed out.
	 */
	boolean speakingA;

	private boolean firstA;

	boolean speakingB;

	private boolean firstB;

	/**
	 * Rows {x, y, w, h, level, text index} of speech areas; inSpeechRectA copies the matching row
	 * into speechRectA.
	 */
	private int[][] speechDataA;

	/**
	 * Indexed by text index: the first six are y offsets for the text, the next six for the bubble
	 * image.
	 */
	private byte[] speechOffsets;

	private int[] speechRectA;

	private int[] speechRectB;

	/**
	 * Frames and steps counted while a speech bubble is shown.
	 */
	private int bubbleTick;

	private int bubbleSteps;

	private int[][] speechDataB;

	/**
	 * Help page, 0 or 1.
	 */
	private int helpPage;

	/**
	 * Fills the tables, then registers the canvas as current and Sprite.canvas and creates the
	 * loader before setState(0) loads the logo; the thread starts last, so run begins with every
	 * field set.
	 */
	GameCanvas() {
		slideX = 0;
		slideDone = false;
		slideEnded = false;
		gemsShown = 0;
		gemsToCount = 0;
		blinkColors = new int[]{16711680, 16711680, 65280, 65280, 255, 255, 16776960, 16776960};
		gemCarry = 0;
		shownGemCarry = 0;
		textDone = false;
		pageIndex = 0;
		textCounter = 0;
		showText = false;
		exitConfirmed = false;
		previewHero = 0;
		panEnding = false;
		menuClosing = false;
		backdropSequences = new int[][]{
			{2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0, 2, 2, 1, 1, 0, 0},
			{5, 5, 5, 5, 5, 5, 5, 5, 5},
			{3, 3},
			{7, 7},
			{4, 4},
			{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6}
		};
		scrollSpeed = 3;
		showLogoOnly = false;
		inGame = false;
		backdropLayers = new int[][]{
			{23, 0, 45, 60, 22, 0, 0, 0},
			{23, 0, 45, 46, 22, 0, 0, 0},
			{23, 0, 45, 32, 22, 0, 0, 0},
			{22, 0, 0, 0},
			{25, 0, 0, 0},
			{26, 0, 45, 60, 22, 0, 0, 0},
			{27, 0, 0, 0},
			{24, 0, 0, 0}
		};
		heroBios = new String[][]{
			{"\u6c34\u661f\u5b88\u62a4\u8005", "", "\u8ddd\u79bb\u94f6\u6cb3\u7cfb\u6700\u8fdc",
				"\u7684\u5b88\u62a4\u8005\uff0c\u5728\u661f", "\u7cfb\u7684\u8fb9\u7f18\u624b\u6301\u673a",
				"\u5149\u5251\u5b88\u671b\u7740\u6574\u4e2a", "\u94f6\u6cb3\u7cfb\u7684\u8fd0\u8f6c\u3002"},
			{"\u706b\u661f\u5b88\u62a4\u8005", "", "\u94f6\u6cb3\u7cfb\u4e2d\u6700\u5bcc",
				"\u6709\u7231\u5fc3\u7684\u5b88\u62a4", "\u8005\uff0c\u4ee5\u661f\u7cfb\u6838",
				"\u5fc3\u51dd\u805a\u7684\u80fd\u91cf", "\u4e4b\u706b\u591a\u6b21\u51fb\u9000",
				"\u7834\u574f\u8005\u7684\u529f\u51fb\u3002"},
			{"\u91d1\u661f\u5b88\u62a4\u8005", "", "\u813e\u6c14\u66b4\u8e81\u7684\u5b88",
				"\u62a4\u8005\u7ecf\u5e38\u4e0e\u94f6", "\u6cb3\u7cfb\u4e2d\u7684\u7834\u574f",
				"\u8005\u53d1\u751f\u51b2\u7a81\uff0c", "\u529f\u51fb\u65f6\u603b\u662f\u903c",
				"\u7684\u654c\u4eba\u65e0\u8def\u53ef", "\u9000\u3002"},
			{"\u571f\u661f\u5b88\u62a4\u8005", "", "\u571f\u661f\u5b88\u62a4\u8005\u7684\u706b",
				"\u7bad\u70ae\u5a01\u529b\u6781\u5927\u662f", "\u4f17\u591a\u4fb5\u5165\u8005\u7684\u514b",
				"\u661f\uff0c\u603b\u662f\u5728\u80cc\u540e", "\u4fdd\u62a4\u7740\u5176\u5b83\u7684\u5b88",
				"\u62a4\u8005"},
			{"\u6728\u661f\u5b88\u62a4\u8005", "", "\u94f6\u6cb3\u7cfb\u884c\u661f\u4e2d\u6700",
				"\u53d7\u6b22\u8fce\u7684\u5b88\u62a4\u8005", "\uff0c\u624b\u6301\u673a\u67aa\uff0c\u4ee5",
				"\u8f83\u5feb\u7684\u529f\u51fb\u901f\u5ea6", "\u591a\u6b21\u51fb\u9000\u94f6\u6cb3\u7cfb",
				"\u4e2d\u7684\u4fb5\u5165\u8005\u3002"}
		};
		panelStory = 1;
		panelClear = 2;
		panelSelect = 3;
		poseStep = 0;
		skillTexts = new String[][]{
			{"\u6c34\u661f\u5b88\u62a4\u8005\u7684\u6fc0\u5149",
				"\u5251\u7efc\u5408\u5b9e\u529b\u5f88\u5f3a\uff0c", "\u9002\u5408\u5168\u90e8\u573a\u666f\u3002"},
			{"\u91d1\u661f\u5b88\u62a4\u8005\u7684\u9707\u5730", "\u51fb\u4f7f\u7528\u65f6\u5168\u8eab\u5904\u4e8e",
				"\u65e0\u654c\u72b6\u6001\u3002"},
			{"\u6728\u661f\u5b88\u62a4\u8005\u7684\u673a\u67aa", "\u5c04\u901f\u6700\u5feb\uff0c\u53ef\u4ee5\u5728",
				"\u8fdc\u8ddd\u79bb\u6740\u654c\u3002"},
			{"\u706b\u661f\u5b88\u62a4\u8005\u7684\u70c8\u7130",
				"\u55b7\u53d1\u662f\u5a01\u529b\u5f3a\u5927,\u9002",
				"\u5408\u5bf9\u4ed8\u5f3a\u5927\u7684\u654c\u4eba\u3002"},
			{"\u571f\u661f\u5b88\u62a4\u8005\u7684\u706b\u7bad", "\u70ae\u8fdc\u7a0b\u5a01\u529b\u6700\u5f3a\uff0c",
				"\u53ea\u662f\u5c04\u901f\u8f83\u6162\u3002"}
		};
		storyIndex = 0;
		textSlot = 0;
		tipTick = 0;
		tipFrames = new byte[]{0, 0, 1, 1, 2, 2, 3, 3};
		tipBob = new int[]{2, 2, 0, 0, -2, -2, 0, 0};
		stageGoals = new byte[][]{
			{1, 1, 7},
			{3, 2, 4},
			{6, 3, 4},
			{9, 0, 8}
		};
		wipeClosing = false;
		flashTick = 0;
		blinkPattern = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
		gemSpinTick = 0;
		poseSequence = 1;
		blinkTick = 0;
		scratchRect = null;
		sliceOffsets = new byte[]{-74, -84, -94, -104};
		sliceCount = 3;
		menuOpen = false;
		menuClosed = false;
		sliceShift = -26;
		charsPerLine = 12;
		lastEnd = 0;
		loadBarStep = 0;
		loadBarTick = 0;
		helpLines = new String[]{
			"操作说明",
			"向左跑：方向键左/数字键4",
			"向右跑：方向键右/数字键6",
			"跳   跃：数字键 1 / 2 / 3",
			"下   蹲：方向键下/数字键8",
			"攻   击：数字键5"
		};
		rollSprites = new short[][]{
			{0, 0, 51, 60},
			{0, 0, 49, 29},
			{0, 0, 48, 29},
			{0, 0, 48, 46},
			{0, 0, 46, 46},
			{0, 0, 50, 50},
			{0, 0, 48, 72},
			{0, 0, 51, 60}
		};
		rollSeq = new byte[]{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
			17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
			33, 33, 33, 33, 33, 33, 33, 33, 33, 33
		};
		rollDefs = new short[][]{
			{4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88},
			{4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
			{4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100},
			{4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
			{4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
			{8, 8, 62, 73},
			{7, 7, 64, 80},
			{1, 1, 62, 72},
			{4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
			{8, 8, 62, 73},
			{7, 7, 64, 80, 8, 8, 114, 73},
			{1, 1, 62, 72, 7, 7, 116, 80},
			{8, 8, 10, 73, 1, 1, 114, 72},
			{7, 7, 11, 80, 8, 8, 62, 73},
			{1, 1, 10, 72, 7, 7, 64, 80, 8, 8, 114, 73},
			{1, 1, 62, 72, 7, 7, 116, 80},
			{8, 8, 10, 73, 1, 1, 114, 72},
			{7, 7, 11, 80, 8, 8, 62, 73},
			{1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73},
			{4, 4, 66, 92, 7, 7, 116, 80},
			{8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72},
			{7, 7, 11, 80, 4, 4, 66, 79},
			{1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73},
			{4, 4, 66, 76, 7, 7, 116, 80},
			{6, 6, 10, 103, 4, 4, 66, 80, 1, 1, 114, 72},
			{6, 6, 10, 101, 4, 4, 66, 80},
			{6, 6, 10, 92, 4, 4, 66, 80, 8, 8, 114, 73},
			{6, 6, 10, 88, 4, 4, 66, 80, 7, 7, 116, 80},
			{6, 6, 10, 84, 4, 4, 66, 80, 1, 1, 114, 72},
			{6, 6, 10, 83, 4, 4, 66, 80},
			{6, 6, 10, 89, 4, 4, 66, 80, 5, 5, 116, 102},
			{6, 6, 10, 89, 4, 4, 66, 80, 5, 5, 116, 100},
			{6, 6, 10, 89, 4, 4, 66, 80, 5, 5, 116, 91},
			{6, 6, 10, 83, 4, 4, 66, 80, 5, 5, 118, 86}
		};
		tileVisible = new boolean[12][14];
		rect = new int[4];
		speakingA = false;
		firstA = true;
		speakingB = false;
		firstB = true;
		speechDataA = new int[][]{
			{66, 253, 84, 52, 0, 0},
			{286, 250, 49, 57, 0, 1},
			{1417, 301, 65, 54, 0, 3},
			{432, 240, 48, 48, 8, 4}
		};
		speechOffsets = new byte[]{-30, -26, -39, -87, -37, -77, -33, -30, -43, -90, -41, -80};
		speechRectA = new int[6];
		speechRectB = new int[6];
		bubbleTick = 0;
		bubbleSteps = 0;
		speechDataB = new int[][]{
			{1230, 111, 28, 57, 0, 2}
		};

		setFullScreenMode(true);
		current = this;
		loader = new GameLoader();
		// Sprites reach the canvas and loader through these statics, so they must be set before
		// any sprite is built.
		Sprite.canvas = current;
		Sprite.loader = loader;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		rawKey = 0;
		keyAction = 0;
		// State 0 loads the logo images, which run shows for about 42 frames.
		setState((byte) 0, 0);
		GameLoader.loadStringData();
		new Thread(this).start();
	}

	static GameCanvas instance() {
		// Returns the canvas set by the constructor, or null before one exists.
		return current;
	}

	final void releaseResources() {
		// Drops what the hero showcase used before the main menu opens: the shots, two sprite
		// images, the showcase player and all action images. player stays null until loadLevel
		// assigns mainActor, so code running before that must not use it.
		for (int i = 0; i < heroShots.length; i++) {
			heroShots[i] = null;
		}
		spriteImages[1] = null;
		spriteImages[21] = null;
		player = null;
		for (int i = 0; i < actImages.length; i++) {
			actImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Places the player for a scripted scene, runs the given script and resets the bio scroll.
	 */
	final void placeActor(int hero, int script, int facing, int x, int y) {
		// bioScroll restarts at 0 so the bio text of state 13 slides in from the right edge again.
		bioScroll = 0;
		player.posX = x;
		player.posY = y;
		player.variant = hero;
		player.setFacing((byte) facing);
		player.startScript(script);
	}

	static Sprite findFree(Sprite[] sprites) {
		// Returns the first entry whose alive is false, or null when all are busy; entries must
		// not be null.
		for (int i = 0; i < sprites.length; i++) {
			if (!sprites[i].alive) {
				return sprites[i];
			}
		}
		return null;
	}

	static boolean intersects(int[] a, int[] b) {
		// Tests overlap of two {x, y, w, h} rectangles with strict comparisons, so touching edges
		// don't count: a at x 0 width 16 and b at x 16 give 16 > 16, false. Either array null
		// gives false.
		if (a != null && b != null) {
			if (a[0] < b[0] + b[2] && a[0] + a[2] > b[0] && a[1] < b[1] + b[3] && a[1] + a[3] > b[1]) {
				return true;
			}
			return false;
		}
		return false;
	}

	final int[] viewRect() {
		// Returns a new array on each call, the screen rectangle in world pixels.
		int[] view = new int[4];
		view[0] = camX;
		view[1] = camY;
		view[2] = 240;
		view[3] = 320;
		return view;
	}

	/**
	 * A 100 px margin on every side, so shots just off-screen still get drawn.
	 */
	final int[] bigViewRect() {
		int[] view = new int[4];
		view[0] = camX - 100;
		view[1] = camY - 100;
		view[2] = 340;
		view[3] = 420;
		return view;
	}

	final void setScreen(byte screen) {
		// Switches the in-game screen: each case prepares what the new screen reads, then subState
		// and tick are set. Case 2 builds the level from nextLevel and startIndex; its errors are
		// caught and printed with a step number, and the method then goes on with the rest.
		switch (screen) {
		case 0:
			textY = 160;
			loader.loadWinImage();
			break;
		case 1:
			slideX = 0;
			sliding = true;
			GameLoader.loadGameOverImages();
			break;
		case 2: {
			roleImages[0] = null;
			// Reads nextLevel before run clears it after this call returns.
			byte level = nextLevel;
			int debug = 0;
			try {
				debug = 1;
				// Needed before any tile is drawn, since drawTileCell divides by it.
				tilesPerRow = (byte) (tileSheet.getWidth() / 16);
				debug = 2;
				loadLevel(level);
				debug = 3;
				loadEnemies(level);
				// Doors, barriers, platforms, belts and crates come from GameLoader tables not
				// indexed by level here, while traps are looked up per level in trapData.
				if (GameLoader.doorData != null) {
					doors = new Hazard[GameLoader.doorData.length];
					for (int i = 0; i < doors.length; i++) {
						doors[i] = new Hazard(level, i, 0);
					}
				} else {
					doors = null;
				}
				if (GameLoader.trapData[level] != null) {
					traps = new Hazard[GameLoader.trapData[level].length];
					for (int i = 0; i < traps.length; i++) {
						traps[i] = new Hazard(level, i, 3);
					}
				} else {
					traps = null;
				}
				if (GameLoader.barrierData != null) {
					barriers = new Hazard[GameLoader.barrierData.length];
					for (int i = 0; i < barriers.length; i++) {
						barriers[i] = new Hazard(level, i, 2);
						barriers[i].alive = true;
					}
				} else {
					barriers = null;
				}
				if (GameLoader.platformData != null) {
					platforms = new Mover[GameLoader.platformData.length];
					for (int i = 0; i < platforms.length; i++) {
						platforms[i] = new Mover(i, 0);
					}
				} else {
					platforms = null;
				}
				if (GameLoader.beltData != null) {
					belts = new Mover[GameLoader.beltData.length];
					for (int i = 0; i < belts.length; i++) {
						belts[i] = new Mover(i, 100);
					}
				} else {
					belts = null;
				}
				if (GameLoader.crateData != null) {
					crates = new Player2[GameLoader.crateData.length];
					for (byte i = 0; i < crates.length; i++) {
						crates[i] = new Player2(i);
					}
				} else {
					crates = null;
				}
				for (int i = 0; i < bullets.length; i++) {
					bullets[i] = new Bullet();
				}
				// heroShots and enemyShots must already hold objects, as resetGame creates them.
				// Otherwise this throws and is reported through the catch.
				for (int i = 0; i < heroShots.length; i++) {
					heroShots[i].alive = false;
					enemyShots[i].alive = false;
				}
				// levelId is set only after every object is built, so per-level lookups elsewhere
				// keep the old level until the build succeeds.
				levelId = level;
				// Saves the player record once the level is built.
				GameLoader.savePlayerRecord(player);
			} catch (Exception e) {
				System.out.println("init game error = " + e + " debug = " + debug);
			}
			// On these levels the main actor is hidden and script 9 starts at once; pendingAnim
			// also stays set, so checkTriggers opens subState 4 on the next update. Levels 3 and
			// 23 only queue a script.
			switch (nextLevel) {
			case 0:
			case 2:
			case 8:
			case 10:
			case 13:
			case 14:
			case 16:
			case 21:
			case 25:
				mainActor.visible = false;
				pendingAnim = 9;
				player.startScript(pendingAnim);
				break;
			case 3:
				pendingAnim = 22;
				break;
			case 23:
				pendingAnim = 0;
				break;
			default:
				break;
			}
			// The exits are closed on levels that host a spawned boss. loadLevel opens them again
			// for every other level, and onBossDefeated once the boss is beaten.
			for (int i = 0; i < GameLoader.bossSpawns.length; i++) {
				if (nextLevel == GameLoader.bossSpawns[i][6]) {
					exitsOpen = false;
				}
			}
			break;
		}
		case 3:
		case 5:
			// Story dialog and message both start typing from the first character of the first
			// page.
			textDone = false;
			charCount = 0;
			tick = 0;
			pageIndex = 0;
			loader.loadDialogImages();
			break;
		case 4:
			player.scriptId = pendingAnim;
			player.scriptStep = -1;
			player.updateState();
			break;
		case 7:
			loader.loadGmImages();
			// Resets the slice animation so the pause menu slides in again each time it opens.
			menuState = 1;
			cursorRow = 0;
			cursorCol = 0;
			gemSpinTick = 0;
			sliceX = 0;
			sliceCount = 3;
			sliceShift = -26;
			menuOpen = false;
			menuClosed = false;
			menuClosing = false;
			break;
		case 8:
			// A camera pan starts at tick 0 with the letterbox bars at zero height.
			tick = 0;
			textCounter = 0;
			break;
		case 10:
			// The wipe starts closed: paint lowers textCounter by 10 a frame to 0 (10 frames),
			// moves the player to warpX and warpY, then raises it again and returns to play once
			// it passes 100.
			textCounter = 100;
			wipeClosing = true;
			break;
		case 11:
			storyIndex = 0;
			speakerSlot = 1;
			textSlot = 0;
			// Advances to the next stage, so each visit to the story panel belongs to a later
			// stage; resetGame starts it at -1, so the first visit is stage 0.
			GameLoader.currentStage++;
			panelMode = panelStory;
			poseSequence = heroFirstRows[mainActor.variant];
			promptBlinkTick = 0;
			posePhase = 0;
			poseRepeats = 0;
			break;
		case 12:
			tick = 0;
			player.dropTimer = 0;
			// The tally counts the gems collected in the level; run resets gemCount only when the
			// player confirms.
			gemsToCount = player.gemCount;
			slideX = 0;
			gemsShown = 0;
			textCounter = 0;
			tick = 0;
			sliding = true;
			slideDone = false;
			slideEnded = false;
			break;
		default:
			break;
		}
		this.subState = screen;
		tick = 0;
	}

	final void showMessage(int id) {
		// Opens the message box on storyLines[id] from its first character and stores the player's
		// position as the warp point.
		showText = true;
		textCounter = 0;
		warpX = (short) player.posX;
		warpY = (short) player.posY;
		textDone = false;
		charCount = 0;
		pageIndex = 0;
		firstLine = 0;
		lastLine = 0;
		if (firstLine == 0 && lastLine == 0) {
			textId = (short) id;
		}
	}

	private void clearEffects() {
		// effects must hold objects, which resetGame creates.
		for (int i = 0; i < effects.length; i++) {
			effects[i].alive = false;
		}
	}

	private void loadLevel(int level) {
		// Places the player and npc, resets per-level counters and builds the actors list; enemies
		// and movers come afterwards from loadEnemies and setScreen(2). Errors are printed with
		// the last step reached and leave the later fields as they were.
		int debug = 0;
		try {
			debug = 1;
			Vector list = new Vector();
			player = mainActor;
			// spawn point packs x, y and facing into one int
			player.nextX = GameLoader.spawnPoints[startIndex] >> 21 & 0x7ff;
			// Example: a spawn value of (100 << 21) | (200 << 10) | 1 gives x 100, y 200 and
			// facing 1; each coordinate has 11 bits, so 0 to 2047.
			player.nextY = GameLoader.spawnPoints[startIndex] >> 10 & 0x7ff;
			player.setFacing((byte) (GameLoader.spawnPoints[startIndex] & 1));
			player.posX = player.nextX;
			player.posY = player.nextY;
			player.alive = true;
			player.visible = true;
			// Resets power to the hero type's base value.
			player.power = player.heroPower[mainActor.variant];
			player.setState((byte) 0);
			// The camera is snapped only after the position and facing are set, since resetCamera
			// reads both.
			resetCamera();
			redrawAll = true;
			player.invulnerable = false;
			exitsOpen = true;
			inGame = false;
			firstTime = false;
			showLogoOnly = false;
			if (GameLoader.npcData[level] != null) {
				npc.nextX = GameLoader.npcData[level][0];
				npc.nextY = GameLoader.npcData[level][1];
				npc.npcKind = npc.npcKinds[GameLoader.npcData[level][2]];
				// Kind 8 takes variant 12 directly.
				if (npc.npcKind == 8) {
					npc.variant = 12;
				} else {
					// For kinds other than 8, npcVariants is indexed by kind%4-1. Kinds that are
					// multiples of 4 would index -1.
					npc.variant = npc.npcVariants[npc.npcKind % 4 - 1];
				}
				npc.setFacing((byte) GameLoader.npcData[level][3]);
				npc.posX = npc.nextX;
				npc.posY = npc.nextY;
				npc.visible = true;
				npc.setState((byte) 0);
				resetCamera();
				redrawAll = true;
				npc.invulnerable = false;
				npc.standingOn = null;
				npc.carrier = null;
				// Platforms and belts are cleared here and rebuilt by setScreen(2) once loadLevel
				// returns.
				platforms = null;
				belts = null;
			}
			cursorRow = 0;
			player.standingOn = null;
			player.carrier = null;
			platforms = null;
			belts = null;
			shakeYCount = 0;
			shakeXCount = 0;
			deathDelay = 0;
			tick = 0;
			player.dropTimer = 0;
			// stageFlags[6] is cleared on every level load.
			GameLoader.stageFlags[6] = 0;
			flashTick = 0;
			player.hurtTimer = 0;
			loadBarStep = 0;
			clearEffects();
			debug = 2;
			if (GameLoader.npcData[level] != null) {
				list.addElement(npc);
			}
			list.addElement(mainActor);
			debug = 12;
			if (GameLoader.fighterData != null) {
				for (int i = 0; i < GameLoader.fighterData.length; i++) {
					list.addElement(new Boss(2, i));
				}
			}
			debug = 20;
			short[][] bossTable;
			if ((bossTable = GameLoader.bossTables[level]) != null) {
				if (bosses == null) {
					bosses = new Boss[2];
				}
				// Only empty slots get a new Boss, so bosses already created keep their state when
				// the level is loaded again.
				for (int i = 0; i < bosses.length; i++) {
					if (bosses[i] == null) {
						bosses[i] = new Boss(bossTable, i);
					}
				}
			}
			debug = 4;
			// Column 6 of a bossSpawns row names the level the boss appears on.
			for (int i = 0; i < GameLoader.bossSpawns.length; i++) {
				if (level == GameLoader.bossSpawns[i][6]) {
					list.addElement(new Boss(1, i));
				}
			}
			debug = 6;
			if (GameLoader.pickupData[level] != null) {
				debug = 9;
				pickups = new Pickup[GameLoader.pickupData[level].length];
				debug = 10;
				for (int i = 0; i < pickups.length; i++) {
					debug = 11;
					pickups[i] = new Pickup(level, i);
				}
			} else {
				pickups = null;
			}
			debug = 6;
			// Draw and hit order follows insertion order: npc first, then the main actor, then
			// bosses from fighterData and bossSpawns.
			actors = new Actor2[list.size()];
			for (int i = 0; i < actors.length; i++) {
				actors[i] = (Actor2) list.elementAt(i);
			}
		} catch (Exception e) {
			System.out.println("init actor ex   =" + e + "aa =  " + debug);
		}
	}

	private void loadEnemies(int level) {
		int debug = 0;
		// Builds the enemy-like objects, each array sized from its GameLoader table and each
		// object given the level, its row and a kind code from 1 to 6. Errors are printed with the
		// last step reached.
		try {
			debug = 1;
			if (GameLoader.leverData != null) {
				levers = new Enemy[GameLoader.leverData.length];
				for (int i = 0; i < levers.length; i++) {
					levers[i] = new Enemy(level, i, 1);
				}
			} else {
				levers = null;
			}
			debug = 2;
			if (GameLoader.switchData != null) {
				switches = new Enemy[GameLoader.switchData.length];
				for (int i = 0; i < switches.length; i++) {
					switches[i] = new Enemy(level, i, 4);
				}
			} else {
				switches = null;
			}
			debug = 3;
			if (GameLoader.damageZoneData != null) {
				damageZones = new Enemy[GameLoader.damageZoneData.length];
				for (int i = 0; i < damageZones.length; i++) {
					damageZones[i] = new Enemy(level, i, 2);
				}
			} else {
				damageZones = null;
			}
			if (GameLoader.gateData != null) {
				gates = new Enemy[GameLoader.gateData.length];
				for (int i = 0; i < gates.length; i++) {
					gates[i] = new Enemy(level, i, 3);
				}
			} else {
				gates = null;
			}
			debug = 4;
			if (GameLoader.gemBoxData != null) {
				gemBoxes = new Enemy[GameLoader.gemBoxData.length];
				for (int i = 0; i < gemBoxes.length; i++) {
					gemBoxes[i] = new Enemy(level, i, 5);
				}
			} else {
				gemBoxes = null;
			}
			debug = 5;
			if (GameLoader.gemBoxData != null) {
				// Gems exist only with gem boxes, as a fixed pool of ten.
				gems = new Enemy[10];
				for (int i = 0; i < gems.length; i++) {
					gems[i] = new Enemy(i);
				}
			} else {
				debug = 60;
				gems = null;
			}
			debug = 6;
			if (GameLoader.swarmData[level] != null) {
				swarm = new Enemy[GameLoader.swarmData[level].length];
				for (int i = 0; i < swarm.length; i++) {
					swarm[i] = new Enemy(level, i, 6);
				}
				// The early return leaves swarm filled. The line after it runs only when the
				// level has no swarm data.
				return;
			}
			swarm = null;
		} catch (Exception e) {
			System.out.println("---------->ex= " + e + " debug = " + debug);
		}
	}

	final void setState(byte id, int choice) {
		// Loads what the new top-level screen draws before switching; tick restarts so the
		// screen's own timing begins at 0.
		switch (id) {
		case 0:
			loader.loadLogoImages();
			break;
		case 1:
			textY = 320;
			this.menuChoice = choice;
			break;
		case 4:
			// Case 4 only ends the run loop; the app closes once the current pass completes.
			quitRequested = true;
			break;
		case 6:
			loader.loadLoadingScreenImages();
			break;
		case 7:
			loader.loadMusic();
			break;
		case 10:
			textY = 240;
			scrollSpeed = 1;
			loader.loadTellImages();
			break;
		case 16:
		case 17:
			// Both exit prompts draw logoImages[3], which the rolling logo may already have freed,
			// so it is reloaded if missing.
			if (logoImages[3] == null) {
				logoImages[3] = GameLoader.loadImage("/res/logoG/3.png");
			}
			break;
		default:
			break;
		}
		this.state = id;
		tick = 0;
	}

	private void drawResults(Graphics g) {
		// Runs the results tally in phases, advanced once per paint: the two panels slide in 5
		// pixels a frame and meet at slideX 190 after 38 frames; gemsShown then climbs to
		// gemsToCount, waits 30 frames and drains back to 0 while the bar grows; finally tick
		// counts frames for the life banner and the prompt.
		if (sliding) {
			slideX += 5;
			g.setClip(0, 0, 240, 320);
			g.drawImage(projectImages[0], -143 + slideX, 50, Graphics.TOP | Graphics.LEFT);
			g.drawImage(projectImages[1], 240 - slideX, 49, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(projectImages[0], 48, 50, Graphics.TOP | Graphics.LEFT);
			g.drawImage(projectImages[1], 48, 49, Graphics.TOP | Graphics.LEFT);
		}
		// The equality test works because slideX starts at 0 and grows by 5; it stays at 190 once
		// sliding stops.
		if (slideX == 190) {
			textCounter++;
			if (!slideDone) {
				sliding = false;
				// The counter starts climbing after a 20-frame pause and stops when it equals
				// gemsToCount. With gemsToCount 0 it goes to 1 first and never matches.
				if (textCounter >= 20) {
					gemsShown++;
				}
				GameLoader.drawImageAligned(g, 60, 0, 15, 15, 99, 188, 0, spriteImages[8]);
				drawNumber(g, hudImages[5], 129, 190, 7, 13, gemsShown, 2);
				if (gemsShown == gemsToCount) {
					gemsShown = gemsToCount;
					textCounter = 0;
					slideDone = true;
				}
			} else {
				if (!slideEnded) {
					textCounter++;
					GameLoader.drawImageAligned(g, 60, 0, 15, 15, 99, 188, 0, spriteImages[8]);
					drawNumber(g, hudImages[5], 129, 190, 7, 13, gemsShown, 2);
					if (textCounter > 30) {
						gemsShown--;
						// The bar is gemsToCount - gemsShown + shownGemCarry pixels wide: with 10
						// gems and a carry of 5 it grows toward 15 as the number drains to 0.
						if (gemsToCount + shownGemCarry < 64) {
							g.setClip(0, 0, 240, 320);
							g.drawImage(projectImages[5], 79, 220, Graphics.TOP | Graphics.LEFT);
							GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
									projectImages[4]);
						} else {
							g.setClip(0, 0, 240, 320);
							// bars counts whole 64-point blocks. Cases 1 and 2 fold one block out
							// of gemsToCount when the drain reaches it, so the bar restarts for the
							// remainder.
							int bars = (gemsToCount + shownGemCarry) / 64;
							g.drawImage(projectImages[5], 79, 220, Graphics.TOP | Graphics.LEFT);
							GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
									projectImages[4]);
							switch (bars) {
							case 0:
								GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
										projectImages[4]);
								break;
							case 1:
								GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
										projectImages[4]);
								if (gemsToCount - 64 + shownGemCarry == gemsShown) {
									gemsToCount = (short) (gemsToCount - 64 + shownGemCarry);
									shownGemCarry = 0;
								}
								break;
							case 2:
								GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
										projectImages[4]);
								if (gemsToCount - 64 + shownGemCarry == gemsShown) {
									gemsToCount = (short) (gemsToCount - 64 + shownGemCarry);
									shownGemCarry = 0;
								}
								break;
							default:
								break;
							}
						}
					}
				}
				// Once the number reaches 0, tick starts counting for the banner and the continue
				// prompt.
				if (gemsShown == 0) {
					textCounter = 0;
					slideEnded = true;
					tick++;
					g.setClip(0, 0, 240, 320);
					GameLoader.drawImageAligned(g, 60, 0, 15, 15, 99, 188, 0, spriteImages[8]);
					drawNumber(g, hudImages[5], 129, 190, 7, 13, 0, 2);
					g.setClip(0, 0, 240, 320);
					g.drawImage(projectImages[5], 79, 220, Graphics.TOP | Graphics.LEFT);
					GameLoader.drawImageAligned(g, 0, 0, gemsToCount - gemsShown + shownGemCarry, 6, 82, 221, 1,
							projectImages[4]);
				}
			}
		}
		// From frame 21 to 49 after the drain, a blinking line shows how many 64-point blocks the
		// tally is worth, or another line once barWidth has reached 109.
		if ((player.gemCount + gemCarry) / 64 > 0 && slideEnded && tick > 20 && tick < 50) {
			g.setClip(0, 0, 240, 320);
			if (animPhase < blinkColors.length - 1) {
				animPhase++;
			} else {
				animPhase = 0;
			}
			g.setColor(blinkColors[animPhase]);
			if (player.barWidth < 109) {
				g.drawString("最大生命上限 ＋ " + ((player.gemCount + gemCarry) / 64), getWidth() / 2, 240, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString("最大生命上限以满", getWidth() / 2, 240, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// After 30 frames the continue prompt blinks; run accepts a key from tick 45.
		if (tick >= 30) {
			g.setClip(0, 0, 240, 320);
			if (promptBlinkTick < blinkPattern.length - 1) {
				promptBlinkTick++;
			} else {
				promptBlinkTick = 0;
			}
			if (blinkPattern[promptBlinkTick] == 1) {
				g.setColor(0);
				g.drawString("按任意键继续", getWidth() / 2, 271, Graphics.TOP | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString("按任意键继续", getWidth() / 2, 270, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	public final void hideNotify() {
		// Called when the canvas is hidden: music stops and the game switches to the pause screen.
		if (musicOn) {
			GameLoader.stopMusic(false);
		}
		// The interrupted state is kept so the pause screen (state 8) can return to it when the
		// left soft key is pressed. A second hide while paused keeps the saved values.
		if (state != 8) {
			savedSubState = subState;
			savedState = state;
			setState((byte) 8, 0);
		}
	}

	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void keyPressed(int keyCode) {
		// Translates the key into keyAction; the first matching branch wins, so digit keys are
		// tested before their game actions, and an unmatched key leaves the previous keyAction.
		// keyRepeated calls this too, so a held key keeps setting it.
		this.rawKey = keyCode;
		int gameAction = getGameAction(rawKey);
		if (rawKey == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
			keyAction = 1;
		} else if (rawKey == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
			keyAction = 2;
		} else if (rawKey == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
			keyAction = 3;
		} else if (rawKey == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
			keyAction = 4;
		} else if (rawKey == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
			keyAction = 7;
		} else if (rawKey == Canvas.KEY_NUM0 || gameAction == 48) {
			keyAction = 8;
		} else if (rawKey == Canvas.KEY_NUM3 || gameAction == 51) {
			keyAction = 10;
		} else if (rawKey == Canvas.KEY_NUM1 || gameAction == 49) {
			keyAction = 9;
		} else if (rawKey == -6) {
			keyAction = 5;
		} else if (rawKey == -7) {
			keyAction = 6;
		} else if (rawKey == Canvas.KEY_STAR) {
			keyAction = 13;
		} else if (rawKey == Canvas.KEY_POUND || gameAction == 35) {
			keyAction = 11;
		}
	}

	public final void keyReleased(int keyCode) {
		// Clears the key whichever key was released; handlers call keyReleased(0) to consume a
		// press so it acts once.
		rawKey = 0;
		keyAction = 0;
	}

	private void openUrl() {
		// The first pass asks the platform to handle a request and prints any failure, the second
		// ends the run loop, so the game quits either way.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				try {
					Start.instance.platformRequest("  ");
				} catch (Exception e) {
					System.out.println("concentwap---error----------" + e);
				}
			} else {
				quitRequested = true;
			}
		}
	}

	private void clearMenuImages() {
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = null;
		}
	}

	private void clearGameOverImages() {
		projectImages[2] = null;
		projectImages[3] = null;
	}

	private void handleMenuKey(int key) {
		// Handles keys in the pause menu according to menuState.
		switch (menuState) {
		case 1:
			if (menuOpen) {
				switch (key) {
				case 1:
				case 2:
					moveCursor(0, 3, key);
					menuChoice = cursorRow;
					break;
				case 5:
				case 7:
					switch (menuChoice) {
					case 0:
						// Choosing resume starts the closing slide; paint calls this method again
						// with key 7 once menuClosed is set, and that second call frees the menu
						// images and returns to play.
						menuClosing = true;
						if (menuClosed) {
							tick = 0;
							clearMenuImages();
							GameLoader.clearGmImages();
							subState = 2;
						}
						break;
					case 1:
						cursorCol = 0;
						menuState = 2;
						break;
					case 2:
						textY = 320;
						menuState = 3;
						break;
					case 3:
						menuState = 4;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			switch (key) {
			case 3:
			case 4:
				moveCursor(0, 1, keyAction);
				// musicOn follows the column at once, and the fire keys then start or stop the
				// music.
				musicOn = cursorCol != 0;
				break;
			case 5:
			case 7:
				if (musicOn) {
					if (cursorCol == 1) {
						GameLoader.stopMusic(true);
					}
					break;
				}
				if (cursorCol == 0) {
					GameLoader.playMusic();
				}
				break;
			case 6:
				menuState = 1;
				cursorCol = 1;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (keyAction) {
			case 1:
				// The help has two pages, 0 and 1. Up and down both toggle between them.
				helpPage = helpPage > 0 ? helpPage - 1 : 1;
				break;
			case 2:
				helpPage = helpPage <= 0 ? helpPage + 1 : 0;
				break;
			case 6:
				menuState = 1;
				cursorCol = 3;
				textY = 320;
				break;
			default:
				break;
			}
			break;
		case 4:
			switch (key) {
			case 5:
			case 7:
				tick = 0;
				// Returning to the main menu frees the loaded images and reloads the menu
				// backgrounds.
				loader.releaseAll();
				loader.loadMenuBackgrounds();
				menuPage = 2;
				setState((byte) 1, 0);
				cursorRow = 0;
				cursorCol = 0;
				break;
			case 6:
				menuState = 1;
				cursorCol = 1;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// The help screen keeps the key held so up and down keep paging. All other menu states
		// use each key press once.
		if (menuState != 3) {
			keyReleased(0);
		}
	}

	/**
	 * Up and down move cursorRow while left and right move cursorCol, each wrapping between 0 and
	 * max. The minimum argument is ignored and the wrap always goes to 0.
	 */
	private void moveCursor(int minimum, int max, int direction) {
		switch (direction) {
		case 1:
			cursorRow = cursorRow > 0 ? cursorRow - 1 : max;
			return;
		case 2:
			cursorRow = cursorRow < max ? cursorRow + 1 : 0;
			return;
		case 3:
			cursorCol = cursorCol > 0 ? cursorCol - 1 : max;
			return;
		case 4:
			cursorCol = cursorCol < max ? cursorCol + 1 : 0;
			break;
		default:
			break;
		}
	}

	private void resetGame() {
		// Prepares a new session before any level loads: loads action images and data, creates
		// mainActor and npc, and either resets all progress or reads the saved player record, then
		// builds the shot and effect pools that setScreen(2) expects.
		clearMenuImages();
		loader.loadActionImages();
		loader.loadOtherData();
		loader.loadDrawData();
		if (!loadSaved) {
			mainActor = new Actor();
			npc = new Actor(3);
			GameLoader.currentStage = -1;
			for (int i = 0; i < GameLoader.stageState.length; i++) {
				GameLoader.stageState[i] = -1;
			}
			for (int i = 0; i < GameLoader.storyRead.length; i++) {
				GameLoader.storyRead[i] = 0;
			}
			for (int i = 0; i < GameLoader.stageFlags.length; i++) {
				GameLoader.stageFlags[i] = 0;
			}
			for (int i = 0; i < GameLoader.heroUnlocked.length; i++) {
				// Hero 0 starts unlocked and the rest locked: 0 means unlocked and -1 locked,
				// which drawPanel and the selection keys test.
				if (i == 0) {
					GameLoader.heroUnlocked[i] = 0;
				} else {
					GameLoader.heroUnlocked[i] = -1;
				}
			}
		} else {
			mainActor = new Actor();
			npc = new Actor(3);
			GameLoader.loadPlayerRecord(mainActor);
		}
		GameLoader.loadStrings(GameLoader.menuLabels[23], 0);
		for (int i = 0; i < heroShots.length; i++) {
			heroShots[i] = new Projectile();
			enemyShots[i] = new Projectile();
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Effect();
		}
		// One done flag per camera event, 36 in all; subState 8 plays an event only while its flag
		// is 0.
		byte[] done = GameLoader.eventDone = new byte[36];
		for (int i = 0; i < done.length; i++) {
			done[i] = 0;
		}
		loader.imagesPending = true;
		exitsOpen = true;
		animPhase = 0;
	}

	private void updateIntro() {
		// tick grows by 2 a frame: at 100 (frame 50) the showcase player and its images are
		// created, and once past 150 (frame 76) the showcase of state 13 starts. paint draws the
		// loading bar tick pixels wide meanwhile.
		tick += 2;
		if (tick == 100) {
			for (int i = 0; i < heroShots.length; i++) {
				heroShots[i] = new Projectile();
			}
			spriteImages[1] = GameLoader.loadImage("/res/t1.png");
			spriteImages[21] = GameLoader.loadImage("/res/t21.png");
			loader.loadActionImages();
			loader.loadDrawData();
			player = new Actor();
			player.visible = true;
			loader.loadPersonData();
			// Hero 0 runs script 27 with facing 5 at x 4, y 272.
			placeActor(0, 27, 5, 4, 272);
		}
		if (tick > 150) {
			tick = 0;
			setState((byte) 13, 0);
		}
	}

	private void scrollText(String[] lines) {
		// Moves the text up by scrollSpeed and restarts it at 320 once the whole block is above
		// the top. With a font 16 pixels high and 10 lines the limit is -((16 + 5) * 10 - 15) =
		// -195.
		if (textY < -((font.getHeight() + 5) * lines.length - 15)) {
			textY = 320;
			return;
		}
		textY -= scrollSpeed;
	}

	private void updateGame() {
		// One frame of play: triggers first, then the sprite groups, then the camera follows the
		// updated player, so drawing uses this frame's positions.
		checkTriggers();
		updateSprites(heroShots);
		updateSprites(enemyShots);
		updateSprites(swarm);
		updateSprites(bosses);
		updateSprites(pickups);
		updateSprites(actors);
		updateSprites(bullets);
		updateHazards();
		updateSprites(crates);
		updateSprites(switches);
		updateSprites(levers);
		updateSprites(gates);
		Enemy[] list;
		if ((list = gemBoxes) != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					list[i].update();
				}
			}
		}
		updateSprites(gems);
		updateMovers();
		updateSprites(effects);
		// After mirrorCamera lowers the offset, it grows back by 6 a frame, so the camera slides
		// to its new side instead of jumping.
		camOffset += 6;
		if (camOffset >= 130) {
			camOffset = 130;
		}
		// Facing 1 keeps the player camOffset pixels from the right edge. Example: posX 500 and
		// offset 130 give camX 390; in a map 30 tiles (480 pixels) wide the clamp lowers it to
		// 240.
		if (player.facingFlags == 1) {
			camX = player.posX + camOffset - 240;
		} else {
			camX = player.posX - camOffset;
		}
		if (camX < 0) {
			camX = 0;
		}
		if (camX + 240 > mapWidth << 4) {
			camX = (mapWidth << 4) - 240;
		}
		// The player sits 120 pixels below the top of the view, clamped to the map.
		camY = player.posY - 120;
		if (camY < 0) {
			camY = 0;
		}
		if (camY > (mapHeight << 4) - 320) {
			camY = (mapHeight << 4) - 320;
		}
		// Shake flips its sign each frame, so the camera jitters around its rest point. The same
		// offset is added to nextY/nextX each frame, so an odd count leaves nextY/nextX off by one
		// amplitude.
		if (shakeYCount > 0) {
			camY += shakeY;
			player.nextY += shakeY;
			shakeY = (byte) -shakeY;
			shakeYCount--;
		}
		if (shakeXCount > 0) {
			camX += shakeX;
			player.nextX += shakeX;
			shakeX = (byte) -shakeX;
			shakeXCount--;
		}
		// A non-negative nextLevel, set by checkExits, clears shake, text and script and starts
		// loading that level.
		if (nextLevel != -1) {
			player.alive = true;
			shakeXCount = 0;
			shakeYCount = 0;
			pendingTextId = -1;
			player.scriptStep = -1;
			showText = false;
			firstLine = 0;
			charCount = 0;
			lastLine = 0;
			startLoading((byte) 2);
		}
	}

	private void updateMovers() {
		updateSprites(platforms);
		updateSprites(belts);
	}

	private static void updateSprites(Sprite[] sprites) {
		// Skips a null array, null entries and dead sprites.
		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null && sprites[i].alive) {
					sprites[i].update();
				}
			}
		}
	}

	private void updateHazards() {
		// Barriers are updated even when dead, unlike doors and traps.
		updateSprites(doors);
		Hazard[] list;
		if ((list = barriers) != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					list[i].update();
				}
			}
		}
		updateSprites(traps);
	}

	final void setShake(int x, int y, int xCount, int yCount) {
		// xCount and yCount are frames of shake for each axis.
		shakeX = (byte) x;
		shakeY = (byte) y;
		shakeXCount = (short) xCount;
		shakeYCount = (short) yCount;
	}

	private void resetCamera() {
		// Places the camera at the full offset of 130 at once and copies it into prevCamX and
		// prevCamY, so drawWorld does not scroll the cache.
		camOffset = 130;
		if (player.facingFlags == 1) {
			camX = player.posX + camOffset - 240;
		} else {
			camX = player.posX - camOffset;
		}
		if (camX < 0) {
			camX = 0;
		}
		if (camX + 240 > mapWidth << 4) {
			camX = (mapWidth << 4) - 240;
		}
		camY = player.posY - 120;
		if (camY < 0) {
			camY = 0;
		}
		if (camY > (mapHeight << 4) - 320) {
			camY = (mapHeight << 4) - 320;
		}
		prevCamX = camX;
		prevCamY = camY;
	}

	private void checkTriggers() {
		// Wakes objects as they come into view, replaces some dead ones, drops the boss slots when
		// the level has no boss table, and starts a queued script.
		if (doors != null) {
			for (int i = 0; i < doors.length; i++) {
				if (!doors[i].alive && intersects(doors[i].getBounds(), viewRect())) {
					doors[i].alive = true;
				}
			}
		}
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				if (traps[i].trapType != 5 && !traps[i].alive
						&& intersects(traps[i].getBounds(), viewRect())) {
					traps[i].alive = true;
				}
			}
		}
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				// Type-5 traps ignore the view when waking: they come alive until triggered, and
				// the next loop kills them again whenever they are out of view.
				if (traps[i].trapType == 5 && !traps[i].alive && !traps[i].triggered) {
					traps[i].alive = true;
				}
			}
		}
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				if (!intersects(traps[i].getBounds(), viewRect()) && traps[i].trapType == 5) {
					traps[i].alive = false;
				}
			}
		}
		if (platforms != null) {
			for (int i = 0; i < platforms.length; i++) {
				// Platforms on levels 1, 18, 20 and 23 are not woken by the view here.
				if (!platforms[i].alive && intersects(platforms[i].getBounds(), viewRect()) && levelId != 1
						&& levelId != 18 && levelId != 20 && levelId != 23) {
					platforms[i].alive = true;
				}
			}
		}
		if (platforms != null) {
			for (int i = 0; i < platforms.length; i++) {
				// A dead platform in action 21 or a dead trap in action 16 is replaced by a fresh
				// object from its table row, so it starts over.
				if (!platforms[i].alive && platforms[i].action == 21) {
					platforms[i] = new Mover(i, 0);
				}
			}
		}
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				if (!traps[i].alive && traps[i].action == 16) {
					traps[i] = new Hazard(levelId, i, 3);
				}
			}
		}
		if (belts != null) {
			for (int i = 0; i < belts.length; i++) {
				int[] box;
				if (!belts[i].alive && Sprite.inView((box = belts[i].getBounds())[0], box[1], box[2],
						box[3], camX, camY, 240, 320)) {
					belts[i].alive = true;
				}
			}
		}
		if (GameLoader.bossTables[levelId] == null) {
			bosses = null;
		}
		if (pendingAnim != -1) {
			setScreen((byte) 4);
			pendingAnim = -1;
		}
	}

	final Pickup findPickup(int[] area, int[] excluded) {
		// Returns the first pickup overlapping area but not excluded, or null; pickups must not be
		// null.
		for (int i = 0; i < pickups.length; i++) {
			if (Sprite.overlaps(pickups[i].getBounds(), area)
					&& !Sprite.overlaps(pickups[i].getBounds(), excluded)) {
				return pickups[i];
			}
		}
		return null;
	}

	public final void paint(Graphics g) {
		// Draws the screen for state and subState; several screens also advance their own counters
		// here, so their animation moves once per repaint. Any exception is printed and the rest
		// of that frame is skipped.
		try {
			switch (state) {
			case 0:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logoImages[0], 120, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoImages[7], 120, 180, Graphics.TOP | Graphics.HCENTER);
				return;
			case 1:
				switch (menuPage) {
				case 1:
					g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					// The title prompt blinks with blinkPattern: 4 frames hidden, 5 shown.
					if (tick < blinkPattern.length - 1) {
						tick++;
					} else {
						tick = 0;
					}
					if (blinkPattern[tick] == 1) {
						g.drawImage(menuImages[5], getWidth() / 2, 290, Graphics.TOP | Graphics.HCENTER);
					}
					break;
				case 2:
					g.drawImage(menuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
					// menuImages[1] is a quarter background drawn four times, mirrored with
					// transforms 1, 2 and 3, to fill the screen.
					GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(),
							menuImages[1].getWidth(), 0, 1, menuImages[1]);
					GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(), 0,
							menuImages[1].getHeight(), 2, menuImages[1]);
					GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(),
							menuImages[1].getWidth(), menuImages[1].getHeight(), 3, menuImages[1]);
					g.setClip(0, 0, 240, 320);
					g.drawImage(menuImages[2], menuImages[2].getWidth(), 45, Graphics.TOP | Graphics.HCENTER);
					// Seven entries 23 pixels apart; the strip holds the plain label at row 126 +
					// i * 18 and the highlighted one at i * 18.
					for (int i = 0; i < 7; i++) {
						GameLoader.drawImageAligned(g, 0, 126 + i * 18, 72, 18, 85, 66 + i * 23 + 5, 0, menuImages[3]);
						if (i == menuChoice) {
							GameLoader.drawImageAligned(g, 0, i * 18, 72, 18, 85, 66 + i * 23 + 5, 0, menuImages[3]);
						}
					}
					break;
				default:
					break;
				}
				return;
			case 2:
				drawInfoPage(g, 0);
				return;
			case 3:
				drawInfoPage(g, 1);
				return;
			case 4:
				return;
			case 5:
				switch (subState) {
				case 0:
					// The ending text scroll advances here in paint.
					scrollText(GameLoader.endingTexts);
					g.setFont(font);
					g.setColor(527368);
					g.fillRect(0, 0, 240, 320);
					g.setClip(0, 0, 240, 320);
					g.drawImage(winImages[1], 0, 80, Graphics.TOP | Graphics.LEFT);
					g.setColor(16777215);
					g.drawString(GameLoader.endingTexts[0], getWidth() / 2, 260, Graphics.TOP | Graphics.HCENTER);
					g.drawString(GameLoader.endingTexts[1], getWidth() / 2, 280, Graphics.TOP | Graphics.HCENTER);
					return;
				case 1:
					drawWorld(g);
					g.setFont(font);
					if (sliding) {
						slideX += 8;
						g.setClip(0, 0, 240, 320);
						g.drawImage(projectImages[2], -143 + slideX, 80, Graphics.TOP | Graphics.LEFT);
						g.drawImage(projectImages[3], 240 - slideX, 79, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(projectImages[2], 48, 80, Graphics.TOP | Graphics.LEFT);
						g.drawImage(projectImages[3], 48, 79, Graphics.TOP | Graphics.LEFT);
					}
					// Game-over panels slide 8 a frame and stop once slideX reaches 190; run
					// handles the two choices.
					if (slideX >= 190) {
						sliding = false;
					}
					if (animPhase < blinkColors.length - 1) {
						animPhase++;
					} else {
						animPhase = 0;
					}
					g.setColor(blinkColors[animPhase]);
					g.drawString("再次挑战", 5, 304, Graphics.TOP | Graphics.LEFT);
					g.drawString("退出游戏", 190, 296, Graphics.TOP | Graphics.LEFT);
					return;
				case 2:
				case 8:
				case 9:
					drawWorld(g);
					return;
				case 3:
					drawPanel(g);
					g.setFont(font);
					g.setClip(0, 0, 240, 320);
					// Text and box mode of the current story entry come from the stage's story
					// script.
					drawText(g, GameLoader.storyLines[GameLoader.storyScripts[GameLoader.currentStage][textSlot]], 20, 49, 16777215,
							GameLoader.storyScripts[GameLoader.currentStage][speakerSlot], 4, 17);
					g.setClip(0, 0, 240, 320);
					if (blinkTick < blinkPattern.length - 1) {
						blinkTick++;
					} else {
						blinkTick = 0;
					}
					if (blinkPattern[blinkTick] == 1) {
						g.drawImage(roleImages[6], 225, 120, Graphics.TOP | Graphics.LEFT);
					}
					return;
				case 4:
					drawWorld(g);
					return;
				case 5:
					drawWorld(g);
					return;
				case 7:
					switch (menuState) {
					case 1:
						drawWorld(g);
						g.setClip(0, 0, 240, 320);
						g.setColor(16777215);
						if (menuClosing) {
							// Closing: slices from sliceCount to 3 slide right with sliceShift,
							// the rest stay centred, and sliceCount drops by one each frame; once
							// the first slice passes the right edge, the menu resumes play.
							for (int i = 3; i >= sliceCount; i--) {
								g.drawImage(gmImages[0], sliceShift - sliceOffsets[i], 86 + i * 30, Graphics.TOP | Graphics.LEFT);
							}
							for (int i = 0; i < sliceCount; i++) {
								g.drawImage(gmImages[0], getWidth() / 2, 86 + i * 30, Graphics.TOP | Graphics.HCENTER);
							}
							sliceShift += 10;
							if (sliceCount <= 0) {
								sliceCount = 0;
							} else {
								sliceCount--;
							}
							if (sliceShift - sliceOffsets[0] >= 240) {
								menuClosed = true;
								handleMenuKey(7);
							}
							return;
						}
						// Opening: each slice moves right 10 a frame from its offset and is
						// centred once it reaches 86. Slice 0 starts at -74 and arrives after 16
						// frames, slice 3 at -104 after 19, which sets menuOpen.
						for (int i = 0; i <= 3; i++) {
							if (sliceOffsets[i] + sliceX < 76) {
								g.drawImage(gmImages[0], sliceOffsets[i] + sliceX, 86 + i * 30, Graphics.TOP | Graphics.LEFT);
							} else if (!menuOpen && sliceOffsets[i] + sliceX == 86) {
								g.drawImage(gmImages[0], getWidth() / 2 - 2, 86 + i * 30, Graphics.TOP | Graphics.HCENTER);
								if (i == 3) {
									menuOpen = true;
								}
							} else {
								g.drawImage(gmImages[0], getWidth() / 2, 86 + i * 30, Graphics.TOP | Graphics.HCENTER);
							}
						}
						if (menuOpen) {
							for (int i = 0; i < 4; i++) {
								// The cursor row is highlighted on alternate frames.
								if (i == cursorRow && tick++ % 2 == 0) {
									GameLoader.drawImageAligned(g, 0, 0, gmImages[1].getWidth() / 2,
											gmImages[1].getHeight() / 3, 78, 88 + i * 30, 0, gmImages[1]);
								}
							}
							g.setClip(0, 0, 240, 320);
							g.setColor(9213084);
							for (int i = 0; i <= 3; i++) {
								g.drawString(GameLoader.menuLabels[i + 18], 88, 88 + i * 30, Graphics.TOP | Graphics.LEFT);
							}
							return;
						}
						sliceX += 10;
						return;
					case 2:
						drawSoundMenu(g);
						return;
					case 3:
						scrollText(GameLoader.instructionLines);
						drawInfoPage(g, 0);
						return;
					case 4:
						g.setFont(font);
						g.setClip(0, 0, getWidth(), getHeight());
						g.setColor(0);
						g.fillRect(0, 0, getWidth(), getHeight());
						g.setColor(16777215);
						g.drawString("是否返回主菜单?", getWidth() >> 1, 40, Graphics.TOP | Graphics.HCENTER);
						g.drawString("是", 2, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
						g.drawString("否", getWidth() - 20, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
						break;
					default:
						break;
					}
					return;
				case 10:
					drawWorld(g);
					g.setClip(0, 0, 240, 320);
					g.setColor(10246457);
					// The wipe: two lines and two filled bands close in from the top and bottom as
					// textCounter changes.
					g.drawLine(0, 160 - textCounter, 240, 160 - textCounter);
					g.drawLine(0, 161 + textCounter, 240, 161 + textCounter);
					g.setColor(4334608);
					g.drawLine(0, 159 - textCounter, 240, 159 - textCounter);
					g.drawLine(0, 162 + textCounter, 240, 162 + textCounter);
					g.setColor(527368);
					g.fillRect(0, 0, 240, 158 - textCounter);
					g.fillRect(0, 163 + textCounter, 240, 163 - textCounter);
					if (!wipeClosing) {
						if (textCounter > 100) {
							subState = 2;
							return;
						}
						textCounter += 10;
					}
					if (textCounter <= 0) {
						player.posX = warpX;
						player.posY = warpY;
						player.facingFlags = warpFacing;
						wipeClosing = false;
						return;
					}
					if (wipeClosing) {
						textCounter -= 10;
					}
					return;
				case 11:
					drawPanel(g);
					return;
				case 12:
					drawWorld(g);
					drawResults(g);
					break;
				default:
					break;
				}
				return;
			case 6:
				drawLoadingScreen(g);
				return;
			case 7:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logoImages[0], 120, 40, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoImages[7], 120, 180, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(logoImages[1], 0, 320 - logoImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
				return;
			case 8:
				g.setFont(font);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString(GameLoader.menuLabels[24], getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString(GameLoader.menuLabels[25], 10, 300, Graphics.TOP | Graphics.LEFT);
				g.drawString(GameLoader.menuLabels[26], 210, 300, Graphics.TOP | Graphics.LEFT);
				return;
			case 9:
				drawSoundMenu(g);
				return;
			case 10:
				g.setFont(font);
				g.drawImage(tellImages[0], 0, 80, Graphics.TOP | Graphics.LEFT);
				g.setColor(16777215);
				drawLines(g, GameLoader.introTexts, 16, textY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				g.fillRect(0, 0, 240, 80);
				g.setColor(0);
				g.fillRect(0, 240, 240, 80);
				g.setClip(0, 0, 240, 320);
				g.setColor(16777215);
				// The skip prompt blinks with blinkPattern.
				if (textCounter < blinkPattern.length - 1) {
					textCounter++;
				} else {
					textCounter = 0;
				}
				if (blinkPattern[textCounter] == 1) {
					g.drawString("跳过", 210, 300, Graphics.TOP | Graphics.LEFT);
				}
				return;
			case 11:
				g.setFont(font);
				g.drawImage(menuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 0, 1, menuImages[1]);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 0, 160, 2, menuImages[1]);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 160, 3, menuImages[1]);
				g.setClip(0, 0, 240, 320);
				g.setColor(14196872);
				g.drawString("无记录", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("返回", 210, 300, Graphics.TOP | Graphics.LEFT);
				return;
			case 13: {
				// The showcase draws the backdrop for the current frame; on the last sequence the
				// hero and its shots are drawn too.
				int[] sequence = backdropSequences[seqIndex];
				int layer = sequence[seqStep];
				// Each backdropLayers row packs entries of 4 ints: image, unused, x, y. A 4-int row
				// therefore draws one image.
				for (int i = 0; i < backdropLayers[layer].length >> 2; i++) {
					int imageIndex = Math.abs(backdropLayers[layer][i << 2]);
					int x = backdropLayers[layer][(i << 2) + 2];
					int y = backdropLayers[layer][(i << 2) + 3];
					g.drawImage(actImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
				}
				if (seqIndex == backdropSequences.length - 1) {
					player.draw(g);
					drawSprites(g, heroShots);
					g.setClip(0, 0, 240, 320);
					// In the script's last four steps the bio moves: left 9 per paint on the
					// earlier steps, still on the second-to-last, right 20 per paint on the last.
					if (player.scriptStep >= GameLoader.scripts[player.scriptId].length - 4) {
						if (player.scriptStep == GameLoader.scripts[player.scriptId].length - 1) {
							bioScroll += 20;
						} else if (player.scriptStep != GameLoader.scripts[player.scriptId].length - 2) {
							bioScroll -= 9;
						}
						g.setFont(font);
						g.setColor(16777215);
						for (int i = 0; i < heroBios[player.variant].length; i++) {
							g.drawString(heroBios[player.variant][i], 240 + bioScroll, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				g.setFont(font);
				g.setColor(16777215);
				if (textCounter < blinkPattern.length - 1) {
					textCounter++;
				} else {
					textCounter = 0;
				}
				if (blinkPattern[textCounter] == 1) {
					g.drawString("跳过", 200, 290, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}
			case 14:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16766305);
				g.fillRect(44, 290, 152, 12);
				g.setColor(0);
				g.fillRect(45, 291, 148, 10);
				g.setColor(16766305);
				// The bar fill grows with tick, which updateIntro raises by 2 a frame.
				g.fillRect(46, 292, tick, 8);
				return;
			case 15:
				// Each frame draws one picture of the rolling logo; when rollCounter passes the
				// last index of rollSeq, the loading bar screen starts, the game track replaces
				// the logo music if sound is on, and the logo images are freed.
				if (++rollCounter <= rollSeq.length - 1) {
					g.setClip(0, 0, 240, 320);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setClip(0, 0, 240, 320);
					g.drawImage(logoImages[2], 120, 40, Graphics.TOP | Graphics.HCENTER);
					drawRollLogo(g);
					return;
				}
				setState((byte) 14, menuChoice);
				if (musicOn) {
					GameLoader.stopLogoMusic();
					GameLoader.playMusic();
				}
				setState((byte) 14, menuChoice);
				for (int i = 0; i < logoImages.length; i++) {
					logoImages[i] = null;
				}
				return;
			case 16:
				g.setFont(font);
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// The first step asks for confirmation; after the left soft key the second step
				// offers openUrl or quitting.
				if (!exitConfirmed) {
					g.setColor(16777215);
					g.drawString("确定退出游戏吗？", 120, 50, Graphics.TOP | Graphics.HCENTER);
					g.drawString("是", 1, 300, Graphics.TOP | Graphics.LEFT);
					g.drawString("否", 220, 300, Graphics.TOP | Graphics.LEFT);
					return;
				}
				g.drawImage(logoImages[3], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(16777215);
				g.drawString("更多精彩游戏", 120, 117, Graphics.TOP | Graphics.HCENTER);
				g.drawString("尽在游戏频道", 120, 137, Graphics.TOP | Graphics.HCENTER);
				g.drawString("   ", 120, 157, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 2, 300, Graphics.TOP | Graphics.LEFT);
				g.drawString("退出", 198, 300, Graphics.TOP | Graphics.LEFT);
				return;
			case 17:
				g.setFont(font);
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logoImages[3], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(16777215);
				g.drawString("你确定要访问游戏", 120, 117, Graphics.TOP | Graphics.HCENTER);
				g.drawString("频道并退出游戏吗？", 120, 137, Graphics.TOP | Graphics.HCENTER);
				g.drawString("确定", 2, 300, Graphics.TOP | Graphics.LEFT);
				g.drawString("返回", 200, 300, Graphics.TOP | Graphics.LEFT);
				return;
			default:
				return;
			}
		} catch (Exception e) {
			System.out.println("paint error = " + e);
		}
	}

	private void drawPanel(Graphics g) {
		// Draws the story panel (panelStory and panelClear) with the hero posing, or the selection
		// panel (panelSelect) with the hero list and a preview.
		if (panelMode != panelStory && panelMode != panelClear) {
			if (panelMode == panelSelect) {
				g.setClip(0, 0, 240, 320);
				g.drawImage(roleImages[7], 0, 0, Graphics.TOP | Graphics.LEFT);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 0, 1, roleImages[7]);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 0, 160, 2, roleImages[7]);
				GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 160, 3, roleImages[7]);
				g.setClip(0, 0, 240, 320);
				g.drawImage(roleImages[9], getWidth() / 2, 9, Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, 240, 320);
				g.drawImage(roleImages[11], 69, 141, Graphics.TOP | Graphics.LEFT);
				// An unlocked slot shows the animated hero, a locked one its cell from
				// roleImages[8].
				if (GameLoader.heroUnlocked[cursorRow] == 0) {
					// The preview walks actionSequences frame by frame. Each part is 4 shorts:
					// image, 1-based clip id with its sign, x, y.
					short[] parts = GameLoader.actorFrames[0][GameLoader.actionSequences[0][poseSequence][poseStep]];
					short[] clip = new short[4];
					for (int i = 0; i < parts.length / 4; i++) {
						int part = i << 2;
						byte transform = Sprite.transformOf(parts[part], parts[part + 1]);
						// Clip ids are 1-based, so id 3 reads actorClips entries 8 to 11.
						int clipIndex = Math.abs(parts[part + 1]) - 1 << 2;
						for (int j = 0; j < 4; j++) {
							clip[j] = GameLoader.actorClips[0][clipIndex + j];
						}
						short imageIndex;
						Image image;
						// image 0 is the hero body, which differs per hero
						if ((imageIndex = (short) Math.abs(parts[part])) == 0) {
							switch (previewHero) {
							case 1:
								image = actImages[18];
								break;
							case 2:
								image = actImages[19];
								break;
							case 3:
								image = actImages[20];
								break;
							case 4:
								image = actImages[21];
								break;
							default:
								image = actImages[imageIndex];
								break;
							}
						} else {
							image = actImages[imageIndex];
						}
						GameLoader.drawSpriteAt(g, clip, parts[part + 2] + 102, parts[part + 3] + 166 + 60, transform,
								image);
					}
					if (poseStep < GameLoader.actionSequences[0][poseSequence].length - 1) {
						poseStep++;
					} else {
						// When a pose ends, poseRepeats counts its repeats. After the repeat count
						// in previewPoses the next phase starts, and it wraps after the last
						// phase. poseRepeats is never reset here, so after the first switch the
						// phase advances every time a pose ends.
						if (poseRepeats++ >= previewPoses[previewHero][posePhase][1]) {
							posePhase++;
						}
						if (posePhase >= previewPoses[previewHero].length) {
							posePhase = 0;
						} else {
							poseSequence = previewPoses[previewHero][posePhase][0];
						}
						poseStep = 0;
					}
				} else {
					g.setClip(0, 0, 240, 320);
					drawTile(g, 88, 188, roleImages[8].getWidth() / 5, roleImages[8].getHeight(), cursorRow, roleImages[8]);
				}
				g.setClip(0, 0, 240, 320);
				g.drawImage(roleImages[2], 0, 28, Graphics.TOP | Graphics.LEFT);
				// Unselected slots draw the plain frame; the selected one draws its highlight and,
				// when unlocked, three skill lines with a shadow one pixel down and right.
				for (int i = 0; i < 5; i++) {
					if (i != cursorRow) {
						g.setClip(0, 0, 240, 320);
						g.drawImage(roleImages[4], 16, 29 + i * roleImages[4].getHeight(), Graphics.TOP | Graphics.LEFT);
						for (int j = 0; j < GameLoader.heroUnlocked.length; j++) {
							if (GameLoader.heroUnlocked[j] == 0) {
								drawTile(g, 29, 45 + j * roleImages[4].getHeight(), 15, 17, j, roleImages[5]);
							} else {
								drawTile(g, 29, 45 + j * roleImages[4].getHeight(), 15, 17, 5, roleImages[5]);
							}
						}
						g.setClip(0, 0, 240, 320);
					} else {
						g.drawImage(roleImages[3], 12, 29 + cursorRow * roleImages[4].getHeight(), Graphics.TOP | Graphics.LEFT);
						if (GameLoader.heroUnlocked[cursorRow] == 0) {
							drawTile(g, 29, 46 + cursorRow * roleImages[4].getHeight(), roleImages[5].getWidth() / 6,
									roleImages[5].getHeight(), cursorRow, roleImages[5]);
						} else {
							drawTile(g, 29, 46 + cursorRow * roleImages[4].getHeight(), roleImages[5].getWidth() / 6,
									roleImages[5].getHeight(), 5, roleImages[5]);
						}
						g.setClip(0, 0, 240, 320);
						if (GameLoader.heroUnlocked[i] == 0) {
							g.setFont(font);
							for (int j = 0; j < 3; j++) {
								g.setColor(1849400);
								g.drawString(skillTexts[cursorRow][j], 73, 65 + j * 17, Graphics.TOP | Graphics.LEFT);
								g.setColor(7135456);
								g.drawString(skillTexts[cursorRow][j], 72, 64 + j * 17, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
			return;
		}
		int debug = 0;
		try {
			debug = 1;
			// Two stacked copies of roleImages[0] scroll down 2 pixels a frame and wrap at the
			// image height.
			animPhase = animPhase >= roleImages[0].getHeight() ? 0 : animPhase + 2;
			for (int i = 0; i < 2; i++) {
				g.drawImage(roleImages[0], 32, 38 - i * roleImages[0].getHeight() + animPhase, Graphics.TOP | Graphics.LEFT);
			}
			debug = 2;
			g.setColor(16777215);
			g.setClip(0, 0, 240, 320);
			g.drawImage(roleImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(roleImages[10], 182, 220, Graphics.TOP | Graphics.LEFT);
			debug = 3;
			short[] parts = GameLoader.actorFrames[0][GameLoader.actionSequences[0][poseSequence][poseStep]];
			debug = 20;
			short[] clip = new short[4];
			for (int i = 0; i < parts.length / 4; i++) {
				int part = i << 2;
				int clipIndex = Math.abs(parts[part + 1]) - 1 << 2;
				for (int j = 0; j < 4; j++) {
					clip[j] = GameLoader.actorClips[0][clipIndex + j];
				}
				debug = 21;
				byte transform = Sprite.transformOf(parts[part], parts[part + 1]);
				debug = 22;
				short imageIndex;
				Image image;
				if ((imageIndex = (short) Math.abs(parts[part])) == 0) {
					switch (mainActor.variant) {
					case 1:
						image = actImages[18];
						break;
					case 2:
						image = actImages[19];
						break;
					case 3:
						image = actImages[20];
						break;
					case 4:
						image = actImages[21];
						break;
					default:
						image = actImages[imageIndex];
						break;
					}
				} else {
					debug = 5;
					image = actImages[imageIndex];
				}
				debug = 4;
				GameLoader.drawSpriteAt(g, clip, parts[part + 2] + 33, parts[part + 3] + 174 + 92, transform, image);
			}
			debug = 6;
			// The story pose loops, restarting at step 0 after its last step.
			if (poseStep < GameLoader.actionSequences[0][poseSequence].length - 1) {
				poseStep++;
				return;
			}
			poseStep = 0;
		} catch (Exception e) {
			System.out.println("----------------->ex = " + e + " debug =  " + debug);
		}
	}

	private void drawSoundMenu(Graphics g) {
		// Draws the sound menu over the mirrored background; the cursor cell is drawn over the on
		// or off icon at x 80 + cursorCol * 65.
		int debug = 0;
		try {
			debug = 1;
			g.setClip(0, 0, 240, 320);
			g.drawImage(menuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
			GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(),
					menuImages[1].getWidth(), 0, 1, menuImages[1]);
			GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(), 0,
					menuImages[1].getHeight(), 2, menuImages[1]);
			GameLoader.drawImageAligned(g, 0, 0, menuImages[1].getWidth(), menuImages[1].getHeight(),
					menuImages[1].getWidth(), menuImages[1].getHeight(), 3, menuImages[1]);
			g.setClip(0, 0, 240, 320);
			debug = 2;
			g.drawImage(menuImages[2], menuImages[2].getWidth(), 45, Graphics.TOP | Graphics.HCENTER);
			GameLoader.drawImageAligned(g, 0, menuImages[3].getHeight() / 14 * 11, menuImages[3].getWidth(),
					menuImages[3].getHeight() / 14, (getWidth() >> 1) - menuImages[3].getWidth() / 2, 130, 0,
					menuImages[3]);
			GameLoader.drawImageAligned(g, 36, 0, 18, 18, 80, 160, 0, menuImages[4]);
			GameLoader.drawImageAligned(g, 54, 0, 18, 18, 145, 160, 0, menuImages[4]);
			debug = 3;
			drawTile(g, 80 + cursorCol * 65, 160, 18, 18, cursorCol, menuImages[4]);
		} catch (Exception e) {
			System.out.println("------------------>ex =  " + e + " debug = " + debug);
		}
	}

	static void drawTile(Graphics g, int x, int y, int w, int h, int index, Image tileImg) {
		// Draws cell index of a sheet of w by h cells, counted row by row. Example: a sheet 90
		// wide with w 18 has 5 cells per row, so index 7 is column 2, row 1, drawn from x - 36, y
		// - h. The clip stays set to the cell, so callers reset it.
		int cellsPerRow = tileImg.getWidth() / w;
		g.setClip(x, y, w, h);
		g.drawImage(tileImg, x - index % cellsPerRow * w, y - index / cellsPerRow * h, Graphics.TOP | Graphics.LEFT);
	}

	private void drawWorld(Graphics g) {
		// Draws the play screen: background tiles, then sprite groups in a fixed order while
		// marking tiles they overlap, then front layers of those tiles, the HUD, message,
		// letterbox, effects and overlays.
		for (int i = 0; i < tileVisible.length; i++) {
			for (int j = 0; j < tileVisible[i].length; j++) {
				tileVisible[i][j] = false;
			}
		}
		// A full redraw covers every tile the view touches, plus one extra column and row for
		// partial tiles.
		if (redrawAll) {
			int startX = camX / 16 < 0 ? 0 : camX / 16;
			int startY = camY / 16 < 0 ? 0 : camY / 16;
			int endX = (camX + 240) / 16 + 1 > mapWidth ? mapWidth : (camX + 240) / 16 + 1;
			int endY = (camY + 320) / 16 + 1 > mapHeight ? mapHeight : (camY + 320) / 16 + 1;
			drawTiles(bufferGraphics, startX, startY, endX, endY);
			redrawAll = false;
		} else {
			minTileX = camX / 16;
			if (minTileX < 0) {
				minTileX = 0;
			}
			minTileY = camY / 16;
			if (minTileY < 0) {
				minTileY = 0;
			}
			maxTileX = (camX + 240) / 16;
			if ((camX + 240) % 16 != 0) {
				maxTileX++;
			}
			if (maxTileX > mapWidth) {
				maxTileX = mapWidth;
			}
			maxTileY = (camY + 320) / 16;
			if ((camY + 320) % 16 != 0) {
				maxTileY++;
			}
			if (maxTileY > mapHeight) {
				maxTileY = mapHeight;
			}
			// scroll the cached background and redraw only the uncovered strips
			if (prevCamX != camX || prevCamY != camY) {
				int moveX = 0;
				int moveY = 0;
				// The cache is shifted against the camera move and only the uncovered strips are
				// redrawn. Example: camX from 100 to 106 gives moveX -6, and columns from (100 +
				// 240) / 16 = 21 up to maxTileX are drawn.
				if (camX > prevCamX) {
					moveX = prevCamX - camX;
				} else if (camX < prevCamX) {
					moveX = prevCamX - camX;
				}
				if (camY > prevCamY) {
					moveY = prevCamY - camY;
				} else if (camY < prevCamY) {
					moveY = prevCamY - camY;
				}
				cacheGraphics.setClip(0, 0, 240, 320);
				cacheGraphics.drawImage(bufferImage, moveX, moveY, Graphics.TOP | Graphics.LEFT);
				if (camX > prevCamX) {
					drawTiles(cacheGraphics, (prevCamX + 240) / 16, minTileY, maxTileX, maxTileY);
				} else if (camX < prevCamX) {
					drawTiles(cacheGraphics, minTileX, minTileY, prevCamX / 16 + 1, maxTileY);
				}
				if (camY > prevCamY) {
					drawTiles(cacheGraphics, minTileX, (prevCamY + 320) / 16, maxTileX, maxTileY);
				} else if (camY < prevCamY) {
					drawTiles(cacheGraphics, minTileX, minTileY, maxTileX, prevCamY / 16 + 1);
				}
				bufferGraphics.setClip(0, 0, 240, 320);
				bufferGraphics.drawImage(cacheImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// prevCamX and prevCamY are updated after each draw, so the next frame scrolls by one
		// frame's movement.
		g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		prevCamX = camX;
		prevCamY = camY;
		drawEnemies(g, gemBoxes);
		drawEnemies(g, gems);
		Enemy[] enemyList = switches;
		if (enemyList != null) {
			for (int i = 0; i < enemyList.length; i++) {
				if (enemyList[i].alive) {
					enemyList[i].draw(g);
				}
			}
		}
		drawSprites(g, levers);
		Mover[] moverList = belts;
		if (moverList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < moverList.length; i++) {
				if (moverList[i].alive && intersects(moverList[i].getBounds(), scratchRect)) {
					moverList[i].draw(g);
				}
			}
		}
		moverList = platforms;
		if (moverList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < moverList.length; i++) {
				if (moverList[i].alive && intersects(moverList[i].getBounds(), scratchRect)) {
					moverList[i].draw(g);
					// Platforms in action 2 mark the tiles under them so their front layers are
					// redrawn on top.
					if (moverList[i].action == 2) {
						int[] box = moverList[i].getBounds();
						markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
					}
				}
			}
		}
		Projectile[] shotList = enemyShots;
		if (shotList != null) {
			scratchRect = bigViewRect();
			for (int i = 0; i < shotList.length; i++) {
				if (shotList[i].alive && intersects(shotList[i].getBounds(), scratchRect)) {
					shotList[i].draw(g);
					// Enemy shots are tested against the larger view; those in action 4 mark 80
					// extra pixels to the right.
					if (shotList[i].action == 4) {
						int[] box = shotList[i].getBounds();
						markTiles(box[0], box[1], box[0] + box[2] + 80, box[1] + box[3] - 1);
					}
				}
			}
		}
		if (crates != null) {
			scratchRect = viewRect();
			for (int i = 0; i < crates.length; i++) {
				if (crates[i].alive && intersects(crates[i].getBounds(), scratchRect)) {
					crates[i].draw(g);
				}
			}
		}
		enemyList = gates;
		if (enemyList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < enemyList.length; i++) {
				if (intersects(enemyList[i].getBounds(), scratchRect)) {
					enemyList[i].draw(g);
				}
			}
		}
		Hazard[] hazardList = traps;
		if (hazardList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < hazardList.length; i++) {
				if (hazardList[i].alive && intersects(hazardList[i].getBaseBounds(), scratchRect)) {
					hazardList[i].draw(g);
					// Type 7 traps mark 30 pixels below them and type 0 traps a wider box, so
					// foreground tiles cover their edges too.
					if (hazardList[i].trapType == 7) {
						int[] box = hazardList[i].getBounds();
						markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] + 30 - 1);
					}
					if (hazardList[i].trapType == 0) {
						int[] box = hazardList[i].getBounds();
						markTiles(box[0] - 30, box[1], box[0] + box[2] + 40, box[1] + box[3] + 30);
					}
				}
			}
		}
		drawSprites(g, bullets);
		enemyList = swarm;
		if (enemyList != null) {
			for (int i = 0; i < enemyList.length; i++) {
				if (enemyList[i].alive) {
					enemyList[i].draw(g);
				}
			}
		}
		if (bosses != null) {
			scratchRect = viewRect();
			for (int i = 0; i < bosses.length; i++) {
				if (bosses[i] != null && ((Sprite) bosses[i]).alive && bosses[i].visible && bosses[i].alive) {
					if (levelId != 3 && levelId != 7 && levelId != 11) {
						bosses[i].draw(g);
						int[] box = bosses[i].getCollisionBox(true);
						markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
					} else {
						bosses[i].draw(g);
						int[] box = bosses[i].getCollisionBox(true);
						markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
					}
				}
			}
		}
		if (pickups != null) {
			scratchRect = viewRect();
			for (int i = 0; i < pickups.length; i++) {
				if (pickups[i] != null && pickups[i].alive && intersects(pickups[i].getBounds(), scratchRect)) {
					pickups[i].draw(g);
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].visible && actors[i].alive) {
				// On levels 3, 15 and 23 actors are drawn without the view test.
				if (levelId != 3 && levelId != 15 && levelId != 23) {
					if (intersects(actors[i].getCollisionBox(true), viewRect())) {
						actors[i].draw(g);
						int[] box = actors[i].getCollisionBox(true);
						markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
					}
				} else {
					actors[i].draw(g);
					int[] box = actors[i].getCollisionBox(true);
					markTiles(box[0], box[1], box[0] + box[2], box[1] + box[3] - 1);
				}
			}
		}
		hazardList = doors;
		if (hazardList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < hazardList.length; i++) {
				if (hazardList[i].alive && intersects(hazardList[i].getBounds(), scratchRect)) {
					hazardList[i].draw(g);
				}
			}
		}
		drawSprites(g, heroShots);
		hazardList = barriers;
		if (hazardList != null) {
			scratchRect = viewRect();
			for (int i = 0; i < hazardList.length; i++) {
				if (hazardList[i].alive && intersects(hazardList[i].getBounds(), scratchRect)) {
					hazardList[i].draw(g);
				}
			}
		}
		// redraw foreground tiles over sprites that stand behind them
		int originX = camX / 16;
		int originY = camY / 16;
		for (int i = 0; i < tileVisible.length; i++) {
			for (int j = 0; j < tileVisible[i].length; j++) {
				if (tileVisible[i][j]) {
					int row = j + originY;
					int col = i + originX;
					byte cell;
					int tile;
					// Same cell lookup as drawTiles; only layered tiles, at or below
					// -tileIds.length, have a front layer to redraw.
					if ((cell = tileMap[row * mapWidth + col]) >= 0) {
						tile = tileLookup[cell - 1 << 1];
					} else {
						tile = -tileLookup[Math.abs(cell) - 1 << 1];
					}
					if (tile <= -tileIds.length) {
						int frame = 127 - Math.abs(tile);
						byte front = tileFrames[frame][2];
						byte layerMode = tileFrames[frame][0];
						int x = (col << 4) - camX;
						int y = (row << 4) - camY;
						if (layerMode != 1) {
							drawTileCell(g, front, x, y);
						}
					}
				}
			}
		}
		// The HUD is hidden on the game-over screen.
		if (subState != 1) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(hudImages[0], 0, 285, Graphics.TOP | Graphics.LEFT);
			drawTile(g, 6, 298, hudImages[6].getWidth() / 5, hudImages[6].getHeight(),
					heroIconCells[mainActor.variant], hudImages[6]);
			g.setClip(0, 0, 240, 320);
			// hudImages[1] sits bonusLife pixels right of x 87, and one hudImages[2] is drawn per
			// 10 bonus life, 10 pixels apart.
			g.drawImage(hudImages[1], 87 + player.bonusLife, 311, Graphics.TOP | Graphics.LEFT);
			if (player.bonusLife / 10 != 0) {
				for (int i = 0; i < player.bonusLife / 10; i++) {
					g.drawImage(hudImages[2], 87 + i * 10, 311, Graphics.TOP | Graphics.LEFT);
				}
			}
			if (gemSpinTick < GameLoader.spriteSequences[11][1].length - 1) {
				gemSpinTick++;
			} else {
				gemSpinTick = 0;
			}
			if (subState != 12) {
				// The HUD gem spins through the frames of sprite sequence 11; the counter is
				// hidden during the results tally, which draws its own.
				short[] frame = GameLoader.spriteFrames[11][gemSpinTick];
				for (int i = 0; i < frame.length / 4; i++) {
					short[] clip = GameLoader.spriteClips[11][Math.abs(frame[(i << 2) + 1]) - 1];
					byte transform = Sprite.transformOf(frame[i << 2], frame[(i << 2) + 1]);
					GameLoader.drawSpriteAt(g, clip, frame[(i << 2) + 2] + 240 - 44, frame[(i << 2) + 3] + 6, transform,
							spriteImages[8]);
				}
				g.setClip(0, 0, 240, 320);
				drawNumber(g, hudImages[5], 212, 7, 7, hudImages[5].getHeight(), player.gemCount, 2);
			}
			g.setClip(0, 0, 240, 320);
			int barLength;
			// The bar is barWidth scaled by life: barWidth 109, life 50 and maxLife 150 give 36
			// pixels, and nothing is drawn at 0.
			if ((barLength = player.barWidth * player.life / player.maxLife) > 0) {
				drawTile(g, 30, 313, barLength, 6, 0, hudImages[3]);
			}
			g.setClip(0, 0, 240, 320);
		}
		if (showText && textId != -1) {
			g.setFont(font);
			drawText(g, GameLoader.storyLines[textId], 17, 50, 268435455, textBoxMode, 3, 18);
			g.setClip(0, 0, 240, 320);
			if (blinkTick < blinkPattern.length - 1) {
				blinkTick++;
			} else {
				blinkTick = 0;
			}
			if (blinkPattern[blinkTick] == 1) {
				g.drawImage(roleImages[6], 220, 120, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, 240, 320);
		// During a pan the letterbox bars grow 5 px a frame up to 75. When the pan ends they shrink
		// back to 0, and then play resumes at subState 2.
		overlay: {
			if (subState == 8 || subState == 9) {
				g.setColor(10246457);
				g.drawLine(0, 160 - textCounter, 240, 160 - textCounter);
				g.drawLine(0, 161 + textCounter, 240, 161 + textCounter);
				g.setColor(4334608);
				g.drawLine(0, 159 - textCounter, 240, 159 - textCounter);
				g.drawLine(0, 162 + textCounter, 240, 162 + textCounter);
				g.setColor(527368);
				g.fillRect(0, 0, 240, 159 - textCounter);
				g.fillRect(0, 163 + textCounter, 240, 163 - textCounter);
				if (panEnding) {
					if (textCounter == 0) {
						switch (subState) {
						case 8:
						case 9:
							player.setState((byte) 0);
							subState = 2;
							panEnding = false;
							textCounter = 0;
							panEndTimer = 0;
							break;
						default:
							break;
						}
						break overlay;
					}
					textCounter -= 5;
				}
				if (textCounter != 75 && !panEnding) {
					textCounter += 5;
				}
			}
		}
		Effect[] effectList = effects;
		if (effectList != null) {
			for (int i = 0; i < effectList.length; i++) {
				if (effectList[i].alive && intersects(effectList[i].getBounds(), viewRect())) {
					effectList[i].draw(g);
				}
			}
		}
		g.setFont(font);
		g.setClip(0, 0, 240, 320);
		// While the level has an npc and the player is not it, a bobbing tip icon is drawn above
		// the npc, shifted 12 pixels left when its facing bit is 0.
		if (player != null && GameLoader.npcData[levelId] != null && !player.equals(npc)) {
			if (tipTick < tipFrames.length - 1) {
				tipTick++;
			} else {
				tipTick = 0;
			}
			int offset = (npc.facingFlags & 1) == 0 ? -12 : 0;
			drawTile(g, npc.posX - camX + offset, npc.posY - camY - 80 + tipBob[tipTick],
					tipImage.getWidth() / 4, tipImage.getHeight(), tipFrames[tipTick], tipImage);
		}
		// Shows the current stage's goal: its icon, the progress in stageFlags and the target
		// number.
		for (int i = 0; i < stageGoals.length; i++) {
			if (GameLoader.currentStage == stageGoals[i][0]) {
				drawTile(g, 2, 2, otherImages[4].getWidth() / 4, otherImages[4].getHeight(), stageGoals[i][1],
						otherImages[4]);
				g.setClip(0, 0, 240, 320);
				drawNumber(g, otherImages[6], 2 + otherImages[4].getWidth() / 4 + 3, 10, otherImages[6].getWidth() / 10,
						otherImages[6].getHeight(), GameLoader.stageFlags[GameLoader.currentStage], 20);
				g.setClip(0, 0, 240, 320);
				g.drawImage(otherImages[5], 2 + otherImages[4].getWidth() / 4 + 3 + 13, 8, Graphics.TOP | Graphics.LEFT);
				drawNumber(g, otherImages[6], 2 + otherImages[4].getWidth() / 4 + 3 + 14, 10,
						otherImages[6].getWidth() / 10, otherImages[6].getHeight(), stageGoals[i][2], 2);
			}
		}
		g.setClip(0, 0, 240, 320);
		if (speakingA) {
			bubbleTick++;
			// bubbleTick is incremented just before this test, so it only equals 0 after wrapping
			// round. bubbleSteps therefore practically stays put, and the bubble stays up.
			if (bubbleTick == 0 && bubbleTick % 2 == 0) {
				bubbleSteps++;
			}
			if (firstA) {
				if (bubbleSteps <= 10) {
					g.setClip(0, 0, 240, 320);
					g.setColor(8385559);
					g.setFont(font);
					g.drawImage(otherImages[0], getWidth() / 2,
							speechRectA[1] - camY + speechOffsets[speechRectA[5] + 6], Graphics.TOP | Graphics.HCENTER);
					g.drawString(GameLoader.speechTexts[speechRectA[5]], getWidth() / 2,
							speechRectA[1] - camY + speechOffsets[speechRectA[5]], Graphics.TOP | Graphics.HCENTER);
				} else {
					bubbleTick = 0;
					firstA = false;
				}
			}
			// The caller has to set speakingA again each frame to keep the bubble shown.
			speakingA = false;
		}
		if (speakingB) {
			bubbleTick++;
			if (bubbleTick == 0 && bubbleTick % 2 == 0) {
				bubbleSteps++;
			}
			if (firstB) {
				if (bubbleSteps <= 10) {
					g.setClip(0, 0, 240, 320);
					g.setColor(8385559);
					g.setFont(font);
					g.drawImage(otherImages[0], getWidth() / 2,
							speechRectB[1] - camY + speechOffsets[speechRectB[5] + 6], Graphics.TOP | Graphics.HCENTER);
					g.drawString(GameLoader.speechTexts[speechRectB[5]], getWidth() / 2,
							speechRectB[1] - camY + speechOffsets[speechRectB[5]], Graphics.TOP | Graphics.HCENTER);
				} else {
					bubbleTick = 0;
					firstB = false;
				}
			}
			speakingB = false;
		}
	}

	private void drawEnemies(Graphics g, Enemy[] list) {
		// Draws living entries that intersect the view; entries must not be null.
		if (list != null) {
			scratchRect = viewRect();
			for (int i = 0; i < list.length; i++) {
				if (list[i].alive && intersects(list[i].getBounds(), scratchRect)) {
					list[i].draw(g);
				}
			}
		}
	}

	private void drawSprites(Graphics g, Sprite[] list) {
		// Like drawEnemies for any sprites; those in action 4 also mark tiles 80 pixels further
		// right.
		if (list != null) {
			scratchRect = viewRect();
			for (int i = 0; i < list.length; i++) {
				if (list[i].alive && intersects(list[i].getBounds(), scratchRect)) {
					list[i].draw(g);
					if (list[i].action == 4) {
						int[] box = list[i].getBounds();
						markTiles(box[0], box[1], box[0] + box[2] + 80, box[1] + box[3] - 1);
					}
				}
			}
		}
	}

	// mode 2 right-aligns the number at x, other modes draw it leftwards from x
	private static void drawNumber(Graphics g, Image img, int x, int y, int digitW, int h, int num, int mode) {
		// Draws num right to left, one cell of a 0 to 9 strip at a time; the do loop draws a
		// single 0 for num 0. Example: num 45, x 129, digitW 7, mode 2 gives drawX = 129 + 8 * 2 -
		// 3 = 142, so 5 is drawn at 142 and 4 at 134.
		String numStr = "" + num;
		int drawX = x;
		if (mode == 2) {
			drawX = x + (digitW + 1) * numStr.length() - digitW / 2;
		}
		do {
			g.setClip(drawX, y, digitW, h);
			g.drawImage(img, drawX - num % 10 * digitW, y, Graphics.TOP | Graphics.LEFT);
			num /= 10;
			drawX -= digitW + 1;
		} while (num != 0);
	}

	// types the text out one character per frame inside the dialog box
	private void drawText(Graphics g, String text, int x, int y, int color, int boxMode, int lines, int lineHeight) {
		// Typing stops at the end of the current page: with 3 lines of 12 characters on page 0 the
		// limit is index 36, so a 100-character text shows 37 characters and textDone then holds
		// them; a 20-character text stops at all 20.
		if (textDone) {
			charCount = lastEnd + 1;
		} else {
			int charEnd;
			if ((charEnd = lines * charsPerLine + pageIndex * charsPerLine) >= text.length()) {
				charEnd = text.length() - 1;
			}
			if (charCount <= charEnd) {
				charCount++;
			} else {
				textDone = true;
			}
			lastEnd = charEnd;
		}
		if (boxMode == 1) {
			g.setClip(0, 0, 240, 320);
			g.drawImage(dialogImages[0], 0, 40, Graphics.TOP | Graphics.LEFT);
		} else {
			GameLoader.drawImageAligned(g, 0, 0, dialogImages[0].getWidth(), dialogImages[0].getHeight(), 0, 40, 1,
					dialogImages[0]);
		}
		currentText = text.substring(0, charCount);
		// The text is drawn twice, black one pixel down and right first, to give a shadow.
		g.setColor(0);
		drawWrapped(g, x + 1, y + 1, currentText, lines, lineHeight);
		g.setColor(color);
		drawWrapped(g, x, y, currentText, lines, lineHeight);
	}

	private void drawWrapped(Graphics g, int x, int y, String text, int lines, int lineHeight) {
		// Splits text into rows of charsPerLine characters and draws lines rows from firstLine. A
		// 30-character text gives rows of 12, 12 and 6 and sets lastLine to 2; the array holds 30
		// rows, so 360 characters.
		g.setClip(0, 0, 240, 320);
		String[] rows = new String[30];
		g.setClip(0, 0, 240, 320);
		int rowStart = 0;
		int rowLength = 0;
		lastLine = 0;
		for (int i = 0; i < text.length(); i++) {
			if (rowLength == charsPerLine) {
				lastLine++;
				rowStart = i;
				rowLength = 0;
			}
			rows[lastLine] = text.substring(rowStart, i + 1);
			rowLength++;
		}
		for (int i = 0; i < lines; i++) {
			if (rows[firstLine + i] != null) {
				g.drawString(rows[firstLine + i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void drawLoadingScreen(Graphics g) {
		// Draws the help lines with a shadow and the loading bar; one cell is added every second
		// frame, held at 8 until GameLoader.loadDone, and the bar is full at 17, when run moves
		// on.
		g.setFont(font);
		g.drawImage(menuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 0, 1, menuImages[1]);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 0, 160, 2, menuImages[1]);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 160, 3, menuImages[1]);
		g.setClip(0, 0, 240, 320);
		g.drawImage(otherImages[1], 0, 294, Graphics.TOP | Graphics.LEFT);
		g.setColor(1849400);
		g.drawString(helpLines[0], getWidth() / 2 + 1, 61, Graphics.TOP | Graphics.HCENTER);
		g.drawString(helpLines[1], 29, 90, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[2], 29, 110, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[3], 29, 130, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[4], 29, 150, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[5], 29, 170, Graphics.TOP | Graphics.LEFT);
		g.setColor(7135456);
		g.drawString(helpLines[0], getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
		g.drawString(helpLines[1], 28, 89, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[2], 28, 109, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[3], 28, 129, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[4], 28, 149, Graphics.TOP | Graphics.LEFT);
		g.drawString(helpLines[5], 28, 169, Graphics.TOP | Graphics.LEFT);
		loadBarTick++;
		if (loadBarTick % 2 == 0) {
			if (loadBarStep < 17) {
				// the bar waits halfway until the loader has finished
				if (loadBarStep == 8 && !GameLoader.loadDone) {
					loadBarStep = 8;
				} else {
					loadBarStep++;
				}
			}
			loadBarTick = 0;
		}
		if (loadBarStep > 0) {
			for (int i = 0; i <= loadBarStep; i++) {
				// Cells are 13 pixels wide: at step 17 eighteen cells span x 4 to 238.
				GameLoader.drawImageAligned(g, i * 13, 0, 13, 15, i * 13 + 4, 302, 0, otherImages[3]);
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		g.setColor(16711680);
		if (loadBarTick % 2 == 0) {
			g.setColor(16777215);
		} else {
			g.setColor(123106627);
		}
		g.drawString(GameLoader.menuLabels[22], 120, 270, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawInfoPage(Graphics g, int page) {
		// Page 0 draws the instruction lines at textY with a blinking down arrow; page 1 draws
		// fixed lines clipped above the bottom 20 pixels, with a back label.
		g.setClip(0, 0, 240, 320);
		g.setFont(font);
		g.drawImage(menuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 0, 1, menuImages[1]);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 0, 160, 2, menuImages[1]);
		GameLoader.drawImageAligned(g, 0, 0, 120, 160, 120, 160, 3, menuImages[1]);
		g.setClip(0, 0, 240, 320);
		switch (page) {
		case 0:
			g.setColor(14196872);
			drawLines(g, GameLoader.instructionLines, getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
			if (tick++ % 2 == 0) {
				g.setColor(11538894);
				g.drawLine(220, 310, 226, 310);
				g.drawLine(221, 311, 225, 311);
				g.drawLine(222, 312, 224, 312);
				g.drawLine(223, 313, 223, 313);
				return;
			}
			break;
		case 1: {
			String[] help = {
				"示例游戏工作室",
				"客服电话：",
				"000-00000000-0000",
				"邮箱：service@mail.example"};
			g.setColor(14196872);
			g.setClip(0, 0, getWidth(), getHeight() - 20);
			drawLines(g, help, getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
			g.setColor(16172288);
			g.setClip(0, 0, getWidth(), getHeight());
			g.drawString("返回", getWidth() - 40, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
			break;
		}
		default:
			break;
		}
	}

	private void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
		// Lines are 1.5 font heights apart.
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], x, y + i * (font.getHeight() + font.getHeight() / 2), anchor);
		}
	}

	private void drawRollLogo(Graphics g) {
		// Steps rollIndex through rollSeq, wrapping to 0, and draws each part of that picture
		// through its clip, offset by 32 and 39.
		try {
			rollIndex++;
			if (rollIndex > rollSeq.length - 1) {
				rollIndex = 0;
			}
			byte id;
			if ((id = rollSeq[rollIndex]) >= 0) {
				short[] list = rollDefs[id];
				for (int i = 0; i < list.length / 4; i++) {
					short spriteId = list[(i << 2) + 1];
					short[] clip = rollSprites[Math.abs(spriteId) - 1];
					short tx = list[(i << 2) + 2];
					short ty = list[(i << 2) + 3];
					// Entries in rollDefs are 1-based image ids. The presence check looks at
					// logoImages[id-1] but draws logoImages[id+3], so both slots must be loaded.
					int imageIndex = list[i << 2] - 1;
					if (logoImages[imageIndex] != null) {
						Image img = logoImages[imageIndex + 4];
						int drawY = ty + 39;
						int drawX = tx + 32;
						g.setClip(drawX, drawY, clip[2], clip[3]);
						g.drawImage(img, drawX - clip[0], drawY - clip[1], Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("drawRollLogo er: " + e);
		}
	}

	private void markTiles(int left, int top, int right, int bottom) {
		// Flags the tiles under a pixel box whose tileAt value is nonzero, that lie in the view
		// and inside tileVisible, so drawWorld redraws their front layer over the sprites just
		// drawn.
		int startRow = tileCoordY(top);
		int endRow = tileCoordY(bottom);
		int startCol = tileCoordX(left);
		int endCol = tileCoordX(right);
		int originX = camX / 16;
		int originY = camY / 16;
		int[] view = viewRect();
		for (int row = startRow; row <= endRow; row++) {
			for (int col = startCol; col <= endCol; col++) {
				if (tileAt(col, row) != 0) {
					int ty = row << 4;
					int tx = col << 4;
					rect[0] = tx;
					rect[1] = ty;
					rect[2] = 16;
					rect[3] = 16;
					if (intersects(rect, view) && col - originX < tileVisible.length
							&& row - originY < tileVisible[0].length) {
						tileVisible[col - originX][row - originY] = true;
					}
				}
			}
		}
	}

	private void drawTiles(Graphics g, int startX, int startY, int endX, int endY) {
		// Draws tiles in columns startX to endX - 1 and rows startY to endY - 1 at their screen
		// position; a range leaving the map skips the whole call.
		if (startX >= 0 && endX <= mapWidth && startY >= 0 && endY <= mapHeight) {
			for (int row = startY; row < endY; row++) {
				int ty = (row << 4) - camY;
				for (int col = startX; col < endX; col++) {
					int tx = (col << 4) - camX;
					byte cell;
					int tile;
					if ((cell = tileMap[row * mapWidth + col]) >= 0) {
						tile = tileLookup[cell - 1 << 1];
					} else {
						tile = -tileLookup[Math.abs(cell) - 1 << 1];
					}
					// A plain tile draws one cell; 0 draws nothing.
					if (Math.abs(tile) < tileIds.length && tile != 0) {
						drawTileCell(g, tile, tx, ty);
					} else if (tile <= -tileIds.length) {
						// layered tile: back and front image from the frame table
						int frame = 127 - Math.abs(tile);
						drawTileCell(g, tileFrames[frame][1], tx, ty);
						drawTileCell(g, tileFrames[frame][2], tx, ty);
					}
				}
			}
		}
	}

	// negative tile numbers are drawn mirrored
	private void drawTileCell(Graphics g, int tile, int x, int y) {
		// tileIds holds 1-based sheet cells: with 16 cells per row, a value of 18 is cell 17,
		// column 1, row 1, read from (16, 16).
		if (tile > 0) {
			GameLoader.drawImageAligned(g, (tileIds[tile] - 1) % tilesPerRow << 4, (tileIds[tile] - 1) / tilesPerRow << 4,
					16, 16, x, y, 0, tileSheet);
			return;
		}
		GameLoader.drawImageAligned(g, (tileIds[Math.abs(tile)] - 1) % tilesPerRow << 4,
				(tileIds[Math.abs(tile)] - 1) / tilesPerRow << 4, 16, 16, x, y, 1, tileSheet);
	}

	static int tileCoordX(int x) {
		// Negative pixels go one tile further left: -5 gives -1 instead of 0.
		if (x < 0) {
			return x / 16 - 1;
		}
		return x / 16;
	}

	static int tileCoordY(int y) {
		if (y < 0) {
			return y / 16 - 1;
		}
		return y / 16;
	}

	final int tileAt(int col, int row) {
		// Returns the odd tileLookup entry for a cell, or 0 outside the map.
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
			byte cell = tileMap[row * mapWidth + col];
			return tileLookup[(Math.abs(cell) - 1 << 1) + 1];
		}
		return 0;
	}

	final boolean hitActors(int[] area) {
		// Applies the player's attack area to bosses: those in actors that are not dying and not
		// in action 11, then the level's boss slots. Each hit sets player.charging and deals
		// getAttackDamage, and a phase-2 boss is staggered with state 13 on frame 46 step 7, else
		// 10. Returns whether anything was hit.
		boolean hit = false;
		if (actors == null) {
			return false;
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] instanceof Boss && !((Boss) actors[i]).dying && actors[i].action != 11) {
				// A type-8 boss in action 7 ends the search at once with false, even if earlier
				// bosses were hit.
				if (actors[i].type == 8 && actors[i].action == 7) {
					return false;
				}
				if (Sprite.overlaps(actors[i].getCollisionBox(true), area)) {
					hit = true;
					player.charging = true;
					if (actors[i].phase == 2) {
						player.attacking = true;
						if (player.frameIndex == 46 && player.frameStep == 7) {
							actors[i].setState((byte) 13);
						} else {
							actors[i].setState((byte) 10);
						}
					} else if (actors[i].phase == 1 && actors[i].action != 12) {
						((Boss) actors[i]).counterPending = true;
					}
					((Boss) actors[i]).takeDamage(player.getAttackDamage());
				}
			}
		}
		if (GameLoader.bossTables[levelId] != null) {
			for (int i = 0; i < bosses.length; i++) {
				if (bosses[i] != null && bosses[i].visible && Sprite.overlaps(bosses[i].getCollisionBox(true), area)) {
					player.charging = true;
					bosses[i].takeDamage(player.getAttackDamage());
					if (bosses[i].phase == 2) {
						player.attacking = true;
						if (player.frameIndex == 46 && player.frameStep == 7) {
							bosses[i].setState((byte) 13);
						} else {
							bosses[i].setState((byte) 10);
						}
					}
					hit = true;
				}
			}
			return hit;
		}
		return hit;
	}

	final void hitPlayer(int[] area, int damage) {
		// Damages an active player overlapping area, except hero variant 2 in action 8.
		if (Sprite.overlaps(player.getCollisionBox(true), area) && player.active
				&& (player.variant != 2 || player.action != 8)) {
			player.takeDamage(damage);
		}
	}

	private void startLoading(byte mode) {
		// Shows the loading screen first, then starts the loader task; loadTask tells run what to
		// open when the bar fills.
		setState((byte) 6, 0);
		GameLoader.startTask(mode);
		this.loadTask = mode;
	}

	final void checkExits(int[] area) {
		// Rows of exitData are {x, y, w, h, level, spawn}. On level 0 an exit only sets
		// stageFlags[0]; elsewhere it queues the level and spawn, and updateGame starts loading.
		if (GameLoader.exitData != null) {
			for (int i = 0; i < GameLoader.exitData.length; i++) {
				int[] exit = new int[4];
				for (int j = 0; j < 4; j++) {
					exit[j] = GameLoader.exitData[i][j];
				}
				if (Sprite.overlaps(area, exit)) {
					if (levelId == 0) {
						GameLoader.stageFlags[0] = 1;
						return;
					}
					nextLevel = (byte) GameLoader.exitData[i][4];
					startIndex = (byte) GameLoader.exitData[i][5];
					return;
				}
			}
		}
	}

	final boolean touchesDoor(int[] area) {
		// Tests every door, alive or not.
		if (doors != null) {
			for (int i = 0; i < doors.length; i++) {
				if (Sprite.overlaps(area, doors[i].getBounds())) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	final boolean inSpeechRectA(int[] area) {
		// Copies each row for the current level into speechRectA before testing it, so the last
		// row tested stays there for drawWorld; column 4 is not copied.
		for (int i = 0; i < speechDataA.length; i++) {
			if (levelId == speechDataA[i][4]) {
				speechRectA[0] = speechDataA[i][0];
				speechRectA[1] = speechDataA[i][1];
				speechRectA[2] = speechDataA[i][2];
				speechRectA[3] = speechDataA[i][3];
				speechRectA[5] = speechDataA[i][5];
				if (Sprite.overlaps(area, speechRectA)) {
					return true;
				}
			}
		}
		return false;
	}

	final boolean inSpeechRectB(int[] area) {
		for (int i = 0; i < speechDataB.length; i++) {
			if (levelId == speechDataB[i][4]) {
				speechRectB[0] = speechDataB[i][0];
				speechRectB[1] = speechDataB[i][1];
				speechRectB[2] = speechDataB[i][2];
				speechRectB[3] = speechDataB[i][3];
				speechRectB[5] = speechDataB[i][5];
				if (Sprite.overlaps(area, speechRectB)) {
					return true;
				}
			}
		}
		return false;
	}

	static Sprite findSprite(int[] area, Sprite[] list) {
		// Returns the first living sprite overlapping area, or null.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].alive && Sprite.overlaps(area, list[i].getBounds())) {
					return list[i];
				}
			}
			return null;
		}
		return null;
	}

	final Mover findMover(int[] area) {
		// Returns the first living platform overlapping area, or null.
		if (platforms != null) {
			for (int i = 0; i < platforms.length; i++) {
				int[] box;
				if (platforms[i] != null && (box = platforms[i].getBounds()) != null && platforms[i].alive
						&& Sprite.intersects(box[0], box[1], box[2], box[3], area)) {
					return platforms[i];
				}
			}
			return null;
		}
		return null;
	}

	final void dropBullet(int x, int y, byte direction) {
		Bullet bullet;
		// Direction -1 or a full pool drops nothing; otherwise a 22 by 11 bullet falls at 7 pixels
		// a step and an effect spawns beside it.
		if (direction != -1 && (bullet = (Bullet) findFree(bullets)) != null) {
			bullet.posX = x;
			bullet.posY = y;
			bullet.width = 22;
			bullet.height = 11;
			bullet.dropType = direction;
			bullet.stepY = 7;
			bullet.alive = true;
			Effect.spawn(bullet.posX - 1, bullet.posY + 8, 2, 12, 0);
		}
	}

	final void toggleLeverTarget(int kind, int index) {
		// Kind 0 toggles a door, 1 stops or restarts a platform, 2 reverses a belt.
		switch (kind) {
		case 0:
			doors[index].toggled = !doors[index].toggled;
			return;
		case 1:
			platforms[index].stopped = !platforms[index].stopped;
			return;
		case 2: {
			Mover mover;
			(mover = belts[index]).direction = (byte) (mover.direction == 0 ? 1 : 0);
			break;
		}
		default:
			break;
		}
	}

	final void mirrorCamera() {
		// Example: 130 becomes 110, and updateGame grows it back to 130 in 4 frames, sliding the
		// camera.
		camOffset = (short) (240 - camOffset);
	}

	/**
	 * Called when a level boss is beaten: opens the exits, refills life and, on levels 3, 15 and
	 * 23, queues the victory animation and stage flags.
	 */
	final void onBossDefeated() {
		exitsOpen = true;
		player.life = player.maxLife;
		switch (levelId) {
		case 3:
			pendingAnim = 20;
			GameLoader.stageFlags[4] = 1;
			break;
		case 15:
			pendingAnim = 20;
			GameLoader.stageFlags[7] = 1;
			GameLoader.heroUnlocked[3] = 0;
			break;
		case 23:
			pendingAnim = 20;
			GameLoader.stageFlags[10] = 1;
			break;
		default:
			break;
		}
		// Enemy shots still flying are removed once the boss is beaten.
		for (int i = 0; i < enemyShots.length; i++) {
			if (enemyShots[i].alive) {
				enemyShots[i].alive = false;
			}
		}
	}

	public final void run() {
		// Each pass handles the key, updates the current screen, repaints and sleeps to keep
		// frames about 50 ms apart.
		while (!quitRequested) {
			long frameStart = System.currentTimeMillis();
			// Key dispatch by state; most cases leave with break keys, skipping the stopMusic call
			// after the switch.
			keys: {
				dispatch: switch (state) {
				case 1:
					switch (menuPage) {
					case 1:
						// Any key on the title page opens the entry list.
						if (keyAction != 0) {
							menuImages[0] = null;
							menuPage = 2;
						}
						break;
					case 2:
						switch (keyAction) {
						case 1:
						case 2:
							moveCursor(0, 6, keyAction);
							menuChoice = cursorRow;
							break;
						case 5:
						case 7:
							switch (menuChoice) {
							// New game: resets progress, sets nextLevel 10 and shows the intro
							// text.
							case 0:
								loadSaved = false;
								resetGame();
								nextLevel = 10;
								startIndex = 0;
								cursorCol = 0;
								setState((byte) 10, menuChoice);
								break;
							case 1:
								// While firstTime is true (no level loaded yet in this session),
								// this entry opens state 11's page instead.
								if (firstTime) {
									setState((byte) 11, 1);
									break;
								}
								loadBarStep = 0;
								loadSaved = true;
								resetGame();
								startIndex = 0;
								startLoading((byte) 2);
								break;
							case 2:
								setState((byte) 17, menuChoice);
								break;
							case 3:
								setState((byte) 2, menuChoice);
								break;
							case 4:
								cursorCol = 0;
								setState((byte) 9, menuChoice);
								break;
							case 5:
								setState((byte) 3, menuChoice);
								break;
							case 6:
								setState((byte) 16, menuChoice);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break keys;
				case 2:
					switch (keyAction) {
					case 2:
						// Down speeds the scroll while held, since these states keep the key.
						scrollSpeed = 8;
						break;
					case 6:
						tick = 0;
						menuPage = 2;
						setState((byte) 1, menuChoice);
						break;
					default:
						scrollSpeed = 3;
						break;
					}
					break keys;
				case 3:
					switch (keyAction) {
					case 2:
						scrollSpeed = 8;
						break;
					case 6:
						tick = 0;
						menuPage = 2;
						setState((byte) 1, menuChoice);
						break;
					default:
						scrollSpeed = 3;
						break;
					}
					break keys;
				case 4:
					break;
				case 5:
					switch (subState) {
					case 0:
						if (keyAction != 0) {
							sliding = true;
							clearGameOverImages();
							loader.releaseAll();
							loader.loadMenuBackgrounds();
							setState((byte) 1, 0);
						}
						keyReleased(0);
						break;
					case 1:
						switch (keyAction) {
						case 5:
							loadBarStep = 0;
							loadSaved = true;
							resetGame();
							startIndex = 0;
							startLoading((byte) 2);
							break;
						case 6:
							sliding = true;
							clearGameOverImages();
							loader.releaseAll();
							loader.loadMenuBackgrounds();
							setState((byte) 1, 0);
							break;
						default:
							break;
						}
						keyReleased(0);
						break;
					case 2:
						// In play, keys go to the player; the left soft key opens the pause menu.
						player.handleInput(keyAction);
						switch (keyAction) {
						case 5:
							cursorRow = 0;
							setScreen((byte) 7);
							keyReleased(0);
							break;
						default:
							break;
						}
						break;
					case 3:
					case 4:
					case 5:
						switch (keyAction) {
						case 7: {
							int pageLines;
							// Story pages show 4 lines and messages 3; fire scrolls one line while
							// more rows remain, otherwise finishes typing, and on a fully typed
							// text moves on.
							if (subState == 3) {
								pageLines = 4;
							} else {
								pageLines = 3;
							}
							if (firstLine + pageLines - 1 < lastLine) {
								firstLine++;
								pageIndex++;
								textDone = false;
								break;
							}
							if (subState == 3) {
								if (charCount == GameLoader.storyLines[GameLoader.storyScripts[GameLoader.currentStage][textSlot]]
										.length() && textDone) {
									firstLine = 0;
									lastLine = 0;
									pageIndex = 0;
									charCount = 0;
									textDone = false;
									// storyScripts hold (text, box mode) pairs, so half the length
									// is the number of entries. textSlot is the text index and speakerSlot
									// the box mode.
									if (storyIndex < (GameLoader.storyScripts[GameLoader.currentStage].length >> 1) - 1) {
										storyIndex++;
										speakerSlot = (byte) ((storyIndex << 1) + 1);
										textSlot = (byte) (speakerSlot - 1);
										break;
									}
									// After the last entry the stage's story is marked read and
									// the panel switches to its cleared mode.
									GameLoader.storyRead[GameLoader.currentStage] = 1;
									GameLoader.stageState[GameLoader.currentStage] = 0;
									subState = 11;
									panelMode = panelClear;
									tick = 0;
									break;
								}
								textDone = true;
							}
							if (subState == 5) {
								// A fully typed message closes and returns to subState 4.
								if (charCount == GameLoader.storyLines[textId].length() && textDone) {
									showText = false;
									subState = 4;
								}
								textDone = true;
							}
							break;
						}
						default:
							break;
						}
						keyReleased(0);
						break;
					case 7:
						handleMenuKey(keyAction);
						break;
					case 11:
						if (panelMode == panelSelect) {
							switch (keyAction) {
							case 1:
							case 2:
								moveCursor(0, 4, keyAction);
								// Moving the cursor previews that slot's hero and restarts its
								// pose from the first sequence.
								mainActor.variant = heroBySlot[cursorRow];
								previewHero = (byte) mainActor.variant;
								poseSequence = heroFirstRows[previewHero];
								poseStep = 0;
								posePhase = 0;
								poseRepeats = 0;
								break;
							case 5:
							case 7:
								// Only an unlocked hero can be chosen; the choice loads the
								// stage's level at spawn 0.
								if (panelMode == panelSelect && GameLoader.heroUnlocked[cursorRow] == 0) {
									mainActor.variant = heroBySlot[cursorRow];
									previewHero = (byte) mainActor.variant;
									nextLevel = GameLoader.stageLevels[GameLoader.currentStage];
									startIndex = 0;
									startLoading((byte) 2);
								}
								break;
							default:
								break;
							}
						}
						keyReleased(0);
						break;
					case 12:
						// After 45 frames a key confirms the tally. Example: gemCount 70 and
						// gemCarry 10 give 80 / 64 = 1 block and a carry of (6 + 10) % 64 = 16;
						// bonusLife grows by 10 and maxLife becomes 100 + bonusLife. Life refills,
						// the record is saved and the story panel loads.
						if (keyAction != 0 && tick >= 45) {
							// every 64 points raise the life limit by 10
							int gained = (player.gemCount + gemCarry) / 64;
							gemCarry = (player.gemCount % 64 + gemCarry) % 64;
							shownGemCarry = gemCarry;
							player.bonusLife += gained * 10;
							player.maxLife = (short) (100 + player.bonusLife);
							player.life = player.maxLife;
							if (player.barWidth < 109) {
								// barWidth is 59 + bonusLife while below 109.
								player.barWidth = (short) (59 + player.bonusLife);
							} else {
								player.barWidth = 109;
							}
							GameLoader.savePlayerRecord(player);
							startLoading((byte) 11);
							player.gemCount = 0;
							for (int i = 0; i < GameLoader.stageFlags.length; i++) {
								GameLoader.stageFlags[i] = 0;
							}
						}
						break;
					default:
						break;
					}
					break keys;
				case 7:
					// Sound prompt: 5 plays music and 6 goes on without; both continue to the
					// rolling logo.
					switch (keyAction) {
					case 3:
					case 4:
						moveCursor(0, 1, keyAction);
						musicOn = cursorCol != 0;
						break;
					case 5:
						GameLoader.playMusic();
						menuPage = 1;
						setState((byte) 15, menuChoice);
						break;
					case 6:
						menuPage = 1;
						setState((byte) 15, menuChoice);
						break;
					default:
						break;
					}
					break keys;
				case 8:
					// Resume writes the saved screen back directly, not through setState, so its
					// images and tick are kept; play redraws the whole background.
					if (keyAction == 5) {
						if (musicOn) {
							if (savedState == 15) {
								loader.startLogoMusic();
							} else {
								GameLoader.playMusic();
							}
						}
						subState = savedSubState;
						state = savedState;
						if (state == 5 && subState == 2) {
							redrawAll = true;
						}
					} else if (keyAction == 6) {
						// The right soft key quits.
						setState((byte) 4, menuChoice);
					}
					keyReleased(0);
					break keys;
				case 9:
					switch (keyAction) {
					case 3:
					case 4:
						moveCursor(0, 1, keyAction);
						musicOn = cursorCol != 0;
						break;
					case 5:
					case 7:
						if (musicOn) {
							if (cursorCol == 1) {
								// Leaving dispatch skips "break keys", so the stopMusic call below
								// runs. State 4's plain break reaches it too.
								break dispatch;
							}
							break;
						}
						if (cursorCol == 0) {
							GameLoader.playMusic();
						}
						break;
					case 6:
						menuPage = 2;
						setState((byte) 1, menuChoice);
						break;
					default:
						break;
					}
					break keys;
				case 10:
					// The right soft key skips the intro text and loads the story panel.
					if (keyAction == 6) {
						tellImages[0] = null;
						startLoading((byte) 11);
					}
					break keys;
				case 11:
					switch (keyAction) {
					case 6:
						menuPage = 2;
						setState((byte) 1, menuChoice);
						break;
					default:
						break;
					}
					break keys;
				case 13:
					switch (keyAction) {
					case 6:
						// Leaving the showcase frees its resources first.
						releaseResources();
						setState((byte) 1, menuChoice);
						break;
					default:
						break;
					}
					break keys;
				case 16:
					switch (keyAction) {
					case 5:
						if (!exitConfirmed) {
							exitConfirmed = true;
							break;
						}
						openUrl();
						break;
					case 6:
						if (!exitConfirmed) {
							menuPage = 2;
							setState((byte) 1, menuChoice);
							break;
						}
						quitRequested = true;
						break;
					default:
						break;
					}
					break keys;
				case 17:
					switch (keyAction) {
					case 5:
						openUrl();
						break;
					case 6:
						menuPage = 2;
						setState((byte) 1, menuChoice);
						break;
					default:
						break;
					}
					break keys;
				default:
					break keys;
				}
				GameLoader.stopMusic(true);
			}
			// States 5, 2 and 3 keep a held key so movement and fast scrolling continue; other
			// states use each press once.
			if (state != 5 && state != 2 && state != 3) {
				keyReleased(0);
			}
			try {
				switch (state) {
				case 0:
					// The logo holds for about 42 frames, roughly 2 seconds, then the sound prompt
					// opens.
					if (tick++ > 40) {
						setState((byte) 7, 0);
					}
					break;
				case 2:
					// Info page text scrolls by scrollSpeed + 15 and restarts below -900.
					if (textY < -900) {
						textY = 320;
						break;
					}
					textY -= scrollSpeed + 15;
					break;
				case 3:
					scrollText(GameLoader.aboutLines);
					break;
				case 5:
					switch (subState) {
					case 2:
						updateGame();
						break;
					case 4:
						if (subState != 1 && subState != 0) {
							// tick cycles from 0 to 101 while the script plays.
							if (tick > 100) {
								tick = 0;
							} else {
								tick++;
							}
						}
						updateGame();
						break;
					case 8: {
						// scripted camera pan
						checkTriggers();
						// Columns 1 to 4 of a camera event hold stepX, stepY, start tick and end
						// tick. Example: start 5, end 20 and stepX 4 move the camera 4 pixels a
						// frame on ticks 5 to 20, 64 pixels in all; then the event is marked done
						// and subState 9 waits for the pan end.
						byte stepX = GameLoader.cameraEvents[eventIndex][1];
						byte stepY = GameLoader.cameraEvents[eventIndex][2];
						byte endTick = GameLoader.cameraEvents[eventIndex][4];
						// Event 30 stops moving vertically once the player is at y 118 or above.
						if (eventIndex == 30 && player.posY <= 118) {
							stepY = 0;
						}
						if (GameLoader.eventDone[eventIndex] == 0) {
							panTick++;
							if (panTick >= GameLoader.cameraEvents[eventIndex][3] && panTick <= endTick) {
								// A stepY of -1 in the table means a horizontal-only pan.
								if (GameLoader.cameraEvents[eventIndex][2] != -1) {
									camX += stepX;
									camY += stepY;
								} else {
									camX += stepX;
								}
							}
							if (panTick >= endTick) {
								GameLoader.eventDone[eventIndex] = -1;
								panTick = 0;
								subState = 9;
							}
						}
						break;
					}
					case 9:
						updateMovers();
						// After 11 frames the pan end starts: hazards update once and the
						// letterbox closes.
						if (panEndTimer++ >= 10) {
							updateHazards();
							panEnding = true;
							panEndTimer = 0;
						}
						break;
					case 10:
						updateGame();
						break;
					case 11:
						if (panelMode == panelStory) {
							// The story panel waits about 11 frames, then opens the dialog if the
							// stage's story is unread.
							if (GameLoader.storyRead[GameLoader.currentStage] == 0 && tick++ > 10) {
								setScreen((byte) 3);
								tick = 0;
							}
							break;
						}
						// The cleared panel stays for 16 frames, frees its images and turns into
						// hero selection at slot 0.
						if (panelMode == panelClear && tick++ >= 15) {
							roleImages[0] = null;
							roleImages[1] = null;
							roleImages[10] = null;
							dialogImages[0] = null;
							cursorRow = 0;
							previewHero = 0;
							panelMode = panelSelect;
							previewHero = heroBySlot[0];
							tick = 0;
						}
						break;
					default:
						break;
					}
					break;
				case 6:
					// Step 17 means the loading bar is full. loadTask then picks the screen
					// to open, and nextLevel is cleared only after setScreen(2) has used it.
					if (loadBarStep == 17) {
						GameLoader.loadDone = false;
						menuImages[1] = null;
						otherImages[3] = null;
						otherImages[1] = null;
						setState((byte) 5, 0);
						switch (loadTask) {
						case 2:
							setScreen((byte) 2);
							nextLevel = -1;
							break;
						case 11:
							setScreen((byte) 11);
							break;
						default:
							break;
						}
						loadBarStep = 0;
					}
					break;
				case 10:
					scrollText(GameLoader.introTexts);
					// scrollSpeed is 1 here, so textY passes every value and the test can match,
					// 410 frames after 240 unless scrollText wraps it first.
					if (textY == -170) {
						startLoading((byte) 11);
					}
					break;
				case 13: {
					// The showcase moves one step a frame through the current sequence, then on to
					// the next sequence, and stays on the last; only there does the hero move.
					if (++seqStep > backdropSequences[seqIndex].length - 1) {
						seqStep = 0;
						if (++seqIndex > backdropSequences.length - 1) {
							seqIndex = backdropSequences.length - 1;
						}
					}
					if (seqIndex == backdropSequences.length - 1) {
						int debug = 0;
						try {
							debug = 1;
							player.advanceFrame();
							debug = 10;
							updateSprites(heroShots);
							debug = 2;
							// posX and posY move by the velocity before the state machine runs.
							player.prevX = player.posX;
							player.posX += player.velX;
							player.posY += player.velY;
							debug = 3;
							player.runStateMachine();
						} catch (Exception e) {
							System.out.println(" ex = " + e + "bug = " + debug + "actionstat = " + player.action);
						}
					}
					break;
				}
				case 14:
					updateIntro();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				System.out.println("update error = " + e + "state " + state + " debug = " + 0);
			}
			// serviceRepaints waits for paint, so drawing and updating do not overlap.
			repaint();
			serviceRepaints();
			Thread.yield();
			long elapsed = System.currentTimeMillis() - frameStart;
			try {
				// Example: 30 ms of work sleeps 20 ms; 60 ms sleeps 1 ms.
				if (elapsed < 50L) {
					Thread.sleep(50L - elapsed);
				} else {
					Thread.sleep(1L);
				}
			} catch (InterruptedException e) {
				System.out.println("ex = " + e);
			}
		}
		// The app is destroyed once the loop ends.
		Start.instance.destroyApp(true);
	}
}
