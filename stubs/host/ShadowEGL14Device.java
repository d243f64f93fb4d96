package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the GPU's EGL config list, which Robolectric's EGL14 does not have: every config
 * that eglChooseConfig hands out answers as one RGB565 config with a 16-bit depth buffer and no
 * stencil, so that GL20ConfigChooser can choose it.
 */
@Implements( EGL14.class )
public class ShadowEGL14Device extends ShadowEGL14
{
	@Implementation
	protected static boolean eglGetConfigAttrib( EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset )
	{
		switch( attribute )
		{
			case EGL14.EGL_RED_SIZE:
			case EGL14.EGL_BLUE_SIZE:
				value[offset] = 5;
				break;
			case EGL14.EGL_GREEN_SIZE:
				value[offset] = 6;
				break;
			case EGL14.EGL_DEPTH_SIZE:
				value[offset] = 16;
				break;
			default:
				value[offset] = 0;
				break;
		}
		return true;
	}
}
