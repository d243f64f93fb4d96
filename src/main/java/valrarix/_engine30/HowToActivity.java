package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * Sends the user to the system screen that sets a live wallpaper.
 */
public final class HowToActivity
{
	/**
	 * Opens the preview of the wallpaper service packageName + serviceClass (".WallpaperService")
	 * where the Android version has it, else the live wallpaper chooser with toastText telling
	 * which wallpaper to pick.
	 */
	public static void setWallpaperForVersion( Activity activity, String packageName, String serviceClass, String toastText )
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			Intent intent = new Intent( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER );
			intent.putExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.createRelative( packageName, serviceClass ) );
			activity.startActivity( intent );
		}
		else
		{
			Toast.makeText( activity, toastText, Toast.LENGTH_LONG ).show();
			activity.startActivity( new Intent( WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER ) );
		}
	}
}
