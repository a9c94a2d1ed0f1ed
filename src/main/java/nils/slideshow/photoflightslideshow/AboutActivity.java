package nils.slideshow.photoflightslideshow;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The about screen: name, version and the support contact link.
 */
public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView version = new TextView(this);
		try
		{
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version.setText("Version unknown");
		}
		((LinearLayout) findViewById(R.id.linearLayout1)).addView(version, 1);
	}
}
