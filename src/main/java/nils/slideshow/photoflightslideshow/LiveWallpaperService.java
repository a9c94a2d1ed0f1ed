package nils.slideshow.photoflightslideshow;

import nils.livewallpaperbase.GLWallpaperService;

// SCAFFOLD: compile-only; replaced by the live wallpaper work (issue 7)
public class LiveWallpaperService extends GLWallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new Engine();
	}
}
