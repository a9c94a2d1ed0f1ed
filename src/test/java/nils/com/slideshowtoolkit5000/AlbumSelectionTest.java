/*
 * Drives picture selection end to end under Robolectric. The launcher opens the album list, the
 * album list opens a grid of one album's pictures, and each finished screen's result is handed
 * back to its opener by hand, as the system would do. The pictures are real PNG files registered
 * with a stubbed media store. The first test checks the counts shown on screen, the file list the
 * renderer's playlist ends up with, the saved preferences, and how a picture that disappears from
 * the store is dropped. The second test covers the grid's error dialog for an album that does not
 * exist.
 */
package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nils.slideshow.photoflightslideshow.SlideShowActivity;
import nils.stubs.MediaStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectionTest
{
	/**
	 * Holds the PNG files written for each test; JUnit deletes the folder once the test ends.
	 */
	@Rule public TemporaryFolder m_Tmp = new TemporaryFolder();

	/**
	 * The launcher; RendererFiles reads its renderer, so this must be set before that helper is
	 * called.
	 */
	private ActivityController<SlideShowActivity> m_Main;

	/**
	 * Writes a real 40×30 solid-colour PNG so that decoding succeeds, then registers it in the
	 * stubbed media store under the given album bucket; MediaStoreStub.install must run first.
	 */
	private File Picture(String name, String bucket) throws Exception
	{
		File f = new File(m_Tmp.getRoot(), name);
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
		MediaStoreStub.addImage(f, bucket);
		return f;
	}

	/**
	 * Searches the view tree depth-first for the first TextView whose text equals the string
	 * exactly, and returns null when nothing matches.
	 */
	private static View FindByText(View v, String text)
	{
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = FindByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Clicks a view that starts an activity for result and brings that activity up as the system would. */
	private static <T extends Activity> ActivityController<T> Open(ActivityController<?> from, View button, Class<T> cls)
	{
		button.performClick();
		// peek leaves the request queued, so Done can later take it with getNext and deliver the
		// result against it.
		ShadowActivity.IntentForResult started = shadowOf(from.get()).peekNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// Pausing the opener stands for the new screen covering it; Done resumes it.
		from.pause();
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Clicks Done and hands the result that finish() carried back to the opener. */
	private static void Done(ActivityController<?> screen, int doneId, ActivityController<?> opener)
	{
		screen.get().findViewById(doneId).performClick();
		// Done must have called finish(), or there is no result to hand back.
		assertTrue(screen.get().isFinishing());
		ShadowActivity child = shadowOf(screen.get());
		// The result code and intent are read before the screen is destroyed.
		int resultCode = child.getResultCode();
		Intent result = child.getResultIntent();
		screen.pause().stop().destroy();
		// Takes the request that Open left queued.
		ShadowActivity.IntentForResult request = shadowOf(opener.get()).getNextStartedActivityForResult();
		shadowOf(opener.get()).receiveResult(request.intent, resultCode, result);
		opener.resume();
		// Runs whatever the opener posted to the main looper while it handled the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row with no recycled view, so the row reflects the adapter's current data
	 * rather than what was laid out earlier.
	 */
	private static View Row(android.widget.AdapterView<?> list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	private static String Text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the bare names of the files in the renderer's current playlist, in playlist order,
	 * read through reflection.
	 */
	private List<String> RendererFiles()
	{
		PicturePlaylist playlist = ReflectionHelpers.getField(m_Main.get().m_OpenGLView.m_Renderer, "m_PlayList");
		List<String> names = new ArrayList<String>();
		for (FlatFileList.FileEntry e : playlist.m_FileList.m_TheList) names.add(new File(e.m_FileName).getName());
		return names;
	}

	@Test
	public void choosePicturesFromTheAlbumsAndShowThem() throws Exception
	{
		MediaStoreStub.install();
		Picture("z1.png", "Zoo");
		Picture("z2.png", "Zoo");
		File b1 = Picture("b1.png", "Bob's Beach");
		Picture("b2.png", "Bob's Beach");
		Picture("b3.png", "Bob's Beach");
		// With shuffle off the playlist has a fixed order, so the file list can be compared
		// exactly.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("shufflePref", false).commit();

		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		// The renderer callbacks are called by hand with an 800×480 surface, so the renderer knows
		// the screen size before its playlist is replaced.
		m_Main.get().m_OpenGLView.m_Renderer.onSurfaceCreated(null, null);
		m_Main.get().m_OpenGLView.m_Renderer.onSurfaceChanged(null, 800, 480);
		m_Main.get().m_OpenGLView.m_Renderer.RenderScene(0.25); // a load request to the old playlist stays pending
		View pictures = FindByText(m_Main.get().getWindow().getDecorView(), "Pictures");

		ActivityController<AlbumSelectionActivity> albums = Open(m_Main, pictures, AlbumSelectionActivity.class);
		ListView list = albums.get().getListView();
		// Bob's Beach comes first even though the Zoo pictures were added first, and nothing is
		// selected yet.
		assertEquals("Bob's Beach", Text(Row(list, 0), R.id.itemName));
		assertEquals("Selected: 0/3", Text(Row(list, 0), R.id.numSelected));
		ImageView thumb = (ImageView) Row(list, 0).findViewById(R.id.albumthumb);
		assertEquals(96, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth()); // from the media store, not badpic
		assertEquals("Selected: 0/2", Text(Row(list, 1), R.id.numSelected));
		// Plus selects every picture of the album and minus clears them all: 0/2, then 2/2, then
		// 0/2.
		Row(list, 1).findViewById(R.id.itemPlusButton).performClick();
		assertEquals("Selected: 2/2", Text(Row(list, 1), R.id.numSelected));
		Row(list, 1).findViewById(R.id.itemMinusButton).performClick();
		assertEquals("Selected: 0/2", Text(Row(list, 1), R.id.numSelected));

		// Select on Bob's Beach opens its grid of three cells, with b2 in the middle.
		ActivityController<IndividualImageSelectionActivity> grid = Open(albums, Row(list, 0).findViewById(R.id.itemSelectButton), IndividualImageSelectionActivity.class);
		GridView gv = (GridView) grid.get().findViewById(R.id.PhoneImageGrid);
		assertEquals(3, gv.getAdapter().getCount());
		IndividualImageSelectionActivity.ViewHolder[] cells = new IndividualImageSelectionActivity.ViewHolder[3];
		for (int i = 0; i < 3; i++) cells[i] = (IndividualImageSelectionActivity.ViewHolder) Row(gv, i).getTag();
		assertEquals("b2.png", cells[1].filename.getText().toString());
		// Trace: the checkbox selects b1, two taps on b2's image select it and clear it again, and
		// a tap on b3's image selects it, so 2 of 3 are selected.
		cells[0].checkbox.performClick();
		cells[1].imageview.performClick();
		cells[1].imageview.performClick();
		cells[2].imageview.performClick();
		assertTrue(cells[0].checkbox.isChecked() && cells[2].checkbox.isChecked());
		assertFalse(cells[1].checkbox.isChecked());
		Done(grid, R.id.imageselectBackButton, albums);

		// The list is read again because it has resumed with the grid's result.
		list = albums.get().getListView();
		assertEquals("Selected: 2/3", Text(Row(list, 0), R.id.numSelected));
		// Zoo is fully selected this time, so the playlist holds 2 + 2 = 4 files, in the order b1,
		// b3, z1, z2.
		Row(list, 1).findViewById(R.id.itemPlusButton).performClick();
		Done(albums, R.id.albumBackButton, m_Main);
		assertEquals(Arrays.asList("b1.png", "b3.png", "z1.png", "z2.png"), RendererFiles());
		// the new playlist knows the screen and gets its own load request: b1 flies in
		BaseRenderer r = m_Main.get().m_OpenGLView.m_Renderer;
		assertEquals(800, ((PicturePlaylist) ReflectionHelpers.getField(r, "m_PlayList")).m_ScreenWidth);
		// Gives the pending load up to 400 frames, 5 ms apart, to set the current file.
		for (int f = 0; f < 400 && ReflectionHelpers.getField(r, "m_CurrentShowingFile") == null; f++)
		{
			Thread.sleep(5);
			r.RenderScene(0.25);
		}
		assertEquals("b1.png", new File((String) ReflectionHelpers.getField(r, "m_CurrentShowingFile")).getName());
		// The selection was also saved under the PictureList key: 2 pictures from Bob's Beach plus
		// 2 from Zoo.
		CategorizedPlayList saved = new CategorizedPlayList();
		saved.LoadFromPreferences("PictureList", PreferenceManager.getDefaultSharedPreferences(m_Main.get()));
		assertEquals(4, saved.FindCategory("Bob's Beach").GetNumSelectedImages() + saved.FindCategory("Zoo").GetNumSelectedImages());

		// b1 leaves the device: the next visit drops it and keeps the other flags
		MediaStoreStub.delete(b1);
		// Reopening the album list reads the store again: Bob's Beach now holds b2 and b3, and b3
		// is still selected, so it shows 1/2.
		albums = Open(m_Main, pictures, AlbumSelectionActivity.class);
		list = albums.get().getListView();
		assertEquals("Selected: 1/2", Text(Row(list, 0), R.id.numSelected));
		assertEquals("Selected: 2/2", Text(Row(list, 1), R.id.numSelected));
		Done(albums, R.id.albumBackButton, m_Main);
		// The playlist handed back lists only the three files still on the device.
		assertEquals(Arrays.asList("b3.png", "z1.png", "z2.png"), RendererFiles());
		m_Main.pause().stop().destroy();
	}

	@Test
	public void unknownAlbumShowsErrorAndCloses()
	{
		MediaStoreStub.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IndividualImageSelectionActivity.class);
		// The extra is a list holding one album name that the stubbed store has never seen.
		intent.putStringArrayListExtra("albumName", new ArrayList<String>(Arrays.asList("Nowhere")));
		IndividualImageSelectionActivity activity = Robolectric.buildActivity(IndividualImageSelectionActivity.class, intent).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Albumname passed that does not exist!", shadowOf(dialog).getMessage().toString());
		// OK on the error dialog closes the screen; idling runs whatever the click posted to the
		// main looper.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
