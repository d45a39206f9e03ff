/*
 * Runs a full-screen game in one loop: run reads key masks each frame, advanceTimer cuts the
 * elapsed time into 50 ms steps for dispatchEvent, and each step either drives menus through
 * handleEvent, handleCommand and openMenu or moves a race through tick and advanceRound before
 * paint redraws through paintScreen. The screen state is the int lastResult. Its top nibble marks
 * the phase (0 just set, 0x10000000 loading, 0x20000000 live), bits 12 to 15 the screen group and
 * the low 12 bits a sub-code. Most race numbers live in the static gameVars array, and walkPath
 * turns track data in header into positions. startGame hands slow work to a second thread running
 * loadStage. Images are decoded from packed data into palette PNGs, and sounds share six Player
 * slots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener
{
    /**
     * Rotation frames as frames[set][part][step]. buildShapeImage fills sets 12 to 41 with one
     * image per rotation step of each rider part, and setupRotation gives scenery sets a single
     * slope-turned image that drawTiledRotated reads.
     */
    public Image[][][] frames;
    /**
     * Scenery images as tiles[set][index], built by buildRotatedImage while loadLevelData runs.
     * drawCachedImage reads them, and getCachedImageSize tells whether an entry was built.
     */
    public Image[][] tiles;
    public Graphics currentGraphics;
    public DirectGraphics directGraphics;
    /**
     * Softkey group picked by findSoftkey, or -1. The next dispatchEvent on a live screen runs
     * that group's action and resets this to -1, so one press acts once.
     */
    public int activeSoftkey;
    /**
     * Menu offset waiting to be opened, or -1. While it is set, dispatchEvent opens it on a live
     * screen or steps the loading cursor otherwise, and paintScreen draws the progress bar instead
     * of the screen.
     */
    public int baseY;
    /**
     * Set by startLoading after the canvas was hidden. The next live race step clears it and runs
     * command 1073741828, which opens the pause menu.
     */
    public boolean needsReload;
    /**
     * Set true at the start of each advanceTimer batch. handleCommand clears it, so after a
     * command only the first 50 ms step of the batch is dispatched.
     */
    public boolean running;
    /**
     * While true, paintFrame fetches and re-wraps item texts. Its drawing pass clears it, so later
     * frames reuse the wrapped lines in textLines.
     */
    public boolean loaded;
    /**
     * Makes the next openMenu outside the start screens save the records first, by loading stage 3
     * with the menu held in baseY.
     */
    public boolean menuActive;
    /**
     * Set at race end only on the race that brings all twelve cells of a page below grade 3 for
     * the first time. showOrPrompt then shows an unlock screen before the requested menu.
     */
    public boolean canGoForward;
    /**
     * Like canGoForward, but for all twelve cells of a page reaching grade 0. Race end also sets
     * bonusReady when this becomes true.
     */
    public boolean canGoBack;
    /**
     * Milliseconds gathered by advanceTimer but not yet spent in 50 ms steps. Every screen change
     * zeroes it through the two-argument handleEvent.
     */
    public int pendingTime;
    public int pendingHeldKeys;
    public int pendingPressedKeys;
    /**
     * Label animation counter in steps, 0 to 159. paintLabelBar slides labels in during 0 to 9,
     * shows them during 10 to 49, slides them out during 50 to 59 and draws nothing from 60 on.
     */
    public int blinkTimer;
    /**
     * Choice 0 to 2 on the selector menu at offset 204, shown as text 345 plus the choice.
     */
    public int selectorChoice;
    public int cursor;
    /**
     * Command kept for command 1073741838 to replay after an unlock prompt, such as 0x40000 ORed
     * with a menu offset.
     */
    public int currentScreen;
    public String[] levelFiles;
    /**
     * Text ids for the six lines of the result list, filled at race end and shown by paintFrame
     * through item reference -1000.
     */
    public final int[] placeTexts;
    public final String[] softkeyLabels;
    /**
     * Text id last loaded into each softkey label. setSoftkey reloads a label only when its id
     * changes, and setting an entry to 0 forces the reload after a language change.
     */
    public final int[] softkeyTextIds;
    public byte urlDatState;
    /**
     * Index into levelFiles of the chosen language, or -1 before one is chosen. It picks the
     * strings and the url.dat entry and is saved with the records.
     */
    public int currentLevel;
    public boolean hasSave;
    public boolean bonusReady;
    /**
     * Records for 24 cells, three ints each: best time (starts at 599999, a lower time replaces
     * it), best score (a higher one replaces it) and grade (starts at 5, a lower one replaces it,
     * 0 is best). Cells 0 to 11 form the first page, 12 to 23 the second.
     */
    public final int[] cellData;
    public int cursorY;
    public boolean tickerDismissed;
    /**
     * Trick table. The first four bytes count the 4-byte records of each track column, and the
     * records follow grouped by column: byte 3 holds difficulty bits, byte 2 a value in units of
     * 50, bytes 0 and 1 text indexes into cachedTexts.
     */
    public byte[] trickData;
    /**
     * Shared race and menu numbers by slot: 0 race clock, 1 score, 2 boost icon blink, 3 shake
     * steps, 4 scroll position in 1/256 pixels, 5 indicator steps, 6 balance panel slide (256
     * shown), 7 bonus label steps, 8 trick text steps, 9 slowdown, 10 fork counter, 11 and 12 font
     * height, 13 scroll pause, 14 ticker text id (-1 none), 15 ticker width, 16 last race part, 17
     * step counter, 18 selected cell (-1 tutorial), 19 multiplier, 20 and 21 shown and target
     * boost, 22 final time, 23 final score, 26 pending bonus, 28 digit width, 29 to 41 section
     * state, 42 to 57 beat marks.
     */
    public static final int[] gameVars;
    /**
     * Texts 400 to 499, fetched once by openMenu and read by advanceRound as cachedTexts[id -
     * 400]. A language change clears it.
     */
    public String[] cachedTexts;
    /**
     * Rank texts 370 to 375, indexed by grade, where 0 is the best.
     */
    public String[] rankNames;
    /**
     * Race length: the big-endian value at header byte 0 times 50. The final stretch, where the
     * time is frozen, starts at finishDistance - 5100.
     */
    public int finishDistance;
    public int bestScore;
    /**
     * Header offset of the segment that set the player position, or -1 when walkPath placed
     * nothing.
     */
    public int currentSegment;
    /**
     * Segment kind read by loadEntity: 0 and 1 are plain, 2 is a falling stretch, 3 and up are
     * keyframed animations found through segmentDefOffsets[mode - 3].
     */
    public int mode;
    public int entitySize;
    public int offsetX;
    /**
     * Distance travelled along the track. advanceRound moves it each frame and walkPath turns it
     * into posX and posY.
     */
    public int distance;
    /**
     * Expanded copy of the open menu block: [0] header text, [1] state in the low byte plus flags,
     * [2] item count, [3] default choice, then four ints per item with the text at 0, the type at
     * 2 and the action at 3, then two softkey entries of the same size.
     */
    public int[] currentEntry;
    /**
     * Layout offset of the open menu block, compared against fixed offsets such as 280 and 440 to
     * know which screen is up.
     */
    public int screenCode;
    /**
     * Chosen item in the open menu. A value below 0 makes handleEvent scroll the text instead of
     * moving a cursor.
     */
    public int currentFlags;
    /**
     * Number of entries in keyHistory and keyTimes, the menu history stack.
     */
    public int historyCount;
    /**
     * Menu layout table loaded by initGame2. Blocks start at offsets such as 72 or 440 and are
     * copied by expandLayout.
     */
    public int[] layoutData;
    /**
     * Twelve ints: slots 0 to 3 are not used here, then two softkey groups of [text, kind, x,
     * action] start at 4 and 8. Kind 1 or 2 names the group and kind 0 marks it empty.
     */
    public int[] softkeyData;
    /**
     * Milliseconds added by run each frame. Start screens compare it against 3000 and 6000 to move
     * on.
     */
    public long elapsedMillis;
    /**
     * Bit i is set when cheatCodes[i] is typed. dispatchEvent acts on bits 0 to 7 on given screens
     * and then clears them.
     */
    public int cheatsFound;
    /**
     * Progress 0 to 100 for drawProgressBar. The loader thread sets 101 when it finishes.
     */
    public int loadProgress;
    public Image logoImage;
    public Image endImage;
    public DataLoader resources;
    /**
     * The last eight keypad keys typed, one 4-bit digit each, the newest in the low bits.
     */
    public int enteredCode;
    /**
     * Up to three strings read from url.dat on first use.
     */
    public String[] messages;
    /**
     * True once the four tables read in initGame are loaded.
     */
    public boolean tablesLoaded;
    /**
     * Shared images by slot, 37 in all. Slots 18 to 36 load in stage -1 for the menus, and
     * loadImages fills the race HUD slots.
     */
    public static final Image[] icons;
    /**
     * Wrapped lines per row. Menu items use row item index + 1, headers row 0, and trick messages
     * row 11.
     */
    public String[][] textLines;
    /**
     * Six-character buffer that formatTime fills as "m:ss.t".
     */
    public static final char[] charset;
    /**
     * Difficulty letter that extractValue looks for before ':' in track data.
     */
    public char separator;
    /**
     * Header offset of the fork event last entered, or -1.
     */
    public int lastPathIndex;
    /**
     * Set when a rhythm section starts at a fork and cleared at each new fork.
     */
    public boolean rhythmMode;
    /**
     * Set when a balance section starts at a fork and cleared at each new fork.
     */
    public boolean balanceMode;
    /**
     * Entry counts per fork branch. counts[1] is the beat count of a rhythm section.
     */
    public byte[] counts;
    /**
     * Expected key per beat, 0 to 3, compared by tick and drawn by renderHud.
     */
    public byte[] paletteData;
    /**
     * Sky and ground colours, six bytes per scene.
     */
    public byte[] skyColors;
    /**
     * Object definitions: a 2-byte offset per layer to a table whose first byte is a type count,
     * followed by 2-byte offsets of per-type records holding flags, colour bytes and an angle or
     * slope.
     */
    public byte[] indexData;
    /**
     * Depth scales: [1] for the horizon, then an x, y pair per layer at (layer + 1) * 2.
     */
    public short[] scales;
    /**
     * Header offset of the event covering the point walkPath was last asked about, or -1.
     */
    public int activeEventIndex;
    /**
     * Track data for the loaded level: length, vertex count, scene number, section bounds per
     * vertex, then segment, block and event records.
     */
    public byte[] header;
    /**
     * Layer switches: flagTable[layer + 1] must be 1 for a layer to be loaded or drawn.
     */
    public byte[] flagTable;
    /**
     * Sound index playing through setCurrentTrack, or -1.
     */
    public int currentTrack;
    /**
     * True while loadStage runs. Race code then keeps its softkeys and leaves the music alone.
     */
    public boolean loadingScreen;
    /**
     * Five time limits per cell, scaled by progress in computeLevel.
     */
    public short[] rankThresholds;
    public String tickerText;
    public String currentLabel;
    /**
     * Six-digit score buffer for drawChars.
     */
    public static final char[] scoreDigits;
    /**
     * Branch vertices of the current fork in bit order, -1 where unused. Its entries go into the
     * mark that steers walkPath.
     */
    public byte[] bonusTable;
    /**
     * Position set by walkPath, in world units of ten per track unit.
     */
    public int posX;
    public int posY;
    /**
     * Camera centre used by drawLayers and drawSprites; updateCamera sets it.
     */
    public int cameraX;
    public int cameraY;
    /**
     * 25 skeleton points as x, y pairs in 1/256 units, written by updatePhysics and read by
     * drawSprites.
     */
    public int[] motionData;
    public int frameCount;
    /**
     * True once a race is loaded. drawLayers draws the rider only then.
     */
    public boolean active;
    /**
     * Key code for each mask bit. keyMask ORs the bits of every entry equal to a code.
     */
    public final int[] keyCodes;
    /**
     * Font index into the DataLoader tables. measureText returns 0 when it is negative.
     */
    public int fontIndex;
    /**
     * Read cursor into header while loadEntity parses a segment.
     */
    public int readPos;
    /**
     * Header offset loadEntity last parsed. A repeated call with the same offset returns at once.
     */
    public int segmentOffset;
    // Walk cache: 11 ints per vertex
    public int[] colors;
    /**
     * Segment flags: 1 starts where the previous one ended, 2 takes the previous end point, 4
     * mirrors x, 8 and 0x10 add x and y deltas, 0x20 gives an explicit length, and the top two
     * bits hold the scale minus 1.
     */
    public int segmentFlags;
    public int segmentStart;
    public int segmentLength;
    public int segmentEnd;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    /**
     * Scale 1 to 4. It multiplies definition sizes and the number of animation loops per segment.
     */
    public int segmentScale;
    /**
     * Ground angle in degrees for mode 2, read as a byte times 5.
     */
    public int angle;
    /**
     * Ground height for mode 2 in world units.
     */
    public int itemLimit;
    /**
     * Two bytes per skeleton point: the parent, and a point to reflect through that parent or -1.
     */
    public byte[] skeletonLinks;
    /**
     * Bone lengths: two bytes for each root point and one for every other point, read in point
     * order.
     */
    public byte[] boneLengths;
    /**
     * Rider parts: 60 bytes of two 16-bit shapeTables offsets per shape id, then 26 part records
     * read by drawSprites.
     */
    public byte[] riderParts;
    public byte[] shapeTables;
    /**
     * Poses of 36 bytes: one angle byte per limb from 0, then packed length bits from byte 23.
     */
    public byte[] poses;
    public byte[] segmentDefs;
    public short[] segmentDefOffsets;
    /**
     * shapePoints[shape][part] holds four ints per rotation step. The first two are the x, y
     * offset drawFrame adds.
     */
    public int[][][] shapePoints;
    /**
     * Set by walkPath when a blocking record lies within reach of the walk.
     */
    public boolean blocked;
    /**
     * The four section bounds of the vertex being walked: segments, blocks, events and their end.
     */
    public int[] sectionBounds;
    /**
     * Scene records: a 2-byte offset per scene to [layer, source layer, 2-byte pattern offsets per
     * type]. A pattern is a 2-byte step, a part count and 3-byte parts.
     */
    public byte[] spriteData;
    /**
     * Object records for each of the five layers, null when the layer has none.
     */
    public byte[][] layerObjects;
    public int frameTick;
    public int elapsed;
    public int limit;
    public int index;
    /**
     * Selects full detail. walkPath's block records set it; false picks image sets + 5 and a
     * half-size rider.
     */
    public boolean detailed;
    // Chunk templates used by encodePng: signature with IHDR, IEND and tRNS
    public static final byte[] pngHeader;
    public static final byte[] pngIend;
    public static final byte[] pngTransChunk;
    public static final byte[] pngData;
    /**
     * [0] is the distance at the last updatePhysics call and [1] the one before.
     */
    public int[] lastDistances;
    /**
     * Velocity per skeleton coordinate, used by the falling simulation.
     */
    public int[] pointVelocities;
    /**
     * The last two point sets, [0..49] newest, from which velocities are taken.
     */
    public int[] history;
    /**
     * Bits per point for the packed length scales, worked out once.
     */
    public byte[] lengthBits;
    /**
     * Decoded image size, palette and pixels, left by decodeImage and released by
     * releaseImageData.
     */
    public int imageWidth;
    public int imageHeight;
    public int paletteSize;
    public byte[] palette;
    public byte[] pixelBuffer;
    /**
     * Width and height per image index for each set, written by setFrameOffset. getCachedImageSize
     * returns 0 where nothing was stored.
     */
    public int[][] frameOffsets;
    public int lineCount;
    public int itemHeight;
    public static int[] crcTable;
    /**
     * Menu offsets on the history stack; keyTimes holds the choice made in each.
     */
    public int[] keyHistory;
    public int[] keyTimes;
    /**
     * Tried in order when a sound has no banked data; the same index selects the mimeTypes entry.
     */
    public static final String[] fileExtensions;
    public static final String[] mimeTypes;
    /**
     * Six sound slots. playerIds holds the resource id per slot, with 0 marking a free one.
     */
    private Player[] players;
    private InputStream[] playerStreams;
    private int[] playerTypes;
    private short[] playerIds;
    private short[] playerStarts;
    private boolean[] playerActive;
    /**
     * Players prefetched at the moment; preparePlayer evicts while it is at least 1.
     */
    private int prefetchedCount;
    /**
     * Bytes of sound data held in slot streams.
     */
    private int bufferedBytes;
    private int volume;
    /**
     * Loops still owed by the active player, -1 for endless.
     */
    private int loopsLeft;
    public int previousScreen;
    private Thread gameThread;
    private long lastTickTime;
    public boolean exitRequested2;
    /**
     * Set by hideNotify and taken by run, which then arms needsReload.
     */
    public boolean pendingPause;
    public boolean hidden;
    /**
     * Stage number the loader thread passes to loadStage.
     */
    private int pendingStage;
    /**
     * Mask bit i belongs to keyCodes[i].
     */
    private static final int[] keyCodeBits = {
        0x0001, 0x0002, 0x0004, 0x0008, 0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200,
        0x0400, 0x0800, 0x1000, 0x2000, 0x4000, 0x8000, 0x00010000, 0x00020000, 0x00040000, 0x00080000,
        0x00100000, 0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000
    };
    /**
     * Keys held, keys released since the last frame, and keys newly pressed since run last took
     * them.
     */
    public long keysDown;
    public long keysUp;
    public long keysPressed;
    /**
     * Keypad sequences, one 4-bit digit per key, compared with enteredCode.
     */
    private int[] cheatCodes;
    private int cheatCount;
    /**
     * Gates handlePauseKeys: softkey presses act only while it is set.
     */
    public boolean softkeysActive;
    /**
     * Current screen code; run passes it to advanceTimer and paint passes it to paintScreen.
     */
    public int lastResult;

    // Copies the layout starting at the given offset, inserting extra buttons for some screens.
    private int[] expandLayout(int offset) {
        // A block is 4 header ints plus 4 ints for each item and each of the two softkeys. With 3
        // items it spans 4 + 5 * 4 = 24 ints.
        int blockSize = 4 + (2 + layoutData[2 + offset]) * 4;
        // The flags pick which fixed blocks get items inserted: 496 gets No and Yes, 164 Yes and
        // Replay, 72 five level entries.
        boolean hasNo = offset == 496;
        boolean hasYes = offset == 164 || offset == 496;
        boolean hasReplay = offset == 164;
        boolean hasCont = offset == 72;

        int addButtons = 0;
        if (hasNo) addButtons++;
        if (hasYes) addButtons++;
        if (hasCont) {
            addButtons += 5;
        } else if (hasReplay) {
            addButtons++;
        }

        // Room for the block plus four ints for each inserted item.
        int[] newLayout = new int[blockSize + addButtons * 4];

        if (addButtons == 0) {
            System.arraycopy(layoutData, offset, newLayout, 0, blockSize);
        } else {
            // Only the header is copied here, so the inserted items come before the block's own
            // items.
            System.arraycopy(layoutData, offset, newLayout, 0, 4);
            // Raising the item count keeps openMenu's softkey index, 4 + count * 4, pointing past
            // the items.
            newLayout[2] += addButtons;

            int nextEntry = 4;
            if (hasNo) {
                newLayout[4] = 323;
                // Field 2 set to 1 makes the item a selectable one: handleEvent's cursor accepts
                // it and drawTextLines draws it as type 1.
                newLayout[6] = 1;
                // This action equals 1073741829, which handleCommand treats as clearSoftkeys
                // followed by a screen change.
                newLayout[7] = 0x40000005;
                nextEntry += 4;
            }

            if (hasYes) {
                newLayout[nextEntry + 0] = 306;
                newLayout[nextEntry + 2] = 1;
                newLayout[nextEntry + 3] = 0x04000100;
                nextEntry += 4;
            }

            if (hasReplay) {
                newLayout[nextEntry + 0] = 311;
                newLayout[nextEntry + 2] = 1;
                // This is category 262144 with low half 72, so handleCommand turns it into
                // openMenu(72).
                newLayout[nextEntry + 3] = 0x00040048;
                nextEntry += 4;
            }

            if (hasCont) {
                // Each entry's action is 0x40000000 plus 50 + k, which handleCommand's default
                // case reads as choosing levelFiles[k].
                for (int k = 0; k < 5; k++) {
                    newLayout[nextEntry + 0] = 250 + k;
                    newLayout[nextEntry + 2] = 1;
                    newLayout[nextEntry + 3] = 0x40000000 | (50 + k);
                    nextEntry += 4;
                }
            }

            // Appends the block's own items and its two softkeys after the inserted ones.
            System.arraycopy(layoutData, offset + 4, newLayout, nextEntry, blockSize - 4);

            if (hasCont) {
                // With a language already chosen, the default choice moves by currentLevel, so the
                // cursor starts on that entry among the five placed first.
                if (currentLevel != -1) {
                    newLayout[3] += currentLevel;
                } else {
                    // No language yet: setting the first softkey's kind to 0 makes setSoftkey skip
                    // it.
                    newLayout[4 + (newLayout[2] * 4) + 1] = 0;
                }
            }
        }

        if (offset == 424) {
            // Block 424 loses its second softkey the same way.
            newLayout[4 + ((newLayout[2] + 1) * 4) + 1] = 0;
        }

        // A new array is always returned; paintFrame writes item types into currentEntry, and
        // layoutData stays unchanged.
        return newLayout;
    }

    /**
     * If a page was just completed, shows the unlock screen first and stores the follow-up in
     * currentScreen. Otherwise it opens the menu at offset directly.
     */
    private void showOrPrompt(int offset) {
        // Cells 12 and above belong to the second page, which has only the forward prompt.
        if (gameVars[18] >= 12) {
            if (canGoForward) {
                // 262584 is 0x40000 | 440. Command 1073741838 later replays it through the 262144
                // case as openMenu(440).
                currentScreen = 262584;
                openMenu(148);
                return;
            }

            openMenu(offset);
            return;
        }

        if (canGoBack) {
            currentScreen = 262584;
            openMenu(132);
            return;
        } else if (canGoForward) {
            // Stores the requested menu as a deferred openMenu, so the prompt at 116 leads on to
            // it through command 1073741838.
            currentScreen = 0x00040000 | offset;
            openMenu(116);
            return;
        }

        openMenu(offset);
    }

    /**
     * Runs a menu, softkey or game action. Codes with bit 30 set are single actions matched whole;
     * the others pick a category from their high 16 bits and carry an argument in the low bits.
     */
    private void handleCommand(int command) {
        // Stops advanceTimer from dispatching more steps in this batch after a command.
        running = false;

        if ((command & 1073741824) != 0) {
            switch (command) {
                case 1073741824:
                    if (hasSave) {
                        // A game seen before starts on the first page grid at 280; otherwise menu
                        // 84 comes first.
                        gameVars[18] = 0;
                        openMenu(280);
                    } else {
                        openMenu(84);
                    }
                    return;

                case 1073741825:
                    // Tutorial start: cell -1 makes initGame load track 0 and computeLevel return
                    // 0.
                    setCurrentTrack(-1, false);
                    hasSave = true;
                    gameVars[18] = -1;
                    // Group 12288 is the race. Sub-code 0 shows the intro text before the race
                    // proper, and startGame(2) loads the track on the loader thread.
                    setScreen(12288);
                    startGame(2);
                    return;

                case 1073741826:
                    // Menu 244 for first page cells and 220 for second page cells.
                    openMenu(gameVars[18] < 12 ? 244 : 220);
                    return;

                case 1073741827:
                    setCurrentTrack(-1, false);
                    setScreen(12288);
                    startGame(2);
                    // Keeps only the first history entry, so the next menu is pushed right after
                    // it.
                    historyCount = 1;
                    return;

                case 1073741828:
                    setCurrentTrack(-1, false);
                    // Part 2 pauses the race. paintScreen draws a menu frame over it and
                    // dispatchEvent routes the step to handleEvent.
                    setScreenPart(2);
                    resetScreen();
                    clearTicker();
                    openMenu(496);
                    return;

                case 1073741829:
                    clearSoftkeys();
                    // Resumes the race part saved in gameVars[16]. Part 1 goes through part 4
                    // first, which shows text 351 and then returns to gameVars[16].
                    setScreenPart((gameVars[16] != 1) ? gameVars[16] : 4);
                    resetScreen();
                    return;

                case 1073741830:
                    // Resets the records, then menuActive makes openMenu(440) save them through
                    // stage 3.
                    resetRecords();
                    menuActive = true;
                    openMenu(440);
                    return;

                case 1073741831:
                    setCurrentTrack(-1, false);
                    // A tutorial run has no record, so it goes back to the grid at cell 0.
                    if (gameVars[18] != -1) {
                        int grade;
                        int offset = 0;

                        if (gameVars[18] < 12) {
                            // First page grades come from the time; on the second page only
                            // finishing matters, giving 0 or 5.
                            grade = computeLevel();
                        } else {
                            grade = (distance < finishDistance) ? 5 : 0;
                            offset = 12;
                        }

                        // Counts before the update show whether this race is the one that
                        // completes the page.
                        int zeroBefore = 0;
                        int belowThreeBefore = 0;

                        // offset is 0 or 12, so the loop looks at the cells of the current page
                        // only.
                        for (int j = offset; j < offset + 12; j++) {
                            if (cellData[2 + j * 3] < 3) {
                                belowThreeBefore++;
                                if (cellData[2 + j * 3] == 0) {
                                    zeroBefore++;
                                }
                            }
                        }

                        if (gameVars[18] != -1) {
                            // Lower time, higher score and lower grade replace the stored ones;
                            // the others stay.
                            if (gameVars[22] < cellData[0 + gameVars[18] * 3]) {
                                cellData[0 + gameVars[18] * 3] = gameVars[22];
                            }

                            if (gameVars[23] > cellData[1 + gameVars[18] * 3]) {
                                cellData[1 + gameVars[18] * 3] = gameVars[23];
                            }

                            if (grade < cellData[2 + gameVars[18] * 3]) {
                                cellData[2 + gameVars[18] * 3] = grade;
                            }
                        }

                        int zeroAfter = 0;
                        int belowThreeAfter = 0;

                        for (int j = offset; j < offset + 12; j++) {
                            if (cellData[2 + j * 3] < 3) {
                                belowThreeAfter++;
                                if (cellData[2 + j * 3] == 0) {
                                    zeroAfter++;
                                }
                            }
                        }

                        // True only when this result makes all twelve pass where they did not
                        // before, so each unlock prompt appears once.
                        canGoForward = (belowThreeAfter == 12) && (belowThreeBefore != 12);
                        canGoBack = (zeroAfter == 12) && (zeroBefore != 12);

                        for (int k = 0; k < 6; k++) {
                            placeTexts[k] = -1;
                        }

                        // Six slots: the slot at index grade gets 365, and slot 0 gets 360,
                        // or slot 1 when grade is 0. The other four are filled at random with
                        // 361..364.
                        placeTexts[grade] = 365;
                        placeTexts[(grade != 0) ? 0 : 1] = 360;

                        // Fills the four slots still at -1 with texts 361 to 364 in random order.
                        // With grade 2: slot 2 gets 365, slot 0 360, and 361 to 364 land in slots
                        // 1, 3, 4 and 5.
                        for (int j = 1; j < 5; j++) {
                            int slot;
                            do {
                                // Retries until it hits a free slot; four free slots remain for
                                // four values, so each search ends.
                                slot = DataLoader.randomInt(6);
                            } while (placeTexts[slot] != -1);
                            placeTexts[slot] = 360 + j;
                        }

                        if (canGoBack) {
                            bonusReady = true;
                        }

                        menuActive = true;
                        // Result menus: 388 for the first page, 292 for the second.
                        openMenu((gameVars[18] < 12) ? 388 : 292);
                    } else {
                        menuActive = true;
                        gameVars[18] = 0;
                        openMenu(280);
                    }
                    return;

                case 1073741832:
                    showOrPrompt(280);
                    return;

                case 1073741833:
                    // selectorChoice stays within 0..2. Stepping past either end pops the frame
                    // instead.
                    if (selectorChoice != 0) {
                        --selectorChoice;
                        openMenu(204);
                    } else {
                        popFrame();
                    }
                    return;

                case 1073741834:
                    if (selectorChoice != 2) {
                        ++selectorChoice;
                        openMenu(204);
                    } else {
                        popFrame();
                    }
                    return;

                case 1073741835:
                    return;

                case 1073741836:
                    resetGame();
                    // Sub-code 3 replays the race just run; advanceRound reads back the marks part
                    // 1 stored in the track data.
                    setScreen(12291);
                    resetScreen();
                    historyCount = 1;
                    return;

                case 1073741837:
                    // After a replay (part 3) the replay starts again from the loaded track
                    // instead of reloading it.
                    if (gameVars[16] == 3) {
                        handleCommand(1073741836);
                        return;
                    }

                    setCurrentTrack(-1, false);
                    setScreen(12288);
                    startGame(2);
                    historyCount = 1;
                    return;

                case 1073741838:
                    // Runs the command stored before an unlock prompt.
                    handleCommand(currentScreen);
                    return;

                case 1073741839:
                    tickerDismissed = true;
                    return;

                case 1073741840:
                    // Jumps the grid selection to the first cell of the second page.
                    gameVars[18] = 12;
                    openMenu(280);
                    return;

                case 1073741841:
                    if (gameVars[16] == 3) {
                        showOrPrompt(440);
                    } else {
                        openMenu(440);
                    }
                    return;

                default:
                    // 1073741874 is 0x40000000 + 50, so the language index is the command minus
                    // that base.
                    if (command >= 1073741874) {
                        final int previousLevel = currentLevel;
                        command -= 1073741874;
                        resources.loadStrings(levelFiles[command]);
                        menuActive = true;
                        // Zeroed ids and null caches make labels, cached texts, rank names and
                        // url.dat messages load again in the new language.
                        softkeyTextIds[0] = 0;
                        softkeyTextIds[1] = 0;
                        currentLevel = command;
                        cachedTexts = null;
                        rankNames = null;
                        urlDatState = 0;

                        // The first language choice goes on to start screen 4097; a later change
                        // returns to menu 440.
                        if (previousLevel == -1) {
                            setScreen(4097);
                        } else {
                            openMenu(440);
                        }
                    }
                    return;
            }
        } else {
            switch (command & 0xffff0000) {
                case 65536:
                    // Bit 0 of the command is stored as setting 1, then screen 4098 follows.
                    resources.setSetting(1, command & 0x00000001);
                    setScreen(4098);
                    return;

                case 262144:
                    openMenu(command & 0x0000ffff);
                    return;

                case 524288:
                    popFrame();
                    return;

                case 1048576:
                    // A non-zero low half chooses the item first; zero runs the item already
                    // chosen.
                    if ((command & 65535) > 0) {
                        currentFlags = (command & 65535);
                    }
                    executeAt(currentFlags);
                    return;

                case 8388608:
                    destroy();
                    return;

                case 67108864:
                    final int option;
                    // Bits 8 to 15 name the setting to toggle; setting 1 stops the current sound
                    // first.
                    if ((option = (command & 0x0000ff00) >> 8) == 1) {
                        setCurrentTrack(-1, false);
                    }
                    resources.setSetting(option, resources.toggledSetting(option));
                    // loaded re-wraps the item text with the new on or off word, and menuActive
                    // saves on the next menu change.
                    loaded = true;
                    menuActive = true;
                    return;
            }
        }
    }

    /**
     * Sets activeSoftkey to the last of the two softkeyData groups whose kind field is 1 (i == 0) or 2.
     * It always returns false.
     */
    private boolean findSoftkey(int i) {
        for (int j = 0; j < 2; j++) {
            // Kind 1 is looked for when i is 0 and kind 2 otherwise; with both groups matching,
            // the later one wins.
            if (softkeyData[4 + j * 4 + 1] == ((i == 0) ? 1 : 2)) {
                activeSoftkey = j;
            }
        }

        return false;
    }

    /**
     * heldKeys are the keys down during this step; pressedKeys are those newly pressed since the last step.
     */
    private void handleEvent(int screen, long heldKeys, long pressedKeys) {
        // Start screen 4097 in phase 0 opens menu 16 and goes live.
        if (screen == 4097) {
            openMenu(16);
            resetScreen();
            return;
        }

        // Menu group 8192 and three live start screens share the menu handling below.
        if ((screen & 0xf000) == 8192 || screen == 536875009 || screen == 536883202 || screen == 536875013) {
            switch (screen & 0xf0000000) {
                case 0:
                    // Phase 0 means the screen was just set, so it is only made live.
                    resetScreen();
                    return;

                case 536870912:
                    // Menus 440 and 100 start their own sounds; result screens stop the sound.
                    if (screenCode == 440) {
                        setCurrentTrack(60, false);
                    } else if (screenCode == 100) {
                        setCurrentTrack(61, false);
                    } else if (screenCode == 388 || screenCode == 328 || screenCode == 292) {
                        setCurrentTrack(-1, false);
                    }

                    // State 6 is the cell grid, moved by keys instead of a list cursor.
                    switch (currentEntry[1] & 0x000000ff) {
                        case 6:
                            int cell = gameVars[18];
                            // Each page is four columns by three rows; column and row keep the
                            // cursor inside the page.
                            int column = gameVars[18] % 4;
                            int row = (gameVars[18] / 4) % 3;

                            // Mask 65540 is keyCodes[2] (KEY_NUM4) with keyCodes[16], 131584 is
                            // KEY_NUM6 with [17], 262146 is KEY_NUM2 with [18], and 524296 is
                            // KEY_NUM8 with [19].
                            if ((pressedKeys & 65540L) != 0L && column != 0) {
                                --cell;
                            } else if ((pressedKeys & 131584L) != 0L && column != 3) {
                                ++cell;
                            } else if ((pressedKeys & 262146L) != 0L && row != 0) {
                                cell -= 4;
                            } else if ((pressedKeys & 524296L) != 0L && row != 2) {
                                cell += 4;
                            }

                            // Rows after the first open only when the cell above has grade below
                            // 3. Moving to cell 5 needs cell 1 below grade 3; the first row of a
                            // page is always open.
                            if (cell != gameVars[18] && ((cell / 4) % 3 == 0 || cellData[2 + (cell - 4) * 3] < 3)) {
                                gameVars[18] = cell;
                            }
                            return;

                        default:
                            break;
                    }

                    // Without a selectable item the text scrolls: held keys move it by 704 (2.75
                    // pixels) and pause the auto scroll for 40 steps, otherwise it creeps by 264
                    // per step.
                    if (currentFlags < 0) {
                        if ((heldKeys & 524296L) != 0L) {
                            gameVars[4] += 704;
                            gameVars[13] = 40;
                        } else if ((heldKeys & 262146L) != 0L) {
                            gameVars[4] -= 704;
                            gameVars[13] = 40;
                        } else if (gameVars[13] == 0) {
                            gameVars[4] += 264;
                        } else {
                            --gameVars[13];
                        }
                    } else if ((pressedKeys & 262146L) != 0L || (pressedKeys & 524296L) != 0L) {
                        // Down steps +1, up steps -1.
                        final int step = ((pressedKeys & 524296L) != 0L) ? 1 : -1;

                        do {
                            // Adding the count before the modulo keeps the index positive: with 3
                            // items, 0 - 1 gives (0 - 1 + 3) % 3 = 2. At least one item must pass
                            // the test, or the loop does not end.
                            currentFlags = (currentFlags + step + currentEntry[2]) % currentEntry[2];
                        } while (currentEntry[4 + currentFlags * 4 + 2] != 1 || !isSelectable(currentEntry[4 + currentFlags * 4 + 0]));
                    }
                    return;

                default:
                    return;
            }
        } else if (screen == 536875014 || screen == 536875012) {
            // Screen 0x20001006 moves on after six seconds.
            if (screen == 536875014 && elapsedMillis > 6000L) {
                setScreen(4100);
            } else if (screen == 536875012 && softkeyData[7] == 0 && softkeyData[11] == 0) {
                setSoftkey(322, 1, 0, 262584);
                setSoftkeysActive(true);
                resources.setSetting(4, 80);
            }
            return;
        } else if (screen == 536875011) {
            // Screen 0x20001003 goes to 4102, which loads the race images.
            setScreen(4102);
            return;
        } else if (screen == 536875010) {
            // Screen 0x20001002 moves on after three seconds, counted from the reset at 4098.
            if (elapsedMillis > 3000L) {
                setScreen(4099);
            }
            return;
        } else if (screen == 4101) {
            // Screen 4101 opens menu 72, the language list.
            openMenu(72);
            resetScreen();
            return;
        } else if (screen == 4100) {
            // Stage -2 loads the end image; startGame makes the screen loading until the thread
            // finishes.
            startGame(-2);
            return;
        } else if (screen == 4099) {
            // Stage 1 loads nothing; the loader thread only ends with loadProgress 101 and makes
            // the screen live.
            startGame(1);
            return;
        } else if (screen == 536875008) {
            menuActive = true;

            // After stage -1: with no saved language the list comes next, otherwise the saved
            // language's strings load and screen 4097 opens menu 16.
            if (currentLevel == -1) {
                setScreen(4101);
            } else {
                getLocalizedText(0);
                resources.loadStrings(levelFiles[currentLevel]);
                setScreen(4097);
            }

            return;
        } else if (screen == 4098) {
            // elapsedMillis restarts so the three-second wait at 0x20001002 counts from here.
            startGame(-5);
            elapsedMillis = 0L;
            return;
        } else if (screen == 4102) {
            startGame(4);
            return;
        } else if (screen == 4096) {
            // Screen 4096 is the first one the constructor sets; stage -1 loads the records,
            // strings and menu images.
            startGame(-1);
        }
    }

    /**
     * Time runs in fixed 50 ms steps. Input bits that arrive between steps are ORed into
     * pendingHeldKeys and pendingPressedKeys until the next step consumes them.
     */
    private synchronized void advanceTimer(long deltaMillis, int screen, long heldKeys, long pressedKeys) {
        if (screen == 536883201 || screen == 536883203) {
            // In live race parts 1 and 3 time runs at 220/256: 100 ms becomes 85. The cap keeps
            // pendingTime at 200 ms at most.
            deltaMillis = deltaMillis * 220 >> 8;

            if (pendingTime + deltaMillis > 200L) {
                deltaMillis = 200 - pendingTime;
            }
        }

        pendingTime += (int)deltaMillis;

        // Less than one step gathered: the key bits are kept for the next step.
        if (pendingTime < 50L) {
            pendingHeldKeys |= heldKeys;
            pendingPressedKeys |= pressedKeys;
        } else {
            heldKeys |= pendingHeldKeys;
            pressedKeys |= pendingPressedKeys;
            pendingHeldKeys = 0;
            pendingPressedKeys = 0;
            int steps = 0;
            running = true;

            do {
                pendingTime -= 50;

                // The first step always runs; up to three more follow while no command clears
                // running. Time beyond four steps is drained without being dispatched.
                if (steps == 0 || (running && steps < 4)) {
                    dispatchEvent(50L, screen, heldKeys, pressedKeys);
                    // The pressed mask is delivered to one step only, so a single press is never
                    // handled twice.
                    pressedKeys = 0L;
                }

                ++steps;
            } while (pendingTime >= 50);
        }

        if (screen == 536883201 || screen == 536883203) {
            // advanceRound gets the scaled frame time itself, not the 50 ms steps, so distance
            // moves every frame.
            advanceRound(deltaMillis, screen & 0xfff);
        }
    }

    /**
     * One 50 ms step: opens a pending menu, runs softkey actions, then hands the step to the menu
     * code or, on a live race part, sets the race softkeys and calls tick.
     */
    private void dispatchEvent(long stepMillis, int screen, long heldKeys, long pressedKeys) {
        final int subCode = screen & 0xfff;
        // Step counter; bit 3 drives blinking on several screens, toggling every eight steps.
        ++gameVars[17];

        if (baseY != -1) {
            switch (screen & 0xf0000000) {
                case 536870912:
                    // A pending menu on a live screen switches to menu group 8192 first, unless it
                    // is already there.
                    if ((screen & 0xf000) != 8192) {
                        setScreen(8192);
                    }
                    openMenu(baseY);
                    return;

                case 268435456:
                    // While loading, the cursor steps 0 to 10 and the bar shows 0 to 100.
                    cursor = (cursor + 1) % 11;
                    loadProgress = cursor * 10;
                    return;

                default:
                    return;
            }
        } else if (heldKeys != 0L && blinkTimer > 60) {
            // A held key while the labels are gone restarts the hidden part at 120; they slide in
            // again once the counter wraps to 0.
            blinkTimer = 120;
        } else {
            blinkTimer = (blinkTimer + 1) % 160;
        }

        if ((screen & 0xf000) != 12288 || subCode == 2) {
            // Outside the race and during the pause part, labels stay fully shown at 10.
            blinkTimer = 10;
        }

        if (activeSoftkey != -1) {
            int softkeyAction;
            // Runs the chosen softkey's action only on live screens and only when it has one; the
            // step ends there.
            if ((screen & 0xf0000000) == 536870912 && (softkeyAction = softkeyData[4 + activeSoftkey * 4 + 3]) != 0) {
                handleCommand(softkeyAction);
                activeSoftkey = -1;
                running = false;
                return;
            }
            activeSoftkey = -1;
        }

        // KEY_NUM5 or keyCodes[20] presses the kind 1 softkey when either group has one.
        if ((pressedKeys & 0x100020L) != 0L && (screen & 0xf0000000) == 536870912 && (softkeyData[5] == 1 || softkeyData[9] == 1)) {
            findSoftkey(0);
        }

        // Every screen except live race parts, and the pause part 2, is a menu step.
        if ((screen & 0xf000f000) != 536883200 || subCode == 2) {
            needsReload = false;
            handleEvent(screen, heldKeys, pressedKeys);
            if (screenCode == 280 && (cheatsFound & 0x0000000f) != 0) {
                int grade = cellData[2 + gameVars[18] * 3];
                // A single code sets the selected cell's grade: bit 0 to 0, bit 1 to 1, bit 2 to
                // 2, bit 3 to 5. Other mixes of bits keep it.
                if (cheatsFound == 1) {
                    grade = 0;
                } else if (cheatsFound == 2) {
                    grade = 1;
                } else if (cheatsFound == 4) {
                    grade = 2;
                } else if (cheatsFound == 8) {
                    grade = 5;
                }

                cellData[2 + gameVars[18] * 3] = grade;
                menuActive = true;
                openMenu(280);
                cheatsFound = 0;
            }
            // Bits 4 to 6 show the unlock prompts at 116, 132 and 148, followed by menu 440.
            if (screenCode == 440 && (cheatsFound & 0x00000070) != 0) {
                currentScreen = 262584;
                if (cheatsFound == 16) {
                    openMenu(116);
                } else if (cheatsFound == 32) {
                    openMenu(132);
                } else if (cheatsFound == 64) {
                    openMenu(148);
                }

                cheatsFound = 0;
            }
            if (screenCode == 440 && (cheatsFound & 0x00000080) != 0) {
                bonusReady = true;
                menuActive = true;
                openMenu(440);
                cheatsFound = 0;
                return;
            }

            return;
        }

        if (subCode != 4) {
            // Part 4 is the resume text, so gameVars[16] keeps the part to return to.
            gameVars[16] = subCode;
        }

        if (needsReload) {
            needsReload = false;
            // After the canvas was hidden the race opens its pause menu.
            handleCommand(1073741828);
            return;
        }

        if (subCode != 4 && blinkTimer == 0 && gameVars[14] == -1) {
            // With no ticker, a counter wrapping to 0 is set to 159, so it alternates 0 and 159; 0
            // slides labels by their full height and 159 hides them.
            blinkTimer = 159;
        }

        if (softkeyData[7] == 0 && softkeyData[11] == 0) {
            // Part 5 gets texts 326 and 325 with actions that dismiss the ticker and restart the
            // race.
            if (subCode == 5) {
                setSoftkey(326, 2, 0, 1073741839);
                setSoftkey(325, 1, 0, 1073741837);
            } else {
                // The other parts get text 321 with the pause command.
                setSoftkey(321, 2, 0, 1073741828);

                if (subCode != 3) {
                    if (gameVars[14] != -1) {
                        setSoftkey(322, 1, 0, 1073741839);
                    } else if (subCode == 1) {
                        blinkTimer = 159;
                    }
                } else {
                    // Part 3 gets a softkey that opens the result menu for the page.
                    setSoftkey(329, 1, 0, 0x40000 | ((gameVars[18] < 12) ? 328 : 292));
                }
            }

            setSoftkeysActive(true);
        }

        tick(subCode, heldKeys, pressedKeys);
    }

    private synchronized void paintScreen(Graphics graphics, int screen) {
        if (graphics == null) {
            return;
        }

        final int subCode = screen & 0xfff;
        // The screen is a fixed 176 by 208.
        graphics.setClip(0, 0, 176, 208);

        // The bar shows while a non-start screen loads or while a menu is pending.
        if (((screen & 0xf0000000) == 268435456 && (screen & 0xf000) != 4096) || baseY != -1) {
            drawProgressBar(graphics, 13378099, 10070766);
        } else {
            if ((screen & 0xf0000000) == 0) {
                return;
            }

            switch (screen & 0xf000) {
                case 4096:
                    // Start screens with sub-code 1 or 5 show a menu, like 4097 opening menu 16.
                    if (subCode == 1 || subCode == 5) {
                        paintFrame(graphics);
                    } else if (screen == 536875012 && elapsedMillis > 3000L && endImage != null) {
                        drawSplash(graphics, endImage, 13378099);
                        logoImage = null;
                    } else {
                        drawSplash(graphics, logoImage, 16777215);

                        if (screen != 536875012 && loadProgress <= 100 && loadProgress > 0) {
                            drawProgressBar(graphics, 16724787, 16777215);
                        }
                    }
                    break;

                // Race part 2, the pause, falls through to draw the menu frame.
                case 12288:
                    if (subCode != 2) {
                        renderHud(graphics, subCode);
                        break;
                    }

                case 8192:
                    paintFrame(graphics);
                    break;

                default:
                    break;
            }

            // Slot 5 or 9 holds each group's kind; kind 2 is drawn on the left.
            if (softkeyData[5] != 0) {
                paintLabelBar(graphics, screen, softkeyData[5] == 2);
            }

            if (softkeyData[9] != 0) {
                paintLabelBar(graphics, screen, softkeyData[9] == 2);
            }
        }
    }

    private void paintLabelBar(Graphics graphics, int screen, boolean left) {
        if (blinkTimer < 60) {
            int slide = gameVars[11];

            if (blinkTimer < 10) {
                // With a font height of 10 and blinkTimer 5 the label sits 5 pixels low; 55 gives
                // the same on the way out.
                slide = slide * (10 - blinkTimer) / 10;
            } else if (blinkTimer < 50) {
                slide = 0;
            } else if (blinkTimer < 60) {
                slide = slide * (blinkTimer - 50) / 10;
            }

            // The left label is group 1, the right one group 0.
            int x = left ? 1 : 0;
            final int width = measureText(softkeyLabels[x]);
            x = (left ? 0 : (176 - width - 2));

            // Only live race parts draw a box behind the label; menus draw it over their own
            // footer.
            if ((screen & 0xf000) == 12288 && (screen & 0xfff) != 2) {
                graphics.setColor(4478361);
                graphics.fillRect(x, 208 - gameVars[11] + slide - 1, width + 2, gameVars[11] + 2);
            }

            drawStringClipped(graphics, softkeyLabels[left ? 1 : 0], x + 1, 208 + slide - gameVars[11] - 1, 20);
        }
    }

    private void saveState() {
        try {
            Thread.sleep(500L);
        } catch(Exception ex) { }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // Record layout: a format byte 2, currentLevel, hasSave, bonusReady, then the 72
            // cellData ints big-endian, 292 bytes in all.
            out.writeByte(2);
            out.writeByte(currentLevel);
            out.writeByte(hasSave ? 1 : 0);
            out.writeByte(bonusReady ? 1 : 0);
            for(int index = 0; index < 72; index++) {
                out.writeByte(cellData[index] >> 24);
                out.writeByte(cellData[index] >> 16);
                out.writeByte(cellData[index] >> 8);
                out.writeByte(cellData[index]);
            }
        } catch(Exception ex) { }
        resources.writeRecord(0, buffer.toByteArray(), true);

    }

    private void loadState() {
        boolean restored = false;
        byte[] saveData;
        if((saveData = resources.readRecord(0)) != null) {
            try {
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(saveData));
                // Only format 2 is accepted; a missing, other-format or short record leaves restored
                // false and restarts with default entries and currentLevel -1.
                if(inputStream.readByte() == 2) {
                    currentLevel = inputStream.readByte();
                    hasSave = inputStream.readByte() == 1;
                    bonusReady = inputStream.readByte() == 1;
                    for(int index = 0; index < 72; index++) {
                        // Rebuilds each int from four big-endian bytes; & 0xFF stops sign
                        // extension of each byte.
                        cellData[index] = (inputStream.readByte() & 0xFF) << 24 | (inputStream.readByte() & 0xFF) << 16 | (inputStream.readByte() & 0xFF) << 8 | inputStream.readByte() & 0xFF;
                    }
                    restored = true;
                }
            } catch(Exception ex) { }
        }
        if(!restored) {
            resetRecords();
            currentLevel = -1;
        }
    }

    private void resetRecords() {
        hasSave = false;
        bonusReady = false;
        for(int index = 0; index < 24; index++) {
            // Start values: time 599999, score 0 and grade 5, so the first finished race replaces
            // all three.
            cellData[index * 3 + 0] = 599999;
            cellData[index * 3 + 1] = 0;
            cellData[index * 3 + 2] = 5;
        }
    }

    private boolean startLoading() {
        // Called by run after the canvas was hidden; the next live race step opens the pause menu.
        // It returns true so run skips that frame.
        needsReload = true;
        clearKeyState();
        return true;
    }

    private void initGame() {
        try {
            // The tables are loaded once; tablesLoaded stays true afterwards, so later calls keep
            // them.
            if(!tablesLoaded) {
                skyColors = DataLoader.loadBytes(85);
                indexData = DataLoader.loadBytes(86);
                scales = DataLoader.loadShorts(84);
                flagTable = DataLoader.loadBytes(179);
                tablesLoaded = true;
            }
        } catch(Exception ex) { }
        try {
            if(gameVars[18] != -1) {
                // The difficulty letter comes from the cell's row, (cell / 4) % 3, and the track
                // from its column plus 1; the tutorial uses track 0 with 'E'.
                separator = "EMH".charAt(gameVars[18] / 4 % 3);
                loadLevel(gameVars[18] % 4 + 1);
            } else {
                separator = 'E';
                loadLevel(0);
            }
        } catch(Exception ex) { }
        try {
            resetGame();
        } catch(Exception ex) { }
        try {
            gameVars[33] = 0;
        } catch(Exception ex) { }
    }

    private void resetGame() {
        distance = 0;
        lastPathIndex = -1;
        for(int index = 0; index <= 10; index++) {
            gameVars[index] = 0;
        }
        gameVars[29] = -1;
        gameVars[19] = 1;
        // Second page races start with a full boost of 72000, the first page and the tutorial with
        // none.
        gameVars[20] = gameVars[18] < 12 ? 0 : 72000;
        gameVars[21] = gameVars[20];
        gameVars[26] = 0;
        updateCamera();
    }

    private void setStageTimers() {
        // Section start is the 2-byte value at +1 times 50 and its end adds the byte at +3 times
        // 50: 40 and 20 give 2000 to 3000.
        gameVars[30] = readShort(activeEventIndex + 1) * 50;
        gameVars[31] = gameVars[30] + (header[activeEventIndex + 3] & 0xFF) * 50;
    }

    private void startLevel() {
        rhythmMode = true;
        gameVars[34] = 0;
        gameVars[35] = 0;
        for(int index = 0; index < 16; index++) {
            gameVars[42 + index] = 0;
        }
        if(gameVars[18] >= 12) {
            // Second page races add one more beat that repeats entry 1's key.
            paletteData[counts[1]] = paletteData[1];
            counts[1]++;
        }
        // Section kind 1 is rhythm; tick and renderHud branch on gameVars[29].
        gameVars[29] = 1;
        setStageTimers();
    }

    private void startBonus() {
        balanceMode = true;
        // Starts tilted half way to either side at random: 1 or -1 times 32768, where 65536 is a
        // fall.
        gameVars[36] = ((DataLoader.randomInt(2) << 1) - 1) * 32768;
        gameVars[37] = 0;
        gameVars[38] = 0;
        gameVars[39] = 0;
        gameVars[40] = 0;
        gameVars[41] = 0;
        gameVars[29] = 2;
        setStageTimers();
    }

    private void paintFrame(Graphics graphics) {
        int y = 0;
        // The low byte of field 1 selects the frame: 7 scrolling help text, 6 the cell grid,
        // others a list.
        int currentState = currentEntry[1] & 0xFF;
        int footerHeight = icons[19].getHeight();
        graphics.setColor(4487150);
        graphics.fillRect(0, 0, 176, 208);
        if(currentState == 7) {
            // The help text starts below the title images, and its scroll is clamped the same way
            // as the list's.
            int helpOffset = icons[33].getHeight() + (icons[32].getHeight() >> 2) - 5;
            int helpVisibleHeight = 208 - helpOffset - footerHeight;
            String helpText = null;
            int textIndex = currentEntry[4];
            if(loaded && textIndex >= 0) {
                helpText = getLocalizedText(textIndex);
            }
            // A measuring pass first gives the text's height for the scroll clamp.
            int textHeight = (drawTextLines(graphics, helpText, 1, 0, 9, false) + gameVars[11]) - 0;
            if(textHeight > helpVisibleHeight && gameVars[4] >= 0) {
                if(gameVars[4] > (textHeight - helpVisibleHeight << 8)) {
                    gameVars[4] = (textHeight - helpVisibleHeight << 8);
                }
            } else {
                gameVars[4] = 0;
            }
            drawTextLines(graphics, helpText, 1, (helpOffset + gameVars[11]) - (0 + (gameVars[4] >> 8)), 9, true);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 0 + helpOffset);
            graphics.drawImage(icons[32], 0, 0 + ((icons[33].getHeight() - (((icons[32].getHeight() * 3) >> 2) - 0)) + 0), 20);
            graphics.drawImage(icons[33], 176, 0, 24);
        }
        if(currentEntry[0] == 300) {
            int titleHeight = icons[18].getHeight();
            graphics.setColor(13378099);
            // Header text 300 gets a coloured title band with its image centred.
            graphics.fillRect(0, 0, 176, (titleHeight * 5) >> 2);
            graphics.fillRect(0, 0 + ((titleHeight * 21) >> 4), 176, titleHeight >> 4);
            graphics.drawImage(icons[18], 176 - icons[18].getWidth() >> 1, (0 + (titleHeight >> 3)), 20);
            y = 0 + (((titleHeight * 11) >> 3) + 0);
        }
        if(currentState == 6) {
            int hudIconHeight = icons[24].getHeight();
            int hudIconWidth = icons[24].getWidth();
            int bandHeight = (icons[24].getHeight() << 2) / 10;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 0 + bandHeight);
            graphics.drawImage(icons[27], 0, 0 + bandHeight, 20);
            // The clip shows only the first icon-wide strip of icons[24].
            graphics.setClip(176 - hudIconWidth * 1, 0, hudIconWidth, hudIconHeight);
            graphics.drawImage(icons[24], 176 - hudIconWidth * 1, 0 - hudIconHeight * 0, 20);
            graphics.setClip(0, 0, 176, 208);
            y += hudIconHeight + 4;
        }
        int chromeHeight = icons[22].getHeight();
        int headerHeight = chromeHeight + 5;
        if(currentState == 6) {
            String headerText = null;
            if(loaded) {
                // Grid header text 313 on the first page and 318 on the second.
                headerText = getLocalizedText(gameVars[18] < 12 ? 313 : 318);
            }
            graphics.drawImage(icons[22], 20 - icons[20].getWidth() + 5, y + 0, 20);
            drawTextLines(graphics, headerText, 0, y + (0 + ((chromeHeight - gameVars[11]) >> 1)) + 1, 3, true);
            y += 0;
            y += headerHeight;
            int remain = (208 - y - footerHeight) + 0;
            for(int tileIndex = 0; tileIndex < 4; tileIndex++) {
                int tileX = ((tileIndex + 1) * 176) / 5;
                int tileY = y + ((remain * 3) / 6) + 0;
                Image tileImage = icons[25 + (tileIndex & 0x1)];
                graphics.drawImage(tileImage, tileX - (((tileImage.getWidth() * (3 - (tileIndex & 0x1))) >> 2)), (tileY - (tileImage.getHeight() >> 1)) - ((176 * (1 - (tileIndex & 0x1))) >> 5), 20);
            }
            y += 0;
            int lastRow = -1;
            // Draws the twelve cells of the page the selection is on: 0 to 11 or 12 to 23.
            for(int entryIndex = (gameVars[18] / 12) * 12; entryIndex < ((gameVars[18] / 12) + 1) * 12; entryIndex++) {
                int colIndex = entryIndex % 4;
                int cellX = ((colIndex + 1) * 176) / 5;
                int row = (entryIndex / 4) % 3;
                int cellY;
                if(row == 0) {
                    lastRow = 0;
                } else if(lastRow != row) {
                    lastRow = row;
                    y += 0;
                }
                // Rows sit at 1/7, 3/7 and 5/7 of the remaining height.
                cellY = y + (((row << 1) + 1) * remain) / 7;
                boolean needsFrame = true;
                // A cell whose upper neighbour has grade 3 or worse shows icons[29] instead.
                if((row != 0) && (cellData[((entryIndex - 4) * 3) + 2] >= 3)) {
                    graphics.drawImage(icons[29], cellX - (icons[29].getWidth() >> 1), cellY - (icons[29].getHeight() >> 1), 20);
                    needsFrame = false;
                }
                if(((cellData[(entryIndex * 3) + 2] < 3) ? needsFrame : false) == true) {
                    // Grades 0, 1 and 2 pick icons 36, 35 and 34; worse grades draw a plain frame.
                    Image starImage = icons[36 - cellData[(entryIndex * 3) + 2]];
                    graphics.drawImage(starImage, cellX - (starImage.getWidth() >> 1), cellY - (starImage.getHeight() >> 1), 20);
                    needsFrame = false;
                }
                if(needsFrame) {
                    // The selected cell gets icons[30] and a marker on top.
                    Image frameImage = entryIndex == gameVars[18] ? icons[30] : icons[31];
                    graphics.drawImage(frameImage, cellX - (frameImage.getWidth() >> 1), cellY - (frameImage.getHeight() >> 1), 20);
                }
                if(entryIndex == gameVars[18]) {
                    graphics.drawImage(icons[28], cellX - (icons[28].getWidth() >> 1), cellY - (icons[28].getHeight() >> 1), 20);
                }
            }
        } else if(currentState != 7) {
            int startY = y;
            int contentHeight = 0;
            int arrowHeight = icons[23].getHeight();
            int visibleHeight = 0;
            int selectedOffset = 0;
            // the first pass only measures the menu, the second one draws it
            for(int pass = 0; pass < 2; pass++) {
                int listY;
                if(pass == 1) {
                    // Clearing loaded makes this pass hand null text to drawTextLines, which then
                    // skips wrapping and draws the lines the first pass left in textLines. Until
                    // loaded is set again, later frames reuse them too.
                    loaded = false;
                    // Room left for items between the header, the footer and the bottom arrow.
                    visibleHeight = 208 - startY - footerHeight - headerHeight - arrowHeight;
                    if(contentHeight <= visibleHeight) {
                        // A list that fits is centred; a longer one starts at the top and scrolls.
                        listY = startY + ((visibleHeight - contentHeight) >> 1);
                    } else {
                        listY = startY;
                    }
                } else {
                    listY = startY;
                }
                int passStartY = y;
                int shownHeight = contentHeight > visibleHeight ? visibleHeight : contentHeight;
                if(pass == 1) {
                    if((currentFlags >= 0) && (contentHeight > visibleHeight)) {
                        // Keeps the chosen item in the middle: scroll equals its offset minus half
                        // the view, in 1/256 pixels.
                        gameVars[4] = ((selectedOffset - (visibleHeight >> 1)) << 8);
                    }
                    if((contentHeight > visibleHeight) && gameVars[4] >= 0) {
                        if(gameVars[4] > (contentHeight - visibleHeight << 8)) {
                            gameVars[4] = contentHeight - visibleHeight << 8;
                        }
                    } else {
                        gameVars[4] = 0;
                    }
                    y = (listY + headerHeight) - (gameVars[4] >> 8);
                }
                int itemIndex = 0;
                int entryOffset = 4;
                while(itemIndex < currentEntry[2]) {
                    int textRef = currentEntry[entryOffset + 0];
                    String menuText = null;
                    if(loaded) {
                        if (textRef < 0) {
                            if (textRef == -3000) {
                                menuText = getLocalizedText(345 + selectorChoice);
                            } else if (textRef == -2000) {
                                // Setting distance to the finish makes computeLevel use the frozen
                                // final time.
                                distance = finishDistance;
                                menuText = rankNames[computeLevel()];
                            } else if (textRef == -2001) {
                                // formatTime writes into charset, which then becomes the text.
                                formatTime(gameVars[22]);
                                menuText = new String(charset);
                            } else if (textRef == -2002) {
                                formatTime(cellData[(gameVars[18] * 3) + 0]);
                                menuText = new String(charset);
                            } else if (textRef == -2003) {
                                // Shows gameVars[33], the graded fork count, over a per-cell total
                                // from a 12-entry table.
                                byte[] lapList = new byte[]{10, 9, 8, 10, 13, 11, 13, 12, 13, 11, 13, 12};

                                menuText = new StringBuffer().append(String.valueOf(gameVars[33])).append("/").append(String.valueOf(lapList[gameVars[18] % 12])).toString();
                            } else if (textRef == -2004) {
                                menuText = rankNames[2];
                            } else if (textRef == -2005) {
                                menuText = rankNames[cellData[(gameVars[18] * 3) + 2]];
                            } else if (textRef == -2006) {
                                menuText = String.valueOf(cellData[(gameVars[18] * 3) + 1]);
                            } else if (textRef == -2007) {
                                menuText = String.valueOf(gameVars[23]);
                            } else if (textRef == -2008) {
                                menuText = getLocalizedText((gameVars[16] == 3) ? 340 : 336);
                            } else if (textRef == -1000) {
                                menuText = new StringBuffer().append(String.valueOf(itemIndex + 1)).append(" - ").append(getLocalizedText(placeTexts[itemIndex])).toString();
                                // Result lines: the one with the race's own text 365 is type 5 in
                                // the first three places and 6 below; the others are type 4.
                                currentEntry[2 + entryOffset] = (placeTexts[itemIndex] == 365) ? itemIndex < 3 ? 5 : 6 : 4;
                            } else if (textRef == -4000) {
                                // urlDatState 0 means url.dat is unread. It becomes 1 on the first
                                // attempt, so the file is parsed at most once; 2 or 3 records how
                                // many messages were set.
                                if (urlDatState == 0) {
                                    urlDatState = 1;
                                    messages = new String[3];
                                    InputStream urlStream = null;
                                    try {
                                        // url.dat: a flag byte, then per entry a 2-byte prefix and length-prefixed strings
                                        urlStream = getClass().getResourceAsStream("/url.dat");
                                        if (urlStream != null) {
                                            byte[] nameBuffer;
                                            int flagHeader = urlStream.read();
                                            // Bit 7 gives each entry a third string; bits 4 to 6
                                            // give the entry count.
                                            int thirdPerEntry = (flagHeader & 0x80) >> 7;
                                            int urlCount = (flagHeader & 0x70) >> 4;
                                            if (urlCount > 0) {
                                                for (int urlIndex = 0; urlIndex < urlCount; urlIndex++) {
                                                    nameBuffer = new byte[2];
                                                    urlStream.read(nameBuffer);
                                                    String prefix = new String(nameBuffer);
                                                    // Entry 0 is the default; a later entry whose 2-byte
                                                    // prefix equals the language code replaces it.
                                                    boolean isMatchingEntry = ((urlIndex == 0) || ((levelFiles != null) && (prefix.equals(levelFiles[currentLevel]))));
                                                    nameBuffer = new byte[urlStream.read()];
                                                    urlStream.read(nameBuffer);
                                                    if (isMatchingEntry) {
                                                        messages[0] = new String(nameBuffer);
                                                    }
                                                    nameBuffer = new byte[urlStream.read()];
                                                    urlStream.read(nameBuffer);
                                                    if (isMatchingEntry) {
                                                        messages[1] = new String(nameBuffer);
                                                        urlDatState = 2;
                                                    }
                                                    if (thirdPerEntry == 1) {
                                                        nameBuffer = new byte[urlStream.read()];
                                                        urlStream.read(nameBuffer);
                                                        if (isMatchingEntry) {
                                                            messages[2] = new String(nameBuffer);
                                                            urlDatState = 3;
                                                        }
                                                    }
                                                }
                                                // Without per-entry third strings, one shared string
                                                // follows all entries.
                                                if (thirdPerEntry == 0) {
                                                    nameBuffer = new byte[urlStream.read()];
                                                    urlStream.read(nameBuffer);
                                                    messages[2] = new String(nameBuffer);
                                                    urlDatState = 3;
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {
                                    } finally {
                                        if (urlStream != null) {
                                            try {
                                                urlStream.close();
                                            } catch (Exception exception) {
                                            }
                                        }
                                    }
                                }
                                menuText = messages[0];
                            } else if (textRef == -4001) {
                                menuText = messages[1];
                            }
                        } else {
                            menuText = getLocalizedText(textRef);
                        }
                        // Items with bit 0x4000000 in their action toggle a setting named in bits
                        // 8 to 15; text 325 or 326 is appended by its value.
                        if ((currentEntry[3 + entryOffset] & 0x4000000) > 0) {
                            menuText = new StringBuffer().append(menuText).append(": ").append(getLocalizedText((resources.getSetting((currentEntry[3 + entryOffset] & 0xFF00) >> 8) == 0) ? 326 : 325)).toString();
                        }
                    }
                    // Hidden items are neither measured nor drawn.
                    if(isKeyAllowed(textRef)) {
                        // The chosen item is drawn as type 2; the others use their own type.
                        y = drawTextLines(graphics, menuText, itemIndex + 1, y, (currentFlags == itemIndex) ? 2 : currentEntry[2 + entryOffset], pass == 1);
                        if(currentFlags == itemIndex) {
                            // Offset of the chosen item's bottom, used to centre it in the second
                            // pass.
                            selectedOffset = (y - passStartY);
                        }
                    }
                    entryOffset += 4;
                    itemIndex++;
                }
                if(pass == 0) {
                    contentHeight = (y - passStartY);
                }
                String headerText = null;
                if(loaded) {
                    if(currentEntry[0] == -4000) {
                        headerText = messages[0];
                    } else {
                        headerText = getLocalizedText(currentEntry[0]);
                    }
                }
                if(pass == 1) {
                    graphics.setColor(4487150);
                    // Clears the header band before drawing it, so items scrolled above the list
                    // do not show through.
                    graphics.fillRect(0, listY, 176, 5 + chromeHeight);
                    graphics.drawImage(icons[22], (20 - icons[20].getWidth()) + 5, listY, 20);
                }
                drawTextLines(graphics, headerText, 0, listY + (((chromeHeight - gameVars[11]) >> 1) + 1), 3, pass == 1);
                if(pass == 1) {
                    // Clips to the list area while the side borders repeat every three quarters of
                    // their height.
                    graphics.setClip(0, 0, 176, ((listY + headerHeight) + shownHeight));
                    for(int scrollY = -2; scrollY < shownHeight; scrollY += (icons[20].getHeight() * 3) >> 2) {
                        graphics.drawImage(icons[20], 20, (listY + headerHeight) + scrollY, 24);
                        graphics.drawImage(icons[21], 156, (listY + headerHeight) + scrollY, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(icons[23], (176 - icons[23].getWidth()) >> 1, (listY + headerHeight) + shownHeight, 20);
                    // Scroll arrows blink on bit 3 of the step counter and appear only when the
                    // list is longer than its view.
                    if(((gameVars[17] & 0x8) == 8) && (contentHeight > visibleHeight)) {
                        int scrollButtonSize = gameVars[12] >> 1;
                        int scrollBarX = (40 - icons[20].getWidth()) >> 1;
                        graphics.setColor(4456465);
                        // The top arrow shows unless already at the top, the bottom one unless at
                        // the end.
                        if(gameVars[4] != 0) {
                            for(int buttonY = 0; buttonY < scrollButtonSize; buttonY++) {
                                graphics.drawLine(scrollBarX - buttonY, (listY + headerHeight) + buttonY, scrollBarX + buttonY, (listY + headerHeight) + buttonY);
                            }
                        }
                        if(gameVars[4] != (contentHeight - visibleHeight << 8)) {
                            for(int buttonBottomY = 0; buttonBottomY < scrollButtonSize; buttonBottomY++) {
                                graphics.drawLine(scrollBarX - buttonBottomY, (((listY + headerHeight) + shownHeight) - buttonBottomY) - 1, scrollBarX + buttonBottomY, (((listY + headerHeight) + shownHeight) - buttonBottomY) - 1);
                            }
                        }
                    }
                }
            }
        }
        // The footer is drawn last over everything.
        graphics.drawImage(icons[19], 0, 208 - footerHeight, 20);
    }

    /**
     * Wraps non-null text into textLines[itemIndex], then draws those lines when draw is set or only
     * measures them otherwise, and returns the last row used. Each line takes gameVars[11] + 1
     * rows: three lines of height 10 from 50, with the one-row margin, end at 51 + 33 - 1 = 83.
     */
    private int drawTextLines(Graphics graphics, String text, int itemIndex, int startY, int textType, boolean draw) {
        int initialY = startY;
        if(text != null) {
            // With null text the lines left in textLines[itemIndex] are reused.
            wrapText(text, itemIndex, 130);
        }
        boolean margin = false;
        // Item types get a one-pixel margin above.
        if((textType == 1) || (textType == 2) || (textType == 4) || (textType == 7) || (textType == 8) || (textType == 5) || (textType == 6)) {
            margin = true;
        }
        if(margin == true) {
            startY++;
        }
        if(draw) {
            int boxColor = -1;
            if(textType == 1) {
                boxColor = 5588036;
            } else if(textType == 2) {
                boxColor = 14487859;
            } else if((textType == 0) || (textType == 4) || (textType == 7)) {
                boxColor = 4478361;
            } else if(textType == 5) {
                boxColor = 2271812;
            } else if(textType == 6) {
                boxColor = 11149892;
            }
            if(boxColor != -1) {
                graphics.setColor(boxColor);
                // Box height is the line pitch times the line count, less the last gap.
                graphics.fillRect(20, startY, 136, (gameVars[11] + 1) * textLines[itemIndex].length - 1);
            }
        }
        for(int lineIndex = 0; lineIndex < textLines[itemIndex].length; lineIndex++) {
            if(draw) {
                int drawX = 23;
                if(textType == 8) {
                    // Type 8 aligns each line to the right edge of a 130-pixel column.
                    drawX += (130 - measureText(textLines[itemIndex][lineIndex]));
                }
                drawStringClipped(graphics, textLines[itemIndex][lineIndex], drawX, startY - 1, 20);
            }
            startY += gameVars[11] + 1;
        }
        startY--;
        if(margin == true) {
            startY += 0;
        }
        if(textType == 7) {
            // Type 7 returns its start, so it takes no room in the list.
            startY = initialY;
        }
        return startY;
    }

    private void advanceRound(long step, int raceMode) {
        // Menu 388 is the result list; the race stays still behind it.
        if (screenCode == 388) {
            return;
        }
        switch (raceMode) {
            case 1:
            case 3: {
                // Damp the step while a slowdown is active
                if (gameVars[9] > 0) {
                    step = step * (128 - gameVars[9] * 96 / 1000) >> 8;
                    gameVars[9] = (int) (gameVars[9] - step);
                }

                int clockStep = (int) step;
                // gameVars[20] follows gameVars[21], which is capped at 72000, so this factor runs
                // from 256/256 up to 320/256. Distance moves up to 25% faster, while gameVars[0],
                // the counter passed to formatTime, takes the unboosted clockStep.
                long distanceStep = step * (256 + (gameVars[20] << 6) / 72000) >> 8;
                // activeEventIndex is the event walkPath found at the camera point.
                if (activeEventIndex != -1) {
                    int gapStart = readShort(activeEventIndex + 1) * 50;
                    byte type = header[activeEventIndex];
                    int gapDuration = (header[activeEventIndex + 3] & 0xff) * 50;
                    // From 750 before an event until its end, part 1 races outside the tutorial
                    // run at 220/256 speed.
                    if (distance > gapStart - 750 && distance < gapStart + gapDuration
                            && raceMode == 1 && gameVars[18] != -1) {
                        distanceStep = distanceStep * 220 >> 8;
                        clockStep = clockStep * 220 >> 8;
                    }
                    if (distance >= gapStart) {
                        if (type != 3 && type != 2) {
                            // Fork records of type 4 score once, on the frame that crosses their
                            // end, and only for the fork walkPath last entered while a section is
                            // running.
                            if (type == 4 && lastPathIndex == activeEventIndex
                                    && (balanceMode || rhythmMode)
                                    && distance < gapStart + gapDuration
                                    && distance + distanceStep >= gapStart + gapDuration) {
                                int index = 4;
                                int group = gameVars[18] % 4;
                                int bit = gameVars[18] / 4 % 3;
                                int value;
                                if (gameVars[18] != -1) {
                                    // The first bytes count each column's records, so this skips
                                    // the columns before the track's own.
                                    for (int i = 0; i < group; i++) {
                                        index += trickData[i] << 2;
                                    }
                                    int j = -1;
                                    // Finds the record for fork number gameVars[10] among those
                                    // with the difficulty's bit; index ends just past it.
                                    while (j < gameVars[10]) {
                                        if ((trickData[index + 3] & 1 << bit) != 0) {
                                            j++;
                                        }
                                        index += 4;
                                    }
                                    // The record's byte 2 times 50 is the trick value; the
                                    // tutorial uses 2000.
                                    value = (trickData[index - 2] & 0xff) * 50;
                                } else {
                                    value = 2000;
                                }

                                int grade;
                                if (raceMode == 1) {
                                    int rating;
                                    if (balanceMode) {
                                        int balance;
                                        if (gameVars[36] > 0) {
                                            // Balance is 100 at the centre and 0 at a fall; rating
                                            // maps 50 to 100 onto 0 to 90.
                                            balance = 100 - (gameVars[36] * 100 >> 16);
                                        } else {
                                            balance = 100 + (gameVars[36] * 100 >> 16);
                                        }
                                        rating = (balance - 50) * 90 / 50;
                                    } else {
                                        // A rhythm section rates the average hit over its beats
                                        // the same way.
                                        rating = (gameVars[35] / counts[1] - 50) * 90 / 50;
                                    }
                                    if (rating >= 0) {
                                        // Rounds up to a multiple of 7: a rating of 20 gives (20 +
                                        // 14) / 7 * 7 = 28.
                                        grade = (rating + 14) / 7 * 7;
                                        gameVars[33]++;
                                    } else {
                                        grade = 0;
                                    }
                                    // Grade 0 shows text 433, others 432 - grade / 26: grade 28
                                    // gives text 431, cachedTexts[31].
                                    wrapText(cachedTexts[(grade == 0 ? 433 : 432 - grade / 26) - 400], 11, 136);
                                    gameVars[8] = 40;
                                } else if ((grade = (header[activeEventIndex + 4
                                        + (header[activeEventIndex + 4] > 5 ? 4 : 2)] >> 4 & 0xf) * 7) != 0) {
                                    String s = cachedTexts[trickData[index - 4]];
                                    if (trickData[index - 3] != -1) {
                                        s = s + " + " + cachedTexts[trickData[index - 3]];
                                    }
                                    wrapText(s, 11, 136);
                                    gameVars[8] = 50;
                                }
                                gameVars[10]++;
                                if (grade != 0) {
                                    // Adds -4 to +2 depending on the section start: grade 28 at
                                    // 2000 gives 28 + 5 - 4 = 29.
                                    int points = grade + gapStart % 7 - 4;
                                    if (raceMode == 3 && points >= 75 && !balanceMode) {
                                        gameVars[9] = 1000;
                                    }
                                    // Points go to pending bonus, which tick pours into the score,
                                    // and to the boost target, capped at 72000.
                                    gameVars[26] += points * value / 100 * gameVars[19];
                                    gameVars[21] += points * value / 100 * gameVars[19];
                                    currentLabel = String.valueOf(points * value / 100) + " X " + String.valueOf(gameVars[19]);
                                    if (gameVars[21] > 72000) {
                                        gameVars[21] = 72000;
                                    }
                                    if (gameVars[19] < 8) {
                                        gameVars[19]++;
                                    }
                                    if (raceMode == 1) {
                                        gameVars[2] = 19;
                                    }
                                } else {
                                    gameVars[26] = 0;
                                    currentLabel = String.valueOf(value >> 1) + " X " + String.valueOf(gameVars[19]);
                                    gameVars[3] = 30;
                                    gameVars[19] = 1;
                                    gameVars[21] = 0;
                                    gameVars[25] = 80;
                                }
                                gameVars[7] = 60;
                                gameVars[27] = measureText(currentLabel);
                                if (raceMode == 1) {
                                    // Store the result mark into the segment data
                                    byte mark = (byte) (bonusTable[grade != 0 ? 1 : 0] + 1 | grade / 7 << 4);
                                    byte count;
                                    if ((count = header[activeEventIndex + 4]) > 5) {
                                        // With more than five name bytes the data holds
                                        // "letter:value/" groups of five, and the mark goes to
                                        // byte 1 of each value.
                                        for (int i = 3; i < count; i += 5) {
                                            header[activeEventIndex + 4 + 1 + i] = mark;
                                        }
                                    } else {
                                        header[activeEventIndex + 4 + 2] = mark;
                                    }
                                }
                                if (balanceMode) {
                                    gameVars[29] = -1;
                                }
                            }
                        } else {
                            // Snap to the centre of the segment
                            int centerDist;
                            // Types 2 and 3 stop on the gap centre: distanceStep is clamped so distance
                            // lands exactly on it, and once there both steps are 0. Past the
                            // centre the difference is negative and nothing is clamped.
                            if ((centerDist = gapStart + (gapDuration >> 1) - distance) != 0) {
                                if (centerDist > 0 && distanceStep > centerDist) {
                                    distanceStep = centerDist;
                                }
                            } else {
                                clockStep = 0;
                                distanceStep = 0L;
                            }
                        }
                    }
                }
                gameVars[0] += clockStep;
                distance = (int) (distance + distanceStep);
                if (raceMode == 1 && distance < finishDistance - 5100) {
                    // The time freezes in gameVars[22] once the final 5100 units are reached.
                    gameVars[22] = gameVars[0];
                }
                updateCamera();
                break;
            }
            default:
                break;
        }
    }

    private void scrollTicker(long keys, int textId) {
        if (textId != gameVars[14]) {
            // A new text resets the scroll to -616 and hides the softkeys, unless a load is
            // running.
            gameVars[14] = textId;
            tickerText = replaceTildes(getLocalizedText(textId));
            gameVars[15] = measureText(tickerText);
            gameVars[4] = -616;
            gameVars[13] = 0;
            if (!loadingScreen) {
                clearSoftkeys();
            }
            tickerDismissed = false;
        }
        // Mask 0x10004 is KEY_NUM4 with keyCodes[16]; 0x20200 is KEY_NUM6 with keyCodes[17].
        if ((keys & 0x10004L) != 0L) {
            gameVars[4] += 704;
            gameVars[13] = 40;
        } else if ((keys & 0x20200L) != 0L) {
            gameVars[4] -= 704;
            gameVars[13] = 40;
        } else if (gameVars[13] == 0) {
            // Fast until 33792 (132 pixels in), then slow.
            if (gameVars[4] < 33792) {
                gameVars[4] += 2112;
            } else {
                gameVars[4] += 264;
            }
        } else {
            gameVars[13]--;
        }
        // Wraps within the screen width plus the text width, in 1/256 pixels.
        int scrollWidth = 208 + gameVars[15] << 8;
        gameVars[4] = (gameVars[4] + scrollWidth) % scrollWidth;
    }

    private void clearTicker() {
        gameVars[14] = -1;
        tickerDismissed = false;
        tickerText = null;
        if (!loadingScreen) {
            clearSoftkeys();
        }
    }

    private void setCurrentTrack(int trackIndex, boolean loop) {
        if (trackIndex == -1) {
            // Stopping with a sound playing clears currentTrack.
            if (currentTrack != -1) {
                stopPlayback();
                currentTrack = -1;
                return;
            }
        } else if (trackIndex != currentTrack) {
            if (currentTrack != -1) {
                stopPlayback();
            }
            currentTrack = trackIndex;
            // loop -1 asks the player for endless looping.
            playSound(0, trackIndex, loop ? -1 : 1, false);
        }
    }

    private void tick(int raceMode, long heldKeys, long pressedKeys) {
        switch (raceMode) {
            case 0:
                // Part 0 shows text 350; dismissing it starts part 1, the race.
                scrollTicker(heldKeys, 350);
                if (tickerDismissed) {
                    gameVars[25] = 40;
                    clearTicker();
                    setScreenPart(1);
                    resetScreen();
                    return;
                }
                break;
            case 1:
            case 3: {
                if (!loadingScreen) {
                    setCurrentTrack(-1, true);
                }
                if (distance < finishDistance) {
                    if (gameVars[20] != gameVars[21]) {
                        // The shown boost eases a quarter of the gap toward the target each step,
                        // plus 1 when rising: 0 toward 1000 gives 251.
                        gameVars[20] += gameVars[21] - gameVars[20] >> 2;
                    }
                    if (gameVars[20] < gameVars[21]) {
                        gameVars[20]++;
                    }
                    if (gameVars[2] != 0) {
                        gameVars[2]--;
                    }
                    if (gameVars[5] != 0) {
                        gameVars[5]--;
                    }
                    if (gameVars[25] != 0 && currentSegment >= 3) {
                        gameVars[25]--;
                        // On the second page this count passing 40 beyond distance 5000 switches
                        // to part 5, which shows text 352 and then the results.
                        if (gameVars[18] >= 12 && gameVars[25] == 40 && distance > 5000) {
                            setScreenPart(5);
                            resetScreen();
                        }
                    }
                    if (gameVars[6] >= 256 && gameVars[6] < 512) {
                        gameVars[6] += 13;
                    }
                    if (gameVars[7] > 0) {
                        // Move pending bonus points into the score
                        if (gameVars[7] <= 10) {
                            // In the last ten label steps the pending bonus pours into the score;
                            // dividing by the steps left moves the remainder on the last one. 100
                            // pending over 10 steps moves 10 each time.
                            int share = gameVars[26] / gameVars[7];
                            gameVars[1] += share;
                            gameVars[26] -= share;
                        }
                        gameVars[7]--;
                    }
                    if (gameVars[8] > 0) {
                        gameVars[8]--;
                    }
                    if (activeEventIndex != -1 && header[activeEventIndex] == 3) {
                        int centerDist;
                        if ((centerDist = readShort(activeEventIndex + 1) * 50
                                + ((header[activeEventIndex + 3] & 0xff) * 50 >> 1) - distance) == 0) {
                            // At the centre of a type 3 event the player is held and text 500 plus
                            // the event byte is shown.
                            scrollTicker(heldKeys, 500 + (header[activeEventIndex + 4] & 0xff));
                            if (tickerDismissed) {
                                // One unit past the centre makes centerDist negative, so advanceRound
                                // no longer holds the player at the centre.
                                distance++;
                                clearTicker();
                            }
                        }
                    } else if (gameVars[29] != -1) {
                        if (distance >= gameVars[30]) {
                            if (gameVars[29] == 2) {
                                // Balance section
                                if (gameVars[36] != 65536 && gameVars[36] != -65536) {
                                    gameVars[36] += gameVars[37] * 220 >> 8;
                                    if (gameVars[36] > 65536) {
                                        gameVars[36] = 65536;
                                    } else if (gameVars[36] < -65536) {
                                        gameVars[36] = -65536;
                                    } else {
                                        // Same difficulty as the bit advanceRound picks at a fork.
                                        int difficulty = gameVars[18] == -1 ? 0 : gameVars[18] / 4 % 3;
                                        int steer = (heldKeys & 0x10004L) != 0L ? -1 : (heldKeys & 0x20200L) != 0L ? 1 : 0;
                                        // The tutorial steers itself back toward the centre when
                                        // the tilt passes ±8192 or the speed ±1024.
                                        if (gameVars[18] == -1) {
                                            if (gameVars[36] <= 8192 && gameVars[37] <= 1024) {
                                                if (gameVars[36] >= -8192 && gameVars[37] >= -1024) {
                                                    steer = 0;
                                                } else {
                                                    steer = 1;
                                                }
                                            } else {
                                                steer = -1;
                                            }
                                        }
                                        int direction;
                                        int duration;
                                        if (steer != 0) {
                                            // Holding one way grows the duration, which raises the
                                            // push 64 + 32 per step.
                                            if (steer != gameVars[38]) {
                                                gameVars[38] = steer;
                                                gameVars[39] = 0;
                                            } else {
                                                gameVars[39]++;
                                            }
                                            gameVars[41] = 0;
                                            direction = gameVars[38];
                                            duration = gameVars[39];
                                        } else {
                                            // Random push while no key is held
                                            if (gameVars[41] > DataLoader.randomInt(6) + 4) {
                                                gameVars[41] = 0;
                                                // Higher difficulty makes a push toward the side
                                                // already leaned on more likely: 1 in 8, 6 or 4.
                                                if (DataLoader.randomInt(8 - (difficulty << 1)) == 0) {
                                                    gameVars[40] = gameVars[36] > 0 ? 1 : -1;
                                                } else {
                                                    gameVars[40] = DataLoader.randomInt(3) - 1;
                                                }
                                            } else {
                                                gameVars[41]++;
                                            }
                                            gameVars[39] = 0;
                                            direction = gameVars[40];
                                            duration = gameVars[41];
                                        }
                                        // Speed limit 1024, 2048 or 4096 by difficulty, 1130 times
                                        // that on the second page.
                                        int limit = (gameVars[18] >= 12 ? 1130 : 1024) << difficulty;
                                        gameVars[37] += direction * (64 + duration * 32);
                                        if (gameVars[37] > limit) {
                                            gameVars[37] = limit;
                                        } else if (gameVars[37] < -limit) {
                                            gameVars[37] = -limit;
                                        }
                                    }
                                }
                                gameVars[6] = 256;
                            } else {
                                // Rhythm section
                                for (int i = 0; i < counts[1]; i++) {
                                    // Marks animate by raising the high byte until 20.
                                    if (gameVars[42 + i] >> 24 < 20 && gameVars[42 + i] >> 24 != 0) {
                                        gameVars[42 + i] += 16777216;
                                    }
                                }
                                if (gameVars[34] < counts[1]) {
                                    int pressed = -1;
                                    // Beat number from the position in the section: 2000 to 3000
                                    // with four beats at 2600 gives beat 2.
                                    int beat = (distance - gameVars[30]) * counts[1] / (gameVars[31] - gameVars[30]);
                                    if (gameVars[18] != -1) {
                                        // Mask 0x40002 is KEY_NUM2 with keyCodes[18] (key 0),
                                        // 0x80008 KEY_NUM8 with [19] (key 1), then NUM4 and NUM6
                                        // (keys 2 and 3).
                                        if ((pressedKeys & 0x40002L) != 0L) {
                                            pressed = 0;
                                        } else if ((pressedKeys & 0x80008L) != 0L) {
                                            pressed = 1;
                                        } else if ((pressedKeys & 0x10004L) != 0L) {
                                            pressed = 2;
                                        } else if ((pressedKeys & 0x20200L) != 0L) {
                                            pressed = 3;
                                        }
                                    }
                                    // Without a press, entering a new beat marks the one before as
                                    // missed.
                                    if (gameVars[18] != -1 && pressed == -1) {
                                        if (beat > gameVars[34]) {
                                            gameVars[42 + beat - 1] = 16842496;
                                            gameVars[34] = beat;
                                            gameVars[5] = 5;
                                            gameVars[24] = 16711680;
                                        }
                                    } else if (beat >= gameVars[34]) {
                                        // A press in a new beat first marks the unmarked one before it missed.
                                        if (beat > gameVars[34]) {
                                            gameVars[42 + beat - 1] = 16842496;
                                        }
                                        int beatLength = (gameVars[31] - gameVars[30]) / counts[1];
                                        int offset = distance - gameVars[30] - beat * beatLength - (beatLength >> 1);
                                        int accuracy = -1;
                                        // A wrong key gets accuracy 0. The tutorial presses
                                        // nothing, so it scores on its own once within 25 of the
                                        // beat centre.
                                        if ((gameVars[18] != -1 || offset <= -25) && pressed != paletteData[beat]) {
                                            if (gameVars[18] != -1) {
                                                accuracy = 0;
                                            }
                                        } else {
                                            int hit;
                                            if (offset < 0) {
                                                // 100 at the beat centre and 0 half a beat away:
                                                // beat length 200 and offset -40 give 60.
                                                hit = 100 + 100 * offset / (beatLength >> 1);
                                            } else {
                                                hit = 100 - 100 * offset / (beatLength >> 1);
                                            }
                                            gameVars[35] += hit;
                                            accuracy = hit;
                                        }
                                        if (accuracy != -1) {
                                            // Low byte accuracy, bits 8 to 23 the offset scaled to
                                            // half a beat in 1/256, and 1 in the high byte to
                                            // start the mark animation.
                                            gameVars[42 + beat] = accuracy
                                                    | ((offset << 8) / (beatLength >> 1) & 0xffff) << 8 | 0x1000000;
                                            gameVars[34] = beat + 1;
                                            gameVars[5] = 5;
                                            int level = accuracy * 255 / 100;
                                            // The indicator colour is built from the accuracy
                                            // level 0 to 255.
                                            gameVars[24] = 16711680 - (level * level >> 8) * 65536
                                                    + (255 - ((255 - level) * (255 - level) >> 8)) * 256;
                                        }
                                    }
                                }
                            }
                        } else if (gameVars[29] == 2 && distance >= gameVars[30] - 1000 && distance <= gameVars[30]) {
                            // Ramps gameVars[6] from 0 to 256 over the 1000 units before the
                            // section. The balance section then holds it at 256.
                            gameVars[6] = (distance - gameVars[30] + 1000 << 8) / 1000;
                        }
                    }
                    if (gameVars[3] > 0) {
                        // While the shake runs, the finish check below is skipped.
                        gameVars[3]--;
                        return;
                    }
                    break;
                }
                if (raceMode == 1) {
                    // Part 1 finishing goes to race-end handling; a replay opens the page's result
                    // menu.
                    gameVars[23] = gameVars[1];
                    handleCommand(1073741831);
                    return;
                }
                openMenu(gameVars[18] < 12 ? 328 : 292);
                break;
            }
            case 4:
                scrollTicker(heldKeys, 351);
                if (tickerDismissed) {
                    clearTicker();
                    setScreenPart(gameVars[16]);
                    resetScreen();
                    return;
                }
                break;
            case 5:
                scrollTicker(heldKeys, 352);
                if (tickerDismissed) {
                    clearTicker();
                    gameVars[23] = gameVars[1];
                    handleCommand(1073741831);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private int computeLevel() {
        if (gameVars[18] == -1) {
            return 0;
        }
        int score;
        int progress;
        // Near the finish the frozen time counts as full progress, 16384 being one.
        if (distance > finishDistance - 5100) {
            score = gameVars[22];
            progress = 16384;
        } else {
            score = gameVars[0];
            progress = (distance << 14) / (finishDistance - 5100);
        }
        // A slightly eased progress: 16384 stays 16384 and 8192 becomes 7936.
        int curve = (progress * 15 + (progress * progress >> 14)) >> 4;
        for (int i = 0; i < 5; i++) {
            // The grade is the first rank whose scaled limit the time beats; beating none gives 5.
            if (score < (rankThresholds[gameVars[18] * 5 + i] * curve * 25) >> 12) {
                return i;
            }
        }
        return 5;
    }

    private static void formatTime(int frames) {
        // Undoes the 220/256 time scale to get milliseconds.
        int ms = (frames << 8) / 220;
        // 83450 ms gives "1:23.4": minutes keep one digit and wrap past 9.
        charset[0] = (char) ('0' + ms / 60000 % 10);
        charset[1] = ':';
        charset[2] = (char) ('0' + ms / 10000 % 6);
        charset[3] = (char) ('0' + ms / 1000 % 10);
        charset[4] = '.';
        charset[5] = (char) ('0' + ms / 100 % 10);
    }

    private void paintOverlay(Graphics g, int screen) {
        // Called before each layer; layer 2 gets the HUD.
        if (screen == 2) {
            g.drawImage(icons[12], 176 - icons[12].getWidth(), 0, 20);

            // Bonus label sliding in and out
            if (gameVars[7] > 20) {
                int x = 88;
                int y = 52;
                // The label flies in from the left over ten steps, holds, then moves toward the
                // score when points are pending or flies off the top.
                if (gameVars[7] > 50) {
                    x = 88 - 176 * (gameVars[7] - 50) / 10;
                } else if (gameVars[7] < 30) {
                    if (gameVars[26] != 0) {
                        x = 88 - 44 * (gameVars[7] - 30) / 10;
                        y = 52 + 38 * (gameVars[7] - 30) / 10;
                    } else {
                        y = 52 - 208 * (gameVars[7] - 30) / 10;
                    }
                }
                g.setClip(0, 14, 176, 208);
                g.setColor(16729088);
                g.fillRect(x - (gameVars[27] >> 1) - 6, y - (gameVars[12] >> 1) - 3, gameVars[27] + 12, gameVars[12] + 6);
                g.setClip(0, 0, 176, 208);
                drawString(g, currentLabel, x, y - 3 - (gameVars[12] >> 1), 17);
            }

            // Score
            int score = gameVars[1];
            // Always six digits; higher ones drop.
            for (int i = 0; i < 6; i++) {
                scoreDigits[5 - i] = (char) ('0' + score % 10);
                score /= 10;
            }
            g.drawImage(icons[15], 176 - icons[15].getWidth(), 4, 20);
            drawChars(g, scoreDigits, 160, 11 - (gameVars[12] >> 1), 24);

            // Time
            if (gameVars[14] != 509 || (gameVars[17] & 8) == 0) {
                formatTime(distance > finishDistance - 5100 ? gameVars[22] : gameVars[0]);
                drawChars(g, charset, 98, 13 - (gameVars[12] >> 1), 24);
            }

            // Rank
            if (gameVars[18] < 12) {
                g.drawImage(icons[13], 4, 4, 20);
                if (gameVars[14] != 509 || (gameVars[17] & 8) == 0) {
                    String s = rankNames[computeLevel()];
                    drawString(g, s, 18 - (measureText(s) >> 1), 16 - (gameVars[12] >> 1), 20);
                }
            }
        }
        // Modes 52, 53 and 71 trail 38 random sparks behind the rider on layer 3.
        if (screen == 3 && (mode == 52 || mode == 53 || mode == 71)) {
            // Trail of sparks behind the player
            int dx = (motionData[38] * 10 >> 8) + posX - cameraX;
            int dy = (motionData[39] * 10 >> 8) + cameraY - posY;
            int headX = 88 + dx * 176 / 6000;
            int headY = 104 - dy * 176 / 6000;
            for (int i = 37; i >= 0; i--) {
                int px = headX - i * 176 / 456;
                int py = headY - i * (DataLoader.randomInt(88) - 22) / 456;
                if (i < 19) {
                    g.setColor(16777215 - 1 * ((i << 8) / 19));
                } else {
                    g.setColor(16776960 - 66048 * ((i - 19 << 7) / 19));
                }
                g.drawLine(px, py, px, py);
            }
        }
    }

    private void renderHud(Graphics g, int raceMode) {
        int shakeX = 0;
        int shakeY = 0;
        // Shake moves the camera a few units at random each frame while gameVars[3] runs.
        if (gameVars[3] != 0) {
            shakeX = (DataLoader.randomInt(5) - 2) * 600 * 10 / 176;
            shakeY = (DataLoader.randomInt(6) - 3) * 600 * 10 / 176;
        }
        // Animation 102 becomes 103 or 104 by the current rank, only on the first page.
        if (this.mode == 102 && gameVars[18] < 12) {
            int level;
            if ((level = this.computeLevel()) == 0) {
                this.mode = 102;
            } else if (level < 3) {
                this.mode = 103;
            } else {
                this.mode = 104;
            }
        }
        // Moves the camera only for this draw and puts it back after.
        this.cameraX -= shakeX;
        this.cameraY -= shakeY;
        this.drawLayers(g, 0, 0, 176, 208);
        this.cameraX += shakeX;
        this.cameraY += shakeY;
        g.setClip(0, 0, 176, 208);
        switch (raceMode) {
            case 0: 
            case 1: 
            case 4: 
            case 5: {
                // gameVars[6] runs 0 to 512 with 256 fully shown; the panel slides in below 256
                // and out above it.
                int slide = gameVars[6] < 256 ? 256 - gameVars[6] : gameVars[6] - 256;
                int barSlide = gameVars[6] < 512 ? 256 - slide : 0;
                if (gameVars[6] > 0 && gameVars[6] < 512) {
                    int panelHeight = gameVars[32] + icons[0].getHeight() >> 1;
                    int panelX = 176 - (icons[0].getWidth() << 1) >> 1;
                    int panelY = 208 - panelHeight + (panelHeight * slide >> 8);
                    int jitterX = 0;
                    int jitterY = 0;
                    if (gameVars[36] == 65536 || gameVars[36] == -65536) {
                        jitterX = DataLoader.randomInt(5) - 2;
                        jitterY = DataLoader.randomInt(6) - 3;
                    }
                    g.translate(jitterX, jitterY);
                    g.drawImage(icons[0], panelX, panelY + 0, 20);
                    g.drawImage(icons[1], panelX + icons[0].getWidth() - 1, panelY + 0, 20);
                    // The meter spans ±35 pixels from the centre.
                    int meter = gameVars[36] * 35 >> 16;
                    if (gameVars[6] == 256) {
                        g.setColor(16711680);
                        if (gameVars[36] < 0) {
                            g.fillRect(87 + meter, panelY + 8, -meter, 7);
                        } else {
                            g.fillRect(88, panelY + 8, meter, 7);
                        }
                        g.setClip(0, 0, 176, 208);
                    }
                    g.translate(-jitterX, -jitterY);
                }
                int barHeight = gameVars[32] + 13;
                int barY = 208 - barHeight + (barHeight * barSlide >> 8);
                int indicatorColor = -1;
                g.drawImage(icons[11], 0, barY + 13, 20);
                // The indicator shows the beat colour while its steps run, and blinks during
                // ticker 507 or 506.
                if (gameVars[5] != 0) {
                    indicatorColor = gameVars[24];
                }
                if (gameVars[14] == 506 && (gameVars[17] & 8) == 0) {
                    indicatorColor = 65280;
                }
                if (indicatorColor != -1) {
                    g.setColor(indicatorColor);
                    g.fillRect(11, barY + 17, 30, 30);
                }
                if (gameVars[14] != 507 || (gameVars[17] & 8) != 0) {
                    int width = icons[14].getWidth();
                    int height = icons[14].getHeight();
                    g.drawImage(icons[14], 0, barY + 9, 20);
                    g.setColor(16711680);
                    // Red covers the part of the bar the boost does not fill.
                    g.fillRect(0, barY + 9, width * (72000 - gameVars[20]) / 72000, height);
                    g.drawLine(0, barY + 9 - 1, width, barY + 9 - 1);
                    g.drawLine(0, barY + 9 + height, width, barY + 9 + height);
                }
                if (gameVars[29] == 1 && gameVars[6] != 256) {
                    byte iconCount = this.counts[1];
                    int progress;
                    // Needs a non-zero iconCount and gameVars[31] != gameVars[30], or
                    // these divisions throw ArithmeticException. Negative progress gets a cubic
                    // ease: -256 becomes -256 + (256 * -256 >> 11) = -288.
                    if ((progress = this.distance - gameVars[30] - (gameVars[31] - gameVars[30]) / (iconCount << 1)) < 0) {
                        progress += (progress * progress >> 8) * progress >> 11;
                    }
                    int scroll = -(progress * 176 * iconCount) / ((gameVars[31] - gameVars[30]) * 5);
                    for (int icon = 0; icon < iconCount; ++icon) {
                        int iconX = 26 + scroll + icon * 176 / 5;
                        int iconY = barY + 17 + 15;
                        // Marked icons jump from the line: up after a hit, down after a miss.
                        if (gameVars[42 + icon] >> 24 < 20) {
                            if (gameVars[42 + icon] >> 24 != 0) {
                                iconX = 26 - (short)(gameVars[42 + icon] >> 8 & 0xFFFF) * 176 / 2560;
                                iconY += ((gameVars[42 + icon] >> 24) * 208 >> 8) * ((gameVars[42 + icon] & 0xFF) == 0 ? 1 : -1);
                            }
                            if (icon < gameVars[34] && (gameVars[42 + icon] & 0xFF) == 0) {
                                g.drawImage(icons[10], iconX - (icons[10].getWidth() >> 1), iconY - (icons[10].getHeight() >> 1), 20);
                            } else {
                                int imageSlot = this.paletteData[icon];
                                if (gameVars[42 + icon] >> 24 != 0 && gameVars[42 + icon] >> 24 < 10) {
                                    imageSlot += 4;
                                }
                                g.drawImage(icons[2 + imageSlot], iconX - 9, iconY - 9, 20);
                            }
                        } else if (icon == iconCount - 1) {
                            // Once the last beat's mark finishes, the section ends.
                            gameVars[29] = -1;
                        }
                    }
                }
                // The boost icon blinks while gameVars[2] counts down.
                if ((gameVars[2] & 4) == 0) {
                    g.drawImage(icons[16], icons[14].getWidth(), barY, 20);
                }
                break;
            }
            default:
                break;
        }
        if ((gameVars[18] == -1 || raceMode == 3) && (gameVars[17] & 8) == 0) {
            g.drawImage(icons[17], 176 - (icons[17].getWidth() >> 1), 16 + gameVars[12], 24);
        }
        if (gameVars[8] > 0) {
            int lineCount;
            // The text box sits above the bar height gameVars[32], or in raceMode 3 above
            // gameVars[11].
            int boxHeight = (lineCount = this.textLines[11].length) * (gameVars[12] + 1) + 3;
            int boxTop = 208 - boxHeight;
            int boxY;
            if (raceMode != 3) {
                boxY = boxTop - gameVars[32];
            } else {
                boxY = boxTop - gameVars[11];
            }
            g.setColor(39406);
            g.fillRect(18, boxY, 140, boxHeight);
            for (int line = 0; line < lineCount; ++line) {
                this.drawStringClipped(g, this.textLines[11][line], 88, boxY + 2 - 3 + line * (gameVars[12] + 1), 17);
            }
        }
        if (this.tickerText != null) {
            // The text moves from x 184 leftward as gameVars[4] grows.
            int textX = 184 - (gameVars[4] >> 8);
            int textY = 69 - (gameVars[11] >> 1);
            g.setColor(39406);
            g.fillRect(textX - 6, textY - 3, gameVars[15] + 12, gameVars[11] + 6);
            this.drawStringClipped(g, this.tickerText, textX, textY - 1, 20);
        }
    }

    private void loadImages() throws IOException {
        Image image = DataLoader.loadImage(52);
        // Draws two images into one new image, kept in icons[11].
        icons[11] = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = icons[11].getGraphics();
        graphics.drawImage(image, 0, 0, 20);
        graphics.drawImage(DataLoader.loadImage(53), 11, 4, 20);
        gameVars[32] = icons[11].getHeight();
        icons[0] = DataLoader.loadImage(40);
        icons[1] = DataLoader.loadImage(41);
        this.loadProgress = 15;
        icons[2] = DataLoader.loadImage(45);
        icons[3] = DataLoader.loadImage(47);
        icons[4] = DataLoader.loadImage(44);
        icons[5] = DataLoader.loadImage(46);
        icons[6] = DataLoader.loadImage(49);
        icons[7] = DataLoader.loadImage(51);
        icons[8] = DataLoader.loadImage(48);
        icons[9] = DataLoader.loadImage(50);
        this.loadProgress = 20;
        icons[10] = DataLoader.loadImage(42);
        icons[17] = DataLoader.loadImage(43);
        icons[12] = DataLoader.loadImage(54);
        icons[15] = DataLoader.loadImage(55);
        icons[13] = DataLoader.loadImage(56);
        icons[16] = DataLoader.loadImage(57);
        this.loadProgress = 25;
        int barWidth = 174 - icons[16].getWidth();
        icons[14] = Image.createImage(barWidth, 3);
        graphics = icons[14].getGraphics();
        int x = 0;
        while (x < barWidth) {
            // Colours the bar in 50 bands across its width.
            graphics.setColor(16776960 + x * 50 / barWidth * -262399);
            graphics.drawLine(x, 0, x, 2);
            ++x;
        }
        this.rankThresholds = DataLoader.loadShorts(58);
        this.trickData = DataLoader.loadBytes(59);
        // The widest digit sets the fixed cell drawChars uses.
        char c = '0';
        while (c <= '9') {
            int width;
            if ((width = this.charWidth(c)) > gameVars[28]) {
                gameVars[28] = width;
            }
            ++c;
        }
        this.skeletonLinks = DataLoader.loadBytes(64);
        this.boneLengths = DataLoader.loadBytes(65);
        this.shapeTables = DataLoader.loadBytes(67);
        this.riderParts = DataLoader.loadBytes(66);
        this.poses = DataLoader.loadBytes(68);
        this.segmentDefOffsets = DataLoader.loadShorts(69);
        this.segmentDefs = DataLoader.loadBytes(70);
        this.loadProgress = 30;
        byte[] pointData = DataLoader.loadBytes(71);
        this.shapePoints = new int[30][][];
        int readOffset = 0;
        int set = 0;
        // Two sets of fifteen shapes fill shapePoints 0 to 29; set 1 is the lower detail one.
        while (set < 2) {
            int shape = 0;
            while (shape < 15) {
                int index = shape + set * 15;
                // riderParts holds four bytes per shape, one big-endian shapeTables offset for
                // each set. There the part count comes first, and each part's point count is at
                // tableOffset + part * 6 + 2.
                int tableOffset = (this.riderParts[(shape << 2) + (set << 1)] & 0xFF) << 8 | this.riderParts[(shape << 2) + (set << 1) + 1] & 0xFF;
                byte partCount = this.shapeTables[tableOffset];
                this.shapePoints[index] = new int[partCount][];
                int part = 0;
                while (part < partCount) {
                    byte pointCount = this.shapeTables[tableOffset + part * 6 + 2];
                    this.shapePoints[index][part] = new int[pointCount << 2];
                    int point = 0;
                    while (point < pointCount << 2) {
                        this.shapePoints[index][part][point] = pointData[readOffset++];
                        ++point;
                    }
                    // a non-zero length means image data for this part follows
                    int dataLength;
                    if ((dataLength = (pointData[readOffset++] & 0xFF) << 8 | pointData[readOffset++] & 0xFF) != 0) {
                        this.decodeImage(pointData, readOffset);
                        readOffset += dataLength;
                        this.buildShapeImage(30, partCount, index, part, pointCount, this.shapePoints);
                    }
                    // Progress runs from 30 to about 95 across the shapes.
                    this.loadProgress = 30 + (shape * partCount + part) * 65 / (15 * partCount);
                    ++part;
                }
                ++shape;
            }
            ++set;
        }
        // The decoded image buffers are released once every shape is built.
        this.releaseImageData();
    }

    private void wrapText(String text, int row, int maxWidth) {
        // Text that fits and has no newline becomes one line.
        if (this.measureText(text) <= maxWidth && text.indexOf(10) == -1) {
            this.textLines[row] = new String[1];
            this.textLines[row][0] = GameCanvas.replaceTildes(text);
            return;
        }
        char[] chars = text.toCharArray();
        // The first pass counts lines to size the array, the second fills it.
        int spaceWidth = this.charWidth(' ');
        // first pass counts the lines, second pass fills them in
        int pass = 0;
        while (pass < 2) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            int pos = 0;
            while (pos < chars.length) {
                if (chars[pos] != ' ' && chars[pos] != '\n') {
                    if (chars[pos] == '~') {
                        // '~' measures as a space but does not break the line.
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += this.charWidth(chars[pos]);
                    }
                    ++wordLength;
                }
                if (pos == chars.length - 1 || chars[pos] == ' ' || chars[pos] == '\n') {
                    int widthBefore;
                    // A word that does not fit closes the current line before it and starts the
                    // next.
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        int wordStart = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // The length stops before the space that precedes the word.
                                this.textLines[row][lineCount] = new String(chars, lineStart, wordStart - 1 - lineStart);
                            }
                            ++lineCount;
                        }
                        lineStart = wordStart;
                        widthBefore = 0;
                    } else {
                        widthBefore = lineWidth + spaceWidth;
                    }
                    lineWidth = widthBefore + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    // A newline or the end of the text closes the line.
                    if (pos == chars.length - 1 || chars[pos] == '\n') {
                        if (pass == 1) {
                            this.textLines[row][lineCount] = new String(chars, lineStart, pos - lineStart + (pos == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        ++lineCount;
                        lineWidth = 0;
                    }
                }
                ++pos;
            }
            if (pass == 0) {
                this.textLines[row] = new String[lineCount];
            }
            ++pass;
        }
        int line = 0;
        while (line < this.textLines[row].length) {
            // Tildes turn into spaces only after wrapping.
            this.textLines[row][line] = GameCanvas.replaceTildes(this.textLines[row][line]);
            ++line;
        }
    }

    private static String replaceTildes(String string) {
        String replaced;
        // Replaces each '~' with a space, one per pass: "a~b" becomes "a b".
        for (; string.indexOf(126) != -1; string = replaced) {
            String target = "~";
            int index;
            if ((index = string.indexOf(target)) == -1) {
                replaced = string;
            } else {
                String head = string.substring(0, index) + " ";
                if (index != string.length() - target.length()) {
                    head = head + string.substring(index + target.length());
                }
                replaced = head;
            }
        }
        return string;
    }

    private int measureText(String string) {
        int font = this.fontIndex;
        if (font < 0) {
            return 0;
        }
        String fontChars = DataLoader.fontChars[font];
        int length = string.length();
        int[] widths = DataLoader.fontWidths[font];
        int width = 0;
        int pos = 0;
        char ch;
        while (pos < length && (ch = string.charAt(pos)) != '\n') {
            // Unknown characters give indexOf -1, so they take widths[0].
            width += widths[fontChars.indexOf(ch) + 1];
            ++pos;
        }
        return width;
    }

    private int charWidth(char c) {
        return DataLoader.fontWidths[this.fontIndex][DataLoader.fontChars[this.fontIndex].indexOf(c) + 1];
    }

    private void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        // Anchor bits follow Graphics: 2 centres vertically, 32 aligns the bottom, 1 centres
        // horizontally, 8 aligns the right.
        if ((anchor & 2) != 0) {
            y -= DataLoader.fontHeights[this.fontIndex] >> 1;
        } else if ((anchor & 32) != 0) {
            y -= DataLoader.fontHeights[this.fontIndex];
        }
        int font = this.fontIndex;
        int width;
        if (font < 0) {
            width = 0;
        } else {
            String fontChars = DataLoader.fontChars[font];
            int length = string.length();
            int[] widths = DataLoader.fontWidths[font];
            int total = 0;
            int pos = 0;
            char ch;
            while (pos < length && (ch = string.charAt(pos)) != '\n') {
                total += widths[fontChars.indexOf(ch) + 1];
                ++pos;
            }
            width = total;
        }
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        int imageSet = DataLoader.fontInfo[DataLoader.fontOffsets[this.fontIndex] + 7];
        int length = string.length();
        int pos = 0;
        while (pos < length) {
            int glyph;
            // Unknown characters are skipped but still advance by widths[0].
            if ((glyph = DataLoader.fontChars[this.fontIndex].indexOf(string.charAt(pos))) > -1) {
                graphics.drawImage(DataLoader.fontImages[imageSet][glyph], x, y + DataLoader.glyphOffsets[imageSet][(glyph << 1) + 1], 20);
            }
            x += DataLoader.fontWidths[this.fontIndex][glyph + 1];
            ++pos;
        }
    }

    private void drawStringClipped(Graphics graphics, String string, int x, int y, int anchor) {
        // Text starting well above or below the screen is not drawn.
        if (y >= -52 && y <= 260) {
            this.drawString(graphics, string, x, y, anchor);
            return;
        }
    }

    private void drawChars(Graphics graphics, char[] chars, int x, int y, int anchor) {
        int length = chars.length;
        // Each character takes a fixed cell of gameVars[28]. Right-anchored at 160 with six cells
        // of 8, centres run from 116 to 156.
        int startX = (anchor & 8) != 0 ? x - (gameVars[28] * ((length << 1) - 1) >> 1) : ((anchor & 1) != 0 ? x - (gameVars[28] * (length - 1) >> 1) : x + (gameVars[28] >> 1));
        // Glyphs are centred in their cells.
        int glyphAnchor = anchor & ~0xD | 1;
        int imageSet = DataLoader.fontInfo[DataLoader.fontOffsets[this.fontIndex] + 7];
        int pos = 0;
        while (pos < length) {
            int glyph = DataLoader.fontChars[this.fontIndex].indexOf(chars[pos]);
            graphics.drawImage(DataLoader.fontImages[imageSet][glyph], startX + pos * gameVars[28], y + DataLoader.glyphOffsets[imageSet][(glyph << 1) + 1], glyphAnchor);
            ++pos;
        }
    }

    private void updateCamera() {
        this.currentSegment = -1;
        // Camera target: points 375 and 750 ahead and the player's point counted twice, averaged.
        this.startWalk(this.distance, 375, false);
        int nearX = this.posX;
        int nearY = this.posY;
        this.startWalk(this.distance, 750, false);
        int farX = this.posX;
        int farY = this.posY;
        this.startWalk(this.distance, 0, true);
        this.cameraX = nearX + farX + (this.posX << 1) >> 2;
        // The camera sits 1500 units above that average.
        this.cameraY = (nearY + farY + (this.posY << 1) >> 2) - 2000;
        this.cameraY += 500;
        this.posY += 17;
    }

    private void loadLevel(int level) {
        this.header = DataLoader.loadBytes(DataLoader.loadIntTable(83)[level]);
        // A big-endian duration sits at byte 0 (times 50) and the vertex count at byte 2.
        this.finishDistance = this.readShort(0) * 50;
        this.loadLevelData(level);
        byte vertexCount = this.header[2];
        // 11 walk cache ints per vertex.
        this.colors = new int[vertexCount * 11];
        int vertex = 0;
        while (vertex < vertexCount) {
            // Large start values keep both walkPath cache checks from matching before the first
            // walk fills them.
            this.colors[vertex * 11 + 0] = 16777215;
            this.colors[vertex * 11 + 3] = 16777215;
            ++vertex;
        }
        this.segmentOffset = -1;
        this.lastPathIndex = -1;
        this.bonusTable = new byte[vertexCount];
        this.counts = new byte[vertexCount];
        this.paletteData = new byte[vertexCount * 32];
        this.distance = 0;
        // Places the camera at the track start.
        this.updateCamera();
    }

    /**
     * Returns the bytes after "separator:" up to the next '/', or a copy of the whole range
     * when no such value is found.
     */
    private byte[] extractValue(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        // Values need "X:" before them, so ranges of five bytes or less are returned whole.
        if (length > 5) {
            int valueLength = 0;
            int pos = 1;
            while (pos < length) {
                // Copies from after "separator:" up to '/' or the end. With separator 'M',
                // "E:12/M:34" gives "34"; a later match overwrites an earlier one.
                if (data[offset + pos - 1] == this.separator && data[offset + pos] == 58) {
                    int end = pos + 1;
                    while (end < length && data[offset + end] != 47) {
                        result[end - pos - 1] = data[offset + end];
                        valueLength = end - pos;
                        ++end;
                    }
                }
                ++pos;
            }
            if (valueLength != length && valueLength != 0) {
                byte[] value = new byte[valueLength];
                int index = 0;
                while (index < valueLength) {
                    value[index] = result[index];
                    ++index;
                }
                return value;
            }
        }
        int index = 0;
        while (index < length) {
            result[index] = data[offset + index];
            ++index;
        }
        return result;
    }

    private int readShort(int offset) {
        return (this.header[offset] & 0xFF) << 8 | this.header[offset + 1] & 0xFF;
    }

    private void loadEntity(int offset, int start, int x, int y) {
        if (this.segmentOffset == offset) {
            return;
        }
        this.segmentOffset = offset;
        this.mode = this.header[offset] & 0xFF;
        this.segmentFlags = this.header[offset + 1] & 0xFF;
        // The top two flag bits give scale 1 to 4.
        this.segmentScale = (this.segmentFlags >> 6 & 3) + 1;
        this.readPos = offset + 2;
        // Flag 0x20 reads the length from a byte; otherwise it comes from the definition times
        // scale.
        if ((this.segmentFlags & 0x20) == 0) {
            if (this.mode >= 3) {
                this.segmentLength = (this.segmentDefs[this.segmentDefOffsets[this.mode - 3] + 2] & 0xFF) * 50 * this.segmentScale;
            } else {
                this.segmentLength = 0;
            }
        } else {
            this.segmentLength = (this.header[this.readPos++] & 0xFF) * 50;
        }
        this.segmentStart = start;
        // Without flag 1 the start distance is read; with it the segment follows the previous one.
        if ((this.segmentFlags & 1) == 0) {
            this.segmentStart = this.readShort(this.readPos) * 50;
            this.readPos += 2;
        }
        this.segmentEnd = this.segmentStart + this.segmentLength;
        this.startX = x;
        this.startY = y;
        // Without flag 2 the start point is read; with it the previous end point is used.
        if ((this.segmentFlags & 2) == 0) {
            int readX = this.readShort(this.readPos);
            this.readPos += 2;
            this.startX = readX * 10;
            int readY = this.readShort(this.readPos);
            this.readPos += 2;
            this.startY = readY * 10;
        }
        this.endX = this.startX;
        this.endY = this.startY;
        if (this.mode >= 3) {
            int def = this.segmentDefOffsets[this.mode - 3];
            byte defFlags = this.segmentDefs[def];
            // Flag 4 mirrors the x extent.
            int direction = (this.segmentFlags & 4) == 0 ? 1 : -1;
            def += 3;
            int sizeX;
            // Bits 4 and 5 of the definition give 0, 1 or 2 bytes for the x size, bits 6 and 7 the
            // same for y.
            if ((sizeX = (defFlags & 0x30) >> 4) == 2) {
                this.endX += direction * (short)((this.segmentDefs[def] & 0xFF) << 8 | this.segmentDefs[def + 1] & 0xFF) * 10 * this.segmentScale;
            } else if (sizeX == 1) {
                this.endX += direction * this.segmentDefs[def] * 10 * this.segmentScale;
            }
            int defY = def + sizeX;
            int sizeY;
            if ((sizeY = (defFlags & 0xC0) >> 6) == 2) {
                this.endY += (short)((this.segmentDefs[defY] & 0xFF) << 8 | this.segmentDefs[defY + 1] & 0xFF) * 10 * this.segmentScale;
            } else if (sizeY == 1) {
                this.endY += this.segmentDefs[defY] * 10 * this.segmentScale;
            }
        }
        // deltas are one byte (7-bit signed) or, with the low bit set, two bytes (15-bit signed)
        if ((this.segmentFlags & 8) != 0) {
            byte head;
            int delta;
            if (((head = this.header[this.readPos++]) & 1) == 1) {
                if (((delta = (head & 0xFE) << 7 | this.header[this.readPos++] & 0xFF) & 0x4000) != 0) {
                    // Sign-extends 15 bits: bytes 0xFF, 0xFF give 0x7FFF with bit 14 set, which
                    // becomes -1.
                    delta = (short)(delta | 0x8000);
                }
            } else {
                // One byte: the arithmetic shift keeps the sign, so -4 gives -2.
                delta = head >> 1;
            }
            this.endX += delta * 10;
        }
        if ((this.segmentFlags & 0x10) != 0) {
            byte head;
            int delta;
            if (((head = this.header[this.readPos++]) & 1) == 1) {
                if (((delta = (head & 0xFE) << 7 | this.header[this.readPos++] & 0xFF) & 0x4000) != 0) {
                    delta = (short)(delta | 0x8000);
                }
            } else {
                delta = head >> 1;
            }
            this.endY += delta * 10;
        }
        if (this.mode == 2) {
            // Mode 2 carries an angle byte times 5 and a signed ground height.
            this.angle = this.header[this.readPos++] * 5;
            this.itemLimit = (short)this.readShort(this.readPos) * 10;
            this.readPos += 2;
        }
        // Bytes used by this segment record, for stepping to the next.
        this.entitySize = this.readPos - offset;
    }

    private int recordSize(int pos) {
        int s = 4;
        switch (header[pos]) {
            case 0:
            case 1:
            case 4:
                // Event types 0, 1 and 4 carry a length byte at +4 and that many name bytes; 2 and
                // 3 one byte; 5 a 2-byte jump target.
                s += (1 + (header[pos + 4] & 0xFF));
                break;
            case 2:
            case 3:
                s++;
                break;
            case 5:
                s += 2;
                break;
        }
        return s;
    }

    /**
     * Walks from startWalkingDistance to the target point limitDistance + targetOffset,
     * sets posX, posY and currentSegment, and returns the distance walked at that point.
     * Each vertex has 11 ints in colors: 0 is a cached end distance, 1 is the distance walked
     * there, 2 is the vertex to continue on, and 3 to 10 are a resume point for the segment scan.
     */
    private int walkPath(int startVertexNo, int targetVertexNo, int startWalkingDistance, int limitDistance, int targetOffset, int walked, boolean trackProgress, boolean draw) {
        for (;;) {
            boolean goAgain;
            do {
                goAgain = false;
                // A cached end distance between start and limit reuses it, following the vertex
                // chain to where it led.
                if (limitDistance >= colors[targetVertexNo * 11 + 0] && startWalkingDistance <= colors[targetVertexNo * 11 + 0]) {
                    if (colors[targetVertexNo * 11 + 2] == targetVertexNo) {
                        startWalkingDistance = colors[targetVertexNo * 11 + 0];
                        walked = colors[targetVertexNo * 11 + 1];
                    } else {
                        targetVertexNo = colors[targetVertexNo * 11 + 2];
                        goAgain = true;
                    }
                }
            } while (goAgain);

            for (int i = 0; i < 4; i++) {
                // Each vertex has four 2-byte offsets at header 4 + vertex * 8.
                sectionBounds[i] = readShort(4 + (targetVertexNo * 4 + i) * 2);
            }

            int segmentPos, blockPos, eventPos, prevSegmentPos, prevSegmentEnd, prevEndX, prevEndY;
            // Resumes from the saved scan point when the walk starts at or after it.
            if (startWalkingDistance >= colors[targetVertexNo * 11 + 3]) {
                segmentPos = colors[targetVertexNo * 11 + 4];
                blockPos = colors[targetVertexNo * 11 + 5];
                eventPos = colors[targetVertexNo * 11 + 6];
                prevSegmentPos = colors[targetVertexNo * 11 + 7];
                prevSegmentEnd = colors[targetVertexNo * 11 + 8];
                prevEndX = colors[targetVertexNo * 11 + 9];
                prevEndY = colors[targetVertexNo * 11 + 10];
            } else {
                segmentPos = sectionBounds[0];
                blockPos = sectionBounds[1];
                eventPos = sectionBounds[2];
                prevSegmentPos = -1;
                prevSegmentEnd = 0;
                prevEndX = 0;
                prevEndY = 0;
            }

            boolean scanning = true;
            // Skip segments that end before the start. After each loadEntity call, prevEndX and
            // prevEndY are kept as the previous segment's end point.
            while (segmentPos < sectionBounds[1] && scanning) {
                loadEntity(segmentPos, prevSegmentEnd, prevEndX, prevEndY);
                if (segmentEnd >= startWalkingDistance) {
                    scanning = false;
                }
                if (scanning) {
                    prevSegmentPos = segmentPos;
                    prevSegmentEnd = segmentEnd;
                    prevEndX = endX;
                    prevEndY = endY;
                    segmentPos += entitySize;
                }

                // Saves a resume point while still 4500 behind the limit, so later walks skip the
                // scanned segments.
                if (prevSegmentEnd < limitDistance - 4500) {
                    colors[targetVertexNo * 11 + 3] = startWalkingDistance;
                    colors[targetVertexNo * 11 + 4] = segmentPos;
                    colors[targetVertexNo * 11 + 5] = blockPos;
                    colors[targetVertexNo * 11 + 6] = eventPos;
                    colors[targetVertexNo * 11 + 7] = prevSegmentPos;
                    colors[targetVertexNo * 11 + 8] = prevSegmentEnd;
                    colors[targetVertexNo * 11 + 9] = prevEndX;
                    colors[targetVertexNo * 11 + 10] = prevEndY;
                }
            }

            // Blocks are 5-byte records; those ending before the start are skipped.
            while (blockPos < sectionBounds[2] && (readShort(blockPos + 1) + readShort(blockPos + 3)) * 50 < startWalkingDistance) {
                blockPos += 5;
            }

            while (eventPos < sectionBounds[3] && (readShort(eventPos + 1) + (header[eventPos + 3] & 0xFF)) * 50 < startWalkingDistance) {
                eventPos += recordSize(eventPos);
            }
            boolean isNextSegmentReached, isNextBlockReached, isNextEventReached;
            int savedStart = startWalkingDistance;
            int savedSegmentPos = segmentPos;
            int savedBlockPos = blockPos;
            int savedEventPos = eventPos;
            int savedPrevSegmentPos = prevSegmentPos;
            int savedPrevSegmentEnd = prevSegmentEnd;
            int savedPrevEndX = prevEndX;
            int savedPrevEndY = prevEndY;
            do {
                isNextSegmentReached = false;
                isNextBlockReached = false;
                isNextEventReached = false;
                // With no segments left, twice the finish length keeps the segment from being
                // picked as nearest.
                if (segmentPos >= sectionBounds[1]) {
                    segmentEnd = finishDistance << 1;
                } else {
                    loadEntity(segmentPos, prevSegmentEnd, prevEndX, prevEndY);
                }

                int nextBlockDistance = blockPos < sectionBounds[2] ? readShort(blockPos + 1) * 50 : finishDistance << 1;
                int eventStart = eventPos < sectionBounds[3] ? readShort(eventPos + 1) * 50 : finishDistance << 1;

                int eventEnd = eventPos < sectionBounds[3] ? eventStart + (header[eventPos + 3] & 0xFF) * 50 : finishDistance << 1;
                // The event covering the target point becomes activeEventIndex.
                if (eventPos < sectionBounds[3] && eventStart <= limitDistance + targetOffset && eventEnd >= limitDistance + targetOffset) {
                    activeEventIndex = eventPos;
                    boolean isNewFork = false;
                    if (header[eventPos] == 4 && lastPathIndex != eventPos) {
                        isNewFork = true;
                    }

                    // A new fork is ignored while distance is still inside a previous fork
                    // that has more than one branch. Bit i of the first name byte marks vertex i
                    // as a branch.
                    if (isNewFork && lastPathIndex != -1) {
                        if (this.distance <= (readShort(lastPathIndex + 1) + (header[lastPathIndex + 3] & 0xFF)) * 50) {
                            byte[] names = extractValue(header, lastPathIndex + 4 + 1, header[lastPathIndex + 4] & 0xFF);
                            int branchCount = 0;
                            for (int i = 0; i < 8; i++) {
                                if ((names[0] & (1 << i)) != 0) {
                                    branchCount++;
                                }
                            }
                            if (branchCount > 1) {
                                isNewFork = false;
                            }
                        }
                    }

                    if (isNewFork) {
                        byte[] names = extractValue(header, eventPos + 4 + 1, header[eventPos + 4] & 0xFF);
                        lastPathIndex = eventPos;
                        balanceMode = false;
                        rhythmMode = false;
                        int branchCount = 0;
                        for (int i = 0; i < 8; i++) {
                            if ((names[0] & (1 << i)) != 0) {
                                branchCount++;
                            }
                        }
                        // A fork with several branches lists them in bonusTable and, for each
                        // other branch, finds its record starting at the same point to load its
                        // key list and start a rhythm (type 0) or balance section.
                        if (branchCount > 1) {
                            for (int i = 0; i < bonusTable.length; i++) {
                                bonusTable[i] = -1;
                            }

                            int n = 0;
                            for (int i = 0; i < 8; i++) {
                                if ((names[0] & (1 << i)) != 0) {
                                    bonusTable[n] = (byte) i;
                                    if (i != targetVertexNo) {
                                        boolean found = false;
                                        int j = readShort(4 + (i * 4 + 2) * 2);
                                        do {
                                            int recordStart = readShort(j + 1) * 50;
                                            int size = recordSize(j);
                                            if (recordStart == eventStart) {
                                                found = true;
                                                byte[] branchNames = extractValue(header, j + 4 + 1, header[j + 4] & 0xFF);
                                                counts[n] = (byte) branchNames.length;
                                                for (int k = 0; k < counts[n]; k++) {
                                                    paletteData[k] = branchNames[k];
                                                }
                                                if (header[j] == 0) {
                                                    startLevel();
                                                } else {
                                                    startBonus();
                                                }
                                            }
                                            j += size;
                                        } while (!found);
                                    } else {
                                        counts[n] = 0;
                                    }
                                    n++;
                                }
                            }
                        }
                    }
                }

                // Moves to whichever comes first: a block, an event end or a segment end.
                if (nextBlockDistance <= segmentEnd && nextBlockDistance <= eventEnd) {
                    isNextBlockReached = true;
                } else if (eventEnd < segmentEnd && eventEnd < nextBlockDistance) {
                    isNextEventReached = true;
                } else if (segmentEnd < eventEnd && segmentEnd < nextBlockDistance || segmentPos < sectionBounds[1] && mode == 1) {
                    isNextSegmentReached = true;
                } else if (eventPos >= sectionBounds[3]) {
                    isNextSegmentReached = true;
                } else {
                    isNextEventReached = true;
                }
                if (isNextEventReached) {
                    walked += eventEnd - startWalkingDistance;
                    startWalkingDistance = eventEnd;
                    if (header[eventPos] == 4) {
                        int availableSpace;
                        if ((availableSpace = limitDistance + targetOffset - eventEnd) >= 0) {
                            final int MOVE_DISTANCE = 1125;
                            final int DISTANCE_SPACE = 750;
                            byte[] names = extractValue(header, eventPos + 4 + 1, header[eventPos + 4] & 0xFF);
                            // names[1] low nibble minus 1 is the branch taken; 0 stays on the
                            // current vertex.
                            int chosenVertex = (names[1] & 0x0F) != 0 ? ((names[1] & 0x0F) - 1) : targetVertexNo;

                            blocked = false;
                            // Walks the chosen branch without drawing to learn how far it reaches.
                            int chosenWalked = walkPath(startVertexNo, chosenVertex, startWalkingDistance + 1, limitDistance, targetOffset, walked + 1, trackProgress, false);
                            int walkingLength = chosenWalked - walked;
                            // A branch reaching at least 1125 further is walked again to fill the
                            // draw cache.
                            if (draw && walkingLength >= MOVE_DISTANCE) {
                                walkPath(startVertexNo, chosenVertex, startWalkingDistance + 1, limitDistance, targetOffset, walked + 1, false, true);
                            }
                            if ((eventEnd >= limitDistance || targetOffset != 0) && walkingLength < MOVE_DISTANCE) {
                                // Average the camera target over the branches of this fork
                                int branches = 1;
                                int x = posX,
                                 y = posY,
                                 chosenX = posX,
                                 chosenY = posY,
                                 chosenSegment = currentSegment;
                                if (!blocked) {
                                    for (int i = 0; i < 8; i++) {
                                        if ((names[0] & (1 << i)) != 0 && i != chosenVertex) {
                                            if (eventEnd > limitDistance) {
                                                walkPath(i, i, startWalkingDistance + 1, limitDistance, targetOffset, walked + 1, false, false);
                                            } else {
                                                walkPath(i, i, startWalkingDistance + 1, startWalkingDistance, chosenWalked - walked, walked + 1, false, false);
                                            }
                                            branches++;
                                            x += posX;
                                            y += posY;
                                            if (i == chosenVertex) {
                                                chosenX = posX;
                                                chosenY = posY;
                                                chosenSegment = currentSegment;
                                            }
                                        }
                                    }
                                }
                                currentSegment = chosenSegment;

                                if (branches > 1 && availableSpace > 0) {
                                    int cx = x / branches;
                                    int cy = y / branches;
                                    if (walkingLength > DISTANCE_SPACE) {
                                        int rate = walkingLength - DISTANCE_SPACE;
                                        // Between 750 and 1125 the point blends from the branches'
                                        // average to the chosen one: at 937 it is about half way.
                                        posX = (((chosenX >> 4) * rate + (cx >> 4) * (MOVE_DISTANCE - walkingLength)) / (MOVE_DISTANCE - DISTANCE_SPACE)) << 4;
                                        posY = (((chosenY >> 4) * rate + (cy >> 4) * (MOVE_DISTANCE - walkingLength)) / (MOVE_DISTANCE - DISTANCE_SPACE)) << 4;
                                    } else {
                                        posX = cx;
                                        posY = cy;
                                    }
                                    loadEntity(segmentPos, prevSegmentEnd, prevEndX, prevEndY);
                                } else {
                                    posX = chosenX;
                                    posY = chosenY;
                                }
                            }
                            return chosenWalked;
                        }
                    } else if (header[eventPos] == 5) {
                        // Type 5 jumps: the walk restarts from vertex 0 at the stored distance,
                        // and the player moves there too when tracking progress.
                        if (eventStart <= limitDistance && eventEnd > limitDistance) {
                            int jumpDistance = readShort(eventPos + 4) * 50;
                            if (trackProgress) {
                                this.distance = jumpDistance;
                                lastPathIndex = -1;
                            }
                            return walkPath(0, 0, 0, jumpDistance, 0, 0, false, draw);
                        }
                    }
                    eventPos += recordSize(eventPos);
                }

                if (segmentPos < sectionBounds[1] && isNextSegmentReached) {
                    boolean ok = true;
                    if (mode == 1) {
                        // Mode 1 segments hold the walk: the limit, and with tracking the
                        // distance, grow by the segment length.
                        if (segmentEnd > limitDistance) {
                            limitDistance += segmentLength;
                            if (trackProgress) {
                                this.distance += segmentLength;
                            }
                        }
                        startWalkingDistance = segmentEnd;
                    } else {
                        int walkedBefore = walked;
                        int startBefore = startWalkingDistance;
                        walked += segmentEnd - startWalkingDistance;
                        startWalkingDistance = segmentEnd;

                        int targetPoint = limitDistance + targetOffset;

                        // The target must fall inside the segment; modes below 3 exclude its start
                        // and, except mode 2, its end.
                        if (segmentStart > targetPoint) {
                            ok = false;
                        } else if (segmentStart == targetPoint && (mode < 3)) {
                            ok = false;
                        } else if (segmentEnd < targetPoint) {
                            ok = false;
                        } else if (segmentEnd == targetPoint && (mode < 3) && (mode != 2)) {
                            ok = false;
                        }

                        if (ok) {
                            int intoSegment = targetPoint - segmentStart;
                            if (mode >= 3) {
                                // Interpolate by the fraction of the segment covered. With x from
                                // 0 to 400, a length of 1000 and 250 covered, posX is 100.
                                posX = startX + (endX - startX) * intoSegment / segmentLength;
                                posY = startY + (endY - startY) * intoSegment / segmentLength;
                            } else if (mode == 2) {
                                posX = prevEndX;
                                posY = prevEndY;
                            } else {

                                // Plain segments take their position on the line from the previous
                                // end to the next start.
                                int nextStartX = endX;
                                int nextStartY = endY;
                                boolean hasPrevious = false, hasNext = false;
                                if (prevSegmentPos != -1) {
                                    hasPrevious = true;
                                }
                                if (segmentPos + entitySize < sectionBounds[1]) {
                                    int nextPos = segmentPos + entitySize;

                                    // Works out the next record's start point by skipping its
                                    // optional length and start fields.
                                    int entityFlags = header[nextPos + 1];
                                    if ((entityFlags & 2) == 0) {
                                        nextPos += 2;
                                        if ((entityFlags & 0x20) != 0) {
                                            nextPos++;
                                        }
                                        if ((entityFlags & 1) == 0) {
                                            nextPos += 2;
                                        }

                                        nextStartX = readShort(nextPos) * 10;
                                        nextStartY = readShort(nextPos + 2) * 10;
                                    }
                                    hasNext = true;
                                }

                                if (hasPrevious && hasNext) {
                                    posX = prevEndX + (nextStartX - prevEndX) * intoSegment / segmentLength;
                                    posY = prevEndY + (nextStartY - prevEndY) * intoSegment / segmentLength;
                                } else if (hasNext) {
                                    posX = nextStartX;
                                    posY = nextStartY;
                                } else if (hasPrevious) {
                                    posX = prevEndX;
                                    posY = prevEndY;
                                }

                            }
                            currentSegment = segmentPos;

                            if (draw) {
                                // Drawing stores this result in every vertex's cache and this
                                // vertex's resume point.
                                for (int i = 0; i < header[2]; i++) {
                                    colors[i * 11] = limitDistance;
                                    colors[i * 11 + 1] = walkedBefore + limitDistance - startBefore;
                                    colors[i * 11 + 2] = targetVertexNo;
                                }

                                colors[targetVertexNo * 11 + 3] = savedStart;
                                colors[targetVertexNo * 11 + 4] = savedSegmentPos;
                                colors[targetVertexNo * 11 + 5] = savedBlockPos;
                                colors[targetVertexNo * 11 + 6] = savedEventPos;
                                colors[targetVertexNo * 11 + 7] = savedPrevSegmentPos;
                                colors[targetVertexNo * 11 + 8] = savedPrevSegmentEnd;
                                colors[targetVertexNo * 11 + 9] = savedPrevEndX;
                                colors[targetVertexNo * 11 + 10] = savedPrevEndY;
                            } else if (colors[targetVertexNo * 11] > limitDistance) {
                                colors[targetVertexNo * 11] = limitDistance;
                                colors[targetVertexNo * 11 + 1] = walkedBefore + limitDistance - startBefore;
                                colors[targetVertexNo * 11 + 2] = targetVertexNo;
                            }
                            // Distance walked up to the target point.
                            return walked + limitDistance + targetOffset - startWalkingDistance;
                        } else if (mode >= 3) {
                            // An animation segment passed by ends at its end point.
                            posX = endX;
                            posY = endY;
                            currentSegment = segmentPos;
                            if (draw) {
                                colors[targetVertexNo * 11 + 3] = savedStart;
                                colors[targetVertexNo * 11 + 4] = savedSegmentPos;
                                colors[targetVertexNo * 11 + 5] = savedBlockPos;
                                colors[targetVertexNo * 11 + 6] = savedEventPos;
                                colors[targetVertexNo * 11 + 7] = savedPrevSegmentPos;
                                colors[targetVertexNo * 11 + 8] = savedPrevSegmentEnd;
                                colors[targetVertexNo * 11 + 9] = savedPrevEndX;
                                colors[targetVertexNo * 11 + 10] = savedPrevEndY;
                            }
                        }
                    }

                    prevSegmentPos = segmentPos;
                    prevSegmentEnd = segmentEnd;

                    prevEndX = endX;
                    prevEndY = endY;
                    segmentPos += entitySize;
                }

                if (blockPos < sectionBounds[2] && isNextBlockReached) {
                    if (nextBlockDistance <= limitDistance + targetOffset) {
                        // Flag 2 records block the way; reaching one ahead restarts the walk at 2
                        // short of it.
                        if ((header[blockPos] & 2) != 0) {
                            if (nextBlockDistance + readShort(blockPos + 3) * 50 >= startWalkingDistance) {
                                blocked = true;
                            }
                            if (nextBlockDistance >= limitDistance) {
                                return walkPath(0, 0, 0, nextBlockDistance - 2, 0, 0, false, false);
                            }
                        }
                        // Flag 1 records pick full detail.
                        detailed = (header[blockPos] & 1) == 1;
                    }
                    blockPos += 5;
                }
            } while (segmentPos < sectionBounds[1] || eventPos < sectionBounds[3]);

            return walked + limitDistance + targetOffset - startWalkingDistance;
        }
    }

    private void startWalk(int limitDistance, int targetOffset, boolean draw) {
        // Resets currentSegment so a walk that places nothing leaves -1.
        currentSegment = -1;

        // Blocks passed on the walk may clear detailed again.
        detailed = true;
        // Tracks progress only when drawing, so only the camera walk moves distance on jumps.
        walkPath(0, 0, 0, limitDistance, targetOffset, 0, draw, draw);
    }

    private synchronized void loadLevelData(int level) {
        frameTick = 0;
        loadProgress = 10;
        final int LAYER_COUNT = 5;
        final int SCENERY_SETS = 12;
        // There are five scenery lists per level, one per layer. An entry of -1 means none, and that
        // layerObjects slot stays null.
        int[] sceneryTable = DataLoader.loadIntTable(82);
        for (elapsed = 0; elapsed < LAYER_COUNT; elapsed++) {
            layerObjects[elapsed] = null;
        }

        for (elapsed = 0; elapsed < LAYER_COUNT; elapsed++) {
            if (sceneryTable[level * LAYER_COUNT + elapsed] != -1) {
                layerObjects[elapsed] = DataLoader.loadBytes(sceneryTable[level * LAYER_COUNT + elapsed]);
            }
        }

        spriteData = DataLoader.loadBytes(180);

        loadProgress = 15;

        int[] table = DataLoader.loadIntTable(178);

        // Ten image tables fill sets 2 to 11; set + 5 is the lower detail copy of the same layer.
        for (elapsed = 0; elapsed < 10; elapsed++) {
            if (table[elapsed] != -1) {
                int[] imageTable = DataLoader.loadIntTable(table[elapsed]);
                boolean[] useImages = new boolean[imageTable.length];
                // spriteData starts with 2-byte offsets indexed by header[3]. The record there
                // names a slot and a table. For the matching slot, each nonzero 2-byte offset
                // points to a list of 3-byte entries, counted at +2, that name images to mark as
                // used.
                int sceneOffset = (spriteData[header[3] << 1] & 0xFF) << 8 | (spriteData[(header[3] << 1) + 1] & 0xFF);
                int specialLayer = spriteData[sceneOffset + 0];

                int slot = elapsed % LAYER_COUNT;

                // The special layer marks the images its patterns use.
                if (slot == specialLayer) {
                    int x = spriteData[sceneOffset + 1];
                    int[] imageTable2 = DataLoader.loadIntTable(table[x]);

                    for (x = 0; x < imageTable2.length; x++) {
                        int patternOffset = spriteData[sceneOffset + 2 + (x << 1)] & 0xFF;
                        patternOffset = (patternOffset << 8) | (spriteData[sceneOffset + 3 + (x << 1)] & 0xFF);
                        if (patternOffset != 0) {
                            for (int i = 0; i < spriteData[patternOffset + 2]; i++) {
                                useImages[spriteData[patternOffset + i * 3 + 3]] = true;
                            }
                        }
                    }
                }

                // Marks images objects use, with two caps for sloped strips.
                if (layerObjects[slot] != null && flagTable[slot + 1] == 1) {
                    // indexData starts with a 2-byte offset per slot. The byte at that offset is
                    // a count, and the frame offsets follow it, hence the + 1.
                    int tableStart = (((indexData[slot << 1] & 0xFF) << 8) | (indexData[(slot << 1) + 1] & 0xFF)) + 1;
                    for (index = 0; index < layerObjects[slot].length;) {
                        int objType = layerObjects[slot][index] & 0x7F;
                        int defOffset = ((indexData[tableStart + (objType << 1)] & 0xFF) << 8) | (indexData[tableStart + (objType << 1) + 1] & 0xFF);

                        int flags = indexData[defOffset + 0];
                        useImages[objType] = true;

                        if ((flags & 4) != 0) {
                            useImages[objType + 1] = true;
                            useImages[objType + 2] = true;
                        }

                        // Records are 5 bytes, plus 2 or 4 size bytes for sized objects: a sized
                        // one with bit 7 is 5 + 4 = 9.
                        index += 5 + (flags & 1) * (2 + ((layerObjects[slot][index] & 0x80) >> 6));
                    }
                }
                for (limit = 0; limit < imageTable.length; limit++) {
                    int dataLength;
                    if (imageTable[limit] != -1 && useImages[limit]) {
                        // Images already built are kept.
                        if (getCachedImageSize(elapsed + 2, limit, 0) == 0) {
                            byte[] imageData = DataLoader.loadBytes(imageTable[limit]);
                            dataLength = ((imageData[0] & 0xFF) << 8) | imageData[1] & 0xFF;
                            if (dataLength != 0) {
                                decodeImage(imageData, 2);
                                buildRotatedImage(SCENERY_SETS, imageTable.length, elapsed + 2, limit);
                                releaseImageData();
                                loadProgress = 15 + ((elapsed % LAYER_COUNT) * 60 + limit * 60 / (imageTable.length >> 1)) / LAYER_COUNT;
                            }
                        }
                    }
                }
            }
        }

        // Types with flag 2 get a slope-turned copy of their image.
        for (elapsed = 0; elapsed < LAYER_COUNT; elapsed++) {
            int dataTable = (((indexData[elapsed << 1] & 0xFF) << 8) | (indexData[(elapsed << 1) + 1] & 0xFF));

            int typeCount = indexData[dataTable] & 0xFF;

            for (index = dataTable + 1, limit = 0; limit < typeCount; limit++) {
                int defOffset = ((indexData[index] & 0xFF) << 8) | (indexData[index + 1] & 0xFF);
                int flags = indexData[defOffset];
                if ((flags & 2) != 0) {
                    setupRotation(SCENERY_SETS, typeCount, elapsed + 2, limit, indexData[defOffset + 4] * 5, indexData[defOffset + 1], indexData[defOffset + 2], indexData[defOffset + 3]);
                    releaseImageData();
                }
                index += 2;
            }
        }

        loadProgress = 95;
    }

  /// Draws the sky, the ground and the five scenery layers inside the given clip rectangle.
  private void drawLayers(final Graphics g, final int left, final int top, final int right, final int bottom) {
    g.setClip(left, top, right - left, bottom - top);
    final byte scene = this.header[3];
    final int sceneOffset = (spriteData[scene << 1] & 0xff) << 8 | spriteData[(scene << 1) + 1] & 0xff;
    final byte specialLayer = spriteData[sceneOffset];
    int horizon;
    // The horizon moves with the camera height through scales[1]; sky fills above it and ground
    // below.
    if ((horizon = 104 - (scales[1] == 0 ? 0 : (cameraY << 8) / (8727 * scales[1] >> 8))) - frameTick > 0) {
      g.setColor((skyColors[scene * 6] & 0xff) << 16 | (skyColors[scene * 6 + 1] & 0xff) << 8 | skyColors[scene * 6 + 2] & 0xff);
      g.fillRect(0, 0, 176, horizon - frameTick);
    }
    if (horizon < 208) {
      g.setColor((skyColors[scene * 6 + 3] & 0xff) << 16 | (skyColors[scene * 6 + 4] & 0xff) << 8 | skyColors[scene * 6 + 5] & 0xff);
      g.fillRect(0, horizon, 176, 208 - horizon);
    }
    // paintOverlay runs before every layer, including layer 3. Layer 3 draws the animation
    // instead of scenery.
    for (int layer = 0; layer < 5; layer++) {
      paintOverlay(g, layer);
      switch (layer) {
        case 3:
          if (currentSegment != -1 && active && mode != 0 && mode != 1) {
            // progress is this loop's share of the segmentStart..segmentEnd span, scaled so that 65536 is one
            // full pass. With segmentStart 0, segmentEnd 100 and distance 50, one loop gives 32768; with two
            // loops, 65536 wraps to 0 below. segmentEnd must differ from segmentStart.
            int progress = (distance - segmentStart << 8) * segmentScale / (segmentEnd - segmentStart) << 8;
            if (segmentScale != 1) {
              progress &= 0xffff;
            }
            updatePhysics(mode, progress, (segmentFlags & 4) != 0);
            drawSprites(g);
            g.setClip(0, 0, 176, 208);
          }
          break;
        default:
          {
            // Layers with no objects and no pattern role, or switched off, are skipped.
            if (layerObjects[layer] == null && layer != specialLayer || flagTable[layer + 1] != 1) {
              break;
            }
            int imageSet = layer + 2;
            int scale = 8727;
            if (layer != 0 && !detailed) {
              imageSet += 5;
              // Half size, as drawSprites draws the rider: the scale is 2560 * depth / focal.
              scale = 17455;
            }
            // Each layer's own scale makes it move at its own rate with the camera.
            final int scaleX = scale * scales[(layer + 1 << 1) + 0] >> 8;
            final int scaleY = scale * scales[(layer + 1 << 1) + 1] >> 8;
            final int offsetX = (cameraX << 8) / scaleX;
            final int offsetY = (cameraY << 8) / scaleY;
            // World rectangle visible on this layer, used to skip objects off-screen.
            final int viewLeft = cameraX - (176 * scaleX >> 8);
            final int viewTop = cameraY - (208 * scaleY >> 8);
            final int viewRight = cameraX + (176 * scaleX >> 8);
            final int viewBottom = cameraY + (208 * scaleY >> 8);
            if (layer == specialLayer) {
              // repeating patterns placed over the objects of another layer
              final byte sourceLayer = spriteData[sceneOffset + 1];
              final int tableStart = ((indexData[sourceLayer << 1] & 0xff) << 8 | indexData[(sourceLayer << 1) + 1] & 0xff) + 1;
              final int length = layerObjects[sourceLayer].length;
              byte objFlags;
              for (int pos = 0; pos < length; pos += 5 + (objFlags & 1) * (2 + ((layerObjects[sourceLayer][pos] & 0x80) >> 6))) {
                final int objType = layerObjects[sourceLayer][pos] & 0x7f;
                final int defOffset = (indexData[tableStart + (objType << 1)] & 0xff) << 8 | indexData[tableStart + (objType << 1) + 1] & 0xff;
                objFlags = indexData[defOffset];
                int patternOffset;
                int worldX;
                int worldY;
                if ((patternOffset = (spriteData[sceneOffset + 2 + (objType << 1)] & 0xff) << 8 | spriteData[sceneOffset + 3 + (objType << 1)] & 0xff)
                    != 0 && (objFlags & 1) != 0 && (worldX = ((layerObjects[sourceLayer][pos + 1] & 0xff) << 8
                    | layerObjects[sourceLayer][pos + 2] & 0xff) * 10) < viewRight && (worldY = ((layerObjects[sourceLayer][pos + 3] & 0xff)
                    << 8 | layerObjects[sourceLayer][pos + 4] & 0xff) * 10) < viewBottom) {
                  int sizeBytes;
                  int worldRight;
                  if ((sizeBytes = ((layerObjects[sourceLayer][pos] & 0x80) >> 7) + 1) == 1) {
                    worldRight = worldX + (layerObjects[sourceLayer][pos + 5] & 0xff) * 10;
                  } else {
                    worldRight = worldX + ((layerObjects[sourceLayer][pos + 5] & 0xff) << 8 | layerObjects[sourceLayer][pos + 6] & 0xff) * 10;
                  }
                  if (worldRight > viewLeft) {
                    int worldBottom;
                    if (sizeBytes == 1) {
                      worldBottom = worldY + (layerObjects[sourceLayer][pos + 6] & 0xff) * 10;
                    } else {
                      worldBottom = worldY
                          + ((layerObjects[sourceLayer][pos + 7] & 0xff) << 8 | layerObjects[sourceLayer][pos + 8] & 0xff) * 10;
                    }
                    if (worldBottom > viewTop) {
                      int screenLeft = 88 + (worldX << 8) / scaleX - offsetX;
                      final int screenTop = 104 + (worldY << 8) / scaleY - offsetY;
                      int screenRight = 88 + (worldRight << 8) / scaleX - offsetX;
                      final int screenBottom = 104 + (worldBottom << 8) / scaleY - offsetY;
                      // Pattern step in pixels.
                      final int step = ((spriteData[patternOffset] & 0xff) << 8 | spriteData[patternOffset + 1] & 0xff) * 176 >> 8;
                      int slope = 0;
                      int angle;
                      if ((objFlags & 2) != 0 && (angle = indexData[defOffset + 4] * 5) % 90 != 0 && angle > -90
                          && angle < 90) {
                        // A sloped source object raises its pattern along the slope.
                        slope = (fixedSin(angle) << 10) / fixedCos(angle);
                      }
                      int flatLength = 0;
                      if (slope != 0 && (flatLength = screenRight - screenLeft + (screenBottom - screenTop << 10) / slope) < 0) {
                        flatLength = 0;
                      }
                      final int startX = screenLeft;
                      // Skips whole steps that lie off-screen before drawing.
                      for (; screenLeft < -(88 + step); screenLeft += step) {}
                      for (; screenRight > 264 + step; screenRight -= step) {}
                      for (; screenLeft < screenRight; screenLeft += step) {
                        for (int k = 0; k < spriteData[patternOffset + 2]; k++) {
                          final byte part = spriteData[patternOffset + k * 3 + 3];
                          int width;
                          int partX;
                          if ((width = getCachedImageSize(imageSet, part, 0)) != 0 && (partX = screenLeft
                              + ((spriteData[patternOffset + k * 3 + 4] & 0xff) * step >> 8)) < screenRight) {
                            int partY = screenTop;
                            // Parts past the flat start rise with the slope.
                            if (partX - startX > flatLength) {
                              partY -= (partX - startX - flatLength) * slope >> 10;
                            }
                            drawCachedImage(g, partX - (width >> 1),
                                partY + (spriteData[patternOffset + k * 3 + 5] * step >> 8)
                                - (getCachedImageSize(imageSet, part, 1) >> 1), imageSet, part, 20);
                          }
                        }
                      }
                    }
                  }
                }
              }
              if (layerObjects[layer] == null) {
                break;
              }
            }
            final int tableStart = ((indexData[layer << 1] & 0xff) << 8 | indexData[(layer << 1) + 1] & 0xff) + 1;
            final int length = layerObjects[layer].length;
            byte objFlags;
            for (int pos = 0; pos < length; pos += 5 + (objFlags & 1) * (2 + ((layerObjects[layer][pos] & 0x80) >> 6))) {
              final int objType = layerObjects[layer][pos] & 0x7f;
              final int defOffset = (indexData[tableStart + (objType << 1)] & 0xff) << 8 | indexData[tableStart + (objType << 1) + 1] & 0xff;
              objFlags = indexData[defOffset];
              int worldX;
              int worldY;
              if ((worldX = ((layerObjects[layer][pos + 1] & 0xff) << 8 | layerObjects[layer][pos + 2] & 0xff) * 10) < viewRight
                  && (worldY = ((layerObjects[layer][pos + 3] & 0xff) << 8 | layerObjects[layer][pos + 4] & 0xff) * 10) < viewBottom) {
                if ((objFlags & 1) != 0) {
                  // object with a size: filled, tiled, sloped or rotated area
                  int sizeBytes;
                  int worldRight;
                  if ((sizeBytes = ((layerObjects[layer][pos] & 0x80) >> 7) + 1) == 1) {
                    worldRight = worldX + (layerObjects[layer][pos + 5] & 0xff) * 10;
                  } else {
                    worldRight = worldX + ((layerObjects[layer][pos + 5] & 0xff) << 8 | layerObjects[layer][pos + 6] & 0xff) * 10;
                  }
                  if (worldRight > viewLeft) {
                    int worldBottom;
                    if (sizeBytes == 1) {
                      worldBottom = worldY + (layerObjects[layer][pos + 6] & 0xff) * 10;
                    } else {
                      worldBottom = worldY
                          + ((layerObjects[layer][pos + 7] & 0xff) << 8 | layerObjects[layer][pos + 8] & 0xff) * 10;
                    }
                    if (worldBottom > viewTop) {
                      final int screenLeft = 88 + (worldX << 8) / scaleX - offsetX;
                      final int screenTop = 104 + (worldY << 8) / scaleY - offsetY;
                      final int screenRight = 88 + (worldRight << 8) / scaleX - offsetX;
                      final int screenBottom = 104 + (worldBottom << 8) / scaleY - offsetY;
                      if (screenLeft < right && screenTop < bottom && screenRight > left && screenBottom > top) {
                        if ((objFlags & 2) != 0) {
                          drawTiledRotated(g, screenLeft, screenTop, screenRight, screenBottom, imageSet, objType, indexData[defOffset + 4] * 5,
                              (indexData[defOffset + 1] & 0xff) << 16 | (indexData[defOffset + 2] & 0xff) << 8
                              | indexData[defOffset + 3] & 0xff);
                        } else {
                          int width;
                          if ((width = getCachedImageSize(imageSet, objType, 0)) != 0) {
                            final int height = getCachedImageSize(imageSet, objType, 1);
                            if ((objFlags & 4) != 0) {
                              // sloped strip with optional end caps
                              final int leftCapWidth = getCachedImageSize(imageSet, objType + 1, 0);
                              final int rightCapWidth = getCachedImageSize(imageSet, objType + 2, 0);
                              int run = indexData[defOffset + 4] & 0xff;
                              final byte rise = indexData[defOffset + 5];
                              if (run == 0) {
                                run = 1;
                              }
                              if (leftCapWidth != 0) {
                                drawCachedImage(g, screenLeft, screenTop, imageSet, objType + 1, 20);
                              }
                              // The strip's middle repeats its image, following the slope by rise
                              // over run, between the two caps.
                              g.setClip(screenLeft + leftCapWidth, 0, screenRight - screenLeft - leftCapWidth - rightCapWidth, 208);
                              for (int x = screenLeft + leftCapWidth; x < screenRight - rightCapWidth; x += width) {
                                drawCachedImage(g, x, screenTop + (x - screenLeft) * rise / run, imageSet, objType,
                                    20);
                              }
                              g.setClip(left, top, right - left, bottom - top);
                              if (rightCapWidth != 0) {
                                drawCachedImage(g, screenRight - rightCapWidth, screenTop + (screenRight - rightCapWidth - screenLeft) * rise / run,
                                    imageSet, objType + 2, 20);
                              }
                            } else {
                              // Tiles the image over the area.
                              g.setClip(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                              for (int y = screenTop; y < screenBottom; y += height) {
                                for (int x = screenLeft; x < screenRight; x += width) {
                                  drawCachedImage(g, x, y, imageSet, objType, 20);
                                }
                              }
                              g.setClip(left, top, right - left, bottom - top);
                            }
                          } else {
                            // Without an image the area is filled with the record's colour.
                            g.setColor((indexData[defOffset + 1] & 0xff) << 16
                                | (indexData[defOffset + 2] & 0xff) << 8 | indexData[defOffset + 3] & 0xff);
                            g.fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                          }
                        }
                      }
                    }
                  }
                } else {
                  // single image anchored at its bottom centre
                  int width;
                  if (worldX > viewLeft && worldY > viewTop && (width = getCachedImageSize(imageSet, objType, 0)) != 0) {
                    final int height = getCachedImageSize(imageSet, objType, 1);
                    // Single images sit on their point by their bottom centre.
                    final int drawX = 88 + (worldX << 8) / scaleX - offsetX - (width >> 1);
                    final int drawY = 104 + (worldY << 8) / scaleY - offsetY - height + 1;
                    if (drawX < right && drawY < bottom && drawX + width > left && drawY + height > top) {
                      drawCachedImage(g, drawX, drawY, imageSet, objType, 20);
                    }
                  }
                }
              }
            }
            break;
          }
      }
    }
  }

    private void updatePhysics(int kind, int value, boolean mirror) {
        int step = 0, k = 0, j = 0; {
            if(kind < 3) {
                if(kind == 2) {
                    // Falling stretch: gravity scales with distance moved and points bounce off
                    // the sloped ground.
                    int distDelta = distance - lastDistances[0];
                    int slope = (fixedSin(angle) << 10) / fixedCos(angle);
                    for(step = 0; step < 25; step++) {
                        int groundY = itemLimit / 10 + (motionData[step << 1] * slope >> 18) + 8;
                        pointVelocities[(step << 1) + 1] -= 1280 * distDelta / 50;
                        if(motionData[(step << 1) + 1] < groundY << 8 && pointVelocities[(step << 1) + 1] < 0) {
                            // A bounce keeps 3/4 of the sideways speed, halves and reverses the
                            // upward one, and lifts the point half way back.
                            pointVelocities[step << 1] = pointVelocities[step << 1] * 3 >> 2;
                            pointVelocities[(step << 1) + 1] = -pointVelocities[(step << 1) + 1] >> 1;
                            motionData[(step << 1) + 1] = (groundY << 8) + (motionData[(step << 1) + 1] - (groundY << 8) >> 1);
                            continue;
                        }
                        motionData[step << 1] += pointVelocities[step << 1] * distDelta / 50;
                        motionData[(step << 1) + 1] += pointVelocities[(step << 1) + 1] * distDelta / 50;
                    }

                    for(step = j = 0; step < 25; step++) {
                        // Root points take two bytes of boneLengths and linked points one, the same
                        // layout as the keyframe pass.
                        if((k = skeletonLinks[step << 1]) != -1) {
                            int restLength = boneLengths[j] & 0xff;
                            int diffX0 = motionData[step << 1] - motionData[k << 1] >> 8;
                            int diffY0 = motionData[(step << 1) + 1] - motionData[(k << 1) + 1] >> 8;
                            int lengthSquared;
                            if((lengthSquared = diffX0 * diffX0 + diffY0 * diffY0) > restLength * restLength) {
                                // integer square root by Newton iteration
                                int length = lengthSquared;
                                if(lengthSquared > 0) {
                                    int previous;
                                    do {
                                        previous = length;
                                    } while((length = length + lengthSquared / previous >> 1) < previous && length > 0);
                                }
                                // Pulls a point back to its rest length from its parent and shares
                                // their velocities.
                                motionData[step << 1] = motionData[k << 1] + (diffX0 * restLength << 8) / length;
                                motionData[(step << 1) + 1] = motionData[(k << 1) + 1] + (diffY0 * restLength << 8) / length;
                                pointVelocities[step << 1] = pointVelocities[step << 1] + pointVelocities[k << 1] >> 1;
                                pointVelocities[(step << 1) + 1] = pointVelocities[(step << 1) + 1] + pointVelocities[(k << 1) + 1] >> 1;
                                pointVelocities[k << 1] = pointVelocities[step << 1];
                                pointVelocities[(k << 1) + 1] = pointVelocities[(step << 1) + 1];
                            }
                            j++;
                        } else {
                            j += 2;
                        }
                    }
                }
            } else {
                int base = segmentDefOffsets[kind - 3];
                // Wrap modes: 0 loops, 1 plays forward then back, 2 holds at the ends.
                switch(segmentDefs[base] & 0xf) {
                    case 0:
                        for(; value < 0; value += 65536) { }
                        for(; value >= 65536; value -= 65536) { }
                        break;

                    case 1:
                        if(value < 0) {
                            value = 0;
                        } else
                        if(value >= 65536) {
                            value = 65535;
                        }
                        if((value <<= 1) >= 65536) {
                            // Forward then back: 40000 doubles to 80000 and mirrors to 131071 -
                            // 80000 = 51071.
                            value = 131071 - value;
                        }
                        break;

                    case 2:
                        if(value < 0) {
                            value = 0;
                        } else {
                            if(value >= 65536) {
                                value = 65535;
                            }
                        }
                        break;
                }

                // Keyframe records are 16 bytes, after a header of 3 bytes plus the size bytes.
                int headerSize = 3 + ((segmentDefs[base] & 0x30) >> 4) + ((segmentDefs[base] & 0xc0) >> 6);
                int segCount = segmentDefs[base + 1] & 0xff;
                if((segmentDefs[base] & 0xf) == 0) {
                    segCount++;
                }
                int current = base + headerSize;
                int seg;
                // Finds the last keyframe at or before value.
                for(seg = 1; seg < segCount - 1; seg++) {
                    int segBase = base + headerSize + seg * 16;
                    if(value >= ((segmentDefs[segBase + 2] & 0xff) << 8) + (segmentDefs[segBase + 3] & 0xff)) {
                        current = segBase;
                    } else {
                        seg = segCount << 1;
                    }
                }

                int startTime = ((segmentDefs[current + 2] & 0xff) << 8) + (segmentDefs[current + 3] & 0xff);
                int next;
                if((segmentDefs[base] & 0xf) == 0 && seg == segCount - 1) {
                    // looping animation wraps from the last keyframe back to the first
                    next = base + headerSize;
                    // Looping animations blend from the last keyframe to the first.
                    step = (value - startTime << 8) / (65535 - startTime);
                } else {
                    next = current + 16;
                    int endTime = ((segmentDefs[next + 2] & 0xff) << 8) + (segmentDefs[next + 3] & 0xff);
                    step = (value - startTime << 8) / (endTime - startTime);
                }
                // Each keyframe names a pose; poses are 36 bytes.
                int srcBase = (((segmentDefs[current] & 0xff) << 8) + (segmentDefs[current + 1] & 0xff)) * 36;
                int dstBase = (((segmentDefs[next] & 0xff) << 8) + (segmentDefs[next + 1] & 0xff)) * 36;
                current += 4;
                int segIdx = 0;
                int bit = 0;
                int limb = 0;
                for(int i = 0; i < 25; i++) {
                    int parent = skeletonLinks[i << 1];
                    // Points without a reflection get a bone from their parent; roots start at the
                    // origin.
                    if((k = skeletonLinks[(i << 1) + 1]) == -1) {
                        int boneLength;
                        if(parent != -1) {
                            boneLength = boneLengths[segIdx] & 0xff;
                            motionData[i << 1] = motionData[parent << 1];
                            motionData[(i << 1) + 1] = motionData[(parent << 1) + 1];
                            segIdx++;
                        } else {
                            boneLength = (boneLengths[segIdx] & 0xff) << 8 | boneLengths[segIdx + 1] & 0xff;
                            motionData[i << 1] = 0;
                            motionData[(i << 1) + 1] = 0;
                            segIdx += 2;
                        }
                        // Angles map 256 steps onto 360 degrees.
                        int sa = (poses[srcBase + limb] & 0xff) * 360 >> 8;
                        int da = (poses[dstBase + limb] & 0xff) * 360 >> 8;
                        // Caches the bit width once as floor(log2 boneLength), e.g. boneLength = 40 gives 5 bits.
                        // Later calls reuse it.
                        if(lengthBits[i] == 0) {
                            int q0 = boneLength;
                            lengthBits[i] = 0;
                            for(; q0 > 1; q0 >>= 1) {
                                lengthBits[i]++;
                            }
                        }
                        int bitsLeft = lengthBits[i];
                        int v0 = 0;
                        int v1 = 0;
                        // read bitsLeft bits from the packed length scale streams
                        do {
                            int available = 8 - (bit & 7);
                            if(bitsLeft >= available) {
                                v0 |= (poses[srcBase + 23 + (bit >> 3)] & (1 << available) - 1) << bitsLeft - available;
                                v1 |= (poses[dstBase + 23 + (bit >> 3)] & (1 << available) - 1) << bitsLeft - available;
                                bit += available;
                                bitsLeft -= available;
                            } else {
                                v0 |= poses[srcBase + 23 + (bit >> 3)] >> available - bitsLeft & (1 << bitsLeft) - 1;
                                v1 |= poses[dstBase + 23 + (bit >> 3)] >> available - bitsLeft & (1 << bitsLeft) - 1;
                                bit += bitsLeft;
                                bitsLeft = 0;
                            }
                        } while(bitsLeft != 0);
                        int startScale = (v0 << 8) / ((1 << lengthBits[i]) - 1);
                        int endScale = (v1 << 8) / ((1 << lengthBits[i]) - 1);
                        int m, mode;
                        // A nibble per limb selects the blend: 1 or 6 ease in, 2 or 7 ease out, 3
                        // hold start, 4 jump to end, bit 3 the long turn.
                        mode = segmentDefs[current + (limb >> 1)] >> ((limb + 1 & 1) << 2) & 0xf;
                        m = step;
                        limb++;
                        switch(mode & 7) {
                            case 1:
                            case 6:
                                m = m * m >> 8;
                                break;

                            case 2:
                            case 7:
                                m = 256 - ((256 - m) * (256 - m) >> 8);
                                break;

                            case 3:
                                m = 0;
                                break;

                            case 4:
                                m = 256;
                                break;
                        }
                        if((mode & 7) <= 4) {
                            int diff = da - sa;
                            // Without the 8 bit the turn takes the short way, within ±180; with it,
                            // the long way.
                            if((mode & 8) == 0) {
                                for(; diff < -180; diff += 360) { }
                                for(; diff > 180; diff -= 360) { }
                            } else {
                                for(; diff < 0 && diff > -180 || diff < -360; diff += 360) { }
                                for(; diff > 0 && diff < 180 || diff > 360; diff -= 360) { }
                            }
                            int angle0 = sa + (diff * m >> 8);
                            int amp0 = boneLength * (startScale + ((endScale - startScale) * m >> 8)) >> 8;
                            motionData[i << 1] += fixedSin(angle0) * amp0 >> 2;
                            motionData[(i << 1) + 1] += fixedCos(angle0) * amp0 >> 2;
                        } else {
                            // Modes 5 to 7 blend the end points in a line instead of turning the
                            // angle.
                            int sx = fixedSin(sa) * startScale * boneLength >> 10;
                            int sy = fixedCos(sa) * startScale * boneLength >> 10;
                            int dx = fixedSin(da) * endScale * boneLength >> 10;
                            int dy = fixedCos(da) * endScale * boneLength >> 10;
                            motionData[i << 1] += sx + ((dx - sx >> 8) * m);
                            motionData[(i << 1) + 1] += sy + ((dy - sy >> 8) * m);
                        }
                    } else {
                        // Reflects point k through the parent. A length byte is still consumed to
                        // keep boneLengths aligned.
                        motionData[i << 1] = (motionData[parent << 1] << 1) - motionData[k << 1];
                        motionData[(i << 1) + 1] = (motionData[(parent << 1) + 1] << 1) - motionData[(k << 1) + 1];
                        segIdx++;
                    }
                }

                if(mirror) {
                    for(int i = 0; i < 25; i++) {
                        // Mirroring flips every x.
                        motionData[i << 1] = -motionData[i << 1];
                    }

                }
                int dt;
                // New velocities come only when the distance changed, which also avoids dividing
                // by zero.
                if((dt = distance - lastDistances[0]) != 0) {
                    lastDistances[1] = lastDistances[0];
                    for(int i = 0; i < 50; i++) {
                        history[50 + i] = history[i];
                        history[i] = motionData[i];
                        pointVelocities[i] = (history[i] - history[50 + i]) * 50 / dt;
                    }

                }
            }
        }
        // Stored on every path, including modes with no motion.
        lastDistances[0] = distance;
    }

    private void drawSprites(Graphics g) {
        int set = detailed ? 0 : 1;
        int focal = detailed ? 176 : 88;
        int depth = 600;
        int recordPos = 60;
        // 26 part records from offset 60.
        for(int i = 0; i < 26; i++) {

            int id = riderParts[recordPos++];
            int flags = riderParts[recordPos++];
            int diffX = motionData[riderParts[recordPos + 1] << 1] - motionData[riderParts[recordPos] << 1] >> 8;
            int diffY = motionData[(riderParts[recordPos + 1] << 1) + 1] - motionData[(riderParts[recordPos] << 1) + 1] >> 8;
            int length;
            int root = length = diffX * diffX + diffY * diffY;
            // integer square root by Newton iteration
            if(length > 0) {
                int previous;
                do {
                    previous = root;
                } while((root = root + length / previous >> 1) < previous && root > 0);
            }
            length = root;

            // fixed-point angle of the segment, 5760 units per turn
            int rotation;
            {
                int x = diffX;
                int y = -diffY;
                if(x != 0 || y != 0) {
                    for(; x < 2048 && y < 2048 && x > -2048 && y > -2048; y <<= 1) {
                        x <<= 1;
                    }

                    for(; x > 4096 || y > 4096 || x < -4096 || y < -4096; y >>= 1) {
                        x >>= 1;
                    }

                    int absX = x <= 0 ? -x : x;
                    int absY = y <= 0 ? -y : y;
                    // The angle is taken in octants from the ratio of the smaller to the larger
                    // side.
                    int offset = absY <= absX ? -1440 : 0;
                    int numerator = (absY > absX ? x : y) << 10;
                    int len;
                    int len0 = len = x * x + y * y;
                    if(len > 0) {
                        int q2;
                        do {
                            q2 = len0;
                        } while((len0 = len0 + len / q2 >> 1) < q2 && len0 > 0);
                    }
                    int z = numerator / len0;
                    if(absY > absX) {
                        if(y > 0) {
                            offset += 2880;
                        } else {
                            z = -z;
                        }
                    } else
                    if(x > 0) {
                        offset += 2880;
                    } else {
                        z = -z;
                    }
                    // polynomial arctangent approximation
                    rotation = offset + (absY > absX ? -1 : 1) * ((z
                            * (1024 + (z * z * (171 + (z * z * (77 + (z * z * 46 >> 20)) >> 20)) >> 20)) >> 4)
                            * 3667 + 131072 >> 18);
                } else {
                    rotation = 0;
                }
            }
            if(rotation < 0) {
                rotation += 5760;
            }
            int px = ((motionData[riderParts[recordPos + 1] << 1] + motionData[riderParts[recordPos] << 1]) * 5 >> 8) + posX - cameraX;
            int py = ((motionData[(riderParts[recordPos + 1] << 1) + 1] + motionData[(riderParts[recordPos] << 1) + 1]) * 5 >> 8) + cameraY - posY;
            // Projects the part's midpoint onto the screen around 88, 104.
            int x0 = 88 + (px * focal + depth * 5) / (depth * 10);
            int y0 = 104 - (py * focal + depth * 5) / (depth * 10);
            // The first 60 bytes of riderParts hold two 16-bit offsets into shapeTables per id, one
            // per detail level. Segment records start at 60.
            int tableOffset = (riderParts[(id << 2) + (set << 1)] & 0xff) << 8 | riderParts[(id << 2) + (set << 1) + 1] & 0xff;
            recordPos += 2;
            int a2;
            if((flags & 1) != 0) {
                int diffX1 = motionData[riderParts[recordPos + 1] << 1] - motionData[riderParts[recordPos] << 1] >> 8;
                int diffY1 = motionData[(riderParts[recordPos + 1] << 1) + 1] - motionData[(riderParts[recordPos] << 1) + 1] >> 8;
                int a2Squared;
                a2 = a2Squared = diffX1 * diffX1 + diffY1 * diffY1;
                if(a2Squared > 0) {
                    int a2Previous;
                    do {
                        a2Previous = a2;
                    } while((a2 = a2 + a2Squared / a2Previous >> 1) < a2Previous && a2 > 0);
                }
                // The second length is signed by which side of the first segment it lies on.
                if(diffX1 * diffY - diffY1 * diffX > 0) {
                    a2 = -a2;
                }
                recordPos += 2;
            } else {
                a2 = 0;
            }
            int a3;
            if((flags & 2) != 0) {
                int diffX2 = motionData[riderParts[recordPos + 1] << 1] - motionData[riderParts[recordPos] << 1] >> 8;
                int diffY2 = motionData[(riderParts[recordPos + 1] << 1) + 1] - motionData[(riderParts[recordPos] << 1) + 1] >> 8;
                int a3Squared;
                a3 = a3Squared = diffX2 * diffX2 + diffY2 * diffY2;
                if(a3Squared > 0) {
                    int a3Previous;
                    do {
                        a3Previous = a3;
                    } while((a3 = a3 + a3Squared / a3Previous >> 1) < a3Previous && a3 > 0);
                }
                recordPos += 2;
            } else {
                a3 = 0;
            }
            // pick the sprite variant whose measurements are closest
            int variant = -1;
            int closestDist = 999999;
            int variantCount = shapeTables[tableOffset];
            for(int j = 0; j < variantCount; j++) {
                int a1_0 = (shapeTables[tableOffset + j * 6 + 3] & 0xff) << 8 | shapeTables[tableOffset + j * 6 + 4] & 0xff;
                int a2_0 = shapeTables[tableOffset + j * 6 + 5];
                int a3_0 = shapeTables[tableOffset + j * 6 + 6] & 0xff;
                int dist;
                // The variant whose lengths are nearest in squares is drawn.
                if((dist = (length - a1_0) * (length - a1_0) + (a3 - a3_0) * (a3 - a3_0) + (a2 - a2_0) * (a2 - a2_0)) < closestDist) {
                    variant = j;
                    closestDist = dist;
                }
            }

            int turnSteps;
            if(variant != -1 && (turnSteps = shapeTables[tableOffset + variant * 6 + 1]) != 0) {
                int rot;
                // Rounds to one of turnSteps rotation steps; a full turn wraps to step 0. E.g. turnSteps 16
                // and 5700 gives 16, so 0.
                if((rot = (rotation * turnSteps + 2880) / 5760) == turnSteps) {
                    rot = 0;
                }
                drawFrame(g, x0, y0, id + set * 15, variant, shapeTables[tableOffset + variant * 6 + 2], shapePoints, rot);
            }
        }

    }

    private void decodeImage(byte data[], int offset) {
        // Data starts with width and height in 2 bytes each, then palette entries minus 1 and the
        // RGB palette.
        imageWidth = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
        imageHeight = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
        int pixelNum = imageWidth * imageHeight;
        paletteSize = (data[offset++] & 0xff) + 1;
        palette = new byte[paletteSize * 3];
        for(int i = 0; i < paletteSize * 3; i++) {
            palette[i] = data[offset++];
        }

        pixelBuffer = new byte[imageWidth * imageHeight];
        if(paletteSize == 2) {
            // two colours: each byte holds a run of ones and a run of zeros
            for(int i = 0; i < pixelNum; ) {
                // Each byte holds a run of 1s in its high nibble and a run of 0s in its low one.
                for(int j = (data[offset] & 0xf0) >> 4; j > 0; j--) {
                    pixelBuffer[i++] = 1;
                }

                for(int k = data[offset] & 0xf; k > 0; k--) {
                    pixelBuffer[i++] = 0;
                }

                offset++;
            }

        } else {
            int bpp;
            if(paletteSize <= 2) {
                bpp = 1;
            } else
            if(paletteSize <= 4) {
                bpp = 2;
            } else
            if(paletteSize <= 16) {
                bpp = 4;
            } else {
                bpp = 8;
            }
            // A 0 mode byte means runs follow; any other value means packed pixels.
            if(data[offset++] == 0) {
                for(int i = 0; i < pixelNum; ) {
                    int color;
                    int count;
                    if(bpp == 8) {
                        color = data[offset++];
                        count = (data[offset++] & 0xff) + 1;
                    } else {
                        // Colour in the top bits, run length minus 1 below: bpp 4 and byte 0x35
                        // give colour 3 for 6 pixels.
                        color = (data[offset] & 0xff) >> 8 - bpp;
                        count = (data[offset++] & (1 << 8 - bpp) - 1) + 1;
                    }
                    for(int k = 0; k < count; k++) {
                        pixelBuffer[i++] = (byte)color;
                    }

                }

            } else {
                int mask = (1 << bpp) - 1;
                for(int i = 0; i < pixelNum; i++) {
                    // Packed pixels fill each byte from its low bits up.
                    pixelBuffer[i] =
                        (byte)(data[offset + ((i * bpp) >> 3)] >> ((i * bpp) & 7) & mask);
                }

            }
        }
    }

    private void releaseImageData() {
        palette = null;
        pixelBuffer = null;
    }

    private void setFrameOffset(int pieceCount, int pieceMax, int frameType, int pieceIdx, int frameCount) {
        if(frameOffsets == null) {
            frameOffsets = new int[pieceCount][];
        }
        if(frameOffsets[frameType] == null) {
            frameOffsets[frameType] = new int[pieceMax << 1];
        }
        // Width per frame, the image being a strip of frameCount frames.
        frameOffsets[frameType][pieceIdx << 1] = imageWidth / frameCount;
        frameOffsets[frameType][(pieceIdx << 1) + 1] = imageHeight;
    }

    private static byte[] encodePng(int width, int height, int bpp, byte pixels[], byte palette[],
            boolean writeTrns) {
        // Bytes per row, rounded up to whole bytes.
        int rowBytes = width * bpp + 7 >> 3;
        // Each row carries a leading filter byte 0.
        int dataLen = rowBytes * height + height;
        // Blocks hold whole rows and stay under the 65535-byte stored block limit.
        int blockSize = 64000 / (rowBytes + 1) * (rowBytes + 1);
        byte png[] = new byte[33 + (12 + palette.length) + (writeTrns ? 13 : 0) + (18 + 5 * ((dataLen + blockSize - 1) / blockSize) + dataLen) + 12];
        System.arraycopy(pngHeader, 0, png, 0, 29);
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bpp;
        int pos = 29;
        // The header CRC covers the type and 13 data bytes, 17 ending at offset 29.
        pos = putInt(png, pos, crc32(png, pos, 17));
        pos = putInt(png, pos, palette.length);
        pos = putInt(png, pos, 0x504c5445);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        // The palette CRC covers its type word and palette bytes.
        pos = putInt(png, pos, crc32(png, pos, palette.length + 4));
        if(writeTrns) {
            System.arraycopy(pngTransChunk, 0, png, pos, 13);
            pos += 13;
        }
        pos = putInt(png, pos, dataLen + 6 + 5 * ((dataLen + blockSize - 1) / blockSize));
        pos = putInt(png, pos, 0x49444154);
        // zlib header, then stored (uncompressed) deflate blocks
        png[pos++] = 120;
        png[pos++] = -38;
        for(int blockStart = 0; blockStart < dataLen; blockStart += blockSize) {
            int blockLength;
            // The last block's header byte is 1, the others 0.
            png[pos++] = (byte)((blockLength = dataLen - blockStart) > blockSize ? 0 : 1);
            if(blockLength > blockSize) {
                blockLength = blockSize;
            }
            png[pos++] = (byte)blockLength;
            png[pos++] = (byte)(blockLength >> 8);
            // Stored blocks carry their length and its one's complement.
            png[pos++] = (byte)~blockLength;
            png[pos++] = (byte)(~blockLength >> 8);
            for(int k = blockStart / (rowBytes + 1); k < (blockStart + blockLength) / (rowBytes + 1); k++) {
                png[pos++] = 0;
                System.arraycopy(pixels, k * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }

        }

        // Adler-32 over the stored data, skipping the block headers
        // The span covers the data bytes and the headers of every block after the first. The
        // first block's header lies before the start.
        int adlerLen = dataLen + 5 * ((dataLen - 1) / blockSize);
        int adlerA = 1;
        int adlerB = 0;
        int blockLeft = blockSize;
        for(int ofs1 = pos - adlerLen; ofs1 < pos; ofs1++) {
            adlerA = (adlerA + (png[ofs1] & 0xff)) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            blockLeft--;
            if(blockLeft == 0) {
                ofs1 += 5;
                blockLeft = blockSize;
            }
        }

        pos = putInt(png, pos, (adlerA | (adlerB << 16)));
        // The data chunk CRC covers its type, zlib header, block headers, data and checksum.
        pos = putInt(png, pos, crc32(png, pos, 15 + dataLen + 5 * ((dataLen - 1) / blockSize)));
        System.arraycopy(pngIend, 0, png, pos, 12);
        return png;
    }

	private static int putInt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >> 16);
		bytes[offset++] = (byte)(value >> 8);
		bytes[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Table-driven CRC-32 over the length bytes ending before end. The 256-entry table is built on
	 * the first call and kept in crcTable.
	 */
	private static int crc32(byte[] data, int end, int length) {
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) == 1) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}
		for (int i = end - length; i < end; i++) {
			crc = crcTable[(crc ^ data[i]) & 255] ^ (crc >>> 8);
		}
		return ~crc;
	}

	private static int fixedSin(int angle) {
		while (angle > 180) {
			angle -= 360;
		}
		while (angle < -180) {
			angle += 360;
		}
		if (angle > 135) {
			return fixedSin(180 - angle);
		}
		if (angle > 45) {
			return fixedCos(angle - 90);
		}
		if (angle < -135) {
			return -fixedSin(angle + 180);
		}
		if (angle < -45) {
			return -fixedCos(angle + 90);
		}

		// Degrees become radians times 1024 (143/8 ≈ 17.87), then a Taylor series: 30 gives 512,
		// half of 1024.
		int x = angle * 143 >> 3;
		int result = x;
		int term = (x * x >> 11) * x / 3 >> 10;
		result -= term;
		term = (term * x >> 12) * x / 5 >> 10;
		return result + term;
	}

	private static int fixedCos(int angle) {
		while (angle > 180) {
			angle -= 360;
		}
		while (angle < -180) {
			angle += 360;
		}
		if (angle > 135) {
			return -fixedCos(180 - angle);
		}
		if (angle > 45) {
			// Angles past 45 fold onto the other function, keeping the series near zero.
			return fixedSin(90 - angle);
		}
		if (angle < -135) {
			return -fixedCos(angle + 180);
		}
		if (angle < -45) {
			return fixedSin(90 + angle);
		}

		int x = angle * 143 >> 3;
		int square = x * x >> 11;
		return 1024 - square + ((square * x / 3 >> 10) * x >> 12);
	}

	private void setSoftkeysActive(boolean value) {
		if (softkeysActive == value) {
			return;
		}
		softkeysActive = value;
	}

	private void initGame2() {
		// Cheat codes match enteredCode, where keyPressed shifts in one digit per key.
		DataLoader.selectBank(1);
		cheatCount = 0;
		cheatCodes = new int[10];
		// Key sequences, one hex digit per keypad key
		cheatCodes[cheatCount++] = 226097;
		cheatCodes[cheatCount++] = 226099;
		cheatCodes[cheatCount++] = 226103;
		cheatCodes[cheatCount++] = 226105;

		cheatCodes[cheatCount++] = 550545;
		cheatCodes[cheatCount++] = 550546;
		cheatCodes[cheatCount++] = 550547;
		cheatCodes[cheatCount++] = 41370216;

		layoutData = DataLoader.readLayout(181);
		clearSoftkeys();
		setSoftkeysActive(true);
	}

	private void clearSoftkeys() {
		setSoftkeysActive(false);
		if (softkeyData == null) {
			// Twelve ints: four unused and two softkey groups of four.
			softkeyData = new int[12];
		} else {
			for (int i = 0; i < softkeyData.length; i++) {
				softkeyData[i] = 0;
			}
		}
	}

	@Override
	public final void commandAction(Command cmd, Displayable d) {}

	private int setPosition(int position, int value) {
		// Opens a menu and then restores its saved choice.
		openMenu(position);
		currentFlags = value;
		return position;
	}

	private void popFrame() {
		if (historyCount > 1) {
			// Drops the current entry and the one before it; openMenu then pushes the earlier one
			// again. History 72, 16, 440 at count 3 drops to 1 and reopens 16.
			historyCount--;
			historyCount--;
			setPosition(keyHistory[historyCount], keyTimes[historyCount]);
		}
	}

	private void executeAt(int index) {
		// Menus with flag 0x1000 do not remember the choice in the history.
		if ((currentEntry[1] & 0x1000) == 0) {
			keyTimes[historyCount - 1] = index;
		}
		handleCommand(currentEntry[4 + index * 4 + 3]);
	}

	private void playSound(int kind, int res, int loops, boolean flag) {
		startPlayer(kind, res, loops, volume);
	}

	private void startPlayer(int kind, int resId, int loops, int volume) {
		// Music plays only with sound on, effects only with effects on, and nothing while hidden
		// or at zero volume.
		if (kind == 0 && !resources.soundOn ||
			kind >= 1 && !resources.effectsOn ||
			!resources.soundOn && !resources.effectsOn ||
			hidden ||
			volume <= 0) {
			return;
		}

		try {
			stopPlayback();
			int index = preparePlayer(resId);
			playerActive[index] = true;
			this.loopsLeft = loops;
			players[index].setLoopCount(loops);
			if (volume < 100) {
				try {
					((VolumeControl)players[index].getControl("VolumeControl"))
						.setLevel(volume);
				} catch (Exception e) {}
			}
			try {
				players[index].setMediaTime(0L);
			} catch (Exception e) {}
			players[index].start();
			// Start counts decide which player is evicted first.
			playerStarts[index]++;
		} catch (Exception e) {}
	}

	public final void stopAllPlayers() {
		loopsLeft = 0;
		for (int i = 0; i < 6; i++) {
			if (players[i] == null) {
				continue;
			}
			try {
				players[i].stop();
			} catch (Exception e) {}
		}
	}

	public final void stopPlayback() {
		stopAllPlayers();
	}

	public final void setSoundVolume(int v) {
		volume = v;
	}

	@Override
	public final void playerUpdate(Player player, String event, Object eventData) {
		int index = -1;
		for (int i = 0; i < 6; i++) {
			if (players[i] == player) {
				index = i;
				break;
			}
		}

		if (index != -1) {
			// Has no effect.
			event.equals("started");
		}

		// Only end, stop, failure and close events release a player.
		if (!event.equals("endOfMedia") &&
			!event.equals("stopped") &&
			!event.equals("deviceUnavailable") &&
			!event.equals("closed")) {
			return;
		}

		if (index != -1 && playerActive[index]) {
			if (event.equals("endOfMedia") && loopsLeft == -1) {
				return;
			}
			// Each end or stop event uses one loop; the slot is released at zero. With loopsLeft
			// -1 (endless), endOfMedia is ignored. stopAllPlayers zeroes the count first, so the
			// following "stopped" event releases at once.
			if (--loopsLeft > 0) {
				return;
			}
			playerActive[index] = false;
			releasePlayer(playerIds[index]);
		}
	}

	private int preparePlayer(int resId) throws IOException {
		int i;
		// Reuses the slot already holding this sound, else the first free one.
		for (i = 0; i < 6; i++) {
			if (playerIds[i] == resId) {
				break;
			}
		}
		if (i == 6) {
			int j;
			for (j = 0; j < 6; ) {
				if (playerIds[j] == 0) {
					break;
				}
				j++;
			}
			if (j != 6) {
				i = j;
			} else {
				i = -1;
			}
		}

		if (players[i] == null) {
			InputStream stream = playerStreams[i];
			if (stream == null) {
				byte[] data = DataLoader.loadBankedSound(resId);
				int type;
				if (data != null) {
					// Banked data gives its kind directly; a type of 6 means a tone sequence.
					type = DataLoader.lastSoundKind() - 3;
				} else {
					// The index of the first extension that loads also selects the mimeTypes
					// entry, and it is kept in playerTypes[i].
					for (type = 0; type < fileExtensions.length; type++) {
						data = DataLoader.readBytes(
							DataLoader.resourceName(resId,
								fileExtensions[type]));
						if (data != null) {
							break;
						}
					}
					if (data == null) {
						throw new IOException();
					}
				}

				stream = new ByteArrayInputStream(data);
				playerTypes[i] = type;
				bufferedBytes += data.length;
			}

			// The stored stream is rewound so the player reads it from the start.
			stream.reset();
			try {
				// Tone sequences go through a tone player; other types stream with their mime
				// type.
				if (playerTypes[i] == 6) {
					ByteArrayOutputStream out =
						new ByteArrayOutputStream();
					int c;
					while ((c = stream.read()) != -1) {
						out.write(c);
					}
					players[i] = Manager.createPlayer("device://tone");
					players[i].realize();
					ToneControl tc =
						(ToneControl)players[i].getControl("ToneControl");
					tc.setSequence(out.toByteArray());
				} else {
					players[i] = Manager.createPlayer(stream,
						mimeTypes[playerTypes[i]]);
				}
			} catch (MediaException e) {
				throw new IOException(e.toString());
			}

			playerStreams[i] = stream;
			players[i].addPlayerListener(this);
		}

		playerIds[i] = (short)resId;
		playerStarts[i] = 0;

		boolean alreadyPrefetched = false;
		int ps = players[i].getState();
		if (ps == Player.PREFETCHED || ps == Player.STARTED) {
			alreadyPrefetched = true;
		}

		if (!alreadyPrefetched) {
			// Evicts the least-started other player while one is prefetched or more than 32768
			// bytes are buffered.
			while (prefetchedCount >= 1 || bufferedBytes > 32768) {
				int victim = -1;
				int fewestStarts = Integer.MAX_VALUE;
				for (int j = 0; j < 6; j++) {
					if (i == j || players[j] == null) {
						continue;
					}
					int js = players[j].getState();
					if (js != Player.PREFETCHED && js != Player.STARTED &&
						bufferedBytes <= 32768) {
						continue;
					}
					if (playerStarts[j] < fewestStarts) {
						victim = j;
						fewestStarts = playerStarts[j];
					}
				}

				if (victim == -1) {
					break;
				}

				Player player = players[victim];
				if (player != null) {
					boolean wasPrefetched = false;
					ps = player.getState();
					if (ps == Player.PREFETCHED || ps == Player.STARTED) {
						wasPrefetched = true;
					}
					player.close();
					// Counts change only if the close took effect.
					if (player.getState() == Player.CLOSED) {
						if (wasPrefetched) {
							ps = player.getState();
							if (ps != Player.PREFETCHED && ps != Player.STARTED) {
								prefetchedCount--;
							}
						}
						players[victim] = null;
						playerStarts[victim] = 0;
					}
				}
			}

			try {
				players[i].prefetch();
				// Counts the prefetch only when it succeeds.
				prefetchedCount++;
			} catch (Exception e) {}
		}

		// Keeps the time spent loading out of the next tick's delta.
		resetTimer();
		return i;
	}

	private void releasePlayer(int resId) {
		int i;
		for (i = 0; i < 6; i++) {
			if (playerIds[i] == resId) {
				break;
			}
		}
		if (i == 6) {
			return;
		}

		try {
			Player player = players[i];
			if (player == null) {
				return;
			}
			boolean wasPrefetched = false;
			int ps = player.getState();
			if (ps == Player.PREFETCHED || ps == Player.STARTED) {
				wasPrefetched = true;
			}
			player.close();
			if (player.getState() != Player.CLOSED) {
				return;
			}
			if (wasPrefetched) {
				ps = player.getState();
				if (ps != Player.PREFETCHED && ps != Player.STARTED) {
					prefetchedCount--;
				}
			}
			players[i] = null;
			playerStarts[i] = 0;
		} catch (Exception e) {}
	}

	public final void releaseAllPlayers() {
		for (int i = 0; i < playerIds.length; i++) {
			if (playerIds[i] != 0) {
				releasePlayer(playerIds[i]);
			}
		}
	}

	public final void startLoop() {
		// Only one loop thread runs; later calls return.
		if (gameThread != null) {
			return;
		}
		gameThread = new Thread(this);
		gameThread.setPriority(Thread.MIN_PRIORITY);
		gameThread.start();
	}

	public final void stopLoop() {
		// Clearing the reference ends run's loop at its next check.
		gameThread = null;
	}

	public final void run() {
		// The loop thread runs frames; any other thread started by startGame loads a stage.
		if (Thread.currentThread() == gameThread) {
			lastTickTime = System.currentTimeMillis();
			while (gameThread == Thread.currentThread()) {
				long now = System.currentTimeMillis();
				long delta = (int)(now - lastTickTime);
				lastTickTime = now;
				elapsedMillis += delta;

				synchronized (this) {
					// Releases are applied once per frame, so a press and release in one frame
					// still counts as held for it.
					keysDown &= keysUp ^ -1L;
					keysUp = 0L;
				}

				if (pendingPause && startLoading()) {
					pendingPause = false;
					continue;
				}

				// Negative or half-second gaps are skipped, so a stall does not jump the race.
				if (delta >= 0L && delta < 500) {
					try {
						long down = keysDown;
						long pressed;
						synchronized (this) {
							pressed = keysPressed;
							keysPressed = 0L;
						}

						if (handlePauseKeys(pressed)) {
							continue;
						}

						if (!hidden) {
							advanceTimer(delta, lastResult,
								down, pressed);
						}
					} catch (Exception e) {
						continue;
					}
				}

				if (!hidden) {
					refresh();
				}
				// About 30 ms between frames on top of the work.
				sleepMillis(30);
			}
			return;
		}

		pendingPause = false;
		try {
			loadStage(pendingStage);
		} catch (IOException e) {}
		// 101 marks loading done for drawProgressBar and the start screens.
		loadProgress = 101;
		pendingStage = 0;
		// Makes the loaded screen live.
		resetScreen();
	}

	private boolean handlePauseKeys(long pressed) {
		// These are the bits of keyCodes[14] and [15], and they act only while softkeysActive is set.
		if ((pressed & 0x4000L) != 0L && softkeysActive) {
			return findSoftkey(0);
		}
		if ((pressed & 0x8000L) != 0L && softkeysActive) {
			return findSoftkey(1);
		}
		return false;
	}

	private static void sleepMillis(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	private void resetTimer() {
		lastTickTime = System.currentTimeMillis();
	}

	public final void setScreen(int result) {
		// Clears softkeys, and the new code starts in phase 0, so the next step handles it once.
		clearSoftkeys();
		previousScreen = lastResult;
		lastResult = result & 0x0fffffff;
		handleEvent(previousScreen, lastResult);
	}

	private void setScreenPart(int part) {
		// Keeps the group and phase bits and swaps the sub-code.
		setScreen(lastResult & ~0xfff | part);
	}

	private final void setScreenFlag(int flag) {
		previousScreen = lastResult;
		// Keeps the group and sub-code and sets the phase nibble.
		lastResult = lastResult & 0x0fffffff | flag;
		handleEvent(previousScreen, lastResult);
	}

	private void resetScreen() {
		// Keys pressed before the change do not act on the live screen.
		clearKeyState();
		setScreenFlag(0x20000000);
	}

	private int keyMask(int keyCode) {
		int mask = 0;
		// Every matching entry adds its bit, so one key can set several.
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (keyCode == keyCodes[i]) {
				mask |= keyCodeBits[i];
			}
		}
		return mask;
	}

	@Override
	public final void keyPressed(int keyCode) {
		int digit = 0;
		switch (keyCode) {
			case '#': digit = 11; break;
			case '*': digit = 10; break;
			case '0': digit = 0; break;
			case '1': digit = 1; break;
			case '2': digit = 2; break;
			case '3': digit = 3; break;
			case '4': digit = 4; break;
			case '5': digit = 5; break;
			case '6': digit = 6; break;
			case '7': digit = 7; break;
			case '8': digit = 8; break;
			case '9': digit = 9; break;
			default:
				// A key that is not a digit restarts the code, which then gains a 0 digit.
				enteredCode = 0;
				break;
		}
		// Each key shifts in a 4-bit digit; 32 bits hold the last eight.
		enteredCode = enteredCode << 4 | digit;

		for (int i = 0; i < cheatCount; i++) {
			if (cheatCodes[i] == enteredCode) {
				// Each code sets its own bit once.
				cheatsFound |= 1 << i;
				enteredCode = 0;
				break;
			}
		}

		int mask = keyMask(keyCode);
		synchronized (this) {
			keysDown |= mask;
			keysPressed |= mask;
			keysUp &= ~mask;
		}
	}

	@Override
	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	@Override
	public final synchronized void keyReleased(int keyCode) {
		// Releases are applied once per frame in run.
		keysUp |= keyMask(keyCode);
	}

	private void clearKeyState() {
		keysUp = 0L;
		keysPressed = 0L;
		keysDown = 0L;
	}

	@Override
	public final void pointerPressed(int x, int y) {}

	@Override
	public final void pointerReleased(int x, int y) {}

	@Override
	public final void pointerDragged(int x, int y) {}

	private void destroy() {
		exitRequested2 = false;
		setSoftkeysActive(false);
		resources.destroyApp(true);
	}

	@Override
	public final void showNotify() {
		hidden = false;
	}

	@Override
	public final void hideNotify() {
		if (hidden) {
			return;
		}
		hidden = true;
		// Stops sound and arms the pause for the next frame.
		stopPlayback();
		pendingPause = true;
	}

	private void startGame(int stage) {
		pendingStage = stage;
		// Loading phase: paintScreen draws the bar until the loader thread makes the screen live.
		loadProgress = 0;
		setScreenFlag(0x10000000);
		Thread t = new Thread(this);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	private String getLocalizedText(int idx) {
		return resources.getText(idx);
	}

	/**
	 * Same CRC-32 as crc32, computed bit by bit, so it never touches crcTable.
	 */
	private static int computeCrc(byte[] data, int end, int length) {
		int crc = -1;
		for (int i = end - length; i < end; i++) {
			int c = (crc ^ data[i]) & 0xFF;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 1) {
					c = 0xEDB88320 ^ (c >>> 1);
				} else {
					c >>>= 1;
				}
			}
			crc = c ^ (crc >>> 8);
		}
		return ~crc;
	}

	private static int putIntAt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >> 16);
		bytes[offset++] = (byte)(value >> 8);
		bytes[offset++] = (byte) value;
		return offset;
	}

	@Override
	public final int getHeight() {
		return 208;
	}

	private void refresh() {
		repaint();
		serviceRepaints();
	}

	@Override
	public final void paint(Graphics g) {
		try {
			paintScreen(g, lastResult);
		} catch (Exception e) {}
	}

	// Builds a palette PNG from pixel rows. With flag 1 the pixel data is already a zlib
	// stream; otherwise the rows are wrapped in stored deflate blocks. Flag 4 makes
	// palette entry 0 transparent.
	public static Image buildPngImage(int w, int h,
		int bitsPerPixel, byte[] pixelData, int dataLen,
		byte[] palette, int alpha, int flags) {
		// Packed row size, rounded up: w 10 with bitsPerPixel 4 gives (40+7)>>3 = 5. Each row
		// later gets a leading filter byte, hence rowBytes + 1 in rawLen.
		int rowBytes = (w * bitsPerPixel + 7) >> 3;
		// With flag 1 the data is already a zlib stream of dataLen bytes.
		int rawLen = (flags & 1) != 0 ? dataLen : (rowBytes + 1) * h;
		// Blocks hold whole rows under the stored block limit.
		int chunkMax = 64000 / (rowBytes + 1) * (rowBytes + 1);
		int paletteEntries = palette.length / 3;
		// Adds a transparency chunk with one alpha byte per palette entry.
		int pngSize = 33 + (12 + palette.length) + (12 + paletteEntries) +
			(18 + 5 * ((rawLen + chunkMax - 1) / chunkMax) + rawLen) + 12;
		byte[] png = new byte[pngSize];
		System.arraycopy(pngData, 0, png, 0, 29);
		png[18] = (byte)(w >> 8);
		png[19] = (byte) w;
		png[22] = (byte)(h >> 8);
		png[23] = (byte) h;
		png[24] = (byte) bitsPerPixel;
		int pos = putIntAt(png, 29, computeCrc(png, 29, 17));
		pos = putIntAt(png, pos, palette.length);
		pos = putIntAt(png, pos, 1347179589);
		System.arraycopy(palette, 0, png, pos, palette.length);
		pos += palette.length;
		pos = putIntAt(png, pos, computeCrc(png, pos, palette.length + 4));
		pos = putIntAt(png, pos, paletteEntries);
		pos = putIntAt(png, pos, 1951551059);
		// Flag 4 gives entry 0 alpha 0; the rest take alpha.
		if ((flags & 4) != 0) {
			png[pos++] = 0;
		} else {
			png[pos++] = (byte) alpha;
		}
		for (int i = 1; i < paletteEntries; i++) {
			png[pos++] = (byte) alpha;
		}
		pos = putIntAt(png, pos, computeCrc(png, pos, paletteEntries + 4));
		if ((flags & 1) != 0) {
			pos = putIntAt(png, pos, dataLen);
			pos = putIntAt(png, pos, 1229209940);
			System.arraycopy(pixelData, 0, png, pos, dataLen);
			pos += dataLen;
			// CRC over the type word and the given stream.
			pos = putIntAt(png, pos, computeCrc(png, pos, rawLen + 4));
		} else {
			pos = putIntAt(png, pos,
				rawLen + 6 + 5 * ((rawLen + chunkMax - 1) / chunkMax));
			pos = putIntAt(png, pos, 1229209940);
			// Same stored block layout as encodePng.
			png[pos++] = 120;
			png[pos++] = -38;
			for (int i = 0; i < rawLen; i += chunkMax) {
				int chunkLen = rawLen - i;
				if (chunkLen > chunkMax) {
					chunkLen = chunkMax;
				}
				int endFlag = chunkLen + i == rawLen ? 1 : 0;
				png[pos++] = (byte) endFlag;
				png[pos++] = (byte) chunkLen;
				png[pos++] = (byte)(chunkLen >> 8);
				png[pos++] = (byte)~chunkLen;
				png[pos++] = (byte)(~chunkLen >> 8);
				int firstRow = i / (rowBytes + 1);
				int endRow = (i + chunkLen) / (rowBytes + 1);
				for (int row = firstRow; row < endRow; row++) {
					png[pos++] = 0;
					System.arraycopy(pixelData, row * rowBytes, png, pos, rowBytes);
					pos += rowBytes;
				}
			}
			// Adler-32 over the stored data, skipping the block headers
			int total = rawLen + 5 * ((rawLen - 1) / chunkMax);
			int adlerA = 1;
			int adlerB = 0;
			int blockLeft = chunkMax;
			for (int i = pos - total; i < pos; i++) {
				adlerA = (adlerA + (png[i] & 255)) % 65521;
				adlerB = (adlerB + adlerA) % 65521;
				if (--blockLeft == 0) {
					i += 5;
					blockLeft = chunkMax;
				}
			}
			pos = putIntAt(png, pos, (adlerB << 16) + adlerA);
			pos = putIntAt(png, pos, computeCrc(png, pos,
				15 + rawLen + 5 * ((rawLen - 1) / chunkMax)));
		}
		System.arraycopy(pngData, 29, png, pos, 12);
		return Image.createImage(png, 0, png.length);
	}

    static {
        // Fixed sizes: 58 game numbers, 37 icons, six-character time and score buffers.
        gameVars = new int[58];
        icons = new Image[37];
        charset = new char[6];
        scoreDigits = new char[6];
        // PNG signature and an IHDR for an indexed-colour image (colour type 3), then IEND.
        pngData = new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0,
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };
        pngHeader = new byte[29];
        pngIend = new byte[12];
        System.arraycopy(pngData, 0, pngHeader, 0, 29);
        System.arraycopy(pngData, 29, pngIend, 0, 12);
        // A one-entry tRNS chunk that makes palette entry 0 transparent.
        pngTransChunk = new byte[] {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        fileExtensions = new String[] {".mid", ".wav", ".amr", ".mp3", ".aac", ".3gp", ".jts"};
        mimeTypes = new String[] {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/aac", "audio/3gpp",
            "audio/x-tone-seq"};
    }

    public GameCanvas(DataLoader resources) throws IOException {
        this.resources = resources;
        placeTexts = new int[6];
        softkeyLabels = new String[2];
        softkeyTextIds = new int[2];
        cellData = new int[72];
        // Bit i of a key mask belongs to keyCodes[i]: the keypad and the arrows for up, left,
        // down, right and select, and the right (bit 14) and left (bit 15) softkeys.
        keyCodes = new int[] {0, KEY_NUM2, KEY_NUM4, KEY_NUM8, 0, KEY_NUM5, 0, 0, 0, KEY_NUM6, 0, 0, 0, 0, -7, -6,
            -3, -4, -1, -2, -5};
        // Language codes used for strings and url.dat entries.
        levelFiles = new String[] {"en", "de", "fr", "es", "it"};
        keyHistory = new int[32];
        keyTimes = new int[32];
        players = new Player[6];
        playerStreams = new InputStream[6];
        playerTypes = new int[6];
        playerIds = new short[6];
        playerStarts = new short[6];
        playerActive = new boolean[6];
        // Twelve rows: 0 to 10 for menu text, 11 for trick messages.
        textLines = new String[12][];
        sectionBounds = new int[4];
        layerObjects = new byte[5][];
        motionData = new int[50];
        pointVelocities = new int[50];
        history = new int[100];
        lastDistances = new int[2];
        lengthBits = new byte[25];
        // Image sets 0 to 11 hold scenery, 12 to 41 the rider's 30 shapes.
        tiles = new Image[42][];
        frames = new Image[42][][];
        baseY = -1;
        activeSoftkey = -1;
        currentTrack = -1;
        currentLevel = -1;
        // Both font height slots start from the current font.
        gameVars[11] = DataLoader.fontHeights[fontIndex];
        gameVars[12] = DataLoader.fontHeights[fontIndex];
        // Screen 4096 in phase 0 makes the first loop step load stage -1.
        setScreen(4096);
    }

    /**
     * Opens the menu block at layoutData[offset]. A menu asked for on a screen that draws none
     * opens through baseY once the menu screen is up; after a change that menuActive marks, the
     * game is saved first, under the loading bar.
     */
    private int openMenu(int offset) {
        final int subCode = lastResult & 0xfff;
        // A menu opened from a start screen begins the history afresh.
        if ((lastResult & 0xf000) == 4096) {
            historyCount = 0;
        }
        if (menuActive && (lastResult & 0xf000) != 4096) {
            // The pending menu opens after the save, through baseY.
            menuActive = false;
            baseY = offset;
            startGame(3);
            return offset;
        }
        switch (lastResult & 0xf000) {
            case 4096:
                if (subCode == 1 || subCode == 5) {
                    break;
                }
                // Start screens other than 1 and 5 keep the menu pending.
                baseY = offset;
                return offset;

            case 12288:
                if (subCode == 2) {
                    break;
                }
                baseY = offset;
                return offset;

            default:
                break;
        }
        baseY = -1;
        // Texts and rank names are fetched once per language.
        if (cachedTexts == null) {
            cachedTexts = new String[100];
            for (int i = 0; i < 100; i++) {
                cachedTexts[i] = getLocalizedText(400 + i);
            }
            rankNames = new String[6];
            for (int i = 0; i < 6; i++) {
                rankNames[i] = getLocalizedText(370 + i);
            }
        }
        screenCode = offset;
        currentEntry = expandLayout(offset);
        // The block's default choice, unless the history already holds one.
        currentFlags = currentEntry[3];
        // A menu the history holds already is returned to, with its choice kept.
        for (int i = 0; i < historyCount; i++) {
            if (keyHistory[i] == offset) {
                currentFlags = keyTimes[i];
                historyCount = i;
            }
        }
        keyHistory[historyCount] = offset;
        keyTimes[historyCount++] = currentFlags;
        loaded = true;
        gameVars[4] = 0;
        // Softkeys come from the two entries after the items.
        clearSoftkeys();
        final int softkeys = 4 + currentEntry[2] * 4;
        setSoftkey(currentEntry[softkeys], currentEntry[softkeys + 1], currentEntry[softkeys + 2], currentEntry[softkeys + 3]);
        setSoftkey(currentEntry[softkeys + 4], currentEntry[softkeys + 5], currentEntry[softkeys + 6], currentEntry[softkeys + 7]);
        setSoftkeysActive(true);
        return offset;
    }

    /** Runs on every screen change; the next frame draws the new screen. */
    private void handleEvent(int previousScreen, int lastResult) {
        pendingTime = 0;
    }

    /** Loads what the screen flow asks for; startGame runs it on its own thread. */
    private void loadStage(int stage) throws IOException {
        loadingScreen = true;
        // Saving leaves the race as it is, so a replay after it still draws the rider.
        active = active && stage == 3;
        // finally clears loadingScreen even when loading fails.
        try {
            switch (stage) {
                case -1:
                    initGame2();
                    loadState();
                    resources.loadStrings(levelFiles[currentLevel == -1 ? 0 : currentLevel]);
                    logoImage = DataLoader.loadImage(38);
                    for (int i = 18; i < 37; i++) {
                        icons[i] = DataLoader.loadImage(i);
                    }
                    break;

                case 4:
                    loadImages();
                    break;

                case -2:
                    endImage = DataLoader.loadImage(39);
                    break;

                case 2:
                    initGame();
                    clearTicker();
                    active = true;
                    break;

                case 3:
                    saveState();
                    break;

                default:
                    break;
            }
        } finally {
            loadingScreen = false;
        }
    }

    /** One softkey: group kind - 1 of softkeyData holds its text, kind, x and action. */
    private void setSoftkey(int text, int kind, int x, int action) {
        if (kind == 0) {
            return;
        }
        // Group kind - 1 starts at 4 + group * 4 in softkeyData.
        final int group = kind - 1;
        softkeyData[4 + group * 4] = text;
        softkeyData[5 + group * 4] = kind;
        softkeyData[6 + group * 4] = x;
        softkeyData[7 + group * 4] = action;
        if (softkeyTextIds[group] != text) {
            softkeyTextIds[group] = text;
            softkeyLabels[group] = getLocalizedText(text);
        }
    }

    /** Url.dat messages that were not set are hidden, and so is the bonus entry until it is won. */
    private boolean isKeyAllowed(int text) {
        if (text == -4000 || text == -4001) {
            // url.dat items show only when their message was set.
            return messages != null && messages[text == -4000 ? 0 : 1] != null;
        }
        // Item 317 needs the bonus unlocked.
        return text != 317 || bonusReady;
    }

    /** The second page of the grid can be chosen once every cell of the first is below grade 3. */
    private boolean isSelectable(int text) {
        if (text == 318) {
            for (int cell = 0; cell < 12; cell++) {
                if (cellData[2 + cell * 3] >= 3) {
                    return false;
                }
            }
        }
        return isKeyAllowed(text);
    }

    private void drawSplash(Graphics g, Image image, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, 176, 208);
        if (image != null) {
            // Centres the image on the screen.
            g.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawProgressBar(Graphics g, int colour, int background) {
        // Start screens keep their splash behind the bar.
        if ((lastResult & 0xf000) != 4096) {
            g.setColor(background);
            g.fillRect(0, 0, 176, 208);
        }
        g.setColor(0);
        g.fillRect(37, 179, 102, 8);
        g.setColor(colour);
        // The bar is 100 pixels at most; 101 still draws full.
        g.fillRect(38, 180, Math.min(loadProgress, 100), 6);
    }

    /** Width (0) or height (1) of a cached image, 0 when it is not built. */
    private int getCachedImageSize(int set, int index, int which) {
        // Missing sets or indexes give 0, which callers treat as no image.
        if (frameOffsets == null || frameOffsets[set] == null || (index << 1) >= frameOffsets[set].length) {
            return 0;
        }
        return frameOffsets[set][(index << 1) + which];
    }

    private void drawCachedImage(Graphics g, int x, int y, int set, int index, int anchor) {
        g.drawImage(tiles[set][index], x, y, anchor);
    }

    /** Turns the image that decodeImage left in the buffers into an Image, palette entry 0 clear. */
    private Image decodedImage() {
        // Entry 0 becomes transparent, the others opaque.
        return buildPngImage(imageWidth, imageHeight, 8, pixelBuffer, 0, palette, 255, 4);
    }

    private void buildRotatedImage(int sets, int count, int set, int index) {
        if (tiles[set] == null) {
            tiles[set] = new Image[count];
        }
        tiles[set][index] = decodedImage();
        // The sets count passed sizes frameOffsets on first use.
        setFrameOffset(sets + 30, count, set, index, 1);
    }

    /** An object drawn on a slope gets its image turned by the slope's angle. */
    private void setupRotation(int sets, int count, int set, int index, int angle, int red, int green, int blue) {
        if (tiles[set] != null && tiles[set][index] != null) {
            if (frames[set] == null) {
                frames[set] = new Image[count][];
            }
            // The image turns by the negative angle so it follows the slope.
            frames[set][index] = new Image[] {rotateImage(tiles[set][index], -angle)};
        }
    }

    /** Fills a slope of the given angle inside the box and lines its edge with the turned image. */
    private void drawTiledRotated(Graphics g, int left, int top, int right, int bottom, int set, int type, int angle, int colour) {
        int rise = 0;
        if (angle % 90 != 0) {
            // Rise follows the angle's tangent, clamped to the box height.
            rise = Math.min(bottom - top, Math.abs((right - left) * fixedSin(angle) / fixedCos(angle)));
        }
        final int leftY = angle > 0 ? top + rise : top;
        final int rightY = angle > 0 ? top : top + rise;
        g.setColor(colour);
        // Fills the slope triangle, then the box below it.
        g.fillTriangle(left, leftY, right, rightY, angle > 0 ? right : left, top + rise);
        g.fillRect(left, top + rise, right - left, bottom - top - rise);
        if (frames[set] != null && frames[set][type] != null) {
            Image edge = frames[set][type][0];
            // Lines the slope edge with the turned image, one copy per image width.
            for (int x = left; x < right; x += edge.getWidth()) {
                g.drawImage(edge, x, leftY + (rightY - leftY) * (x - left) / (right - left), Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    /** The rider's shape part, turned into each of its rotation steps. */
    private void buildShapeImage(int shapes, int parts, int shape, int part, int steps, int[][][] points) {
        if (frames[12 + shape] == null) {
            frames[12 + shape] = new Image[parts][];
        }
        final Image image = decodedImage();
        frames[12 + shape][part] = new Image[steps];
        for (int step = 0; step < steps; step++) {
            // Step k turns by k * 360 / steps degrees.
            frames[12 + shape][part][step] = rotateImage(image, step * 360 / steps);
        }
        setFrameOffset(12 + shapes, parts, 12 + shape, part, 1);
    }

    /** Draws step rot of a shape part centred on x, y, moved by that step's point offset. */
    private void drawFrame(Graphics g, int x, int y, int shape, int part, int steps, int[][][] points, int rot) {
        // Steps past the built count are not drawn.
        if (frames[12 + shape] != null && frames[12 + shape][part] != null && rot < steps) {
            g.drawImage(frames[12 + shape][part][rot], x + points[shape][part][rot << 2], y + points[shape][part][(rot << 2) + 1],
                Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Turns an image clockwise by degrees about its centre, into a box that holds it whole. */
    private static Image rotateImage(Image image, int degrees) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int sin = fixedSin(degrees);
        final int cos = fixedCos(degrees);
        // The square holds the image turned at any angle: the diagonal plus one.
        final int size = (int) Math.sqrt(width * width + height * height) + 1;
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int[] target = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                final int dx = x - (size >> 1);
                final int dy = y - (size >> 1);
                // Each target pixel looks up its source by turning back, so no gaps appear.
                final int sx = (dx * cos + dy * sin >> 10) + (width >> 1);
                final int sy = (dy * cos - dx * sin >> 10) + (height >> 1);
                if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                    target[y * size + x] = source[sy * width + sx];
                }
            }
        }
        // Pixels with no source stay 0, fully clear.
        return Image.createRGBImage(target, size, size, true);
    }
}
