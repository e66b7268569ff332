/*
 * Keeps a reference-counted cache of loaded resources in 128 slots keyed by ints. Slots 0 to 63
 * are hash buckets; colliding keys and the anonymous keys 65533 and 65534 go to overflow slots 64
 * to 127, handed out from freeSlots and returned by release. Loaders read pak files or named
 * resources, decode them by a type byte into images, fonts, streams or byte arrays, and insert
 * them. reset must run first, since it creates the entries and free lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Factory
{
	private static CacheEntry[] cacheEntries = new CacheEntry[ 128 ];
	
	private static int[] cacheKeys = new int[ 128 ];
	
	/**
	 * freeSlots holds two stacks in one array: anonymous keys pop from the bottom through
	 * nextSlot, starting at 127, and keyed entries pop from the top through freeTop, starting at
	 * 64.
	 */
	private static short[] freeSlots = new short[ 64 ];
	private static short freeTop;
	private static short nextSlot;
	
	private static ByteStream pak0 = null;
	private static int pak0num = -1;
	
	static
	{
		new Vector();
		new Vector();
	}
	
	private static CacheEntry insert( Object obj, int key )
	{
		int slot;
		
		if( cacheEntries[ ( slot = hash( key ) ) ].slot != -1
				||
				key == 65534
				||
				key == 65533 )
		{
			if( ( key & 65535 ) >= 65533 )
			{
				slot = freeSlots[ nextSlot++ ];
			}
			else
			{
				slot = freeSlots[ freeTop-- ];
			}
		}
		
		cacheEntries[ slot ].slot = ( short ) slot;
		cacheEntries[ slot ].data = obj;
		cacheEntries[ slot ].refCount = 1;
		
		cacheKeys[ slot ] = key;
		
		return cacheEntries[ slot ];
	}
	
	public static final short findSlot( int aKey )
	{
		int slot = hash( aKey );
		
		if( aKey != 65534 )
		{
			if( cacheKeys[ slot ] == aKey )
			{
				return ( short ) slot;
			}
			
			// A bucket miss falls back to a linear scan of all overflow slots; key 65534 is never
			// looked up.
			for( slot = 127; slot >= 64; --slot )
			{
				if( cacheKeys[ slot ] == aKey )
				{
					return ( short ) slot;
				}
			}
		}
		
		return -1;
	}
	
	private static final short hash( int aKey )
	{
		// Example: key 1029 gives 5 + 1 + 0 = 6, bucket 6.
		return ( short ) ( ( ( aKey & 1023 ) + ( aKey >> 10 & 63 ) + ( aKey >> 16 ) ) % 64 );
	}
	
	public static final CacheEntry getEntry( int slot )
	{
		if( slot >= 128 || slot < 0 )
		{
			return null;
		}
		
		return cacheEntries[ slot ];
	}
	
	// Takes one more reference to a slot that is already loaded; release gives it back.
	public static final CacheEntry acquire( short slot )
	{
		CacheEntry entry;
		
		if( ( entry = getEntry( slot ) ) != null )
		{
			entry.refCount++;
		}
		
		return entry;
	}
	
	public static final CacheEntry release( int slot )
	{
		CacheEntry entry;
		
		if( ( entry = cacheEntries[ slot ] ).data == null )
		{
			return null;
		}
		
		// Group entries under key 65534 hold an int array of child slots, which are released
		// first.
		if( slot >= 64 && cacheKeys[ slot ] == 65534 )
		{
			int[] children = ( int[] ) entry.data;
			
			for( int i = children.length - 1; i >= 0; --i )
			{
				release( children[ i ] );
			}
		}
		
		if( --entry.refCount <= 0 )
		{
			// When the last reference goes, the key is marked empty with 65535 and the overflow
			// slot returns to the stack it came from.
			int bucket = cacheKeys[ slot ] & 65535;
			
			cacheKeys[ slot ] = 65535;
			
			entry.data = null;
			entry.slot = -1;
			
			if( slot >= 64 )
			{
				if( bucket >= 65533 )
				{					
					freeSlots[ --nextSlot ] = ( short ) slot;
				}
				else
				{					
					freeSlots[ ++freeTop ] = ( short ) slot;
				}
			}
		}
		
		return null;
	}	
	
	public static final void reset()
	{
		nextSlot = 0;
		freeTop = 63;
		short i;
		
		for( i = 127; i >= 0; --i )
		{
			cacheEntries[ i ] = new CacheEntry();
			cacheKeys[ i ] = 65535;
		}
		
		for( i = 63; i >= 0; --i )
		{
			freeSlots[ i ] = ( short ) ( 128 - i - 1 );
		}
		
		pak0 = null;
		pak0num = -1;
	}
	
	public static final CacheEntry loadResource( String str, int type )
	{
		ByteStream stream;
		CacheEntry ce;
		
		stream = new ByteStream( str );
		
		// Every loaded resource goes in under 65533; an unknown type returns null without using a
		// slot.
		switch( type )
		{
			case 7:
			case 8:
			case 10:
			case 11:
			case 125:
				ce = insert( stream, 65533 );
				break;
			case 5:
			case 126:
			case 127:
				ce = insert( stream.getRemaining(), 65533 );
				break;
			case 1:
				ce = insert( Image.createImage( stream.data, stream.start, stream.getLength() ), 65533 );
				break;
			case 3:
				ce = insert( new BitmapEntry( stream ), 65533 );
				break;
			default:
				ce = null;
		}
		
		return ce;
	}
	
	public static final CacheEntry loadPackaged( short aKey, int aType )
	{
		CacheEntry ce;	
		
		ByteStream res = null;
		Object loadedObject = null;
		
		if( ( ce = getEntry( findSlot( aKey ) ) ) == null )
		{
			int bitmapType = aType;
			boolean linked = false;
			// A key packs a pak number above bit 10 and an entry index below it: key 2051 reads
			// entry 3 of 2.pak.
			int pakNum = aKey >> 10;
			int offset = aKey & 1023;
			ByteStream pak;
			
			if( bitmapType != 3 )
			{
				// The last opened pak stays in pak0, so consecutive loads from one pak open the
				// file only once.
				if( pak0num == pakNum )
				{
					pak = pak0;
				}
				else
				{
					pak0 = null;
					
					pak = ( pak0 = new ByteStream( pakNum + ".pak" ) );
					pak0num = pakNum;
				}
				
				res = readSubStream( pak, ( short ) offset );
				
				// type 9 marks an entry whose data lies in another sub-stream
				if( bitmapType == 126 )
				{
					bitmapType = res.readByte();
					res.start++;
					
					if( bitmapType == 9 )
					{
						bitmapType = res.readByte();
						linked = true;
					}
				}
				else
				{
					bitmapType = res.readByte();
					res.start++;
					
					if( bitmapType == 127 )
					{
						bitmapType = 5;
					}
					
					if( bitmapType == 9 )
					{
						bitmapType = res.readByte();
						linked = true;
					}
				}
				
				// A linked entry reads a short whose low 10 bits select another sub-stream,
				// counted from the start of the shared data, which then supplies the content.
				if( linked )
				{					
					short mask = res.readShort();
					
					res.start = 0;
					res = readSubStream( res, ( short ) ( mask & 1023 ) );
					res.start++;
					res.seek( 0 );
				}
			}			
			
			switch( bitmapType )
			{
				case 1:
					loadedObject = Image.createImage( res.data, res.position, res.getLength() );
					break;
				case 3:
					loadedObject = new BitmapEntry( res );
					break;
				case 7:
				case 8:
				case 10:
				case 11:
				case 125:
					loadedObject = new ByteStream( res, res.getLength() );
					break;
				case 5:
				case 6:
					loadedObject = res.getRemaining();
					break;
				case 126:
					loadedObject = res.data;
					break;
				default:
					loadedObject = null;
					break;					
			}			
			
			// A cache hit only increments refCount, so each load must be matched by a release.
			ce = insert( loadedObject , aKey );
		}
		else
		{
			ce.refCount++;
		}
		
		return ce;
	}
	
	public static final CacheEntry loadObject( Object obj, short id )
	{
		CacheEntry ce;
		
		// The sum is cast to short, so id 1000 is stored under key -24; getCached applies the same
		// offset to find it.
		id = ( short ) ( id + 64512 );
		
		
		if( ( ce = getEntry( findSlot( id ) ) ) == null )
		{
			ce = insert( obj, id );
		}
		else
		{
			ce.refCount++;
		}
		
		return ce;
	}
	
	public static final CacheEntry getCached( short id )
	{	
		id = ( short ) ( id + 64512 );

		int slot = findSlot( id );
		
		if( slot == -1 )
		{
			return null;
		}	
		
		return getEntry( slot );
	}
	
	public static final ByteStream readSubStream( ByteStream aStream, short index )
	{
		// Reads a position and a length from the header at index*4 + 2, then builds a ByteStream
		// over the parent's data array with them.
		int offset = index * 4;
		
		aStream.seek( offset + 2 );
		
		int pos = aStream.readInt();
		int len = aStream.readInt();
		
		return new ByteStream( aStream.data, pos, len );
	}
	
	public static final int peekShort( ByteStream aStream )
	{
		// Restores the position so the short is only peeked.
		int previousPosition = aStream.getPosition();
		
		int value = aStream.readShort();
		
		aStream.seek( previousPosition );
		
		return value;
	}
	
}
