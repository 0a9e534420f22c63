/*
 * Static helpers for device checks, file and directory validation, the save location and its free
 * space, sequential file numbering, media-store registration, EXIF copying and dialog text sizing.
 * The main path is copyExif. It validates both files with isValidFile, reads the source EXIF
 * through readExif and merges its directories into an output set via getOrCreateExifDirectory. It
 * then re-encodes the output image and writes it back with the merged EXIF through a temporary
 * file. addGallery reads GPS and orientation from EXIF, using convertGpsCoordinate and
 * splitFraction, before inserting a media-store row. getSaveDir caches its path in a static field
 * that getFreeSpace reuses.
 */
package jp.garvefen.oacentral.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.JpegImageData;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.garvefen.oacentral.R;

/**
 * Every member is static; the only mutable shared state is baseDir.
 */
public class Utilities {

	/** TAG */
	private static final String TAG = "g";

	/**
	 * Set lazily by the first getSaveDir call and returned unchanged afterwards, so the external
	 * storage root is queried once per process.
	 */
	private static String baseDir;
	
	/**
	 * カメラが内蔵されているか否かを判断します。
	 *
	 * @param context context
	 * @return true:カメ内蔵されています。false:カメラが内蔵されていません。
	 */
	public static boolean hasCamera(Context context) {
		if (DebugLog.isDebugEnabled()) {
		}
		// A null context yields false rather than an exception.
		if (context == null) {
			return false;
		}

		boolean result = false;
		// カメラ判定
		PackageManager packageManager = context.getPackageManager();
		// カメラ
		boolean hasSystemFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		// オートフォーカス
		boolean hasAutoFocus = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

		// Both features are required, so a device whose only camera lacks autofocus reports false.
		if (hasSystemFeature && hasAutoFocus) {
			result = true;
		}
		return result;
	}

	/**
	 * 指定パスのファイルの状態をチェックします。
	 *
	 * @param filePath ファイルパス
	 * @return true:OK、false:エラーあり
	 */
	public static boolean isValidFilePath(String filePath) {
		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.checkFile filePath: " + filePath;
		}
		// A null path is rejected here; all other checks are delegated to isValidFile.
		if (filePath == null) {
			return false;
		}

		File file = new File(filePath);
		return isValidFile(file);
	}

	/**
	 * SSIDにクォートマークがついている場合、トリミングします
	 * @param ssid
	 * @return
	 */
	public static String convertSsid(String ssid) {
		String LOG_TAG = TAG + ".convertSSID";
		// The quotes are stripped only when present at both ends: "\"home\"" becomes "home", while
		// "home" or "\"home" are returned unchanged.
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() -1);
		}
		return ssid;
	}

	/**
	 * GPS情報を経度、緯度に変換します。
	 * @param gpsString
	 * @return
	 */
	private static String convertGpsCoordinate(String gpsString) {
		// カンマ区切りで度・分・秒に分割
		if (DebugLog.isDebugEnabled()) {
			String message = "geo:" + gpsString;
		}
		// Expects the EXIF rational triple "deg/den,min/den,sec/den". For example,
		// "35/1,40/1,3000/100" gives 35 + 40/60 + 30/3600 = 35.675. Anything other than exactly
		// three comma-separated parts returns null.
		String[] x = gpsString.split(",");
		if (x == null || x.length != 3) {
			return null;
		}
		// 10進数の座標データに変換
		if(DebugLog.isDebugEnabled()){
			String message = "geo divide:" + x[0]+" "+x[1]+" "+x[2];
		}

		String[] r = null;
		// Each part must split into exactly numerator and denominator; a bare "35" yields one
		// element and makes the whole conversion return null.
		r = splitFraction(x[0]);
		if(r!=null&&r.length==2){
			if(DebugLog.isDebugEnabled()){
				String message = "first divide:" + r[0]+" "+r[1];
			}
		} else {
			return null;
		}
		r = splitFraction(x[1]);
		if(r!=null&&r.length==2){
			if(DebugLog.isDebugEnabled()){
				String message = "second divide:" + r[0]+" "+r[1];
			}
		} else {
			return null;
		}
		r = splitFraction(x[2]);
		if(r!=null&&r.length==2){
			if(DebugLog.isDebugEnabled()){
				String message = "third divide:" + r[0]+" "+r[1];
			}
		} else {
			return null;
		}

		// Degrees, minutes and seconds are each divided by their own denominators. A non-numeric
		// part throws NumberFormatException, which addGallery catches.
		double geo = Double.valueOf(Utilities.splitFraction(x[0])[0])
				/Double.valueOf(Utilities.splitFraction(x[0])[1])
				+((Double.valueOf(Utilities.splitFraction(x[1])[0])
						/(Double.valueOf(Utilities.splitFraction(x[1])[1])*60))
						+(Double.valueOf(Utilities.splitFraction(x[2])[0])
								/(Double.valueOf(Utilities.splitFraction(x[2])[1])*3600)));
		// 小数点第6位以下切捨て
		if(DebugLog.isDebugEnabled()){
			String message = "output:" + geo;
		}
		// The int cast truncates toward zero rather than rounding, so 35.6789999 becomes
		// 35.678999. The value is never negative here because the hemisphere sign is added by
		// addGallery.
		return  String.valueOf((int)(geo*1000000)/1000000.0);
	}

	public static boolean isNullOrEmpty(String s) {
		if( s == null || s.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 分数表記の文字列を分子と分母に分割します。
	 */
	private static String[] splitFraction(String val) {
		// Returns null only for null input; "3000/100" gives ["3000","100"], and "1/2/3" gives
		// three parts, which convertGpsCoordinate rejects.
		String[] splitVals = null;
		if (val != null) {
			splitVals = val.split("/");
		}
		return splitVals;
	}

	/**
	 * 無線LAN設定画面を表示
	 * Activity#startActivityForResultを使用するので、
	 * setResultからの復帰できるように注意すること。
	 * @param activity
	 * @param reqId
	 */
	public static void openWifiSettings(Activity activity, int reqId) {
		if(DebugLog.isDebugEnabled()){}
		if (activity == null) {
			return;
		}
		// The settings activity is named explicitly, with the component chosen by API level. If no
		// such activity exists, ActivityNotFoundException propagates to the caller because nothing
		// here catches it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
		} else {
			intent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
		}
		// 新しいタスクとして起動する
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		activity.startActivityForResult(intent, reqId);
	}

	/**
	 * 保存先を取得します。
	 *
	 * @return 保存先
	 */
	public static String getSaveDir() {

		// キャッシュ
		if(DebugLog.isDebugEnabled()){
			String message = "Utilities.getSaveDir BASE_DIR: " + baseDir;
		}
		// Returns the cached value, so later changes to the external storage root are not picked
		// up.
		if (null != baseDir) {
			return baseDir;
		}
		
		// The subfolder is only named here, not created; the path may not exist yet.
		baseDir = Environment.getExternalStorageDirectory() + "/" + "OLYMPUS";

		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.getSaveDir BASE_DIR: " + baseDir;
		}

		return baseDir;
	}

	/**
	 * 保存先の空き容量を取得します。
	 *
	 * @return 空き容量
	 */
	public static long getFreeSpace() {
		// getSaveDir always builds a non-null path, so the -1 below comes from this check only if
		// baseDir was emptied elsewhere.
		String savePath = getSaveDir();

		if (savePath == null || savePath.isEmpty()) {
			return -1L;
		}

		// Splitting on the subfolder suffix leaves the storage root in element 0. For example,
		// "/storage/emulated/0/<sub>" gives "/storage/emulated/0". That root exists even before
		// the subfolder is created.
		String[] exStrPath = savePath.split("/OLYMPUS");

		long result = -1L;
		File file = new File(exStrPath[0]);

		if (file.isDirectory()) {
			StatFs stat = new StatFs(exStrPath[0]);

			// Both factors are widened to long before multiplying: 4096-byte blocks times
			// 1,000,000 free blocks is 4,096,000,000, which would overflow int. If the root is not
			// a directory, -1 is returned.
			result = (long) stat.getBlockSize()
					* (long) stat.getAvailableBlocks();
		}

		return result;
	}

	@SuppressLint("DefaultLocale")
	public static void addGalleryByExtension(Context context, File file,
			String ext) {
		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.addGalleryAtExt ext: " + ext;
		}
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The extension is lowercased because MimeTypeMap keys are lowercase, so "JPG" maps like
		// "jpg". An unknown extension passes a null MIME type on to addGallery.
		String mimeType = mime.getMimeTypeFromExtension(ext.toLowerCase());
		addGallery(context, file, mimeType);
	}

	/**
	 * EXIF情報を読み取り、出力用セットとして返します。
	 * @param src
	 * @return EXIF情報がない場合はnull
	 */
	public static TiffOutputSet readExif(File src)
			throws ImageReadException, ImageWriteException, IOException {

		if (DebugLog.isDebugEnabled()) {
		}
		// The result is cast to JpegImageMetadata, so metadata of any other image format fails
		// with ClassCastException.
		JpegImageMetadata metadata = (JpegImageMetadata) Sanselan
				.getMetadata(src);
		TiffOutputSet exif = null;

		// EXIFフィールドを読み取り
		TiffImageMetadata jpegMetadata = null;
		// A null result means either no metadata at all or no EXIF block; otherwise getOutputSet
		// gives a writable set built from the parsed fields.
		if (null != metadata
				&& null != (jpegMetadata = metadata.getExif())) {
			exif = jpegMetadata.getOutputSet();
		}

		if (null == exif) {
			return null;
		}
		return exif;
	}

	/**
	 * ディレクトリの存在チェックを行い、存在しない場合は作成します。
	 *
	 * @return true:OK、false:エラーあり
	 */
	public static boolean ensureDirectory(String dirPath) {
		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.chekDir dir: " + dirPath;
		}
		if (dirPath == null) {
			return false;
		}

		File dir = new File(dirPath);

		try {

			// ディレクトリが存在しない場合は生成
			if (!dir.exists()) {
				if (dir.mkdirs() == false) {
					String message = "ディレクトリ作成に失敗しました。 dir: "
							+ dirPath;
					return false;
				}
			}

			if (!dir.isDirectory()) {
				String message = "ディレクトリではありません。 dir: " + dirPath;
				return false;
			}

			if (!dir.canRead()) {
				String message = "ディレクトリに読み込み権限がありません。 dir: "
						+ dirPath;
				return false;
			}

			if (!dir.canWrite()) {
				String message = "ディレクトリに書き込み権限がありません。 dir: "
						+ dirPath;
				return false;
			}

		} catch (Exception e) {
			// Any exception, such as a SecurityException from the file checks, is reported as
			// false rather than thrown.
			String message = "エラーが起こりました。 dir :" + dirPath;
			return false;
		}

		return true;
	}

	/**
	 * ファイルの状態をチェックします。
	 *
	 * @return true:OK、false:エラーあり
	 */
	public static boolean isValidFile(File file) {
		if (DebugLog.isDebugEnabled()) {
		}

		if (file == null) {
			return false;
		}

		try {

			if (!file.exists()) {
				String message = "ファイルが存在しません。 file: " + file;
				return false;
			}

			if (!file.isFile()) {
				String message = "ファイルではありません。 file: " + file;
				return false;
			}

			if (!file.canRead()) {
				String message = "ファイルに読み込み権限がありません。 file: " + file;
				return false;
			}

			long fileSize = file.length();

			// Empty files count as invalid, so copyExif refuses a zero-length source or output.
			if (fileSize <= 0) {
				String message = "ファイルサイズが0です。 size: " + fileSize;
				return false;
			}
		} catch (Exception e) {
			String message = "エラーが起こりました。 file :" + file;
			return false;
		}

		return true;
	}

	/**
	 * 1から連続して使用されているファイル番号の最大値を取得します。
	 *
	 * @param path パス
	 * @param name ファイル名
	 * @return ファイル番号(上限999999)
	 */
	public static int getNextFileNumber(String path, final String name) {
		// Returns the length of the unbroken run 1..n of used numbers, not the next free one. With
		// prefix "IMG" and files IMG1.jpg, IMG2.jpg and IMG4.jpg, the list is {1,2,4} and the
		// result is 2.
		if (DebugLog.isDebugEnabled()) {
		}

		if (path == null || name == null) {
			return 0;
		}

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matching is by case-sensitive prefix only, so subdirectories are included here
				// and filtered out by isFile below.
				return filename.startsWith(name);
			}
		};

		File[] files = new File(path).listFiles(filter);

		if (files == null || files.length <= 0) {
			return 0;
		}

		Arrays.sort(files, FILE_NAME_COMPARATOR);

		List<Integer> existNumList = new ArrayList<Integer>();

		for (File file : files) {
			if (file.isFile()) {
				String fileName = file.getName();
				int point = fileName.lastIndexOf(".");
				// A name without "." after the prefix is skipped here, and the catch below skips
				// non-numeric parts. "IMG01.jpg" counts as 1.
				if (point < name.length()) {
					continue;
				}
				// This is the text between the prefix and the last dot. "IMG-3.jpg" yields "-3",
				// which parses to -3 but is never counted because the scan below starts at 1.
				String val = fileName.substring(name.length(), point);
				Integer num = null;
				try {
					num = 0;
					num = Integer.valueOf(val);
				} catch(Exception e) {
					String message = "ファイル数の取得で数値変換に失敗しました。 val: " + val;
					continue;
				}
				existNumList.add(num);
			}
		}

		int result = 0;
		for (int i = 0; i < 999999; ++i) {
			// The scan stops at the first missing number and is capped at 999999 iterations, so
			// the result never exceeds 999999.
			if (existNumList.contains(Integer.valueOf(result + 1))) {
				// 次の番号へ
				++result;
			} else {
				// 使用されていない番号のため、終了
				break;
			}
		}

		return result;
	}

	/** ファイル名比較 */
	private static final Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {
		// Null files sort first; names compare lexicographically, so "IMG10" sorts before "IMG2".
		public int compare(File file1, File file2) {

			if (file1 == null) {
				return -1;
			}

			if (file2 == null) {
				return 1;
			}

			String fileName1 = file1.getName();
			String fileName2 = file2.getName();

			return fileName1.compareTo(fileName2);
		}
	};

	/**
	 * 撮影されたファイルをギャラリーへ追加します。
	 *
	 * @param context  コンテキスト
	 * @param file     ファイル
	 * @param mimeType MIMEタイプ
	 */
	public static void addGallery(Context context, File file, String mimeType) {
		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.addGallery mimeType: " + mimeType;
		}
		try {
			// The whole body sits in one try block. A null context, unreadable EXIF, a
			// NumberFormatException from GPS parsing or a failed insert all skip registration
			// silently.
			ContentValues values = new ContentValues();
			ContentResolver resolver = context.getContentResolver();
			values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
			// MediaStore expects seconds here, hence the division of the millisecond clock by
			// 1000.
			values.put(MediaStore.Images.Media.DATE_MODIFIED,
					Long.valueOf(System.currentTimeMillis() / 1000));
			values.put(MediaStore.Images.Media.SIZE, Long.valueOf(file.length()));
			values.put(MediaStore.Images.Media.TITLE, file.getName());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.DATA, file.getPath());

			// 地理情報を追加保存する
			ExifInterface ei = new ExifInterface(file.getAbsolutePath());

			String lat = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String lon = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String latRef = ei.getAttribute(
					ExifInterface.TAG_GPS_LATITUDE_REF);
			String lonRef = ei.getAttribute(
					ExifInterface.TAG_GPS_LONGITUDE_REF);

			// All four GPS tags must be present. Longitude is converted only after latitude
			// succeeds, and both values are stored only if both conversions succeed.
			if (lat != null && latRef != null && lon != null
					&& lonRef != null) {
				lat = Utilities.convertGpsCoordinate(lat);
				if (lat != null) {
					lon = Utilities.convertGpsCoordinate(lon);
					if (lon != null) {
						// N,Sと数値の間にスペース不要なので挿入しない
						if (latRef.startsWith("S")) {
							lat = "-" + lat;
						}
						if (lonRef.startsWith("W")) {
							lon = "-" + lon;
						}
						values.put(MediaStore.Images.Media.LONGITUDE, lon);
						values.put(MediaStore.Images.Media.LATITUDE, lat);
					}
				}
			}
			// 画像データの向きを追加
			int direction = ei.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			// Only the three pure rotations are mapped; undefined, flipped and transposed
			// orientations are all stored as 0.
			int orientation = 0;
			if (direction == ExifInterface.ORIENTATION_ROTATE_90) {
				orientation = 90;
			} else if (direction == ExifInterface.ORIENTATION_ROTATE_180) {
				orientation = 180;
			} else if (direction == ExifInterface.ORIENTATION_ROTATE_270) {
				orientation = 270;
			}
			values.put(MediaStore.Images.Media.ORIENTATION, orientation);
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception ex) {
		}
	}

	/**
	 * 画像ファイルのEXIFから指定されたタグ以外のEXIFをコピーして保存します。
	 * @param srcFile EXIFのコピー元
	 * @param outFile 出力先
	 * @param parsingTarget 出力から除外するタグ名
	 * @param modValMap 除外したタグに書き込む値
	 * @param isDeleteGps GPS情報を削除
	 * @param isRebuildThumb サムネイル変換したEXIFを再構築
	 * @return true:成功、false:失敗
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean copyExif(File srcFile, File outFile,
			List<String> parsingTarget, Map<TagInfo, Number> modValMap,
			boolean isDeleteGps, boolean isRebuildThumb) {

		if (DebugLog.isDebugEnabled()) {
			String message = "Utilities.copyExif:exclude isDeleteGps: " + isDeleteGps;
		}

		// outFile must already hold a readable, non-empty image, because its pixels are decoded
		// and re-encoded further down.
		boolean isSrcValid = isValidFile(srcFile);
		boolean isOutValid = isValidFile(outFile);
		if (!isSrcValid || !isOutValid) {
			// ファイルが不正
			return false;
		}

		TiffOutputSet outputSet;

		try {

			// 出力元EXIF読み取り
			TiffOutputSet outSet = null;
			// outSet is read only to iterate its directories and take its byte order. outputSet
			// comes from a second, separate read and is the set that gets edited and written.
			outSet = readExif(srcFile);
			if (outSet == null) {
				outSet = new TiffOutputSet();
			}

			// 出力用EXIF読み取り
			outputSet = readExif(srcFile);
			if (outputSet == null) {
				outputSet = new TiffOutputSet();
			}
			// EXIF全タグ初期化
			outputSet.getOrCreateExifDirectory();

			// 出力元のディレクトリ一覧
			List<TiffOutputDirectory> exifList = outSet.getDirectories();

			if (exifList == null || exifList.isEmpty()) {
				if (DebugLog.isDebugEnabled()) {
				}
				// With no source directories, nothing is written and outFile is left untouched,
				// yet the result is still true.
				return true;
			}

			// 指定EXIFタグ中の出力除外対象のEXIFタグを消去後EXIF再構築
			TiffOutputDirectory outputDir;

			for (TiffOutputDirectory outputTdir : exifList) {

				// アウトプットセットにディレクトリがなければ作成して返す
				outputDir = getOrCreateExifDirectory(outputSet, outputTdir);

				if (outputDir == null) {
					continue;
				}

				List<TiffOutputField> tagList = outputTdir.getFields();

				if (tagList == null || tagList.isEmpty()) {
					if (DebugLog.isDebugEnabled()) {
					}
					continue;
				}

				// EXIFに書き込みのタグをループ
				for (TiffOutputField tdir2 : tagList) {

					// 保存データ中のタグ読み取り
					TagInfo tag = tdir2.tagInfo;

					// Exclusion matches on the tag name. If modValMap holds an entry with the same
					// numeric tag, that value is written instead, using the source byte order;
					// only the first matching entry is used.
					if (parsingTarget != null && parsingTarget.contains(
							tag.name)) {
						// 出力は行わない
						// アウトプットセットに当該タグが存在する場合削除
						outputDir.removeField(tag);
						if (DebugLog.isDebugEnabled()) {
							String message = "対象外タグ名なのでスキップします。 srcTag: " + tag;
						}
						if(modValMap!=null){
							// 上書きタグが存在する場合は、当該分書き込みセット
							Iterator it = modValMap.entrySet().iterator();
							while(it.hasNext()) {
								Map.Entry<TagInfo, Number>
								entry =
								(Map.Entry<TagInfo, Number>) it.next(); 
								TagInfo key = entry.getKey();
								Number val = entry.getValue();
								if(tag.tag == key.tag){
									TiffOutputField
									outputField =
									TiffOutputField.create(key,
											outSet.byteOrder, val);
									
									outputDir.add(outputField);
									if (DebugLog.isDebugEnabled()) {
										String message = "outputField.tagInfo: " + outputField.tagInfo;
									}
									break;
								}
							}

						}
					} else if (tag.tag < 0) {
						// タグ情報が不明なものは出力しない
						String message = "Exifタグ情報が不明なのでスキップします。 srcTag: "
								+ tag;
						continue;
					} else {
						// 既に同じタグがある場合もここで現在の値で上書き
						outputDir.removeField(tag);
						outputDir.add(tdir2);
						if (DebugLog.isDebugEnabled()) {
							String message = "srcTag: " + tag;
						}
					}
				}
			}


			/************** GPS情報削除記述 **************/

			// GPS消去
			if(isDeleteGps){
				// All GPS tags except the version ID are removed, so the GPS directory stays
				// present but carries no position.
				TiffOutputDirectory gpsDir = outputSet.getGPSDirectory();
				if(gpsDir!=null){
					for(TagInfo key : GPSTagConstants.ALL_GPS_TAGS){
						if(!key.equals(GPSTagConstants.GPS_TAG_GPS_VERSION_ID)){
							gpsDir.removeField(key);

							if (DebugLog.isDebugEnabled()) {
								String
								message =
								"remove gpsTag: " + key;
							}
						}
					}
				}
			}


			/************** サムネイルを再構築 **************/

			boolean isThumb = false;
			// For each source directory that carries a JPEG thumbnail, the same-type output
			// directory gets a new thumbnail. It is rendered from outFile at the original
			// thumbnail's width and height, and the original offset is kept.
			if (isRebuildThumb) {
				List<TiffOutputDirectory> bmpDirList = outputSet.getDirectories();

				if (bmpDirList == null || bmpDirList.isEmpty()) {
					if (DebugLog.isDebugEnabled()) {
					}
					return true;
				}

				for (TiffOutputDirectory bitmapDir : exifList) {

					if (bitmapDir == null || bitmapDir.getRawJpegImageData() == null
							) {
						continue;
					}

					if (DebugLog.isDebugEnabled()) {
					}

					for (TiffOutputDirectory orgDir : bmpDirList) {

						// 同一タイプのサムネイルのみ処理
						if (bitmapDir.type != orgDir.type) {
							continue;
						}

						// 元のサムネイル画像を取得
						JpegImageData jpegRepr = bitmapDir
								.getRawJpegImageData();
						// The old thumbnail is decoded only to learn its dimensions; if it cannot
						// be decoded, that directory keeps its old thumbnail.
						Bitmap imageFrame = BitmapFactory.decodeByteArray(
								jpegRepr.data, 0,
								jpegRepr.data.length);

						if (imageFrame != null) {
							// 出力ファイルから同じサイズのサムネイルデータを生成
							byte[] thumbData = BitmapUtils.getScaledJpegBytes(
									outFile,
									imageFrame.getWidth(), imageFrame.getHeight());
							if (thumbData != null) {
								// サムネイルビットマップ上書き
								orgDir.setJpegImageData(
										new JpegImageData(jpegRepr.offset, thumbData.length,
												thumbData));
								// isThumb records that at least one thumbnail was replaced; the
								// break moves on to the next source directory.
								isThumb = true;
								break;
							}
						}
					}
				}

			} // end isRebuildThumb

			
			
			/************** EXIF文字列変更 **************/
			if ((modValMap!=null && !modValMap.isEmpty()) || isDeleteGps || (isThumb && isRebuildThumb)){
				// 日付を変更後日時に上書き
				TiffOutputDirectory modDateDir = outputSet.getRootDirectory();
				if (modDateDir != null) {

					// 変更後日時を生成
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
					Date now = new Date();
					String dateVal = dateFormat.format(now);
					byte[] dateBytes = TiffFieldTypeConstants.FIELD_TYPE_ASCII
							.writeData(dateVal, outSet.byteOrder);
					TiffOutputField modDateField = new TiffOutputField(
							ExifTagConstants.EXIF_TAG_MODIFY_DATE.tag,
							ExifTagConstants.EXIF_TAG_MODIFY_DATE,
							TiffFieldTypeConstants.FIELD_TYPE_ASCII, dateBytes.length, dateBytes);
					// The date goes into the root directory; removing first replaces any existing
					// ModifyDate instead of adding a duplicate.
					modDateDir.removeField(modDateField.tagInfo);
					modDateDir.add(modDateField);

					if (DebugLog.isDebugEnabled()) {
						String
						message =
						"modDateField.tagInfo: "
								+ modDateField.tagInfo
								+ " dateVal: " + dateVal;
					}
				}
			} // end modValMap || isDeleteGps || isRebuildThumb
		} catch (Exception ex) {
			// Any EXIF failure returns false before any file is written.
			return false;
		}

		// 一時ファイル作成
		File tmpFile = new File(outFile.getAbsolutePath() + ".tmp");
		OutputStream os = null;

		try {
			// The output image is decoded and re-compressed at JPEG quality 80, so its pixel data
			// is re-encoded on every call. The EXIF rewrite afterwards leaves those new bytes
			// unchanged. A failed decode gives a null bitmap, and the resulting exception lands in
			// the catch.
			Bitmap bmp = BitmapFactory.decodeFile(outFile.getAbsolutePath());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			byte[] bmpByte = bos.toByteArray();

			// 出力用セットのEXIFを付けて書き込み
			os = new BufferedOutputStream(new FileOutputStream(tmpFile));
			ExifRewriter rewriter =
					new ExifRewriter();
			rewriter.updateExifMetadataLossless(bmpByte, os, outputSet);
			os.close();
		} catch (Exception ex) {
			// The partial temp file is removed so a failed run leaves only the original outFile.
			tmpFile.delete();
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e2) {
			}
		}

		// 元ファイルを削除し、一時ファイルで置き換える
		if (outFile.delete()) {
			tmpFile.renameTo(outFile);
		} else {
			tmpFile.delete();
			return false;
		}

		return true;
	}

	/**
	 * アウトプットセットにディレクトリがなければ作成して返す
	 *
	 * @param outputSet 出力セット
	 * @param outputTdir ディレクトリ
	 */
	private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet outputSet, TiffOutputDirectory outputTdir)
			throws ImageWriteException {
		if (DebugLog.isDebugEnabled()) {
			String
			message =
			"Utilities.getOrCreateExifDirectory "
					+ "outputDir.type: " + outputTdir.type;
		}
		TiffOutputDirectory outputDir;
		// Never returns null: an existing directory of that type is reused, otherwise an empty one
		// is created and registered in outputSet.
		outputDir = outputSet.findDirectory(outputTdir.type);
		if (outputDir == null) {
			outputDir = new TiffOutputDirectory(outputTdir.type);
			outputSet.addDirectory(outputDir);
		}
		return outputDir;
	}

	/**
	 * 機内モードONか否かを判断します。
	 *
	 * @return true:機内モードON
	 */
	public static boolean isAirplaneModeOn(Application application) {

		if (DebugLog.isDebugEnabled()) {
		}

		// A null application reports airplane mode as off.
		if (application == null) {
			return false;
		}

		// 機内モード ON
		int enabled = 0;
		ContentResolver cr = application.getContentResolver();
		try {
			enabled = Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON);
		} catch (Exception e) {
			// 取得に失敗した場合はOFFとして扱う
		}

		// Only the value 1 counts as on; any other stored value reads as off.
		return enabled == 1;
	}

	/**
	 * ダイアログの文字サイズを大きくします。
	 *
	 * @param dialog ダイアログ
	 */
	public static void applyLargeText(Dialog dialog) {
		if (DebugLog.isDebugEnabled()) {
		}

		// The dialog must already be showing because its content views, looked up below, exist
		// only after it has been created.
		if(dialog == null || !dialog.isShowing()){
			if (DebugLog.isInfoEnabled()) {
			}
			return;
		}

		// API 14未満は対象外
		if(!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			return;
		}


		// メッセージ
		TextView textView = dialog.findViewById(android.R.id.message);
		if(textView!=null){
			// All the text views touched here are set to 18 density-independent pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}

		// 肯定ボタン
		Button button = dialog.findViewById(android.R.id.button1);
		if(button!=null){
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
		// 否定ボタン
		button = dialog.findViewById(android.R.id.button2);
		if(button!=null){
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}
		// 中立ボタン
		button = dialog.findViewById(android.R.id.button3);
		if(button!=null){
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}

		// タイトル
		final int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
		textView = dialog.findViewById(titleId);
		if(textView!=null){
			// 複数行で表示する
			textView.setSingleLine(false);

			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}

		// アラートダイアログ・リスト
		ListView list = ((AlertDialog)dialog).getListView();

		if(list==null){
			return;
		}

		// チェックした項目
		final int position = list.getCheckedItemPosition();

		final ListAdapter adapter = list.getAdapter();
		// The wrapper delegates every call to the original adapter and changes only getView.
		list.setAdapter(new ListAdapter() {
			@Override
			public boolean areAllItemsEnabled() {
				return adapter.areAllItemsEnabled();
			}

			@Override
			public boolean isEnabled(int position) {
				return adapter.isEnabled(position);
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public boolean hasStableIds() {
				return adapter.hasStableIds();
			}

			@Override
			public boolean isEmpty() {
				return adapter.isEmpty();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = adapter.getView(position, convertView, parent);
				// Each row view is assumed to be a TextView, as in the platform's simple list and
				// choice layouts; any other row type fails this cast.
				TextView convertTextView = (TextView) view;
				convertTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				return view;
			}

			@Override
			public void unregisterDataSetObserver(
					DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}
		});

		// チェックした項目
		list.setItemChecked(position, true);
	}

	/**
	 * メールを送信します。
	 *
	 * @param activity アクティビティ
	 * @param subject  件名
	 * @param message  本文
	 * @return true：エラーなし、false:アドレス未設定
	 */
	public static boolean sendMail(Activity activity, String subject, String message) {

		if (DebugLog.isDebugEnabled()) {
		}
		// Null arguments return false without starting anything.
		if (activity == null || subject == null || message == null) {
			String
			msg = "activity or mailInfo is null. "
					+ "subject :" + subject;
			return false;
		}
		// ACTION_SENDTO with a bare "mailto:" URI limits the chooser to apps that handle email,
		// leaving the recipient blank.
		Uri uri = Uri.parse("mailto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);

		String title = activity.getResources().getString(R.string.IDS_MAIL);
		try {
			activity.startActivity(Intent.createChooser(intent, title));
		} catch(ActivityNotFoundException ex) {
			String
			msg = "メールアドレス未設定です。 "
					+ "subject :" + subject;
			return false;
		}

		return true;
	}
}
