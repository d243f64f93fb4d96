package telvevex.jellybeanjarwp;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for Android's wallpaper system, which is not on this machine: under Robolectric it sets
 * up WallpaperService, creates an engine, gives it the engine's surface holder at 1080x1920 and
 * shows it, lets the GL thread run for about 12 s, prints the renderer's elapsed time and each
 * jellybean's position in its Box2D world, then hides and destroys the engine.
 * Run it with: mvn -q test -Dtest=WallpaperHost
 */
@RunWith( RobolectricTestRunner.class )
public class WallpaperHost
{
	@Test
	public void run() throws InterruptedException
	{
		android.service.wallpaper.WallpaperService.Engine engine = show( 1080, 1920 );
		Thread.sleep( 12000 );

		IsolatedRenderer renderer = IsolatedRenderer.getInstance();
		synchronized( renderer )
		{
			System.out.printf( "elapsed %.2f s%n", renderer._time.sTimeElapsed );
			for( Body bean : jellybeans( renderer ) )
			{
				System.out.printf( "jellybean at (%.2f, %.2f)%n", bean.getPosition().x, bean.getPosition().y );
			}
		}
		close( engine );
	}

	/**
	 * Sets up the service and an engine, as the wallpaper system does, and shows it on a surface
	 * of that size.
	 */
	public static android.service.wallpaper.WallpaperService.Engine show( int width, int height )
	{
		WallpaperService service = Robolectric.setupService( WallpaperService.class );
		android.service.wallpaper.WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate( holder );
		engine.onSurfaceCreated( holder );
		engine.onSurfaceChanged( holder, PixelFormat.RGB_565, width, height );
		engine.onVisibilityChanged( true );
		return engine;
	}

	public static void close( android.service.wallpaper.WallpaperService.Engine engine )
	{
		engine.onVisibilityChanged( false );
		engine.onSurfaceDestroyed( engine.getSurfaceHolder() );
		engine.onDestroy();
	}

	/**
	 * The bodies of the jellybeans that have landed in the jar.
	 */
	public static List<Body> jellybeans( IsolatedRenderer renderer )
	{
		List<Body> beans = new ArrayList<Body>();
		synchronized( renderer )
		{
			for( Body body = renderer.m_world.getBodyList(); body != null; body = body.getNext() )
			{
				if( Integer.valueOf( IsolatedRenderer.PHYSICS_OBJECT_TYPE_JELLYBEAN ).equals( body.getUserData() ) )
				{
					beans.add( body );
				}
			}
		}
		return beans;
	}
}
