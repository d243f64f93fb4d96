/*
 * Checks the settings screen against the wallpaper's preferences file and the running renderer.
 * One test reads the defaults the screen writes and one value written back. The other changes
 * gravity, bean colour and background while a wallpaper runs, then looks for the effects in the
 * renderer's fields, a reloaded texture and a new bean's texture.
 */
package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;

import valrarix._engine30.Engines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class SettingsTest
{
	@Test
	public void screenShowsThePreferencesStoredInTheWallpapersFile()
	{
		WallpaperSettings settings = Robolectric.buildActivity( WallpaperSettings.class ).setup().get();
		// Mode 0 is Context.MODE_PRIVATE; the screen must use this named file, not the default
		// preferences.
		SharedPreferences prefs = settings.getSharedPreferences( "WallpaperPrefs", 0 );

		ListPreference gravity = (ListPreference)settings.findPreference( "pref_gravity" );
		// Only opening the screen has written these defaults into the file.
		assertEquals( String.valueOf( WallpaperSettings.DEFAULT_GRAVITY ), prefs.getString( "pref_gravity", null ) );
		assertEquals( settings.getString( R.string.pref_jbcolor_default ), prefs.getString( "pref_jbcolor", null ) );
		assertEquals( "bg0", prefs.getString( "pref_background", null ) );

		gravity.setValue( "20" );
		// setValue on a ListPreference stores the value at once.
		assertEquals( "20", prefs.getString( "pref_gravity", null ) );
	}

	@Test
	public void changesReachTheRunningRenderer() throws Exception
	{
		Engine engine = WallpaperHost.show( 1080, 1920 );
		IsolatedRenderer renderer = IsolatedRenderer.getInstance();
		Frames.advance( renderer, 0.6f );
		WallpaperSettings settings = Robolectric.buildActivity( WallpaperSettings.class ).setup().get();

		// The texture's GL id is kept so that a reload can be told apart by a new id.
		int physicsTexture = Engines.renderManager( renderer ).texManager.getTextureInfo( "physics" ).glID;
		( (ListPreference)settings.findPreference( "pref_gravity" ) ).setValue( "20" );
		// The stored string "20" must reach the renderer as 100.
		assertEquals( 100.0f, renderer.pref_gravity, 0.0f );
		// the next frame loads the assets anew
		Frames.advance( renderer, 0.1f );
		assertNotEquals( physicsTexture, Engines.renderManager( renderer ).texManager.getTextureInfo( "physics" ).glID );

		( (ListPreference)settings.findPreference( "pref_jbcolor" ) ).setValue( "jb_green" );
		( (ListPreference)settings.findPreference( "pref_background" ) ).setValue( "" );
		// An empty background choice leaves the renderer on bg0.
		assertEquals( "bg0", renderer.pref_background );

		// A tap at the screen's centre spawns a bean that must take the colour just chosen.
		engine.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0 ) );
		Frames.advance( renderer, 0.1f );
		// get() throws if no jellybean entity exists yet, failing the test.
		EntityPhysics bean = Frames.entities( renderer ).stream().filter( e -> e instanceof EntityJellybean ).findFirst().get();
		assertEquals( "jb_green", bean.texName );
		WallpaperHost.close( engine );
	}
}
