// Stand-in for Google Play services' Face, written for this project: one face found by
// FaceDetector, as the top-left corner and size of its box in the pixels of the upright frame.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face
{
	private final PointF mPosition;
	private final float mWidth;
	private final float mHeight;

	Face(float x, float y, float width, float height)
	{
		mPosition = new PointF(x, y);
		mWidth = width;
		mHeight = height;
	}

	public PointF getPosition()
	{
		return(mPosition);
	}

	public float getWidth()
	{
		return(mWidth);
	}

	public float getHeight()
	{
		return(mHeight);
	}
}
