/*
 * Static image and file helpers: centered crop rectangles for an aspect ratio, shrinking a photo
 * to a size limit, square thumbnails and circular masks. resizeImage either copies the file as it
 * is or decodes a smaller bitmap. saveBitmap then writes that bitmap as a JPEG into the folder
 * from getCacheDir, copies EXIF data from the source with new size tags, and copies the result to
 * the destination with copyFile. copyFile refuses to run when free space is below 50 MiB, so a
 * resize or save on a nearly full device reports false.
 */
package jp.garvefen.oacentral.remocon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;

import jp.garvefen.oacentral.util.Utilities;

public class ImageUtils {
    /**
     * Returns the largest rectangle of the given ratio that fits in the frame, centered, with the
     * two ratio parts swapped when the preview axis and orientation axis differ. Example: frame
     * 1920x1080, ratioHeight 3, ratioWidth 4, both orientations 0: width is 1080/3*4 = 1440,
     * height is 1440/4*3 = 1080, giving Rect(240, 0, 1680, 1080).
     */
    public static Rect calcCropRect(int frameWidth, int frameHeight, int ratioHeight, int ratioWidth, int previewOrientation, int orientation) {
        int heightFromWidth;
        int aspectSwapped;
        int previewAxis = getRotationAxis(previewOrientation);
        int swappedAxis = getSwappedAxis(orientation);
        int left;
        if (previewAxis != swappedAxis) {
            left = ratioWidth;
            ratioWidth = ratioHeight;
            ratioHeight = left;
        }

        // Division comes before multiplication, so integer truncation can shrink the box: a frame
        // height of 1000 with ratio part 3 gives 333*4 = 1332. A zero ratio part throws
        // ArithmeticException.
        heightFromWidth = (frameHeight / ratioHeight) * ratioWidth;
        // When the frame is too narrow, the width is clamped to it and the height is then derived
        // from the clamped width.
        if (heightFromWidth > frameWidth) {
            heightFromWidth = frameWidth;
        }
        aspectSwapped = (heightFromWidth / ratioWidth) * ratioHeight;
        int x = (frameWidth - heightFromWidth) / 2;
        int y = (frameHeight - aspectSwapped) / 2;
        return new Rect(x, y, x + heightFromWidth, y + aspectSwapped);
    }

    public static int getSwappedAxis(int orientation) {
        return ((orientation == 90) || (orientation == 270)) ? 90 : 0;
    }

    /**
     * Only an absolute rotation of exactly 90 yields 90; 0, 180, 270 and any other value yield 0,
     * so -90 counts as 90 but 270 does not.
     */
    public static int getRotationAxis(int rotation) {
        int result = 0;

        switch (Math.abs(rotation)) {
            case 0:
            default:
                break;
            case 90:
                result = 90;
                break;
        }

        return result;
    }

    /**
     * The result of mkdirs is ignored, so the path comes back even when the folder could not be
     * made; saveBitmap checks it again with ensureDirectory.
     */
    public static String getCacheDir() {
        String result = Utilities.getSaveDir() + "/.Cache";
        File cacheFolder = new File(result);
        if (false == cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        return result;
    }

    public static String getFilesDirPath(Context context) {
        String filesDirPath = context.getFilesDir().getPath();
        return filesDirPath;
    }

    /**
     * The destination comes first and the source second. The copy is refused up front when
     * Utilities.getFreeSpace reports less than 50 * 1024 * 1024 = 52,428,800; otherwise the file
     * goes channel to channel and true is returned unless opening or transferring throws.
     */
    public static boolean copyFile(String outFileName, String inFileName) {
        long free = Utilities.getFreeSpace();
        long reserved = 50 * 1024 * 1024;
        if (reserved > free) {
            return false;
        }

        boolean result = false;
        File in = new File(inFileName);
        File out = new File(outFileName);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(in);
            FileChannel inChan = inputStream.getChannel();
            outputStream = new FileOutputStream(out);
            FileChannel outChan = outputStream.getChannel();

            if ((inChan != null) && (outChan != null)) {
                inChan.transferTo(0, inChan.size(), outChan);
                inChan.close();
                outChan.close();
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Children are removed depth first before their directory, because deleting a directory that
     * still has entries fails. Failed deletes are ignored, and a null from listFiles only skips
     * the children.
     */
    public static void deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }

        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
        }

        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (null != files) {
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i]);
                }
            }
            fileOrDirectory.delete();
        }
    }

    /**
     * maxImageSize is 0 for no limit, or width x height such as 1024x768, with spaces around each
     * part trimmed. Text without an x leaves both limits at 0, which copies the file unchanged,
     * and a non-numeric part throws NumberFormatException.
     */
    public static boolean resizeImage(String filePath, String postFilePath, String maxImageSize) {
        boolean isTrue = false;

        if (maxImageSize.equals("0")) {
            isTrue = copyFile(postFilePath, filePath);
        } else {
            int w = 0;
            int h = 0;

            String wStr;
            String hStr;
            String[] token;
            token = maxImageSize.split("x");

            if (2 <= token.length) {
                wStr = token[0].trim();
                w = Integer.valueOf(wStr);
                hStr = token[1].trim();
                h = Integer.valueOf(hStr);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            double scale = 1.0;

            if ((0 < w) && (0 < h)) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                // Only the longer sides are compared, and both axes share one scale, so the aspect
                // ratio is kept. Example: a 4000x3000 photo with limit 1024x768 gives scale
                // 1024/4000 = 0.256 and a target of 1024x768.
                double orgWH = Math.max(options.outWidth, options.outHeight);
                double limWH = Math.max(w, h);
                scale = limWH / orgWH;
            }

            // A scale of 1 or more means the photo already fits, so it is copied instead of being
            // re-encoded.
            if (1.0 > scale) {
                Bitmap bitmap = null;
                Bitmap reBitmap = null;

                double resizeW = (double) options.outWidth * scale;
                double resizeH = (double) options.outHeight * scale;

                options.inJustDecodeBounds = false;
                // Sampling down during decode keeps the full-resolution bitmap out of memory. For
                // scale 0.256 the requested sample size is (int) 3.9 = 3, and extractThumbnail
                // then gives the exact size.
                options.inSampleSize = (int) (1.0 / scale);

                BufferedInputStream biStream = null;
                try {
                    biStream = new BufferedInputStream(new FileInputStream(filePath));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (biStream != null) {
                    bitmap = BitmapFactory.decodeStream(biStream, null, options);
                    try {
                        biStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (bitmap != null) {
                    try {
                        // OPTIONS_RECYCLE_INPUT lets the thumbnail call release the decoded
                        // source. An out-of-memory error here leaves reBitmap null, and the method
                        // returns false.
                        reBitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) resizeW, (int) resizeH, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        if (reBitmap != bitmap) {
                            bitmap.recycle();
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                if (reBitmap != null) {
                    isTrue = saveBitmap(reBitmap, filePath, postFilePath);
                    reBitmap.recycle();
                }
            } else {
                isTrue = copyFile(postFilePath, filePath);
            }
        }

        return isTrue;
    }

    /**
     * Every call writes the same cache file, resize.jpg, at quality 100 and then copies it to
     * postFilePath, so the next call overwrites that file. filePath is used only as the EXIF
     * source.
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath, String postFilePath) {
        if (null == bitmap) {
            return false;
        }

        String cFolder = getCacheDir();
        boolean ensureDirectory = Utilities.ensureDirectory(cFolder);
        if (!ensureDirectory) {
            return false;
        }
        String path = cFolder + "/resize.jpg";
        BufferedOutputStream boStream = null;
        try {
            boStream = new BufferedOutputStream(new FileOutputStream(path));
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, boStream)) {
                return false;
            }
            boStream.flush();
        } catch (Exception e) {
            return false;
        } finally {
            if (boStream != null) {
                try {
                    boStream.close();
                } catch (IOException e) {
                }
            }
        }

        List<String> tagCopyList = new ArrayList<>();
        tagCopyList.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH.name);
        tagCopyList.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH.name);
        Map<TagInfo, Number> tagMap = new HashMap<>();
        // The width and length tags are paired with the resized bitmap's size, so they describe
        // the new pixels rather than the original's.
        tagMap.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, bitmap.getWidth());
        tagMap.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, bitmap.getHeight());
        File fromExifFile = new File(filePath);
        File toExifFile = new File(path);
        Utilities.copyExif(fromExifFile, toExifFile, tagCopyList, tagMap, false, false);

        return copyFile(postFilePath, path);
    }

    /**
     * Scales so the shorter side becomes maxThumbSize, rotates, and with clipping keeps the
     * centered square. Example: 4000x3000 with maxThumbSize 300 gives scale 0.1 and 400x300, and
     * clipping takes offsetX 50 and a 300x300 square. Returns null for a null source or when the
     * first bitmap can't be made, and the unclipped bitmap when only the crop fails.
     */
    public static Bitmap scaleAndRotate(Bitmap srcBitmap, int maxThumbSize, int rotate, boolean clipping) {
        Bitmap result = null;

        if (srcBitmap == null) {
            return null;
        }

        try {
            float scale = (float) maxThumbSize / Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate((float) rotate);

            Bitmap scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, false);
            result = scaledBitmap;
            if (clipping) {
                int width = scaledBitmap.getWidth();
                int height = scaledBitmap.getHeight();

                int retWidth = width;
                int retHeight = width;
                int offsetX = 0;
                int offsetY = 0;
                if (width > height) {
                    offsetX = (width - height) / 2;
                    retWidth = height;
                    retHeight = height;
                } else {
                    offsetY = (height - width) / 2;
                    retWidth = width;
                    retHeight = width;
                }

                result = Bitmap.createBitmap(scaledBitmap, offsetX, offsetY, retWidth, retHeight);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a square with the shorter side as its edge, transparent outside the inscribed
     * circle. The opaque circle is drawn first, and SRC_IN then keeps bitmap pixels only inside
     * it. The source is drawn at full size from the top-left, so for 400x300 the left 300x300
     * region shows and the rest falls outside the output.
     */
    public static Bitmap cropCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int edge = (width < height) ? width : height;
        Bitmap output = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        final float roundPx = edge / 2;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF000000);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
