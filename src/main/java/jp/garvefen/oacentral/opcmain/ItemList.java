/*
 * Collects ContentItem entries in an ArrayList and sorts them in place by ascending sortOrder
 * through ItemComparator. getItems returns the live list, so changes made by callers and the sort
 * act on the same instance.
 */
package jp.garvefen.oacentral.opcmain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemList {

	List<ContentItem> items = null;

	public ItemList() {
		items = new ArrayList<ContentItem>();
	}

	public void addItem(ContentItem item) {
		items.add(item);
	}

	public List<ContentItem> getItems() {
		return items;
	}

	public void sortItems() {
		if(items.size() > 0) {
			Collections.sort(items, new ItemComparator());
		}
	}
	
	public void setTitle(String argTitle) {
	}

	public void setSubtitle(String argSubtitle) {

	}

	public void setPosition(int argPosition) {
	}

	public void setFilter(String argFilter) {
	}
	
	public void clearItems() {
		items.clear();
	}

	public class ItemComparator implements Comparator<ContentItem> {

		@Override
		public int compare(ContentItem lhs, ContentItem rhs) {
			// Integer.compare avoids the overflow a subtraction could give, e.g. Integer.MIN_VALUE
			// compared against 1.
			return Integer.compare(lhs.getSortOrder(), rhs.getSortOrder());
		}	
	}		
}
