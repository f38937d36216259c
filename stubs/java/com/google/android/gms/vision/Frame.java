// Stand-in for Google Play services' vision Frame, written for this project: it only carries the
// bitmap and the rotation (0..3, the picture was turned 0/90/180/270 degrees counter-clockwise
// from upright, so the detector turns it that many quarter turns clockwise to make it upright).
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame
{
	private Bitmap mBitmap;
	private int mRotation;

	public Bitmap getBitmap()
	{
		return(mBitmap);
	}

	public int getRotation()
	{
		return(mRotation);
	}

	public static class Builder
	{
		private final Frame mFrame = new Frame();

		public Builder setBitmap(Bitmap image)
		{
			mFrame.mBitmap = image;
			return(this);
		}

		public Builder setRotation(int rotation)
		{
			mFrame.mRotation = rotation;
			return(this);
		}

		public Frame build()
		{
			return(mFrame);
		}
	}
}
