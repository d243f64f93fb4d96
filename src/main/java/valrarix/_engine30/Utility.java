package valrarix._engine30;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Display;

import java.nio.IntBuffer;

public final class Utility
{
	/**
	 * -1 at the left edge to +1 at the right.
	 */
	public static float normalizeTouchX( float x, int width )
	{
		return 2.0f * x / width - 1.0f;
	}

	/**
	 * +1 at the top to -1 at the bottom.
	 */
	public static float normalizeTouchY( float y, int height )
	{
		return 1.0f - 2.0f * y / height;
	}

	/**
	 * One of Surface.ROTATION_0, _90, _180 or _270.
	 */
	public static int getDisplayRotation( Display display )
	{
		return display.getRotation();
	}

	public static void logD( String message )
	{
		Log.d( SysLog.TAG, message );
	}

	/**
	 * Reads back a rectangle of the current surface. GL's rows run bottom-up and its bytes are
	 * RGBA, so rows are flipped and each pixel is turned into ARGB.
	 */
	public static Bitmap glScreenshot( int x, int y, int width, int height )
	{
		int[] rgba = new int[width * height];
		GLES20.glReadPixels( x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap( rgba ) );

		int[] argb = new int[width * height];
		for( int row = 0; row < height; row++ )
		{
			for( int col = 0; col < width; col++ )
			{
				// read as a little-endian int the bytes R, G, B, A give 0xAABBGGRR
				int p = rgba[row * width + col];
				argb[(height - 1 - row) * width + col] = (p & 0xff00ff00) | ((p << 16) & 0x00ff0000) | ((p >> 16) & 0xff);
			}
		}
		return Bitmap.createBitmap( argb, width, height, Bitmap.Config.ARGB_8888 );
	}
}
