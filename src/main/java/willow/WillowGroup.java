/*
 * Keeps running within-group and between-group distance totals and counts for one group, and
 * derives the group's dispersion ratio from them on demand in calcGDR.
 */
package willow;

public class WillowGroup {
	
	private String groupName;
	private double withinGroupSum;
	private double betweenGroupSum;
	/**
	 * Package-visible counts, each raised by one per incWithinDist or incBetweenDist call.
	 */
	int withinGroupMemberCount, betweenGroupMemberCount;
	private double gdr;

	public WillowGroup( String gName) {
		this.setGroupName(gName);
		this.setWithinGroupSum(0); 
		this.setBetweenGroupSum(0);
		betweenGroupMemberCount = 0;
		withinGroupMemberCount = 0;
		this.setGdr(0);
	}
		
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public double getWithinGroupSum() {
		return withinGroupSum;
	}
	public void setWithinGroupSum(double withinGroupSum) {
		this.withinGroupSum = withinGroupSum;
	}
	public double getBetweenGroupSum() {
		return betweenGroupSum;
	}
	public void setBetweenGroupSum(double betweenGroupSum) {
		this.betweenGroupSum = betweenGroupSum;
	}
	public double incBetweenDist(double dDist) {
		betweenGroupSum+= dDist;
		betweenGroupMemberCount++;
		return betweenGroupSum;
	}
	public double incWithinDist(double dDist) {
		withinGroupSum+= dDist;
		withinGroupMemberCount++;
		return withinGroupSum;
	}
	public double calcGDR() {
		// Returns 0 instead of dividing when there are no within distances or the between total is
		// zero.
		if (withinGroupMemberCount==0 || betweenGroupSum ==0) {
			this.setGdr(0);
			return getGdr();
		}
		if (withinGroupMemberCount==0) {
			this.setGdr(-1);
			return getGdr();
		}
		// Mean within over mean between: a within sum of 6 over 3 and a between sum of 10 over 5
		// give (6*5)/(10*3) = 1.0.
		this.setGdr((this.withinGroupSum * betweenGroupMemberCount)/(this.betweenGroupSum * this.withinGroupMemberCount));
		return getGdr();		
	}
	public double getGdr() {
		return gdr;
	}
	public void setGdr(double gdr) {
		this.gdr = gdr;
	}
	
}
