/*
 * Stores byte records through ByteStream.saveToRecordStore and reads them back with
 * loadFromRecordStore, asking for 44 bytes. A 44-byte record whose last byte is its sumBytes(72)
 * comes back intact. A wrong length, a wrong checksum or a missing store gives null. The emulator
 * is started first so that its record store exists.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The save record's guards, on the emulator's record store. */
public class SaveRecordTest {

	@BeforeClass
	public static void startEmulator() {
		Emulator.start();
	}

	private static void store(String name, byte[] record) throws Exception {
		ByteStream stream = new ByteStream(record, 0, record.length);
		assertTrue(stream.saveToRecordStore(name));
	}

	/**
	 * Fills each byte but the last with i * 7 (byte 1 is 7, byte 2 is 14). The last byte is still
	 * 0 while sumBytes runs over all the bytes, and the result is stored there.
	 */
	private static byte[] record(int length) {
		byte[] record = new byte[length];
		for (int i = 0; i < length - 1; i++) {
			record[i] = (byte) (i * 7);
		}
		record[length - 1] = new ByteStream(record, 0, length).sumBytes((byte) 72);
		return record;
	}

	@Test
	public void aRecordWithItsLengthAndChecksumIsRead() throws Exception {
		byte[] record = record(44);
		store("test-good", record);
		ByteStream read = ByteStream.loadFromRecordStore("test-good", 44, (byte) 0);
		assertNotNull(read);
		assertArrayEquals(record, read.data);
	}

	@Test
	public void aRecordOfTheWrongLengthIsRefused() throws Exception {
		store("test-length", record(40));
		assertNull(ByteStream.loadFromRecordStore("test-length", 44, (byte) 0));
	}

	@Test
	public void aRecordWithAWrongChecksumIsRefused() throws Exception {
		byte[] record = record(44);
		// Raising byte 2 after the checksum is written makes the stored sum stale.
		record[2]++;
		store("test-sum", record);
		assertNull(ByteStream.loadFromRecordStore("test-sum", 44, (byte) 0));
	}

	@Test
	public void aMissingStoreGivesNothing() throws Exception {
		assertNull(ByteStream.loadFromRecordStore("test-none", 44, (byte) 0));
	}
}
