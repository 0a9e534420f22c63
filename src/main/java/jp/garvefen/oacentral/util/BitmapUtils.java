/*
 * Decodes image files into bitmaps that fit inside a requested width and height, and can re-encode
 * the result as JPEG bytes. Both decode methods first read only the image bounds and derive a
 * subsampling factor from them. They then decode again with that factor and shrink with a Matrix
 * only when the decoded image is still larger than the box, so an image is never enlarged.
 * getScaledJpegBytes runs the same steps and passes the bitmap to compressToJpeg at quality 80,
 * while getPathFromUri separately resolves a content URI to a file path through MediaStore.
 */
package jp.garvefen.oacentral.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * URIからパスを取得する
     * @param context
     * @param uri
     * @return パス。取得できなければnull
     */
    static public String getPathFromUri(Context context, Uri uri) {
    	// Only the DATA column is requested, so the path is column 0 of the first row; a null
    	// cursor or an empty result leaves path null.
    	Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        String path = null;
        if (c != null) {
        	if (c.moveToFirst()) {
            	path = c.getString(0);
        	}
            c.close();
        }
        System.gc();
        if (DebugLog.isDebugEnabled()) {
            String message = "get path : " + path;
        }
        return path;
	}
	
	/**
	 * 指定ファイルから取り出したBitmapを指定サイズに収まる大きさにして返す
	 * @param file
	 * @param sizeW 横幅
	 * @param sizeH 縦幅
	 * @return デコードできなければnull
	 */
	static public Bitmap decodeScaledBitmap(File file, int sizeW, int sizeH) {
	    
		InputStream is = null;
		Bitmap src = null;
	    
	    try {

	    	try {
	    		is = new FileInputStream(file);
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
	    		// decoding pixels, so this stream is closed and a new one is opened for the real
	    		// decode.
	    		options.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(is, null, options);
	    		is.close();

	    		int imageW = options.outWidth;
	    		int imageH = options.outHeight;
	    		// This is the integer ratio of image to box on the larger side; for a 4000x3000
	    		// image into 800x600 both ratios are 5. A sizeW or sizeH of 0 throws
	    		// ArithmeticException here, which the catch below absorbs, so the method returns
	    		// null.
	    		int scalingF = Math.max(imageW / sizeW, imageH / sizeH);
	    		if (scalingF != 0 || scalingF != 1) {
	    			options.inSampleSize = scalingF;
	    		}
	    		options.inJustDecodeBounds = false;
	    		is = new FileInputStream(file);
	    		
	    		src = BitmapFactory.decodeStream(is, null, options);
	    		if (src != null) {
	    			// The smaller ratio keeps the whole image inside the box. Above 1 the decoded
	    			// image already fits and is returned as is; otherwise it is shrunk by that
	    			// factor, e.g. a 1000x500 decode into 800x600 gives 0.8.
	    			float scaling = Math.min((float) sizeW / src.getWidth(),
	    					(float) sizeH / src.getHeight());
	    			if (scaling > 1f) {
	    				return src;
	    			} else {
	    				Matrix matrix = new Matrix();
	    				matrix.postScale(scaling, scaling);
	    				Bitmap dst = Bitmap.createBitmap(src, 0, 0,
	    						src.getWidth(), src.getHeight(), matrix, false);
	    				return dst;
	    			}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// デコード済みのBitmapがあればそれを返す
	    	} catch (Exception e) {
	    		// デコード済みのBitmapがあればそれを返す
	    	} 
	    } finally {
	    	// This closes the second stream, or the first one if the bounds pass threw before
	    	// closing it.
	    	if (is != null) {
	    		try {
	    			is.close();
	    		} catch (IOException e) {
	    		}
	    	}
	    }
	    return src;
	}
	
	/**
	 * Get the image of the file, scaled to fit the given size, as JPEG bytes
	 * @param file
	 * @param sizeW desired width
	 * @param sizeH desired height
	 * @return null if failed
	 */
	static public byte[] getScaledJpegBytes(File file, int sizeW, int sizeH) {
		DebugLog.isDebugEnabled();
		
	    InputStream is = null;
	    Bitmap   theBitmap = null;
	    
	    try {
	    	
	    	try {
	    		is = new FileInputStream(file);
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inJustDecodeBounds = true;
	    		BitmapFactory.decodeStream(is, null, options);
	    		is.close();

	    		int imageW = options.outWidth;
	    		int imageH = options.outHeight;
	    		// The sampling and fitting steps match decodeScaledBitmap; theBitmap is set right
	    		// after decoding, before any scaling, so it only changes if a scaled copy is made.
	    		int scalingF = Math.max(imageW / sizeW, imageH / sizeH);
	    		if (scalingF != 0 || scalingF != 1) {
	    			options.inSampleSize = scalingF;
	    		}
	    		options.inJustDecodeBounds = false;
	    		is = new FileInputStream(file);
	    		
	    		Bitmap src = BitmapFactory.decodeStream(is, null, options);
	    		theBitmap = src;
	    		if (src != null) {
	    			float scaling = Math.min((float) sizeW / src.getWidth(),
	    					(float) sizeH / src.getHeight());

	    			if (scaling > 1f) {
	    				theBitmap = src;
	    			} else {
	    				Matrix matrix = new Matrix();
	    				matrix.postScale(scaling, scaling);
	    				Bitmap dst = Bitmap.createBitmap(src, 0, 0,
	    						src.getWidth(), src.getHeight(), matrix, false);
	    				theBitmap = dst;
	    			}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// the decoded bitmap, if any, is still used
	    	} catch (Exception e) {
	    		// the decoded bitmap, if any, is still used
	    	} 
	    } finally {
	    	
	    	if (is != null) {
	    		try {
	    			is.close();
	    		} catch (IOException e) {
	    		}
	    	}
	    }
	
	    // A missing file or a failed decode leaves theBitmap null, and the method then returns
	    // null.
	    if (theBitmap != null) {
	    	final int JPEG_QUALITY = 80;
	        byte[] jpgBytes = compressToJpeg(theBitmap, JPEG_QUALITY);

	        if ( jpgBytes != null) {

	        	DebugLog.isDebugEnabled();

	        	return jpgBytes;
	        }
	    }
		    	    
	    return null;
	}
	
	/**
	 * Encodes the bitmap into an in-memory stream and returns its bytes; quality is the 0 to 100
	 * JPEG quality passed to Bitmap.compress.
	 */
	private static byte[] compressToJpeg(Bitmap bitmap, int quality) {
		byte[] jpgBytes = null;

		DebugLog.isDebugEnabled();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {

			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			jpgBytes = baos.toByteArray();

		} finally {

			try {
				baos.close();
			} catch (IOException e) {
			}
		}

		DebugLog.isDebugEnabled();

		return jpgBytes;
	}
}
