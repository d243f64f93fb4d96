/*
 * Tests the tiled image cache and the KTX texture loader against files the test writes itself.
 * Images are written as PNG or JPEG into the cache folder and handed to LargeImage, which caches
 * them under a name. A fresh LargeImage of that name then reads back the width and tile grid, and
 * loads its tiles as textures into a TextureManager. KTX files are built byte by byte in app
 * storage, to check what the loader reads from the header and that it returns null for other or
 * missing files.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.opengl.GLES20;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class LargeImageTest
{
	private Context context;

	@Before
	public void setContext()
	{
		context = RuntimeEnvironment.getApplication();
		AppContext.setContext( context );
	}

	/**
	 * A blank image file in the cache folder; a name ending in .png makes a PNG, any other a JPEG.
	 */
	private String writeImage( String name, int width, int height ) throws IOException
	{
		File file = new File( context.getCacheDir(), name );
		try( OutputStream out = new FileOutputStream( file ) )
		{
			// The pixels are all transparent black. PNG ignores the quality of 90, and only JPEG
			// uses it.
			Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( name.endsWith( ".png" ) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out );
		}
		return file.getPath();
	}

	@Test
	public void cachesAnImageInTilesAndLoadsThemBack() throws IOException
	{
		LargeImage source = new LargeImage( "wide" );
		source.setPathDataSource( writeImage( "wide.png", 1500, 600 ) );
		// Caching writes a file under the image's name, so a second instance with that name can
		// find it.
		source.cacheImage();

		// wider than 1024: two columns of 750 pixels, each scaled to a 512x512 texture
		LargeImage cached = new LargeImage( "wide" );
		// A fresh instance with only the name reads the size back from the cache.
		assertEquals( 1500, cached.getWidth() );
		assertEquals( 2, cached.getImageColumnDimension() );
		assertEquals( 1, cached.getImageRowDimension() );

		TextureManager textures = new TextureManager();
		cached.load( textures );
		for( int column = 0; column < 2; column++ )
		{
			// Tiles are addressed by row, then column.
			TextureManager.TextureInfo info = cached.getTextureInfo( textures, 0, column );
			assertNotEquals( 0, info.glID );
			assertEquals( 512, info.width );
			assertEquals( 512, info.height );
			assertEquals( 750, info.originalWidth );
			assertEquals( 600, info.originalHeight );
		}

		cached.deleteCache();
		// The cache lives in app storage as the name plus _largeimage, and deleting it removes
		// that file.
		assertFalse( Arrays.asList( context.fileList() ).contains( "wide_largeimage" ) );
		// Once the cache is gone, a new instance finds nothing and reports width 0.
		assertEquals( 0, new LargeImage( "wide" ).getWidth() );
	}

	@Test
	public void maxDimensionsCapTheGridAtTheirCounts() throws IOException
	{
		// 2100 over 1024 needs three rows and three columns, which a cap of 8 allows
		LargeImage image = new LargeImage( "square" );
		image.setMaxDimensions( 8, 8 );
		image.setPathDataSource( writeImage( "square.png", 2100, 2100 ) );
		assertEquals( 3, image.getImageRowDimension() );
		assertEquals( 3, image.getImageColumnDimension() );
	}

	@Test
	public void cachesAPhotoWhoseExifFlipsIt() throws IOException
	{
		// The name does not end in .png, so a JPEG is written, which can hold EXIF tags.
		String jpeg = writeImage( "flipped.jpg", 300, 200 );
		for( int orientation : new int[] { ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL } )
		{
			ExifInterface exif = new ExifInterface( jpeg );
			exif.setAttribute( ExifInterface.TAG_ORIENTATION, Integer.toString( orientation ) );
			// This rewrites the tag in the same file, so each pass tests one orientation.
			exif.saveAttributes();

			LargeImage source = new LargeImage( "flipped" );
			source.setPathDataSource( jpeg );
			// This overload returns whether caching worked.
			assertTrue( source.cacheImage( null ) );
			// A mirror flip must not swap the sides: the width stays 300.
			assertEquals( 300, new LargeImage( "flipped" ).getWidth() );
			// The cache is removed so the next orientation is cached afresh.
			source.deleteCache();
		}
	}

	/**
	 * A KTX 1 file, little-endian, of one uncompressed RGBA level.
	 */
	private void writeKtx( String name, int width, int height ) throws IOException
	{
		// For 8 by 4 this is 128 bytes, and the buffer is 12 + 52 + 4 + 128 = 196 bytes.
		int imageSize = width * height * 4;
		// The buffer holds the 12-byte identifier, 13 four-byte header fields and the 4-byte image
		// size before the pixels.
		ByteBuffer ktx = ByteBuffer.allocate( 12 + 13 * 4 + 4 + imageSize ).order( ByteOrder.LITTLE_ENDIAN );
		ktx.put( new byte[] { (byte)0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte)0xBB, '\r', '\n', 0x1A, '\n' } );
		// These are the first six header fields in KTX 1 order: endianness, type, type size,
		// format, internal format and base internal format.
		ktx.putInt( 0x04030201 ).putInt( GLES20.GL_UNSIGNED_BYTE ).putInt( 1 ).putInt( GLES20.GL_RGBA ).putInt( GLES20.GL_RGBA ).putInt( GLES20.GL_RGBA );
		// The next seven fields give width and height, depth 0, no array elements, one face, one
		// mip level and no key/value data.
		ktx.putInt( width ).putInt( height ).putInt( 0 ).putInt( 0 ).putInt( 1 ).putInt( 1 ).putInt( 0 );
		ktx.putInt( imageSize );
		try( OutputStream out = context.openFileOutput( name, Context.MODE_PRIVATE ) )
		{
			// The pixel bytes are left as zeros from allocate.
			out.write( ktx.array() );
		}
	}

	@Test
	public void ktxLoaderReadsTheFilesSizesAndRefusesOtherFiles() throws IOException
	{
		writeKtx( "tile.ktx", 8, 4 );
		TextureManager.TextureInfo own = new TextureLoaderKTX( -1, -1 ).load( "tile.ktx", GLES20.GL_TEXTURE_2D, false );
		assertEquals( 8, own.width );
		assertEquals( 4, own.height );
		// 8 / 4 gives 2.
		assertEquals( 2.0f, own.getOriginalRatio(), 0.0f );

		TextureManager.TextureInfo given = new TextureLoaderKTX( 6, 3 ).load( "tile.ktx", GLES20.GL_TEXTURE_2D, false );
		assertEquals( 6, given.originalWidth );
		// Given sizes set the original size, while the texture size still comes from the file.
		assertEquals( 8, given.width );

		try( OutputStream out = context.openFileOutput( "not.ktx", Context.MODE_PRIVATE ) )
		{
			// Sixty-four zero bytes lack the identifier, so the loader must reject them.
			out.write( new byte[64] );
		}
		assertNull( new TextureLoaderKTX( -1, -1 ).load( "not.ktx", GLES20.GL_TEXTURE_2D, false ) );
		assertNull( new TextureLoaderKTX( -1, -1 ).load( "missing.ktx", GLES20.GL_TEXTURE_2D, false ) );
	}
}
