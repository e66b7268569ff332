/**
 * Holds a level's cell bytes, where each byte keeps a value in its low seven bits and a flag in
 * its top bit. setIndex and reset move the shared static index and reload the flag from that cell.
 * reset also sets previousIndex to -1, and getHeaderCell reads cell 45 with the same seven-bit
 * mask.
 */
public final class Level {

    public short[] indexes;
    public byte[] rawData;
    public byte[] cells;
    public short[] boardCells;
    public byte[] extraData;
    public static short currentIndex = 0;
    public byte currentFlag = 0;
    public static short previousIndex = 0;
    public static short cellCount = 0;
    public byte storyCount = 0;
    public static int[] cellColors = null;
    public byte boardCount = 0;
    public ByteStream reader = null;
    public static Level instance = null;
    public short offset = 0;

    public final byte getCurrentCell() {
        return (byte) (this.cells[currentIndex] & 127);
    }

    public final byte getHeaderCell() {
        return (byte) (this.cells[45] & 127);
    }

    public final boolean setIndex(short index) {
        currentIndex = index;
        currentFlag = (byte) ((this.cells[currentIndex] >> 7) & 1);
        return true;
    }

    public final void reset() {
        currentIndex = 0;
        currentFlag = (byte) ((this.cells[currentIndex] >> 7) & 1);
        previousIndex = -1;
    }
}
