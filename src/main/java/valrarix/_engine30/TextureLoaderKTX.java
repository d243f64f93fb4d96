package valrarix._engine30;

import android.opengl.GLES20;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Loads KTX 1 files into the bound texture.
 */
public class TextureLoaderKTX
{
	private static final byte[] IDENTIFIER = { (byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB, '\r', '\n', 0x1A, '\n' };
	private static final int HEADER_SIZE = 13 * 4;

	protected final int originalWidth;
	protected final int originalHeight;

	/**
	 * The original sizes are reported in the TextureInfo; -1 takes the file's own size.
	 */
	public TextureLoaderKTX( int originalWidth, int originalHeight )
	{
		this.originalWidth = originalWidth;
		this.originalHeight = originalHeight;
	}

	/**
	 * Reads the KTX 1 file of that name from the app's private files and uploads it to the bound
	 * texture of textureType: its first mipmap level, or all of them when usingMipmaps. Returns
	 * null, and logs why, when the file is missing or no KTX 1 file.
	 */
	public TextureManager.TextureInfo load( String path, int textureType, boolean usingMipmaps )
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream( new BufferedInputStream( AppContext.getContext().openFileInput( path ) ) );
			byte[] identifier = new byte[IDENTIFIER.length];
			in.readFully( identifier );
			if( !Arrays.equals( identifier, IDENTIFIER ) )
			{
				SysLog.writeD( "%s is no KTX 1 file", path );
				return null;
			}

			ByteBuffer header = ByteBuffer.allocate( HEADER_SIZE );
			in.readFully( header.array() );
			// The endianness field is 0x04030201 written in the file's own byte order.
			ByteOrder order = header.getInt( 0 ) == 0x04030201 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
			header.order( order );
			int glType = header.getInt( 4 );
			int glFormat = header.getInt( 12 );
			int glInternalFormat = header.getInt( 16 );
			int width = header.getInt( 24 );
			int height = header.getInt( 28 );
			int levels = Math.max( 1, header.getInt( 44 ) );
			in.readFully( new byte[header.getInt( 48 )] );

			int levelsToLoad = usingMipmaps ? levels : 1;
			ByteBuffer sizeField = ByteBuffer.allocate( 4 ).order( order );
			for( int level = 0; level < levelsToLoad; level++ )
			{
				in.readFully( sizeField.array() );
				int imageSize = sizeField.getInt( 0 );
				byte[] data = new byte[imageSize];
				in.readFully( data );
				// each level's data is padded to a multiple of 4 bytes
				in.readFully( new byte[3 - (imageSize + 3) % 4] );

				int levelWidth = Math.max( 1, width >> level );
				int levelHeight = Math.max( 1, height >> level );
				// glType 0 marks compressed data
				if( glType == 0 )
				{
					GLES20.glCompressedTexImage2D( textureType, level, glInternalFormat, levelWidth, levelHeight, 0, imageSize, ByteBuffer.wrap( data ) );
				}
				else
				{
					GLES20.glTexImage2D( textureType, level, glFormat, levelWidth, levelHeight, 0, glFormat, glType, ByteBuffer.wrap( data ) );
				}
			}

			return new TextureManager.TextureInfo( 0, textureType, width, height,
					originalWidth < 0 ? width : originalWidth, originalHeight < 0 ? height : originalHeight, levelsToLoad > 1 );
		}
		catch( IOException e )
		{
			SysLog.writeD( "KTX %s not loaded: %s", path, e );
			return null;
		}
		finally
		{
			if( in != null )
			{
				try
				{
					in.close();
				}
				catch( IOException e )
				{
					// Ignore
				}
			}
		}
	}
}
