package valrarix._engine30;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

/**
 * The settings screen of a wallpaper.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity
{
	/**
	 * The preferences that the wallpaper reads.
	 */
	protected abstract SharedPreferences getGlobalPrefs();
}
