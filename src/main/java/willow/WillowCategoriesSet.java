/*
 * Keeps an ordered list of categories, each owning its groups, and finds them by name with linear
 * scans. Category IDs are 1-based positions in that list, and -1 means absent; addNewCategory
 * relies on this to reject duplicates and to report the new position.
 */
package willow;

import java.util.ArrayList;
import java.util.List;

public class WillowCategoriesSet {
	private List<WillowCategory> willowCategories;
	public WillowCategoriesSet() {
		willowCategories = new ArrayList<>();
	}
	/**
	 * Counts from 1, so the first category is ID 1; if a name occurs twice, the earliest wins.
	 */
	public int getCategoryIDByName(String qName) {
		int w = 1;
		for (WillowCategory wCat: this.getWillowCategories()) {
			if (wCat.getCategoryName().equals(qName)) {
				return w;
			}
			++w;
		}
		return -1;
	}
	public int getSizeOfLargestCategory() {
		int largestCategory = 0;
		for (WillowCategory wCat: this.getWillowCategories()) {
			if (wCat.getCategoryGroups().size() > largestCategory) {
				largestCategory = wCat.getCategoryGroups().size();
			}
		}
		return largestCategory;
	}
	public WillowCategory getCategoryByName(String qName) {
		for (WillowCategory wCat: this.getWillowCategories()) {
			if (wCat.getCategoryName().equals(qName)) {
				return wCat;
			}
		}
		return null;
	}
	/**
	 * Adds the group even if that name is already present, and returns the category's new group
	 * count, or -1 when no category has this name.
	 */
	public int addGroupToCategoryByName(String catName, String grpName) {
		for (WillowCategory wCat: this.getWillowCategories()) {
			if (wCat.getCategoryName().equals(catName)) {
				wCat.addGroup(grpName);
				return wCat.getCategoryGroups().size();
			}
		}
		return -1;
	}
	public int addNewCategory(String catName) {
		if (getCategoryIDByName(catName)>=0) {
			return -1;
		} else {
			this.getWillowCategories().add(new WillowCategory(catName));
			// The name was absent, so it is now last: with two categories already present this
			// returns 3.
			return this.getCategoryIDByName(catName);
		}
	}
	public int getNoOfCategories() {
		return this.getWillowCategories().size();
	}
	public String reportCategoriesAndGroups() {
		String catString = "";
		for (WillowCategory wCat: this.getWillowCategories()) {
			catString = catString.concat(wCat.printCategoryNames()); 
		}
		return catString;
	}
	public List<WillowCategory> getWillowCategories() {
		return willowCategories;
	}
}
