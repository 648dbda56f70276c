/*
 * Accumulates distance sums and member counts for one category and for each of its groups, then
 * turns them into dispersion ratios. Callers feed distances through incWithinSum/incBetweenSum and
 * incGroupWithinSum/incGroupBetweenSum, then call calcCDR and calcAllGroupGDRs. The print methods
 * only read stored ratios, so printing before those calls shows the initial 0.
 */
package willow;

import java.util.ArrayList;

public class WillowCategory {
	private String categoryName;
	private ArrayList<WillowGroup> categoryGroups;
	/**
	 * cdr holds the last calcCDR result, or 0 before any call.
	 */
	private double withinCategorySum, betweenCategorySum, cdr;
	private int withinCategoryMemberCount, betweenCategoryMemberCount;
	public WillowCategory (String newCatName) {
		this.categoryName = newCatName;
		this.categoryGroups = new ArrayList<WillowGroup>();
		this.setWithinCategorySum(0); 
		this.setWithinCategoryMemberCount(0); 
		this.setBetweenCategorySum(0); 
		this.setBetweenCategoryMemberCount(0);
		this.setCdr(0);
	}
	
	public double incWithinSum(double dSum) {
		this.setWithinCategorySum(this.getWithinCategorySum() + dSum);
		this.setWithinCategoryMemberCount(this.getWithinCategoryMemberCount() + 1);
		return this.getWithinCategorySum();		
	}
	public double incBetweenSum(double dSum) {
		// Each between distance is counted twice in both sum and count, so dSum 1.5 adds 3.0 and 2
		// members; because the count doubles too, the mean is unchanged.
		this.setBetweenCategorySum(this.getBetweenCategorySum() + 2 * dSum);
		this.setBetweenCategoryMemberCount(this.getBetweenCategoryMemberCount() + 2);
		return this.getBetweenCategorySum();		
	}
	public double calcCDR() {
		// This is mean within distance over mean between distance: a within sum of 4 over 2
		// members and a between sum of 12 over 4 members give (4*4)/(12*2) ≈ 0.667. With a zero
		// denominator, the double division gives Infinity or NaN instead of throwing.
		this.setCdr((this.getWithinCategorySum() * this.getBetweenCategoryMemberCount()) / (this.getBetweenCategorySum() * this.getWithinCategoryMemberCount()));
		return this.getCdr();
	}
	public void calcAllGroupGDRs() {
		for (WillowGroup wGroup : this.getCategoryGroups()) {
			wGroup.calcGDR();
		}
	}
	
	public WillowGroup getWillowGroupByName(String qName) {
		for (WillowGroup wGroup : categoryGroups) {
			if (wGroup.getGroupName().equals(qName)) {
				return wGroup;
			}
		}
		return null;
	}
	/**
	 * Group IDs are 0-based list positions, unlike the 1-based category IDs in
	 * WillowCategoriesSet.
	 */
	public int getWillowGroupIDByName(String qName) {
		int id = 0;
		for (WillowGroup wGroup: this.categoryGroups) {			
			if (wGroup.getGroupName().equals(qName)) {
				return id;
			}
			id++;
		}
		return -1;
	}
	
	public double incGroupWithinSum(String gName, double dSum) {		
		// The group must already exist; an unknown name leaves wGroup null, and the next call
		// throws NullPointerException.
		WillowGroup wGroup = this.getWillowGroupByName(gName);
		wGroup.incWithinDist(dSum);
		return wGroup.getWithinGroupSum();
	}
	public double incGroupBetweenSum(String gName, double dSum) {
		WillowGroup wGroup = this.getWillowGroupByName(gName);
		wGroup.incBetweenDist(dSum);
		return wGroup.getBetweenGroupSum();
	}
	public void addGroup(String newGrpName) {
		// There is no duplicate check, and a repeated name adds a second group that name lookups
		// never reach.
		categoryGroups.add(new WillowGroup(newGrpName));
	}
	
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public ArrayList<WillowGroup> getCategoryGroups() {
		return categoryGroups;
	}
	
	public Boolean isGroupNameInCategory(final String qGroup) {
		return (this.getWillowGroupIDByName(qGroup)>=0);
	}
	public String printCategoryNames() {
		String catString = this.categoryName + ":\t";
		int g;
		// The last name is appended after the loop so no trailing tab is left. At least one group
		// is required: with none the loop is skipped and get(0) throws IndexOutOfBoundsException.
		for(g=0; g< this.getCategoryGroups().size()-1; g++) {
			catString = catString.concat(this.getCategoryGroups().get(g).getGroupName()+"\t");
		}
		catString = catString.concat(this.getCategoryGroups().get(g).getGroupName());
		return catString;
	}
	public String printCDRAndGDRs() {
		// Gives the CDR, then each group's GDR in list order, tab-separated; it has the same need
		// for at least one group.
		String catString = this.getCdr() + "\t";
		int g;
		for(g=0; g< this.getCategoryGroups().size()-1; g++) {
			catString = catString.concat(this.getCategoryGroups().get(g).getGdr()+"\t");
		}
		catString = catString.concat(this.getCategoryGroups().get(g).getGdr()+"");
		return catString;
	}
	public double getCdr() {
		return cdr;
	}
	public void setCdr(double cdr) {
		this.cdr = cdr;
	}
	public double getWithinCategorySum() {
		return withinCategorySum;
	}
	public void setWithinCategorySum(double withinCategorySum) {
		this.withinCategorySum = withinCategorySum;
	}
	public double getBetweenCategorySum() {
		return betweenCategorySum;
	}
	public void setBetweenCategorySum(double betweenCategorySum) {
		this.betweenCategorySum = betweenCategorySum;
	}
	public int getWithinCategoryMemberCount() {
		return withinCategoryMemberCount;
	}
	public void setWithinCategoryMemberCount(int withinCategoryMemberCount) {
		this.withinCategoryMemberCount = withinCategoryMemberCount;
	}
	public int getBetweenCategoryMemberCount() {
		return betweenCategoryMemberCount;
	}
	public void setBetweenCategoryMemberCount(int betweenCategoryMemberCount) {
		this.betweenCategoryMemberCount = betweenCategoryMemberCount;
	}
}
