package valrarix._engine30;

import android.opengl.GLES20;

/**
 * Something in the scene: a mesh drawn with a texture and a shader program at an origin and
 * scale.
 */
public class Thing
{
	/**
	 * Sets the model matrix and the program's uniforms for one draw.
	 */
	public static abstract class RenderAdditions
	{
		public abstract void renderAdditions( RenderManager renderManager, ShaderProgram program );
	}

	public final Vector3 origin = new Vector3();
	public final Vector3 scale = new Vector3( 1.0f, 1.0f, 1.0f );
	public String meshName = null;
	public String texName = null;
	public String shaderName = null;
	public RenderAdditions renderAdditions = null;

	/**
	 * Called once a frame before render; a Thing of its own does not move.
	 */
	public void update( float timeDeltaSeconds ) { }

	public void render( RenderManager renderManager )
	{
		renderMesh( renderManager, meshName, texName, shaderName, null, renderAdditions );
	}

	/**
	 * Draws a mesh. The model matrix is the transform, or identity when it is null, and the
	 * additions may then set it and the program's uniforms. Nothing is drawn while the mesh or
	 * program is not loaded.
	 */
	public void renderMesh( RenderManager renderManager, String mesh, String tex, String shader, Matrix4 transform, RenderAdditions additions )
	{
		Mesh m = renderManager.meshManager.getMeshByName( mesh );
		ShaderProgram program = renderManager.shaderManager.getProgram( shader );
		if( m == null || program == null )
		{
			return;
		}

		renderManager.bind( program );
		renderManager.texManager.bindTextureID( tex );
		if( transform != null )
		{
			renderManager.matModelSet( transform );
		}
		else
		{
			renderManager.matModelIdentity();
		}
		if( additions != null )
		{
			additions.renderAdditions( renderManager, program );
		}
		renderManager.bindTransforms();
		m.render( program );
		// Additions may have made another texture unit active; the next draw binds to unit 0.
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
	}
}
