/**
 * Cache slot record: slot index (-1 when free), stored object, reference count.
 */
public final class CacheEntry
{
	public short slot = -1;
	public Object data;
	public short refCount;
}
