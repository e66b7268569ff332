/*
 * Shared static helpers: the MIDlet reference and exit, frame timing, bit flags in byte arrays,
 * and decoding of dictionary-compressed text. The word table is loaded once on first decode, and
 * its offsets and positions arrays index words by length. decodeText then expands each code into a
 * literal character or a dictionary word, with optional capitalisation and trailing punctuation or
 * space.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Util {

    public static MIDlet midlet = null;
    public static long lastTime = System.currentTimeMillis();
    public static int elapsedTime = 0;
    public static int lastElapsed = 0;
    private static CacheEntry textTable = null;
    private static short[] offsets = null;
    private static short[] positions = null;

    public static void updateTime() {
        // Moving lastTime forward by exactly the measured gap makes the next call measure from
        // this one.
        elapsedTime = (int) (System.currentTimeMillis() - lastTime);
        lastElapsed = elapsedTime;
        lastTime += elapsedTime;
    }

    public static void exitApp() {
        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
            midlet = null;
        }
    }

    public static byte[] newFlags() {
        return new byte[2];
    }

    /**
     * A bit index maps to byte index>>3 and bit index&7, so index 10 is bit 2 of byte 1; newFlags
     * gives room for 16 bits.
     */
    public static boolean getBit(byte[] bits, int index) {
        return (bits[index >> 3] & (1 << (index & 7))) != 0;
    }

    public static void setBit(byte[] bits, int index, boolean set) {
        int mask = 1 << (index & 7);
        int byteIndex = index >> 3;
        bits[byteIndex] = (byte) ((bits[byteIndex] & ~mask) | (set ? mask : 0));
    }

    // Builds the word dictionary: words are grouped by length, and a byte of 1 repeats the
    // character at the same position of the previous word.
    private static void initTextTable() {
        // The build rewrites the table data in place, so it must run only once.
        if (textTable != null) {
            return;
        }
        textTable = Factory.loadPackaged((short) 0, 5);
        byte[] data = (byte[]) textTable.data;
        offsets = new short[32];
        positions = new short[32];
        // offsets[len] counts the words shorter than len, and positions[len] is where the words of
        // len characters start. A zero byte ends each length group.
        short cursor = 252;
        short count = 0;
        for (byte level = 1; level < 32; level++) {
            offsets[level] = count;
            positions[level] = cursor;
            while (true) {
                if (cursor >= data.length) {
                    // Running out of data ends the group, and stepping back cancels the increment
                    // below, so every later length starts at the end.
                    cursor--;
                    break;
                }
                if (data[cursor] == 0) {
                    break;
                }
                count++;
                int end = cursor + level;
                for (; cursor < end; cursor++) {
                    // A byte of 1 copies the character already expanded in the previous word; e.g.
                    // at length 4, 't', 1, 1, 'n' after 'that' becomes 'than'.
                    if (data[cursor] == 1) {
                        data[cursor] = data[cursor - level];
                    }
                }
            }
            cursor++;
        }
    }

    // Decodes a dictionary-compressed string terminated by a zero byte.
    public static StringBuffer decodeText(ByteStream stream, StringBuffer buffer) {
        if (buffer == null) {
            buffer = new StringBuffer(200);
        }
        initTextTable();
        byte[] data = (byte[]) textTable.data;

        byte code;
        while ((code = stream.readByte()) != 0) {
            byte second;
            // Codes of 2 or more expand through two lookup slices at the start of the table. Code
            // 1 and negative codes take their second byte from the stream.
            if (code >= 2) {
                second = data[code + 124];
                code = data[code - 2];
            } else {
                second = stream.readByte();
            }
            // A first byte of 1 means the second byte is a single literal character.
            if (code == 1) {
                buffer.append((char) (second & 255));
                continue;
            }
            // The low four bits of the first byte and the whole second byte form a 12-bit word
            // index. Bits 4 to 6 pick a group that shifts the flag mask, and groups 6 and 7 add a
            // period and a comma.
            int index = ((code & 15) << 8) | (second & 255);
            int group = (code >> 4) & 7;
            int flagMask = 12067894 >> group;
            int capitalize = 1;
            byte len;
            // The length is the first one whose next group starts beyond the index; e.g.
            // offsets[3]=10, offsets[4]=25 and index 12 give length 3 and word 2 of that group,
            // counting from zero.
            for (len = 1; len < 31 && index >= offsets[len + 1]; len++) {
            }
            int pos = positions[len] + (index - offsets[len]) * len;
            for (; len > 0; len--) {
                int ch = data[pos++] & 255;
                // Only lowercase ASCII and codes from 224 up are raised. After the first one,
                // capitalize moves to another mask bit, so the group decides whether later letters
                // are raised too.
                if ((flagMask & capitalize) != 0 && ((ch >= 97 && ch <= 122) || ch >= 224)) {
                    ch -= 32;
                    capitalize = 256;
                }
                buffer.append((char) ch);
            }
            if (group == 6) {
                buffer.append('.');
            }
            if (group == 7) {
                buffer.append(',');
            }
            // A further bit of the shifted mask decides whether a space follows the word.
            if ((flagMask & 65536) != 0) {
                buffer.append(' ');
            }
        }
        return buffer;
    }
}
