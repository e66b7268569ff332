/**
 * Decodes a packaged layout stream into shared static tables of groups, cells and tiles, then
 * replays one group at a time as display-list drawing operations, with an animated slide between
 * groups. initialize() runs first and in resumable steps keyed on DisplayList.stepIndex: it
 * opens a text pack, reads five style records and allocates the tables. start() enters mode 0,
 * whose step() passes call decodeFrame() until the whole layout is read, then mode 1 prepares the
 * replay and chains to mode 2. In mode 2 step() emits one tile per pass, mode 3 plays the
 * transition, mode 4 waits for input and mode 5 ends the session. render() draws whatever the
 * current mode needs, and pause() or start() carry styles and the group position across an
 * interruption.
 */
public final class Session {
    /**
     * Indexed by currentIndex in setMode(1) and compared with Level.instance.offset - 1 to choose
     * which MenuPanel state bits to set; it has 34 entries, as baseCodes does, so every valid
     * currentIndex has an entry in both.
     */
    private static byte[] levelTable = { 0, 1, 3, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 20, 22, 23, 24, 25, 27, 28, 30, 32, 33, 34, 35, 37, 38, 40, 41, 43, 44, 46, 47, 48 };

    /**
     * Resource codes given to Factory.loadPackaged: decodeFrame loads the entry at currentIndex as
     * the layout stream, and initialize loads entry 0 and releases it at once.
     */
    private static final short[] baseCodes;

    /**
     * Set once the current group's 6-byte header has been read in decodeFrame and cleared when
     * that group's cells are all read, so the next pass reads a fresh header.
     */
    private boolean headerRead;
    /**
     * True while decodeFrame is reading the tile records of the current cell; cleared after the
     * last tile so the next pass reads a new cell header.
     */
    private boolean blockActive;
    /**
     * Set when decoding has finished; every later start() skips decoding and goes straight to mode
     * 1, because the static tables already hold the layout.
     */
    private boolean started;
    /**
     * Turn target given to DisplayList.setTurnLimit; decodeFrame and mode 2 compare
     * DisplayList.turnCount with it to decide when a frame is ready and when to sleep.
     */
    private static short turnTarget;
    /**
     * Sub-step of initialize step 7: values 1 to 3 allocate the group, cell and tile tables in
     * turn, and any value above 3 moves on to loading.
     */
    private static byte stage;

    /**
     * Stream of the packaged resource being read; set to null once its records are all consumed.
     */
    private static ByteStream reader;
    /**
     * Byte offset in reader where the next record starts; each record advances it by readLen.
     */
    private static short readPos;

    /**
     * Number of groups in the layout, read from byte 2 of the stream.
     */
    private byte groupCount;
    /**
     * Position of the current tile within its cell; when it reaches cellTileCounts[cellIndex] both
     * decoding and replay move to the next cell.
     */
    private byte tileInCell;
    /**
     * Position of the current cell within its group, compared with groupCellCounts[groupIndex].
     */
    private byte cellInGroup;
    /**
     * Current group; decodeFrame fills it and mode 2 replays it, and both advance it by one when
     * the group is done.
     */
    private byte groupIndex;

    /**
     * Group whose transition is playing in mode 3; setMode(3) sets it to groupIndex - 1 because
     * groupIndex has already moved on, and start() resumes here after a pause.
     */
    private byte prevGroup;
    /**
     * Global index into the cell tables, never reset per group; groupFirstCells records where each
     * group's cells begin.
     */
    private short cellIndex;
    /**
     * Global index into the tile tables; indices records where each cell's tiles begin.
     */
    private short tileIndex;

    /**
     * Progress of the second transition phase, from 0 to 100.
     */
    private short secondProgress;
    /**
     * Progress of the first transition phase, from 0 to 100.
     */
    private short firstProgress;
    /**
     * True while the first transition phase runs; render() then draws the shifted group rectangle.
     */
    private boolean firstPhase;
    /**
     * True while the second transition phase runs; render() then draws the shifted background.
     */
    private boolean secondPhase;
    /**
     * Set when both transition phases reached 100; the next mode-3 pass leaves the transition.
     */
    private boolean finished;

    /**
     * Set by pause() and consumed by start(), which then restores savedStyles and resumes at
     * prevGroup instead of group 0.
     */
    private boolean pendingPause;

    /**
     * Style state saved by pause() through DisplayList.getStyles, which is passed this array back
     * on each call.
     */
    private byte[] savedStyles;
    /**
     * Horizontal shift computed by setOffset for the transition; 0 when the transition kind moves
     * vertically or is none.
     */
    private short offsetX;

    /**
     * Vertical shift computed by setOffset for the transition.
     */
    private short offsetY;
    /**
     * Set by every start(); the first setMode(3) after it forces firstKind to 0 and clears it, so the
     * first transition skips its first phase.
     */
    private boolean firstPass;
    /**
     * Set by setMode(1) and cleared when a transition completes; after a group is emitted it
     * chooses mode 3 while true and mode 4 otherwise.
     */
    private boolean hasMore;
    /**
     * Time the current transition phase began, taken from Util.lastTime; each phase lasts 500 ms
     * from here.
     */
    private long startTime;
    /**
     * Transition kind of the second phase, the high nibble of groupTransitions for prevGroup; 0 or less
     * makes the phase jump to 100.
     */
    private byte secondKind;
    /**
     * Transition kind of the first phase, from the low nibble of groupTransitions; values 1 to 4 animate, 0
     * or less skips the phase.
     */
    private byte firstKind;

    /**
     * Current state of the mode machine used by step() and render(); only setMode writes it.
     */
    private byte mode;
    /**
     * Set when the last group has been shown; the next transition ends in mode 5 after its first
     * phase instead of running the second.
     */
    private boolean atEnd;

    /**
     * Font image of the text tile being emitted; also assigned to Renderer.font and cleared once
     * the tile's ops are pushed.
     */
    private BitmapEntry pixelSource;

    /**
     * Four ints per style slot, written by initialize: index 0 is the 24-bit value passed to
     * getFont, index 2 the fill colour and index 3 the border colour.
     */
    private static int[] styleValues;
    /**
     * Loop counter over the five style records in initialize step 5.
     */
    private static byte styleIndex;
    /**
     * Two values per group from its header: the width at index 0 and the height at index 1; replay
     * uses the height minus 8 as the clip height.
     */
    private static short[] groupSizes;
    /**
     * Two nibbles per group from header byte 5: index 0 feeds secondKind and index 1 feeds firstKind.
     */
    private static byte[] groupTransitions;
    /**
     * First cell index of each group, so setMode(1) can jump into the global cell tables.
     */
    private static short[] groupFirstCells;
    /**
     * Number of cells in each group, from header byte 1.
     */
    private static byte[] groupCellCounts;
    /**
     * Number of tiles in each group, counted while decoding; mode 2 sets its turn limit to this
     * count plus one.
     */
    private static short[] groupTileCounts;
    /**
     * Four shorts per cell in the order left, right, top, bottom, each a signed 12-bit coordinate.
     */
    private static short[] rects;
    /**
     * Number of tiles in each cell, the high nibble of the cell's first byte.
     */
    private static byte[] cellTileCounts;
    /**
     * Whether the cell has an outline colour; if so every tile kind strokes the cell rectangle
     * with colors[cell].
     */
    private static boolean[] hasColor;
    /**
     * Outline colour of each cell, set to 65793 when the cell has none.
     */
    private static int[] colors;
    /**
     * First tile index of each cell.
     */
    private static short[] indices;
    /**
     * Tile kind, the high nibble of the tile's first byte; step() dispatches on it.
     */
    private static byte[] kinds;
    /**
     * 16-bit value read for kinds 1, 2 and 8; text tiles pass it to loadTextHandle.
     */
    private static short[] tileValues;
    /**
     * For text tiles, the style slot plus one; 0 would give slot -1.
     */
    private static byte[] tileStyles;
    /**
     * Two colours per tile: index 0 for kinds 3 to 6, index 1 for kind 4's second gradient colour.
     */
    private static int[] tileColors;
    /**
     * Two bytes per tile: index 0 is the vertical anchor for kind 2 (1 means bottom), index 1 the
     * horizontal alignment (0 centre, 2 right, otherwise left).
     */
    private static byte[] tileAnchors;
    /**
     * Two signed 12-bit offsets per tile, x then y, added to the cell's left and top for kinds 1
     * and 8.
     */
    private static short[] deltas;
    /**
     * Orientation for kinds 4 and 5: 0 makes the gradient or stripes vertical.
     */
    private static byte[] tileOrientations;
    /**
     * For kind 5, 1 selects the irregular stripe pattern instead of even 2-pixel stripes.
     */
    private static byte[] tilePatterns;
    /**
     * For kind 8, true passes flag 2 to the image draw op.
     */
    private static boolean[] mirror;
    /**
     * Buffer for the current tile's text, handed back to loadTextHandle so it can be reused.
     */
    private static char[] textChars;
    /**
     * Line breaks of textChars from wrapLinesInto, reused across tiles the same way.
     */
    private static int[] textRef;
    /**
     * Image id of the last gradient made for a kind-4 tile; -1 means none is held, otherwise it is
     * released before the next is made.
     */
    private static short lastId;
    /**
     * Scratch bytes for the record being parsed; copyBytes returns the buffer to keep using, so
     * the field is reassigned after each call.
     */
    private static byte[] buffer;
    /**
     * Length in bytes of the record being read; readPos is advanced by it afterwards.
     */
    private static byte readLen;
    /**
     * Group table capacity; grow() adds 2 and the two-per-group arrays use twice this size.
     */
    private static byte groupCapacity;
    /**
     * Cell table capacity; grow() adds 5 and rects uses four times this size.
     */
    private static byte cellCapacity;
    /**
     * Tile table capacity; grow() adds 5 and the two-per-tile arrays use twice this size.
     */
    private static byte tileCapacity;

    static {
        short[][] ranges = { { 2, 5, 5 }, { 1, 4, 5 }, { 4, 22, 26 }, { 5, 25, 33 }, { 5, 27, 33 }, { 1, 6, 8 }, { 2, 9, 13 }, { 2, 11, 12 },
                { 2, 14, 14 }, { 3, 19, 23 }, { 4, 22, 30 }, { 2, 11, 13 }, { 3, 15, 21 }, { 3, 11, 14 }, { 3, 9, 9 }, { 4, 20, 24 },
                { 3, 15, 18 }, { 4, 22, 26 }, { 2, 11, 14 }, { 4, 15, 19 }, { 3, 14, 18 }, { 3, 16, 21 }, { 4, 21, 26 }, { 3, 12, 13 },
                { 3, 18, 21 }, { 2, 11, 15 }, { 4, 12, 13 }, { 1, 1, 1 }, { 4, 20, 26 }, { 3, 12, 16 }, { 2, 13, 15 }, { 3, 12, 14 },
                { 5, 22, 29 }, { 4, 21, 26 } };
        baseCodes = new short[] { 2096, 2097, 2098, 2099, 2100, 2101, 2102, 2103, 2104, 2105, 2106, 2107, 2108, 2109, 2110, 2111, 2112, 2113, 2114, 2115, 2116, 2117, 2118, 2119, 2120, 2121, 2122, 2123, 2124, 2125, 2126, 2127, 2128, 2129 };
        Session.turnTarget = 0;
        Session.stage = 1;
        Session.reader = null;
        Session.readPos = 0;
        Session.currentIndex = 0;
        // -1 marks that no gradient image is held yet, so the first kind-4 tile releases nothing.
        Session.lastId = -1;
        Session.buffer = null;
        Session.readLen = 0;
        // Starting sizes of the three table families; grow() extends them as decodeFrame reaches
        // each limit.
        Session.groupCapacity = 5;
        Session.cellCapacity = 30;
        Session.tileCapacity = 35;
    }
    /**
     * Selects the layout resource in baseCodes and the entry in levelTable; it must stay below 34,
     * the length of both tables.
     */
    public static byte currentIndex;
    /**
     * High nibble of each style record's first byte, one per style slot.
     */
    private static byte[] levels;
    /**
     * Four flags per style slot: index 0 from bit 3 of the style flag byte, index 2 when a fill
     * colour is present, index 3 when a border colour is present.
     */
    private static boolean[] styleFlags;
    /**
     * Handle of the packaged resource currently loaded; replaced by the result of Factory.release
     * once its data has been taken.
     */
    private static CacheEntry resource;

    // Returns true while further initialization steps remain.
    public static final boolean initialize() {
        // Each pass runs one step and advances DisplayList.stepIndex, which persists between
        // calls, so an interrupted call resumes at the same step.
        boolean done = false;
        do {
            switch (DisplayList.stepIndex) {
            case 1: {
                // Opens the same text pack that text tiles later read through loadTextHandle.
                DisplayList.addHandle((short) 1026);
                ++DisplayList.stepIndex;
                break;
            }
            case 2: {
                // Five style slots with four entries each, so the flag and value arrays hold 20.
                Session.levels = new byte[5];
                Session.styleFlags = new boolean[20];
                Session.styleValues = new int[20];
                // Twelve bytes fit the longest style record parsed below: 6 fixed bytes plus two
                // 3-byte colours.
                Session.buffer = new byte[12];
                ++DisplayList.stepIndex;
                break;
            }
            case 3: {
                // Loads the style resource; its data is taken in the next step before the slot is
                // released.
                Session.resource = Factory.loadPackaged((short) 1027, 125);
                ++DisplayList.stepIndex;
                break;
            }
            case 4: {
                // Keeps the stream and frees the resource slot; reader alone keeps the data
                // reachable.
                Session.reader = (ByteStream)Session.resource.data;
                Session.resource = Factory.release(Session.resource.slot);
                // Style records start at byte 1 of the stream.
                Session.readPos = 1;
                Session.styleIndex = 0;
                ++DisplayList.stepIndex;
                break;
            }
            case 5: {
                // All five style records read; move on.
                if (Session.styleIndex >= 5) {
                    ++DisplayList.stepIndex;
                    break;
                }
                Session.readLen = 6;
                // Reads only the flag byte first, because its low bits set the record length.
                // Example: flag byte 0x06 gives 6 + 3 + 3 = 12 bytes, fill colour in bytes 6-8 and
                // border colour in bytes 9-11; 0x02 alone gives 9 bytes with the border colour in
                // bytes 6-8, since nextOffset stays 6.
                Session.buffer = Session.reader.copyBytes(Session.readPos, 1, Session.buffer);
                if ((Session.buffer[0] & 0x4) != 0x0) {
                    Session.readLen += 3;
                }
                if ((Session.buffer[0] & 0x2) != 0x0) {
                    Session.readLen += 3;
                }
                if ((Session.buffer[0] & 0x1) != 0x0) {
                    Session.readLen += 4;
                }
                Session.buffer = Session.reader.copyBytes(Session.readPos, Session.readLen, Session.buffer);
                Session.levels[Session.styleIndex] = (byte)(Session.buffer[0] >> 4 & 0xF);
                // Bytes 3-5 form a big-endian 24-bit value; the & 0xFF masks stop sign extension
                // of the signed bytes.
                Session.styleValues[Session.styleIndex << 2] = (Session.buffer[3] & 0xFF) << 16 | (Session.buffer[4] & 0xFF) << 8 | (Session.buffer[5] & 0xFF);
                int nextOffset = 6;
                // Bit 3 sets the flag later passed with this value to getFont.
                if ((Session.buffer[0] & 0x8) != 0x0) {
                    Session.styleFlags[Session.styleIndex << 2] = true;
                }
                if ((Session.buffer[0] & 0x4) != 0x0) {
                    Session.styleFlags[(Session.styleIndex << 2) + 2] = true;
                    Session.styleValues[(Session.styleIndex << 2) + 2] = (Session.buffer[6] & 0xFF) << 16 | (Session.buffer[7] & 0xFF) << 8 | (Session.buffer[8] & 0xFF);
                    nextOffset = 9;
                }
                if ((Session.buffer[0] & 0x2) != 0x0) {
                    Session.styleFlags[(Session.styleIndex << 2) + 3] = true;
                    Session.styleValues[(Session.styleIndex << 2) + 3] = (Session.buffer[nextOffset] & 0xFF) << 16 | (Session.buffer[nextOffset + 1] & 0xFF) << 8 | (Session.buffer[nextOffset + 2] & 0xFF);
                }
                // Advance past the whole record, including any bytes counted for bit 0 but not
                // parsed.
                Session.readPos += Session.readLen;
                ++Session.styleIndex;
                break;
            }
            case 6: {
                // Styles are read, so the stream is dropped before the tables are allocated.
                Session.reader = null;
                Session.stage = 1;
                ++DisplayList.stepIndex;
                break;
            }
            case 7: {
                // After the three allocation stages, loads entry 0 of baseCodes; step 8 releases
                // it again.
                if (Session.stage > 3) {
                    Session.resource = Factory.loadPackaged(Session.baseCodes[0], 125);
                    ++DisplayList.stepIndex;
                    break;
                }
                switch (Session.stage) {
                case 1: {
                    // Group tables are sized to groupCapacity, and the arrays holding two values per
                    // group to twice that.
                    Session.groupCellCounts = new byte[Session.groupCapacity];
                    Session.groupTransitions = new byte[Session.groupCapacity << 1];
                    Session.groupSizes = new short[Session.groupCapacity << 1];
                    Session.groupFirstCells = new short[Session.groupCapacity];
                    Session.groupTileCounts = new short[Session.groupCapacity];
                    ++Session.stage;
                    break;
                }
                case 2: {
                    // Cell tables are sized to cellCapacity, with four rectangle coordinates per
                    // cell.
                    Session.hasColor = new boolean[Session.cellCapacity];
                    Session.cellTileCounts = new byte[Session.cellCapacity];
                    Session.indices = new short[Session.cellCapacity];
                    Session.rects = new short[Session.cellCapacity << 2];
                    Session.colors = new int[Session.cellCapacity];
                    ++Session.stage;
                    break;
                }
                case 3: {
                    // Tile tables are sized to tileCapacity, with two entries per tile for alignment,
                    // offsets and colours.
                    Session.mirror = new boolean[Session.tileCapacity];
                    Session.tileAnchors = new byte[Session.tileCapacity << 1];
                    Session.kinds = new byte[Session.tileCapacity];
                    Session.tileStyles = new byte[Session.tileCapacity];
                    Session.tileOrientations = new byte[Session.tileCapacity];
                    Session.tilePatterns = new byte[Session.tileCapacity];
                    Session.tileValues = new short[Session.tileCapacity];
                    Session.deltas = new short[Session.tileCapacity << 1];
                    Session.tileColors = new int[Session.tileCapacity << 1];
                    ++Session.stage;
                    break;
                }
                default: {
                    break;
                }
                }
                break;
            }
            case 8: {
                Session.resource = Factory.release(Session.resource.slot);
                ++DisplayList.stepIndex;
                break;
            }
            // No steps left: report done, count the finished step and rewind stepIndex to 1 for
            // its next user.
            default: {
                done = true;
                ++DisplayList.stepsDone;
                DisplayList.stepIndex = 1;
                break;
            }
            }
            // Every pass counts as one turn, whether or not it finished a step.
            ++DisplayList.turnCount;
        } while (!done && !DisplayList.tryAdvance());
        // True while steps remain, so the caller keeps calling until it gets false.
        return !done;
    }

    /**
     * Extends each table family whose next index has reached its capacity, copying the old entries
     * into the larger arrays. decodeFrame calls it before writing at groupIndex, cellIndex or
     * tileIndex, and since those indexes grow by one per record a single step per call always
     * makes room. Example: cellCapacity 30 and cellIndex 30 give cellCapacity 35, the cell arrays get 35
     * slots and rects grows from 120 to 140 shorts with its 120 old values kept.
     */
    private void grow() {
        if (this.groupIndex >= Session.groupCapacity) {
            Session.groupCapacity += 2;
            // Arrays with two entries per group are sized to twice the new capacity; old length is
            // copied so existing groups keep their data.
            byte[] bytes = new byte[Session.groupCapacity << 1];
            System.arraycopy(Session.groupTransitions, 0, bytes, 0, Session.groupTransitions.length);
            Session.groupTransitions = bytes;
            bytes = new byte[Session.groupCapacity];
            System.arraycopy(Session.groupCellCounts, 0, bytes, 0, Session.groupCellCounts.length);
            Session.groupCellCounts = bytes;
            short[] shorts = new short[Session.groupCapacity << 1];
            System.arraycopy(Session.groupSizes, 0, shorts, 0, Session.groupSizes.length);
            Session.groupSizes = shorts;
            shorts = new short[Session.groupCapacity];
            System.arraycopy(Session.groupFirstCells, 0, shorts, 0, Session.groupFirstCells.length);
            Session.groupFirstCells = shorts;
            shorts = new short[Session.groupCapacity];
            System.arraycopy(Session.groupTileCounts, 0, shorts, 0, Session.groupTileCounts.length);
            Session.groupTileCounts = shorts;
        }
        if (this.cellIndex >= Session.cellCapacity) {
            Session.cellCapacity += 5;
            boolean[] bools = new boolean[Session.cellCapacity];
            System.arraycopy(Session.hasColor, 0, bools, 0, Session.hasColor.length);
            Session.hasColor = bools;
            byte[] bytes = new byte[Session.cellCapacity];
            System.arraycopy(Session.cellTileCounts, 0, bytes, 0, Session.cellTileCounts.length);
            Session.cellTileCounts = bytes;
            short[] shorts = new short[Session.cellCapacity];
            System.arraycopy(Session.indices, 0, shorts, 0, Session.indices.length);
            Session.indices = shorts;
            shorts = new short[Session.cellCapacity << 2];
            System.arraycopy(Session.rects, 0, shorts, 0, Session.rects.length);
            Session.rects = shorts;
            int[] ints = new int[Session.cellCapacity];
            System.arraycopy(Session.colors, 0, ints, 0, Session.colors.length);
            Session.colors = ints;
        }
        if (this.tileIndex >= Session.tileCapacity) {
            Session.tileCapacity += 5;
            boolean[] bools = new boolean[Session.tileCapacity];
            System.arraycopy(Session.mirror, 0, bools, 0, Session.mirror.length);
            Session.mirror = bools;
            byte[] bytes = new byte[Session.tileCapacity << 1];
            System.arraycopy(Session.tileAnchors, 0, bytes, 0, Session.tileAnchors.length);
            Session.tileAnchors = bytes;
            bytes = new byte[Session.tileCapacity];
            System.arraycopy(Session.kinds, 0, bytes, 0, Session.kinds.length);
            Session.kinds = bytes;
            bytes = new byte[Session.tileCapacity];
            System.arraycopy(Session.tileStyles, 0, bytes, 0, Session.tileStyles.length);
            Session.tileStyles = bytes;
            bytes = new byte[Session.tileCapacity];
            System.arraycopy(Session.tileOrientations, 0, bytes, 0, Session.tileOrientations.length);
            Session.tileOrientations = bytes;
            bytes = new byte[Session.tileCapacity];
            System.arraycopy(Session.tilePatterns, 0, bytes, 0, Session.tilePatterns.length);
            Session.tilePatterns = bytes;
            short[] shorts = new short[Session.tileCapacity];
            System.arraycopy(Session.tileValues, 0, shorts, 0, Session.tileValues.length);
            Session.tileValues = shorts;
            shorts = new short[Session.tileCapacity << 1];
            System.arraycopy(Session.deltas, 0, shorts, 0, Session.deltas.length);
            Session.deltas = shorts;
            int[] ints = new int[Session.tileCapacity << 1];
            System.arraycopy(Session.tileColors, 0, ints, 0, Session.tileColors.length);
            Session.tileColors = ints;
        }
    }

    /**
     * The first call enters mode 0, so the layout is decoded before anything is shown. Later calls
     * skip decoding: if pause() left styles pending they are restored and replay resumes at
     * prevGroup, otherwise it restarts at group 0, and mode 1 then prepares the replay. Always
     * returns true.
     */
    public final boolean start() {
        this.firstPass = true;
        if (!this.started) {
            this.prevGroup = 0;
            this.groupIndex = 0;
            this.setMode((byte)0);
        } else {
            boolean restored;
            // Consumes the pending pause so the styles saved by pause() are restored only once.
            if (this.pendingPause) {
                this.pendingPause = false;
                DisplayList.setStyles(this.savedStyles, 0);
                restored = true;
            } else {
                restored = false;
            }
            if (restored) {
                // Resume at the group whose transition was playing when the pause came.
                this.groupIndex = this.prevGroup;
            } else {
                this.prevGroup = 0;
                this.groupIndex = 0;
            }
            this.setMode((byte)1);
        }
        return true;
    }

    /**
     * Switches to a new mode and prepares its state; both style slots are reset to 0 before each
     * mode's own setup. Mode 1 sets replay cursors and chains straight into mode 2, and mode 0
     * runs its first decode pass at once.
     */
    private void setMode(final byte newMode) {
        this.mode = newMode;
        DisplayList.setStyle(0, 0);
        DisplayList.setStyle(1, 0);
        switch (this.mode) {
        case 0: {
            // Decoding gets a limit of 106 turns; decodeFrame step 5 waits until turnCount reaches
            // turnTarget - 1.
            Session.turnTarget = 106;
            DisplayList.setTurnLimit(106);
            DisplayList.layoutText(2, null);
            // Bit 8 of MenuPanel.stateBytes stays set during decoding and is cleared in mode 1.
            Util.setBit(MenuPanel.stateBytes, 8, true);
            // Runs the first decode pass immediately instead of waiting for the next step() call.
            this.step();
            break;
        }
        case 1: {
            Util.setBit(MenuPanel.stateBytes, 8, false);
            DisplayList.fullRepaint = true;
            final Session session = this;
            session.cellInGroup = 0;
            session.tileInCell = 0;
            // Replay starts at the group's first cell, found through groupFirstCells, and at that cell's
            // first tile, found through indices.
            session.cellIndex = Session.groupFirstCells[session.groupIndex];
            session.tileIndex = Session.indices[session.cellIndex];
            session.hasMore = true;
            session.atEnd = false;
            // The levelTable entry for currentIndex is compared with the level's offset minus one
            // to choose between setting bits 12 and 13 or bit 6 of the menu state.
            if (Session.levelTable[Session.currentIndex] == Level.instance.offset - 1) {
                Util.setBit(MenuPanel.stateBytes, 12, true);
                Util.setBit(MenuPanel.stateBytes, 13, false);
            }
            else {
                Util.setBit(MenuPanel.stateBytes, 6, true);
            }
            Util.setBit(MenuPanel.stateBytes, 7, true);
            // Mode 1 only prepares state; mode 2 does the emitting.
            session.setMode((byte)2);
            break;
        }
        case 2: {
            // One turn per tile plus one for the pass that closes the group. Example: a group with
            // 3 tiles has groupTileCounts 3 and a turn limit of 4.
            Session.turnTarget = (short) (Session.groupTileCounts[this.groupIndex] + 1);
            DisplayList.setTurnLimit(Session.turnTarget);
            DisplayList.layoutText(2, null);
            DisplayList.setStyle(1, 3);
            DisplayList.needsRedraw = true;
            DisplayList.layoutDirty = true;
            break;
        }
        case 3: {
            // The transition clock starts now; both phases measure 500 ms from startTime.
            this.startTime = Util.lastTime;
            this.secondProgress = 0;
            this.firstProgress = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.finished = false;
            this.firstPhase = false;
            this.secondPhase = false;
            // step() has already advanced groupIndex past the group just shown, so that group is
            // groupIndex - 1.
            this.prevGroup = (byte)(this.groupIndex - 1);
            this.secondKind = Session.groupTransitions[this.prevGroup << 1];
            // On the first transition after start() the first phase is skipped by forcing firstKind to
            // 0.
            if (this.firstPass) {
                this.firstKind = 0;
                this.firstPass = false;
            }
            DisplayList.setStyle(1, 3);
            DisplayList.layoutDirty = true;
            break;
        }
        case 4: {
            // Loads the first-phase kind for the next transition, which runs once input moves mode
            // 4 to mode 3.
            this.firstKind = Session.groupTransitions[(this.prevGroup << 1) + 1];
            this.firstProgress = 0;
            DisplayList.setStyle(0, 2);
            DisplayList.setStyle(1, 3);
            DisplayList.layoutDirty = true;
            break;
        }
        case 5: {
            DisplayList.setStyle(1, 3);
            // Mode 5 stops requesting redraws; step() then returns false.
            DisplayList.needsRedraw = false;
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Advances the current mode by one pass and returns false only in mode 5. Mode 0 decodes, mode
     * 2 emits tiles of the current group until it is done, mode 3 moves the two transition phases
     * forward from elapsed time, and mode 4 waits for input action 8.
     */
    public final boolean step() {
        switch (this.mode) {
        case 0: {
            // decodeFrame returns false once decoding is complete; the layout is then marked as
            // read and replay begins.
            if (!this.decodeFrame()) {
                this.started = true;
                this.setMode((byte)1);
                break;
            }
            break;
        }
        case 2: {
            // Each pass of this loop emits one tile; it runs until DisplayList.tryAdvance() yields
            // or DisplayList.started is cleared at the end of the group.
            do {
                if (this.cellInGroup < Session.groupCellCounts[this.groupIndex]) {
                    // Each tile is its own scene over the background image, clipped to the group
                    // width and the group height minus 8.
                    DisplayList.beginScene(DisplayList.getBgImage());
                    DisplayList.emitOp((byte)17);
                    DisplayList.shortArgs[0] = 0;
                    DisplayList.shortArgs[1] = 0;
                    DisplayList.shortArgs[2] = Session.groupSizes[this.groupIndex << 1];
                    DisplayList.shortArgs[3] = (short)(Session.groupSizes[(this.groupIndex << 1) + 1] - 8);
                    DisplayList.shortArgs[4] = 0;
                    DisplayList.pushArg(DisplayList.shortArgs);
                    // The backdrop is drawn only with the group's first tile, before anything
                    // else.
                    if (this.cellInGroup == 0 && this.tileInCell == 0) {
                        Session session = this;
                        final short left = Session.rects[session.cellIndex << 2];
                        final short top = Session.rects[(session.cellIndex << 2) + 2];
                        final short right = Session.rects[(session.cellIndex << 2) + 1];
                        final short bottom = Session.rects[(session.cellIndex << 2) + 3];
                        final short w = Session.groupSizes[session.groupIndex << 1];
                        final short h = Session.groupSizes[(session.groupIndex << 1) + 1];
                        // A full-screen fill or gradient covers the page, so no white backdrop is needed.
                        boolean covered;
                        if (Session.kinds[session.tileIndex] == 3 || Session.kinds[session.tileIndex] == 4) {
                            // Example: for a 240 by 320 group, a fill or gradient cell with left
                            // 0, right 240, top 0, bottom 320 covers the area and the backdrop is
                            // skipped.
                            covered = (left == 0 && top == 0 && right - left >= w && bottom - top >= h);
                        }
                        else {
                            covered = false;
                        }
                        if (!covered) {
                            // Fills the group area with the fixed colour 65793, the same value
                            // given to cells without an outline colour; op 16 closes the colour op
                            // 11.
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = 65793;
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)0);
                            DisplayList.shortArgs[0] = 0;
                            DisplayList.shortArgs[1] = 0;
                            DisplayList.shortArgs[2] = Session.groupSizes[session.groupIndex << 1];
                            DisplayList.shortArgs[3] = (short)(Session.groupSizes[(session.groupIndex << 1) + 1] - 8);
                            DisplayList.pushArg(DisplayList.shortArgs);
                            DisplayList.emitOp((byte)16);
                        }
                    }
                    // Draw ops for the tile's kind; kinds not listed emit nothing but still use a
                    // turn.
                    switch (Session.kinds[this.tileIndex]) {
                    case 1:
                    case 2: {
                        Session session = this;
                        // tileStyles stores the style slot plus one; the slot selects four entries
                        // in styleValues and styleFlags.
                        final byte styleSlot = (byte)(Session.tileStyles[session.tileIndex] - 1);
                        // The style's 24-bit value and bit-3 flag select the font image; it is
                        // also set as Renderer.font for the text op.
                        session.pixelSource = DisplayList.getFont(Session.styleValues[styleSlot << 2], Session.styleFlags[styleSlot << 2], true);
                        Renderer.font = session.pixelSource;
                        final short left = Session.rects[session.cellIndex << 2];
                        final short right = Session.rects[(session.cellIndex << 2) + 1];
                        final short top = Session.rects[(session.cellIndex << 2) + 2];
                        final short bottom = Session.rects[(session.cellIndex << 2) + 3];
                        final boolean hasBorder = Session.styleFlags[(styleSlot << 2) + 3];
                        final boolean hasFill = Session.styleFlags[(styleSlot << 2) + 2];
                        final short areaWidth = (short)(right - left);
                        // The tile's 16-bit handle picks its text from pack 1026 into the reused
                        // textChars buffer.
                        Session.textChars = DisplayList.loadTextHandle((short)1026, Session.tileValues[session.tileIndex], Session.textChars);
                        int vAnchor;
                        int boxY;
                        short boxHeight;
                        int padY;
                        int hAnchor;
                        int boxX;
                        int padX;
                        short boxWidth;
                        // Kind 2 wraps the text to the cell width and anchors the box to the cell
                        // edges; kind 1 keeps one line per text line and positions the box by the
                        // tile's offsets.
                        if (Session.kinds[session.tileIndex] == 2) {
                            // Box height follows the wrapped line count times the font's line
                            // height.
                            final short textHeight = (short)(DisplayList.lineCount(Session.textRef = DisplayList.wrapLinesInto(Session.textChars, DisplayList.strLength(Session.textChars), areaWidth, Session.textRef)) * session.pixelSource.lineHeight);
                            final short textWidth = DisplayList.maxLineWidth(Session.textRef);
                            // Bottom anchor: the box ends one pixel under the cell bottom.
                            // Example: bottom 200 and textHeight 30 give boxY 169 and boxHeight
                            // 32.
                            if (Session.tileAnchors[session.tileIndex << 1] == 1) {
                                vAnchor = 64;
                                boxY = (short)(bottom - textHeight - 1);
                                boxHeight = (short)(textHeight + 2);
                                padY = 1;
                            }
                            else {
                                vAnchor = 16;
                                padY = 1;
                                boxY = top - 1;
                                boxHeight = (short)(textHeight + 2);
                            }
                            // Centred: left 10, right 110 and textWidth 60 give boxX 10 + 20 - 4 =
                            // 26 and boxWidth 67.
                            if (Session.tileAnchors[(session.tileIndex << 1) + 1] == 0) {
                                hAnchor = 2;
                                boxX = (short)(left + (right - left - textWidth >> 1) - 4);
                                padX = 1;
                                boxWidth = (short)(textWidth + 7);
                            }
                            else if (Session.tileAnchors[(session.tileIndex << 1) + 1] == 2) {
                                hAnchor = 4;
                                boxX = (short)(right - textWidth - 4);
                                padX = 3;
                                boxWidth = (short)(textWidth + 7);
                            }
                            else {
                                hAnchor = 1;
                                padX = 4;
                                boxX = left - 4;
                                boxWidth = (short)(textWidth + 7);
                            }
                        }
                        else {
                            // No wrap width, so lines break only where the text itself does.
                            Session.textRef = DisplayList.wrapLinesInto(Session.textChars, DisplayList.strLength(Session.textChars), Integer.MAX_VALUE, Session.textRef);
                            boxHeight = (short)(session.pixelSource.lineHeight + 2);
                            final short textWidth = DisplayList.maxLineWidth(Session.textRef);
                            padY = 1;
                            // The box top is one pixel above the cell top plus the tile's y
                            // offset.
                            boxY = (short)(top + Session.deltas[(session.tileIndex << 1) + 1] - 1);
                            vAnchor = 16;
                            if (Session.tileAnchors[(session.tileIndex << 1) + 1] == 0) {
                                hAnchor = 2;
                                // Centred on the x offset: left 10, offset 50 and textWidth 40
                                // give boxX 10 + 50 - 20 - 2 = 38.
                                boxX = (short)(left + Session.deltas[session.tileIndex << 1] - (textWidth >> 1) - 2);
                                padX = 1;
                            }
                            else if (Session.tileAnchors[(session.tileIndex << 1) + 1] == 2) {
                                hAnchor = 4;
                                boxX = (short)(left + Session.deltas[session.tileIndex << 1] - textWidth - 2);
                                padX = 1;
                            }
                            else {
                                hAnchor = 1;
                                boxX = (short)(left + Session.deltas[session.tileIndex << 1] - 2);
                                padX = 2;
                            }
                            boxWidth = (short)(textWidth + 3);
                        }
                        // Letters reaching below the baseline on the last line need extra room.
                        final short lastLine = (short)(DisplayList.lineCount(Session.textRef) - 1);
                        final char[] chars = Session.textChars;
                        // Scans only the last line, from its start in textChars over its
                        // characters.
                        int pos = DisplayList.lineStart(Session.textRef, lastLine);
                        final int end = pos + DisplayList.lineLength(Session.textRef, lastLine);
                        boolean hasDescender = false;
                        while (pos < end) {
                            if (chars[pos] == 'g' || chars[pos] == 'j' || chars[pos] == 'y' || chars[pos] == 'p' || chars[pos] == 'q') {
                                hasDescender = true;
                                break;
                            }
                            pos++;
                        }
                        // Two more pixels fit the descender; a bottom-anchored box also raises its
                        // vertical padding from 1 to 3.
                        if (hasDescender) {
                            boxHeight += 2;
                            if (vAnchor == 64) {
                                padY = 3;
                            }
                        }
                        // Opens a scope at the box position; the fill and border below use 0,0
                        // with the box size, so they are placed relative to it.
                        DisplayList.emitOp((byte)17);
                        DisplayList.shortArgs[0] = (short)boxX;
                        DisplayList.shortArgs[1] = (short)boxY;
                        DisplayList.shortArgs[2] = boxWidth;
                        DisplayList.shortArgs[3] = boxHeight;
                        DisplayList.shortArgs[4] = 0;
                        DisplayList.pushArg(DisplayList.shortArgs);
                        // Each optional colour op 11 pushed here is closed by an op 16 after the
                        // text, so the counts must match.
                        if (hasFill) {
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = Session.styleValues[(styleSlot << 2) + 2];
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)0);
                            DisplayList.shortArgs[0] = 0;
                            DisplayList.shortArgs[1] = 0;
                            DisplayList.shortArgs[2] = boxWidth;
                            DisplayList.shortArgs[3] = boxHeight;
                            DisplayList.pushArg(DisplayList.shortArgs);
                        }
                        if (hasBorder) {
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = Session.styleValues[(styleSlot << 2) + 3];
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)2);
                            DisplayList.shortArgs[0] = 0;
                            DisplayList.shortArgs[1] = 0;
                            DisplayList.shortArgs[2] = boxWidth;
                            DisplayList.shortArgs[3] = boxHeight;
                            DisplayList.pushArg(DisplayList.shortArgs);
                        }
                        DisplayList.emitOp((byte)19);
                        // The horizontal anchor (1, 2 or 4) and vertical anchor (16 or 64) are
                        // combined into one byte; op 20 after the text closes this op 19.
                        DisplayList.byteArgs[0] = (byte)(hAnchor | vAnchor);
                        DisplayList.pushArg(DisplayList.byteArgs);
                        DisplayList.emitOp((byte)14);
                        DisplayList.pushArg(Session.textChars);
                        DisplayList.pushArg(Session.textRef);
                        DisplayList.shortArgs[0] = (short)padX;
                        DisplayList.shortArgs[1] = (short)padY;
                        DisplayList.shortArgs[2] = 0;
                        DisplayList.pushArg(DisplayList.shortArgs);
                        DisplayList.emitOp((byte)20);
                        if (hasFill) {
                            DisplayList.emitOp((byte)16);
                        }
                        if (hasBorder) {
                            DisplayList.emitOp((byte)16);
                        }
                        // Closes the op 17 scope opened for the box.
                        DisplayList.emitOp((byte)18);
                        session.pixelSource = null;
                        break;
                    }
                    case 3: {
                        this.emitPlaceholder();
                        break;
                    }
                    // Gradient tile: a small image is filled with the two colours and tiled over
                    // the cell.
                    case 4: {
                        Session session = this;
                        final short x = Session.rects[session.cellIndex << 2];
                        final short y = Session.rects[(session.cellIndex << 2) + 2];
                        final short w = (short)(Session.rects[(session.cellIndex << 2) + 1] - x);
                        final short h = (short)(Session.rects[(session.cellIndex << 2) + 3] - y);
                        short imageWidth = 8;
                        short imageHeight = 8;
                        // tileOrientations 0 means a vertical gradient.
                        final int vertical = (Session.tileOrientations[session.tileIndex] == 0) ? 1 : 0;
                        // Only one gradient image is kept; the previous one is released before a
                        // new one is made.
                        if (Session.lastId >= 0) {
                            Session.lastId = DisplayList.releaseImage(Session.lastId);
                        }
                        short span;
                        // A vertical gradient uses an 8-pixel-wide strip as tall as the cell, a
                        // horizontal one a strip as wide as the cell and 8 pixels high, and span
                        // is the length the colours blend over.
                        if ((vertical & 0x1) != 0x0) {
                            imageHeight = h;
                            span = h;
                        }
                        else {
                            imageWidth = w;
                            span = w;
                        }
                        // The tile's second colour is given before its first.
                        DisplayList.drawGradientRect(Session.lastId = DisplayList.allocImage((byte)0, -1, new short[] { imageWidth, imageHeight }), span, Session.tileColors[(session.tileIndex << 1) + 1], Session.tileColors[session.tileIndex << 1], (byte)vertical);
                        DisplayList.drawTiles(Session.lastId, x, y, w, h, (short)vertical);
                        // The optional cell outline is a stroked rectangle in the cell's colour,
                        // closed by op 16.
                        if (Session.hasColor[session.cellIndex]) {
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = Session.colors[session.cellIndex];
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)2);
                            DisplayList.shortArgs[0] = x;
                            DisplayList.shortArgs[1] = y;
                            DisplayList.shortArgs[2] = w;
                            DisplayList.shortArgs[3] = h;
                            DisplayList.pushArg(DisplayList.shortArgs);
                            DisplayList.emitOp((byte)16);
                        }
                        break;
                    }
                    // Stripe tile: alternating bars in the tile's first colour, clipped to the
                    // cell by op 8 and closed by op 15 below.
                    case 5: {
                        final Session session = this;
                        int vertical = 0;
                        int irregular = 0;
                        // In the irregular pattern each entry moves the stripe position and the
                        // next entry is the stripe's thickness.
                        final byte[] array = { 2, 3, 1, 2, 3, 5, 2, 1, 4, 4, 3, 1, 2, 5, 4, 2, 1, 2, 3, 4, 2 };
                        final short x2 = Session.rects[session.cellIndex << 2];
                        final short y2 = Session.rects[(session.cellIndex << 2) + 2];
                        final short w2 = (short)(Session.rects[(session.cellIndex << 2) + 1] - x2);
                        final short h2 = (short)(Session.rects[(session.cellIndex << 2) + 3] - y2);
                        if (Session.tilePatterns[session.tileIndex] == 1) {
                            irregular = 1;
                        }
                        if (Session.tileOrientations[session.tileIndex] == 0) {
                            vertical = 1;
                        }
                        DisplayList.emitOp((byte)8);
                        DisplayList.shortArgs[0] = x2;
                        DisplayList.shortArgs[1] = y2;
                        DisplayList.shortArgs[2] = w2;
                        DisplayList.shortArgs[3] = h2;
                        DisplayList.shortArgs[4] = 0;
                        DisplayList.pushArg(DisplayList.shortArgs);
                        final short screenWidth = DisplayList.screenWidth;
                        final short screenHeight = DisplayList.screenHeight;
                        DisplayList.emitOp((byte)11);
                        DisplayList.intArgs[0] = Session.tileColors[session.tileIndex << 1];
                        DisplayList.pushArg(DisplayList.intArgs);
                        short extent;
                        short thickness;
                        // Stripes are laid out along the screen, not the cell; the clip keeps only
                        // the part inside the cell.
                        if (vertical != 0) {
                            extent = screenWidth;
                            thickness = screenHeight;
                        }
                        else {
                            extent = screenHeight;
                            thickness = screenWidth;
                        }
                        // Stripes alternate: even entries are drawn, odd entries are gaps.
                        short stripePos = 0;
                        while (stripePos < extent) {
                            for (int n = 0; n < array.length - 1; n++) {
                                byte stripe;
                                if (irregular != 0) {
                                    // Irregular trace: n 0 moves to 2 and draws a 3-wide stripe, n
                                    // 1 moves to 5 and is a gap, n 2 moves to 6 and draws 2 wide.
                                    // Regular stripes are 2 wide every 4 pixels, at 2, 6, 10 and
                                    // so on.
                                    stripePos += array[n];
                                    stripe = array[n + 1];
                                }
                                else {
                                    stripePos += 2;
                                    stripe = 2;
                                }
                                // The whole 20-step pattern runs per outer pass, so each stripe
                                // checks the extent itself; the outer loop repeats the pattern
                                // until the extent is covered.
                                if ((n & 1) == 0 && stripePos < extent) {
                                    DisplayList.emitOp((byte)0);
                                    if (vertical != 0) {
                                        DisplayList.shortArgs[0] = stripePos;
                                        DisplayList.shortArgs[1] = 0;
                                        DisplayList.shortArgs[2] = (short)stripe;
                                        DisplayList.shortArgs[3] = thickness;
                                    }
                                    else {
                                        DisplayList.shortArgs[0] = 0;
                                        DisplayList.shortArgs[1] = stripePos;
                                        DisplayList.shortArgs[2] = thickness;
                                        DisplayList.shortArgs[3] = (short)stripe;
                                    }
                                    DisplayList.pushArg(DisplayList.shortArgs);
                                }
                            }
                        }
                        if (Session.hasColor[session.cellIndex]) {
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = Session.colors[session.cellIndex];
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)2);
                            DisplayList.shortArgs[0] = x2;
                            DisplayList.shortArgs[1] = y2;
                            DisplayList.shortArgs[2] = w2;
                            DisplayList.shortArgs[3] = h2;
                            DisplayList.pushArg(DisplayList.shortArgs);
                            DisplayList.emitOp((byte)16);
                        }
                        // Op 16 closes the colour op 11 set before the stripes and op 15 closes
                        // the clip op 8.
                        DisplayList.emitOp((byte)16);
                        DisplayList.emitOp((byte)15);
                        break;
                    }
                    case 6: {
                        this.emitPlaceholder();
                        break;
                    }
                    // Image tile: clips to the cell with op 7, then draws the whole resourceIds[6]
                    // image at the cell origin plus the tile offsets, with flag 2 when mirrored.
                    case 8: {
                        final Session session = this;
                        final short x3 = Session.rects[session.cellIndex << 2];
                        final short y3 = Session.rects[(session.cellIndex << 2) + 2];
                        final short w3 = (short)(Session.rects[(session.cellIndex << 2) + 1] - x3);
                        final short h3 = (short)(Session.rects[(session.cellIndex << 2) + 3] - y3);
                        DisplayList.emitOp((byte)7);
                        DisplayList.shortArgs[0] = x3;
                        DisplayList.shortArgs[1] = y3;
                        DisplayList.shortArgs[2] = w3;
                        DisplayList.shortArgs[3] = h3;
                        DisplayList.pushArg(DisplayList.shortArgs);
                        DisplayList.emitOp((byte)5);
                        DisplayList.shortArgs[0] = DisplayList.resourceIds[6];
                        DisplayList.shortArgs[1] = 0;
                        DisplayList.shortArgs[2] = 0;
                        DisplayList.shortArgs[3] = (short)DisplayList.getImage(DisplayList.resourceIds[6]).getWidth();
                        DisplayList.shortArgs[4] = (short)DisplayList.getImage(DisplayList.resourceIds[6]).getHeight();
                        DisplayList.shortArgs[5] = (short)(Session.mirror[session.tileIndex] ? 2 : 0);
                        DisplayList.shortArgs[6] = (short)(x3 + Session.deltas[session.tileIndex << 1]);
                        DisplayList.shortArgs[7] = (short)(y3 + Session.deltas[(session.tileIndex << 1) + 1]);
                        DisplayList.pushArg(DisplayList.shortArgs);
                        if (Session.hasColor[session.cellIndex]) {
                            DisplayList.emitOp((byte)11);
                            DisplayList.intArgs[0] = Session.colors[session.cellIndex];
                            DisplayList.pushArg(DisplayList.intArgs);
                            DisplayList.emitOp((byte)2);
                            DisplayList.shortArgs[0] = x3;
                            DisplayList.shortArgs[1] = y3;
                            DisplayList.shortArgs[2] = w3;
                            DisplayList.shortArgs[3] = h3;
                            DisplayList.pushArg(DisplayList.shortArgs);
                            DisplayList.emitOp((byte)16);
                        }
                        DisplayList.emitOp((byte)15);
                        break;
                    }
                    default: {
                        break;
                    }
                    }
                    // Closes the scene scope opened for this tile; execute() then runs the ops
                    // just queued.
                    DisplayList.emitOp((byte)18);
                    DisplayList.execute();
                    // Moves to the next tile; after cellTileCounts[cell] tiles the next cell starts.
                    // Example: cellTileCounts 2 gives tileInCell 0, 1, then reset with the next cell.
                    // tileIndex is global, so it lines up with indices of the next cell.
                    ++this.tileInCell;
                    ++this.tileIndex;
                    if (this.tileInCell >= Session.cellTileCounts[this.cellIndex]) {
                        this.tileInCell = 0;
                        ++this.cellInGroup;
                        ++this.cellIndex;
                    }
                }
                else {
                    // All cells of the group are emitted: move to the next group, clear started to
                    // end the loop, then play a transition while hasMore is set, otherwise wait
                    // for input.
                    this.cellInGroup = 0;
                    ++this.groupIndex;
                    DisplayList.started = false;
                    if (this.hasMore) {
                        this.setMode((byte)3);
                    }
                    else {
                        this.setMode((byte)4);
                    }
                }
                // When the turn budget runs out, the pass before the last marks the frame ready
                // and the last pass sleeps so it lasts at least 100 ms.
                if (DisplayList.timedOut) {
                    if (DisplayList.turnCount == Session.turnTarget - 1) {
                        DisplayList.frameReady = true;
                    }
                    else {
                        int elapsed;
                        if (DisplayList.turnCount == Session.turnTarget && (elapsed = DisplayList.millisSinceStart()) < 100) {
                            try {
                                Thread.sleep(100 - elapsed);
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
                ++DisplayList.turnCount;
            } while (!DisplayList.tryAdvance() && DisplayList.started);
            break;
        }
        case 3: {
            final Session session = this;
            // Transition done: if every group has been shown, mark the end and wait in mode 4;
            // otherwise emit the next group.
            if (session.finished) {
                if (session.groupIndex >= session.groupCount) {
                    session.atEnd = true;
                    session.setMode((byte)4);
                    break;
                }
                session.setMode((byte)2);
                break;
            }
            final long now = Util.lastTime;
            // First phase: progress grows from 0 to 100 over 500 ms for kinds 1 to 4. Example: 250
            // ms elapsed gives firstProgress 50. Kind 0 or less jumps to 100.
            if (session.secondProgress < 100) {
                if (session.firstProgress < 100) {
                    session.firstPhase = true;
                    if (session.firstKind <= 0) {
                        session.firstProgress = 100;
                    }
                    else if (session.firstKind > 0 && session.firstKind < 5) {
                        session.firstProgress = (short)(100L * (now - session.startTime) / 500L);
                    }
                    // At 100 the clock restarts so the second phase measures its own 500 ms.
                    if (session.firstProgress >= 100) {
                        session.startTime = now;
                        session.firstProgress = 100;
                    }
                    session.setOffset(session.firstProgress, session.firstKind);
                }
                else {
                    session.firstPhase = false;
                    // After the last group, the session ends after the first phase instead of
                    // running the second.
                    if (session.atEnd) {
                        session.setMode((byte)5);
                    }
                    else {
                        session.secondPhase = true;
                        if (session.secondKind <= 0) {
                            session.secondProgress = 100;
                        }
                        else if (session.secondKind > 0 && session.firstKind < 5) {
                            // Same 500 ms ramp for the second phase; values over 100 are clamped
                            // below.
                            session.secondProgress = (short)(100L * (now - session.startTime) / 500L);
                        }
                        if (session.secondProgress > 100) {
                            session.secondProgress = 100;
                        }
                        session.setOffset(session.secondProgress, session.secondKind);
                    }
                }
                DisplayList.needsRedraw = true;
                break;
            }
            // Reached only once secondProgress is 100: the transition is finished, and hasMore is cleared
            // so later groups wait in mode 4 before their transition.
            session.finished = true;
            session.hasMore = false;
            session.secondPhase = false;
            break;
        }
        case 4: {
            // Mode 4 waits for input action 8 and then plays the transition.
            if (GameScreen.pressedAction == 8) {
                this.setMode((byte)3);
                break;
            }
            break;
        }
        case 5: {
            return false;
        }
        default: {
            break;
        }
        }
        return true;
    }

    /**
     * Computes the transition shift for progress n (0 to 100) and kind b: 1 and 2 shift left and
     * right by the background width, 3 and 4 up and down by its height, and the shift shrinks
     * linearly to 0 at 100. Example: width 240, n 25 and kind 1 give offsetX -240 * 75 / 100 =
     * -180. Other kinds clear both offsets.
     */
    private void setOffset(final short n, final byte b) {
        switch (b) {
        case 1: {
            this.offsetX = (short)(-DisplayList.getImage(DisplayList.getBgImage()).getWidth() * (100 - n) / 100);
            break;
        }
        case 2: {
            this.offsetX = (short)(DisplayList.getImage(DisplayList.getBgImage()).getWidth() * (100 - n) / 100);
            break;
        }
        case 3: {
            this.offsetY = (short)(-DisplayList.getImage(DisplayList.getBgImage()).getHeight() * (100 - n) / 100);
            break;
        }
        case 4: {
            this.offsetY = (short)(DisplayList.getImage(DisplayList.getBgImage()).getHeight() * (100 - n) / 100);
            break;
        }
        default: {
            this.offsetX = 0;
            this.offsetY = 0;
            break;
        }
        }
    }

    /**
     * Draws what the current mode needs: the menu panel while decoding, a new frame during replay,
     * and during a transition either the group rectangle shifted by offsetX and offsetY or the
     * background shifted through DisplayList.offsetRect.
     */
    public final void render() {
        switch (this.mode) {
        case 0: {
            MenuPanel.getInstance(MenuPanel.currentIndex).paint();
            DisplayList.beginFrame();
            break;
        }
        case 3: {
            final Session session = this;
            if (session.firstPhase) {
                DisplayList.emitOp((byte)19);
                DisplayList.byteArgs[0] = 34;
                DisplayList.pushArg(DisplayList.byteArgs);
                // Scope sized to prevGroup's width and height minus 8, starting 4 pixels above the
                // top.
                DisplayList.emitOp((byte)17);
                DisplayList.shortArgs[0] = 0;
                DisplayList.shortArgs[1] = -4;
                DisplayList.shortArgs[2] = Session.groupSizes[session.prevGroup << 1];
                DisplayList.shortArgs[3] = (short)(Session.groupSizes[(session.prevGroup << 1) + 1] - 8);
                DisplayList.shortArgs[4] = 0;
                DisplayList.pushArg(DisplayList.shortArgs);
                DisplayList.emitOp((byte)19);
                DisplayList.byteArgs[0] = 17;
                DisplayList.pushArg(DisplayList.byteArgs);
                DisplayList.emitOp((byte)0);
                DisplayList.shortArgs[0] = session.offsetX;
                DisplayList.shortArgs[1] = session.offsetY;
                DisplayList.shortArgs[2] = Session.groupSizes[session.prevGroup << 1];
                DisplayList.shortArgs[3] = (short)(Session.groupSizes[(session.prevGroup << 1) + 1] - 8);
                DisplayList.pushArg(DisplayList.shortArgs);
                // Each op 19 is closed by an op 20; the order 20, 18, 20 unwinds the inner anchor,
                // the op 17 scope and then the outer anchor.
                DisplayList.emitOp((byte)20);
                DisplayList.emitOp((byte)18);
                DisplayList.emitOp((byte)20);
                break;
            }
            if (session.secondPhase) {
                DisplayList.offsetRect[0] = session.offsetX;
                DisplayList.offsetRect[1] = session.offsetY;
                DisplayList.offsetRect[2] = Session.groupSizes[session.prevGroup << 1];
                DisplayList.offsetRect[3] = (short)(Session.groupSizes[(session.prevGroup << 1) + 1] - 8);
                DisplayList.offsetRect[4] = 1;
                DisplayList.drawBackground();
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Saves the current styles and marks them pending, so the next start() restores them and
     * resumes at prevGroup.
     */
    public final void pause() {
        this.pendingPause = true;
        this.savedStyles = DisplayList.getStyles(this.savedStyles);
    }

    /**
     * Drops the pending pause, so the next start() replays from group 0 without restoring styles.
     */
    public final void resume() {
        this.pendingPause = false;
    }

    /**
     * Same effect as resume(): the saved styles are left unused.
     */
    public final void cancel() {
        this.pendingPause = false;
    }

    // Decodes the page layout one record per pass; returns true while still running.
    private boolean decodeFrame() {
        // Same resumable pattern as initialize, but keyed on DisplayList.stepsDone; it ends when
        // the final step clears DisplayList.started.
        do {
            switch (DisplayList.stepsDone) {
            case 1: {
                // Loads the layout resource chosen by currentIndex.
                Session.resource = Factory.loadPackaged(Session.baseCodes[Session.currentIndex], 125);
                ++DisplayList.stepsDone;
                break;
            }
            case 2: {
                Session.reader = (ByteStream)Session.resource.data;
                Session.resource = Factory.release(Session.resource.slot);
                ++DisplayList.stepsDone;
                break;
            }
            case 3: {
                // The layout stream holds the group count at byte 2, and group records follow from
                // byte 3.
                Session.readPos = 2;
                this.groupCount = Session.reader.copyBytes(Session.readPos, 1, Session.buffer)[0];
                this.groupIndex = 0;
                this.cellIndex = 0;
                this.tileIndex = 0;
                ++Session.readPos;
                ++DisplayList.stepsDone;
                break;
            }
            case 4: {
                // Each pass reads one record in nesting order: a group header, then per cell a
                // cell header and its tile records; headerRead and blockActive keep the position
                // between passes.
                if (this.groupIndex < this.groupCount) {
                    Session session = this;
                    if (!session.headerRead) {
                        // Tables must have room before anything is written at groupIndex.
                        if (session.groupIndex >= Session.groupCapacity) {
                            session.grow();
                        }
                        Session.groupFirstCells[session.groupIndex] = session.cellIndex;
                        if (Session.reader != null) {
                            Session.readLen = 6;
                            Session.buffer = Session.reader.copyBytes(Session.readPos, 6, Session.buffer);
                        }
                        // Header layout: byte 1 cell count, bytes 2-4 two 12-bit values for width
                        // and height, byte 5 two nibbles. Example: bytes 0x0F, 0x01, 0x40 give
                        // width 0x0F0 = 240 and height 0x140 = 320.
                        Session.groupCellCounts[session.groupIndex] = Session.buffer[1];
                        Session.groupSizes[session.groupIndex << 1] = (short)(Session.buffer[2] << 4 & 0xFFF0 | (Session.buffer[3] >> 4 & 0xF));
                        Session.groupSizes[(session.groupIndex << 1) + 1] = (short) (((Session.buffer[3] & 0xF) << 8) | (Session.buffer[4] & 0xFF));
                        Session.groupTransitions[session.groupIndex << 1] = (byte) (Session.buffer[5] >> 4 & 0xF);
                        Session.groupTransitions[(session.groupIndex << 1) + 1] = (byte) (Session.buffer[5] & 0xF);
                        // Starts the tile count at 0; each tile record of the group adds one.
                        Session.groupTileCounts[session.groupIndex] = 0;
                        session.cellInGroup = 0;
                        session.headerRead = true;
                        Session.readPos += 6;
                        break;
                    }
                    // Cells remain in this group.
                    if (session.cellInGroup < Session.groupCellCounts[session.groupIndex]) {
                        if (!session.blockActive) {
                            if (session.cellIndex >= Session.cellCapacity) {
                                session.grow();
                            }
                            // The cell's tiles start at the running tile index.
                            Session.indices[session.cellIndex] = session.tileIndex;
                            if (Session.reader != null) {
                                Session.buffer = Session.reader.copyBytes(Session.readPos, 1, Session.buffer);
                                // Bit 0 of the flag byte adds a 3-byte outline colour in bytes
                                // 7-9, making the record 10 bytes instead of 7.
                                if ((Session.buffer[0] & 0x1) == 0x0) {
                                    Session.readLen = 7;
                                }
                                else {
                                    Session.readLen = 10;
                                }
                                Session.buffer = Session.reader.copyBytes(Session.readPos, Session.readLen, Session.buffer);
                            }
                            // The high nibble gives the cell's tile count.
                            Session.cellTileCounts[session.cellIndex] = (byte) (Session.buffer[0] >> 4 & 0xF);
                            if ((Session.buffer[0] & 0x1) == 0x1) {
                                Session.hasColor[session.cellIndex] = true;
                                Session.colors[session.cellIndex] = (Session.buffer[7] & 0xFF) << 16 | (Session.buffer[8] & 0xFF) << 8 | (Session.buffer[9] & 0xFF);
                            }
                            else {
                                Session.hasColor[session.cellIndex] = false;
                                Session.colors[session.cellIndex] = 65793;
                            }
                            // Coordinates are 12-bit two's complement values.
                            short left;
                            if ((left = (short) (Session.buffer[1] << 4 | (Session.buffer[2] >> 4 & 0xF))) > 2047) {
                                left = (short) (left - 4095 - 1);
                            }
                            Session.rects[session.cellIndex << 2] = left;
                            short top;
                            // Example: 12-bit 0xFFE is 4094, above 2047, so it becomes 4094 - 4096
                            // = -2; 0x7FF stays 2047.
                            if ((top = (short) (((Session.buffer[2] & 0xF) << 8) | (Session.buffer[3] & 0xFF))) > 2047) {
                                top = (short) (top - 4095 - 1);
                            }
                            Session.rects[(session.cellIndex << 2) + 2] = top;
                            short right;
                            if ((right = (short) (Session.buffer[4] << 4 | (Session.buffer[5] >> 4 & 0xF))) > 2047) {
                                right = (short) (right - 4095 - 1);
                            }
                            Session.rects[(session.cellIndex << 2) + 1] = right;
                            short bottom;
                            if ((bottom = (short) (((Session.buffer[5] & 0xF) << 8) | (Session.buffer[6] & 0xFF))) > 2047) {
                                bottom = (short) (bottom - 4095 - 1);
                            }
                            Session.rects[(session.cellIndex << 2) + 3] = bottom;
                            // Prepare to read this cell's tile records on the next passes.
                            session.tileInCell = 0;
                            session.blockActive = true;
                            Session.readPos += Session.readLen;
                            break;
                        }
                        // Tiles remain in this cell.
                        if (session.tileInCell < Session.cellTileCounts[session.cellIndex]) {
                            if (session.tileIndex >= Session.tileCapacity) {
                                session.grow();
                            }
                            // The kind in the first byte's high nibble fixes the record length: 1
                            // byte for kind 0, 7 for kinds 1, 4 and 6, 4 for kinds 2, 3 and 5, 6
                            // for kind 8, otherwise 0.
                            final byte headerKind = (byte)((Session.buffer = Session.reader.copyBytes(Session.readPos, 1, Session.buffer))[0] >> 4 & 0xF);
                            switch (headerKind) {
                            case 0: {
                                Session.readLen = 1;
                                break;
                            }
                            case 1:
                            case 4:
                            case 6: {
                                Session.readLen = 7;
                                break;
                            }
                            case 2:
                            case 3:
                            case 5: {
                                Session.readLen = 4;
                                break;
                            }
                            case 8: {
                                Session.readLen = 6;
                                break;
                            }
                            default: {
                                Session.readLen = 0;
                                break;
                            }
                            }
                            if (Session.readLen != 0) {
                                Session.buffer = Session.reader.copyBytes(Session.readPos, Session.readLen, Session.buffer);
                            }
                            final byte kind = (byte)(Session.buffer[0] >> 4 & 0xF);
                            Session.kinds[session.tileIndex] = kind;
                            // Text tiles: bits 2-3 of byte 0 are the horizontal alignment, byte
                            // 1's low nibble the style slot plus one, bytes 2-3 the text handle.
                            if (kind == 2 || kind == 1) {
                                Session.tileAnchors[(session.tileIndex << 1) + 1] = (byte) ((Session.buffer[0] & 0xC) >> 2);
                                Session.tileStyles[session.tileIndex] = (byte) (Session.buffer[1] & 0xF);
                                Session.tileValues[session.tileIndex] = (short) ((Session.buffer[2] & 0xFF) << 8 | (Session.buffer[3] & 0xFF));
                                // Kind 1 takes signed x and y offsets from bytes 4-6; kind 2 takes
                                // its vertical anchor from bits 0-1 instead.
                                if (kind == 1) {
                                    short dx;
                                    if ((dx = (short) ((Session.buffer[4] & 0xFF) << 4 | (Session.buffer[5] >> 4 & 0xF))) > 2047) {
                                        dx = (short) (dx - 4095 - 1);
                                    }
                                    Session.deltas[2 * session.tileIndex] = dx;
                                    short dy;
                                    if ((dy = (short) (((Session.buffer[5] & 0xF) << 8) | (Session.buffer[6] & 0xFF))) > 2047) {
                                        dy = (short) (dy - 4095 - 1);
                                    }
                                    Session.deltas[2 * session.tileIndex + 1] = dy;
                                }
                                else {
                                    Session.tileAnchors[session.tileIndex << 1] = (byte) (Session.buffer[0] & 0x3);
                                }
                            }
                            else if (kind == 3 || kind == 4 || kind == 5 || kind == 6) {
                                // Kinds 3 to 6 take their first colour from bytes 1-3.
                                Session.tileColors[session.tileIndex << 1] = (Session.buffer[1] & 0xFF) << 16 | (Session.buffer[2] & 0xFF) << 8 | (Session.buffer[3] & 0xFF);
                                switch (kind) {
                                case 5: {
                                    // Kind 5: bit 2 sets tileOrientations, so a clear bit gives vertical
                                    // stripes, and bit 0 selects the irregular pattern.
                                    if ((Session.buffer[0] & 0x4) == 0x4) {
                                        Session.tileOrientations[session.tileIndex] = 1;
                                    }
                                    else {
                                        Session.tileOrientations[session.tileIndex] = 0;
                                    }
                                    if ((Session.buffer[0] & 0x1) == 0x1) {
                                        Session.tilePatterns[session.tileIndex] = 1;
                                        break;
                                    }
                                    Session.tilePatterns[session.tileIndex] = 0;
                                    break;
                                }
                                case 4: {
                                    if ((Session.buffer[0] & 0x4) == 0x4) {
                                        Session.tileOrientations[session.tileIndex] = 1;
                                    }
                                    else {
                                        Session.tileOrientations[session.tileIndex] = 0;
                                    }
                                    // Kind 4: the gradient's second colour comes from bytes 4-6.
                                    Session.tileColors[(session.tileIndex << 1) + 1] = (Session.buffer[4] & 0xFF) << 16 | (Session.buffer[5] & 0xFF) << 8 | (Session.buffer[6] & 0xFF);
                                    break;
                                }
                                default: {
                                    break;
                                }
                                }
                            }
                            else if (kind == 8) {
                                // Kind 8: bit 2 mirrors the image, bytes 1-2 hold a 16-bit value
                                // and bytes 3-5 the signed x and y offsets.
                                if ((Session.buffer[0] & 0x4) == 0x4) {
                                    Session.mirror[session.tileIndex] = true;
                                }
                                else {
                                    Session.mirror[session.tileIndex] = false;
                                }
                                Session.tileValues[session.tileIndex] = (short) ((Session.buffer[1] & 0xFF) << 8 | (Session.buffer[2] & 0xFF));
                                short dx;
                                if ((dx = (short) (Session.buffer[3] << 4 | (Session.buffer[4] >> 4 & 0xF))) > 2047) {
                                    dx = (short) (dx - 4095 - 1);
                                }
                                Session.deltas[session.tileIndex << 1] = dx;
                                short dy;
                                if ((dy = (short) (((Session.buffer[4] & 0xF) << 8) | (Session.buffer[5] & 0xFF))) > 2047) {
                                    dy = (short) (dy - 4095 - 1);
                                }
                                Session.deltas[(session.tileIndex << 1) + 1] = dy;
                            }
                            Session.readPos += Session.readLen;
                            ++session.tileInCell;
                            ++session.tileIndex;
                            // Counting tiles per group sets the replay turn limit in setMode(2).
                            ++Session.groupTileCounts[session.groupIndex];
                            break;
                        }
                        // All tiles of the cell read: move to the next cell, and the next pass
                        // reads its header.
                        ++session.cellInGroup;
                        ++session.cellIndex;
                        session.blockActive = false;
                        break;
                    }
                    // All cells of the group read: the next pass reads the next group's header.
                    ++session.groupIndex;
                    session.headerRead = false;
                    break;
                }
                // Every group is decoded, so the stream is dropped.
                Session.reader = null;
                ++DisplayList.stepsDone;
                break;
            }
            case 5: {
                // Decoding always lasts until turnCount reaches turnTarget - 1, the limit of 106
                // set by setMode(0), and then marks the frame ready if time ran out.
                if (DisplayList.turnCount >= Session.turnTarget - 1) {
                    ++DisplayList.stepsDone;
                    if (DisplayList.timedOut) {
                        DisplayList.frameReady = true;
                    }
                }
                break;
            }
            default: {
                // Replay starts from group 0.
                this.prevGroup = 0;
                this.groupIndex = 0;
                int elapsed;
                // Pads the last pass to at least 100 ms when time ran out, then clears started,
                // which ends the loop and makes this method return false.
                if (DisplayList.timedOut && (elapsed = DisplayList.millisSinceStart()) < 100) {
                    try {
                        Thread.sleep(100 - elapsed);
                    }
                    catch (Exception ex) {}
                }
                DisplayList.started = false;
                break;
            }
            }
            ++DisplayList.turnCount;
        } while (!DisplayList.tryAdvance() && DisplayList.started);
        return DisplayList.started;
    }

    /**
     * Fills the cell rectangle with the tile's first colour, adds the optional cell outline, then
     * closes the fill colour; kinds 3 and 6 use it.
     */
    private void emitPlaceholder() {
        final Session session = this;
        final short x = Session.rects[session.cellIndex << 2];
        final short y = Session.rects[(session.cellIndex << 2) + 2];
        final short w = (short)(Session.rects[(session.cellIndex << 2) + 1] - x);
        final short h = (short)(Session.rects[(session.cellIndex << 2) + 3] - y);
        DisplayList.emitOp((byte)11);
        DisplayList.intArgs[0] = Session.tileColors[2 * session.tileIndex];
        DisplayList.pushArg(DisplayList.intArgs);
        DisplayList.emitOp((byte)0);
        DisplayList.shortArgs[0] = x;
        DisplayList.shortArgs[1] = y;
        DisplayList.shortArgs[2] = w;
        DisplayList.shortArgs[3] = h;
        DisplayList.pushArg(DisplayList.shortArgs);
        if (Session.hasColor[session.cellIndex]) {
            DisplayList.emitOp((byte)11);
            DisplayList.intArgs[0] = Session.colors[session.cellIndex];
            DisplayList.pushArg(DisplayList.intArgs);
            DisplayList.emitOp((byte)2);
            DisplayList.shortArgs[0] = x;
            DisplayList.shortArgs[1] = y;
            DisplayList.shortArgs[2] = w;
            DisplayList.shortArgs[3] = h;
            DisplayList.pushArg(DisplayList.shortArgs);
            DisplayList.emitOp((byte)16);
        }
        // Closes the colour op 11 pushed for the fill at the start.
        DisplayList.emitOp((byte)16);
    }
}
