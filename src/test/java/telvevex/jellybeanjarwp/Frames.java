package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;

/**
 * Waits on the running GL thread's frames.
 */
final class Frames
{
	/**
	 * Fails unless the condition holds within the given seconds.
	 */
	static void waitFor( String what, double seconds, BooleanSupplier condition ) throws InterruptedException
	{
		long end = System.nanoTime() + (long)(seconds * 1e9);
		while( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.nanoTime() < end );
			Thread.sleep( 5 );
		}
	}

	static float elapsed( IsolatedRenderer renderer )
	{
		synchronized( renderer )
		{
			return renderer._time.sTimeElapsed;
		}
	}

	/**
	 * Waits until the renderer's clock has moved on by the given seconds.
	 */
	static void advance( IsolatedRenderer renderer, float seconds ) throws InterruptedException
	{
		float end = elapsed( renderer ) + seconds;
		waitFor( seconds + " s of frames", seconds + 5.0, () -> elapsed( renderer ) >= end );
	}

	/**
	 * Stops the timed jellybeans, so that a test's own bean stays alone however slow the machine.
	 */
	static void holdTimedBeans( IsolatedRenderer renderer )
	{
		synchronized( renderer )
		{
			renderer.lastJellybeanTime = Float.POSITIVE_INFINITY;
		}
	}

	/**
	 * The one landed jellybean, once it has come to rest. A rocking bean slows to nothing at each
	 * turn, so rest is when the physics world has put it to sleep.
	 */
	static Body restingBean( IsolatedRenderer renderer ) throws InterruptedException
	{
		waitFor( "a resting jellybean", 60.0, () ->
		{
			synchronized( renderer )
			{
				List<Body> beans = WallpaperHost.jellybeans( renderer );
				return beans.size() == 1 && !beans.get( 0 ).isAwake();
			}
		} );
		return WallpaperHost.jellybeans( renderer ).get( 0 );
	}

	/**
	 * Where the one jellybean is when it is first seen in the physics world, read under the
	 * renderer's lock before another frame moves it.
	 */
	static Vec2 landedBean( IsolatedRenderer renderer ) throws InterruptedException
	{
		Vec2[] landed = new Vec2[1];
		waitFor( "the bean to land", 10.0, () ->
		{
			synchronized( renderer )
			{
				List<Body> beans = WallpaperHost.jellybeans( renderer );
				if( beans.size() == 1 )
				{
					landed[0] = new Vec2( beans.get( 0 ).getPosition() );
				}
			}
			return landed[0] != null;
		} );
		return landed[0];
	}

	/**
	 * The renderer's entities (walls and jellybeans), copied under its lock.
	 */
	@SuppressWarnings( "unchecked" )
	static List<EntityPhysics> entities( IsolatedRenderer renderer ) throws ReflectiveOperationException
	{
		Field field = IsolatedRenderer.class.getDeclaredField( "physicsEntities" );
		field.setAccessible( true );
		synchronized( renderer )
		{
			return new java.util.ArrayList<EntityPhysics>( (List<EntityPhysics>)field.get( renderer ) );
		}
	}
}
