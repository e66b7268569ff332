/*
 * Builds a bitmap font from a packed stream: a width table plus one Image per glyph, each
 * recoloured with the static colour before it is decoded. The colour and spacing defaults are read
 * when the object is constructed, so setColor and setExtraSpacing must run before the font is
 * loaded.
 */
import javax.microedition.lcdui.Image;

public final class BitmapEntry {
	
	public Image[]	glyphs;	
	
	public boolean	extraSpacing;
	public byte[]	charWidths;

	public byte	shift = 0;
	public int lineHeight;
	
	private static int	colorR = 0;
	private static int	colorG = 0;
	private static int 	colorB = 0;
	
	private static boolean	defaultExtraSpacing = false;
	
	BitmapEntry( ByteStream aStream )
	{
		this( aStream, defaultExtraSpacing, colorR, colorG, colorB );
	}
	
	private BitmapEntry( ByteStream aStream, boolean aExtraSpacing, int R, int G, int B )
	{
		extraSpacing = aExtraSpacing;
		int len = Factory.peekShort( aStream ) - 1;
		ByteStream dataMap = Factory.readSubStream( aStream, ( short ) 0 );
		int dataMapLength = dataMap.getLength();
		
		charWidths = dataMap.copyBytes( 1, dataMapLength - 1, null );
		
		// Entry 32 of the width table, the space character's slot, also serves as the line height;
		// a height of 8 or less turns extra spacing off.
		lineHeight = charWidths[ ( int ) ' ' ];
		
		if( lineHeight <= 8 )
		{
			extraSpacing = false;
		}
		
		glyphs = new Image[ len ];
		
		int numBits = 0;
		int bits = len;
		
		// count trailing zero bits of the glyph count, at most 4
		while( numBits < 4 && ( bits & 1 ) == 0 )
		{
			numBits++;
			bits >>= 1;
		}
		
		// Example: 24 glyphs has three trailing zero bits, giving shift 5; 64 glyphs is capped at
		// four bits, giving shift 4.
		shift = ( byte ) ( 8 - numBits );
		
		int i = 0;
		
		while( i < len )
		{
			ByteStream img = Factory.readSubStream( aStream, ( short ) ( i + 1 ) );
			int l;
			
			// A sub-stream of length 0 or 1 leaves a null glyph, so callers must allow null
			// entries.
			if( ( l = img.getLength() ) <= 1 )
			{
				glyphs[ i ] = null;
			}
			else
			{
				byte[] temp = img.copyBytes( 1, l - 1, null );
				
				temp[ 44 ] = ( byte ) R;
				temp[ 45 ] = ( byte ) G;
				temp[ 46 ] = ( byte ) B;
				
				Renderer.writeChecksum( temp, 0 );
				glyphs[ i ] = Image.createImage( temp, 0, temp.length );
			}
			
			++i;
		}
	}
	
	public final int charWidth( char aChar )
	{
		// Advance widths sit in the second half of the table, at 256 plus the char's low byte. A
		// zero width returns 0; otherwise width 5 yields 6, or 7 with extra spacing.
		int cw = charWidths[ ( aChar & 255 ) + 256 ];
		
		if( cw == 0 )
		{
			return 0;
		}
		
		if( extraSpacing )
		{
			++cw;
		}
		
		return cw + 1;
	}
	
	public static final void setColor( int newR, int newG, int newB )
	{
		colorR = newR;
		colorB = newB;
		colorG = newG;
	}
	public static final void setExtraSpacing( boolean useExtraSpacing )
	{
		defaultExtraSpacing = useExtraSpacing;
	}
	public final int stringWidth( char[] str, int startIndex, int numChars )
	{
		int w = 0;

		for( ; numChars > 0; --numChars )
		{
			w += charWidth( str[ startIndex++ ] );
		}

		return w;
	}
}
