package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * A live wallpaper whose engines each draw with a renderer on a GL thread of their own, while
 * they are visible.
 */
public abstract class BaseWallpaperService<R extends BaseRenderer> extends android.service.wallpaper.WallpaperService
{
	/**
	 * Called once for each engine.
	 */
	protected abstract R createRenderer();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The renderers take their context from here.
		AppContext.setContext( this );
	}

	public class BaseWallpaperEngine extends Engine
	{
		protected R renderer = null;
		private GLThread glThread = null;

		@Override
		public void onCreate( SurfaceHolder surfaceHolder )
		{
			super.onCreate( surfaceHolder );
			renderer = createRenderer();
			glThread = new GLThread( renderer );
			glThread.start();
		}

		/**
		 * Stops the GL thread, which calls the renderer's onDestroy on its way out.
		 */
		@Override
		public void onDestroy()
		{
			glThread.requestExitAndWait();
			super.onDestroy();
		}

		@Override
		public void onVisibilityChanged( boolean visible )
		{
			super.onVisibilityChanged( visible );
			renderer.setPreview( isPreview() );
			if( visible )
			{
				renderer.onResume();
			}
			else
			{
				renderer.onPause();
			}
			glThread.setVisible( visible );
		}

		@Override
		public void onOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset )
		{
			renderer.onOffsetsChanged( xOffset, yOffset );
		}

		@Override
		public void onTouchEvent( MotionEvent event )
		{
			renderer.onTouch( event.getX(), event.getY(), event.getActionMasked() );
		}

		@Override
		public void onSurfaceCreated( SurfaceHolder holder )
		{
			super.onSurfaceCreated( holder );
			glThread.onSurfaceCreated( holder );
		}

		@Override
		public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height )
		{
			super.onSurfaceChanged( holder, format, width, height );
			glThread.onSurfaceChanged( width, height );
		}

		@Override
		public void onSurfaceDestroyed( SurfaceHolder holder )
		{
			glThread.onSurfaceDestroyed();
			super.onSurfaceDestroyed( holder );
		}
	}

	/**
	 * Owns an EGL context and renders frames into the engine's surface while the engine is
	 * visible and has a surface, at most getRenderFrequencyMax() a second. The fields below are
	 * guarded by the thread object's lock.
	 */
	private static final class GLThread extends Thread
	{
		private final BaseRenderer renderer;
		private final EGLUtil.EGL14SurfaceHolder surface = new EGLUtil.EGL14SurfaceHolder();
		private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
		private boolean running = true;
		private boolean visible = false;
		private boolean hasSurface = false;
		private boolean sizeChanged = false;

		GLThread( BaseRenderer renderer )
		{
			super( "GLThread" );
			this.renderer = renderer;
		}

		synchronized void setVisible( boolean newVisible )
		{
			visible = newVisible;
			notifyAll();
		}

		synchronized void onSurfaceCreated( SurfaceHolder holder )
		{
			surface.setSurface( holder );
			hasSurface = true;
			notifyAll();
		}

		synchronized void onSurfaceChanged( int width, int height )
		{
			surface.onSurfaceResized( width, height );
			sizeChanged = true;
			notifyAll();
		}

		/**
		 * The system may free the surface once this returns, so it waits until the GL thread has
		 * let go of it.
		 */
		synchronized void onSurfaceDestroyed()
		{
			hasSurface = false;
			notifyAll();
			try
			{
				while( isAlive() && surface.getEGLSurface() != EGL14.EGL_NO_SURFACE )
				{
					wait();
				}
			}
			catch( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}

		void requestExitAndWait()
		{
			synchronized( this )
			{
				running = false;
				notifyAll();
			}
			try
			{
				join();
			}
			catch( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run()
		{
			display = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
			int[] version = new int[2];
			EGL14.eglInitialize( display, version, 0, version, 1 );
			EGLConfig config = renderer.getConfigChooser().chooseEGL14Config( display );
			EGLContext context = EGL14.eglCreateContext( display, config, EGL14.EGL_NO_CONTEXT,
					new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0 );
			boolean newContext = true;
			try
			{
				int[] size = new int[2];
				while( waitUntilDrawable( size ) )
				{
					long frameStart = System.nanoTime();
					EGLSurface eglSurface = surface.getEGLSurface();
					if( eglSurface == EGL14.EGL_NO_SURFACE )
					{
						eglSurface = EGL14.eglCreateWindowSurface( display, config, surface.getSurface(), new int[] { EGL14.EGL_NONE }, 0 );
						surface.onEGLSurfaceCreated( eglSurface );
					}
					EGL14.eglMakeCurrent( display, eglSurface, eglSurface, context );
					if( newContext )
					{
						renderer.onContextChangedInternal();
						newContext = false;
					}
					if( size[0] > 0 )
					{
						renderer.onSurfaceChanged( size[0], size[1] );
					}
					renderer.onDrawFrame();
					EGL14.eglSwapBuffers( display, eglSurface );

					long frameNanos = (long)(1e9 / renderer.getRenderFrequencyMax());
					long sleepNanos = frameStart + frameNanos - System.nanoTime();
					if( sleepNanos > 0 )
					{
						Thread.sleep( sleepNanos / 1000000, (int)(sleepNanos % 1000000) );
					}
				}
				renderer.onDestroy();
			}
			catch( InterruptedException e )
			{
				// Stop drawing
			}
			finally
			{
				synchronized( this )
				{
					releaseSurface();
				}
				EGL14.eglMakeCurrent( display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
				EGL14.eglDestroyContext( display, context );
			}
		}

		/**
		 * Waits until the engine is visible with a surface, or told to stop, and lets go of a
		 * destroyed surface meanwhile. Puts a new surface size in size, or 0 when it has not
		 * changed. Returns false to stop.
		 */
		private synchronized boolean waitUntilDrawable( int[] size ) throws InterruptedException
		{
			while( running && !(visible && hasSurface) )
			{
				if( !hasSurface )
				{
					releaseSurface();
				}
				wait();
			}
			size[0] = sizeChanged ? surface.getWidth() : 0;
			size[1] = surface.getHeight();
			sizeChanged = false;
			return running;
		}

		private void releaseSurface()
		{
			if( surface.getEGLSurface() != EGL14.EGL_NO_SURFACE )
			{
				EGL14.eglMakeCurrent( display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
				EGL14.eglDestroySurface( display, surface.getEGLSurface() );
				surface.onEGLSurfaceDestroyed();
				notifyAll();
			}
		}
	}
}
