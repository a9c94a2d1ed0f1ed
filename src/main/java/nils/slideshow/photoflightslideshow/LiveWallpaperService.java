package nils.slideshow.photoflightslideshow;

import android.opengl.GLSurfaceView;

import nils.livewallpaperbase.GLWallpaperService;

public class LiveWallpaperService extends GLWallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new SlideShowEngine();
	}

	class SlideShowEngine extends GLEngine
	{
		@Override
		protected GLSurfaceView.Renderer CreateRenderer()
		{
			return new SlideShowRenderer( LiveWallpaperService.this, null, LiveWallpaperService.this );
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			((SlideShowRenderer) m_Renderer).CloseAllNonOpenglAssets();
		}
	}
}
