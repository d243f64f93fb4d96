/*
 * Engine code makes OpenGL ES 2.0 calls through one shared instance, and each call goes straight
 * to the static GLES20 method of the same name. The class holds no state of its own, so calls must
 * come from a thread with a current GL context.
 */
package valrarix._engine30;

import android.opengl.GLES20;

/**
 * The engine's OpenGL ES 2.0 entry point: GL20.gl forwards each call to GLES20.
 */
public final class GL20
{
	public static final GL20 gl = new GL20();

	/**
	 * These constants take GLES20's own values, so they can be passed to GL20 calls and GLES20
	 * calls alike.
	 */
	public static final int GL_BLEND = GLES20.GL_BLEND;
	public static final int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
	public static final int GL_DEPTH_BUFFER_BIT = GLES20.GL_DEPTH_BUFFER_BIT;
	public static final int GL_ONE = GLES20.GL_ONE;
	public static final int GL_ONE_MINUS_SRC_ALPHA = GLES20.GL_ONE_MINUS_SRC_ALPHA;

	public void glClearColor( float red, float green, float blue, float alpha ) { GLES20.glClearColor( red, green, blue, alpha ); }
	public void glClear( int mask ) { GLES20.glClear( mask ); }
	public void glEnable( int cap ) { GLES20.glEnable( cap ); }
	public void glDisable( int cap ) { GLES20.glDisable( cap ); }
	public void glBlendFunc( int sfactor, int dfactor ) { GLES20.glBlendFunc( sfactor, dfactor ); }
	public void glViewport( int x, int y, int width, int height ) { GLES20.glViewport( x, y, width, height ); }
	public void glBindTexture( int target, int texture ) { GLES20.glBindTexture( target, texture ); }
	/**
	 * Each call returns one recorded error flag and clears it, so draining every pending error
	 * takes a loop until GL_NO_ERROR.
	 */
	public int glGetError() { return GLES20.glGetError(); }
}
