package valrarix._engine30;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Loads textures by name and keeps them with their sizes.
 */
public class TextureManager
{
	public static class TextureInfo
	{
		public int glID;
		public final int glType;
		public final int width;
		public final int height;
		public final int originalWidth;
		public final int originalHeight;
		public final boolean hasMipmaps;

		/**
		 * width and height are the uploaded texture's; the original sizes are those of the image
		 * it was made from, before any scaling to a power of two.
		 */
		public TextureInfo( int glID, int glType, int width, int height, int originalWidth, int originalHeight, boolean hasMipmaps )
		{
			this.glID = glID;
			this.glType = glType;
			this.width = width;
			this.height = height;
			this.originalWidth = originalWidth;
			this.originalHeight = originalHeight;
			this.hasMipmaps = hasMipmaps;
		}

		public float getOriginalRatio()
		{
			return (float)originalWidth / (float)originalHeight;
		}
	}

	private final HashMap<String, TextureInfo> textures = new HashMap<String, TextureInfo>();

	/**
	 * Decodes the PNG res/raw/<name> and uploads it. Returns null, and logs why, when it is
	 * missing or not an image.
	 */
	public TextureInfo loadTextureFromPath( String name, boolean useMipmaps, boolean useClamp )
	{
		Bitmap bitmap;
		try
		{
			InputStream in = AppContext.openResourceRaw( name );
			try
			{
				bitmap = BitmapFactory.decodeStream( in );
			}
			finally
			{
				in.close();
			}
		}
		catch( IOException e )
		{
			SysLog.writeD( "Texture %s not loaded: %s", name, e );
			return null;
		}
		if( bitmap == null )
		{
			SysLog.writeD( "Texture %s is not an image", name );
			return null;
		}

		int glID = createTexture( useMipmaps, useClamp );
		GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
		if( useMipmaps )
		{
			GLES20.glGenerateMipmap( GLES20.GL_TEXTURE_2D );
		}
		TextureInfo info = new TextureInfo( glID, GLES20.GL_TEXTURE_2D, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), useMipmaps );
		bitmap.recycle();
		return keep( name, info );
	}

	/**
	 * Creates and binds a texture, and lets the loader fill it. Returns null when the loader
	 * fails.
	 */
	public TextureInfo loadTextureFromTextureLoader( String name, boolean useMipmaps, boolean useClamp, TextureLoaderKTX loader )
	{
		int glID = createTexture( useMipmaps, useClamp );
		TextureInfo info = loader.load( name, GLES20.GL_TEXTURE_2D, useMipmaps );
		if( info == null )
		{
			GLES20.glDeleteTextures( 1, new int[] { glID }, 0 );
			return null;
		}
		info.glID = glID;
		return keep( name, info );
	}

	/**
	 * Binds the named texture to the active unit, or no texture if it is not loaded.
	 */
	public void bindTextureID( String name )
	{
		TextureInfo info = textures.get( name );
		if( info != null )
		{
			GL20.gl.glBindTexture( info.glType, info.glID );
		}
		else
		{
			GL20.gl.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
		}
	}

	public TextureInfo getTextureInfo( String name )
	{
		return textures.get( name );
	}

	public void unload( String name )
	{
		TextureInfo info = textures.remove( name );
		if( info != null )
		{
			GLES20.glDeleteTextures( 1, new int[] { info.glID }, 0 );
		}
	}

	public void unload()
	{
		for( TextureInfo info : textures.values() )
		{
			GLES20.glDeleteTextures( 1, new int[] { info.glID }, 0 );
		}
		textures.clear();
	}

	private TextureInfo keep( String name, TextureInfo info )
	{
		unload( name );
		textures.put( name, info );
		return info;
	}

	private static int createTexture( boolean useMipmaps, boolean useClamp )
	{
		int[] ids = new int[1];
		GLES20.glGenTextures( 1, ids, 0 );
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, ids[0] );
		int wrap = useClamp ? GLES20.GL_CLAMP_TO_EDGE : GLES20.GL_REPEAT;
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, useMipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		return ids[0];
	}
}
