/*
 * Static lookup tables that map camera setting names and values to this app's string and drawable
 * resources. The static initializers fill them once, when the class is first used. settingNames is
 * an ordered list of setting names, stringResourceIds maps a setting value to its display label,
 * and drawableIds maps white-balance values to icons. The collections are public, mutable and
 * shared, so anything added to them is seen by every caller. A lookup for an unlisted key returns
 * null, which callers must handle.
 */
package jp.garvefen.oacentral.opcsetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.garvefen.oacentral.R;

/**
 * 設定イメージと設定Preference文字列リソースなどの定数テーブル
 */
public class SettingResources {
	/** 設定値->文字列リソースIDテーブル */
	public static final Map<String,Integer> stringResourceIds;
	/** 設定名->ドローアブルIDテーブル */
	public static final Map<String,Integer> drawableIds;
	/** 設定名リスト */
	public static final ArrayList<String> settingNames = new ArrayList<String>();

	static {
		// Names are listed in the order added here, so callers iterating settingNames see the 18
		// settings in this sequence.
		settingNames.add("COLORTONE");
		settingNames.add("IMAGESIZE");
		settingNames.add("COMPRESSIBILITY_RATIO");
		settingNames.add("QUALITY_MOVIE");
		settingNames.add("ISO");
		settingNames.add("SLEEP");
		settingNames.add("SOUND_VOLUME_LEVEL");
		settingNames.add("TAKEMODE");
		settingNames.add("QUALITY_MOVIE_SHORT_MOVIE_RECORD_TIME");
		settingNames.add("MONOTONECOLOR_MONOCHROME");
		settingNames.add("MONOTONEFILTER_MONOCHROME");
		settingNames.add("WB");
		settingNames.add("ASPECT_RATIO");
		settingNames.add("RAW");
		settingNames.add("LENS_RESET");
		settingNames.add("WIFI_PSWD");
		settingNames.add("WIFI_CH");
		settingNames.add("BATTERY_LEVEL");
	}

	static {
		// Picture style ------------------------------------------------------------
		stringResourceIds = new HashMap<String,Integer>();
		// Keys are matched exactly, including case, so FLAT and Monotone must arrive spelled as
		// listed.
		stringResourceIds.put("FLAT", R.string.IDS_OA_FLAT_CAPITAL);
		stringResourceIds.put("NATURAL", R.string.IDS_OA_PICTURE_MODE_NATURAL);
		stringResourceIds.put("Monotone", R.string.IDS_OA_PICTURE_MODE_MONOTONE);
		stringResourceIds.put("Portrait", R.string.IDS_OA_PORTRAT);
		stringResourceIds.put("I_FINISH", R.string.IDS_OA_IFINISH);
		stringResourceIds.put("VIVID", R.string.IDS_OA_VIVIDS_CAPITAL);
		stringResourceIds.put("ePortrait", R.string.IDS_OA_SCENE_E_PORTRAIT);
		// Monochrome tone
		stringResourceIds.put("NORMAL", R.string.IDS_OA_N_NEUTRAL);
		stringResourceIds.put("YELLOW", R.string.IDS_OA_YE_YELLOW);
		stringResourceIds.put("ORANGE", R.string.IDS_OA_OR_ORANGE);
		stringResourceIds.put("RED", R.string.IDS_OA_R_RED);
		stringResourceIds.put("GREEN", R.string.IDS_OA_G_GREEN);
		// Monochrome filter
		stringResourceIds.put("LIKE_SEPIA", R.string.IDS_OA_S_SEPIA);
		stringResourceIds.put("LIKE_BLUE", R.string.IDS_OA_B_BLUE);
		stringResourceIds.put("LIKE_PURPLE", R.string.IDS_OA_P_PURPLE);
		// LIKE_GREEN and GREEN share one label resource, so both values show the same text.
		stringResourceIds.put("LIKE_GREEN", R.string.IDS_OA_G_GREEN);
		// Image size
		stringResourceIds.put("4608x3456", R.string.IDS_OA_16M_DETAILS);
		stringResourceIds.put("3200x2400", R.string.IDS_OA_8M_DETAILS);
		stringResourceIds.put("2560x1920", R.string.IDS_OA_5M_DETAILS);
		stringResourceIds.put("1920x1440", R.string.IDS_OA_FULLHD_DETAILS);
		stringResourceIds.put("1600x1200", R.string.IDS_OA_2M_DETAILS);
		stringResourceIds.put("1280x960", R.string.IDS_OA_HD_DETAILS);
		stringResourceIds.put("1024x768", R.string.IDS_OA_08M_DETAILS);
		stringResourceIds.put("640x480", R.string.IDS_OA_VGA_DETAILS);
		// Compressibility ratio
		stringResourceIds.put("CMP_2_7", R.string.IDS_OA_SUPERFINE);
		stringResourceIds.put("CMP_4", R.string.IDS_OA_FINE);
		stringResourceIds.put("CMP_8", R.string.IDS_OA_NORMAL);
		stringResourceIds.put("CMP_12", R.string.IDS_OA_BASIC);
		// Movie quality
		stringResourceIds.put("QUALITY_MOVIE_FULL_HD_FINE", R.string.IDS_OA_FULL_HD_FINE);
		stringResourceIds.put("QUALITY_MOVIE_FULL_HD_NORMAL", R.string.IDS_OA_FULL_HD_NORMAL);
		stringResourceIds.put("QUALITY_MOVIE_HD_FINE", R.string.IDS_OA_HD_FINE);
		stringResourceIds.put("QUALITY_MOVIE_HD_NORMAL", R.string.IDS_OA_HD_NORMAL);
		stringResourceIds.put("QUALITY_MOVIE_SHORT_MOVIE", R.string.IDS_OA_CLIP_FULLHD_NORMAL);
		// Aspect Ratio
		stringResourceIds.put("04_03", R.string.IDS_OA_4_3_ASPECT);
		stringResourceIds.put("03_02", R.string.IDS_OA_3_2_ASPECT);
		stringResourceIds.put("16_09", R.string.IDS_OA_16_9_ASPECT);
		stringResourceIds.put("06_06", R.string.IDS_OA_6_6_ASPECT);
		// White Balance
		stringResourceIds.put("WB_AUTO", R.string.IDS_OA_WB_AUTO);
		stringResourceIds.put("MWB_FINE", R.string.IDS_OA_WB_FINE_WEATHER);
		stringResourceIds.put("MWB_SHADE", R.string.IDS_OA_WB_SHADE);
		stringResourceIds.put("MWB_CLOUD", R.string.IDS_OA_WB_CLOUDY_WEATHER);
		stringResourceIds.put("MWB_LAMP", R.string.IDS_OA_WB_TUNGSTEN_LIGHT);
		stringResourceIds.put("MWB_FLUORESCENCE1", R.string.IDS_OA_WB_FLUORESCENT);
		stringResourceIds.put("MWB_WATER_1", R.string.IDS_OA_WB_UNDERWATER);

		// Sleep
		stringResourceIds.put("1", R.string.IDS_OA_1MIN);
		stringResourceIds.put("3", R.string.IDS_OA_3MIN);
		stringResourceIds.put("5", R.string.IDS_OA_5MIN);
		stringResourceIds.put("10", R.string.IDS_OA_10MIN);

	}
	static {
		// Only the seven white-balance values have icons, and each of these keys also has a label
		// in stringResourceIds.
		drawableIds = new HashMap<String,Integer>();
		// White Balance
		drawableIds.put("WB_AUTO", R.drawable.a02i62_wb_auto);
		drawableIds.put("MWB_FINE", R.drawable.a02i62_wb_5300k);
		drawableIds.put("MWB_SHADE", R.drawable.a02i62_wb_7500k);
		drawableIds.put("MWB_CLOUD", R.drawable.a02i62_wb_6000k);
		drawableIds.put("MWB_LAMP", R.drawable.a02i62_wb_3000k);
		drawableIds.put("MWB_FLUORESCENCE1", R.drawable.a02i62_wb_4000k);
		drawableIds.put("MWB_WATER_1", R.drawable.a02i62_wb_underwater);
	}
}
