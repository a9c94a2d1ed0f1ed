// Stands in for the phone's launcher: starts the manifest's launcher activity under Robolectric with
// the media store stand-in filled from a folder of pictures (all enabled), runs the slideshow
// renderer for some seconds of frames and prints what the main screen shows and the pictures spawned.
// Run by start.sh: java ... nils.stubs.StartSlideshow <picture folder> [seconds]
package nils.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nils.com.slideshowtoolkit5000.BaseRenderer;
import nils.com.slideshowtoolkit5000.PicturePlaylist;
import nils.com.slideshowtoolkit5000.SlideShowBaseApplication;
import nils.com.slideshowtoolkit5000.SlideshowBaseActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StartSlideshow
{
	private static final double FRAME = 1.0 / 30.0;

	public static void main(String[] args)
	{
		if (args.length < 1 || !new File(args[0]).isDirectory())
		{
			System.err.println("usage: StartSlideshow <picture folder> [seconds]");
			System.exit(2);
		}
		System.setProperty("slideshow.pictures", args[0]);
		System.setProperty("slideshow.seconds", args.length > 1 ? args[1] : "60");
		Result result = JUnitCore.runClasses(StartSlideshow.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void Buttons(View v, List<String> texts)
	{
		if (v.getVisibility() == View.GONE) return;
		if (v instanceof Button) texts.add(((Button) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Buttons(((ViewGroup) v).getChildAt(i), texts);
	}

	private static String Name(String file)
	{
		if (file.length() == 0) return "(no pictures image)";
		if (file.equals("buypro") || file.equals("visualisator")) return file + " (ad picture)";
		return new File(file).getName();
	}

	@Test
	public void show() throws Exception
	{
		File[] files = new File(System.getProperty("slideshow.pictures")).listFiles(File::isFile);
		Arrays.sort(files);
		// like a device's decoder: no bitmap from a file that is no image
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MediaStoreStub.install();
		for (File f : files)
			MediaStoreStub.addImage(f, f.getParentFile().getName());
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		app.m_PlayList.CreateFromSystem(app, true);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(app, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
		SlideshowBaseActivity activity = (SlideshowBaseActivity) controller.get();
		System.out.println("Launcher activity: " + launcher.activityInfo.name + " (" + activity.GetAppName() + ")");
		System.out.println("Pictures enabled: " + files.length + " from " + System.getProperty("slideshow.pictures")
				+ (PreferenceManager.getDefaultSharedPreferences(app).getBoolean("shufflePref", true) ? ", shuffled" : ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());

		View menu = ReflectionHelpers.getField(activity, "m_MenuView");
		View glView = ReflectionHelpers.getField(activity, "m_OpenGLView");
		System.out.println("Main screen: full-screen slideshow (GL view); menu " + (menu.getVisibility() == View.VISIBLE ? "showing" : "hidden, a tap shows it"));
		// A real tap sends ACTION_DOWN and then ACTION_UP; only the down event is dispatched here,
		// at (10, 10) with zero times.
		if (menu.getVisibility() != View.VISIBLE)
			glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		List<String> buttons = new ArrayList<String>();
		Buttons(menu, buttons);
		System.out.println("Menu buttons: " + String.join(" | ", buttons));
		System.out.println("Ad banner: " + (activity.m_adView != null && activity.m_adView.getParent() != null ? "present" : "none"));

		if (ShadowToast.shownToastCount() > 0)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		BaseRenderer renderer = ReflectionHelpers.getField(glView, "m_Renderer");
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// GLSurfaceView would call these on its own render thread with a live GL context; here the
		// test thread calls them with null GL and config arguments.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, screen.widthPixels, screen.heightPixels);
		System.out.println("Surface: " + screen.widthPixels + "x" + screen.heightPixels + "; spawned pictures, in order:");

		int frames = (int) (Double.parseDouble(System.getProperty("slideshow.seconds")) / FRAME);
		int toasts = ShadowToast.shownToastCount();
		Object newest = null;
		for (int f = 0; f < frames; f++)
		{
			PicturePlaylist playList = ReflectionHelpers.getField(renderer, "m_PlayList");
			// Before each frame this waits up to 2000 × 5 ms = 10 s for a requested picture load,
			// so a slow load delays the frame instead of the frame running without the picture.
			for (int w = 0; w < 2000 && (Boolean) ReflectionHelpers.getField(renderer, "m_bLoadRequested") && !playList.isImageLoaded(); w++)
				Thread.sleep(5);
			// Each frame advances a fixed 1/30 s and idles the main looper for 33 ms, instead of
			// using the measured time between frames.
			ReflectionHelpers.callInstanceMethod(renderer, "RenderScene", ClassParameter.from(double.class, FRAME));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));

			List<?> pictures = ReflectionHelpers.getField(renderer, "m_PictureList");
			if (!pictures.isEmpty() && pictures.get(pictures.size() - 1) != newest)
			{
				newest = pictures.get(pictures.size() - 1);
				System.out.printf("  %6.1f s  %s%n", f * FRAME, Name((String) ReflectionHelpers.getField(renderer, "m_CurrentShowingFile")));
			}
			if (ShadowToast.shownToastCount() != toasts)
			{
				toasts = ShadowToast.shownToastCount();
				System.out.printf("  %6.1f s  toast: %s%n", f * FRAME, ShadowToast.getTextOfLatestToast());
			}
		}
		System.out.println("Menu after " + System.getProperty("slideshow.seconds") + " s: " + (menu.getVisibility() == View.VISIBLE ? "showing" : "hidden"));
		controller.pause().stop().destroy();
	}
}
