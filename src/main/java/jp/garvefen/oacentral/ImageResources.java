package jp.garvefen.oacentral;

/**
 * Preset main images. imageIds are the thumbnails shown in the selection grid and
 * mainImageResIds the full images; both are indexed by the same grid position.
 */
public class ImageResources {

    public static int[] imageIds = {
            R.drawable.main_img_thumb01,
            R.drawable.main_img_thumb02,
            R.drawable.main_img_thumb03,
            R.drawable.main_img_thumb04,
            R.drawable.main_img_thumb05,
            R.drawable.main_img_thumb06,
    };

    public static int[] mainImageResIds = {
            R.drawable.main_img01,
            R.drawable.main_img02,
            R.drawable.main_img03,
            R.drawable.main_img04,
            R.drawable.main_img05,
            R.drawable.main_img06,
    };
}
