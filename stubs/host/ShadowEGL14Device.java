package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the GPU's EGL config list, which Robolectric's EGL14 does not have. Like a device's,
 * the list puts the deeper colours first: an RGBA8888 config, then an RGB565 one, both with a
 * 16-bit depth buffer and no stencil. eglChooseConfig hands out as many as the caller's array
 * takes, and each config's native handle is its place in the list.
 */
@Implements( EGL14.class )
public class ShadowEGL14Device extends ShadowEGL14
{
	private static final int[] ATTRIBUTES = { EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE, EGL14.EGL_ALPHA_SIZE, EGL14.EGL_DEPTH_SIZE, EGL14.EGL_STENCIL_SIZE };
	/**
	 * Each config's sizes, in the order of ATTRIBUTES.
	 */
	private static final int[][] CONFIGS = { { 8, 8, 8, 8, 16, 0 }, { 5, 6, 5, 0, 16, 0 } };

	@Implementation
	protected static boolean eglChooseConfig( EGLDisplay display, int[] attribs, int attribsOffset, EGLConfig[] configs, int configsOffset, int configSize, int[] count, int countOffset )
	{
		count[countOffset] = Math.min( configSize, CONFIGS.length );
		for( int i = 0; i < count[countOffset]; i++ )
		{
			configs[configsOffset + i] = ReflectionHelpers.callConstructor( EGLConfig.class, ClassParameter.from( long.class, (long)i ) );
		}
		return true;
	}

	@Implementation
	protected static boolean eglGetConfigAttrib( EGLDisplay display, EGLConfig config, int attribute, int[] value, int offset )
	{
		value[offset] = 0;
		for( int i = 0; i < ATTRIBUTES.length; i++ )
		{
			if( ATTRIBUTES[i] == attribute )
			{
				value[offset] = CONFIGS[(int)config.getNativeHandle()][i];
			}
		}
		return true;
	}
}
