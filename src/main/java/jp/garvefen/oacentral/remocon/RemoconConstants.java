/*
 * Static lookup tables: battery state names to levels 0 to 3, numeric aspect codes to string
 * resource ids, and an ordered list of feature property names. Static blocks fill them once, when
 * the class loads.
 */
package jp.garvefen.oacentral.remocon;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.garvefen.oacentral.R;

public class RemoconConstants {
    /**
     * The SUPPLY_ names share levels with the plain ones: EMPTY and EMPTY_AC are 0, WARNING 1, LOW
     * 2, FULL 3. UNKNOWN and CHARGE also map to 0.
     */
    public static final Map<String, Integer> batteryLevels = new HashMap<>();
    static {
        batteryLevels.put("UNKNOWN", 0);
        batteryLevels.put("CHARGE", 0);
        batteryLevels.put("EMPTY", 0);
        batteryLevels.put("WARNING", 1);
        batteryLevels.put("LOW", 2);
        batteryLevels.put("FULL", 3);
        batteryLevels.put("EMPTY_AC", 0);
        batteryLevels.put("SUPPLY_WARNING", 1);
        batteryLevels.put("SUPPLY_LOW", 2);
        batteryLevels.put("SUPPLY_FULL", 3);
    }

    @SuppressLint("UseSparseArrays")
    public static final Map<Integer, Integer> aspectNameResIds = new HashMap<>();
    static {
        aspectNameResIds.put(512, R.string.IDS_OA_ASPECT);
        aspectNameResIds.put(513, R.string.IDS_OA_4_3_ASPECT);
        aspectNameResIds.put(514, R.string.IDS_OA_16_9_ASPECT);
        aspectNameResIds.put(515, R.string.IDS_OA_6_6_ASPECT);
        aspectNameResIds.put(516, R.string.IDS_OA_3_2_ASPECT);
    }

    public static final ArrayList<String> featureNames = new ArrayList<>();
    static {
        featureNames.add("TAKE_DRIVE");
        featureNames.add("AE");
        featureNames.add("FACE_SCAN");
        featureNames.add("COLORTONE");
        featureNames.add("FOCUS_STILL");
        featureNames.add("ISO");
    }
}
