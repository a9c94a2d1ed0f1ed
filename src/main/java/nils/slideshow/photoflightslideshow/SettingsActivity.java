/*
 * Shows the settings screen, built from the preferences XML resource by the platform's
 * PreferenceActivity.
 */
package nils.slideshow.photoflightslideshow;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
