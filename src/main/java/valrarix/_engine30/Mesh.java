/*
 * The constructor copies the interleaved vertex floats once into a direct buffer in native byte
 * order. Each render points the three fixed attribute slots into that buffer and draws every whole
 * vertex as triangles. ShaderManager binds a_position, a_normal and a_texcoord to these same slots
 * before linking, so no location lookup is needed.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A triangle list. Each vertex is 8 floats: position x, y, z, normal x, y, z, texture u, v.
 */
public class Mesh
{
	public static final int POSITION = 0;
	public static final int NORMAL = 1;
	public static final int TEXCOORD = 2;

	/**
	 * 8 floats of 4 bytes each gives a 32-byte step from one vertex to the next.
	 */
	private static final int FLOATS_PER_VERTEX = 8;
	private static final int STRIDE = FLOATS_PER_VERTEX * 4;

	private final FloatBuffer vertices;
	private final int vertexCount;

	public Mesh( float[] vertexData )
	{
		// Only whole vertices count: 20 floats give 2 vertices.
		vertexCount = vertexData.length / FLOATS_PER_VERTEX;
		vertices = ByteBuffer.allocateDirect( vertexData.length * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
		vertices.put( vertexData );
	}

	public void render( ShaderProgram program )
	{
		// The buffer position sets where each attribute starts in floats, at 0, 3 and 6.
		vertices.position( 0 );
		GLES20.glVertexAttribPointer( POSITION, 3, GLES20.GL_FLOAT, false, STRIDE, vertices );
		vertices.position( 3 );
		GLES20.glVertexAttribPointer( NORMAL, 3, GLES20.GL_FLOAT, false, STRIDE, vertices );
		vertices.position( 6 );
		GLES20.glVertexAttribPointer( TEXCOORD, 2, GLES20.GL_FLOAT, false, STRIDE, vertices );
		GLES20.glEnableVertexAttribArray( POSITION );
		GLES20.glEnableVertexAttribArray( NORMAL );
		GLES20.glEnableVertexAttribArray( TEXCOORD );
		GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, vertexCount );
	}
}
