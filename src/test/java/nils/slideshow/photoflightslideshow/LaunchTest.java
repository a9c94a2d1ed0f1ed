/*
 * Launches the main slideshow activity under Robolectric and drives it as a user would: taps on
 * the GL view, clicks on menu items found by their text, and frames rendered by calling the
 * renderer directly. Pictures writes PNG or junk files to a temporary folder, registers them with
 * MediaStoreStub and rebuilds the application's play list; Pref writes default shared preferences.
 * Tests call both before building the activity so its setup sees them. Frame polls with short
 * sleeps until a requested picture is loaded before rendering. Close tears down any activity a
 * test left open.
 */
package nils.slideshow.photoflightslideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3f;

import nils.com.slideshowtoolkit5000.R;
import nils.com.slideshowtoolkit5000.SlideShowBaseApplication;
import nils.engine5000.Texture;
import nils.stubs.MediaStoreStub;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/**
	 * The rule creates a fresh folder per test and deletes it afterwards.
	 */
	@Rule public TemporaryFolder m_Tmp = new TemporaryFolder();

	private ActivityController<SlideShowActivity> m_Main;

	@After
	public void Close()
	{
		// m_Main is still null when a test fails before building the activity.
		if (m_Main != null) m_Main.pause().stop().destroy();
	}

	/** Registers pictures (name ending in "!" = a file that is no image) in the media store, all enabled. */
	private void Pictures(String... names) throws Exception
	{
		MediaStoreStub.install();
		for (int i = 0; i < names.length; i++)
		{
			// The trailing "!" is dropped from the file name, so "broken.png!" is written as
			// broken.png.
			File f = new File(m_Tmp.getRoot(), names[i].replace("!", ""));
			try (FileOutputStream out = new FileOutputStream(f))
			{
				if (names[i].endsWith("!"))
					out.write("no picture".getBytes());
				else
				{
					Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
					// Or-ing 0xff000000 keeps every picture opaque, while the product changes with
					// the index so each picture gets its own colour.
					bmp.eraseColor(0xff000000 | (0x2a4f91 * (i + 1)));
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			MediaStoreStub.addImage(f, "Camera");
		}
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		// Rebuilt after all files are registered, so the play list includes every one of them.
		app.m_PlayList.CreateFromSystem(app, true);
	}

	private static void Pref(String key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	private View GLView()
	{
		// Read by reflection; this throws if the activity has no field of that name.
		return ReflectionHelpers.getField(m_Main.get(), "m_OpenGLView");
	}

	/** The renderer of the activity's GL view, with its surface created as the GL thread would. */
	private SlideShowRenderer Surface()
	{
		// Surface callbacks are made by hand at 640 × 480 because no GL thread runs.
		SlideShowRenderer r = ReflectionHelpers.getField(GLView(), "m_Renderer");
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 640, 480);
		return r;
	}

	/** One frame of dt seconds, once the picture loader has delivered what the renderer waits for. */
	private static void Frame(SlideShowRenderer r, double dt) throws InterruptedException
	{
		// Waits at most 2000 × 5 ms = 10 s, and only while a load is pending; after the timeout it
		// renders anyway.
		for (int w = 0; w < 2000 && r.m_bLoadRequested && !r.m_PlayList.isImageLoaded(); w++)
			Thread.sleep(5);
		r.RenderScene(dt);
	}

	private void Tap()
	{
		// Sends only an ACTION_DOWN at (100, 100) with time 0.
		GLView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	private static View FindByText(View v, String text)
	{
		// Depth-first search returning the first view in child order whose text contains, not
		// equals, the given text.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = FindByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	private void Click(String text)
	{
		// Throws NullPointerException if no view shows the text.
		FindByText(m_Main.get().getWindow().getDecorView(), text).performClick();
	}

	@Test
	public void menuHidesAfterFourSecondsTapTogglesBackHidesWhatsNewOncePerVersion()
	{
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		SlideShowActivity a = m_Main.get();
		Dialog whatsNew = ShadowDialog.getLatestDialog();
		assertTrue(whatsNew.isShowing());
		assertNotNull(FindByText(whatsNew.getWindow().getDecorView(), "What's New"));
		assertNotNull(a.m_adView);
		// Index 1 of the last permission request must be external-storage write access.
		assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(a).getLastRequestedPermission().requestedPermissions[1]);
		View menu = a.findViewById(R.id.visUIlayout);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The menu hides after 4 s: still visible at 3900 ms and gone at 4000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertEquals(View.VISIBLE, menu.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, menu.getVisibility());

		// Two taps show and then hide the menu again; a third shows it, and Back then closes the
		// menu instead of finishing the activity.
		Tap();
		Tap();
		assertEquals(View.GONE, menu.getVisibility());
		Tap();
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, menu.getVisibility());
		assertFalse(a.isFinishing());

		m_Main.pause().stop().destroy();
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		// A second launch shows no new dialog, because the latest dialog is still the first one.
		assertSame(whatsNew, ShadowDialog.getLatestDialog());
	}

	@Test
	public void buyProReportAndAboutFromTheMenu()
	{
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		ShadowActivity main = shadowOf(m_Main.get());
		// Cleared so that each getNextStartedActivity below returns the intent started by its own
		// click.
		main.clearNextStartedActivities();
		Tap();

		Click("Buy Pro");
		Intent store = main.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:nils.slideshow.photoflightslideshow", store.getDataString());

		// the report mails the log dump, with what the app logged so far
		String logged = "before the report " + System.nanoTime();
		Log.i("LaunchTest", logged);
		Click("Report");
		ShadowLooper.idleMainLooper();
		Intent mail = main.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("DEBUG report Slideshow", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(new String[] { "reports@mailbox.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("message/rfc822", mail.getType());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// Passing body as the message prints the full mail text if the check fails.
		assertTrue(body, body.contains("I/LaunchTest: " + logged + "\n"));
		assertTrue(body, body.contains("Version name: 1.0\n"));
		assertTrue(body, body.contains("Phone model: " + Build.MODEL + "\n"));

		Click("About");
		ShadowActivity.IntentForResult about = main.getNextStartedActivityForResult();
		assertEquals(AboutActivity.class.getName(), about.intent.getComponent().getClassName());
		// Robolectric does not start the activity itself, so it is built from the captured intent.
		View screen = Robolectric.buildActivity(AboutActivity.class, about.intent).setup().get().getWindow().getDecorView();
		assertNotNull(FindByText(screen, "Slideshow"));
		assertNotNull(FindByText(screen, "Version 1.0"));
		URLSpan[] links = ((TextView) FindByText(screen, "support@")).getUrls();
		assertEquals("mailto:support@photoflight.example", links[0].getURL());
	}

	@Test
	public void fliesEnabledPicturesInPlaylistOrderWithBuyProInSlotFive() throws Exception
	{
		// Shuffle off keeps pictures in play-list order.
		Pref("shufflePref", false);
		Pictures("p0.png", "p1.png", "p2.png", "p3.png", "p4.png", "p5.png");
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		SlideShowRenderer r = Surface();

		List<String> spawned = new ArrayList<String>();
		List<Texture> textures = new ArrayList<Texture>();
		int shown = 0;
		Intent store = null;
		PictureListEntry last = null;
		SlideShowRenderer.DisplayState state = r.m_DisplayState;
		// Up to 400 frames of 0.25 s, 100 s of show time, stopping once eight pictures have
		// spawned.
		for (int f = 0; f < 400 && spawned.size() < 8; f++)
		{
			Frame(r, 0.25);
			if (r.m_PictureList.isEmpty()) continue;
			PictureListEntry newest = r.m_PictureList.get(r.m_PictureList.size() - 1);
			// A new last entry, compared by identity, marks a spawn; its file name and texture are
			// recorded.
			if (newest != last)
			{
				last = newest;
				spawned.add(new File(r.m_CurrentShowingFile).getName());
				textures.add(newest.m_PictureTexture);
			}
			// Counts each change into eShowingPicture; at that moment the newest picture rests at
			// z = -1.
			if (r.m_DisplayState == SlideShowRenderer.DisplayState.eShowingPicture && state != r.m_DisplayState)
			{
				shown++;
				Vector3f at = new Vector3f();
				newest.m_Model.GetPosition(at);
				assertEquals(-1.0f, at.z, 0.001f);
				// Tapping while the buy-pro card shows opens the store search for this package.
				if (r.isBuyProShowing())
				{
					Tap();
					store = shadowOf(m_Main.get()).getNextStartedActivity();
				}
			}
			state = r.m_DisplayState;
			// No more than two pictures are in flight at any time.
			assertTrue(r.m_PictureList.size() <= 2);
		}
		// The buy-pro card comes after the fourth picture and the eighth spawn wraps back to p0;
		// only seven spawns reach eShowingPicture before the loop stops.
		assertEquals("[p0.png, p1.png, p2.png, p3.png, buypro, p4.png, p5.png, p0.png]", spawned.toString());
		assertEquals(7, shown);
		// Textures of pictures that have flown past are back to handle 0, while the newest still
		// holds one.
		for (int i = 0; i < 6; i++)
			assertEquals(0, textures.get(i).m_OpenGLhandle);
		assertNotEquals(0, textures.get(7).m_OpenGLhandle);
		assertEquals("market://search?q=pname:nils.slideshow.photoflightslideshow", store.getDataString());

		// the next picture to load survives pause/resume and the new surface that follows it
		int next = r.m_PlayList.getCurrentFileId();
		assertNotEquals(0, next);
		m_Main.pause().resume();
		r = Surface();
		for (int f = 0; f < 40 && r.m_CurrentShowingFile == null; f++)
			Frame(r, 0.25);
		// Here the ids follow the pN names, so id n maps to pn.png.
		assertEquals("p" + next + ".png", new File(r.m_CurrentShowingFile).getName());
	}

	@Test
	public void showsNoPicturesImageWhenNothingIsEnabled() throws Exception
	{
		// No pictures are registered, so the renderer shows its own 256 × 128 image, with an empty
		// file name.
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		SlideShowRenderer r = Surface();
		for (int i = 0; i < 30; i++)
			Frame(r, 0.25);
		assertEquals(SlideShowRenderer.DisplayState.eShowingPicture, r.m_DisplayState);
		assertEquals("", r.m_CurrentShowingFile);
		Texture t = r.m_PictureList.get(r.m_PictureList.size() - 1).m_PictureTexture;
		assertEquals(256, t.m_Width);
		assertEquals(128, t.m_Height);
	}

	@Test
	public void largeSquarePolaroidLoadsAtScreenSize() throws Exception
	{
		Pref("polaroidPref", true);
		MediaStoreStub.install();
		File f = new File(m_Tmp.getRoot(), "square.png");
		Bitmap bmp = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff2a4f91);
		try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
		MediaStoreStub.addImage(f, "Camera");
		SlideShowBaseApplication app = (SlideShowBaseApplication) RuntimeEnvironment.getApplication();
		app.m_PlayList.CreateFromSystem(app, true);
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		SlideShowRenderer r = Surface();
		// Without this call the maximum texture size would be 0, the value the host's GL reports.
		r.m_PlayList.SetupScreenDependentProperties(640, 480, 2048); // what a GPU reports; the host's GL gives 0
		for (int i = 0; i < 8 && r.m_CurrentShowingFile == null; i++)
			Frame(r, 0.25);
		assertEquals(f.getPath(), r.m_CurrentShowingFile);
		Texture t = r.m_PictureList.get(0).m_PictureTexture;
		// The 2000-pixel square loads at 500 × 500, a quarter of its size per side.
		assertEquals(500, t.m_Width);
		assertEquals(500, t.m_Height);
	}

	@Test
	public void unreadablePictureToastsUnlessLoadErrorsAreIgnored() throws Exception
	{
		Pref("shufflePref", false);
		// like a device's decoder: no bitmap from bytes that are no image
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Listed first, so the loader meets the broken file before good.png.
		Pictures("broken.png!", "good.png");
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		SlideShowRenderer r = Surface();
		for (int i = 0; i < 4; i++)
			Frame(r, 0.25);
		ShadowLooper.idleMainLooper();
		assertEquals("good.png", new File(r.m_CurrentShowingFile).getName());
		// The toast names the full path of the failed file.
		assertEquals("Unable to load image '" + new File(m_Tmp.getRoot(), "broken.png") + "'", ShadowToast.getTextOfLatestToast());

		Pref("ignoreLoadErrors", true);
		ShadowToast.reset();
		// A new surface on the same renderer, now with ignoreLoadErrors set; the broken file must
		// pass without a load-error toast.
		r = Surface();
		for (int i = 0; i < 4; i++)
			Frame(r, 0.25);
		ShadowLooper.idleMainLooper();
		assertEquals("good.png", new File(r.m_CurrentShowingFile).getName());
		// valueOf turns a null latest toast, meaning none at all, into "null", which also passes.
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unable to load image"));
	}
}
