/*
 * Opens the settings screen from the main activity's menu, reads every preference row as the list
 * adapter binds it, changes some values and checks that the main activity applies them when it
 * resumes. OpenSettings clicks the first view showing "Settings" and captures the started intent
 * with its request code 2. It then pauses the main activity and builds SettingsActivity from that
 * intent. Rows and Shown turn the list into key-to-text pairs: a checkbox gives "true" or "false",
 * and other rows give the seek-bar value or the summary.
 */
package nils.slideshow.photoflightslideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Id of the text view where a seek-bar row shows its current value.
	 */
	private static final int VALUE = nils.com.slideshowtoolkit5000.R.id.seekBarPrefValue;

	/** Opens the settings from the menu's Settings button. */
	private static ActivityController<SettingsActivity> OpenSettings(ActivityController<SlideShowActivity> main)
	{
		ArrayList<View> buttons = new ArrayList<View>();
		main.get().getWindow().getDecorView().findViewsWithText(buttons, "Settings", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		// Paused by hand, as the platform would when another activity starts.
		main.pause();
		return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup();
	}

	/** Row view per preference key, as the list binds it. */
	private static Map<String, View> Rows(SettingsActivity settings)
	{
		Map<String, View> rows = new HashMap<String, View>();
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Category headers are skipped; each row view is created fresh with a null convertView.
		for (int i = 0; i < adapter.getCount(); i++)
			if (!(adapter.getItem(i) instanceof PreferenceCategory))
				rows.put(((Preference) adapter.getItem(i)).getKey(), adapter.getView(i, null, list));
		return rows;
	}

	private static String Shown(View row)
	{
		// Checked in order: checkbox, then seek-bar value, then summary; a row with none of these
		// throws NullPointerException.
		View check = row.findViewById(android.R.id.checkbox);
		if (check != null)
			return Boolean.toString(((Checkable) check).isChecked());
		TextView value = (TextView) row.findViewById(VALUE);
		return (value != null ? value : (TextView) row.findViewById(android.R.id.summary)).getText().toString();
	}

	private static void Click(SettingsActivity settings, String key)
	{
		ListView list = settings.getListView();
		// Clicks every row whose preference key matches, with a null view and the position as both
		// position and id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
	}

	@Test
	public void settingsAreShownSavedAndUsedOnReturn()
	{
		ActivityController<SlideShowActivity> main = Robolectric.buildActivity(SlideShowActivity.class).setup();
		// Kept so the test can prove that returning from settings builds a new GL view.
		Object oldView = ReflectionHelpers.getField(main.get(), "m_OpenGLView");
		assertNotNull(ReflectionHelpers.getField(main.get(), "m_MusicManager"));

		ActivityController<SettingsActivity> settings = OpenSettings(main);
		Map<String, View> rows = Rows(settings.get());
		Map<String, String> shown = new HashMap<String, String>();
		for (Map.Entry<String, View> e : rows.entrySet())
			shown.put(e.getKey(), Shown(e.getValue()));
		Map<String, String> expected = new HashMap<String, String>();
		// Expected defaults as the screen shows them before any change.
		expected.put("spwanIntervalPref", "2");
		expected.put("cameraSpeedPref", "6");
		for (String key : new String[] { "shufflePref", "playMusic", "shuffleMusic", "limitFrameRate" })
			expected.put(key, "true");
		for (String key : new String[] { "polaroidPref", "ignoreLoadErrors", "lowresPref" })
			expected.put(key, "false");
		expected.put("pictureBitDephtPref", "32 bit (best quality)");
		expected.put("renderBitDephtPref", "32 bit (best quality)");
		expected.put("movieRecordingLocation", "External storage (SD card)");
		assertEquals(expected, shown);

		// The far left of the bar is the 1 second minimum, never 0.
		View displayTime = rows.get("spwanIntervalPref");
		ViewGroup barContainer = (ViewGroup) displayTime.findViewById(nils.com.slideshowtoolkit5000.R.id.seekBarPrefBarContainer);
		((SeekBar) barContainer.getChildAt(0)).setProgress(0);
		assertEquals("1", ((TextView) displayTime.findViewById(VALUE)).getText().toString());
		// Both clicks toggle true checkboxes to false.
		Click(settings.get(), "shufflePref");
		Click(settings.get(), "playMusic");
		settings.get().finish();
		settings.pause().stop().destroy();

		// Robolectric does not deliver the result, so it is handed back here; even a cancelled
		// result with no data must lead to the settings being applied.
		shadowOf(main.get()).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
		main.resume();

		Object newView = ReflectionHelpers.getField(main.get(), "m_OpenGLView");
		assertNotSame(oldView, newView);
		SlideShowRenderer renderer = ReflectionHelpers.getField(newView, "m_Renderer");
		// The display time and shuffle are asserted only after the surface is created on the new
		// renderer.
		renderer.onSurfaceCreated(null, null);
		assertEquals(1.0, renderer.m_PictureDisplayTime, 0);
		assertFalse(renderer.m_bShuffle);
		// With playMusic off, no music manager is kept.
		assertNull(ReflectionHelpers.getField(main.get(), "m_MusicManager"));

		// Opened again, the screen shows the saved values.
		ActivityController<SettingsActivity> again = OpenSettings(main);
		rows = Rows(again.get());
		assertEquals("1", Shown(rows.get("spwanIntervalPref")));
		assertEquals("false", Shown(rows.get("shufflePref")));
		assertEquals("false", Shown(rows.get("playMusic")));
	}
}
