package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class TouchTest
{
	private static final int WIDTH = 1080;
	private static final int HEIGHT = 1920;

	private Engine engine;
	private IsolatedRenderer renderer;
	/**
	 * In portrait the view spans the jar's height at the physics plane, and the screen's aspect
	 * ratio of that across.
	 */
	private float halfHeight;
	private float halfWidth;

	@Before
	public void show() throws InterruptedException
	{
		engine = WallpaperHost.show( WIDTH, HEIGHT );
		renderer = IsolatedRenderer.getInstance();
		Frames.holdTimedBeans( renderer );
		Frames.advance( renderer, 0.6f );
		halfHeight = 0.5f * renderer.physicsBoxHeight;
		halfWidth = halfHeight * WIDTH / HEIGHT;
	}

	@After
	public void close()
	{
		WallpaperHost.close( engine );
	}

	private void touch( int action, float x, float y )
	{
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent( MotionEvent.obtain( now, now, action, x, y, 0 ) );
	}

	/**
	 * Touches the screen where the physics point (x, y) shows.
	 */
	private void touchAt( int action, float x, float y )
	{
		touch( action, (x / halfWidth + 1.0f) * 0.5f * WIDTH, (1.0f - (y - renderer.cameraZ) / halfHeight) * 0.5f * HEIGHT );
	}

	@Test
	public void tapOnEmptySpaceSpawnsABeanThere() throws InterruptedException
	{
		// halfway to the right edge and halfway to the top
		touch( MotionEvent.ACTION_DOWN, 0.75f * WIDTH, 0.25f * HEIGHT );
		touch( MotionEvent.ACTION_UP, 0.75f * WIDTH, 0.25f * HEIGHT );
		// a second press within 0.5 s counts for nothing
		touch( MotionEvent.ACTION_DOWN, 0.25f * WIDTH, 0.75f * HEIGHT );
		Vec2 landed = Frames.landedBean( renderer );
		assertEquals( 0.5f * halfWidth, landed.x, 1.0f );
		assertEquals( renderer.cameraZ + 0.5f * halfHeight, landed.y, 1.0f );
		Frames.advance( renderer, 0.5f );
		assertEquals( 1, WallpaperHost.jellybeans( renderer ).size() );
	}

	@Test
	public void tapInLandscapeMapsThroughTheTurnedScreen() throws InterruptedException
	{
		// turned a quarter to the left: the screen's up is the jar's +x and its right the jar's -y;
		// the jar's height still fills the screen's long side, and the short side shows the rest
		shadowOf( RuntimeEnvironment.getApplication().getSystemService( WindowManager.class ).getDefaultDisplay() ).setRotation( Surface.ROTATION_90 );
		engine.onSurfaceChanged( engine.getSurfaceHolder(), PixelFormat.RGB_565, HEIGHT, WIDTH );
		Frames.advance( renderer, 0.1f );

		touch( MotionEvent.ACTION_DOWN, 0.75f * HEIGHT, 0.25f * WIDTH );
		Vec2 landed = Frames.landedBean( renderer );
		assertEquals( 0.5f * halfWidth, landed.x, 1.0f );
		assertEquals( renderer.cameraZ - 0.5f * halfHeight, landed.y, 1.0f );
	}

	@Test
	public void pressedBeanFollowsTheFingerUntilLetGo() throws InterruptedException
	{
		touchAt( MotionEvent.ACTION_DOWN, 0.0f, 30.0f );
		touchAt( MotionEvent.ACTION_UP, 0.0f, 30.0f );
		Body bean = Frames.restingBean( renderer );
		Frames.advance( renderer, 0.5f );

		Vec2 rest = new Vec2( bean.getPosition() );
		touchAt( MotionEvent.ACTION_DOWN, rest.x, rest.y );
		touchAt( MotionEvent.ACTION_MOVE, 8.0f, 40.0f );
		Frames.advance( renderer, 1.5f );
		Vec2 held = new Vec2( bean.getPosition() );
		assertEquals( 8.0f, held.x, 0.5f );
		assertEquals( 40.0f, held.y, 0.5f );
		// the press grabbed the bean and spawned none
		assertEquals( 1, WallpaperHost.jellybeans( renderer ).size() );

		touchAt( MotionEvent.ACTION_UP, 8.0f, 40.0f );
		Frames.advance( renderer, 0.3f );
		assertTrue( bean.getPosition().y < held.y - 1.0f );
	}
}
