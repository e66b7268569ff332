/*
 * Records drawing commands as byte opcodes with copied array operands, then replays them in
 * execute onto the screen or an offscreen image, keeping groups, clips, colours and alignment tags
 * on stacks during replay. Callers call emitOp before filling the shared argument buffers, then
 * pass each argument to pushArg in the order the opcode's row of commandTypes gives, because
 * pushArg copies the buffer at that moment. beginScene resets the recording and opens a root
 * group; execute ends by calling beginScene(-1), so the next recording targets the screen. Around
 * this sit helpers that wrap text into line layouts, cache two fonts, load text and images through
 * Factory, pace multi-step jobs with tryAdvance, animate a scrolling label, and read and write a
 * checksummed save record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DisplayList {
    /**
     * Image slot indices of shared artwork, set to -1 by reset. Index 13 is the gradient strip
     * that stepRender paints and drawTiles repeats, 12 the header image, 6 a sheet of 30-pixel
     * cells; drawText takes the index of a digit strip.
     */
    public static final short[] resourceIds = new short[15];
    public static final Random random = new Random();
    /**
     * Set by reset. The width follows the canvas, while the height leaves out 8 pixels, the height
     * of the bar drawMenu records.
     */
    public static short screenWidth = -1;
    public static short screenHeight = -1;
    private static MIDlet midlet;
    /**
     * Image slots looked up by a style value in drawMenu; entry 0 is not read there, because a
     * style of 0 draws no icon.
     */
    public static final short[] iconIds = new short[6];
    /**
     * Several recorders draw static parts such as frames and bevels only while this is set;
     * drawBackdrop and drawSummary instead repaint just the area under changing content when it is
     * clear.
     */
    public static boolean fullRepaint = true;
    /**
     * Raised by tryAdvance, setStyle and the scroll animation when the screen is out of date;
     * nothing in this class clears it.
     */
    public static boolean needsRedraw = true;
    /**
     * Raised by setStyle and cleared by drawMenu once the bar has been recorded.
     */
    public static boolean layoutDirty = true;
    public static boolean active = true;
    /**
     * Time summed over every slice that tryAdvance ended since setTurnLimit; the basis of the
     * estimate that sets timedOut.
     */
    private static int elapsedMs = 0;
    public static boolean started = false;
    /**
     * Expected number of steps for the current job; addTurns extends it and drawPanel scales the
     * progress bar by it.
     */
    private static short turnLimit = -1;
    /**
     * -1 until layoutText sets it; drawPanel records nothing unless it is 1 or 2.
     */
    private static byte layoutMode = -1;
    private static int[] intBuffer = null;
    /**
     * x, y, width and height of the progress frame, written by layoutText and read by drawPanel.
     */
    private static short[] frameBounds = new short[]{0, 0, 0, 0};
    /**
     * Steps taken so far. It starts at 1 and the step loops raise it once per step, so turnCount -
     * 1 is the number of finished steps in tryAdvance's estimate.
     */
    public static short turnCount = -1;
    /**
     * Counts finished jobs: stepLayout and stepRender raise it when their step counter runs past
     * the last case.
     */
    public static short stepsDone = -1;
    /**
     * Next case for stepLayout or stepRender. The two share this counter, and it returns to 1 when
     * a job completes, so starting one job while the other is part way resumes at the wrong case.
     */
    public static short stepIndex = -1;
    /**
     * When set, tryAdvance ends the slice at once, whatever the time, and clears the flag.
     */
    public static boolean frameReady = false;
    /**
     * Set once the projected total time of the job passes 2000 ms. drawPanel records nothing until
     * then, so a job estimated below that shows no progress bar.
     */
    public static boolean timedOut = false;
    /**
     * Accumulated milliseconds per timer handle, parallel to timerModes.
     */
    private static int[] timerValues = null;
    /**
     * Per timer: mode 0 adds Util.lastElapsed, mode 1 adds the time since Util.lastTime, and
     * allocTimer reuses a slot whose mode is -1.
     */
    private static byte[] timerModes = null;
    /**
     * Image slot of the offscreen background made by ensureBgImage, -1 until then. stepRender
     * draws into it and drawBackground copies it out.
     */
    private static short bgImageId = -1;
    /**
     * Parameters for drawBackground: destination x and y, copy width and height (0 or less means
     * the whole background image), and a flag that forces drawing when fullRepaint is clear.
     */
    public static short[] offsetRect = new short[]{0, 0, 0, 0, -1};
    /**
     * Two-entry font cache used by getFont; cacheKeys holds each slot's colour key and
     * cacheSpacing its spacing flag.
     */
    private static CacheEntry[] cacheSlots = new CacheEntry[2];
    private static int[] cacheKeys = new int[2];
    private static boolean[] cacheSpacing = new boolean[2];
    /**
     * Recency per font slot: 0 is the most recently used, 1 the older one, and 2 marks an empty
     * slot, as reset sets.
     */
    private static byte[] cacheAge = new byte[2];
    /**
     * Character width table of the first font loaded. Each later font is given this same array, so
     * all colour variants share it.
     */
    private static byte[] sharedData = null;
    /**
     * Parallel arrays of loaded packaged resources: the entry, its id and a name. An id of -1
     * marks a slot freed by removeHandle.
     */
    private static CacheEntry[] handleSlots = null;
    private static short[] handleIds = null;
    private static String[] handleNames = null;
    /**
     * Raised by one on each addHandle call and used as the target array length when the arrays
     * grow.
     */
    private static byte handleCount = 0;
    /**
     * Reused by loadTextHandle across calls; it is emptied before each decode.
     */
    private static StringBuffer textBuffer;
    /**
     * The two option labels of the confirm panel, loaded once from handle 1.
     */
    private static final char[][] confirmLabels = new char[2][];
    /**
     * Index of the MenuPanel used for confirmation, -1 until openConfirm obtains one.
     */
    private static int confirmPanel = -1;
    /**
     * State passed to openConfirm; Integer.MAX_VALUE before the first call.
     */
    public static int confirmState = Integer.MAX_VALUE;
    public static int returnState = Integer.MAX_VALUE;
    /**
     * Byte length of the save record, computed by initSave from the board count.
     */
    private static int saveSize = 0;
    private static ByteStream saveStore;
    /**
     * Gate for commitSave, which writes to the record store only while this is true. initSave sets
     * it before loading, and replaces it with the result of the first write when no record
     * existed.
     */
    public static boolean saveLoaded = false;
    // Argument layout per opcode: (size, type) pairs; type 0 boolean, 1 byte, 2 short, 3 int, 4 char.
    // A size of -1 takes the length of the pushed argument.
    private static final byte[][] commandTypes = new byte[][]{
        {4, 2},
        {6, 2},
        {4, 2},
        {4, 2},
        {3, 2},
        {8, 2},
        {0},
        {4, 2},
        {4, 2},
        {0},
        {0},
        {1, 3},
        {3, 1},
        {1, 3, 2, 0},
        {-1, 4, -1, 3, 3, 2},
        {0},
        {0},
        {5, 2},
        {0},
        {1, 1},
        {0}
    };
    /**
     * Image table indexed by the slot numbers allocImage returns. imageGraphics gets a Graphics
     * only for blank and generated images, so only those can be drawing targets.
     */
    private static CacheEntry[] imageSlots = null;
    private static Graphics[] imageGraphics = null;
    /**
     * Image slot that execute draws into. When that slot has no Graphics, as with -1, execute
     * draws with the screen graphics instead.
     */
    private static short targetImage = -1;
    /**
     * Recorded command stream; opcodeCount is its used length, and the array grows by one when
     * full.
     */
    private static byte[] opcodes = new byte[256];
    private static short opcodeCount = 0;
    /**
     * Copied arguments in recording order, which execute consumes in the same order; operandCount
     * is the used length.
     */
    private static Object[] operands = new Object[160];
    private static short operandCount = 0;
    /**
     * Which argument of the latest opcode pushArg fills next; emitOp resets it to 0.
     */
    private static short operandIndex = 0;
    /**
     * Scratch buffers that callers fill before pushArg. emitOp creates or enlarges them to the
     * fixed sizes in commandTypes, so they stay null until the first opcode that needs them.
     */
    public static boolean[] boolArgs = null;
    public static byte[] byteArgs = null;
    public static short[] shortArgs = null;
    public static int[] intArgs = null;
    private static char[] charArgs = null;
    /**
     * Saved clips, four shorts each (x, y, width, height); clipDepth counts the entries.
     */
    private static short[] clipStack = null;
    private static short clipDepth = 0;
    /**
     * Colours saved by opcodes 11 and 12 and restored by opcode 16.
     */
    private static int[] colorStack = null;
    private static short colorDepth = 0;
    /**
     * Five shorts per open group: absolute x, y, width, height and the flags word. groupDepth
     * counts the open groups.
     */
    private static short[] groupBounds = null;
    private static short groupDepth = 0;
    /**
     * Alignment tags pushed by opcode 19 and popped by opcode 20; execute aligns against the top
     * entry.
     */
    private static byte[] tagStack = null;
    private static short tagDepth = 0;
    /**
     * Scratch rectangle that execute builds for images and text, so they can pass through adjustX
     * and adjustY.
     */
    private static short[] tmpRect = new short[]{0, 0, 0, 0};
    /**
     * Per-type arrays reused as operand copies. beginScene resets every count, so a recorded
     * operand array holds its data only until a later scene hands out its row again.
     */
    private static boolean[][] boolPool = null;
    private static int boolPoolCount = 0;
    private static byte[][] bytePool = null;
    private static int bytePoolCount = 0;
    private static short[][] shortPool = null;
    private static int shortPoolCount = 0;
    private static int[][] intPool = null;
    private static int intPoolCount = 0;
    private static char[][] charPool = null;
    private static int charPoolCount = 0;
    /**
     * Separate pool for text arguments longer than 32 characters.
     */
    private static char[][] largeCharPool = null;
    private static int largeCharPoolCount = 0;
    /**
     * Two style values: index 0 picks the icon drawMenu centres in the bar, index 1 the icon it
     * right-aligns, and 0 means no icon.
     */
    private static byte[] styleValues = new byte[2];
    /**
     * Fraction bits of the fixed-point colour arithmetic in gradientColors.
     */
    private static int gradientShift = 10;
    /**
     * Handle and text id that step 1 of stepLayout loads the title from.
     */
    public static short titleTextBank = -1;
    public static int titleTextId = -1;
    /**
     * Results of stepLayout steps 1 to 3: the title text, its line layout and its panel rectangle.
     */
    public static char[] titleChars = null;
    public static int[] titleWidths = null;
    public static short[] titleRect = null;
    /**
     * Text and line layout that drawSummary draws inside the summary panel.
     */
    public static char[] labelChars = null;
    public static int[] labelWidths = null;
    /**
     * summaryRect is the inner group of drawSummary and sizes layoutSummary; buttonRect is the
     * framed box around it.
     */
    public static short[] summaryRect = null;
    public static short[] buttonRect = null;
    /**
     * Set by initScroll to 17 or 18 and pushed by drawBackdrop as the alignment tag: 17 aligns the
     * label left, 18 centres it, both at the top.
     */
    private static byte statusIconId = -1;
    /**
     * Offsets of the scrolling label, 0 or negative while it animates.
     */
    private static short scrollX = 0;
    /**
     * How far the label's first line is wider than the 92-pixel window; negative when the line
     * fits.
     */
    private static short overflow = 0;
    private static short scrollY = 0;
    /**
     * True when the overflow is over 10 pixels, which turns on the scroll animation; a smaller
     * overflow widens the window instead.
     */
    private static boolean overflowing = false;
    /**
     * Timer handle that the scroll reuses across initScroll calls, -1 before the first.
     */
    private static short timerSlot = -1;
    /**
     * Milliseconds of scroll time not yet turned into whole pixels.
     */
    private static int animTime = -1;
    private static int animState = -1;
    /**
     * Texts that stepRender joins and wraps in steps 8 and 10; hintChars is the label drawn by
     * drawBackdrop.
     */
    public static char[] nameChars = null;
    public static char[] pathChars = null;
    public static char[] hintChars = null;
    private static char[] lineChars = null;
    /**
     * Source text and layout from which step 10 copies the line numbered colorIndex.
     */
    public static char[] fullText = null;
    /**
     * Layout of hintChars, measured by initScroll and drawn by drawBackdrop.
     */
    public static int[] textLines = null;
    private static int[] wrappedLines = null;
    public static int[] spans = null;
    /**
     * Number that step 8 formats and joins to nameChars.
     */
    public static int numberValue = 0;
    /**
     * Chooses the levelColors entry in step 5 and the spans line in step 10.
     */
    public static int colorIndex = 0;
    public static int hintIndex = 0;
    /**
     * Cell of the 30-pixel sprite sheet that step 7 draws.
     */
    public static short selectedIndex = -1;
    /**
     * Start colours for step 5, created on first use.
     */
    private static int[] levelColors = null;

    public static final void reset() {
        GameScreen.frameDelayMs = 10;
        midlet = GameController.instance.midlet;

        // -1 means no image has been assigned to that entry.
        for (int i = resourceIds.length - 1; i >= 0; --i) {
            resourceIds[i] = -1;
        }

        // Age 2 is what getFont treats as an empty slot.
        for (int i = 1; i >= 0; --i) {
            cacheAge[i] = 2;
        }

        screenWidth = (short) GameScreen.canvasWidth;
        screenHeight = (short) (GameScreen.canvasHeight - 8);
    }

    /**
     * Records a colour push, a fill over the whole canvas and the matching pop, so later commands
     * keep the colour they had. Each emitOp comes before the buffer write, because emitOp creates
     * the buffers on first use.
     */
    public static final void beginFrame() {
        emitOp((byte) 11);
        intArgs[0] = 65793;
        pushArg(intArgs);
        emitOp((byte) 0);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = (short) GameScreen.canvasWidth;
        shortArgs[3] = (short) GameScreen.canvasHeight;
        pushArg(shortArgs);
        emitOp((byte) 16);
    }

    /**
     * Starts a new paced job: the step counters restart at 1, the time estimate at zero, and
     * layoutMode is cleared so drawPanel records nothing until layoutText runs.
     */
    public static final void setTurnLimit(int limit) {
        layoutMode = -1;
        turnLimit = (short) limit;
        stepIndex = 1;
        stepsDone = 1;
        turnCount = 1;
        timedOut = false;
        frameReady = false;
        elapsedMs = 0;
        started = true;
    }

    public static final boolean tryAdvance() {
        // Time since Util.lastTime, which the slice budget below is measured against.
        int elapsed = millisSinceStart();

        // Keep working (return false) while the slice is under 100 ms, or once the expected step
        // count is reached, unless frameReady asks for an immediate stop.
        if (!frameReady && (turnCount >= turnLimit || elapsed < 100)) {
            return false;
        } else {
            elapsedMs += elapsed;

            // Projects the total time as time so far times remaining steps over finished steps.
            // Example: elapsedMs 600 with turnCount 5 of 20 gives 600 * 16 / 4 = 2400, which
            // passes 2000, so the progress bar turns on.
            if (!timedOut && elapsedMs * (turnLimit - (turnCount - 1)) / (turnCount - 1) > 2000) {
                timedOut = true;
            }

            needsRedraw = true;
            frameReady = false;
            return true;
        }
    }

    public static final short getTurnLimit() {
        return turnLimit;
    }

    /**
     * Extends the expected step count and returns the new limit; the compound assignment narrows
     * to short, so a total above 32767 wraps.
     */
    public static final short addTurns(int count) {
        return turnLimit += count;
    }

    public static final void layoutText(int mode, char[] text) {
        // The switch reads layoutMode right after it is set to 2, so the case taken places a strip
        // the full canvas width and 8 pixels tall at the origin.
        layoutMode = 2;
        int height = 0;
        int maxWidth = GameScreen.canvasWidth;
        int maxHeight = GameScreen.canvasHeight - 8;

        switch (layoutMode) {
            case 0:
                return;

            case 1: {
                frameBounds[0] = 0;
                frameBounds[1] = 0;
                int[] lines = null;
                height += 10 + (lines[0] + 2 << 2);

                if (GameScreen.canvasHeight > GameScreen.canvasWidth) {
                    frameBounds[2] = (short) Math.min(Math.max(28, (height << 4) / 10), maxWidth);
                    frameBounds[3] = (short) Math.min(Math.max(height, 17), maxHeight);
                    return;
                }

                frameBounds[3] = (short) Math.min(Math.max(height, 17), maxHeight);
                frameBounds[2] = (short) Math.min(Math.max(28, (height << 4) / 10), maxWidth);
                return;
            }

            case 2:
                frameBounds[0] = 0;
                frameBounds[1] = 0;
                frameBounds[2] = (short) maxWidth;
                frameBounds[3] = 8;
                break;

            default:
                break;
        }
    }

    public static final void drawPanel() {
        if (timedOut) {
            // Progress is capped at turnLimit, so the bar is never wider than its track.
            short progress = turnCount < turnLimit ? turnCount : turnLimit;

            switch (layoutMode) {
                case 0:
                    return;

                case 1: {
                    // Scales progress to the track, which is the frame width less 8 for the
                    // margins, less 2 more for the bevel border.
                    short barWidth = (short) (progress * ((short) (frameBounds[2] - 8) - 2) / turnLimit);
                    emitOp((byte) 19);
                    byteArgs[0] = 34;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = frameBounds[0];
                    shortArgs[1] = frameBounds[1];
                    shortArgs[2] = frameBounds[2];
                    shortArgs[3] = frameBounds[3];
                    shortArgs[4] = 0;
                    pushArg(shortArgs);

                    if (fullRepaint) {
                        drawBevel(shortArgs, 2780430, 4359462);
                    }

                    emitOp((byte) 19);
                    byteArgs[0] = 65;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 4;
                    shortArgs[1] = 4;
                    shortArgs[2] = (short) (frameBounds[2] - 8);
                    shortArgs[3] = 10;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);

                    if (fullRepaint) {
                        shortArgs[0] = 0;
                        shortArgs[1] = 0;
                        drawBevel(shortArgs, 8336896, 16739328);
                    }

                    shortArgs[0] = 1;
                    shortArgs[1] = 1;
                    shortArgs[2] = barWidth;
                    // shortArgs[3] still holds the track height of 10, so the bar is 8 pixels
                    // tall. The group argument was already copied, so this change does not alter
                    // the recorded group.
                    shortArgs[3] -= 2;
                    drawBevel(shortArgs, 13916672, 11159552);
                    // Two tag pops and two group closes unwind the two groups opened above.
                    emitOp((byte) 20);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 18);
                    return;
                }

                case 2: {
                    // Example: frame width 176 and progress 10 of 40 give 10 * 174 / 40 = 43
                    // pixels.
                    short barWidth = (short) (progress * (frameBounds[2] - 2) / turnLimit);
                    // Tag 65 sets bits 1 and 64, so the frame sits at the left and bottom of the
                    // enclosing group.
                    emitOp((byte) 19);
                    byteArgs[0] = 65;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = frameBounds[0];
                    shortArgs[1] = frameBounds[1];
                    shortArgs[2] = frameBounds[2];
                    shortArgs[3] = frameBounds[3];
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    // shortArgs[2] and [3] still hold the frame size, so this bevel covers the
                    // whole frame from the group's origin.
                    drawBevel(shortArgs, 8336896, 16739328);
                    // Opcode 7 saves the clip and replaces it with the bar area, so the bevel
                    // below is cut at barWidth; opcode 15 restores the clip.
                    emitOp((byte) 7);
                    shortArgs[0] = 1;
                    shortArgs[1] = 0;
                    shortArgs[2] = barWidth;
                    shortArgs[3] = frameBounds[3];
                    pushArg(shortArgs);
                    // Only y and height change, so the bar bevel is inset one pixel at top and
                    // bottom inside the clip.
                    shortArgs[1] = 1;
                    shortArgs[3] = (short) (frameBounds[3] - 2);
                    drawBevel(shortArgs, 13916672, 11159552);
                    emitOp((byte) 15);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Fills rect with fillColor, outlines it with borderColor, then pops both colour pushes, so
     * the caller's colour comes back on replay. The same rect is pushed twice, and pushArg copies
     * it each time.
     */
    private static void drawBevel(short[] rect, int fillColor, int borderColor) {
        emitOp((byte) 11);
        intArgs[0] = fillColor;
        pushArg(intArgs);
        emitOp((byte) 0);
        pushArg(rect);
        emitOp((byte) 11);
        intArgs[0] = borderColor;
        pushArg(intArgs);
        emitOp((byte) 2);
        pushArg(rect);
        emitOp((byte) 16);
        emitOp((byte) 16);
    }

    public static final int getTicks() {
        return Util.lastElapsed;
    }

    public static final int millisSinceStart() {
        // Milliseconds since Util.lastTime, narrowed to int.
        return (int) (System.currentTimeMillis() - Util.lastTime);
    }

    public static final byte allocTimer() {
        // Returns a timer handle, reusing a slot marked -1 or growing both arrays by one, and
        // zeroes the timer before returning it.
        byte timer = -1;

        if (timerValues != null) {
            for (int i = timerModes.length - 1; i >= 0; --i) {
                if (timerModes[i] == -1) {
                    timer = (byte) i;
                    break;
                }
            }
        } else {
            // The first call creates one-entry arrays and hands out slot 0.
            timer = 0;
            timerValues = new int[1];
            timerModes = new byte[1];
        }

        if (timer == -1) {
            // No free slot, so the new handle is the old length and both arrays grow by one.
            timer = (byte) timerValues.length;
            int[] oldValues = timerValues;
            timerValues = new int[timerValues.length + 1];
            System.arraycopy(oldValues, 0, timerValues, 0, oldValues.length);
            byte[] oldModes = timerModes;
            timerModes = new byte[timerValues.length];
            System.arraycopy(oldModes, 0, timerModes, 0, oldModes.length);
        }

        resetTimer(timer);
        return timer;
    }

    public static final void resetTimer(int timer) {
        timerValues[timer] = 0;
        timerModes[timer] = 0;
    }

    public static final int updateTimer(int timer) {
        // Adds this frame's time to the timer and returns the new total; a timer in any other mode
        // returns -1 and is left unchanged.
        switch (timerModes[timer]) {
            case 0:
                return timerValues[timer] += Util.lastElapsed;

            case 1:
                return timerValues[timer] += millisSinceStart();

            default:
                return -1;
        }
    }

    public static final void ensureBgImage() {
        // Creates the background once, as a blank image with cache id 1, at least 128 pixels wide
        // and as tall as the content area.
        if (bgImageId < 0) {
            bgImageId = allocImage((byte) 0, 1, new short[]{(short) Math.max(screenWidth, 128), screenHeight});
        }
    }

    public static final short getBgImage() {
        return bgImageId;
    }

    public static final void drawBackground() {
        // Records a copy of the background image into the current group, only on a full repaint or
        // when offsetRect's flag asks for it.
        if (fullRepaint || offsetRect[4] != 0) {
            // Tag 34 sets bits 2 and 32, centring a group the size of the copied area; y = -4
            // raises it by 4 pixels.
            emitOp((byte) 19);
            byteArgs[0] = 34;
            pushArg(byteArgs);
            emitOp((byte) 17);
            shortArgs[0] = 0;
            shortArgs[1] = -4;
            shortArgs[2] = (short) (offsetRect[2] > 0 ? offsetRect[2] : getImage(bgImageId).getWidth());
            shortArgs[3] = (short) (offsetRect[3] > 0 ? offsetRect[3] : getImage(bgImageId).getHeight());
            shortArgs[4] = 0;
            pushArg(shortArgs);
            emitOp((byte) 19);
            byteArgs[0] = 17;
            pushArg(byteArgs);
            // Opcode 5 arguments: image slot, source x, source y, width, height, transform,
            // destination x and y. Tag 17 aligns left and top, so the destination offset counts
            // from the group's corner.
            emitOp((byte) 5);
            shortArgs[0] = bgImageId;
            shortArgs[1] = 0;
            shortArgs[2] = 0;
            shortArgs[3] = (short) (offsetRect[2] > 0 ? offsetRect[2] : getImage(bgImageId).getWidth());
            shortArgs[4] = (short) (offsetRect[3] > 0 ? offsetRect[3] : getImage(bgImageId).getHeight());
            shortArgs[5] = 0;
            shortArgs[6] = offsetRect[0];
            shortArgs[7] = offsetRect[1];
            pushArg(shortArgs);
            emitOp((byte) 20);
            emitOp((byte) 18);
            emitOp((byte) 20);
        }
    }

    public static final BitmapEntry getFont(int key, boolean extraSpacing, boolean load) {
        // Returns the font for a colour key from the two-slot cache. On a miss with load set it
        // loads the font and evicts the older slot when both are taken.
        for (int slot = 1; slot >= 0; --slot) {
            CacheEntry entry = cacheSlots[slot];

            if (cacheKeys[slot] == key && entry != null) {
                BitmapEntry bitmap = (BitmapEntry) entry.data;
                cacheSpacing[slot] = extraSpacing;
                bitmap.extraSpacing = extraSpacing;

                // Promotes the hit to age 0. Only entries younger than its old age move up, so
                // with ages 0 and 1 a hit on the older slot swaps them.
                if (cacheAge[slot] != 0) {
                    byte age = cacheAge[slot];

                    for (int other = 1; other >= 0; --other) {
                        if (cacheAge[other] < age) {
                            ++cacheAge[other];
                        }
                    }

                    cacheAge[slot] = 0;
                }

                return bitmap;
            }
        }

        // With load false, a miss returns null and leaves the cache unchanged.
        if (!load) {
            return null;
        }

        // The key packs red, green and blue in bits 16-23, 8-15 and 0-7; these and the spacing
        // flag are set on BitmapEntry before the load.
        BitmapEntry.setColor(key >> 16 & 255, key >> 8 & 255, key & 255);
        BitmapEntry.setExtraSpacing(extraSpacing);
        CacheEntry loaded = Factory.loadResource("f.fpak", 3);

        // The first loaded font's width table is kept, and every later font is given that same
        // array.
        if (sharedData == null) {
            sharedData = ((BitmapEntry) loaded.data).charWidths;
        } else {
            ((BitmapEntry) loaded.data).charWidths = sharedData;
        }

        boolean placed = false;

        // Prefers an empty slot. Entries below age 1 age by one, so the newcomer alone is at age
        // 0.
        for (int slot = 1; slot >= 0; --slot) {
            if (cacheSlots[slot] != null) {
                continue;
            }

            cacheSlots[slot] = loaded;
            cacheKeys[slot] = key;
            cacheSpacing[slot] = extraSpacing;

            for (int other = 1; other >= 0; --other) {
                if (cacheAge[other] < 1) {
                    ++cacheAge[other];
                }
            }

            cacheAge[slot] = 0;
            placed = true;
            break;
        }

        if (!placed) {
            int victim = -1;

            // When both slots are filled their ages are 0 and 1, and this loop ends with the slot
            // whose age is 1, the least recently used.
            for (int slot = 1; slot >= 0; --slot) {
                if (victim < 0 || cacheAge[1] < cacheAge[0]) {
                    victim = slot;

                    if (cacheAge[slot] == 1) {
                        break;
                    }
                }
            }

            BitmapEntry evicted = (BitmapEntry) cacheSlots[victim].data;

            // If the evicted font is Renderer.font, that field is cleared. Ages above the removed
            // entry's age close the gap, then the slot takes what Factory.release returns and is
            // marked empty.
            for (int slot = 1; slot >= 0; --slot) {
                if (evicted != cacheSlots[slot].data) {
                    continue;
                }

                if (evicted == Renderer.font) {
                    Renderer.font = null;
                }

                byte age = cacheAge[slot];

                for (int other = 1; other >= 0; --other) {
                    if (cacheAge[other] > age && cacheAge[other] < 2) {
                        --cacheAge[other];
                    }
                }

                cacheSlots[slot] = Factory.release(cacheSlots[slot].slot);
                cacheAge[slot] = 2;
                break;
            }

            // The victim slot then takes the new font at age 0, and the other slot ages to 1.
            cacheSlots[victim] = loaded;
            cacheKeys[victim] = key;
            cacheSpacing[victim] = extraSpacing;

            for (int other = 1; other >= 0; --other) {
                if (cacheAge[other] < 1) {
                    ++cacheAge[other];
                }
            }

            cacheAge[victim] = 0;
        }

        return (BitmapEntry) loaded.data;
    }

    public static final void addHandle(short id) {
        // Loads packaged resource id as type 11 into the handle table, unless that id is already
        // present.
        ++handleCount;

        // The arrays grow to exactly handleCount entries, keeping the earlier ones.
        if (handleSlots == null || handleCount > handleSlots.length) {
            CacheEntry[] oldSlots = handleSlots;
            handleSlots = new CacheEntry[handleCount];

            if (oldSlots != null) {
                System.arraycopy(oldSlots, 0, handleSlots, 0, handleCount - 1);
            }

            short[] oldIds = handleIds;
            handleIds = new short[handleCount];

            if (oldIds != null) {
                System.arraycopy(oldIds, 0, handleIds, 0, handleCount - 1);
            }

            String[] oldNames = handleNames;
            handleNames = new String[handleCount];

            if (oldNames != null) {
                System.arraycopy(oldNames, 0, handleNames, 0, handleCount - 1);
            }
        }

        short freeSlot = -1;

        // The free slot with the highest index is taken.
        for (int i = handleSlots.length - 1; i >= 0; --i) {
            if (handleSlots[i] == null) {
                freeSlot = (short) i;
                break;
            }
        }

        // An id already in the table returns here without loading.
        for (int i = handleIds.length - 1; i >= 0; --i) {
            if (handleIds[i] == id) {
                return;
            }
        }

        handleSlots[freeSlot] = Factory.loadPackaged(id, 11);
        handleIds[freeSlot] = id;
    }

    public static final void removeHandle(short id) {
        // Releases every entry with this id and marks its slot free with id -1.
        for (int i = handleIds.length - 1; i >= 0; --i) {
            if (handleIds[i] == id) {
                handleSlots[i] = Factory.release(handleSlots[i].slot);
                handleIds[i] = -1;
                handleNames[i] = null;
            }
        }
    }

    public static final char[] loadText(int textId) {
        // Reads from handle 1 into a new array.
        return loadTextHandle((short) 1, textId, null);
    }

    public static final char[] loadTextHandle(short handle, int textId, char[] target) {
        // Decodes text textId from the stream held under the given handle, into target or a new
        // array; returns null before any handle was added.
        if (handleSlots == null) {
            return null;
        } else {
            ByteStream stream = null;

            for (int i = handleIds.length - 1; i >= 0; --i) {
                if (handleIds[i] == handle) {
                    stream = (ByteStream) handleSlots[i].data;
                    break;
                }
            }

            // The stream is positioned at textId + 1 before Util.decodeText reads from it.
            stream.seek(textId + 1);

            if (textBuffer != null) {
                textBuffer.setLength(0);
            }

            textBuffer = Util.decodeText(stream, textBuffer);
            short length = (short) textBuffer.length();

            // A target that is long enough is reused. If it is longer than the text, a '\0'
            // follows the text so strLength stops there: 5 characters in a 10-character target
            // leave '\0' at index 5 and the rest untouched.
            if (target != null && target.length >= length) {
                if (target.length > length) {
                    target[length] = '\0';
                }
            } else {
                target = new char[length];
            }

            textBuffer.getChars(0, length, target, 0);
            return target;
        }
    }

    public static final int[] wrapLines(char[] text, int length, int maxWidth) {
        // Wraps into a new layout array.
        return wrapLinesInto(text, length, maxWidth, null);
    }

    // Layout: [lineCount, then start, length, width per line]
    public static final int[] wrapLinesInto(char[] text, int length, int maxWidth, int[] layout) {
        // Integer.MAX_VALUE means no wrapping: one line holding the whole text, measured with
        // Renderer.measureText.
        if (maxWidth == Integer.MAX_VALUE) {
            if (layout == null || layout.length < 4) {
                layout = new int[4];
            }

            layout[0] = 1;
            layout[1] = 0;
            layout[2] = length;
            layout[3] = Renderer.measureText(text, 0, length);
        } else {
            // The first pass only counts lines, so the layout can be sized as one count plus three
            // ints per line.
            int pos = 0;
            int lines = 0;

            while (pos >= 0) {
                pos = findBreak(text, length, pos, maxWidth);
                ++lines;
            }

            if (layout == null || layout.length < 4) {
                layout = new int[4];
            }

            // Example: 3 lines need 3 * 3 + 1 = 10 ints.
            int size = lines * 3 + 1;

            if (layout == null || layout.length < size) {
                layout = new int[size];
            }

            layout[0] = lines;
            pos = 0;
            int line = 0;

            while (pos >= 0) {
                int base = line * 3 + 1;
                layout[base] = pos;
                pos = findBreak(text, length, pos, maxWidth);
                byte trailing = 0;

                if (pos > 0 && text[pos - 1] == ' ') {
                    do {
                        ++trailing;
                    } while (pos - trailing > 0 && text[pos - trailing - 1] == ' ');
                }

                // The last line, where findBreak returned -1, runs to length.
                layout[base + 1] = (pos >= 0 ? pos : length) - layout[base] - trailing;
                layout[base + 2] = Renderer.measureText(text, layout[base], layout[base + 1]);
                ++line;
            }
        }

        return layout;
    }

    public static final int[][] wrapLinesWithSpans(char[] text, int length, int maxWidth) {
        // Wraps the same way as wrapLinesInto, but gives each line its own four-int layout {1,
        // start, length, width}, the single-line form that lineCount, lineLength and the text
        // opcode read.
        int pos = 0;
        int lines = 0;

        while (pos >= 0) {
            pos = findBreak(text, length, pos, maxWidth);
            ++lines;
        }

        int[][] layouts = new int[lines][4];
        pos = 0;
        int line = 0;

        while (pos >= 0) {
            int[] layout = layouts[line];
            layout[0] = 1;
            layout[1] = pos;
            pos = findBreak(text, length, pos, maxWidth);
            byte trailing = 0;

            if (pos > 0 && text[pos - 1] == ' ') {
                do {
                    ++trailing;
                } while (pos - trailing > 0 && text[pos - trailing - 1] == ' ');
            }

            layout[2] = (pos >= 0 ? pos : length) - layout[1] - trailing;
            layout[3] = Renderer.measureText(text, layout[1], layout[2]);
            ++line;
        }

        return layouts;
    }

    public static final char[] copyLine(char[] text, int[] layout, int line) {
        // Copies one line's characters into a new array of exactly that line's length.
        char[] result = new char[lineLength(layout, line)];
        System.arraycopy(text, layout[1 + line * 3], result, 0, result.length);
        return result;
    }

    public static final int[] lineInfo(int[] layout, int line) {
        // Builds a single-line layout from one line's length and width with start 0, matching a
        // line copied out on its own as copyLine does.
        int[] info = new int[4];
        info[0] = 1;
        info[1] = 0;
        System.arraycopy(layout, 1 + line * 3 + 1, info, 2, 2);
        return info;
    }

    public static final int lineCount(int[] layout) {
        return layout[0];
    }

    public static final int lineStart(int[] layout, int line) {
        // Each line takes three ints after the count at index 0: start, length and width.
        return layout[1 + line * 3];
    }

    public static final int lineLength(int[] layout, int line) {
        return layout[1 + line * 3 + 1];
    }

    public static final int lineWidth(int[] layout, int line) {
        return layout[1 + line * 3 + 2];
    }

    public static final short maxLineWidth(int[] layout) {
        // Width of the widest line, which the panel sizers use.
        int width = 0;

        for (int line = layout[0] - 1; line >= 0; --line) {
            width = Math.max(width, lineWidth(layout, line));
        }

        return (short) width;
    }

    public static final short lineIndexAt(int[] layout, int offset) {
        int lines = layout[0];

        int line;
        for (line = 1; line < lines && layout[1 + line * 3] <= offset; ++line) {
        }

        return (short) (line - 1);
    }

    // Returns the start of the next line, or -1 when the text is exhausted.
    private static int findBreak(char[] text, int length, int pos, int maxWidth) {
        // Scans from pos adding character widths; lastBreak is the position just after the last
        // place where the line may end.
        int width = 0;
        int lastBreak = -1;

        while (pos < length) {
            char ch = text[pos];

            // A newline ends the line and is consumed.
            if (ch == '\n') {
                ++pos;
                break;
            }

            int newWidth = width + Renderer.font.charWidth(ch);

            if (newWidth <= maxWidth) {
                width = newWidth;
                ++pos;

                // A soft hyphen counts as a break only if a visible hyphen would still fit after
                // it.
                if (ch == ' ' || ch == '-' || ch == '\u00ad' && width + Renderer.font.charWidth('-') <= maxWidth) {
                    lastBreak = pos;
                }
                continue;
            }

            // On overflow, a space that does not fit is skipped; otherwise the line goes back to
            // the last break, and with no break the word is cut before the character that did not
            // fit.
            if (ch == ' ') {
                ++pos;
            } else if (lastBreak >= 0) {
                pos = lastBreak;
            }
            break;
        }

        // Leading spaces of the next line are skipped; reaching length returns -1, which ends both
        // passes of the wrapping loops.
        for (; pos < length; ++pos) {
            if (text[pos] != ' ') {
                return pos;
            }
        }

        return -1;
    }

    public static final void openConfirm(byte mode, char[] title, int state) {
        // Stores state and, on the first call only, creates the confirm panel with both labels and
        // the title. Later calls reuse the panel and keep its title; setConfirmTitle changes it.
        if (confirmLabels[0] == null) {
            confirmLabels[0] = loadTextHandle((short) 1, 850, null);
        }

        if (confirmLabels[1] == null) {
            confirmLabels[1] = loadTextHandle((short) 1, 854, null);
        }

        confirmState = state;

        if (confirmPanel == -1) {
            char[][] labels = new char[][]{confirmLabels[0], confirmLabels[1]};
            MenuPanel panel = MenuPanel.obtain();
            confirmPanel = panel.getIndex();
            panel.setLabels((byte) 3, labels);
            panel.setTitle(title);
        }
    }

    public static final void moveConfirmFocus() {
        MenuPanel panel = MenuPanel.getInstance(confirmPanel);
        panel.moveDown();
    }

    public static final boolean isConfirmed() {
        MenuPanel panel = MenuPanel.getInstance(confirmPanel);
        // True when focus is on entry 0, the first label (text 850).
        return panel.focusIndex == 0;
    }

    public static final void paintConfirm() {
        MenuPanel panel = MenuPanel.getInstance(confirmPanel);
        panel.paint();
    }

    public static final void setConfirmTitle(char[] title) {
        MenuPanel panel = MenuPanel.getInstance(confirmPanel);
        panel.setTitle(title);
    }

    public static final void resetConfirmFocus() {
        // Moves focus until it is off entry 0.
        while (MenuPanel.getInstance(confirmPanel).focusIndex == 0) {
            moveConfirmFocus();
        }
    }

    public static final void initSave() {
        // Record layout: 2 state bytes, 1 option byte, one byte per two boards rounded up, 2 score
        // bytes per board, then a checksum byte. Example: 5 boards give 3 + 3 + 10 + 1 = 17 bytes.
        saveSize = 3 + 1 * (Level.instance.boardCount + 1 >> 1) + 2 * Level.instance.boardCount + 1;
        saveLoaded = true;
        // Loads the record with the expected size and checksum seed 72. When that yields null, a
        // fresh stream is made and written at once, and saveLoaded becomes whether that write
        // succeeded.
        saveStore = ByteStream.loadFromRecordStore("brsave", saveSize, (byte) 72);

        if (saveStore == null) {
            saveStore = new ByteStream(saveSize);
            saveLoaded = commitSave();
        }
    }

    public static final boolean commitSave() {
        // Writes the checksum into the last byte every time, but writes to the record store only
        // while saveLoaded is true; otherwise returns false.
        saveStore.data[saveStore.limit - 1] = saveStore.sumBytes((byte) 72);
        return saveLoaded ? saveStore.saveToRecordStore("brsave") : false;
    }

    public static final void readSave() {
        if (saveStore != null) {
            // Reads the fields in the order packSaveData writes them, seeking past each copied
            // field to reach the next.
            saveStore.seek(0);
            MenuPanel.stateBytes = saveStore.copyBytes(saveStore.getPosition(), 2, null);
            saveStore.seek(saveStore.getPosition() + 2);
            GameScreen2.selectedOption = saveStore.readByte();
            int tierBytes = Level.instance.boardCount + 1 >> 1;
            GameScreen2.tierMap = saveStore.copyBytes(saveStore.getPosition(), tierBytes, null);
            saveStore.seek(saveStore.getPosition() + tierBytes);
            int scoreBytes = 2 * Level.instance.boardCount;
            GameScreen2.tierScores = saveStore.copyBytes(saveStore.getPosition(), scoreBytes, null);
            saveStore.seek(saveStore.getPosition() + scoreBytes);
        }
    }

    public static final void recreateSave() {
        // Starts over with a fresh stream of saveSize, loads its contents into the game state,
        // clears the panel flags, then packs and writes the record.
        saveStore = new ByteStream(saveSize);
        readSave();
        MenuPanel.clearFlags();
        packSaveData();
        commitSave();
    }

    public static final void packSaveData() {
        // Writes the fields in readSave's order; arrays of other lengths than readSave expects
        // would shift the fields after them.
        saveStore.seek(0);
        saveStore.writeBytes(MenuPanel.stateBytes, MenuPanel.stateBytes.length);
        saveStore.data[saveStore.position++] = GameScreen2.selectedOption;
        saveStore.writeBytes(GameScreen2.tierMap, GameScreen2.tierMap.length);
        saveStore.writeBytes(GameScreen2.tierScores, GameScreen2.tierScores.length);
    }

    // Kinds: 0 blank image of the given size, 1 image loaded by name, 2 resource by id, 3 generated image.
    public static final short allocImage(byte kind, int id, Object source) {
        // Both tables start with 32 slots.
        if (imageSlots == null) {
            imageSlots = new CacheEntry[32];
            imageGraphics = new Graphics[32];
        }

        // Picks the highest free slot; with none free, both tables grow by one and the new last
        // slot is used.
        int index = imageSlots.length - 1;
        short slot;

        while (true) {
            if (index < 0) {
                CacheEntry[] oldSlots = imageSlots;
                imageSlots = new CacheEntry[imageSlots.length + 1];
                System.arraycopy(oldSlots, 0, imageSlots, 0, oldSlots.length);
                Graphics[] oldGraphics = imageGraphics;
                imageGraphics = new Graphics[imageGraphics.length + 1];
                System.arraycopy(oldGraphics, 0, imageGraphics, 0, oldGraphics.length);
                slot = (short) oldGraphics.length;
                break;
            }

            if (imageSlots[index] == null) {
                slot = (short) index;
                break;
            }

            index--;
        }

        switch (kind) {
            case 0: {
                // A non-negative id reuses the image cached under it; otherwise a blank image of
                // source[0] by source[1] is created and its Graphics kept.
                if (id >= 0) {
                    if ((imageSlots[slot] = Factory.getCached((short) id)) == null) {
                        imageSlots[slot] = Factory.loadObject(
                                Image.createImage(((short[]) source)[0], ((short[]) source)[1]), (short) id);
                        imageGraphics[slot] = ((Image) imageSlots[slot].data).getGraphics();
                    }
                    break;
                }

                // A negative id searches ids 1023 down to 0 for the first with nothing cached.
                for (short freeId = 1023; freeId >= 0; freeId--) {
                    if (Factory.getCached(freeId) == null) {
                        imageSlots[slot] = Factory.loadObject(
                                Image.createImage(((short[]) source)[0], ((short[]) source)[1]), freeId);
                        imageGraphics[slot] = ((Image) imageSlots[slot].data).getGraphics();
                        break;
                    }
                }
                break;
            }

            case 1: {
                if (id >= 0) {
                    if ((imageSlots[slot] = Factory.getCached((short) id)) == null) {
                        // The file entry is released once the image object has been built from its
                        // data; no Graphics is stored for this kind.
                        CacheEntry file = Factory.loadResource((String) source, 1);
                        imageSlots[slot] = Factory.loadObject(file.data, (short) id);
                        Factory.release(file.slot);
                    }
                    break;
                }

                for (short freeId = 1023; freeId >= 0; freeId--) {
                    if (Factory.getCached(freeId) == null) {
                        CacheEntry file = Factory.loadResource((String) source, 1);
                        imageSlots[slot] = Factory.loadObject(file.data, freeId);
                        Factory.release(file.slot);
                        break;
                    }
                }
                break;
            }

            case 2: {
                short handle;

                // Kind 2 looks for an existing handle for id. If an image slot already holds it,
                // that slot is returned and the free slot found above stays empty; otherwise the
                // handle is acquired into the new slot.
                if ((handle = Factory.findSlot(id)) < 0) {
                    imageSlots[slot] = Factory.loadPackaged((short) id, 1);
                    break;
                }

                for (int i = imageSlots.length - 1; i >= 0; --i) {
                    if (imageSlots[i] != null && imageSlots[i].slot == handle) {
                        return (short) i;
                    }
                }

                imageSlots[slot] = Factory.acquire(handle);
                break;
            }

            case 3: {
                // source holds four ints for Renderer.createGradientImage, the last one read as a
                // boolean.
                int[] params = (int[]) source;

                if (id >= 0) {
                    if ((imageSlots[slot] = Factory.getCached((short) id)) == null) {
                        imageSlots[slot] = Factory.loadObject(
                                Renderer.createGradientImage(params[0], params[1], params[2], params[3] != 0), (short) id);
                        imageGraphics[slot] = ((Image) imageSlots[slot].data).getGraphics();
                    }
                    break;
                }

                for (short freeId = 1023; freeId >= 0; freeId--) {
                    if (Factory.getCached(freeId) == null) {
                        imageSlots[slot] = Factory.loadObject(
                                Renderer.createGradientImage(params[0], params[1], params[2], params[3] != 0), freeId);
                        imageGraphics[slot] = ((Image) imageSlots[slot].data).getGraphics();
                        break;
                    }
                }
                break;
            }

            default:
                break;
        }

        return slot;
    }

    public static final Image getImage(short slot) {
        // Returns null before any allocation or for an out-of-range slot.
        if (imageSlots == null) {
            return null;
        } else {
            return slot >= 0 && slot < imageSlots.length ? (Image) imageSlots[slot].data : null;
        }
    }

    private static Graphics getImageGraphics(short slot) {
        if (imageGraphics == null) {
            return null;
        } else {
            return slot >= 0 && slot < imageGraphics.length ? imageGraphics[slot] : null;
        }
    }

    public static final short releaseImage(short slot) {
        // Frees the slot's entry; the return of -1 lets callers clear their stored slot in the
        // same statement.
        if (slot >= 0 && slot < imageSlots.length && imageSlots[slot] != null) {
            imageSlots[slot] = Factory.release(imageSlots[slot].slot);
        }

        return -1;
    }

    public static final void beginScene(short image) {
        // Starts a recording aimed at image, or at the screen when that image has no Graphics, and
        // resets every count so pooled arrays are reused.
        targetImage = image;
        opcodeCount = 0;
        operandCount = 0;
        boolPoolCount = 0;
        bytePoolCount = 0;
        shortPoolCount = 0;
        intPoolCount = 0;
        charPoolCount = 0;
        largeCharPoolCount = 0;
        tagDepth = 0;
        clipDepth = 0;
        colorDepth = 0;
        groupDepth = 0;
        // Records tag 17 and a root group the size of the target; adjustX and adjustY read the
        // innermost group at 5 * (groupDepth - 1), which needs this root group.
        emitOp((byte) 19);
        byteArgs[0] = 17;
        pushArg(byteArgs);
        emitOp((byte) 17);
        shortArgs[0] = 0;
        shortArgs[1] = 0;

        if (getImage(image) == null) {
            shortArgs[2] = (short) GameScreen.canvasWidth;
            shortArgs[3] = (short) GameScreen.canvasHeight;
        } else {
            shortArgs[2] = (short) getImage(image).getWidth();
            shortArgs[3] = (short) getImage(image).getHeight();
        }

        shortArgs[4] = 0;
        pushArg(shortArgs);
        // Opens with a colour push, so the replay starts from a known colour.
        emitOp((byte) 11);
        intArgs[0] = 65793;
        pushArg(intArgs);
    }

    // Appends an opcode and makes the shared argument buffers large enough for it.
    public static final void emitOp(byte op) {
        // The opcode array grows by one slot when full.
        if (opcodeCount == opcodes.length) {
            byte[] oldOpcodes = opcodes;
            opcodes = new byte[oldOpcodes.length + 1];
            System.arraycopy(oldOpcodes, 0, opcodes, 0, oldOpcodes.length);
        }

        opcodes[opcodeCount++] = op;
        // For each argument with a fixed size, the matching scratch buffer is created or enlarged;
        // arguments sized -1 use the caller's own array. Example: opcode 5 ensures shortArgs holds
        // 8 entries.
        byte[] layout = commandTypes[op];
        byte argCount = (byte) (layout.length >> 1);
        int arg = 0;
        int typeIndex = 1;

        while (arg < argCount) {
            byte size;

            if ((size = layout[typeIndex - 1]) >= 0) {
                switch (layout[typeIndex]) {
                    case 0:
                        if (boolArgs == null || size > boolArgs.length) {
                            boolArgs = new boolean[size];
                        }
                        break;

                    case 1:
                        if (byteArgs == null || size > byteArgs.length) {
                            byteArgs = new byte[size];
                        }
                        break;

                    case 2:
                        if (shortArgs == null || size > shortArgs.length) {
                            shortArgs = new short[size];
                        }
                        break;

                    case 3:
                        if (intArgs == null || size > intArgs.length) {
                            intArgs = new int[size];
                        }
                        break;

                    case 4:
                        if (charArgs == null || size > charArgs.length) {
                            charArgs = new char[size];
                        }
                        break;

                    default:
                        break;
                }
            }

            ++arg;
            typeIndex += 2;
        }

        operandIndex = 0;
    }

    // Largest fixed size used for the given argument type, or -1 if any opcode sizes it by the argument.
    private static final int maxOpArgSize(byte type) {
        // Returns -1 at the first argument of this type sized -1. Example: type 2 gives 8 from
        // opcode 5, type 1 gives 3, type 0 gives 2, and types 3 and 4 give -1 from opcode 14.
        byte maxSize = 0;

        for (int op = commandTypes.length - 1; op >= 0; --op) {
            byte[] layout = commandTypes[op];
            byte argCount = (byte) (layout.length >> 1);
            int arg = 0;
            int index = 0;

            while (arg < argCount && maxSize >= 0) {
                byte size;

                if ((size = layout[index]) != 0 && layout[index + 1] == type) {
                    if (size <= 0) {
                        return -1;
                    }

                    maxSize = (byte) Math.max(size, maxSize);
                }

                ++arg;
                index += 2;
            }
        }

        return maxSize;
    }

    // Copies an argument of the current opcode into a pooled array and records it.
    public static final void pushArg(Object value) {
        // The operand list grows by one when full.
        if (operandCount == operands.length) {
            Object[] oldOperands = operands;
            operands = new Object[oldOperands.length + 1];
            System.arraycopy(oldOperands, 0, operands, 0, oldOperands.length);
        }

        // The size comes from the current opcode's layout at operandIndex; -1 means the value's
        // own length.
        byte[] layout = commandTypes[opcodes[opcodeCount - 1]];
        short size = (short) layout[operandIndex << 1];
        Object copy = null;

        pool:
        switch (layout[(operandIndex << 1) + 1]) {
            case 0: {
                if (size < 0) {
                    size = (short) ((boolean[]) value).length;
                }

                // slot is this argument's row; rows below the count are reused from earlier
                // scenes.
                int slot = boolPoolCount++;
                int probe = slot;

                // When the count outgrows the pool it doubles. With a fixed row size every row
                // gets that size; otherwise fresh rows of a default length fill the new upper
                // part, and the old rows are copied into the lower part.
                if (boolPool == null || boolPoolCount > boolPool.length) {
                    boolean[][] oldPool = boolPool;
                    int rowSize;

                    if ((rowSize = maxOpArgSize((byte) 0)) < 0) {
                        int newLength;
                        boolean[][] rows;

                        if (boolPool == null) {
                            newLength = 8;
                            rows = new boolean[8][2];
                        } else {
                            rows = new boolean[boolPool.length][2];
                            newLength = boolPool.length << 1;
                        }

                        boolPool = new boolean[newLength][];
                        System.arraycopy(rows, 0, boolPool, newLength - rows.length, rows.length);
                    } else {
                        boolPool = new boolean[boolPool == null ? 8 : boolPool.length << 1][rowSize];
                    }

                    if (oldPool != null) {
                        System.arraycopy(oldPool, 0, boolPool, 0, slot);
                    }
                }

                // If the row at slot is too short, later rows are swapped in until one is long
                // enough; if none is, a new row of exactly size replaces it.
                copy = boolPool[slot];

                while (true) {
                    if (copy != null && ((boolean[]) copy).length >= size) {
                        break pool;
                    }

                    probe++;

                    if (probe >= boolPool.length) {
                        break;
                    }

                    copy = boolPool[probe];
                    boolPool[probe] = boolPool[slot];
                    boolPool[slot] = (boolean[]) copy;
                }

                copy = boolPool[slot] = new boolean[size];
                break;
            }

            // Same pooling as for booleans, with 64 rows of 3 bytes, the length of opcode 12's
            // colour argument.
            case 1: {
                if (size < 0) {
                    size = (short) ((byte[]) value).length;
                }

                int slot = bytePoolCount++;
                int probe = slot;

                if (bytePool == null || bytePoolCount > bytePool.length) {
                    byte[][] oldPool = bytePool;
                    int rowSize;

                    if ((rowSize = maxOpArgSize((byte) 1)) < 0) {
                        int newLength;
                        byte[][] rows;

                        if (bytePool == null) {
                            newLength = 64;
                            rows = new byte[64][4];
                        } else {
                            rows = new byte[bytePool.length][4];
                            newLength = bytePool.length << 1;
                        }

                        bytePool = new byte[newLength][];
                        System.arraycopy(rows, 0, bytePool, newLength - rows.length, rows.length);
                    } else {
                        bytePool = new byte[bytePool == null ? 64 : bytePool.length << 1][rowSize];
                    }

                    if (oldPool != null) {
                        System.arraycopy(oldPool, 0, bytePool, 0, slot);
                    }
                }

                copy = bytePool[slot];

                while (true) {
                    if (copy != null && ((byte[]) copy).length >= size) {
                        break pool;
                    }

                    probe++;

                    if (probe >= bytePool.length) {
                        break;
                    }

                    copy = bytePool[probe];
                    bytePool[probe] = bytePool[slot];
                    bytePool[slot] = (byte[]) copy;
                }

                copy = bytePool[slot] = new byte[size];
                break;
            }

            // Same pooling with 128 rows of 8 shorts, the length of opcode 5's region argument.
            case 2: {
                if (size < 0) {
                    size = (short) ((short[]) value).length;
                }

                int slot = shortPoolCount++;
                int probe = slot;

                if (shortPool == null || shortPoolCount > shortPool.length) {
                    short[][] oldPool = shortPool;
                    int rowSize;

                    if ((rowSize = maxOpArgSize((byte) 2)) < 0) {
                        int newLength;
                        short[][] rows;

                        if (shortPool == null) {
                            newLength = 128;
                            rows = new short[128][8];
                        } else {
                            rows = new short[shortPool.length][8];
                            newLength = shortPool.length << 1;
                        }

                        shortPool = new short[newLength][];
                        System.arraycopy(rows, 0, shortPool, newLength - rows.length, rows.length);
                    } else {
                        shortPool = new short[shortPool == null ? 128 : shortPool.length << 1][rowSize];
                    }

                    if (oldPool != null) {
                        System.arraycopy(oldPool, 0, shortPool, 0, slot);
                    }
                }

                copy = shortPool[slot];

                while (true) {
                    if (copy != null && ((short[]) copy).length >= size) {
                        break pool;
                    }

                    probe++;

                    if (probe >= shortPool.length) {
                        break;
                    }

                    copy = shortPool[probe];
                    shortPool[probe] = shortPool[slot];
                    shortPool[slot] = (short[]) copy;
                }

                copy = shortPool[slot] = new short[size];
                break;
            }

            case 3: {
                // Int arguments include opcode 14's variable-length line layout, so rows default
                // to 16 ints and are replaced by exact-size rows when a layout is longer.
                if (size < 0) {
                    size = (short) ((int[]) value).length;
                }

                int slot = intPoolCount++;
                int probe = slot;

                if (intPool == null || intPoolCount > intPool.length) {
                    int[][] oldPool = intPool;
                    int rowSize;

                    if ((rowSize = maxOpArgSize((byte) 3)) < 0) {
                        int newLength;
                        int[][] rows;

                        if (intPool == null) {
                            newLength = 32;
                            rows = new int[32][16];
                        } else {
                            rows = new int[intPool.length][16];
                            newLength = intPool.length << 1;
                        }

                        intPool = new int[newLength][];
                        System.arraycopy(rows, 0, intPool, newLength - rows.length, rows.length);
                    } else {
                        intPool = new int[intPool == null ? 32 : intPool.length << 1][rowSize];
                    }

                    if (oldPool != null) {
                        System.arraycopy(oldPool, 0, intPool, 0, slot);
                    }
                }

                copy = intPool[slot];

                while (true) {
                    if (copy != null && ((int[]) copy).length >= size) {
                        break pool;
                    }

                    probe++;

                    if (probe >= intPool.length) {
                        break;
                    }

                    copy = intPool[probe];
                    intPool[probe] = intPool[slot];
                    intPool[slot] = (int[]) copy;
                }

                copy = intPool[slot] = new int[size];
                break;
            }

            case 4: {
                // Text is measured up to its first '\0', so only that part is copied.
                if (size < 0) {
                    size = strLength((char[]) value);
                }

                // Texts over 32 characters use the large pool, with 64-character default rows.
                if (size > 32) {
                    int slot = largeCharPoolCount++;
                    int probe = slot;

                    if (largeCharPool == null || largeCharPoolCount > largeCharPool.length) {
                        char[][] oldPool = largeCharPool;
                        int rowSize;

                        if ((rowSize = maxOpArgSize((byte) 4)) < 0) {
                            int newLength;
                            char[][] rows;

                            if (largeCharPool == null) {
                                newLength = 4;
                                rows = new char[4][64];
                            } else {
                                rows = new char[largeCharPool.length][64];
                                newLength = largeCharPool.length << 1;
                            }

                            largeCharPool = new char[newLength][];
                            System.arraycopy(rows, 0, largeCharPool, newLength - rows.length, rows.length);
                        } else {
                            largeCharPool = new char[largeCharPool == null ? 4 : largeCharPool.length << 1][rowSize];
                        }

                        if (oldPool != null) {
                            System.arraycopy(oldPool, 0, largeCharPool, 0, slot);
                        }
                    }

                    copy = largeCharPool[slot];

                    while (true) {
                        if (copy != null && ((char[]) copy).length >= size) {
                            break pool;
                        }

                        probe++;

                        if (probe >= largeCharPool.length) {
                            break;
                        }

                        copy = largeCharPool[probe];
                        largeCharPool[probe] = largeCharPool[slot];
                        largeCharPool[slot] = (char[]) copy;
                    }

                    copy = largeCharPool[slot] = new char[size];
                    break;
                }

                int slot = charPoolCount++;
                int probe = slot;

                if (charPool == null || charPoolCount > charPool.length) {
                    char[][] oldPool = charPool;
                    int rowSize;

                    if ((rowSize = maxOpArgSize((byte) 4)) < 0) {
                        int newLength;
                        char[][] rows;

                        if (charPool == null) {
                            newLength = 16;
                            rows = new char[16][32];
                        } else {
                            rows = new char[charPool.length][32];
                            newLength = charPool.length << 1;
                        }

                        charPool = new char[newLength][];
                        System.arraycopy(rows, 0, charPool, newLength - rows.length, rows.length);
                    } else {
                        charPool = new char[charPool == null ? 16 : charPool.length << 1][rowSize];
                    }

                    if (oldPool != null) {
                        System.arraycopy(oldPool, 0, charPool, 0, slot);
                    }
                }

                copy = charPool[slot];

                while (true) {
                    if (copy != null && ((char[]) copy).length >= size) {
                        break pool;
                    }

                    probe++;

                    if (probe >= charPool.length) {
                        break;
                    }

                    copy = charPool[probe];
                    charPool[probe] = charPool[slot];
                    charPool[slot] = (char[]) copy;
                }

                copy = charPool[slot] = new char[size];
                break;
            }

            default:
                break;
        }

        // The value is copied, so callers can change the scratch buffer right after pushing it.
        System.arraycopy(value, 0, copy, 0, size);
        operands[operandCount++] = copy;
        ++operandIndex;
    }

    // Replays the recorded commands onto the target image or the screen.
    public static final Object[] execute() {
        // Draws into the target image's Graphics when it has one, switching Renderer to it so the
        // image and text helpers and pushClip and pushColor use the same context.
        Graphics graphics = Renderer.getGraphics();
        Graphics graphics2;

        if ((graphics2 = getImageGraphics(targetImage)) == null) {
            graphics2 = graphics;
        } else {
            Renderer.setGraphics(graphics2);
        }

        Object[] result = null;
        byte tag = 0;
        short leftX = 0;
        int topY = 0;
        int opcode = 0;
        int arg = 0;

        while (opcode < opcodeCount) {
            // group indexes the five shorts of the innermost open group.
            int group = 5 * (groupDepth - 1);

            // tag keeps its last value while the tag stack is empty.
            if (tagDepth > 0) {
                tag = tagStack[tagDepth - 1];
            }

            // arg advances once per opcode at the loop end. Opcodes without an argument step it
            // back first, and opcodes 13 and 14 advance it again for their extra arguments.
            switch (opcodes[opcode]) {
                case 0: {
                    short[] rect = (short[]) operands[arg];
                    graphics2.fillRect(adjustX(tag, group, rect), adjustY(tag, group, rect), rect[2], rect[3]);
                    break;
                }

                case 1: {
                    short[] rect = (short[]) operands[arg];
                    graphics2.fillArc(adjustX(tag, group, rect), adjustY(tag, group, rect), rect[2], rect[3], rect[4], rect[5]);
                    break;
                }

                case 2: {
                    short[] rect = (short[]) operands[arg];
                    // drawRect is given width - 1 and height - 1, so the outline covers exactly
                    // rect[2] by rect[3] pixels.
                    graphics2.drawRect(adjustX(tag, group, rect), adjustY(tag, group, rect), rect[2] - 1, rect[3] - 1);
                    break;
                }

                case 3: {
                    short[] rect = (short[]) operands[arg];
                    leftX = adjustX(tag, group, rect);
                    topY = adjustY(tag, group, rect);
                    graphics2.drawLine(leftX, topY, leftX + rect[2], topY + rect[3]);
                    break;
                }

                case 4: {
                    // Opcode 4 arguments: image slot, x, y. The image's own size is used as width
                    // and height for alignment.
                    short[] image = (short[]) operands[arg];
                    tmpRect[0] = image[1];
                    tmpRect[1] = image[2];
                    tmpRect[2] = (short) getImage(image[0]).getWidth();
                    tmpRect[3] = (short) getImage(image[0]).getHeight();
                    Renderer.drawImage(imageSlots[image[0]], adjustX(tag, group, tmpRect), adjustY(tag, group, tmpRect));
                    break;
                }

                case 5: {
                    short[] region = (short[]) operands[arg];
                    tmpRect[0] = region[6];
                    tmpRect[1] = region[7];
                    tmpRect[2] = region[3];
                    tmpRect[3] = region[4];
                    Renderer.drawTransformedImage(imageSlots[region[0]], region[1], region[2], region[3], region[4], region[5],
                            adjustX(tag, group, tmpRect), adjustY(tag, group, tmpRect));
                    break;
                }

                case 6: {
                    // Reports the current clip relative to the innermost group, undoing the
                    // alignment that adjustX and adjustY apply, and stores it in the result array
                    // at this opcode's position.
                    --arg;
                    short[] clip = new short[]{(short) graphics2.getClipX(), (short) graphics2.getClipY(),
                            (short) graphics2.getClipWidth(), (short) graphics2.getClipHeight()};

                    if ((tag & 1) != 0) {
                        clip[0] -= groupBounds[group];
                    } else if ((tag & 2) != 0) {
                        clip[0] -= (groupBounds[group + 2] - clip[2] >> 1) + groupBounds[group];
                    } else if ((tag & 4) != 0) {
                        clip[0] = (short) -(clip[0] - (groupBounds[group + 2] - clip[2] + groupBounds[group]));
                    }

                    if ((tag & 16) != 0) {
                        clip[1] -= groupBounds[group + 1];
                    } else if ((tag & 32) != 0) {
                        clip[1] -= (groupBounds[group + 3] - clip[3] >> 1) + groupBounds[group + 1];
                    } else if ((tag & 64) != 0) {
                        clip[1] = (short) -(clip[1] - (groupBounds[group + 3] - clip[3] + groupBounds[group + 1]));
                    }

                    // result is created on the first query, one entry per opcode, so callers read
                    // each answer by opcode position.
                    if (result == null) {
                        result = new Object[opcodeCount];
                    }

                    result[opcode] = clip;
                    break;
                }

                case 7: {
                    // Saves the clip before replacing it (7) or intersecting it (8); opcode 15
                    // restores it.
                    pushClip();
                    short[] rect = (short[]) operands[arg];
                    graphics2.setClip(adjustX(tag, group, rect), adjustY(tag, group, rect), rect[2], rect[3]);
                    break;
                }

                case 8: {
                    pushClip();
                    short[] rect = (short[]) operands[arg];
                    graphics2.clipRect(adjustX(tag, group, rect), adjustY(tag, group, rect), rect[2], rect[3]);
                    break;
                }

                case 9: {
                    --arg;
                    int[] color = new int[]{graphics2.getColor()};

                    if (result == null) {
                        result = new Object[opcodeCount];
                    }

                    result[opcode] = color;
                    break;
                }

                case 10: {
                    --arg;
                    int color = graphics2.getColor();
                    byte[] rgb = new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};

                    if (result == null) {
                        result = new Object[opcodeCount];
                    }

                    result[opcode] = rgb;
                    break;
                }

                case 11:
                    // Opcodes 11 and 12 save the colour first, so opcode 16 can restore it.
                    pushColor();
                    graphics2.setColor(((int[]) operands[arg])[0]);
                    break;

                case 12:
                    pushColor();
                    graphics2.setColor(((byte[]) operands[arg])[0], ((byte[]) operands[arg])[1], ((byte[]) operands[arg])[2]);
                    break;

                case 13:
                    // Opcode 13 takes an int colour key and two flags: extra spacing, and whether
                    // a missing font may be loaded.
                    Renderer.font = getFont(((int[]) operands[arg++])[0], ((boolean[]) operands[arg])[0],
                            ((boolean[]) operands[arg])[1]);
                    break;

                case 14: {
                    char[] text = (char[]) operands[arg++];
                    int[] lines = (int[]) operands[arg++];
                    short[] position = (short[]) operands[arg];
                    int line = lines[0];
                    // position holds x, y and extra line spacing. Example: 3 lines with line
                    // height 10 and spacing 2 give a step of 12 and a block 34 tall; the last line
                    // is drawn at the block's aligned top + 24, then + 12 and + 0.
                    int lineStep = Renderer.getLineHeight() + position[2];
                    short clipY = (short) graphics2.getClipY();
                    short clipHeight = (short) graphics2.getClipHeight();
                    tmpRect[0] = position[0];
                    tmpRect[1] = position[1];
                    tmpRect[2] = 0;
                    tmpRect[3] = (short) (line * lineStep - position[2]);
                    topY = adjustY(tag, group, tmpRect) + (tmpRect[3] - Renderer.getLineHeight());
                    --line;

                    // Lines are drawn bottom-up; those outside the clip are skipped.
                    for (; line >= 0; --line) {
                        // Each line's own width goes into tmpRect, so horizontal alignment applies
                        // line by line.
                        tmpRect[2] = (short) lineWidth(lines, line);

                        if (topY <= clipY + clipHeight && topY + Renderer.getLineHeight() >= clipY) {
                            Renderer.drawText(text, lines[1 + line * 3], lineLength(lines, line), adjustX(tag, group, tmpRect), topY);
                        }

                        topY -= lineStep;
                    }
                    break;
                }

                case 15: {
                    --arg;
                    // Restores the clip saved by the matching opcode 7 or 8.
                    int base = --clipDepth << 2;
                    graphics2.setClip(clipStack[base], clipStack[base + 1], clipStack[base + 2], clipStack[base + 3]);
                    break;
                }

                case 16:
                    --arg;
                    graphics2.setColor(colorStack[--colorDepth]);
                    break;

                case 17: {
                    // Opens a group: five shorts are appended, and the table grows when full.
                    int base = 5 * groupDepth;
                    groupDepth++;

                    if (groupBounds == null || base >= groupBounds.length) {
                        if (groupBounds != null) {
                            short[] oldBounds = groupBounds;
                            groupBounds = new short[base + 5];
                            System.arraycopy(oldBounds, 0, groupBounds, 0, oldBounds.length);
                        } else {
                            groupBounds = new short[40];
                        }
                    }

                    short[] rect = (short[]) operands[arg];
                    short width = rect[2];
                    short height = rect[3];

                    // A nested group without flag 2 is placed inside its parent using the current
                    // tag; a root group or one with flag 2 uses its coordinates as given.
                    if (base != 0 && (rect[4] & 2) == 0) {
                        if (base > 0) {
                            base -= 5;
                            leftX = adjustX(tag, base, rect);
                            topY = adjustY(tag, base, rect);
                            base += 5;
                        }
                    } else {
                        leftX = rect[0];
                        topY = rect[1];
                    }

                    groupBounds[base++] = leftX;
                    groupBounds[base++] = (short) topY;
                    groupBounds[base++] = width;
                    groupBounds[base++] = height;
                    groupBounds[base] = rect[4];

                    // Without flag 1 the clip is saved, then intersected for a nested relative
                    // group and replaced for a root or flag-2 group. With flag 1 the clip is left
                    // alone and the group only positions its content.
                    if ((rect[4] & 1) == 0) {
                        pushClip();

                        if (base >= 5 && (rect[4] & 2) == 0) {
                            graphics2.clipRect(leftX, topY, width, height);
                            break;
                        }

                        graphics2.setClip(leftX, topY, width, height);
                    }
                    break;
                }

                case 18: {
                    --arg;
                    // Closing a group restores the clip only if that group saved one, as its
                    // stored flags record.
                    int base = 5 * --groupDepth;

                    if ((groupBounds[base + 4] & 1) == 0) {
                        int clipBase = --clipDepth << 2;
                        graphics2.setClip(clipStack[clipBase], clipStack[clipBase + 1], clipStack[clipBase + 2], clipStack[clipBase + 3]);
                    }
                    break;
                }

                case 19: {
                    // The tag stack starts with 8 entries and grows by one when full.
                    short depth = tagDepth++;

                    if (tagStack == null || depth == tagStack.length) {
                        if (tagStack != null) {
                            byte[] oldTags = tagStack;
                            tagStack = new byte[tagDepth];
                            System.arraycopy(oldTags, 0, tagStack, 0, depth);
                        } else {
                            tagStack = new byte[8];
                        }
                    }

                    tagStack[depth] = ((byte[]) operands[arg])[0];
                    break;
                }

                case 20:
                    --arg;
                    --tagDepth;
                    break;

                default:
                    break;
            }

            ++opcode;
            ++arg;
        }

        // Resets the recording for the screen so this scene is not replayed again, then gives
        // Renderer back its graphics.
        beginScene((short) -1);
        Renderer.setGraphics(graphics);
        return result;
    }

    private static void pushClip() {
        // The stack starts at 32 shorts (8 clips) and doubles when full.
        short base = (short) (clipDepth++ << 2);

        if (clipStack == null || base == clipStack.length) {
            short[] oldStack = clipStack;
            clipStack = new short[clipStack == null ? 32 : clipStack.length << 1];

            if (oldStack != null) {
                System.arraycopy(oldStack, 0, clipStack, 0, base);
            }
        }

        // Reads Renderer's graphics, which execute points at the target image during replay.
        clipStack[base] = (short) Renderer.getGraphics().getClipX();
        clipStack[base + 1] = (short) Renderer.getGraphics().getClipY();
        clipStack[base + 2] = (short) Renderer.getGraphics().getClipWidth();
        clipStack[base + 3] = (short) Renderer.getGraphics().getClipHeight();
    }

    private static void pushColor() {
        // The stack starts at 8 colours and doubles when full.
        short depth = colorDepth++;

        if (colorStack == null || depth == colorStack.length) {
            int[] oldStack = colorStack;
            colorStack = new int[colorStack == null ? 8 : colorStack.length << 1];

            if (oldStack != null) {
                System.arraycopy(oldStack, 0, colorStack, 0, depth);
            }
        }

        colorStack[depth] = Renderer.getGraphics().getColor();
    }

    // Bits 1, 2, 4 align left, centre, right inside the current group.
    private static short adjustX(byte tag, int group, short[] rect) {
        // Starts from the group's x; with no horizontal bit set, rect[0] is ignored. Example:
        // group x 10 and width 100, rect x 5 and width 20: bit 1 gives 15, bit 2 gives 10 + 40 + 5
        // = 55, bit 4 gives 10 + 100 - 20 - 5 = 85.
        short x = groupBounds[group];

        if ((tag & 1) != 0) {
            x += rect[0];
        } else if ((tag & 2) != 0) {
            x += (groupBounds[group + 2] - rect[2] >> 1) + rect[0];
        } else if ((tag & 4) != 0) {
            x += groupBounds[group + 2] - rect[2] - rect[0];
        }

        return x;
    }

    // Bits 16, 32, 64 align top, middle, bottom inside the current group.
    private static short adjustY(byte tag, int group, short[] rect) {
        // Works like adjustX on the vertical axis; with bit 64, rect[1] lifts the item up from the
        // group's bottom.
        short y = groupBounds[group + 1];

        if ((tag & 16) != 0) {
            y += rect[1];
        } else if ((tag & 32) != 0) {
            y += (groupBounds[group + 3] - rect[3] >> 1) + rect[1];
        } else if ((tag & 64) != 0) {
            y += groupBounds[group + 3] - rect[3] - rect[1];
        }

        return y;
    }

    public static final void setStyle(int index, int value) {
        // Only a change marks the screen and layout dirty; repeating the same value has no effect.
        if (styleValues[index] != value) {
            styleValues[index] = (byte) value;
            needsRedraw = true;
            layoutDirty = true;
        }
    }

    public static final byte getSecondStyle() {
        return styleValues[1];
    }

    public static final byte[] getStyles(byte[] target) {
        // Copies the styles into target, or into a new array when target is null or too short.
        if (target == null || target.length < styleValues.length) {
            target = new byte[styleValues.length];
        }

        System.arraycopy(styleValues, 0, target, 0, styleValues.length);
        return target;
    }

    public static final void setStyles(byte[] values, int unused) {
        // Applies as many leading entries as styleValues holds through setStyle, so only changed
        // values raise the dirty flags; shorter or null arrays are ignored.
        if (values != null && values.length >= styleValues.length) {
            int index = 0;

            for (int source = 0; index < styleValues.length; ++source) {
                setStyle(index, values[source]);
                ++index;
            }
        }
    }

    public static final void drawMenu() {
        // Records the 8-pixel bar: a coloured fill across the canvas, the font for later text, and
        // up to two icons chosen by styleValues.
        layoutDirty = false;
        emitOp((byte) 19);
        byteArgs[0] = 65;
        pushArg(byteArgs);
        emitOp((byte) 17);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = (short) GameScreen.canvasWidth;
        shortArgs[3] = 8;
        shortArgs[4] = 0;
        pushArg(shortArgs);
        emitOp((byte) 11);

        // The fill colour depends on the controller's splash index and state.
        if (GameController.instance.splashIndex == 1 && GameController.instance.state == 20) {
            intArgs[0] = 16711422;
        } else {
            intArgs[0] = 65793;
        }

        pushArg(intArgs);
        // The fill reuses shortArgs, which still holds the bar rectangle; opcode 0 copies only its
        // first four entries.
        emitOp((byte) 0);
        pushArg(shortArgs);
        // Font key with extra spacing off and loading allowed.
        emitOp((byte) 13);
        intArgs[0] = 16711422;
        pushArg(intArgs);
        boolArgs[0] = false;
        boolArgs[1] = true;
        pushArg(boolArgs);

        if (styleValues[0] != 0) {
            // Tag 66 sets bits 2 and 64, centring the first icon at the bottom; y = -1 moves it
            // one pixel lower.
            emitOp((byte) 19);
            byteArgs[0] = 66;
            pushArg(byteArgs);
            emitOp((byte) 4);
            shortArgs[0] = iconIds[styleValues[0]];
            shortArgs[1] = 0;
            shortArgs[2] = -1;
            pushArg(shortArgs);
            emitOp((byte) 20);
        }

        if (styleValues[1] != 0) {
            // Tag 68 right-aligns the second icon at the bottom, 2 pixels in for style 3. An icon
            // 4 high gets y offset (8 - 4) / 2 + 1 = 3 and lands 1 pixel below the bar's top.
            emitOp((byte) 19);
            byteArgs[0] = 68;
            pushArg(byteArgs);
            emitOp((byte) 4);
            shortArgs[0] = iconIds[styleValues[1]];
            shortArgs[1] = (short) (styleValues[1] == 3 ? 2 : 0);
            shortArgs[2] = (short) ((8 - getImage(iconIds[styleValues[1]]).getHeight() >> 1) + 1);
            pushArg(shortArgs);
            emitOp((byte) 20);
        }

        // Unwinds the colour push, the bar group and its tag.
        emitOp((byte) 16);
        emitOp((byte) 18);
        emitOp((byte) 20);
    }

    public static final void drawHeaderBar() {
        // On a full repaint, tiles the gradient strip across the content area and draws image
        // resourceIds[12] centred at the top, 4 pixels down (tag 18 sets bits 2 and 16).
        if (fullRepaint) {
            emitOp((byte) 19);
            byteArgs[0] = 17;
            pushArg(byteArgs);
            emitOp((byte) 17);
            shortArgs[0] = 0;
            shortArgs[1] = 0;
            shortArgs[2] = screenWidth;
            shortArgs[3] = screenHeight;
            shortArgs[4] = 0;
            pushArg(shortArgs);
            drawTiles(resourceIds[13], (short) 0, (short) 0, screenWidth, screenHeight, (short) 1);
            emitOp((byte) 19);
            byteArgs[0] = 18;
            pushArg(byteArgs);
            emitOp((byte) 4);
            shortArgs[0] = resourceIds[12];
            shortArgs[1] = 0;
            shortArgs[2] = 4;
            pushArg(shortArgs);
            emitOp((byte) 20);
            emitOp((byte) 18);
            emitOp((byte) 20);
        }
    }

    // Repeats an 8-pixel tile across the area, horizontally when direction is 1.
    public static void drawTiles(short image, short x, short y, short width, short height, short direction) {
        // The tile count rounds up to whole 8-pixel tiles: width 30 gives 37 >> 3 = 4, and the
        // group clips the last tile. The count is a byte, so above 127 it wraps negative and no
        // tiles are drawn.
        byte tiles = (byte) (direction == 1 ? width + 8 - 1 >> 3 : height + 8 - 1 >> 3);
        emitOp((byte) 17);
        shortArgs[0] = x;
        shortArgs[1] = y;
        shortArgs[2] = width;
        shortArgs[3] = height;
        shortArgs[4] = 0;
        pushArg(shortArgs);
        emitOp((byte) 19);
        byteArgs[0] = 17;
        pushArg(byteArgs);
        short tileX = 0;
        short tileY = 0;

        for (int i = tiles; i > 0; --i) {
            emitOp((byte) 4);
            shortArgs[0] = image;
            shortArgs[1] = tileX;
            shortArgs[2] = tileY;
            pushArg(shortArgs);

            if (direction == 1) {
                tileX += 8;
            } else {
                tileY += 8;
            }
        }

        emitOp((byte) 20);
        emitOp((byte) 18);
    }

    public static final short strLength(char[] text) {
        // Length up to the first '\0', or the whole array if there is none.
        short length = 0;

        for (int capacity = text.length; length < capacity; ++length) {
            if (text[length] == '\0') {
                return length;
            }
        }

        return length;
    }

    public static final short indexOfChar(char[] text, char ch, int from) {
        // Searches from 'from' up to the terminator; returns -1 if the character is absent.
        for (short length = strLength(text); from < length; ++from) {
            if (text[from] == ch) {
                return (short) from;
            }
        }

        return -1;
    }

    public static final byte runLength(char[] text, int start) {
        // Counts how often the character at start repeats in a row; the result is at least 1.
        char ch = text[start];
        byte count = 1;
        short length = strLength(text);

        for (int i = start + 1; i < length && text[i] == ch; ++i) {
            ++count;
        }

        return count;
    }

    public static final char[] formatInt(int value, char[] target, int end) {
        // With no target, counts the digits and allocates exactly that many, writing from the last
        // index. Example: 305 gives digits 2, a 3-character array, then '5', '0', '3' written from
        // right to left.
        if (target == null) {
            int rest = value;

            int digits;
            for (digits = 0; rest / 10 > 0; ++digits) {
                rest /= 10;
            }

            end = digits;
            target = new char[digits + 1];
        }

        // Digits go from end leftwards, so a caller's target needs room to the left of end. A
        // negative value matches no case, writes nothing and ends after one pass.
        while (true) {
            switch (value % 10) {
                case 0:
                    target[end--] = '0';
                    break;

                case 1:
                    target[end--] = '1';
                    break;

                case 2:
                    target[end--] = '2';
                    break;

                case 3:
                    target[end--] = '3';
                    break;

                case 4:
                    target[end--] = '4';
                    break;

                case 5:
                    target[end--] = '5';
                    break;

                case 6:
                    target[end--] = '6';
                    break;

                case 7:
                    target[end--] = '7';
                    break;

                case 8:
                    target[end--] = '8';
                    break;

                case 9:
                    target[end--] = '9';
                    break;

                default:
                    break;
            }

            if ((value /= 10) <= 0) {
                return target;
            }
        }
    }

    public static final void drawText(char[] text, int length, int x, int y, int resource) {
        // Records one region copy from the digit strip per character; each glyph advances by its
        // width plus 1 pixel.
        int offset = 0;

        for (int i = 0; i < length; ++i) {
            emitOp((byte) 5);
            shortArgs[0] = resourceIds[resource];
            char ch = text[i];
            short glyphX = 0;

            // Position of the glyph in the digit strip, summed by falling through.
            switch (ch) {
                case 'x':
                    glyphX = 7;
                case '+':
                    glyphX += 6;
                case '9':
                    glyphX += 6;
                case '8':
                    glyphX += 6;
                case '7':
                    glyphX += 6;
                case '6':
                    glyphX += 6;
                case '5':
                    glyphX += 7;
                case '4':
                    glyphX += 6;
                case '3':
                    glyphX += 6;
                case '2':
                    glyphX += 4;
                case '1':
                    glyphX += 6;
                    break;

                default:
                    break;
            }

            // The fall-through sums the widths of the glyphs before this one in the strip order 0
            // 1 2 3 4 5 6 7 8 9 + x, matching charWidth: '3' starts at 6 + 4 + 6 = 16. Any other
            // character starts at 0 with width 0.
            shortArgs[1] = glyphX;
            shortArgs[2] = 0;
            shortArgs[3] = (short) charWidth(text[i]);
            shortArgs[4] = (short) getImage(resourceIds[resource]).getHeight();
            shortArgs[5] = 0;
            shortArgs[6] = (short) (x + offset);
            shortArgs[7] = (short) y;
            pushArg(shortArgs);
            offset += shortArgs[3] + 1;
        }
    }

    public static final byte charWidth(char ch) {
        // Widths of the glyphs in the digit strip; any other character is 0 wide.
        byte width = 0;

        switch (ch) {
            case '0':
                width = 6;
                break;

            case '1':
                width = 4;
                break;

            case '2':
                width = 6;
                break;

            case '3':
                width = 6;
                break;

            case '4':
                width = 7;
                break;

            case '5':
                width = 6;
                break;

            case '6':
                width = 6;
                break;

            case '7':
                width = 6;
                break;

            case '8':
                width = 6;
                break;

            case '9':
                width = 6;
                break;

            case '+':
                width = 7;
                break;

            case 'x':
                width = 6;
        }

        return width;
    }

    public static int[] gradientColors(int first, int last, int count) {
        int[] colors;
        (colors = new int[count])[0] = first;
        colors[count - 1] = last;
        int red = 164 << gradientShift;
        int green = 112 << gradientShift;
        int blue = 30 << gradientShift;
        int endRed = 174 << gradientShift;
        int endGreen = 27 << gradientShift;
        int endBlue = 20 << gradientShift;
        int stepRed = (endRed - red) / (count - 2);
        int stepGreen = (endGreen - green) / (count - 2);
        int stepBlue = (endBlue - blue) / (count - 2);

        for (int i = 1; i < count - 1; ++i) {
            if (Math.abs(endRed - red) >= Math.abs(stepRed)) {
                red += stepRed;
            } else {
                red = endRed;
            }

            if (Math.abs(endGreen - green) >= Math.abs(stepGreen)) {
                green += stepGreen;
            } else {
                green = endGreen;
            }

            if (Math.abs(endBlue - blue) >= Math.abs(stepBlue)) {
                blue += stepBlue;
            } else {
                blue = endBlue;
            }

            colors[i] = (red >> gradientShift & 255) << 16 | (green >> gradientShift & 255) << 8 | blue >> gradientShift & 255;
        }

        return colors;
    }

    // Paints a dithered two-colour gradient into an 8-pixel wide or high strip image.
    public static final void drawGradientRect(short image, int steps, int fromColor, int toColor, byte flags) {
        getImage(image).getWidth();
        Graphics graphics = getImageGraphics(image);
        // Each channel is moved into bits 16-23 with its low three bits dropped, leaving the lower
        // 16 bits as a fraction so small steps accumulate. Example: 64 steps from 0 to 248 add
        // 3.875 channel units per step.
        int red = fromColor & 0xf80000;
        int endRed = toColor & 0xf80000;
        int green = fromColor << 8 & 0xf80000;
        int endGreen = toColor << 8 & 0xf80000;
        int blue = fromColor << 16 & 0xf80000;
        int endBlue = toColor << 16 & 0xf80000;
        int stepRed = (endRed - red) / steps;
        int stepGreen = (endGreen - green) / steps;
        int stepBlue = (endBlue - blue) / steps;

        for (int i = 0; i < steps; ++i) {
            int dither;
            // Rebuilds the colour from the integer parts of the three channels.
            int base = dither = red >> 16 << 16 | green >> 16 << 8 | blue >> 16;

            // 263172 is added to base on even steps and to dither on odd ones, so the two colours
            // trade places row by row and the odd pixels form a checkerboard.
            if ((i & 1) == 0) {
                base += 263172;
            } else {
                dither += 263172;
            }

            // Flag bit 1 draws 8-pixel rows stepping down, a strip 8 wide; otherwise it draws
            // 8-pixel columns stepping right.
            if ((flags & 1) != 0) {
                graphics.setColor(base);
                graphics.fillRect(0, i, 8, 1);
                graphics.setColor(dither);
                graphics.fillRect(1, i, 1, 1);
                graphics.fillRect(3, i, 1, 1);
                graphics.fillRect(5, i, 1, 1);
                graphics.fillRect(7, i, 1, 1);
            } else {
                graphics.setColor(base);
                graphics.fillRect(i, 0, 1, 8);
                graphics.setColor(dither);
                graphics.fillRect(i, 1, 1, 1);
                graphics.fillRect(i, 3, 1, 1);
                graphics.fillRect(i, 5, 1, 1);
                graphics.fillRect(i, 7, 1, 1);
            }

            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
        }
    }

    public static boolean stepLayout() {
        // Runs the title layout one step per pass, continuing within this call until tryAdvance
        // ends the slice. Returns true while steps remain, and false once the job finished and the
        // counter went back to 1.
        boolean done = false;

        do {
            switch (stepIndex++) {
                case 1:
                    titleChars = loadTextHandle(titleTextBank, titleTextId, null);
                    break;

                case 2:
                    titleWidths = wrapLinesInto(titleChars, titleChars.length, getContentWidth(), null);
                    break;

                case 3:
                    titleRect = layoutPanel(titleRect, titleWidths);
                    break;

                default:
                    done = true;
                    ++stepsDone;
                    stepIndex = 1;
                    break;
            }

            ++turnCount;
        } while (!done && !tryAdvance());

        return !done;
    }

    public static final short getContentWidth() {
        // Screen width less 12 pixels each side and 2 more: 176 gives 150.
        return (short) (screenWidth - 12 * 2 - Math.abs(-2));
    }

    public static final short[] layoutPanel(short[] rect, int[] lines) {
        // Sizes a panel for wrapped lines with 7 pixels of padding per side and line height + 2
        // per line. It then grows the smaller side towards a 16:10 width-to-height ratio, capped
        // by content width plus padding and by screen height less 12.
        if (rect == null) {
            rect = new short[5];
        }

        short maxWidth = getContentWidth();
        int maxHeight = screenHeight - 5 * 2 - Math.abs(-2);
        // x 1 and y -1 are offsets from the centred position that drawTitle's tag 34 gives; flag 1
        // makes the group position its content without clipping.
        rect[0] = 1;
        rect[1] = -1;
        rect[2] = (short) (maxLineWidth(lines) + 7 * 2);
        rect[3] = (short) (lines[0] * (Renderer.font.lineHeight + 2) - 2 + 7 * 2);
        rect[4] = 1;

        // Example: 2 lines of height 10 and a widest line of 60 give 74 by 36; in portrait the
        // width stays 74 (above 576 / 10) and the height rises to 740 >> 4 = 46.
        if (screenHeight > screenWidth) {
            rect[2] = (short) Math.min(Math.max(rect[2], (rect[3] << 4) / 10), maxWidth + 7 * 2);
            rect[3] = (short) Math.min(Math.max(rect[3], rect[2] * 10 >> 4), maxHeight);
        } else {
            rect[3] = (short) Math.min(Math.max(rect[3], rect[2] * 10 >> 4), maxHeight);
            rect[2] = (short) Math.min(Math.max(rect[2], (rect[3] << 4) / 10), maxWidth + 7 * 2);
        }

        return rect;
    }

    public static final void drawTitle(short[] rect, char[] text, int[] lines) {
        // Records the title panel centred on screen, with its layered frame and the wrapped text.
        emitOp((byte) 19);
        byteArgs[0] = 17;
        pushArg(byteArgs);
        // A screen-size root group with flag 2, placed absolutely with its clip replaced.
        emitOp((byte) 17);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = screenWidth;
        shortArgs[3] = screenHeight;
        shortArgs[4] = 2;
        pushArg(shortArgs);
        emitOp((byte) 19);
        byteArgs[0] = 34;
        pushArg(byteArgs);
        // The panel group is centred inside it by tag 34.
        emitOp((byte) 17);
        pushArg(rect);
        emitOp((byte) 19);
        byteArgs[0] = 17;
        pushArg(byteArgs);
        emitOp((byte) 11);
        intArgs[0] = 8921634;
        pushArg(intArgs);
        // A fill offset by (-2, 2) under the panel.
        emitOp((byte) 0);
        shortArgs[0] = -2;
        shortArgs[1] = 2;
        shortArgs[2] = rect[2];
        shortArgs[3] = rect[3];
        pushArg(shortArgs);
        emitOp((byte) 11);
        intArgs[0] = 65793;
        pushArg(intArgs);
        // Three more fills, each inset further, build the frame; four colour pops follow for the
        // four pushes.
        emitOp((byte) 0);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = (short) (rect[2] - 1);
        shortArgs[3] = (short) (rect[3] - 1);
        pushArg(shortArgs);
        emitOp((byte) 0);
        shortArgs[0] = 1;
        shortArgs[1] = 1;
        shortArgs[2] = (short) (rect[2] - 1);
        shortArgs[3] = (short) (rect[3] - 1);
        pushArg(shortArgs);
        emitOp((byte) 11);
        intArgs[0] = 1971477;
        pushArg(intArgs);
        emitOp((byte) 0);
        shortArgs[0] = 1;
        shortArgs[1] = 1;
        shortArgs[2] = (short) (rect[2] - 2);
        shortArgs[3] = (short) (rect[3] - 2);
        pushArg(shortArgs);
        emitOp((byte) 11);
        intArgs[0] = 15641258;
        pushArg(intArgs);
        emitOp((byte) 0);
        shortArgs[0] = 2;
        shortArgs[1] = 2;
        shortArgs[2] = (short) (rect[2] - 4);
        shortArgs[3] = (short) (rect[3] - 4);
        pushArg(shortArgs);
        emitOp((byte) 16);
        emitOp((byte) 16);
        emitOp((byte) 16);
        emitOp((byte) 16);
        emitOp((byte) 20);
        emitOp((byte) 13);
        intArgs[0] = 65793;
        pushArg(intArgs);
        boolArgs[0] = false;
        boolArgs[0] = false;
        pushArg(boolArgs);
        // After the tag 17 pop, tag 34 is on top again, so each line is centred and the block is
        // centred vertically in the panel.
        emitOp((byte) 14);
        pushArg(text);
        pushArg(lines);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = 2;
        pushArg(shortArgs);
        emitOp((byte) 18);
        emitOp((byte) 18);
        emitOp((byte) 20);
        emitOp((byte) 20);
    }

    public static final short[] layoutSummary(short[] rect) {
        // Same sizing as layoutPanel, but starting from summaryRect's size instead of measured
        // lines.
        if (rect == null) {
            rect = new short[5];
        }

        short maxWidth = (short) (screenWidth - 12 * 2 - Math.abs(-2));
        int maxHeight = screenHeight - 5 * 2 - Math.abs(-2);
        rect[0] = 1;
        rect[1] = -1;
        rect[2] = (short) (summaryRect[2] + 7 * 2);
        rect[3] = (short) (summaryRect[3] + 7 * 2);
        rect[4] = 1;

        if (screenHeight > screenWidth) {
            rect[2] = (short) Math.min(Math.max(rect[2], (rect[3] << 4) / 10), maxWidth + 7 * 2);
            rect[3] = (short) Math.min(Math.max(rect[3], rect[2] * 10 >> 4), maxHeight);
        } else {
            rect[3] = (short) Math.min(Math.max(rect[3], rect[2] * 10 >> 4), maxHeight);
            rect[2] = (short) Math.min(Math.max(rect[2], (rect[3] << 4) / 10), maxWidth + 7 * 2);
        }

        return rect;
    }

    public static final void drawSummary(short[] rect) {
        // Records the summary box: buttonRect centred on screen, the summary group and rect inside
        // it, then labelChars.
        emitOp((byte) 19);
        byteArgs[0] = 17;
        pushArg(byteArgs);
        emitOp((byte) 17);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = screenWidth;
        shortArgs[3] = screenHeight;
        shortArgs[4] = 2;
        pushArg(shortArgs);
        emitOp((byte) 19);
        byteArgs[0] = 34;
        pushArg(byteArgs);
        emitOp((byte) 17);
        pushArg(buttonRect);

        // The frame is drawn only on a full repaint, with the same layered fills as drawTitle.
        if (fullRepaint) {
            emitOp((byte) 19);
            byteArgs[0] = 17;
            pushArg(byteArgs);
            emitOp((byte) 11);
            intArgs[0] = 8921634;
            pushArg(intArgs);
            emitOp((byte) 0);
            shortArgs[0] = -2;
            shortArgs[1] = 2;
            shortArgs[2] = buttonRect[2];
            shortArgs[3] = buttonRect[3];
            pushArg(shortArgs);
            emitOp((byte) 11);
            intArgs[0] = 65793;
            pushArg(intArgs);
            emitOp((byte) 0);
            shortArgs[0] = 0;
            shortArgs[1] = 0;
            shortArgs[2] = (short) (buttonRect[2] - 1);
            shortArgs[3] = (short) (buttonRect[3] - 1);
            pushArg(shortArgs);
            emitOp((byte) 0);
            shortArgs[0] = 1;
            shortArgs[1] = 1;
            shortArgs[2] = (short) (buttonRect[2] - 1);
            shortArgs[3] = (short) (buttonRect[3] - 1);
            pushArg(shortArgs);
            emitOp((byte) 11);
            intArgs[0] = 1971477;
            pushArg(intArgs);
            emitOp((byte) 0);
            shortArgs[0] = 1;
            shortArgs[1] = 1;
            shortArgs[2] = (short) (buttonRect[2] - 2);
            shortArgs[3] = (short) (buttonRect[3] - 2);
            pushArg(shortArgs);
            emitOp((byte) 11);
            intArgs[0] = 15641258;
            pushArg(intArgs);
            emitOp((byte) 0);
            shortArgs[0] = 2;
            shortArgs[1] = 2;
            shortArgs[2] = (short) (buttonRect[2] - 4);
            shortArgs[3] = (short) (buttonRect[3] - 4);
            pushArg(shortArgs);
            emitOp((byte) 16);
            emitOp((byte) 16);
            emitOp((byte) 16);
            emitOp((byte) 16);
            emitOp((byte) 20);
        }

        emitOp((byte) 17);
        pushArg(summaryRect);
        emitOp((byte) 19);
        byteArgs[0] = 18;
        pushArg(byteArgs);
        emitOp((byte) 17);
        pushArg(rect);

        // Otherwise only the innermost fill of the frame is redrawn, in an absolute screen group
        // with flags 3, which keeps the clip set by the enclosing groups.
        if (!fullRepaint) {
            emitOp((byte) 19);
            byteArgs[0] = 17;
            pushArg(byteArgs);
            emitOp((byte) 17);
            shortArgs[0] = 0;
            shortArgs[1] = 0;
            shortArgs[2] = screenWidth;
            shortArgs[3] = screenHeight;
            shortArgs[4] = 3;
            pushArg(shortArgs);
            emitOp((byte) 19);
            byteArgs[0] = 34;
            pushArg(byteArgs);
            emitOp((byte) 17);
            pushArg(buttonRect);
            emitOp((byte) 19);
            byteArgs[0] = 17;
            pushArg(byteArgs);
            emitOp((byte) 11);
            intArgs[0] = 15641258;
            pushArg(intArgs);
            emitOp((byte) 0);
            shortArgs[0] = 2;
            shortArgs[1] = 2;
            shortArgs[2] = (short) (buttonRect[2] - 4);
            shortArgs[3] = (short) (buttonRect[3] - 4);
            pushArg(shortArgs);
            emitOp((byte) 16);
            emitOp((byte) 20);
            emitOp((byte) 18);
            emitOp((byte) 20);
            emitOp((byte) 18);
            emitOp((byte) 20);
        }

        emitOp((byte) 13);
        intArgs[0] = 65793;
        pushArg(intArgs);
        boolArgs[0] = false;
        boolArgs[0] = false;
        pushArg(boolArgs);
        emitOp((byte) 14);
        pushArg(labelChars);
        pushArg(labelWidths);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = 2;
        pushArg(shortArgs);
        emitOp((byte) 18);
        emitOp((byte) 20);
        emitOp((byte) 18);
        emitOp((byte) 18);
        emitOp((byte) 20);
        emitOp((byte) 18);
        emitOp((byte) 20);
    }

    public static boolean stepRender() {
        // Builds background pieces one step per pass, yielding through tryAdvance like stepLayout.
        // Each drawing step records with beginScene(bgImageId) and replays into the background
        // image with execute at once.
        boolean done = false;

        do {
            switch (stepIndex++) {
                case 1:
                    // Paints the gradient strip with one row per content pixel, starting from the
                    // current level's cell colour.
                    drawGradientRect(resourceIds[13], screenHeight, Level.cellColors[Level.currentIndex], 65793, (byte) 1);
                    break;

                case 2:
                    beginScene(bgImageId);
                    // Tag 18 centres the screen-sized group at the top of the background image,
                    // which can be wider than the screen; the strip is then tiled across it.
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 17;
                    pushArg(byteArgs);
                    drawTiles(resourceIds[13], (short) 0, (short) 0, screenWidth, screenHeight, (short) 1);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;

                case 3:
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 17;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    // A box at (5, 25), 95 wide, wider by the overflow when the label fits without
                    // scrolling; this matches the 91-pixel window drawBackdrop opens at (7, 27).
                    shortArgs[0] = 5;
                    shortArgs[1] = 25;

                    if (!overflowing && overflow > 0) {
                        shortArgs[2] = (short) (95 + overflow);
                    } else {
                        shortArgs[2] = 95;
                    }

                    shortArgs[3] = (short) (Renderer.font.lineHeight + 4);
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 65793;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 16711422;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    // The second fill is the first rectangle inset by one pixel, leaving a 1-pixel
                    // border.
                    ++shortArgs[0];
                    ++shortArgs[1];
                    shortArgs[2] -= 2;
                    shortArgs[3] -= 2;
                    pushArg(shortArgs);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;

                case 4:
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 17;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 10;
                    // A 32-pixel square below the box: 25 plus the box height (line height + 4)
                    // plus 5.
                    shortArgs[1] = (short) (25 + Renderer.font.lineHeight + 4 + 5);
                    shortArgs[2] = 32;
                    shortArgs[3] = 32;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 65793;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;

                case 5:
                    // Repaints the first 30 rows of the strip from the colour chosen by
                    // colorIndex, for the 30-pixel tiles of step 6.
                    drawGradientRect(resourceIds[13], 30,
                            (levelColors == null ? (levelColors = new int[]{9471, 1953792, 16769792, 16560397, 16529933, 13107200})
                                    : levelColors)[colorIndex], 65793, (byte) 1);
                    break;

                case 6:
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 17;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 10;
                    shortArgs[1] = (short) (25 + Renderer.font.lineHeight + 4 + 5);
                    shortArgs[2] = 32;
                    shortArgs[3] = 32;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    // Tiles that strip inside the square, 1 pixel in from its corner.
                    drawTiles(resourceIds[13], (short) 1, (short) 1, (short) 30, (short) 30, (short) 1);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;

                case 7:
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 17;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 10;
                    shortArgs[1] = (short) (25 + Renderer.font.lineHeight + 4 + 5);
                    shortArgs[2] = 32;
                    shortArgs[3] = 32;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    // Copies cell selectedIndex of the 30-pixel sprite sheet into the same square.
                    emitOp((byte) 5);
                    shortArgs[0] = resourceIds[6];
                    shortArgs[1] = (short) (selectedIndex * 30);
                    shortArgs[2] = 0;
                    shortArgs[3] = 30;
                    shortArgs[4] = 30;
                    shortArgs[5] = 0;
                    shortArgs[6] = 1;
                    shortArgs[7] = 1;
                    pushArg(shortArgs);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;

                case 8: {
                    // Joins nameChars with the formatted number through
                    // GameScreen2.joinWithSeparator and wraps the result to the screen width for
                    // step 9.
                    char[] text = GameScreen2.joinWithSeparator(nameChars, '_', new char[][]{formatInt(numberValue, null, 0)});
                    lineChars = text;
                    wrappedLines = wrapLinesInto(text, text.length, screenWidth, null);
                    break;
                }

                case 9: {
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    // Tag 20 sets bits 4 and 16, placing the panel at the top, 10 pixels from the
                    // right edge.
                    byteArgs[0] = 20;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 10;
                    shortArgs[1] = (short) (25 + Renderer.font.lineHeight + 4 + 5);
                    short panelWidth;
                    // Panel size: widest line plus 4, and lines times (line height + 2) less 2
                    // plus 4.
                    shortArgs[2] = panelWidth = (short) (maxLineWidth(wrappedLines) + 4);
                    short panelHeight;
                    shortArgs[3] = panelHeight = (short) (wrappedLines[0] * (Renderer.font.lineHeight + 2) - 2 + 4);
                    shortArgs[4] = 1;
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 16711422;
                    pushArg(intArgs);
                    // Two overlapping fills, one a pixel narrower and one a pixel shorter, leave
                    // the four corner pixels unpainted before the inner fill.
                    emitOp((byte) 0);
                    shortArgs[0] = 1;
                    shortArgs[1] = 0;
                    shortArgs[2] = (short) (panelWidth - 2);
                    shortArgs[3] = panelHeight;
                    pushArg(shortArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 0;
                    shortArgs[1] = 1;
                    shortArgs[2] = panelWidth;
                    shortArgs[3] = (short) (panelHeight - 2);
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 65793;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 1;
                    shortArgs[1] = 1;
                    shortArgs[2] = (short) (panelWidth - 2);
                    shortArgs[3] = (short) (panelHeight - 2);
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 34;
                    pushArg(byteArgs);
                    // Colour key, then the two flags, pushed in the int-then-boolean order of
                    // opcode 13's layout.
                    emitOp((byte) 13);
                    intArgs[0] = 16711422;
                    boolArgs[0] = false;
                    boolArgs[1] = false;
                    pushArg(intArgs);
                    pushArg(boolArgs);
                    emitOp((byte) 14);
                    pushArg(lineChars);
                    pushArg(wrappedLines);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = 2;
                    pushArg(shortArgs);
                    // Unwinds the text tag, both colour pushes, the panel group, its tag, the
                    // screen group and its tag.
                    emitOp((byte) 20);
                    emitOp((byte) 16);
                    emitOp((byte) 16);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;
                }

                case 10: {
                    // Joins pathChars with line colorIndex of fullText, as spans lays it out, and
                    // wraps the result for step 11.
                    char[] text = GameScreen2.joinWithSeparator(pathChars, '_', new char[][]{copyLine(fullText, spans, colorIndex)});
                    lineChars = text;
                    wrappedLines = wrapLinesInto(text, text.length, screenWidth, null);
                    break;
                }

                case 11: {
                    beginScene(bgImageId);
                    emitOp((byte) 19);
                    byteArgs[0] = 18;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = screenWidth;
                    shortArgs[3] = screenHeight;
                    shortArgs[4] = 0;
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    // Tag 68 places this panel at the bottom right, 10 pixels in from both edges.
                    byteArgs[0] = 68;
                    pushArg(byteArgs);
                    emitOp((byte) 17);
                    shortArgs[0] = 10;
                    shortArgs[1] = 10;
                    short panelWidth;
                    shortArgs[2] = panelWidth = (short) (maxLineWidth(wrappedLines) + 4);
                    short panelHeight;
                    shortArgs[3] = panelHeight = (short) (wrappedLines[0] * (Renderer.font.lineHeight + 2) - 2 + 4);
                    shortArgs[4] = 1;
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 16711422;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 1;
                    shortArgs[1] = 0;
                    shortArgs[2] = (short) (panelWidth - 2);
                    shortArgs[3] = panelHeight;
                    pushArg(shortArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 0;
                    shortArgs[1] = 1;
                    shortArgs[2] = panelWidth;
                    shortArgs[3] = (short) (panelHeight - 2);
                    pushArg(shortArgs);
                    emitOp((byte) 11);
                    intArgs[0] = 65793;
                    pushArg(intArgs);
                    emitOp((byte) 0);
                    shortArgs[0] = 1;
                    shortArgs[1] = 1;
                    shortArgs[2] = (short) (panelWidth - 2);
                    shortArgs[3] = (short) (panelHeight - 2);
                    pushArg(shortArgs);
                    emitOp((byte) 19);
                    byteArgs[0] = 34;
                    pushArg(byteArgs);
                    emitOp((byte) 13);
                    intArgs[0] = 16711422;
                    boolArgs[0] = false;
                    boolArgs[1] = false;
                    pushArg(intArgs);
                    pushArg(boolArgs);
                    emitOp((byte) 14);
                    pushArg(lineChars);
                    pushArg(wrappedLines);
                    shortArgs[0] = 0;
                    shortArgs[1] = 0;
                    shortArgs[2] = 2;
                    pushArg(shortArgs);
                    emitOp((byte) 20);
                    emitOp((byte) 16);
                    emitOp((byte) 16);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    emitOp((byte) 18);
                    emitOp((byte) 20);
                    execute();
                    break;
                }

                default:
                    done = true;
                    ++stepsDone;
                    stepIndex = 1;
                    break;
            }

            ++turnCount;
        } while (!done && !tryAdvance());

        return !done;
    }

    public static void initScroll() {
        // Measures how far the first hint line passes the 92-pixel window. Over 10 pixels it
        // scrolls; 0 to 10 widens the window and aligns left (tag 17); a line that fits is centred
        // (tag 18). Example: a 120-pixel line gives 28 and scrolls.
        overflow = (short) (lineWidth(textLines, 0) - 91 - 1);

        if (overflow > 10) {
            overflowing = true;
            statusIconId = 17;
        } else {
            overflowing = false;

            if (overflow >= 0) {
                statusIconId = 17;
            } else {
                statusIconId = 18;
            }
        }

        // Reuses the timer from an earlier call, or takes a new handle.
        if (timerSlot >= 0) {
            resetTimer(timerSlot);
        } else {
            timerSlot = allocTimer();
        }

        scrollX = 0;
        scrollY = 0;
        animTime = 0;
        animState = 0;
    }

    // States: 0 wait, 1 scroll sideways, 2 wait, 3 scroll the next copy up.
    public static void updateScroll() {
        // Does nothing unless the line is long enough to scroll.
        if (overflowing) {
            // carry passes time left over from a finished wait into the next state within the same
            // call, so no milliseconds are lost; -1 means there is none.
            short carry = -1;

            while (true) {
                switch (animState) {
                    case 0: {
                        short elapsed;

                        // Waits 3 seconds on the timer before sliding.
                        if ((elapsed = (short) updateTimer(timerSlot)) >= 3000) {
                            carry = (short) (elapsed - 3000);
                            animState = 1;
                            continue;
                        }

                        return;
                    }

                    case 1: {
                        if (carry >= 0) {
                            animTime = carry;
                        } else {
                            animTime += Util.lastElapsed;
                        }

                        // Moves at 20 pixels per second and keeps the leftover time. Example:
                        // animTime 130 gives 2600 / 1000 = 2 pixels, with (2600 - 2000) / 20 = 30
                        // ms kept.
                        int scaled = animTime * 20;
                        int pixels = scaled / 1000;

                        if (pixels > 0) {
                            scrollX -= pixels;

                            // Stops with the line's right end at the window edge, scrollX =
                            // -overflow, and starts a 1-second wait.
                            if (scrollX + overflow > 0) {
                                animTime = (scaled - pixels * 1000) / 20;
                            } else {
                                animTime = 0;
                                scrollX = (short) -overflow;
                                animState = 2;
                                resetTimer(timerSlot);
                            }

                            needsRedraw = true;
                        }

                        return;
                    }

                    case 2: {
                        short elapsed;

                        // After a 1-second pause the label scrolls up.
                        if ((elapsed = (short) updateTimer(timerSlot)) >= 1000) {
                            carry = (short) (elapsed - 1000);
                            animState = 3;
                            continue;
                        }

                        return;
                    }

                    case 3: {
                        if (carry >= 0) {
                            animTime = carry;
                        } else {
                            animTime += Util.lastElapsed;
                        }

                        int scaled = animTime * 20;
                        int pixels = scaled / 1000;

                        if (pixels > 0) {
                            scrollY -= pixels;

                            // Scrolls up by one line (line height + 2). The second copy then sits
                            // at (0, 0), so resetting both offsets to 0 shows the same picture.
                            if (scrollY + Renderer.font.lineHeight + 2 > 0) {
                                animTime = (scaled - pixels * 1000) / 20;
                            } else {
                                animTime = 0;
                                scrollX = 0;
                                scrollY = 0;
                                animState = 0;
                                resetTimer(timerSlot);
                            }

                            needsRedraw = true;
                        }

                        return;
                    }

                    default:
                        return;
                }
            }
        }
    }

    public static final void drawBackdrop() {
        // Records the label window: a group at (7, 27), 91 wide (plus the overflow when it fits
        // without scrolling) and one line tall, whose clip cuts the scrolling text.
        emitOp((byte) 17);
        shortArgs[0] = 7;
        shortArgs[1] = 27;

        if (!overflowing && overflow > 0) {
            shortArgs[2] = (short) (91 + overflow);
        } else {
            shortArgs[2] = 91;
        }

        shortArgs[3] = (short) Renderer.font.lineHeight;
        shortArgs[4] = 0;
        pushArg(shortArgs);

        // Without a full repaint, the background under the window is redrawn first: an absolute
        // screen group with flags 3 keeps the window's clip, and offsetRect's flag makes
        // drawBackground record although fullRepaint is clear.
        if (!fullRepaint) {
            emitOp((byte) 17);
            shortArgs[0] = 0;
            shortArgs[1] = 0;
            shortArgs[2] = (short) GameScreen.canvasWidth;
            shortArgs[3] = (short) GameScreen.canvasHeight;
            shortArgs[4] = 3;
            pushArg(shortArgs);
            offsetRect[0] = 0;
            offsetRect[1] = 0;
            offsetRect[2] = 0;
            offsetRect[3] = 0;
            offsetRect[4] = 1;
            drawBackground();
            emitOp((byte) 18);
        }

        emitOp((byte) 19);
        // statusIconId is used as the alignment tag of the text.
        byteArgs[0] = statusIconId;
        pushArg(byteArgs);
        emitOp((byte) 13);
        intArgs[0] = 65793;
        boolArgs[0] = false;
        boolArgs[1] = false;
        pushArg(intArgs);
        pushArg(boolArgs);

        // States 0, 2 and 3 also draw a second copy one line lower, starting where the first
        // copy's scroll ends (x = scrollX + overflow); state 1 draws only the sliding copy.
        switch (animState) {
            case 0:
            case 2:
            case 3:
                emitOp((byte) 14);
                pushArg(hintChars);
                pushArg(textLines);
                shortArgs[0] = (short) (scrollX + overflow);
                shortArgs[1] = (short) (scrollY + Renderer.font.lineHeight + 2);
                shortArgs[2] = 2;
                pushArg(shortArgs);
                // falls through: the current copy is drawn as well
            case 1:
                emitOp((byte) 14);
                pushArg(hintChars);
                pushArg(textLines);
                shortArgs[0] = scrollX;
                shortArgs[1] = scrollY;
                shortArgs[2] = 2;
                pushArg(shortArgs);
                break;

            default:
                break;
        }

        emitOp((byte) 20);
        emitOp((byte) 18);
    }

    public static char[] expandAppName(String text) {
        int index;

        // Replaces the first ~GAMENAME~ and the first ~GAMEVERSION~ with the MIDlet-Name and
        // MIDlet-Version application properties, using "Undefined" and "0.0.0" when one is
        // missing. midlet is set by reset, which has to run first.
        if ((index = text.indexOf("~GAMENAME~")) >= 0) {
            String name = midlet.getAppProperty("MIDlet-Name");

            if (name == null) {
                name = "Undefined";
            }

            text = text.substring(0, index) + name + text.substring(index + "~GAMENAME~".length(), text.length());
        }

        if ((index = text.indexOf("~GAMEVERSION~")) >= 0) {
            String version = midlet.getAppProperty("MIDlet-Version");

            if (version == null) {
                version = "0.0.0";
            }

            text = text.substring(0, index) + version + text.substring(index + "~GAMEVERSION~".length(), text.length());
        }

        return text.toCharArray();
    }

    public static final char[] replaceToken(char[] text, char token, char[] replacement) {
        // Replaces the first run of token with replacement. Example: "Score ###" with token '#'
        // and replacement "42" gives start 6, a run of 3 and a result of length 9 + 2 - 3 = 8,
        // "Score 42".
        short start = indexOfChar(text, token, 0);
        short tokenLength = (short) runLength(text, start);
        char[] result = new char[text.length + replacement.length - tokenLength];

        if (start > 0) {
            System.arraycopy(text, 0, result, 0, start);
        }

        System.arraycopy(replacement, 0, result, start, replacement.length);

        // The tail after the run is copied unless the token starts at the last index.
        if (start < text.length - 1) {
            System.arraycopy(text, start + tokenLength, result, start + replacement.length, text.length - (start + tokenLength));
        }

        return result;
    }

    public static final char[] copySpan(char[] text, int[] layout, int line, int maxLength) {
        // Copies the first line of layout, cut to maxLength characters.
        char[] result = new char[Math.min(lineLength(layout, 0), maxLength)];
        System.arraycopy(text, layout[1], result, 0, result.length);
        return result;
    }

    public static final void drawWrapped(short image, char[] text, int[] lines) {
        // Renders wrapped text into image and replays it at once: one fill covering the image,
        // then the lines from its top-left (beginScene's tag 17) with no extra spacing.
        beginScene(image);
        short width = (short) getImage(image).getWidth();
        short height = (short) getImage(image).getHeight();
        emitOp((byte) 17);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = width;
        shortArgs[3] = height;
        shortArgs[4] = 0;
        pushArg(shortArgs);
        emitOp((byte) 11);
        intArgs[0] = 65793;
        pushArg(intArgs);
        emitOp((byte) 0);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = width;
        shortArgs[3] = height;
        pushArg(shortArgs);
        // The colour is popped before the text, which is drawn with the font chosen by opcode 13.
        emitOp((byte) 16);
        emitOp((byte) 13);
        intArgs[0] = 16711422;
        pushArg(intArgs);
        boolArgs[0] = false;
        boolArgs[0] = false;
        pushArg(boolArgs);
        emitOp((byte) 14);
        pushArg(text);
        pushArg(lines);
        shortArgs[0] = 0;
        shortArgs[1] = 0;
        shortArgs[2] = 0;
        pushArg(shortArgs);
        emitOp((byte) 18);
        execute();
    }
}
