package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A perspective camera: a position looking at a target, and a lens. Its view and projection
 * matrices are kept up to date for RenderManager.bindTransforms.
 */
public class Camera
{
	/**
	 * The id tells the owner's cameras apart; the camera itself does not use it.
	 */
	public Camera( int id )
	{
		Matrix.setIdentityM( view, 0 );
		Matrix.setIdentityM( projection, 0 );
	}

	public void setAspectRatio( float aspectRatio )
	{
		this.aspectRatio = aspectRatio;
		updateProjection();
	}

	public void setLensPerspective( float verticalFovDegrees, float near, float far )
	{
		this.verticalFov = verticalFovDegrees;
		this.near = near;
		this.far = far;
		updateProjection();
	}

	public void setPositionAndLook( float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upX, float upY, float upZ )
	{
		position.set( eyeX, eyeY, eyeZ );
		Matrix.setLookAtM( view, 0, eyeX, eyeY, eyeZ, targetX, targetY, targetZ, upX, upY, upZ );
	}

	public Vector3 getPosition() { return position; }

	/**
	 * A circular field of view spans the screen's shorter side. These give the field of view of
	 * each axis, so that tan(horizontal / 2) = aspect * tan(vertical / 2).
	 */
	public static float fovCircularToHorizontal( float fov, float aspect )
	{
		return aspect <= 1.0f ? fov : widenFov( fov, aspect );
	}

	public static float fovCircularToVertical( float fov, float aspect )
	{
		return aspect <= 1.0f ? widenFov( fov, 1.0f / aspect ) : fov;
	}

	private static float widenFov( float fov, float ratio )
	{
		return (float)Math.toDegrees( 2.0 * Math.atan( ratio * Math.tan( Math.toRadians( fov ) * 0.5 ) ) );
	}

	private void updateProjection()
	{
		if( aspectRatio > 0.0f )
		{
			Matrix.perspectiveM( projection, 0, verticalFov, aspectRatio, near, far );
		}
	}

	private final Vector3 position = new Vector3();
	private float aspectRatio = 1.0f;
	private float verticalFov = 45.0f;
	private float near = 1.0f;
	private float far = 100.0f;

	final float[] view = new float[16];
	final float[] projection = new float[16];
}
