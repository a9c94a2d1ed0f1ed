package nils.livewallpaperbase;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engine runs an OpenGL ES 2.0 renderer on the engine's surface, using a
 * GLSurfaceView (and its GL thread) that is never attached to a window.
 */
public abstract class GLWallpaperService extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new GLEngine();
	}

	public class GLEngine extends Engine
	{
		protected WallpaperGLSurfaceView m_GLView;
		protected GLSurfaceView.Renderer m_Renderer;

		@Override
		public void onCreate( SurfaceHolder surfaceHolder )
		{
			super.onCreate( surfaceHolder );

			m_GLView = new WallpaperGLSurfaceView( GLWallpaperService.this );
			m_GLView.setEGLContextClientVersion( 2 );
			m_Renderer = CreateRenderer();
			m_GLView.setRenderer( m_Renderer );
			m_GLView.setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
		}

		protected GLSurfaceView.Renderer CreateRenderer()
		{
			// implement this in a derived class!
			return null;
		}

		@Override
		public void onVisibilityChanged( boolean visible )
		{
			super.onVisibilityChanged( visible );

			if (visible)
				m_GLView.onResume();
			else
				m_GLView.onPause();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			m_GLView.onDestroy();
		}

		/**
		 * Draws into the engine's SurfaceHolder; the holder's callbacks reach it because its
		 * constructor registers itself on getHolder().
		 */
		protected class WallpaperGLSurfaceView extends GLSurfaceView
		{
			public WallpaperGLSurfaceView( Context context )
			{
				super( context );
			}

			@Override
			public SurfaceHolder getHolder()
			{
				return getSurfaceHolder();
			}

			public void onDestroy()
			{
				// stops the GL thread, the view was never attached to a window
				super.onDetachedFromWindow();
			}
		}
	}
}
