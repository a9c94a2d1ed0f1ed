// Stand-in for the Google Analytics tracker (not served by Maven Central): records nothing and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker m_Instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance()
	{
		return m_Instance;
	}

	public void start(String accountId, Context context)
	{
	}

	public void trackPageView(String page)
	{
	}

	public boolean dispatch()
	{
		return false;
	}

	public void stop()
	{
	}
}
