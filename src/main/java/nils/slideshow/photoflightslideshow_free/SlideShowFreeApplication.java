package nils.slideshow.photoflightslideshow_free;

import nils.com.slideshowtoolkit5000.SlideShowBaseApplication;

/**
 * The free edition: ads, ad pictures and the movie watermark are on.
 */
public class SlideShowFreeApplication extends SlideShowBaseApplication
{
	/**
	 * Final, so no subclass can switch the free-edition behaviour off.
	 */
	@Override
	public final boolean IsFreeVersion()
	{
		return true;
	}
}
