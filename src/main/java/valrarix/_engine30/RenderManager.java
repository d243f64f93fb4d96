package valrarix._engine30;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Owns the shader, mesh and texture managers of one renderer, the bound program, the model matrix
 * and the camera, and hands the transforms to the shaders.
 */
public class RenderManager
{
	public final ShaderManager shaderManager = new ShaderManager();
	public final MeshManager meshManager = new MeshManager();
	public final TextureManager texManager = new TextureManager();

	private final Matrix4 model = new Matrix4();
	private final Matrix4 modelInverse = new Matrix4();
	private ShaderProgram program = null;
	private Camera camera = null;

	/**
	 * One render manager serves the renderer that creates it.
	 */
	public RenderManager( BaseRenderer renderer ) { }

	/**
	 * A new GL context holds none of the old one's objects, so the managers forget them. Nothing
	 * is allocated in the new context yet, so deleting the old names there frees nothing of its.
	 */
	public void onContextChanged()
	{
		shaderManager.unload();
		texManager.unload();
		program = null;
	}

	public void bind( ShaderProgram newProgram )
	{
		program = newProgram;
		GLES20.glUseProgram( program.glID );
	}

	public void matModelIdentity()
	{
		model.setIdentity();
	}

	public void matModelTranslate( float x, float y, float z )
	{
		Matrix.translateM( model._m, 0, x, y, z );
	}

	public void matModelRotate( float degrees, float x, float y, float z )
	{
		Matrix.rotateM( model._m, 0, degrees, x, y, z );
	}

	public void matModelScale( float x, float y, float z )
	{
		Matrix.scaleM( model._m, 0, x, y, z );
	}

	public void matModelSet( Matrix4 matrix )
	{
		System.arraycopy( matrix._m, 0, model._m, 0, 16 );
	}

	/**
	 * Uploads the model matrix and the camera's view and projection to the bound program.
	 */
	public void bindTransforms()
	{
		program.setUniformMatrix( ShaderProgram.MODEL, model._m );
		program.setUniformMatrix( ShaderProgram.VIEW, camera.view );
		program.setUniformMatrix( ShaderProgram.PROJECTION, camera.projection );
	}

	public void setCamera( Camera newCamera ) { camera = newCamera; }
	public Camera getCamera() { return camera; }

	public Matrix4 getModelInverse()
	{
		Matrix.invertM( modelInverse._m, 0, model._m, 0 );
		return modelInverse;
	}
}
