package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 matrix of 16 floats in column-major order, as OpenGL takes it: 12-14 hold the translation.
 */
public class Matrix4
{
	public final float[] _m = new float[16];

	public Matrix4()
	{
		setIdentity();
	}

	public Matrix4 setIdentity()
	{
		Matrix.setIdentityM( _m, 0 );
		return this;
	}

	public Matrix4 createRotation( float degrees, float x, float y, float z )
	{
		Matrix.setRotateM( _m, 0, degrees, x, y, z );
		return this;
	}

	public Matrix4 translate( Vector3 v )
	{
		Matrix.translateM( _m, 0, v.x, v.y, v.z );
		return this;
	}

	/**
	 * out = a * b; out may be a or b.
	 */
	public static Matrix4 matrixMultiply( Matrix4 out, Matrix4 a, Matrix4 b )
	{
		float[] result = new float[16];
		Matrix.multiplyMM( result, 0, a._m, 0, b._m, 0 );
		System.arraycopy( result, 0, out._m, 0, 16 );
		return out;
	}

	/**
	 * Transforms the point in (w = 1) by this matrix.
	 */
	public Vector3 vectorMultiply( Vector3 out, Vector3 in )
	{
		return out.set( _m[0] * in.x + _m[4] * in.y + _m[8] * in.z + _m[12],
						_m[1] * in.x + _m[5] * in.y + _m[9] * in.z + _m[13],
						_m[2] * in.x + _m[6] * in.y + _m[10] * in.z + _m[14] );
	}
}
