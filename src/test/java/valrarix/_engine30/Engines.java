package valrarix._engine30;

/**
 * Lets the wallpaper's tests see what a renderer's render manager holds.
 */
public final class Engines
{
	public static RenderManager renderManager( BaseRenderer renderer )
	{
		return renderer.rm;
	}
}
