/*
 * Stores one sample's name and its group labels, one per category column, and answers lookups by
 * column index and by label membership.
 */
package willow;

import java.util.ArrayList;

public class SampleEntry {
	private String sampleName;
	ArrayList<String> categoryGroups;
	public SampleEntry (String sName, ArrayList<String> cGroups) {
		// Copies the caller's list, so later edits to that list leave this entry unchanged.
		categoryGroups = new ArrayList<String>(cGroups);
		this.setSampleName(sName);
	}
	public Boolean isGroupInList(String qGroup) {
		return (categoryGroups.contains(qGroup));
	}
	public String getSampleName() {
		return sampleName;
	}
	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}
	public String getGroupValueInColumn(int colNo) {
		return categoryGroups.get(colNo);
	}
}
