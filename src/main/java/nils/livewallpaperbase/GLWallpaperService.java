package nils.livewallpaperbase;

import android.service.wallpaper.WallpaperService;

// SCAFFOLD: compile-only; replaced by the live wallpaper work (issue 7)
public abstract class GLWallpaperService extends WallpaperService
{
}
