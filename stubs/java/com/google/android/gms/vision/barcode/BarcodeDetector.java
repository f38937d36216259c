// Stand-in for Google Play services' BarcodeDetector, written for this project: it hands the
// frame's pixels to ZXing and returns every code ZXing's multi-code reader finds, with the value
// kind told apart by ZXing's result parsing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the frame's pixels with ZXing's multi-code reader and keeps only codes whose format bit
 * is set in the builder's mask, where ALL_FORMATS keeps every code.
 */
public class BarcodeDetector
{
	// ZXing symbologies that Google's detector also reads, and their Barcode.format values.
	private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);
	static {
		FORMATS.put(BarcodeFormat.CODE_128, Barcode.CODE_128);
		FORMATS.put(BarcodeFormat.CODE_39, Barcode.CODE_39);
		FORMATS.put(BarcodeFormat.CODE_93, Barcode.CODE_93);
		FORMATS.put(BarcodeFormat.CODABAR, Barcode.CODABAR);
		FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.DATA_MATRIX);
		FORMATS.put(BarcodeFormat.EAN_13, Barcode.EAN_13);
		FORMATS.put(BarcodeFormat.EAN_8, Barcode.EAN_8);
		FORMATS.put(BarcodeFormat.ITF, Barcode.ITF);
		FORMATS.put(BarcodeFormat.QR_CODE, Barcode.QR_CODE);
		FORMATS.put(BarcodeFormat.UPC_A, Barcode.UPC_A);
		FORMATS.put(BarcodeFormat.UPC_E, Barcode.UPC_E);
		FORMATS.put(BarcodeFormat.PDF_417, Barcode.PDF417);
		FORMATS.put(BarcodeFormat.AZTEC, Barcode.AZTEC);
	}

	private final int mFormats;

	private BarcodeDetector(int formats)
	{
		mFormats = formats;
	}

	public boolean isOperational()
	{
		// Always true in this stub, unlike Google's detector, which reports false until its native
		// detection library is available.
		return(true);
	}

	public void release()
	{
	}

	/**
	 * The frame's rotation is ignored here, unlike Google's detector, which takes the frame's
	 * rotation into account when detecting.
	 */
	public SparseArray<Barcode> detect(Frame frame)
	{
		Bitmap bmp = frame.getBitmap();
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		SparseArray<Barcode> barcodes = new SparseArray<>();
		for(Barcode b : decode(w, h, pixels)) {
			barcodes.append(barcodes.size(), b);
		}
		return(barcodes);
	}

	// Decodes every code in the ARGB pixels; kept apart from Bitmap so it runs on plain Java.
	List<Barcode> decode(int w, int h, int[] pixels)
	{
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, FORMATS.keySet());
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		Result[] results;
		try {
			results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
		} catch (NotFoundException e) {
			results = new Result[0];
		}
		List<Barcode> list = new ArrayList<>();
		for(Result r : results) {
			int format = FORMATS.get(r.getBarcodeFormat());
			if((mFormats != Barcode.ALL_FORMATS) && ((mFormats & format) == 0)) continue;
			list.add(new Barcode(r.getText(), format, valueFormat(r), box(r.getResultPoints())));
		}
		return(list);
	}

	private static int valueFormat(Result r)
	{
		switch(ResultParser.parseResult(r).getType()) {
			case URI: return(Barcode.URL);
			case ISBN: return(Barcode.ISBN);
			case PRODUCT: return(Barcode.PRODUCT);
			case EMAIL_ADDRESS: return(Barcode.EMAIL);
			case TEL: return(Barcode.PHONE);
			case SMS: return(Barcode.SMS);
			case WIFI: return(Barcode.WIFI);
			case GEO: return(Barcode.GEO);
			case ADDRESSBOOK: return(Barcode.CONTACT_INFO);
			case CALENDAR: return(Barcode.CALENDAR_EVENT);
			default: return(Barcode.TEXT);
		}
	}

	// The smallest box holding ZXing's points (finder patterns for 2D codes, the two ends of the
	// scanned row for 1D codes).
	private static Rect box(ResultPoint[] points)
	{
		Rect rect = null;
		for(ResultPoint p : points) {
			int x = (int)p.getX();
			int y = (int)p.getY();
			if(rect == null) {
				rect = new Rect(x, y, x, y);
			} else {
				rect.union(x, y);
			}
		}
		return(rect);
	}

	public static class Builder
	{
		private int mFormats = Barcode.ALL_FORMATS;

		public Builder(Context context)
		{
		}

		public Builder setBarcodeFormats(int formats)
		{
			mFormats = formats;
			return(this);
		}

		public BarcodeDetector build()
		{
			return(new BarcodeDetector(mFormats));
		}
	}
}
