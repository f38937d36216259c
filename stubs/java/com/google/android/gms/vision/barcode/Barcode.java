// Stand-in for Google Play services' Barcode, written for this project: one code found by
// BarcodeDetector (here decoded by ZXing), with its text, its symbology, the kind of value it
// holds and the box around it. The constants carry the values Google's API documents.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode
{
	// format
	public static final int ALL_FORMATS = 0;
	public static final int CODE_128 = 1;
	public static final int CODE_39 = 2;
	public static final int CODE_93 = 4;
	public static final int CODABAR = 8;
	public static final int DATA_MATRIX = 16;
	public static final int EAN_13 = 32;
	public static final int EAN_8 = 64;
	public static final int ITF = 128;
	public static final int QR_CODE = 256;
	public static final int UPC_A = 512;
	public static final int UPC_E = 1024;
	public static final int PDF417 = 2048;
	public static final int AZTEC = 4096;

	// valueFormat
	public static final int CONTACT_INFO = 1;
	public static final int EMAIL = 2;
	public static final int ISBN = 3;
	public static final int PHONE = 4;
	public static final int PRODUCT = 5;
	public static final int SMS = 6;
	public static final int TEXT = 7;
	public static final int URL = 8;
	public static final int WIFI = 9;
	public static final int GEO = 10;
	public static final int CALENDAR_EVENT = 11;

	public String rawValue;
	public int format;
	public int valueFormat;
	private final Rect mBox;

	Barcode(String rawValue, int format, int valueFormat, Rect box)
	{
		this.rawValue = rawValue;
		this.format = format;
		this.valueFormat = valueFormat;
		mBox = box;
	}

	public Rect getBoundingBox()
	{
		return(mBox);
	}
}
