/*
 * Checks engine rules under Robolectric that need no running renderer: field-of-view conversion,
 * touch normalisation, random ranges, in-place matrix products, EGL config choice and null results
 * for assets that fail to load.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class EngineRulesTest
{
	/**
	 * Tangent of half the angle; fields of view scale through it, as tan(v/2) = tan(h/2) /
	 * (width/height).
	 */
	private static double tanHalf( float degrees )
	{
		return Math.tan( Math.toRadians( degrees ) * 0.5 );
	}

	@Test
	public void circularFovSpansTheShorterSide()
	{
		// portrait: the width is shorter and keeps the circular field of view
		assertEquals( 45.0f, Camera.fovCircularToHorizontal( 45.0f, 0.5f ), 1e-4f );
		// With aspect 0.5, tan(22.5°) ≈ 0.414 doubles to ≈ 0.828, a vertical field of about 79.3°.
		assertEquals( tanHalf( 45.0f ) / 0.5, tanHalf( Camera.fovCircularToVertical( 45.0f, 0.5f ) ), 1e-5 );
		// landscape: the height is shorter
		assertEquals( 45.0f, Camera.fovCircularToVertical( 45.0f, 2.0f ), 1e-4f );
		assertEquals( tanHalf( 45.0f ) * 2.0, tanHalf( Camera.fovCircularToHorizontal( 45.0f, 2.0f ) ), 1e-5 );
	}

	@Test
	public void touchesNormalizeFromTheTopLeftCorner()
	{
		// The centre, 540 of 1080, gives 0.
		assertEquals( -1.0f, Utility.normalizeTouchX( 0, 1080 ), 0.0f );
		assertEquals( 1.0f, Utility.normalizeTouchX( 1080, 1080 ), 0.0f );
		assertEquals( 1.0f, Utility.normalizeTouchY( 0, 1920 ), 0.0f );
		assertEquals( -1.0f, Utility.normalizeTouchY( 1920, 1920 ), 0.0f );
	}

	@Test
	public void randomRangesAndRingArcStayInBounds()
	{
		// Every point generated must lie on the unit circle in the XZ plane.
		GlobalRand.DomainRingArc ring = new GlobalRand.DomainRingArc( new Vector3( 0, 0, 0 ), new Vector3( 0, -1, 0 ), 1.0f, 1.0f, 0.0f, 360.0f );
		Vector3 v = new Vector3();
		for( int i = 0; i < 200; i++ )
		{
			// The upper bound of intRange is excluded.
			assertTrue( GlobalRand.intRange( 0, 3 ) < 3 );
			ring.generate( v );
			assertEquals( 0.0f, v.y, 1e-6f );
			assertEquals( 1.0f, v.x * v.x + v.z * v.z, 1e-5f );
		}
	}

	@Test
	public void matrixProductMayOverwriteAnOperand()
	{
		// as the bean's debug markers do: m = rotation * translation
		Matrix4 m = new Matrix4().translate( new Vector3( 1, 0, 0 ) );
		Matrix4 rotation = new Matrix4().createRotation( 90.0f, 0, 0, 1 );
		// The output matrix is also the right-hand operand. The origin is moved to (1, 0, 0) and
		// then turned 90° about z, which gives (0, 1, 0).
		Matrix4.matrixMultiply( m, rotation, m );
		Vector3 moved = m.vectorMultiply( new Vector3(), new Vector3( 0, 0, 0 ) );
		assertEquals( 0.0f, moved.x, 1e-6f );
		assertEquals( 1.0f, moved.y, 1e-6f );
	}

	@Test
	public void configChooserLooksPastDeeperConfigsForItsExactColours()
	{
		// the device lists RGBA8888 before RGB565
		EGLDisplay display = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
		// The chosen config must be the RGB565 one, even though RGBA8888 is listed first.
		EGLConfig config = new GL20ConfigChooser( false ).chooseEGL14Config( display );
		int[] green = new int[1];
		EGL14.eglGetConfigAttrib( display, config, EGL14.EGL_GREEN_SIZE, green, 0 );
		// Six green bits is the 565 layout.
		assertEquals( 6, green[0] );
	}

	@Test
	public void missingAssetsLoadAsNothing()
	{
		// The managers read assets through this context, so it must be set first.
		AppContext.setContext( RuntimeEnvironment.getApplication() );
		assertNull( new MeshManager().createMeshFromFile( "no_such_mesh" ) );
		assertNull( new ShaderManager().createProgram( "none", "no_such_vs", "simple_ps" ) );
		assertNull( new TextureManager().loadTextureFromPath( "no_such_texture", false, true ) );
		// a shader source is text, not mesh data
		assertNull( new MeshManager().createMeshFromFile( "simple_ps" ) );
	}
}
