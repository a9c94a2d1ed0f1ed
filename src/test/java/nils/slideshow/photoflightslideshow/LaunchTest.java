package nils.slideshow.photoflightslideshow;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void launcherShowsMenu()
	{
		SlideShowActivity activity = Robolectric.buildActivity(SlideShowActivity.class).setup().get();
		assertNotNull(activity.findViewById(nils.com.slideshowtoolkit5000.R.id.start_recording));
	}
}
