/*
 * Abstract base for a GL renderer. Subclasses must implement onDrawFrame and may override the
 * empty hooks for sensors, touch, offsets, battery and ambient mode. Hosting code drives it
 * through the final methods: onSurfaceChanged stores the surface size and sets the viewport, and
 * onContextChangedInternal lets rm react to a new context before the viewport is reset and the
 * subclass hook runs. The stored width and height feed the viewport calls, the aspect and
 * orientation helpers and getScreenshot. onDestroy unloads the mesh, texture and shader managers
 * held by rm.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Renders to a GL surface and serves up information about the state of the system and the environment.
 * 
 * Its method names directly tie to event names, like onSurfaceChanged, onOffsetsChanged, etc.       
 */
@SuppressWarnings("WeakerAccess")
public abstract class BaseRenderer implements BatteryCheckTask.BatteryCheckListener
{
	/**
	 * Field initializers run here, so context comes from AppContext and rm is built with this
	 * renderer before any subclass constructor body runs.
	 */
	public BaseRenderer() { }
	
	@SuppressWarnings("unused")
	@Deprecated
	public BaseRenderer(Context context) 
	{
		// The passed context is ignored; context is still taken from AppContext by the field
		// initializer.
		this();
	}

	public void onDestroy() {
		// Overrides that do not call super leave these three managers loaded.
		rm.meshManager.unload();
		rm.texManager.unload();
		rm.shaderManager.unload();
	}
	public void onPause() {}
	public void onResume() {}
	/**
	 * isPreview starts as true until the host sets it.
	 */
	public void setPreview(boolean isPreview) { this.isPreview = isPreview; }
	public void setWearApp(boolean value) { isWearApp = value; }
	public void setRoundDisplay(boolean value) {
		isRoundDisplay = value;
	}
    public void setLowBitAmbientMode(boolean value) {
        usesLowBitAmbientMode = value;
    }

	public void onContextChanged() {}
	public abstract void onDrawFrame();

	public void onAccelerometerChanged(Vector3 sensorAccelGravity, Vector3 sensorAccelImpulse) { }
	public void onShakeEvent() { }

	public void onOffsetsChanged(float xOffset, float yOffset) { }
	public void onOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) { }
	public void onSimulatedOffsetsChanged(float xOffset, float yOffset) { }
	public void onSimulatedOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) { }
	public void onOrientationChanged(float angle) { }
	public void onCompassChanged(float azimuth, float pitch, float roll) { }

	public void onTouch(float x, float y, int touchType) { }
	public void onMultiTouch(float x, float y, int action, int pointerId) { }

	@Override
	public void onBatteryChanged(float batteryPct, boolean isPlugged) { }
 
	public void onAmbientModeChanged(boolean ambientState){}
	public void onWallpaperSet() { }
	
	// ---- Final methods ----
		
	public final GL20ConfigChooser getConfigChooser() { return createConfigChooser(); }

	/**
	 * rm handles the new context first, then the viewport is set from the last stored size, so the
	 * subclass hook runs with both already in place.
	 */
	public final void onContextChangedInternal() 
	{
		rm.onContextChanged();
		GL20.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
		
		onContextChanged();
	}
	
	public final void onSurfaceChanged( int width, int height)
	{
		// The hook fires only on a real size change; since both fields start at 0, a first call
		// with 0 x 0 does nothing.
		if(width != surfaceWidth || height != surfaceHeight)
		{
			Utility.logD("BaseRenderer.onSurfaceChanged( " + width + ", " + height + " )");
			surfaceWidth = width;
			surfaceHeight = height;
			GL20.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
			
			onSizeChanged();
		}
	}
	
	/**
	 * Overridable upper bound; subclasses return their own value.
	 */
	public float getRenderFrequencyMax() { return 1080.0f; }

	// ---- Accessors------
		public final int surfaceWidth() { return surfaceWidth; }
		public final int surfaceHeight() { return surfaceHeight; }
	/**
	 * Before the first onSurfaceChanged the height is 0, so this gives NaN (0/0) or Infinity.
	 */
	protected final float surfaceAspectRatio() { return ((float)surfaceWidth / (float)surfaceHeight); }
	
	/**
	 * A square surface counts as portrait.
	 */
	protected final boolean isLandscape() { return surfaceWidth() > surfaceHeight(); }
	protected final boolean isPortrait() { return !isLandscape(); }

	public boolean isPreview() { return isPreview; }
	public boolean isWearApp() { return isWearApp; }
	public boolean isRoundDisplay() { return isRoundDisplay; }
	public boolean usesLowBitAmbientMode(){ return usesLowBitAmbientMode; }
	
	// ---- Protected helpers ----
	
	protected GL20ConfigChooser createConfigChooser() { return new GL20ConfigChooser(); }
	protected void onSizeChanged() { }

	// ---- Public helpers ----
		public Bitmap getScreenshot() { return Utility.glScreenshot(0, 0, surfaceWidth(), surfaceHeight()); }
	
	// ---- Data Members ----
	
	private int surfaceWidth;
	private int surfaceHeight;
	
	private boolean isPreview = true;
	private boolean isWearApp = false;
	private boolean isRoundDisplay = false;
    private boolean usesLowBitAmbientMode = false;
	
	protected final Context context = AppContext.getContext();
	protected final RenderManager rm = new RenderManager(this);

	
}
