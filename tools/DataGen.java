/*
 * Writes the game's data set into src/main/resources: 0.pak, 1.pak, 2.pak, f.fpak and the splash
 * logos 0.png and 1.png. Run from the repository root with: java tools/DataGen.java
 *
 * All layouts follow the readers in src/main/java (Factory, Util, BitmapEntry, MenuPanel,
 * MapObject, GameController, Session, GameScreen2). Numbers are big-endian. Texts are stored with
 * the identity shortcut table of the dictionary (key 0), so plain ASCII bytes decode as themselves.
 */
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DataGen {

    static final Path OUT = Path.of("src/main/resources");

    /** Byte buffer with the few writers the formats need. */
    static class Buf extends ByteArrayOutputStream {
        Buf b(int... v) { for (int x : v) write(x); return this; }
        Buf s16(int v) { return b(v >> 8 & 255, v & 255); }
        Buf s32(int v) { return s16(v >> 16).s16(v); }
        Buf rgb(int c) { return b(c >> 16 & 255, c >> 8 & 255, c & 255); }
        Buf bytes(byte[] a) { write(a, 0, a.length); return this; }
        /** Two 12-bit values packed into 3 bytes (two's complement). */
        Buf p12(int a, int b) { a &= 0xFFF; b &= 0xFFF; return b(a >> 4, (a & 15) << 4 | b >> 8, b & 255); }
        /** Plain text: ASCII 2..127 decode as themselves through the identity table; 0-terminated. */
        Buf str(String s) {
            for (char c : s.toCharArray()) {
                if (c < 2 || c > 127) throw new IllegalArgumentException("non-plain char in " + s);
                write(c);
            }
            return b(0);
        }
    }

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        write("0.pak", pak0());
        byte[] p2 = pak2();                         // fills the option and story text packs of 1.pak
        write("1.pak", pak1());
        write("2.pak", p2);
        write("f.fpak", font());
        write("0.png", png(64, 32, 0x203080, 0x203080, false, (x, y) -> true));
        write("1.png", png(64, 32, 0x802020, 0x802020, false, (x, y) -> true));
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- containers

    /** Pak container: u16 count, count+1 absolute s32 offsets, then the entries. */
    static byte[] pak(List<byte[]> entries) {
        Buf b = new Buf().s16(entries.size());
        int pos = 2 + 4 * (entries.size() + 1);
        for (byte[] e : entries) { b.s32(pos); pos += e.length; }
        b.s32(pos);
        for (byte[] e : entries) b.bytes(e);
        return b.toByteArray();
    }

    static byte[] entry(int type, byte[] payload) { return new Buf().b(type).bytes(payload).toByteArray(); }

    /** Type-9 link: the real type, then the index of the entry in the same pak whose data is used. */
    static byte[] link(int type, int target) { return new Buf().b(9, type).s16(target).toByteArray(); }

    static final int STREAM = 0x0B, TABLE = 0x7D;

    // ---------------------------------------------------------------- 0.pak

    static byte[] pak0() {
        List<byte[]> e = new ArrayList<>();
        Buf dict = new Buf();                       // identity shortcut table: code c -> (1, c)
        for (int k = 0; k < 126; k++) dict.b(1);
        for (int k = 0; k < 126; k++) dict.b(k + 2);
        for (int k = 0; k < 31; k++) dict.b(0);     // 31 empty word groups
        e.add(entry(5, dict.toByteArray()));
        e.add(entry(STREAM, mainTexts()));
        e.add(entry(STREAM, menu()));
        e.add(entry(STREAM, levels()));
        // images 4..17, placeholder boxes {width, height, border colour, fill colour}: 4 board/story
        // sprite (two 30x30 frames), 5 board text column, 6 pause icon, 7 gap marks, 8 arrows,
        // 9 cursor, 10 multiplier box, 11 progress bar, 12 and 13 digit strips, 14 level pips,
        // 15 two small frames, 16 wrong-answer mark, 17 title logo
        int[][] img = {
            {60, 30, 0x303030, 0xC08040}, {128, 24, 0x604020, 0xF4ECD8}, {8, 8, 0xFEFEFE, 0x404040},
            {20, 4, 0x202020, 0xE0C000}, {14, 7, 0x202020, 0xA0A0A0}, {8, 8, 0x202020, 0xE04040},
            {16, 10, 0x202020, 0x40A0E0}, {40, 8, 0x202020, 0x40C040}, {72, 8, 0x202020, 0xE0E0E0},
            {72, 8, 0x202020, 0xE0E000}, {18, 9, 0x202020, 0xC040C0}, {10, 8, 0x202020, 0x40C0C0},
            {8, 8, 0x202020, 0xE02020}, {64, 16, 0x202040, 0x6080E0}};
        for (int k = 0; k < img.length; k++) {
            int w = img[k][0], h = img[k][1];
            boolean column = k == 1;                // key 5 is tiled down the screen: border only left and right
            e.add(entry(1, png(w, h, img[k][2], img[k][3], false,
                (x, y) -> column ? x > 2 && x < w - 3 : x > 0 && y > 0 && x < w - 1 && y < h - 1)));
        }
        return pak(e);
    }

    /** Main text pack (handle 1): a text id T is the payload offset T+1 of its string. */
    static byte[] mainTexts() {
        TreeMap<Integer, String> t = new TreeMap<>();
        t.put(24, credits());
        t.put(832, "Loading...");
        t.put(850, "Yes");
        t.put(854, "No");
        t.put(858, "Select");
        t.put(867, "Next");
        t.put(874, "Esc");
        t.put(878, "More");
        t.put(885, "Board _: get _ right");      // board number, right answers needed
        t.put(911, "Try once more");             // result hints by tier 5..0
        t.put(926, "Just made it");
        t.put(940, "Fair effort");
        t.put(953, "Good reading");
        t.put(971, "Great reading!");
        t.put(989, "Flawless!");
        t.put(1006, "A+\nA\nB\nC\nD\nFail");     // tier names 0..5
        t.put(1027, "Score _");
        t.put(1038, "Total _");
        t.put(1049, "Rank _");
        t.put(1056, "Grade _");
        t.put(1065, "Cannot save games");
        t.put(1084, "Board passed!");
        t.put(1098, "Perfect! Extra unlocked!");     // final board, best average tier
        t.put(1123, "The last board is done. Well read!");
        t.put(1160, "Stage 5");
        t.put(1170, "Stg 4");
        t.put(1177, "Stage 3");
        t.put(1187, "Stage 2");
        t.put(1195, "Stage 1");
        t.put(1204, "Totals");
        t.put(1211, "Lv _ ?");                   // '_' board number, '?' tier name
        t.put(1220, "Ready\nSet\nGo!");
        t.put(1235, "Ext. ?");                  // level select: the extra board
        t.put(1242, "Extra: _ right");          // caption of boards after the final one
        Integer[] ids = t.keySet().toArray(new Integer[0]);
        Buf b = new Buf();
        for (int i = 0; i < ids.length; i++) {
            String s = t.get(ids[i]);
            if (i + 1 < ids.length && s.length() > ids[i + 1] - ids[i] - 1)
                throw new IllegalStateException("text " + ids[i] + " too long");
            while (b.size() < ids[i] + 1) b.b(0);
            b.str(s);
        }
        return b.toByteArray();
    }

    static String credits() {
        String s = String.join("\n",
            "~GAMENAME~", "Version ~GAMEVERSION~", "", "A word puzzle game", "for mobile phones", "",
            "- Game design -", "The design team", "", "- Programming -", "The code team", "",
            "- Story and texts -", "The writing team", "", "- Graphics -", "The art team", "",
            "- Sound -", "The audio team", "", "- Testing -", "The test team", "",
            "- Production -", "The producer", "", "Special thanks to", "family and friends",
            "and to everyone", "who plays", "", "All stories and", "words in this game",
            "are made up for", "reading practice", "", "Thank you", "for playing!", "",
            "Keys:", "2 and 8 scroll", "5 pages down", "", "Have fun reading!", "", "(c) The team");
        if (s.split("\n", -1).length < 40) throw new IllegalStateException("credits too short");
        return s;
    }

    // ---------------------------------------------------------------- menu tree (key 2)

    /** A menu node; its type follows from the region it is placed in (MapObject.create). */
    static class Node {
        final int type; final Node[] kids; final Buf tail = new Buf(); int rel;
        Node(int type, Node... kids) { this.type = type; this.kids = kids; }
        int size() { return 1 + 2 * kids.length + tail.size(); }
        void writeTo(Buf b) { b.b(kids.length); for (Node k : kids) b.s16(k.rel); b.bytes(tail.toByteArray()); }
    }

    static Node item(String label, Node target) { Node n = new Node(5, target); n.tail.str(label).b(0); return n; }
    static Node gate(int bit, Node child) { Node n = new Node(10, child); n.tail.b(bit, 1); return n; }
    static Node root(int left, int right, Node... items) { Node n = new Node(7, items); n.tail.str("").b(0, left, right, 0); return n; }

    static byte[] menu() {
        Node[] act = new Node[17];                  // type-8 actions: GameController.setState(v)
        for (int v : new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}) {
            act[v] = new Node(8); act[v].tail.b(v);
        }
        Node quit = new Node(4, act[6]);            // yes/no dialog: question, then action 6
        quit.tail.str("Quit the game?").b(0);
        Node cont = item("Continue", act[0]), lev = item("Levels", act[2]), newg = item("New game", act[1]),
             intro = item("Intro", act[3]), cred = item("Credits", act[4]), exit = item("Exit", quit),
             resume = item("Resume", act[7]), restart = item("Restart", act[9]), skip = item("Skip", act[8]),
             menu1 = item("Main menu", act[10]), exit1 = item("Exit", act[11]),
             next = item("Next", act[12]), replay = item("Replay", act[14]), lev2 = item("Levels", act[13]),
             menu2 = item("Main menu", act[15]), exit2 = item("Exit", act[16]);
        Node back = new Node(6, act[7]);            // command: right soft key (-7) resumes
        back.tail.s32(-7);
        Node clear = new Node(6, act[7]);           // command: clear (action 97) resumes too
        clear.tail.s32(97);
        Node gCont = gate(1, cont), gLev = gate(1, lev), gSkip = gate(7, skip), gNext = gate(6, next),
             gLev2 = gate(1, lev2);
        Node rMain = root(1, 0, gCont, gLev, newg, intro, cred, exit);
        Node rPause = root(1, 4, resume, restart, gSkip, menu1, exit1, back, clear);
        Node rBetween = root(1, 0, gNext, replay, gLev2, menu2, exit2);

        // regions by type (4, 5, 6, 7, 8, 9, 10); roots sit at the absolute offsets 355/379/404
        List<List<Node>> regions = List.of(
            List.of(quit),
            List.of(cont, lev, newg, intro, cred, exit, resume, restart, skip, menu1, exit1, next, replay, lev2, menu2, exit2),
            List.of(back, clear),
            List.of(rMain, rPause, rBetween),
            List.of(act[0], act[1], act[2], act[3], act[4], act[6], act[7], act[8], act[9], act[10], act[11],
                    act[12], act[13], act[14], act[15], act[16]),
            List.<Node>of(),
            List.of(gCont, gLev, gSkip, gNext, gLev2));
        int[] rootAt = {355 - 24, 379 - 24, 404 - 24};
        int[] start = new int[regions.size()];
        int pos = 0;
        for (int r = 0; r < regions.size(); r++) {
            if (r == 3) {                           // roots: fixed positions
                if (pos > rootAt[0]) throw new IllegalStateException("menu regions overflow roots");
                start[r] = pos;
                for (int i = 0; i < 3; i++) {
                    Node n = regions.get(r).get(i);
                    if (pos > rootAt[i]) throw new IllegalStateException("root overlap");
                    n.rel = rootAt[i]; pos = n.rel + n.size();
                }
                continue;
            }
            start[r] = pos;
            for (Node n : regions.get(r)) { n.rel = pos; pos += n.size(); }
        }
        Buf b = new Buf();
        int[] thr = {0, 0, 0, 0, start[1], start[2], start[3], start[4], start[5], start[6], 0x7FFF, 0x7FFF};
        for (int t : thr) b.s16(t);
        byte[] body = new byte[pos];
        for (List<Node> region : regions)
            for (Node n : region) {
                Buf nb = new Buf(); n.writeTo(nb);
                System.arraycopy(nb.toByteArray(), 0, body, n.rel, nb.size());
            }
        return b.bytes(body).toByteArray();
    }

    // ---------------------------------------------------------------- level table (key 3)

    static final int[] BOARD_CELLS = {2, 6, 8, 10, 13, 15, 18, 21, 26, 29, 31, 36, 39, 42, 45, 49};

    static boolean isBoard(int cell) {
        for (int c : BOARD_CELLS) if (c == cell) return true;
        return false;
    }

    /**
     * {speed, tierMax, stages} of board s. Even boards use board 0's text, odd board 1's; both have 12 gaps.
     * Every board uses tier row 1 ({120, ...}): 12 right answers score 120 and reach the best tier, which the
     * extra board's unlock needs on every board. Rows 2 and 3 would need 24 and 36 gaps.
     */
    static int[] boardParams(int s) {
        int speed = 10 + (s % 4);
        int tierMax = 1;
        int stages = (s % 2 == 0 ? 6 : 5) - (s < 2 ? 0 : s % 3);
        return new int[] {speed, tierMax, stages};
    }

    static byte[] levels() {
        int cells = 50, regular = cells - BOARD_CELLS.length;
        int a = regular * 4, b = a + (BOARD_CELLS.length - 1) * 7 + 5;   // last cell is a board: 5-byte terminal
        int[] rel = new int[cells];
        for (int i = 0, r = 0, s = 0; i < cells; i++) rel[i] = isBoard(i) ? a + 7 * s++ : 4 * r++;
        byte[] rec = new byte[b];
        for (int i = 0, s = 0; i < cells; i++) {
            Buf x = new Buf();
            if (i == cells - 1) x.b(0, 1);          // terminal record
            else x.b(1).s16(rel[i + 1]).b(i == 0 ? 0 : 1);                   // cell 0 is the head
            if (isBoard(i)) x.b(boardParams(s++));
            System.arraycopy(x.toByteArray(), 0, rec, rel[i], x.size());
        }
        return new Buf().s16(a).s16(b).bytes(new byte[20]).bytes(rec).toByteArray();
    }

    // ---------------------------------------------------------------- 1.pak and 2.pak

    /** Sequential text pack: each add returns the text id (payload offset - 1). */
    static class Seq {
        final Buf b = new Buf().b(0);
        int add(String s) { int id = b.size() - 1; b.str(s); return id; }
    }

    static final Seq OPTIONS = new Seq();           // key 1024
    static final Buf VARIANTS = new Buf();          // key 1025: u16 text ids
    static final Seq STORY = new Seq();             // key 1026

    /*
     * Boards: 12 sentences each, wrapped to 121 px. Format: sentence # chunk ; chunk, where
     * chunk = option | option (2 or 3, the first one is right) and option = variant / variant.
     * GameScreen2 judges at most one gap per wrapped line: a second gap on the same line is never
     * reached and the board would not end.
     */

    /** Board 0: one gap per sentence, two- and three-way choices. */
    static final String[] BOARD0 = {
        "The cat sleeps on the ____.#mat/rug|sky",
        "Birds can ____ high up in the air.#fly|swim/dig",
        "Snow is cold and ____.#white|hot|loud",
        "We read a good ____ before bed.#book/tale|spoon",
        "The sun rises in the ____.#east|west",
        "Fish swim in the ____.#sea/lake|sky|sand",
        "A week has seven ____.#days|legs",
        "Bees make sweet ____.#honey|salt",
        "Ice melts in the ____.#sun|snow|dark",
        "Two and two make ____.#four|five",
        "Most grass is ____.#green|blue|pink",
        "At night the sky is full of ____.#stars|trees"};

    /** Board 1: three-way choices, one sentence with two gaps on separate lines, and a line without gaps. */
    static final String[] BOARD1 = {
        "Rain falls from a ____.#cloud|stone|cake",
        "A clock tells the ____.#time|road",
        "Owls hunt at ____.#night|noon|tea",
        "Milk comes from ____.#cows|rocks|kites",
        "Bread needs ____\nand water, and it\nbakes until ____.#flour|sand;brown|blue|wet",
        "The moon shines at ____.#night|lunch",
        "Ships sail on the ____.#sea|road|roof",
        "Every book has a ____.#story|spoon",
        "Turn the ____ to read on.#page|door|lamp",
        "Words make the ____.#world|soup",
        "Keep on ____.#reading|sleeping",
        "The end."};

    /** Returns {sentence pack, options stream, sentence id table} payloads for one board. */
    static byte[][] board(String[] rows) {
        if (rows.length != 12) throw new IllegalArgumentException("12 sentences per board");
        Seq text = new Seq();
        Buf opts = new Buf(), ids = new Buf();
        int gaps = 0, chunks = 0;
        for (String row : rows) {
            String[] p = row.split("#");
            ids.s16(text.add(p[0]));
            gaps += p[0].split("_+", -1).length - 1;
            String[] ch = p.length > 1 ? p[1].split(";") : new String[0];
            for (int c = 0; c < 3; c++) {
                if (c >= ch.length) { opts.b(0); continue; }
                String[] options = ch[c].split("\\|");
                if (options.length < 1 || options.length > 3) throw new IllegalArgumentException(row);
                opts.b(options.length, 0);
                chunks++;
                for (String o : options) {
                    String[] variants = o.split("/");
                    opts.s16(VARIANTS.size() / 2 + 1).b(variants.length);   // Z = table index + 1
                    for (String v : variants) VARIANTS.s16(OPTIONS.add(v));
                }
            }
        }
        if (chunks < gaps || chunks == 0) throw new IllegalStateException("fewer option chunks than gaps");
        return new byte[][] {text.b.toByteArray(), opts.toByteArray(), ids.toByteArray()};
    }

    static byte[] pak2() {
        List<byte[]> e = new ArrayList<>();
        byte[][][] boards = {board(BOARD0), board(BOARD1)};
        for (int s = 0; s < 16; s++) {              // entries 3s (text), 3s+1 (options), 3s+2 (sentence ids)
            if (s < 2) {
                e.add(entry(STREAM, boards[s][0]));
                e.add(entry(TABLE, boards[s][1]));
                e.add(entry(TABLE, boards[s][2]));
            } else {
                int base = 3 * (s % 2);
                e.add(link(STREAM, base));
                e.add(link(TABLE, base + 1));
                e.add(link(TABLE, base + 2));
            }
        }
        byte[][] layouts = {layout0(), layout1(), layout2()};
        for (int r = 0; r < 34; r++)                // entries 48+r: page layout of story cell r
            e.add(r < 3 ? entry(TABLE, layouts[r]) : link(TABLE, 48 + r % 3));
        return pak(e);
    }

    static byte[] pak1() {
        List<byte[]> e = new ArrayList<>();
        e.add(entry(STREAM, OPTIONS.b.toByteArray()));
        e.add(entry(TABLE, VARIANTS.toByteArray()));
        e.add(entry(STREAM, STORY.b.toByteArray()));
        e.add(entry(TABLE, styles()));
        return pak(e);
    }

    // ---------------------------------------------------------------- story styles and layouts

    /** Five text styles (slots 1..5 in text tiles). Flags: bit 3 bold, bit 2 fill, bit 1 border, bit 0 four extra bytes. */
    static byte[] styles() {
        Buf b = new Buf().b(0);
        b.b(0x00, 0, 0).rgb(0x010101);                                  // 1 dark text
        b.b(0x04, 0, 0).rgb(0xFEFEFE).rgb(0x203060);                    // 2 light text on blue
        b.b(0x06, 0, 0).rgb(0x010101).rgb(0xFFF0C0).rgb(0x806000);      // 3 dark text in a framed note
        b.b(0x0A, 0, 0).rgb(0xFEFEFE).rgb(0xC0C0C0);                    // 4 bold light text, border
        b.b(0x17, 0, 0).rgb(0xFFE040).rgb(0x101010).rgb(0xFFE040).b(0, 0, 0, 0); // 5 yellow on black
        return b.toByteArray();
    }

    /** Layout builder: groups of cells, each cell with its tiles (Session.decodeFrame). */
    static class Layout {
        final Buf b = new Buf().b(0, 0, 0);
        final List<int[]> groups = new ArrayList<>();    // {offset of the cell count, cells}
        Layout group(int phase2, int phase1) {
            groups.add(new int[] {b.size() + 1, 0});
            b.b(0, 0).p12(176, 220).b(phase2 << 4 | phase1);    // the emulator's 176x220 screen
            return this;
        }
        Layout cell(int l, int t, int r, int btm, int outline, Buf... tiles) {
            groups.get(groups.size() - 1)[1]++;
            b.b(tiles.length << 4 | (outline >= 0 ? 1 : 0)).p12(l, t).p12(r, btm);
            if (outline >= 0) b.rgb(outline);
            for (Buf tile : tiles) b.bytes(tile.toByteArray());
            return this;
        }
        byte[] bytes() {
            byte[] a = b.toByteArray();
            a[2] = (byte) groups.size();
            for (int[] g : groups) a[g[0]] = (byte) g[1];
            return a;
        }
    }

    static final int CENTRE = 0, LEFT = 1, RIGHT = 2, LEFT3 = 3, TOP = 0, BOTTOM = 1, NONE = -1;
    static final int CUT = 0, L = 1, R = 2, UP = 3, DOWN = 4;

    static Buf none() { return new Buf().b(0x00); }
    static Buf label(int align, int style, String s, int dx, int dy) { return new Buf().b(0x10 | align << 2, style).s16(STORY.add(s)).p12(dx, dy); }
    static Buf text(int align, int anchor, int style, String s) { return new Buf().b(0x20 | align << 2 | anchor, style).s16(STORY.add(s)); }
    static Buf fill(int c) { return new Buf().b(0x30).rgb(c); }
    static Buf gradient(boolean horizontal, int c1, int c2) { return new Buf().b(0x40 | (horizontal ? 4 : 0)).rgb(c1).rgb(c2); }
    static Buf stripes(boolean horizontal, boolean irregular, int c) { return new Buf().b(0x50 | (horizontal ? 4 : 0) | (irregular ? 1 : 0)).rgb(c); }
    static Buf fill6(int c) { return new Buf().b(0x60).rgb(c).rgb(0); }
    static Buf picture(boolean mirrored, int dx, int dy) { return new Buf().b(0x80 | (mirrored ? 4 : 0)).s16(0).p12(dx, dy); }

    /* Each group is a page: it slides in and waits for fire. */

    /** Intro (cell 0) and every third story cell. */
    static byte[] layout0() {
        return new Layout()
            .group(L, CUT)
            .cell(0, 0, 240, 320, NONE, gradient(false, 0x6080C0, 0xE0E8FF))
            .cell(0, 150, 240, 320, NONE, stripes(true, false, 0x408040))
            .cell(58, 100, 118, 130, 0x202020, picture(false, 0, 0))
            .cell(8, 8, 168, 90, NONE, text(CENTRE, TOP, 3, "Long ago..."))
            .cell(0, 184, 176, 204, NONE, label(LEFT, 1, "Part one", 6, 2))
            .group(R, L)
            .cell(0, 0, 240, 320, NONE, fill(0x283040), none())
            .cell(100, 20, 160, 50, NONE, picture(true, 0, 0))
            .cell(8, 60, 168, 196, NONE, text(LEFT, BOTTOM, 2, "In a quiet valley stood a library full of old books. "
                + "One stormy night the wind blew in and scattered their words everywhere."))
            .cell(0, 6, 176, 40, NONE, label(RIGHT, 4, "Oh no!", 168, 4))
            .group(UP, R)
            .cell(0, 0, 240, 320, NONE, fill6(0xF0E8D0), stripes(false, true, 0xE0D0B0))
            .cell(8, 30, 168, 130, 0x806040, text(RIGHT, TOP, 5, "Only you can put the lost words back in their places."))
            .cell(0, 150, 176, 180, NONE, label(CENTRE, 1, "Let's begin!", 88, 6))
            .bytes();
    }

    static byte[] layout1() {
        return new Layout()
            .group(DOWN, UP)
            .cell(0, 0, 240, 320, NONE, gradient(true, 0xC0A060, 0x604020))
            .cell(58, 60, 118, 90, NONE, picture(false, 0, 0))
            .cell(8, 100, 168, 160, NONE, text(CENTRE, BOTTOM, 2, "Shelf by shelf"))
            .group(CUT, DOWN)
            .cell(0, 0, 240, 320, NONE, stripes(false, false, 0x304060))
            .cell(8, 16, 168, 100, 0x101010, fill(0xE8ECF4), text(LEFT3, TOP, 1, "The next shelf is waiting. "
                + "Watch the cursor as it moves along each line of text."))
            .cell(0, 120, 176, 150, NONE, label(LEFT, 3, "Tip: keys 4, 6 and 2", 8, 4))
            .group(L, R)
            .cell(0, 0, 240, 320, NONE, fill(0x102030))
            .cell(8, 30, 168, 150, NONE, text(CENTRE, TOP, 4, "Pick the right word before the cursor reaches the gap!"))
            .bytes();
    }

    static byte[] layout2() {
        return new Layout()
            .group(R, UP)
            .cell(0, 0, 240, 320, NONE, gradient(false, 0x204020, 0x80C080))
            .cell(0, 110, 240, 150, 0x204020, stripes(true, true, 0x306030))
            .cell(8, 10, 168, 100, NONE, text(RIGHT, BOTTOM, 3, "Well done!"))
            .cell(58, 160, 118, 190, NONE, picture(true, 0, 0))
            .group(CUT, CUT)
            .cell(0, 0, 240, 320, NONE, fill6(0x202020), none())
            .cell(8, 30, 168, 130, NONE, text(CENTRE, TOP, 5, "Another shelf is back in order, "
                + "but many more books are still waiting for you."))
            .cell(0, 150, 176, 180, NONE, label(CENTRE, 2, "On we go, page by page", 88, 4))
            .bytes();
    }

    // ---------------------------------------------------------------- font (f.fpak)

    /** 5x8 glyphs for ASCII 33..126: 8 rows, each a base-32 digit whose bit 4 is the left column. */
    static final String GLYPHS =
        "GGGGG0G0 KK000000 AAVAVAA0 4FKE5U40 OP248J30 CIK8LID0 GG000000 48GGG840 G84448G0 04LEL400 "
      + "044V4400 0000088G 000U0000 000000G0 11248GG0 EHJLPHE0 4C4444E0 EH1248V0 V2421HE0 26AIV220 "
      + "VGU11HE0 68GUHHE0 V1248880 EHHEHHE0 EHHF12C0 00G00G00 0080088G 248G8420 00V0V000 G84248G0 "
      + "EH124040 EH1DLLE0 EHHVHHH0 UHHUHHU0 EHGGGHE0 SIHHHIS0 VGGUGGV0 VGGUGGG0 EHGNHHF0 HHHVHHH0 "
      + "S88888S0 72222IC0 HIKOKIH0 GGGGGGV0 HRLLHHH0 HHPLJHH0 EHHHHHE0 UHHUGGG0 EHHHLID0 UHHUKIH0 "
      + "FGGE11U0 V4444440 HHHHHHE0 HHHHHA40 HHHLLLA0 HHA4AHH0 HHA44440 V1248GV0 SGGGGGS0 GG842110 "
      + "S44444S0 4AH00000 0000000V G8000000 00E1FHF0 GGMPHHU0 00EGGHE0 11DJHHF0 00EHVGE0 698S8880 "
      + "00FHHF1E GGMPHHH0 G0GGGGG0 404444K8 GGIKOKI0 GGGGGGG0 00QLLHH0 00MPHHH0 00EHHHE0 00UHHUGG "
      + "00FHHF11 00MPGGG0 00FGE1U0 88S88960 00HHHJD0 00HHHA40 00HHLLA0 00HA4AH0 00HHHF1E 00V248V0 "
      + "24484420 GGGGGGGG 84424480 00DM0000";

    static byte[] font() {
        String[] g = GLYPHS.split(" ");
        int lineHeight = 10;
        byte[] m = new byte[1280];                  // planes: y offset, width, height, src x, src y
        m[32] = (byte) lineHeight;                  // the space's y offset is the line height
        m[256 + 32] = 3;                            // space: advance only
        int[][] rows = new int[g.length][8];
        for (int i = 0; i < g.length; i++) {
            int c = 33 + i, or = 0;
            for (int y = 0; y < 8; y++) or |= rows[i][y] = Character.digit(g[i].charAt(y), 32);
            int slot = c - 32;
            m[c] = 1;
            m[256 + c] = (byte) (5 - Integer.numberOfTrailingZeros(or));
            m[512 + c] = 8;
            m[768 + c] = (byte) (slot % 16 * 6);
            m[1024 + c] = (byte) (slot / 16 * 8);
        }
        // one glyph sheet, 16 glyphs per row; ink is palette entry 1, recoloured by BitmapEntry
        byte[] sheet = png(96, 48, 0x000000, 0xFFFFFF, true, (x, y) -> {
            int i = (y / 8) * 16 + x / 6 - 1, col = x % 6;
            return i >= 0 && i < g.length && col < 5 && (rows[i][y % 8] >> (4 - col) & 1) != 0;
        });
        Buf sub0 = new Buf().b(0).bytes(m), sub1 = new Buf().b(0).bytes(sheet);
        List<byte[]> e = List.of(sub0.toByteArray(), sub1.toByteArray());
        return pak(e);                              // count 2 = 1 glyph image + metrics
    }

    // ---------------------------------------------------------------- PNG

    interface Pixel { boolean ink(int x, int y); }

    /** 1-bit indexed PNG; PLTE directly follows IHDR (palette entry 1 at file offset 44). */
    static byte[] png(int w, int h, int c0, int c1, boolean transparent, Pixel p) {
        Buf raw = new Buf();
        for (int y = 0; y < h; y++) {
            raw.b(0);
            for (int x = 0; x < w; x += 8) {
                int v = 0;
                for (int k = 0; k < 8; k++) if (x + k < w && p.ink(x + k, y)) v |= 0x80 >> k;
                raw.b(v);
            }
        }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] tmp = new byte[raw.size() + 64];
        int n = d.deflate(tmp);
        Buf b = new Buf().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10);
        chunk(b, "IHDR", new Buf().s32(w).s32(h).b(1, 3, 0, 0, 0));
        chunk(b, "PLTE", new Buf().rgb(c0).rgb(c1));
        if (transparent) chunk(b, "tRNS", new Buf().b(0));
        chunk(b, "IDAT", new Buf().bytes(java.util.Arrays.copyOf(tmp, n)));
        chunk(b, "IEND", new Buf());
        return b.toByteArray();
    }

    static void chunk(Buf out, String type, Buf data) {
        byte[] t = type.getBytes(), d = data.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        out.s32(d.length).bytes(t).bytes(d).s32((int) crc.getValue());
    }
}
