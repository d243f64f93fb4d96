package valrarix._engine30;

import java.util.Random;

/**
 * Shared random numbers.
 */
public final class GlobalRand
{
	private static final Random random = new Random();

	public static float floatRange( float min, float max )
	{
		return min + random.nextFloat() * (max - min);
	}

	/**
	 * From min up to, but not including, max.
	 */
	public static int intRange( int min, int max )
	{
		return min + random.nextInt( max - min );
	}

	public static boolean flipCoin()
	{
		return random.nextBoolean();
	}

	/**
	 * Random points on an arc of a flat ring around an axis through a centre.
	 */
	public static class DomainRingArc
	{
		private final Vector3 centre;
		private final Vector3 u = new Vector3();
		private final Vector3 v = new Vector3();
		private final float radiusMin;
		private final float radiusMax;
		private final float angleMin;
		private final float angleMax;

		public DomainRingArc( Vector3 centre, Vector3 axis, float radiusMin, float radiusMax, float angleMinDegrees, float angleMaxDegrees )
		{
			this.centre = new Vector3( centre );
			this.radiusMin = radiusMin;
			this.radiusMax = radiusMax;
			this.angleMin = angleMinDegrees;
			this.angleMax = angleMaxDegrees;

			// u and v span the ring's plane: u is the axis crossed with whichever of X or Z is
			// further from it, and v is the axis crossed with u.
			Vector3 n = new Vector3( axis ).normalize();
			Vector3 helper = Math.abs( n.x ) < 0.9f ? new Vector3( 1, 0, 0 ) : new Vector3( 0, 0, 1 );
			cross( u, n, helper ).normalize();
			cross( v, n, u );
		}

		public Vector3 generate( Vector3 out )
		{
			double angle = Math.toRadians( floatRange( angleMin, angleMax ) );
			float radius = floatRange( radiusMin, radiusMax );
			float cu = radius * (float)Math.cos( angle );
			float cv = radius * (float)Math.sin( angle );
			return out.set( centre.x + cu * u.x + cv * v.x, centre.y + cu * u.y + cv * v.y, centre.z + cu * u.z + cv * v.z );
		}

		private static Vector3 cross( Vector3 out, Vector3 a, Vector3 b )
		{
			return out.set( a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x );
		}
	}
}
