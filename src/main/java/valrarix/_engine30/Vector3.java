package valrarix._engine30;

public class Vector3
{
	public float x;
	public float y;
	public float z;

	public Vector3() { }

	public Vector3( float x, float y, float z )
	{
		set( x, y, z );
	}

	public Vector3( Vector3 other )
	{
		set( other );
	}

	public Vector3 set( float x, float y, float z )
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set( Vector3 other )
	{
		return set( other.x, other.y, other.z );
	}

	/**
	 * A zero vector stays zero.
	 */
	public Vector3 normalize()
	{
		float length = (float)Math.sqrt( x * x + y * y + z * z );
		if( length > 0.0f )
		{
			multiply( 1.0f / length );
		}
		return this;
	}

	public Vector3 multiply( float scalar )
	{
		return multiply( this, this, scalar );
	}

	public static Vector3 multiply( Vector3 out, Vector3 in, float scalar )
	{
		return out.set( in.x * scalar, in.y * scalar, in.z * scalar );
	}

	/**
	 * Rotates about the Y axis by degrees from +X toward +Z, the inverse of a model rotation by
	 * the same degrees about +Y (a rotation from +Z toward +X).
	 */
	public Vector3 rotateAroundY( float degrees )
	{
		double radians = Math.toRadians( degrees );
		float c = (float)Math.cos( radians );
		float s = (float)Math.sin( radians );
		return set( x * c - z * s, y, x * s + z * c );
	}
}
