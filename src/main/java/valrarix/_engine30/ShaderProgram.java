package valrarix._engine30;

import android.opengl.GLES20;

/**
 * A linked program. Uniforms are set by numeric id; UNIFORM_NAMES gives the name that the shaders
 * declare for each id.
 */
public class ShaderProgram
{
	public static final int MODEL = 0;
	public static final int VIEW = 1;
	public static final int PROJECTION = 2;

	private static final String[] UNIFORM_NAMES = new String[64];
	static
	{
		UNIFORM_NAMES[MODEL] = "u_model";
		UNIFORM_NAMES[VIEW] = "u_view";
		UNIFORM_NAMES[PROJECTION] = "u_projection";
		UNIFORM_NAMES[18] = "u_sparkle";
		UNIFORM_NAMES[32] = "u_cameraPosModel";
		UNIFORM_NAMES[40] = "u_specularPower";
		UNIFORM_NAMES[42] = "u_tint";
		UNIFORM_NAMES[43] = "u_specularColor";
		UNIFORM_NAMES[52] = "u_lightDirModel";
	}

	public final int glID;
	/**
	 * -1 where the program does not use the uniform; GL ignores a set at -1.
	 */
	private final int[] locations = new int[UNIFORM_NAMES.length];

	ShaderProgram( int glID )
	{
		this.glID = glID;
		for( int i = 0; i < UNIFORM_NAMES.length; i++ )
		{
			locations[i] = UNIFORM_NAMES[i] != null ? GLES20.glGetUniformLocation( glID, UNIFORM_NAMES[i] ) : -1;
		}
	}

	public void setUniform( int id, float x, float y, float z, float w )
	{
		GLES20.glUniform4f( locations[id], x, y, z, w );
	}

	public void setUniform( int id, Vector3 v )
	{
		GLES20.glUniform3f( locations[id], v.x, v.y, v.z );
	}

	public void setUniform( int id, float value )
	{
		GLES20.glUniform1f( locations[id], value );
	}

	/**
	 * Points the sampler at a texture unit and makes that unit active, so the next bound texture
	 * lands there.
	 */
	public void setSample( int id, int unit )
	{
		GLES20.glUniform1i( locations[id], unit );
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 + unit );
	}

	void setUniformMatrix( int id, float[] matrix )
	{
		GLES20.glUniformMatrix4fv( locations[id], 1, false, matrix, 0 );
	}
}
