/*
 * Runs a live wallpaper whose engine feeds the accelerometer into a shared renderer. While the
 * wallpaper is visible, each reading is split by a time-based low-pass filter into a smoothed
 * gravity vector and the leftover impulse. Both vectors go to the renderer on every reading. The
 * listener is dropped when the wallpaper is hidden. A preview shows a toast with the shake hint.
 */
package telvevex.jellybeanjarwp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.Toast;

import valrarix._engine30.BaseWallpaperService;
import valrarix._engine30.Vector3;

public final class WallpaperService extends BaseWallpaperService<IsolatedRenderer>
{
	@Override
	protected IsolatedRenderer createRenderer()
	{
		// Stores the new renderer as the shared instance before handing it back through the same
		// accessor.
		IsolatedRenderer.setInstance(new IsolatedRenderer(this));
		return IsolatedRenderer.getInstance();
	}

	@Override public Engine onCreateEngine()
	{
		return new WallpaperEngine();
	}

	private final class WallpaperEngine extends BaseWallpaperEngine implements SensorEventListener
	{
		/**
		 * Filter time constant in seconds, about 83 ms.
		 */
		private final double sensorTimeSmooth = (1.0 / 12.0);
		/**
		 * Zero marks that no reading has arrived yet.
		 */
		private long sensorAccelPrevNS;
		private final Vector3 sensorAccelGravity;
		private final Vector3 sensorAccelImpulse;

		private WallpaperEngine()
		{
			this.sensorAccelPrevNS = 0;
			this.sensorAccelGravity = new Vector3();
			this.sensorAccelImpulse = new Vector3();
		}

		@Override public void onCreate(final SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);

			if (this.isPreview())
			{
				final Context context = WallpaperService.this.getApplicationContext();
				final String toastText = context.getResources().getString(R.string.howto_shake);
				final Toast msg = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
				// Centres the toast, halves its horizontal offset and pushes it 200 pixels down.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();
			}

			this.setTouchEventsEnabled(true);
		}

		@Override public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			// The sensor is registered only while visible and unregistered when hidden.
			if (visible)
			{
				final SensorManager sensorManager = (SensorManager)WallpaperService.this.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
			}
			else
			{
				final SensorManager sensorManager = (SensorManager)WallpaperService.this.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.unregisterListener(this);
			}
		}

		@Override public void onAccuracyChanged(final Sensor sensor, int newAccuracy)
		{
			// ignore
		}

		@Override public void onSensorChanged(final SensorEvent event)
		{
			if (Sensor.TYPE_ACCELEROMETER == event.sensor.getType())
			{
				// The first reading seeds gravity with the raw values, so the filter does not
				// start from a zero vector; the time delta below then becomes 0.
				if (0 == this.sensorAccelPrevNS)
				{
					this.sensorAccelPrevNS = event.timestamp;
					this.sensorAccelGravity.set(event.values[0], event.values[1], event.values[2]);
				}

				final long timeDeltaNS = event.timestamp - this.sensorAccelPrevNS;
				final double timeDeltaS = 1e-9 * timeDeltaNS;
				this.sensorAccelPrevNS = event.timestamp;

				// Low-pass filter: gravity is the smoothed signal, impulse is the remainder
				final float accelFilter = (float)(sensorTimeSmooth / (sensorTimeSmooth + timeDeltaS));

				// With a delta of 1/12 s the weight is 0.5, so old and new count equally. A zero
				// delta gives weight 1 and keeps gravity unchanged. Longer gaps favour the new
				// reading.
				sensorAccelGravity.x = sensorAccelGravity.x * accelFilter + (1.0f - accelFilter) * event.values[0];
				sensorAccelGravity.y = sensorAccelGravity.y * accelFilter + (1.0f - accelFilter) * event.values[1];
				sensorAccelGravity.z = sensorAccelGravity.z * accelFilter + (1.0f - accelFilter) * event.values[2];

				// The impulse is what the smoothed gravity does not explain, so it is zero on the
				// first reading.
				sensorAccelImpulse.x = event.values[0] - sensorAccelGravity.x;
				sensorAccelImpulse.y = event.values[1] - sensorAccelGravity.y;
				sensorAccelImpulse.z = event.values[2] - sensorAccelGravity.z;

				renderer.onGravityChanged(sensorAccelGravity);
				renderer.onAccelerationImpulseChanged(sensorAccelImpulse);
			}
		}

	}
}
