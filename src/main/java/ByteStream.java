/*
 * Holds a byte array with a window from start to limit and a read/write cursor. The array can come
 * from a packaged resource, a fresh buffer, a copy of another stream or a saved record. Reads are
 * big-endian and advance position without bounds checks. Records are saved as record 1 of a named
 * store. Loading rejects a record whose length differs from the expected one or whose last byte
 * does not match the sum of the others.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class ByteStream {

    public byte[] data = null;
    int start = 0;
    public int position = 0;
    public int limit = 0;

    public ByteStream(byte[] data, int start, int limit) {
        this.data = data;
        this.start = start;
        this.limit = limit;
        this.position = this.start;
    }

    public ByteStream(String name) {
        byte[] bytes = null;
        try {
            InputStream stream = Util.midlet.getClass().getResourceAsStream("/" + name);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            // A read error ends the copy but keeps whatever bytes were already read.
            try {
                int read;
                while ((read = stream.read(buffer)) >= 1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
            }
            bytes = out.toByteArray();
            stream.close();
        } catch (Exception e) {
            // A missing resource makes the read and then the close fail, so the stream ends up
            // empty rather than null.
            bytes = new byte[0];
        }
        this.data = bytes;
        this.start = 0;
        this.limit = this.data.length;
    }

    public ByteStream(int size) {
        this.data = new byte[size];
        this.start = 0;
        this.limit = this.data.length;
        this.position = this.start;
    }

    private ByteStream(byte[] data) {
        this.data = data;
        this.start = 0;
        this.limit = data.length;
        this.position = this.start;
    }

    /**
     * Copies length bytes from the other stream's start, not from its cursor.
     */
    public ByteStream(ByteStream other, int length) {
        this.data = new byte[length];
        this.start = 0;
        this.position = this.start;
        this.limit = length;
        System.arraycopy(other.data, other.start, this.data, 0, length);
    }

    public final byte[] getRemaining() {
        // When the cursor is at 0 and the window reaches the array end, the backing array itself
        // is returned, not a copy.
        if (this.position == 0 && this.limit == this.data.length) {
            return this.data;
        }
        byte[] remaining = new byte[this.limit - this.position];
        System.arraycopy(this.data, this.position, remaining, 0, this.limit - this.position);
        return remaining;
    }

    public final int getLength() {
        return this.limit - this.start;
    }

    /**
     * The offset is relative to start and clamped into the window; e.g. with start 10 and limit
     * 50, seek(-5) gives position 10 and seek(60) gives 50.
     */
    public final void seek(int offset) {
        this.position = this.start + offset;
        if (this.position < this.start) {
            this.position = this.start;
        }
        if (this.position > this.limit) {
            this.position = this.limit;
        }
    }

    public final int getPosition() {
        return this.position - this.start;
    }

    public final void writeBytes(byte[] bytes, int count) {
        System.arraycopy(bytes, 0, this.data, this.position, count);
        this.position += count;
    }

    public final byte readByte() {
        return this.data[this.position++];
    }

    public final short readShort() {
        // Masking the low byte stops sign extension, so bytes 0x01, 0xFF give 511, while the high
        // byte keeps the sign.
        return (short) ((readByte() << 8) | (readByte() & 255));
    }

    /**
     * Each mask keeps one shifted byte in its own eight bits, so sign extension of a lower byte
     * cannot spill into the higher ones.
     */
    public final int readInt() {
        return (readByte() << 24)
                | ((readByte() << 16) & 16711680)
                | ((readByte() << 8) & 65280)
                | (readByte() & 255);
    }

    public final byte[] copyBytes(int offset, int length, byte[] bytes) {
        // A length of 0 means the whole window. A null or too small target is replaced, so callers
        // must use the returned array.
        if (length == 0) {
            length = this.limit - this.start;
        }
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
        }
        System.arraycopy(this.data, offset + this.start, bytes, 0, length);
        return bytes;
    }

    // Sums every byte except the last one, which holds the stored checksum.
    public final byte sumBytes(byte seed) {
        for (int i = this.limit - 2; i >= 0; i--) {
            seed += this.data[i];
        }
        return seed;
    }

    public final boolean saveToRecordStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return false;
        }
        try {
            // A next record ID above 1 means record 1 already exists and is overwritten; otherwise
            // the data is added as the first record. Every failure closes the store and returns
            // false.
            if (store.getNextRecordID() > 1) {
                store.setRecord(1, this.data, 0, this.limit);
            } else {
                store.addRecord(this.data, 0, this.limit);
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The store is opened without creating it, so a missing store gives null. An expected length
     * of 0 or less skips the length check.
     */
    public static ByteStream loadFromRecordStore(String name, int expectedLength, byte unused) {
        RecordStore store = null;
        ByteStream result = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            byte[] bytes;
            if ((bytes = store.getRecord(1)) == null) {
                store.closeRecordStore();
                return null;
            }
            store.closeRecordStore();
            if (expectedLength > 0 && bytes.length != expectedLength) {
                return null;
            }
            result = new ByteStream(bytes);
            // The last byte must equal the sum of all the other bytes seeded with 72, so whoever
            // writes the record must store that same sum there.
            if (result.data[result.limit - 1] != result.sumBytes((byte) 72)) {
                return null;
            }
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return null;
        }
        return result;
    }
}
