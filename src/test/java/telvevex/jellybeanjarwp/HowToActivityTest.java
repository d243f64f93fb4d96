/*
 * Checks that launching the how-to activity opens the system's live-wallpaper picker, preset to
 * this app's wallpaper service, and that the activity then closes itself.
 */
package telvevex.jellybeanjarwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class HowToActivityTest
{
	@Test
	public void launcherOpensTheSystemScreenForThisWallpaperAndFinishes()
	{
		// setup() takes the activity through create, start and resume, so anything it launches on
		// opening has already been recorded.
		HowToActivity activity = Robolectric.buildActivity( HowToActivity.class ).setup().get();

		Intent started = shadowOf( activity ).getNextStartedActivity();
		assertEquals( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction() );
		// The extra must name this package's WallpaperService, or the picker would not preselect
		// this wallpaper.
		assertEquals( new ComponentName( "telvevex.jellybeanjarwp", "telvevex.jellybeanjarwp.WallpaperService" ),
				started.getParcelableExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT ) );
		assertTrue( activity.isFinishing() );
	}
}
