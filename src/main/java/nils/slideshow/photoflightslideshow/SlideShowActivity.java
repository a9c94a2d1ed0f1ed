/*
 * Fills in the hooks of the shared slideshow base activity for this app. The OpenGL view it
 * creates renders with a SlideShowRenderer. The settings and about screens are started for a
 * result under the request code the base activity passes in. The app name and the store search
 * string for the pro edition also come from here.
 */
package nils.slideshow.photoflightslideshow;

import android.content.Context;
import android.content.Intent;

import nils.com.slideshowtoolkit5000.BaseRenderer;
import nils.com.slideshowtoolkit5000.OpenGLView;
import nils.com.slideshowtoolkit5000.SlideshowBaseActivity;

/**
 * The launcher activity: the full-screen flying slideshow with its menu.
 */
public class SlideShowActivity extends SlideshowBaseActivity
{
	@Override
	protected OpenGLView CreateOpenGLView(Context context, SlideshowBaseActivity slideShowActivity)
	{
		return new OpenGLView(context, slideShowActivity)
		{
			@Override
			public BaseRenderer CreateRenderer(Context rendererContext, SlideshowBaseActivity mainActivity)
			{
				return new SlideShowRenderer(rendererContext, mainActivity, null);
			}
		};
	}

	@Override
	protected void StartSettingsActivity(int RequestCode)
	{
		// Starting it for a result means the base activity is told, under the same request code,
		// when the settings screen closes.
		startActivityForResult(new Intent(this, SettingsActivity.class), RequestCode);
	}

	@Override
	protected void StartAboutActivity(int RequestCode)
	{
		startActivityForResult(new Intent(this, AboutActivity.class), RequestCode);
	}

	@Override
	public String GetAnalyticsID()
	{
		return "UA-00000000-1";
	}

	@Override
	public String GetAppName()
	{
		// Read from string resources, so any translated resource for the device's language is
		// used.
		return getString(R.string.app_name);
	}

	@Override
	protected String GetGooglePlaySearchStringForProVersion()
	{
		return "market://search?q=pname:nils.slideshow.photoflightslideshow";
	}
}
