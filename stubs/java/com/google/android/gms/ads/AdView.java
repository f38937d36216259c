// Stand-in for Google Mobile Ads' AdView, written for this project: a plain grey placeholder
// banner reading 「広告」 in the size set by setAdSize. It loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	public AdView(Context context)
	{
		super(context);
		setText("広告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdSize(AdSize adSize)
	{
		float density = getResources().getDisplayMetrics().density;
		setWidth((int)(adSize.getWidth() * density));
		setHeight((int)(adSize.getHeight() * density));
	}

	public void loadAd(AdRequest adRequest)
	{
	}

	public void setAdListener(AdListener listener)
	{
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
	}
}
