/*
 * Maps EGL error codes to their constant names for logging, and provides two holders that track a
 * window surface with its EGL surface and size, one for the android.opengl EGL14 types and one for
 * the javax.microedition.khronos EGL10 types. Each holder starts at the no-surface constant, takes
 * the new EGL surface on creation and the size on resize, and on destruction returns to no-surface
 * with zero width and height. The SurfaceHolder is stored separately through setSurface and is
 * left in place on destruction. toString prints the holder's and the surface's hash codes in hex
 * along with the size.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;

/**
 * Misc EGL utilities.
 *
 */
public class EGLUtil
{
	public static String getErrorString(int errorCode) 
	{
		// Each known EGL14 constant maps to its own name as text.
		String result = null;
		switch(errorCode)
		{
			case EGL14.EGL_SUCCESS:
				result = "EGL_SUCCESS";
				break;
			case EGL14.EGL_NOT_INITIALIZED:
				result = "EGL_NOT_INITIALIZED";
				break;
			case EGL14.EGL_BAD_ACCESS:
				result = "EGL_BAD_ACCESS";
				break;
			case EGL14.EGL_BAD_ALLOC:
				result = "EGL_BAD_ALLOC";
				break;
			case EGL14.EGL_BAD_ATTRIBUTE:
				result = "EGL_BAD_ATTRIBUTE";
				break;
			case EGL14.EGL_BAD_CONTEXT:
				result = "EGL_BAD_CONTEXT";
				break;
			case EGL14.EGL_BAD_CONFIG:
				result = "EGL_BAD_CONFIG";
				break;
			case EGL14.EGL_BAD_CURRENT_SURFACE:
				result = "EGL_BAD_CURRENT_SURFACE";
				break;
			case EGL14.EGL_BAD_DISPLAY:
				result = "EGL_BAD_DISPLAY";
				break;
			case EGL14.EGL_BAD_SURFACE:
				result = "EGL_BAD_SURFACE";
				break;
			case EGL14.EGL_BAD_MATCH:
				result = "EGL_BAD_MATCH";
				break;
			case EGL14.EGL_BAD_PARAMETER:
				result = "EGL_BAD_PARAMETER";
				break;
			case EGL14.EGL_BAD_NATIVE_PIXMAP:
				result = "EGL_BAD_NATIVE_PIXMAP";
				break;
			case EGL14.EGL_BAD_NATIVE_WINDOW:
				result = "EGL_BAD_NATIVE_WINDOW";
				break;
			case EGL14.EGL_CONTEXT_LOST:
				result = "EGL_CONTEXT_LOST";
				break;
			default:
				// Unmatched codes are printed in lowercase hex, so a value of 255 gives "Unknown
				// (ff)".
				result = String.format("Unknown (%x)", errorCode);
				break;
		}
		return result;
	}

    /**
     * The EGL14 classes need API level 17, which is why the lint check is suppressed.
     */
    @SuppressLint("NewApi")
	public static final class EGL14SurfaceHolder
	{
		public void onEGLSurfaceCreated( EGLSurface newSurface )
		{
			// Only the EGL surface changes; the size keeps its last value until onSurfaceResized
			// is called.
			eglSurface = newSurface;
		}
		
		public void onEGLSurfaceDestroyed()
		{
			// The size is cleared together with the surface, but the stored SurfaceHolder is kept.
			eglSurface = EGL14.EGL_NO_SURFACE;
			width = 0;
			height = 0;
		}
		
		public void onSurfaceResized( int newWidth, int newHeight )
		{
			// Sets only the size and leaves the EGL surface as it is.
			width = newWidth;
			height = newHeight;
		}
		
		public EGLSurface getEGLSurface() { return eglSurface; }
		
		public void setSurface( SurfaceHolder surfaceHolder ) { surface = surfaceHolder; }
		public SurfaceHolder getSurface() { return surface; }
		
		public int getWidth() { return width; } 
		public int getHeight() { return height; } 
		
		@Override
		public String toString() 
		{
			// A missing SurfaceHolder is printed as 0.
			int s = surface != null ? surface.hashCode() : 0;
			return String.format("EGL14SurfaceHolder(%x, %x, %d, %d)", hashCode(), s, width, height);
		}
		
		private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
		
		private SurfaceHolder surface;
		private int width;
		private int height;		
	}
	
	/**
	 * EGL10 counterpart with the same lifecycle as the EGL14 holder.
	 */
	public static final class EGLSurfaceHolder
	{
		public void onEGLSurfaceCreated( javax.microedition.khronos.egl.EGLSurface newSurface )
		{
			eglSurface = newSurface;
		}
		
		public void onEGLSurfaceDestroyed()
		{
			// The size is cleared together with the surface, but the stored SurfaceHolder is kept.
			eglSurface = EGL10.EGL_NO_SURFACE;
			width = 0;
			height = 0;
		}
	
		public void onSurfaceResized( int newWidth, int newHeight )
		{
			width = newWidth;
			height = newHeight;
		}
		
		public javax.microedition.khronos.egl.EGLSurface getEGLSurface() { return eglSurface; }
		
		public void setSurface( SurfaceHolder surfaceHolder ) { surface = surfaceHolder; }
		@SuppressWarnings("WeakerAccess")
		public SurfaceHolder getSurface() { return surface; }
		
		public int getWidth() { return width; } 
		public int getHeight() { return height; } 
		
		@Override
		public String toString() 
		{
			int s = surface != null ? surface.hashCode() : 0;
			// A missing SurfaceHolder is printed as 0.
			return String.format("EGLSurfaceHolder(%x, %x, %d, %d)", hashCode(), s, width, height);
		}
		
		private javax.microedition.khronos.egl.EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
		
		private SurfaceHolder surface;
		private int width;
		private int height;		
	}

}
