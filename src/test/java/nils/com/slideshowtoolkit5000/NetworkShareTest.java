/*
 * Exercises network-share pictures against a real SMB server on loopback. One test adds a share
 * from the album list after testing its login, then browses its folders and thumbnails and picks
 * one picture. It then watches the slideshow load that picture, and finally refreshes and removes
 * the share. Other tests cover a wrong password and the server search, whose outcome depends on
 * the connection type and which scans the loopback range. Background threads do the network work,
 * so the helpers poll the main looper until a condition holds. Each screen is opened with Open and
 * later closed with Return, which consumes the request Open left queued.
 */
package nils.com.slideshowtoolkit5000;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import nils.slideshow.photoflightslideshow.SlideShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Needs the test Samba server of src/test/samba/samba.sh: share 127.0.0.1/photos, slideuser / slidepass. */
@RunWith(RobolectricTestRunner.class)
public class NetworkShareTest
{
	private ActivityController<SlideShowActivity> m_Main;
	/**
	 * Shared by OpenAddShare and AddShare: the share screen's result goes back to this album list.
	 */
	private ActivityController<AlbumSelectionActivity> m_Albums;

	/**
	 * Searches depth-first and returns the first TextView whose text matches exactly, or null.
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

	/**
	 * Clicks a view by its visible label; a label that is not found ends in a NullPointerException
	 * on the null view.
	 */
	private static void Click(Activity a, String text)
	{
		FindByText(a.getWindow().getDecorView(), text).performClick();
	}

	/** Lets the background threads finish their work, running what they post to the UI thread. */
	private static void WaitFor(BooleanSupplier done) throws InterruptedException
	{
		// At most 400 rounds of 50 ms, about 20 seconds, before the test fails.
		for (int i = 0; i < 400; i++)
		{
			// Idling first runs what the threads posted, and only then is the condition checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("background work did not finish");
	}

	/**
	 * Clicks a button of the newest dialog and runs whatever the click posts.
	 */
	private static void Press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the newest dialog is checked, and its message must equal the text exactly.
	 */
	private static void WaitForDialog(String message) throws InterruptedException
	{
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.contentEquals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * peek leaves the request queued for Return to take; pausing the opener stands for the new
	 * screen covering it.
	 */
	private static <T extends Activity> ActivityController<T> Open(ActivityController<?> from, View button, Class<T> cls)
	{
		button.performClick();
		ShadowActivity.IntentForResult started = shadowOf(from.get()).peekNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		from.pause();
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Hands the result of a finished screen back to its opener, as the system does. */
	private static void Return(ActivityController<?> screen, ActivityController<?> opener)
	{
		assertTrue(screen.get().isFinishing());
		int resultCode = shadowOf(screen.get()).getResultCode();
		Intent result = shadowOf(screen.get()).getResultIntent();
		screen.pause().stop().destroy();
		// Takes the request Open left queued and delivers the finished screen's code and intent
		// against it.
		ShadowActivity.IntentForResult request = shadowOf(opener.get()).getNextStartedActivityForResult();
		shadowOf(opener.get()).receiveResult(request.intent, resultCode, result);
		opener.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh row with no recycled view, from the adapter's current data.
	 */
	private static View Row(AdapterView<?> list, int position)
	{
		return list.getAdapter().getView(position, null, list);
	}

	private static String Text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the raw resource a drawable's bitmap was decoded from, as the shadow records it; this
	 * tells placeholder icons apart from real thumbnails.
	 */
	private static int ResId(ImageView v)
	{
		return shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/** Launcher → Pictures → Add network share, with the login filled in. */
	private ActivityController<NewNetworkShareActivity> OpenAddShare(String pwd)
	{
		m_Main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		m_Albums = Open(m_Main, FindByText(m_Main.get().getWindow().getDecorView(), "Pictures"), AlbumSelectionActivity.class);
		ListView list = m_Albums.get().getListView();
		// The add-share entry is the last row of the album list.
		ActivityController<NewNetworkShareActivity> add = Open(m_Albums, FindByText(Row(list, list.getAdapter().getCount() - 1), "Add network share"), NewNetworkShareActivity.class);
		((EditText) add.get().findViewById(R.id.new_ip_address)).setText(" 127.0.0.1/photos ");
		((EditText) add.get().findViewById(R.id.new_username)).setText("slideuser");
		((EditText) add.get().findViewById(R.id.new_password)).setText(pwd);
		// The spaces typed around the address do not reach the saved share name, as the later name
		// checks show.
		return add;
	}

	/** OK on the share screen, back in the album list once the scan is over. */
	private ListView AddShare(ActivityController<NewNetworkShareActivity> add) throws InterruptedException
	{
		Click(add.get(), "OK");
		Return(add, m_Albums);
		// m_ScanThread returns to null once the new share's scan has finished.
		WaitFor(() -> m_Albums.get().m_ScanThread == null);
		return m_Albums.get().getListView();
	}

	/**
	 * Reads the grid's laid-out children rather than fresh adapter views, so it sees the
	 * thumbnails the loader has filled in.
	 */
	private static IndividualImageSelectionActivity.ViewHolder Cell(GridView gv, int i)
	{
		return (IndividualImageSelectionActivity.ViewHolder) gv.getChildAt(i).getTag();
	}

	/**
	 * Waits until no laid-out cell still shows the loading placeholder and every adapter item has
	 * a child view.
	 */
	private static GridView WaitForThumbnails(ActivityController<IndividualImageSelectionActivity> grid) throws InterruptedException
	{
		GridView gv = (GridView) grid.get().findViewById(R.id.PhoneImageGrid);
		WaitFor(() -> {
			for (int i = 0; i < gv.getChildCount(); i++)
				if (ResId(Cell(gv, i).imageview) == R.raw.loading) return false;
			return gv.getChildCount() == gv.getAdapter().getCount();
		});
		return gv;
	}

	@Test
	public void addBrowseAndShowShare() throws Exception
	{
		// Invalid image data now fails to decode, so a corrupt file gets the load-error icon
		// instead of a fake bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ActivityController<NewNetworkShareActivity> add = OpenAddShare("slidepass");
		Click(add.get(), "Test connection");
		// Test connection reports success in a dialog before the share is added.
		WaitForDialog("Connection OK");
		ListView list = AddShare(add);
		// The scan also walks subfolders: the first subcategory holds the picture from sub/.
		CategorizedPlayList.Category sub0 = ((SlideShowBaseApplication) m_Main.get().getApplication()).m_PlayList.m_TheList.get(0).m_SubCategories.get(0);
		assertEquals("smb://127.0.0.1/photos/sub/blue.png", sub0.m_Files.get(0).m_FileName);
		assertEquals("Network Share", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		View row = Row(list, 0);
		assertEquals("127.0.0.1/photos/", Text(row, R.id.itemName));
		// A total of 4 fits the three files in the root plus blue.png in sub/.
		assertEquals("Selected: 0/4", Text(row, R.id.numSelected));
		// A share row shows the network icon instead of a thumbnail.
		assertEquals(R.raw.network_icon, ResId((ImageView) row.findViewById(R.id.albumthumb)));

		ActivityController<IndividualImageSelectionActivity> grid = Open(m_Albums, row.findViewById(R.id.itemSelectButton), IndividualImageSelectionActivity.class);
		GridView gv = WaitForThumbnails(grid);
		assertEquals(4, gv.getAdapter().getCount());
		// The folder comes first, named "sub/" with a folder icon, and the three files follow it.
		assertEquals("sub/", Cell(gv, 0).filename.getText().toString());
		assertEquals(R.raw.folderimage, ResId(Cell(gv, 0).imageview));
		for (int i = 1; i < 4; i++)
		{
			IndividualImageSelectionActivity.ViewHolder cell = Cell(gv, i);
			Bitmap thumb = ((BitmapDrawable) cell.imageview.getDrawable()).getBitmap();
			String name = cell.filename.getText().toString();
			// broken.jpg cannot be decoded and shows the load-error icon; the other cells hold
			// thumbnails 96 pixels wide.
			if (name.equals("broken.jpg")) assertEquals(R.raw.load_error, shadowOf(thumb).getCreatedFromResId());
			else assertEquals(96, thumb.getWidth());
			// Only red.png is picked, which later gives 1/4.
			if (name.equals("red.png")) cell.checkbox.performClick();
		}

		// Tapping a folder cell's image opens another grid for that folder.
		ActivityController<IndividualImageSelectionActivity> sub = Open(grid, Cell(gv, 0).imageview, IndividualImageSelectionActivity.class);
		gv = WaitForThumbnails(sub);
		assertEquals("blue.png", Cell(gv, 0).filename.getText().toString());
		assertEquals(96, ((BitmapDrawable) Cell(gv, 0).imageview.getDrawable()).getBitmap().getWidth());
		// Done closes each grid, and each Return hands its result one level up.
		Click(sub.get(), "Done");
		Return(sub, grid);
		Click(grid.get(), "Done");
		Return(grid, m_Albums);
		assertEquals("Selected: 1/4", Text(Row(m_Albums.get().getListView(), 0), R.id.numSelected));

		// the slideshow loads the enabled share picture over SMB and flies it in
		m_Main.get().m_OpenGLView.m_Renderer.onSurfaceCreated(null, null);
		// The surface is set up before returning to the launcher, so the new playlist knows the
		// screen size.
		m_Main.get().m_OpenGLView.m_Renderer.onSurfaceChanged(null, 800, 480);
		Click(m_Albums.get(), "Done");
		Return(m_Albums, m_Main);
		BaseRenderer renderer = m_Main.get().m_OpenGLView.m_Renderer;
		// The field is read through reflection on the renderer's concrete class.
		Field showing = renderer.getClass().getDeclaredField("m_CurrentShowingFile");
		showing.setAccessible(true);
		// Up to 400 frames, 20 ms apart, each giving the SMB load a chance to finish.
		for (int i = 0; i < 400 && showing.get(renderer) == null; i++)
		{
			renderer.onDrawFrame(null);
			Thread.sleep(20);
		}
		// The pattern allows one or more slashes before red.png, since the share path and the file
		// name are joined there.
		assertTrue(String.valueOf(showing.get(renderer)).matches("smb://127\\.0\\.0\\.1/photos/+red\\.png"));

		// the password is kept encrypted and survives a restart
		String stored = PreferenceManager.getDefaultSharedPreferences(m_Main.get()).getString("PictureList_0_pwd", null);
		// The value under the first category's password key exists and differs from what was
		// typed; loading turns it back into the typed text.
		assertNotNull(stored);
		assertNotEquals("slidepass", stored);
		CategorizedPlayList saved = new CategorizedPlayList();
		saved.LoadFromPreferences("PictureList", PreferenceManager.getDefaultSharedPreferences(m_Main.get()));
		assertEquals("slidepass", saved.FindCategory("127.0.0.1/photos/").m_NetworkShareInfo.GetPassword());

		// Options: Refresh rescans and keeps the flag, Remove drops the share
		m_Albums = Open(m_Main, FindByText(m_Main.get().getWindow().getDecorView(), "Pictures"), AlbumSelectionActivity.class);
		// Kept so the file list can be compared before and after Refresh.
		CategorizedPlayList.Category share = ((SlideShowBaseApplication) m_Main.get().getApplication()).m_PlayList.m_TheList.get(0);
		Object oldFiles = share.m_Files;
		Row(m_Albums.get().getListView(), 0).findViewById(R.id.itemOptionsButton).performClick();
		// Positive in the options dialog starts the rescan on a background thread.
		Press(AlertDialog.BUTTON_POSITIVE);
		WaitFor(() -> m_Albums.get().m_ScanThread == null);
		assertNotSame(oldFiles, share.m_Files);
		// The rescan gave the share a new file list object, yet red.png stays selected, so it
		// still shows 1/4.
		assertEquals("Selected: 1/4", Text(Row(m_Albums.get().getListView(), 0), R.id.numSelected));
		Row(m_Albums.get().getListView(), 0).findViewById(R.id.itemOptionsButton).performClick();
		// Neutral removes the share, leaving only the add-share row, so the count minus that row
		// is 0.
		Press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, m_Albums.get().getListView().getAdapter().getCount() - 1);
		m_Albums.pause();
		m_Main.pause().stop().destroy();
	}

	@Test
	public void wrongPasswordIsALoginError() throws Exception
	{
		ActivityController<NewNetworkShareActivity> add = OpenAddShare("wrong");
		Click(add.get(), "Test connection");
		// The test button reports the failed login, and adding the share anyway ends its scan with
		// a login error dialog.
		WaitForDialog("Connection failed: Login error");
		AddShare(add);
		WaitForDialog("Login error");
	}

	@Test
	public void searchOffersLoopbackServersOnlyOnWifi() throws Exception
	{
		assertNotNull("the test JVM needs -Djdk.net.hosts.file=src/test/samba/hosts: no DNS for the 127.0.0.x names",
				System.getProperty("jdk.net.hosts.file"));
		ActivityController<NewNetworkShareActivity> add = OpenAddShare("");
		ConnectivityManager cm = (ConnectivityManager) add.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the search stops with a not-connected dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		Click(add.get(), "Search");
		WaitForDialog("Network not connected");
		// A mobile connection is refused; only Wi-Fi is searched.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Click(add.get(), "Search");
		WaitForDialog("This application is meant for WIFI networks.");

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
		// The DHCP address sets the range to scan: the search later lists 254 names, one for each
		// host address 1 to 254 of that /24.
		shadowOf((WifiManager) add.get().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		Click(add.get(), "Search");
		for (int i = 0; i < 20000 && add.get().m_NumScanned == 0; i++) Thread.sleep(1); // under way; its results wait on the UI thread
		add.pause().resume(); // a brief screen-off stops the search, which then starts again
		WaitFor(() -> "Choose server:".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Every scan thread is joined before the final idle, so all of their posted results reach
		// the dialog.
		for (Thread t : add.get().m_ScanThreads) t.join();
		shadowOf(Looper.getMainLooper()).idle();
		List<CharSequence> found = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		// 254 distinct entries and 254 in all: restarting the search after resume added no
		// duplicates.
		assertEquals(254, new HashSet<CharSequence>(found).size()); // every loopback address, each once
		assertEquals(254, found.size());
		// The device's own loopback address is listed under its host name, localhost.
		int localhost = found.indexOf("localhost");
		assertTrue(localhost >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(localhost);
		// Picking an entry writes it into the address field.
		assertEquals("localhost", ((EditText) add.get().findViewById(R.id.new_ip_address)).getText().toString());
	}
}
