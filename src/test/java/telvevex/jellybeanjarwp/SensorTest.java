/*
 * Drives the wallpaper with fake accelerometer readings under Robolectric and watches the physics
 * world respond. Each test starts from the setup's one resting bean on an upright portrait
 * surface. It feeds readings through the shadow sensor manager and then polls the renderer under
 * its lock through Frames until the expected position or removal shows up. Reading timestamps step
 * by 50 ms, and the engine is closed after each test.
 */
package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;

import org.jbox2d.dynamics.Body;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith( RobolectricTestRunner.class )
public class SensorTest
{
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Engine engine;
	private IsolatedRenderer renderer;
	/**
	 * Sensor timestamps are in nanoseconds, so each reading adds 50,000,000.
	 */
	private long timestamp = 1;

	/**
	 * Shows the wallpaper upright in portrait with one jellybean resting on the floor.
	 */
	@Before
	public void showWithABean() throws InterruptedException
	{
		SensorManager manager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService( Context.SENSOR_SERVICE );
		sensors = shadowOf( manager );
		accelerometer = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
		sensors.addSensor( accelerometer );

		engine = WallpaperHost.show( 1080, 1920 );
		renderer = IsolatedRenderer.getInstance();
		// With timed beans held back, the tapped bean is the only one, and bean() can always take
		// index 0.
		Frames.holdTimedBeans( renderer );
		Frames.advance( renderer, 0.6f );
		// Gravity along +y with nothing on x or z is the device held upright in portrait, so the
		// bean falls to the floor.
		accelerate( 0.0f, 9.8f, 0.0f );
		long now = SystemClock.uptimeMillis();
		// The tap lands at the centre of the 1080 by 1920 surface and spawns the bean there.
		engine.onTouchEvent( MotionEvent.obtain( now, now, MotionEvent.ACTION_DOWN, 540, 960, 0 ) );
		Frames.restingBean( renderer );
	}

	@After
	public void close()
	{
		WallpaperHost.close( engine );
	}

	/**
	 * Delivers one accelerometer reading, 50 ms after the last one.
	 */
	private void accelerate( float x, float y, float z )
	{
		// Readings reach the listeners at once, on this thread, so each reading has been seen by
		// the time accelerate returns.
		timestamp += 50000000L;
		sensors.sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accelerometer )
				.setTimestamp( timestamp ).setValues( new float[] { x, y, z } ).build() );
	}

	private Body bean()
	{
		return WallpaperHost.jellybeans( renderer ).get( 0 );
	}

	private void assertBeansThrownOutAndRemoved() throws Exception
	{
		// The bodies must already be gone from the physics world as soon as the readings have been
		// sent; the entities that draw them may take up to 4 s longer.
		assertEquals( 0, WallpaperHost.jellybeans( renderer ).size() );
		Frames.waitFor( "the beans to be removed", 4.0, () ->
		{
			try
			{
				return Frames.entities( renderer ).stream().noneMatch( e -> e instanceof EntityJellybean );
			}
			catch( ReflectiveOperationException e )
			{
				// The supplier cannot throw a checked exception, so a reflection failure is
				// rethrown as an assertion failure.
				throw new AssertionError( e );
			}
		} );
	}

	@Test
	public void tiltingRollsTheBeanToTheLowerWall() throws InterruptedException
	{
		// the device's left side down: the beans fall to the left wall, whose inner face is at -20
		accelerate( 9.8f, 0.5f, 0.0f );
		// Passing -15 means the bean is within 5 units of that wall.
		Frames.waitFor( "the bean at the left wall", 5.0, () -> bean().getPosition().x < -15.0f );
	}

	@Test
	public void faceDownDumpsEveryBean() throws Exception
	{
		// the smoothed gravity passes -8 on the fourth reading
		for( int i = 0; i < 4; i++ )
		{
			accelerate( 0.0f, 0.0f, -9.8f );
		}
		assertBeansThrownOutAndRemoved();
	}

	@Test
	public void pushMovesTheBeansOnTheOppositeWall() throws InterruptedException
	{
		// resting on the right wall, with the small jitter of a real accelerometer
		for( int i = 0; i < 30; i++ )
		{
			// Real-time sleeps of 50 ms let the frames keep pace with the readings, so the bean
			// settles against the right wall before the push.
			accelerate( -9.8f, (i % 2 == 0) ? 0.2f : -0.2f, 0.0f );
			Thread.sleep( 50 );
		}
		float restX = bean().getPosition().x;
		// Above 15 is within 5 units of the right wall, mirroring the left wall at -20.
		assertTrue( restX > 15.0f );

		// A sharp reading along -x, well beyond gravity, must move the bean more than 5 units away
		// from the wall within 3 s.
		accelerate( -25.0f, 0.0f, 0.0f );
		Frames.waitFor( "the bean pushed off the wall", 3.0, () -> bean().getPosition().x < restX - 5.0f );
	}

	@Test
	public void threeAlternatingShakesThrowEveryBeanOut() throws Exception
	{
		for( int i = 0; i < 3; i++ )
		{
			// The x reading flips sign on each pass (+25, -25, +25), with gravity kept on y and
			// 0.2 s of frames between readings, so each shake has time to register.
			accelerate( (i % 2 == 0) ? 25.0f : -25.0f, 9.8f, 0.0f );
			Frames.advance( renderer, 0.2f );
		}
		assertBeansThrownOutAndRemoved();
	}
}
