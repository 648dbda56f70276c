/*
 * Holds the run settings, several strings and one int, each behind a getter and setter pair.
 * summariseParams renders every field by reflection, so a new field appears in it without further
 * code.
 */
package willow;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class WillowParams {
	
	private String analysis_name, func, sample_group_info_file, output_folder, output_unprocessed, group_category_definitions_file;
	/**
	 * Stays 0 when never set, and unset string fields stay null.
	 */
	private int num_random_values;
	private String distance_matrix_filelist;
	public String summariseParams () {
		// Produces the class name followed by one field=value line per field, read reflectively
		// from the private fields, with null shown for anything unset.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);		
	}
	public String getFunc() {
		return func;
	}
	public void setFunc(String func) {
		this.func = func;
	}
	public String getSample_group_info_file() {
		return sample_group_info_file;
	}
	public void setSample_group_info_file(String input_group_info) {
		this.sample_group_info_file = input_group_info;
	}
	public String getOutput_folder() {
		return output_folder;
	}
	public void setOutput_folder(String output_folder) {
		this.output_folder = output_folder;
	}
	public String getOutput_unprocessed() {
		return output_unprocessed;
	}
	public void setOutput_unprocessed(String output_unprocessed) {
		this.output_unprocessed = output_unprocessed;
	}
	public String getGroup_category_definitions_file() {
		return group_category_definitions_file;
	}
	public void setGroup_category_definitions_file(String group_categories) {
		this.group_category_definitions_file = group_categories;
	}
	public int getNum_random_values() {
		return num_random_values;
	}
	public void setNum_random_values(int num_random_values) {
		this.num_random_values = num_random_values;
	}
	public String getDistance_matrix_filelist() {
		return distance_matrix_filelist;
	}
	public void setDistance_matrix_filelist(String distance_matrix_filelist) {
		this.distance_matrix_filelist = distance_matrix_filelist;
	}
	public String getAnalysis_name() {
		return analysis_name;
	}
	public void setAnalysis_name(String analysis_name) {
		this.analysis_name = analysis_name;
	}
}
