// Stand-in for Google Mobile Ads' AdView (not served by Maven Central): a plain placeholder banner
// that loads nothing from any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View
{
	private AdSize m_AdSize = AdSize.BANNER;
	private String m_AdUnitId;
	private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		m_AdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		m_AdSize = adSize;
		requestLayout();
	}

	/**
	 * The real AdView fetches an ad over the network here; this one only redraws its yellow "Ad"
	 * placeholder.
	 */
	public void loadAd(AdRequest request)
	{
		invalidate();
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void destroy()
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (m_AdSize.getWidth() * density), widthMeasureSpec),
				resolveSize((int) (m_AdSize.getHeight() * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		m_Paint.setColor(Color.rgb(255, 200, 0));
		canvas.drawRect(0, 0, getWidth(), getHeight(), m_Paint);
		m_Paint.setColor(Color.BLACK);
		m_Paint.setTextSize(getHeight() / 2.5f);
		m_Paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.65f, m_Paint);
	}
}
