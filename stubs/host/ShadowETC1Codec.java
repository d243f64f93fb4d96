/*
 * Images made by encodeImage read back through decodeImage alone, from each block's first three
 * bytes, and every offset counts from the buffer's position, which no method moves.
 */
package host;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's native ETC1 codec, which does nothing under Robolectric. It keeps the
 * codec's sizes and its 16-byte PKM header ("PKM 10", format 0, padded width and height, width
 * and height, big-endian), but is no ETC1 encoder: each 4x4 block's 8 bytes hold the block's
 * average colour, and decoding fills the block with it.
 */
@Implements( ETC1.class )
public class ShadowETC1Codec
{
	private static final byte[] MAGIC = { 'P', 'K', 'M', ' ', '1', '0' };

	@Implementation
	protected static int getEncodedDataSize( int width, int height )
	{
		return ((width + 3) / 4) * ((height + 3) / 4) * 8;
	}

	@Implementation
	protected static void encodeImage( Buffer in, int width, int height, int pixelSize, int stride, Buffer out )
	{
		ByteBuffer src = (ByteBuffer)in;
		ByteBuffer dst = (ByteBuffer)out;
		int block = dst.position();
		for( int by = 0; by < height; by += 4 )
		{
			for( int bx = 0; bx < width; bx += 4, block += 8 )
			{
				int[] sum = new int[3];
				int count = 0;
				for( int y = by; y < Math.min( by + 4, height ); y++ )
				{
					for( int x = bx; x < Math.min( bx + 4, width ); x++, count++ )
					{
						int[] rgb = readPixel( src, src.position() + y * stride + x * pixelSize, pixelSize );
						for( int c = 0; c < 3; c++ )
						{
							sum[c] += rgb[c];
						}
					}
				}
				for( int i = 0; i < 8; i++ )
				{
					dst.put( block + i, i < 3 ? (byte)(sum[i] / count) : 0 );
				}
			}
		}
	}

	@Implementation
	protected static void decodeImage( Buffer in, Buffer out, int width, int height, int pixelSize, int stride )
	{
		ByteBuffer src = (ByteBuffer)in;
		ByteBuffer dst = (ByteBuffer)out;
		int blocksPerRow = (width + 3) / 4;
		for( int y = 0; y < height; y++ )
		{
			for( int x = 0; x < width; x++ )
			{
				int block = src.position() + ((y / 4) * blocksPerRow + x / 4) * 8;
				int r = src.get( block ) & 0xff;
				int g = src.get( block + 1 ) & 0xff;
				int b = src.get( block + 2 ) & 0xff;
				int at = dst.position() + y * stride + x * pixelSize;
				// Any pixel size other than 2 is handled as 3 bytes here, in encoding too, where
				// Android's codec throws IllegalArgumentException unless it is 2 or 3.
				if( pixelSize == 2 )
				{
					int rgb565 = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
					dst.put( at, (byte)rgb565 );
					dst.put( at + 1, (byte)(rgb565 >> 8) );
				}
				else
				{
					dst.put( at, (byte)r );
					dst.put( at + 1, (byte)g );
					dst.put( at + 2, (byte)b );
				}
			}
		}
	}

	@Implementation
	protected static void formatHeader( Buffer header, int width, int height )
	{
		ByteBuffer h = (ByteBuffer)header;
		int at = h.position();
		for( int i = 0; i < MAGIC.length; i++ )
		{
			h.put( at + i, MAGIC[i] );
		}
		putShort( h, at + 6, 0 );
		putShort( h, at + 8, (width + 3) & ~3 );
		putShort( h, at + 10, (height + 3) & ~3 );
		putShort( h, at + 12, width );
		putShort( h, at + 14, height );
	}

	@Implementation
	protected static boolean isValid( Buffer header )
	{
		ByteBuffer h = (ByteBuffer)header;
		int at = h.position();
		for( int i = 0; i < MAGIC.length; i++ )
		{
			if( h.get( at + i ) != MAGIC[i] )
			{
				return false;
			}
		}
		int width = getShort( h, at + 12 );
		int height = getShort( h, at + 14 );
		return getShort( h, at + 6 ) == 0 && getShort( h, at + 8 ) == ((width + 3) & ~3) && getShort( h, at + 10 ) == ((height + 3) & ~3);
	}

	@Implementation
	protected static int getWidth( Buffer header )
	{
		ByteBuffer h = (ByteBuffer)header;
		return getShort( h, h.position() + 12 );
	}

	@Implementation
	protected static int getHeight( Buffer header )
	{
		ByteBuffer h = (ByteBuffer)header;
		return getShort( h, h.position() + 14 );
	}

	/**
	 * Pixel size 3 is R, G, B bytes; 2 is RGB565 in the machine's byte order, low byte first.
	 */
	private static int[] readPixel( ByteBuffer src, int at, int pixelSize )
	{
		if( pixelSize == 2 )
		{
			int p = (src.get( at ) & 0xff) | ((src.get( at + 1 ) & 0xff) << 8);
			return new int[] { ((p >> 11) & 0x1f) << 3, ((p >> 5) & 0x3f) << 2, (p & 0x1f) << 3 };
		}
		return new int[] { src.get( at ) & 0xff, src.get( at + 1 ) & 0xff, src.get( at + 2 ) & 0xff };
	}

	private static void putShort( ByteBuffer h, int at, int value )
	{
		h.put( at, (byte)(value >> 8) );
		h.put( at + 1, (byte)value );
	}

	private static int getShort( ByteBuffer h, int at )
	{
		return ((h.get( at ) & 0xff) << 8) | (h.get( at + 1 ) & 0xff);
	}
}
