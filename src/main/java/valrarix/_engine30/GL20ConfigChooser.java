/*
 * Picks an EGL framebuffer config for an OpenGL ES 2.0 surface, for both the GLSurfaceView EGL10
 * path and the android.opengl EGL14 path. Requested sizes default to RGB565 with a 16-bit depth
 * buffer and can be changed through the constructors. Each public chooser asks EGL for the configs
 * matching an attribute list, then filters them in a private loop that keeps the first config
 * whose color sizes match exactly and whose depth and stencil are at least the requested sizes. An
 * EGL failure, an empty match or a filter that finds nothing throws IllegalArgumentException. The
 * attribute readers share the value array as scratch space across calls.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Custom EGLConfig selector with some control over selection criteria
 */
@SuppressLint("NewApi")
public class GL20ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	// ---- Public methods ----
	
	public GL20ConfigChooser() { }
	
	/**
	 * Uses a 16-bit depth buffer when useDepth is set, otherwise no depth buffer
	 */
	public GL20ConfigChooser( boolean useDepth ) { depthSize = useDepth ? 16 : 0; }
		
	/**
	 * Defaults to an RGB565 surface.  Specify your own config params to override.
	 */
	@SuppressWarnings("unused")
	public GL20ConfigChooser( int redSize, int greenSize, int blueSize, int alphaSize, 
							  int depthSize, int stencilSize)
	{
		// The values are stored as given; they feed both the EGL attribute list and the
		// exact-match filter.
		this.redSize = redSize;
		this.greenSize = greenSize;
		this.blueSize = blueSize;
		this.alphaSize = alphaSize;
		this.depthSize = depthSize;
		this.stencilSize = stencilSize;
	}
	
	/**
	 * Select EGL configuration
	 */
	@Override
	public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display ) 
	{
        // Key/value pairs ending in EGL_NONE. EGL treats these sizes as minimums, so the list it
        // returns can include deeper configs; the private filter then narrows this to exact color
        // sizes.
        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
    	};

        // Query total number of configurations
        int[] tempCount = new int[1];
        // With a null array and size 0, this call only writes the number of matches into
        // tempCount.
        if( !egl.eglChooseConfig( display, configAttribs, null, 0, tempCount ) ) {
        	throw new IllegalArgumentException( "eglChooseConfig failed" );
        }
    
        // Get all matching configurations
        int count = tempCount[0];
        // No config matches the requested sizes, so there is nothing to filter.
        if( count <= 0 ) {
        	throw new IllegalArgumentException( "No configs match configSpec" );
        }

        EGLConfig[] configs = new EGLConfig[count];
        // The second call fills configs, and tempCount is overwritten with the number actually
        // written.
        if( !egl.eglChooseConfig( display, configAttribs, configs, count, tempCount) ) {
        	throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
    
        // Pick out a matching configuration
        EGLConfig config = chooseConfig( egl, display, configs );
        // Reached when EGL returned configs but none had exactly the requested color sizes.
        if( config == null ) {
        	throw new IllegalArgumentException( "No config chosen" );
        }

	    return config;
	}
    
	/**
	 * Same as above, but picks from the EGL14 set of functions.
	 */
	public android.opengl.EGLConfig chooseEGL14Config( android.opengl.EGLDisplay display ) 
	{
        // EGL14 exists only from API level 17, so older devices stop here.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) throw new RuntimeException( "ELG14 only available with SDK 17 or higher!" );

        int[] configAttribs = 
        { 
    		EGL14.EGL_RED_SIZE, redSize,
    		EGL14.EGL_GREEN_SIZE, greenSize,
    		EGL14.EGL_BLUE_SIZE, blueSize,
    		EGL14.EGL_ALPHA_SIZE, alphaSize,
    		EGL14.EGL_DEPTH_SIZE, depthSize,
    		EGL14.EGL_STENCIL_SIZE, stencilSize,
    		EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
    		EGL14.EGL_NONE
    	};

        // Query total number of configurations. EGL14 takes no null array and counts at most as
        // many configs as the array holds, so the array doubles until the count leaves it room.
        int[] tempCount = new int[1];
        // Trace: size starts at 16 and the first pass uses 32. If 40 configs match, that pass
        // reports 32, equal to size, so the next pass uses 64 and reports 40, which ends the loop.
        int size = 16;
        do
        {
        	size *= 2;
        	// A fresh array is allocated on each pass only to obtain the count; its contents are
        	// discarded.
        	if( !EGL14.eglChooseConfig( display, configAttribs, 0, new android.opengl.EGLConfig[size], 0, size, tempCount, 0 ) ) 
        	{
        		throw new IllegalArgumentException( "eglChooseConfig failed" );
        	}
        }
        while( tempCount[0] == size );
    
        // Get all matching configurations
        int count = tempCount[0];
        // No config matches the requested sizes, so there is nothing to filter.
        if( count <= 0 ) 
        {
        	throw new IllegalArgumentException( "No configs match configSpec" );
        }

        android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[count];
        // The configs are fetched again into an array sized to the final count.
        if( !EGL14.eglChooseConfig( display, configAttribs, 0, configs, 0, count, tempCount, 0 ) ) 
        {
        	throw new IllegalArgumentException("eglChooseConfig#2 failed");
        }
    
        // Pick out a matching configuration
        android.opengl.EGLConfig config = chooseEGL14Config( display, configs );
        if( config == null ) 
        {
        	throw new IllegalArgumentException( "No config chosen" );
        }

	    return config;
	}

	
	// ---- Private methods ----
	
	/**
	 * Picks the first config with at least the requested depth and stencil sizes and exactly the requested color sizes.
	 */
	private EGLConfig chooseConfig( EGL10 egl, EGLDisplay display, EGLConfig[] configs ) 
	{
	    // The order of EGL's list decides which config wins. For example, with the defaults, a 565
	    // config with a 24-bit depth buffer passes, while an 888 config is rejected.
	    for( EGLConfig config : configs )
	    {
	    	// Depth and stencil are checked first, so the color sizes are only read for configs
	    	// that pass them.
	    	int d = findConfigAttrib( egl, display, config, EGL10.EGL_DEPTH_SIZE );
	    	int s = findConfigAttrib( egl, display, config, EGL10.EGL_STENCIL_SIZE );
	    	if ((d >= depthSize) && (s >= stencilSize)) 
	    	{
	    		int r = findConfigAttrib( egl, display, config, EGL10.EGL_RED_SIZE );
	    		int g = findConfigAttrib( egl, display, config, EGL10.EGL_GREEN_SIZE );
	    		int b = findConfigAttrib( egl, display, config, EGL10.EGL_BLUE_SIZE );
	    		int a = findConfigAttrib( egl, display, config, EGL10.EGL_ALPHA_SIZE );
	    		if( (r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize) ) 
	    		{
	    			return config;
	    		}
	    	}
		}
	    
	    // A null result makes the public chooser throw.
	    return null;
	}
	
	private int findConfigAttrib( EGL10 egl, EGLDisplay display, EGLConfig configuration, int attribute ) 
	{
		// A failed query counts as 0, which passes a zero depth or stencil request and matches a
		// zero color size such as the default alpha.
		return egl.eglGetConfigAttrib( display, configuration, attribute, value ) ? value[0] : 0;		
	}
	
	/**
	 * Same selection as chooseConfig, EGL14 version.
	 */
	private android.opengl.EGLConfig chooseEGL14Config( android.opengl.EGLDisplay eglDisplay, android.opengl.EGLConfig[] configurations ) 
	{
	    for( android.opengl.EGLConfig configuration : configurations )
	    {
	    	// Same order as the EGL10 loop: depth and stencil first, then exact color sizes.
	    	int d = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_DEPTH_SIZE );
	    	int s = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_STENCIL_SIZE );
	    	if ((d >= depthSize) && (s >= stencilSize)) 
	    	{
	    		int r = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_RED_SIZE );
	    		int g = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_GREEN_SIZE );
	    		int b = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_BLUE_SIZE );
	    		int a = findConfigAttribEGL14( eglDisplay, configuration, EGL14.EGL_ALPHA_SIZE );
	    		if( (r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize) ) 
	    		{
	    			return configuration;
	    		}
	    	}
		}
	    
	    return null;
	}

	private int findConfigAttribEGL14( android.opengl.EGLDisplay eglDisplay, android.opengl.EGLConfig configuration, int attribute ) 
	{
		// A failed query counts as 0, the same as in findConfigAttrib.
		return EGL14.eglGetConfigAttrib( eglDisplay, configuration, attribute, value, 0 ) ? value[0] : 0;		
	}
	
    
    // ---- Data ----
    
    private int redSize = 5;
    private int greenSize = 6;
    private int blueSize = 5;
    private int alphaSize = 0;
    private int depthSize = 16;
    private int stencilSize = 0;
    
    /**
     * A single-element output array reused by both attribute readers, so each read overwrites the
     * previous one.
     */
    private final int[] value = new int[1];

}
