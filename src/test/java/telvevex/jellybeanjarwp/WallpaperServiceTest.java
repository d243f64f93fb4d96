package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService.Engine;

import host.ShadowWallpaperEngine;
import valrarix._engine30.Engines;
import valrarix._engine30.Vector3;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.World;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class WallpaperServiceTest
{
	@Test
	public void engineDrawsDropsATimedBeanOntoTheFloorPausesAndStops() throws Exception
	{
		ShadowWallpaperEngine.preview = true;
		Engine engine = WallpaperHost.show( 1080, 1920 );
		IsolatedRenderer renderer = IsolatedRenderer.getInstance();
		assertEquals( RuntimeEnvironment.getApplication().getString( R.string.howto_shake ), ShadowToast.getTextOfLatestToast() );
		assertTrue( renderer.isPreview() );

		Frames.advance( renderer, 0.2f );
		assertEquals( 1080, renderer.surfaceWidth() );
		assertNotNull( Engines.renderManager( renderer ).shaderManager.getProgram( "bean_sparkle" ) );
		assertNotNull( Engines.renderManager( renderer ).meshManager.getMeshByName( "bean" ) );
		assertNotNull( Engines.renderManager( renderer ).texManager.getTextureInfo( "jb_shadow" ) );

		// the next frame finds 10 s gone since the last jellybean; once it has come, the next is
		// held off, as a bean may rock on the floor for longer than that
		synchronized( renderer )
		{
			renderer.lastJellybeanTime = renderer._time.sTimeElapsed - IsolatedRenderer.TIME_BETWEEN_JELLYBEANS;
		}
		Frames.landedBean( renderer );
		Frames.holdTimedBeans( renderer );
		Body bean = Frames.restingBean( renderer );
		// the floor's top is at 0 + 10, and the bean's circles reach 2.6 to 3.7 below its centre
		assertEquals( 13.0f, bean.getPosition().y, 1.5f );
		assertTrue( Math.abs( bean.getPosition().x ) < 0.5f * renderer.physicsBoxWidth );

		engine.onOffsetsChanged( 0.5f, 0.0f, 0.25f, 0.0f, 0, 0 );
		assertEquals( 0.5f, renderer.cameraOffsetDesired, 0.0f );

		engine.onVisibilityChanged( false );
		Thread.sleep( 100 );
		float paused = Frames.elapsed( renderer );
		Thread.sleep( 200 );
		assertEquals( paused, Frames.elapsed( renderer ), 0.0f );
		engine.onVisibilityChanged( true );
		Frames.advance( renderer, 0.1f );

		WallpaperHost.close( engine );
		// the GL thread has stopped and the renderer let go of its programs
		assertNull( Engines.renderManager( renderer ).shaderManager.getProgram( "simple" ) );
		float stopped = Frames.elapsed( renderer );
		Thread.sleep( 100 );
		assertEquals( stopped, Frames.elapsed( renderer ), 0.0f );
	}

	@Test
	public void aBeanThrownAlongOneAxisFliesInFromTheWallBehindIt()
	{
		// it rises from y 50 to 80 in sqrt(0.6) s, from a wall 17.5 away in a jar 40 wide
		World world = new World( new Vec2(), true );
		float time = (float)Math.sqrt( 0.6 );
		EntityJellybean alongX = new EntityJellybean( world, 0.0f, 80.0f, 30.0f, 0.0f, new Vector3( 1, 0, 0 ), 40.0f, 60.0f, "jb_red" );
		assertEquals( 17.5f / time, alongX.velocity.x, 1e-3f );
		EntityJellybean alongZ = new EntityJellybean( world, 0.0f, 80.0f, 30.0f, 0.0f, new Vector3( 0, 0, 1 ), 40.0f, 60.0f, "jb_red" );
		assertEquals( 17.5f / time, alongZ.velocity.z, 1e-3f );
	}

	@Test
	public void screenshotHasTheSurfacesSize() throws Exception
	{
		Engine engine = WallpaperHost.show( 720, 1280 );
		IsolatedRenderer renderer = IsolatedRenderer.getInstance();
		Frames.advance( renderer, 0.1f );
		Bitmap screenshot = renderer.getScreenshot();
		assertEquals( 720, screenshot.getWidth() );
		assertEquals( 1280, screenshot.getHeight() );
		WallpaperHost.close( engine );
	}
}
