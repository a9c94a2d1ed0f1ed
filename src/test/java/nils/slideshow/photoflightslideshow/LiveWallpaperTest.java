/*
 * Runs the live wallpaper service's engine with no activity. Its renderer must fly the enabled
 * pictures in order, show no toast and build no recording HUD. It must also respect the frame-rate
 * limit, pause the GL view while hidden, and let go of its play list on destroy. Three coloured
 * PNGs are written, registered under "Holiday", synced into the application's play list, enabled
 * and saved before the service is set up. PauseRecordingGLView records only the most recent
 * onPause or onResume in a static flag, which the visibility checks read.
 */
package nils.slideshow.photoflightslideshow;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import nils.com.slideshowtoolkit5000.SlideShowBaseApplication;
import nils.stubs.MediaStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveWallpaperTest.PauseRecordingGLView.class)
public class LiveWallpaperTest
{
	/** Robolectric's GLSurfaceView ignores onPause/onResume; this one remembers the last call. */
	@Implements(GLSurfaceView.class)
	public static class PauseRecordingGLView extends ShadowGLSurfaceView
	{
		/**
		 * Static, so the test can read it without the shadow instance.
		 */
		static boolean s_bPaused;

		@Implementation
		protected void onPause()
		{
			s_bPaused = true;
		}

		@Implementation
		protected void onResume()
		{
			s_bPaused = false;
		}
	}

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void wallpaperFliesTheSelectedPicturesWithoutAnActivity() throws Exception
	{
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		MediaStoreStub.install();
		List<String> pictures = new ArrayList<String>();
		for (int colour : new int[] { Color.RED, Color.GREEN, Color.BLUE })
		{
			// Files are named 0.png, 1.png and 2.png from the list's size, matching the order of
			// the colours.
			File file = m_Folder.newFile(pictures.size() + ".png");
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colour);
			try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
			MediaStoreStub.addImage(file, "Holiday");
			pictures.add(file.getAbsolutePath());
		}
		// Synchronised, enabled and saved before the service starts, so the wallpaper's renderer
		// finds the category enabled.
		app.m_PlayList.SynchroniseLocalFiles(app);
		app.m_PlayList.FindCategory("Holiday").SetAllEnabled(true);
		app.SavePlaylist();
		// Shuffle off fixes the order; the interval and camera speed are set to 1.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("shufflePref", false)
				.putInt("spwanIntervalPref", 1).putInt("cameraSpeedPref", 1).commit();

		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		// onCreate is called by hand with the engine's own surface holder.
		engine.onCreate(engine.getSurfaceHolder());
		SlideShowRenderer renderer = ReflectionHelpers.getField(engine, "m_Renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		// A null field means the wallpaper's renderer built no recording HUD.
		assertNull(ReflectionHelpers.getField(renderer, "m_RecordingHUDRenderer"));

		// no activity: the three pictures fly in in order, no toast and no recording HUD
		List<String> shown = new ArrayList<String>();
		long start = System.currentTimeMillis();
		int frames = 0;
		// Capped at 30 s of wall-clock time, in case the pictures never arrive.
		while (shown.size() < 3 && System.currentTimeMillis() - start < 30000)
		{
			renderer.onDrawFrame(null);
			frames++;
			String current = renderer.m_CurrentShowingFile;
			// Each file is recorded once, in the order it is first seen.
			if (current != null && !shown.contains(current))
				shown.add(current);
		}
		assertEquals(pictures, shown);
		assertEquals(0, ShadowToast.shownToastCount());
		// limitFrameRate (default on) keeps frames at least ~33 ms apart
		assertTrue(System.currentTimeMillis() - start >= frames * 30L);

		engine.onVisibilityChanged(false);
		assertTrue(PauseRecordingGLView.s_bPaused);
		engine.onVisibilityChanged(true);
		assertFalse(PauseRecordingGLView.s_bPaused);

		engine.onDestroy();
		// Destroying the engine clears the renderer's play list.
		assertNull(renderer.m_PlayList);
	}
}
