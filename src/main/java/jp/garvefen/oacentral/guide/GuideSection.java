/*
 * Defines the seven guide ids, their display order and their localized titles. For a given id, it
 * builds a GuideSection whose ordered Items each pair a step text with a drawable. getGuideIds
 * feeds the menu list, getSectionTitle supplies both menu rows and section titles, and
 * createSection is used by detail screens, which copy the items out through copyItemsTo. All text
 * comes from string resources of the given Context, so results follow its locale. The FAQ id has a
 * title but no case in createSection, so its section has no title and no items.
 */
package jp.garvefen.oacentral.guide;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oacentral.R;

public class GuideSection
{
    /**
     * Ids run from 1 to 7 with no gaps; the menu's click handling and both switches in this class
     * key on these values.
     */
    public static final int GUIDE_ID_PARTS = 1;
    public static final int GUIDE_ID_CHARGING = 2;
    public static final int GUIDE_ID_INSERT = 3;
    public static final int GUIDE_ID_ATTACH_LENS = 4;
    public static final int GUIDE_ID_ATTACH_AIRCUP = 5;
    public static final int GUIDE_ID_WIFICONNECT = 6;
    public static final int GUIDE_ID_FAQ = 7;

    /**
     * Returns a new list on each call, so callers may keep or change it. Its order sets the menu
     * row order and the bracketed numbers; for example, WIFICONNECT at index 5 is shown as [6].
     */
    public static ArrayList<Integer> getGuideIds()
    {
        ArrayList<Integer> guides = new ArrayList<Integer>();
        guides.add(GUIDE_ID_PARTS);
        guides.add(GUIDE_ID_CHARGING);
        guides.add(GUIDE_ID_INSERT);
        guides.add(GUIDE_ID_ATTACH_LENS);
        guides.add(GUIDE_ID_ATTACH_AIRCUP);
        guides.add(GUIDE_ID_WIFICONNECT);
        guides.add(GUIDE_ID_FAQ);
        return guides;
    }

    private String title;
    /**
     * Items in the order they were added; copyItemsTo is the only way they are read out.
     */
    private List<Item> items = new ArrayList<Item>();
    public void setTitle(String title)
    {
        this.title = title;
    }
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Unknown ids, and the FAQ id, fall to the default branch and return an empty section with a
     * null title. A null guideId throws NullPointerException when the switch unboxes it.
     */
    public static GuideSection createSection(Context context, Integer guideId)
    {
        Resources resources = context.getResources();
        GuideSection section = new GuideSection();
        // One variable is reused: each step creates a new Item, fills it and adds it before the
        // next one is created. List position follows the order of the addItem calls.
        Item item = null;
        switch(guideId)
        {
            case GUIDE_ID_PARTS:
            {
                // The section title comes from getSectionTitle, so it always matches the menu row
                // text.
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                // Each parts item joins its lines with newline separators and no trailing newline;
                // the first and second items have four lines, and the third has five.
                String str = resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_1_1) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_1_2) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_1_3) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_1_4);
                item.setText(str);
                item.setOrder(0);
                item.setImageId(R.drawable.guide_01);
                section.addItem(item);
                item = new Item();
                str = resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_2_1) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_2_2) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_2_3) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_2_4);
                item.setText(str);
                item.setOrder(1);
                item.setImageId(R.drawable.guide_02);
                section.addItem(item);
                item = new Item();
                str = resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_3_1) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_3_2) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_3_3) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_3_4) + "\n";
                str += resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_3_5);
                item.setText(str);
                item.setOrder(2);
                item.setImageId(R.drawable.guide_03);
                section.addItem(item);
            }
                break;
            // Three steps, each with one string and one image.
            case GUIDE_ID_CHARGING:
            {
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_CHARGING_1));
                item.setOrder(0);
                item.setImageId(R.drawable.guide_04);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_CHARGING_2));
                item.setOrder(1);
                item.setImageId(R.drawable.guide_06);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_CHARGING_3));
                item.setOrder(2);
                item.setImageId(R.drawable.guide_07);
                section.addItem(item);
            }
                break;
            case GUIDE_ID_INSERT:
            {
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_INSERT_CARD_1));
                item.setOrder(0);
                item.setImageId(R.drawable.guide_08);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_INSERT_CARD_2));
                item.setOrder(1);
                item.setImageId(R.drawable.guide_10);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_INSERT_CARD_3));
                item.setOrder(2);
                item.setImageId(R.drawable.guide_12);
                section.addItem(item);
            }
                break;
            // Six steps, one string and one image each.
            case GUIDE_ID_ATTACH_LENS:
            {
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_1));
                item.setOrder(0);
                item.setImageId(R.drawable.guide_15);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_2));
                item.setOrder(1);
                item.setImageId(R.drawable.guide_17);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_3));
                item.setOrder(2);
                item.setImageId(R.drawable.guide_19);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_4));
                item.setOrder(3);
                item.setImageId(R.drawable.guide_20);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_5));
                item.setOrder(4);
                item.setImageId(R.drawable.guide_22);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_6));
                item.setOrder(5);
                item.setImageId(R.drawable.guide_23);
                section.addItem(item);
            }
                break;
            // Seven steps. The title uses the _1 string (see getSectionTitle), the first step uses
            // _0, and the remaining steps use _2 through _7.
            case GUIDE_ID_ATTACH_AIRCUP:
            {
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_0));
                item.setOrder(0);
                item.setImageId(R.drawable.guide_26);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_2));
                item.setOrder(1);
                item.setImageId(R.drawable.guide_27);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_3));
                item.setOrder(2);
                item.setImageId(R.drawable.guide_28);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_4));
                item.setOrder(3);
                item.setImageId(R.drawable.guide_30);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_5));
                item.setOrder(4);
                item.setImageId(R.drawable.guide_31);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_6));
                item.setOrder(5);
                item.setImageId(R.drawable.guide_33);
                section.addItem(item);
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_7));
                item.setOrder(6);
                item.setImageId(R.drawable.guide_34);
                section.addItem(item);
            }
                break;
            // A single step; GuideSettingInfoActivity reads it as item 0.
            case GUIDE_ID_WIFICONNECT:
            {
                section.setTitle(GuideSection.getSectionTitle(context, guideId));
                item = new Item();
                item.setText(resources.getString(R.string.IDS_OA_GUIDE_WIFI_CONNECT_1));
                item.setOrder(0);
                item.setImageId(R.drawable.guide_36);
                section.addItem(item);
            }
                break;
            default:
                break;
        }

        return section;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addItem(Item item)
    {
        this.items.add(item);
    }

    /**
     * Appends to the caller's list rather than replacing its contents. The Item objects are
     * shared, not copied, so changing one also changes it in this section.
     */
    public void copyItemsTo(List<Item> list)
    {
        list.addAll(this.items);
    }

    /**
     * Returns null for any id outside 1 to 7, and the menu adapter checks for that null. A null
     * guideId throws NullPointerException on unboxing.
     */
    public static String getSectionTitle(Context context, Integer guideId)
    {
        String title = null;
        Resources resources = context.getResources();
        switch(guideId)
        {
            case GUIDE_ID_PARTS:
                title = resources.getString(R.string.IDS_OA_GUIDE_PARTS_NAME_1_0);
                break;
            case GUIDE_ID_CHARGING:
                title = resources.getString(R.string.IDS_OA_GUIDE_CHARGING_0);
                break;
            case GUIDE_ID_INSERT:
                title = resources.getString(R.string.IDS_OA_GUIDE_INSERT_CARD_0);
                break;
            case GUIDE_ID_ATTACH_LENS:
                title = resources.getString(R.string.IDS_OA_GUIDE_ATTACH_LENS_0);
                break;
            // The air cup title uses the _1 string rather than _0.
            case GUIDE_ID_ATTACH_AIRCUP:
                title = resources.getString(R.string.IDS_OA_GUIDE_ATTACH_AIRCUP_1);
                break;
            case GUIDE_ID_WIFICONNECT:
                title = resources.getString(R.string.IDS_OA_GUIDE_WIFI_CONNECT_0);
                break;
            case GUIDE_ID_FAQ:
                title = resources.getString(R.string.IDS_OA_GUIDE_FAQ_0);
                break;
        }
        return title;
    }

    /**
     * One guide step: the text shown and the drawable resource id of its image; imageId stays null
     * until setImageId is called.
     */
    public static class Item
    {
        private Integer imageId;
        private String  text;
        public Item()
        {
        }
        public void setOrder(Integer order)
        {
        }
        public void setText(String text)
        {
            this.text = text;
        }
        public String getText()
        {
            return text;
        }
        public void setImageId(Integer imageId)
        {
            this.imageId = imageId;
        }
        public Integer getImageId()
        {
            return imageId;
        }
    }
}
