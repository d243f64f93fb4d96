package host;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the wallpaper system's attach of an engine, which would tell the engine whether it
 * is a preview: isPreview() answers the flag that the run or test sets.
 */
@Implements( WallpaperService.Engine.class )
public class ShadowWallpaperEngine
{
	public static boolean preview = false;

	@Implementation
	protected boolean isPreview()
	{
		return preview;
	}

	@Resetter
	public static void reset()
	{
		preview = false;
	}
}
