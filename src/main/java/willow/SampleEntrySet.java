/*
 * Collects samples and the category column names they are labelled under, keeping both lists in
 * insertion order. Names act as unique keys: adding an existing category or sample name is refused
 * with -1, and lookups scan linearly.
 */
package willow;

import java.util.ArrayList;

public class SampleEntrySet {
	private ArrayList<SampleEntry> sampleEntries;
	private ArrayList<String> categoryNames;
	public SampleEntrySet() {
		this.setCategoryNames(new ArrayList<String>());
		this.setSampleEntries(new ArrayList<SampleEntry>());
	}
	/**
	 * Returns the new category count, so the first category gets 1; a repeated name returns -1 and
	 * changes nothing.
	 */
	public int addCategory(String name){
		if (!getCategoryNames().contains(name)) {
			getCategoryNames().add(name);			
			return getCategoryNames().size();
		}
		return -1;	
	}
	public int addSampleEntry(String sName, ArrayList<String> sGroups) {
		for (SampleEntry sEntry: sampleEntries) {
			if (sEntry.getSampleName().equals(sName)) {
				return -1;
			}
		}
		sampleEntries.add(new SampleEntry(sName, sGroups));
		// The result is the number of category names, not samples; with three categories every
		// accepted sample returns 3.
		return getCategoryNames().size();
	}
	public SampleEntry getSampleEntryByName(String qName) {
		for (SampleEntry sampleEntry: getSampleEntries()) {
			if (sampleEntry.getSampleName().equals(qName)) {
				return sampleEntry;
			}
		}
		return null;
	}
	public ArrayList<String> getCategoryNames() {
		return categoryNames;
	}
	public void setCategoryNames(ArrayList<String> categoryNames) {
		this.categoryNames = categoryNames;
	}
	public ArrayList<SampleEntry> getSampleEntries() {
		return sampleEntries;
	}
	public int getNoOfSamples() {
		return sampleEntries.size();
	}
	public void setSampleEntries(ArrayList<SampleEntry> sampleEntries) {
		this.sampleEntries = sampleEntries;
	}
}
