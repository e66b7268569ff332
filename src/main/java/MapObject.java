/**
 * Decodes one map object from a cached stream. create seeks to an absolute position and picks a
 * type index by comparing the position relative to base against up to twelve ascending thresholds.
 * The private constructor then reads a count-prefixed list of shorts followed by fields that
 * depend on the type, decoding text through Util.decodeText.
 */
public final class MapObject {

    public int type;
    public short[] params;
    public boolean disabled;
    public String text;
    public String label;
    public int value;
    public boolean visible;
    public byte centerIcon;
    public byte rightIcon;

    public MapObject() {
    }

    private MapObject(ByteStream stream, int type, short offset) {
        this.type = type;
        byte count = stream.readByte();
        this.params = new short[count];
        for (int i = 0; i < count; i++) {
            this.params[i] = stream.readShort();
        }
        switch (this.type) {
            case 4:
            case 5:
                this.text = Util.decodeText(stream, null).toString();
                this.value = stream.readByte();
                return;
            case 6:
                this.value = stream.readInt();
                return;
            case 7:
                this.text = Util.decodeText(stream, null).toString();
                // A nonzero byte is followed by a short that is read only to skip past it.
                if (stream.readByte() != 0) {
                    stream.readShort();
                }
                this.centerIcon = stream.readByte();
                this.rightIcon = stream.readByte();
                stream.readByte();
                return;
            case 8:
                this.value = stream.readByte();
                return;
            case 9:
                this.value = stream.readByte();
                this.text = Util.decodeText(stream, null).toString();
                this.label = Util.decodeText(stream, null).toString();
                break;
            case 10:
            case 11:
                this.value = stream.readByte();
                // The visibility byte is optional: at the end of the stream visible is false and
                // nothing is read.
                this.visible = stream.position < stream.limit && stream.data[stream.position++] != 0;
                return;
            default:
                break;
        }
    }

    // The type is the first threshold the relative position does not reach.
    public static final MapObject create(CacheEntry cache, short[] thresholds, int pos, int base) {
        int index = 0;
        ((ByteStream) cache.data).seek(pos);
        // For example, thresholds 10, 20, 30 and a relative position of 25 stop at index 2. A
        // position past all twelve gives index 12. Both indexes fall to the default case, which
        // reads only the params.
        for (; index < 12 && (pos - base) >= thresholds[index]; index++) {
        }
        return new MapObject((ByteStream) cache.data, index, (short) (pos - base));
    }
}
