import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The resource cache and the text decoder, run without the game loop. */
public class ResourceTest {

	@Before
	public void setUp() {
		new App();
		Factory.reset();
	}

	@Test
	public void cacheCountsReferencesAndFreesTheSlotForReuse() {
		CacheEntry first = Factory.loadPackaged((short) 3, 11);
		assertTrue(first.data instanceof ByteStream);
		CacheEntry second = Factory.loadPackaged((short) 3, 11);
		assertSame(first, second);
		assertEquals(2, first.refCount);

		short slot = first.slot;
		Factory.release(slot);
		assertSame(first, Factory.getEntry(Factory.findSlot(3)));
		Factory.release(slot);
		assertNull(first.data);
		assertEquals(-1, Factory.findSlot(3));

		// the freed slot is handed to the next key of the same bucket
		CacheEntry other = Factory.loadPackaged((short) 3, 11);
		assertEquals(slot, other.slot);
		assertEquals(1, other.refCount);
	}

	@Test
	public void acquireTakesAReferenceThatReleaseGivesBack() {
		CacheEntry entry = Factory.loadPackaged((short) 2, 11);
		assertSame(entry, Factory.acquire(entry.slot));
		assertEquals(2, entry.refCount);
		Factory.release(entry.slot);
		assertNotNull(entry.data);
	}

	@Test
	public void aFontWhoseWidthTableEndsItsFileLoads() {
		// one sub-stream from byte 10 to the end: a leading byte, then the 1280-byte width table
		byte[] bytes = new byte[10 + 1 + 1280];
		bytes[1] = 1;
		bytes[5] = 10;
		bytes[8] = (byte) (bytes.length >> 8);
		bytes[9] = (byte) bytes.length;
		bytes[11 + 256 + 'A'] = 5;
		BitmapEntry font = new BitmapEntry(new ByteStream(bytes, 0, bytes.length));
		assertEquals(6, font.charWidth('A'));
	}

	@Test
	public void decodeTextReadsLiteralCodesUpToTheZero() {
		byte[] bytes = { 1, 'H', 1, 'i', 1, (byte) 0xE9, 0, 1, 'x' };
		ByteStream stream = new ByteStream(bytes, 0, bytes.length);
		assertEquals("Hi\u00e9", Util.decodeText(stream, null).toString());
		assertEquals(7, stream.getPosition());
	}
}
