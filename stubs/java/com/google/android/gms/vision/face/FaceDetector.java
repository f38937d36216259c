// Stand-in for Google Play services' FaceDetector, written for this project: it hands the frame to
// OpenCV's Haar cascade for frontal faces (Debian's libopencv-java and opencv-data). The frame is
// first turned upright by its rotation, so faces come back in the pixels of the turned frame.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector
{
	public static final int ALL_LANDMARKS = 1;
	public static final int FAST_MODE = 0;
	public static final int ACCURATE_MODE = 1;

	private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml";
	// Frame rotation 1..3 (quarter turns to make the picture upright) as OpenCV rotate codes.
	private static final int[] ROTATE = { Core.ROTATE_90_CLOCKWISE, Core.ROTATE_180, Core.ROTATE_90_COUNTERCLOCKWISE };
	private static boolean sLoaded = false;

	static {
		try {
			System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
			sLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	private CascadeClassifier mCascade = null;

	private FaceDetector()
	{
		if(sLoaded) {
			mCascade = new CascadeClassifier(CASCADE);
		}
	}

	public boolean isOperational()
	{
		return((mCascade != null) && !mCascade.empty());
	}

	// The cascade is freed with this object.
	public void release()
	{
	}

	public SparseArray<Face> detect(Frame frame)
	{
		Bitmap bmp = frame.getBitmap();
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		SparseArray<Face> faces = new SparseArray<>();
		for(Face f : detect(w, h, pixels, frame.getRotation())) {
			faces.append(faces.size(), f);
		}
		return(faces);
	}

	// Finds the faces in the ARGB pixels; kept apart from Bitmap so it runs on plain Java.
	List<Face> detect(int w, int h, int[] pixels, int rotation)
	{
		byte[] gray = new byte[w * h];
		for(int i = 0; i < gray.length; i++) {
			int c = pixels[i];
			gray[i] = (byte)((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
		}
		Mat mat = new Mat(h, w, CvType.CV_8UC1);
		mat.put(0, 0, gray);
		if(rotation != 0) {
			Mat turned = new Mat();
			Core.rotate(mat, turned, ROTATE[rotation - 1]);
			mat.release();
			mat = turned;
		}
		// Google's default smallest face is a tenth of the frame width. Five neighbours keep the
		// cascade from reporting textures as faces.
		int min = mat.cols() / 10;
		MatOfRect found = new MatOfRect();
		mCascade.detectMultiScale(mat, found, 1.1, 5, 0, new Size(min, min), new Size());
		List<Face> list = new ArrayList<>();
		for(Rect r : found.toArray()) {
			list.add(new Face(r.x, r.y, r.width, r.height));
		}
		found.release();
		mat.release();
		return(list);
	}

	public static class Builder
	{
		public Builder(Context context)
		{
		}

		// Landmarks, prominent-face choice, tracking and mode do not change what the cascade
		// finds, so these settings are taken and not used.
		public Builder setLandmarkType(int landmarkType)
		{
			return(this);
		}

		public Builder setProminentFaceOnly(boolean prominentFaceOnly)
		{
			return(this);
		}

		public Builder setTrackingEnabled(boolean trackingEnabled)
		{
			return(this);
		}

		public Builder setMode(int mode)
		{
			return(this);
		}

		public FaceDetector build()
		{
			return(new FaceDetector());
		}
	}
}
