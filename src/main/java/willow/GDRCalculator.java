/*
 * Computes, for each distance matrix named in a list file, how much closer samples of the same
 * group are than samples of different groups: one ratio per category (CDR) and one per group
 * (GDR). It then estimates empirical p-values by permuting group labels. A YAML config supplies
 * paths and a mode. executeGDRCommand loads category definitions, sample-to-group assignments and
 * the matrix list, turns group names into integer indices, and runs one mode: calcGDR writes one
 * observed line per matrix into a tab-separated file per category, calcGDRrandom appends
 * permutation lines tagged with a bootstrap marker to the same files, and estimatePValues reads
 * them back and writes means and exceedance fractions. The integer arrays (dmGroups, sums, counts,
 * cdrs, gdrs) are shared instance state reused for every matrix and permutation, so each write
 * must directly follow the calculation for the same matrix.
 */
package willow;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GDRCalculator {

    // static setting logger
    static Logger logger = LogManager.getLogger();

    private String yamlConfigFile;

    /**
     * Parameters as parsed from YAML; executeGDRCommand reads the mode from here rather than from
     * the func field that pushWillowParams copies.
     */
    WillowParams willParams;
    WillowCategoriesSet willowCategoriesSet;
    SampleEntrySet sampleEntrySet;

    /**
     * Category names in the column order of the sample group info header, sample column excluded;
     * this order indexes noGroupsPerCategory, the columns of iSampleCategories, the rows of the
     * sum and count arrays, cdrs and gdrs, so all of these share it.
     */
    ArrayList<String> specifiedCategories;
    /**
     * One row per sample in sampleEntrySet order and one column per category in
     * specifiedCategories order, holding the sample's group index within that category; filled by
     * buildDataArrays.
     */
    int[][] iSampleCategories;
    /**
     * Sample names parallel to the rows of iSampleCategories; a matrix header name is mapped to
     * its row here by linear search.
     */
    String[] iSampleNames;

    /**
     * Group count per category in specifiedCategories order; it bounds the loops that total groups
     * and write GDR columns.
     */
    int[] noGroupsPerCategory;
    /**
     * Per category, in willowCategoriesSet order, the group indices 0..n-1 followed by -1 padding
     * up to the largest category size.
     */
    int[][] iGroups;
    /**
     * Group index of each matrix position per category; rebuilt on every matrix load and permuted
     * in place by shuffleGroupMatrix during bootstraps.
     */
    int[][] dmGroups;

    private String analysisName;
    /**
     * Names from the current matrix header in column order; position s here is position s in
     * distMatrix and dmGroups.
     */
    private String sampleNames[];
    /**
     * Square and symmetric after loading; the calculations read only entries above the diagonal.
     */
    private double distMatrix[][];

    /**
     * Within-group distance totals per [category][group]; each same-group pair is counted once
     * under the group it shares.
     */
    double dWithinSums[][];
    int dWithinCount[][];
    /**
     * Between-group totals: a pair in different groups adds its distance and a count to both
     * groups, so across a category every between pair is counted twice.
     */
    double dBetweenSums[][];
    int dBetweenCount[][];
    /**
     * One CDR per category and one GDR per [category][group], overwritten by every
     * fasterCalcCDRGDR call and read by writeFasterEntrySetToFile.
     */
    double cdrs[];
    double gdrs[][];

    private static final String INDENT6 = "------";
    /**
     * Values of the YAML func field that executeGDRCommand dispatches on.
     */
    private static final String GDRCALC = "calcGDR";
    private static final String GDRRAND = "calcGDRrandom";
    private static final String ESTPVAL = "estimatePValues";

    /**
     * estimatePValues tells observed from bootstrap lines by "BOOT", not by this full marker.
     */
    private static final String BOOTMARKER = "___BOOT";
    /**
     * Suffixes placed after the category name in the output file names built below.
     */
    private static final String PVAL_RESULTS_EXT = "__pvals.tsv";
    private static final String CDRGDR_RESULTS_EXT = "__gdr.tsv";
    private String func;
    private String sample_group_info_file;
    private String output_folder;
    private String output_unprocessed;
    private String group_category_definitions_file;
    private int num_random_values;
    private String distance_matrix_filelist;
    /**
     * Files named in distance_matrix_filelist, in file order; every mode iterates them in this
     * order.
     */
    private File[] distMatrixFileList;

    /**
     * Set from the matrix header width, or by the test constructor; every loop over matrix rows
     * and columns uses it.
     */
    private int noOfSamples;
    private String outputGDRFile;
    /**
     * Reassigned per category while preparing or writing, so after a loop it holds the path of the
     * last category's file.
     */
    private Path pGDRFile;
    private Path pGDRDetailsFile;
    private ArrayList<String> bootLines;

    /***************************************************************************
     ******************* constructors
     **************************************************************************/
    // default constructor
    public GDRCalculator() {
        // Containers start empty; categories, groups and samples arrive from the loaders, and the
        // integer arrays exist only after buildDataArrays.
        this.willowCategoriesSet = new WillowCategoriesSet();
        this.specifiedCategories = new ArrayList<>();
        this.sampleEntrySet = new SampleEntrySet();
    }

    // constructor for a test matrix of the given size, filled with ones
    public GDRCalculator(int distMatSize,
            int noOfSupGrps,
            int noOfSubGrps) {
        // Builds two categories, supGrp and subGrp, with groups supGrp0.. and subGrp0.. plus an
        // all-ones matrix; for (10, 2, 4) that gives supGrp0..supGrp1, subGrp0..subGrp3 and a
        // 10x10 matrix.
        this();
        // two categories with the given number of groups each
        String[] categoryNames = {"supGrp", "subGrp"};
        int[] noOfGroups = {noOfSupGrps, noOfSubGrps};
        for (int cat = 0; cat < categoryNames.length; ++cat) {
            this.willowCategoriesSet.addNewCategory(categoryNames[cat]);
            this.sampleEntrySet.addCategory(categoryNames[cat]);
            for (int g = 0; g < noOfGroups[cat]; ++g) {
                this.willowCategoriesSet.addGroupToCategoryByName(categoryNames[cat], categoryNames[cat] + g);
            }
        }
        // Only the state read by generateDistMatrix and calcCDRGDR is set; specifiedCategories
        // stays empty and the integer arrays are not built on this path.
        this.setNoOfSamples(distMatSize);
        this.setDistMatrix(new double[distMatSize][distMatSize]);
        for (int i = 0; i < this.getNoOfSamples(); ++i) {
            for (int j = 0; j < this.getNoOfSamples(); ++j) {
                this.getDistMatrix()[i][j] = 1;
            }
        }
        // Filled with null entries; generateDistMatrix writes the names later.
        this.setSampleNames(new String[distMatSize]);
    }

    /**
     * Parses the YAML into WillowParams with Jackson and copies its values into fields. Any
     * exception is logged and not rethrown, so after a failure willParams keeps its earlier value
     * and the caller gets no signal.
     */
    public void loadYamlConfigFile(String yamlFile) {
        yamlConfigFile = yamlFile;

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try {
            logger.info(INDENT6 + "loading YAML file <" + yamlFile + ">");
            this.willParams = mapper.readValue(new File(yamlConfigFile), WillowParams.class);
            this.pushWillowParams(this.willParams);

            logger.info(this.willParams.summariseParams());
            logger.info(INDENT6 + "done <" + yamlFile + ">");
        } catch (Exception e) {
            logger.error("problem loading YAML file");
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    private void pushWillowParams(WillowParams sourceParams) {
        this.setAnalysisName(sourceParams.getAnalysis_name());
        this.setFunc(sourceParams.getFunc());
        this.setSample_group_info_file(sourceParams.getSample_group_info_file());
        this.setGroup_category_definitions_file(sourceParams.getGroup_category_definitions_file());
        this.setOutput_folder(sourceParams.getOutput_folder());
        this.setOutput_unprocessed(sourceParams.getOutput_unprocessed());
        this.setNum_random_values(sourceParams.getNum_random_values());
        this.setDistance_matrix_filelist(sourceParams.getDistance_matrix_filelist());
    }

    /**
     * Run the modes in the order calcGDR, calcGDRrandom, estimatePValues with the same config.
     * calcGDR truncates the CDR/GDR files and writes observed lines, calcGDRrandom only appends,
     * and estimatePValues reads both kinds of line. Any other func value does nothing.
     */
    public void executeGDRCommand() throws Exception {
        if (this.willParams.getFunc().equals(GDRCALC)) {
            this.loadGDRdata();
            this.prepareOutputFoldersForCDRGDR();
            this.calcGDRsInList();
        } else if (this.willParams.getFunc().equals(GDRRAND)) {
            this.loadGDRdata();
            this.bootstrapGDRsInList();
        } else if (this.willParams.getFunc().equals(ESTPVAL)) {
            this.loadGDRdata();
            this.prepareOutputFoldersForPValEstimates();
            this.estimatePValues();
        }
    }

    /**
     * Order matters: categories must exist before sample groups are checked against them, and
     * buildDataArrays needs specifiedCategories and noGroupsPerCategory, which the sample loader
     * creates. Each IOException is logged, then rethrown wrapped.
     */
    public void loadGDRdata() throws IOException {
        try {
            this.loadGroupCategoryDefinitions(this.getGroup_category_definitions_file());
        } catch (IOException exIO) {
            logger.error("error reading category definitions file <" + this.getGroup_category_definitions_file() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        try {
            this.loadSampleGroupAndCategoryInfo(this.getSample_group_info_file());
        } catch (IOException exIO) {
            logger.error("error reading sample group info file <" + this.getSample_group_info_file() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        try {
            this.loadDistanceMatrixFileList();
        } catch (IOException exIO) {
            logger.error("error reading distance matrix file list <" + this.getDistance_matrix_filelist() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        this.buildDataArrays();

    }

    private void prepareOutputFoldersForCDRGDR() throws IOException {
        logger.info(INDENT6 + "prepareOutputFoldersForCDRGDR");

        // mkdir creates only the last directory, so the parent must already exist; its result is
        // not checked.
        if (!Files.exists(Paths.get(this.getOutput_folder()))) {
            new File(this.getOutput_folder()).mkdir();
        }

        WillowCategory willowCategory;
        // prepare output file
        for (String category : this.sampleEntrySet.getCategoryNames()) {
            willowCategory = this.willowCategoriesSet.getCategoryByName(category);
            this.pGDRFile = Paths.get(this.buildCDRGDROutputFilename(willowCategory.getCategoryName()));
            try {
                BufferedWriter writer = Files.newBufferedWriter(pGDRFile);
                writer.write("distance matrix"
                        + "\t"
                        + willowCategory.printCategoryNames()
                        + System.lineSeparator());
                writer.close();
            } catch (IOException exIO) {
                logger.error(INDENT6 + "error writing header line to result file <" + this.pGDRFile + ">");
                throw new IOException(exIO);
            }
            logger.info(INDENT6 + "finished");
        }
    }

    private void prepareOutputFoldersForPValEstimates() throws IOException {
        logger.info(INDENT6 + "prepareOutputFoldersForPValEstimates");

        if (!Files.exists(Paths.get(this.getOutput_folder()))) {
            new File(this.getOutput_folder()).mkdir();
        }

        WillowCategory willowCategory;

        // prepare output file
        for (String category : this.sampleEntrySet.getCategoryNames()) {
            willowCategory = this.willowCategoriesSet.getCategoryByName(category);
            this.pGDRFile = Paths.get(this.buildPValOutputFilename(willowCategory.getCategoryName()));
            try {
                BufferedWriter writer = Files.newBufferedWriter(pGDRFile);
                // For category Tissue with groups A and B this builds
                // "Feature\tTissue(CDR)\tTissue(p-value)\tA(CDR)\tA(p-value)\tB(CDR)\tB(p-value)",
                // matching the columns estimatePValues writes.
                String headerString = "Feature\t"
                        + willowCategory.getCategoryName() + "(CDR)\t"
                        + willowCategory.getCategoryName() + "(p-value)";
                for (WillowGroup wGroup : willowCategory.getCategoryGroups()) {
                    headerString = headerString
                            .concat("\t" + wGroup.getGroupName() + "(CDR)\t"
                                    + wGroup.getGroupName() + "(p-value)");
                }

                writer.write(headerString
                        + System.lineSeparator());
                writer.close();
            } catch (IOException exIO) {
                logger.error(INDENT6 + "error writing header line to result file <" + this.pGDRFile + ">");
                throw new IOException(exIO);
            }
            logger.info(INDENT6 + "finished");
        }
    }

    /**
     * Each data row names a category in column 0 and a group in column 1, and further columns are
     * ignored. The first line is read as a header and skipped. A category is created on its first
     * sighting.
     */
    public void loadGroupCategoryDefinitions(String groupCategoryDefinitionFile) throws IOException {

        try {

            // 1. read groups_category file
            // 2. for each entry
            // 3.   if new category, add new category
            // 4.   add new group to category
            BufferedReader br = new BufferedReader(new FileReader(groupCategoryDefinitionFile));

            // assuming a unique combination of category_name:group_name
            // examine headerline
            String headerLine = br.readLine();

            String[] headerBits = headerLine.split("\t");
            String line = "";

            while ((line = br.readLine()) != null) {
                // Use string.split to load a string array with the values from
                // each line of the file, using a tab as the delimiter.
                String[] values = line.split("\t");

                // A row with fewer than two tab-separated fields throws
                // ArrayIndexOutOfBoundsException, which this catch does not handle.
                String thisCategory = values[0];
                String thisGroup = values[1];

                // A non-negative ID means the category already exists; otherwise it is created
                // before the group is added.
                if (this.willowCategoriesSet.getCategoryIDByName(thisCategory) >= 0) {
                    this.willowCategoriesSet.addGroupToCategoryByName(thisCategory, thisGroup);
                } else {
                    this.willowCategoriesSet.addNewCategory(thisCategory);
                    this.willowCategoriesSet.addGroupToCategoryByName(thisCategory, thisGroup);
                }
            }

            br.close();

            logger.info(INDENT6 + "read <" + this.willowCategoriesSet.getNoOfCategories() + "> categories");
            logger.info(INDENT6 + this.willowCategoriesSet.reportCategoriesAndGroups());

        } catch (IOException exIO) {
            logger.error("error reading group definitions file <" + groupCategoryDefinitionFile + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }
    }

    /*
     load the data from the mapping file
     // e.g.
     // 147542    Adipose - Subcutaneous    Adipose    Fat    Female    Connective    Adipose    Adipose
     1. Array with all samples and their catergory - val row,col
     */
    private void loadSampleGroupAndCategoryInfo(String sample_group_info_file) throws IOException, IllegalArgumentException {

        // Expects a header "sample<TAB>cat1<TAB>cat2..." and rows "name<TAB>group1<TAB>group2...".
        // Each header category must already be defined and appear once, each value must be a group
        // of its column's category, and sample names must be unique. Breaking any of these throws
        // IllegalArgumentException.
        try (BufferedReader br = new BufferedReader(new FileReader(sample_group_info_file))) {

            // examine headerline
            // first col is sampleName
            String headerLine = br.readLine();
            int col;
            String headerBits[] = StringUtils.stripAll(headerLine.split("\t"));

            // the array.subarray expects the endIndexExclusive, so an array of length 1 created with startIndex 1 would need to have the endIndex=2
            specifiedCategories = new ArrayList<>(Arrays.asList(ArrayUtils.subarray(headerBits, 1, headerBits.length)));
            // Sized here but filled by buildDataArrays, so this loader must run first.
            this.noGroupsPerCategory = new int[specifiedCategories.size()];

            logger.info(INDENT6 + "found <" + (headerBits.length - 1) + "> categories");

            // test that we know about all the categories
            col = 1;
            for (String sampleCategory : specifiedCategories) {
                if (this.willowCategoriesSet.getCategoryIDByName(sampleCategory.trim()) >= 0) {
                    // A negative return means the category was already added for this file.
                    if (this.sampleEntrySet.addCategory(sampleCategory) < 0) {
                        throw new IllegalArgumentException("duplicate category <" + sampleCategory + "> found in col <> in the sample group information file <" + sample_group_info_file + ">");
                    }
                } else {
                    throw new IllegalArgumentException("Didn't find the specified category <" + sampleCategory + "> in col <" + col + ">");
                }
                ++col;
            }

            // read the sample entries
            String line = "";
            int l = 1;
            // One list is reused for every row and cleared after each sample is added.
            ArrayList<String> groupNames = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                // Use string.split to load a string array with the values from
                // each line of the file, using a tab as the delimiter.
                // TODO as ? to what happens if comma delimiter instead of tab
                String[] sampleBits = line.split("\t");

                String sampleName = sampleBits[0];
                // Values are matched to categories by position: value k belongs to headerBits[k].
                // A row with more values than the header throws ArrayIndexOutOfBoundsException at
                // headerBits[col].
                col = 1;

                // determine if we have categories for these
                for (String sampleCategory : ArrayUtils.subarray(sampleBits, 1, sampleBits.length)) {
                    // test if we know about this group

                    if (!this.willowCategoriesSet.getCategoryByName(headerBits[col]).isGroupNameInCategory(sampleCategory.trim())) {
                        throw new IllegalArgumentException("Didn't find the specified group name <" + sampleCategory + "> in category <" + headerBits[col] + ">");
                    }

                    groupNames.add(sampleCategory.trim());
                    ++col;
                }

                // A negative return marks a repeated sample name; l counts data lines from 1, not
                // counting the header.
                if (this.sampleEntrySet.addSampleEntry(sampleName.trim(), groupNames) < 0) {
                    throw new IllegalArgumentException("Found duplicate sample name <" + sampleName + "> sampleList <" + col + "> at line <" + l + ">");
                }
                groupNames.clear();
                ++l;
            }

            logger.info(INDENT6 + "read <" + this.sampleEntrySet.getNoOfSamples() + "> sample entries");
        } catch (IOException exIO) {
            logger.error("error reading sample group info file <" + this.getSample_group_info_file() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        logger.info(INDENT6 + "done ");
    }

    /**
     * The header holds a label cell followed by one sample name per column, and its width fixes
     * noOfSamples. Each header sample's row is found in iSampleNames and its group indices are
     * copied into dmGroups. A matrix sample that is absent from the sample group info file gets
     * index -1 and the array access throws.
     */
    private void loadDistanceMatrix(File distMatFile) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(distMatFile))) {

            // examine headerline
            // first col is samplename, 
            String headerLine = br.readLine();
            String sampNames[] = headerLine.split("\t");
            this.sampleNames = ArrayUtils.subarray(sampNames, 1, sampNames.length);

            this.noOfSamples = sampNames.length - 1;

            // Relies on buildDataArrays having already filled iSampleNames and iSampleCategories.
            this.dmGroups = new int[noOfSamples][this.willowCategoriesSet.getNoOfCategories()];
            for (int s = 0; s < this.noOfSamples; ++s) {
                String sampleName = this.getSampleNames()[s];
                // find the group it is sited in
                // so for each category we know the group and we can see which column it is in
                // e.g. Sub ABC is in Tissue tissueA in column 2
                // so we now need to integerise the tissue names
                // Adipose = 1, fat = 2
                for (int cat = 0; cat < this.willowCategoriesSet.getNoOfCategories(); ++cat) {
                    this.dmGroups[s][cat]
                            = this.iSampleCategories[ArrayUtils.indexOf(this.iSampleNames, sampleName)][cat];
                }

            }

            // initialize new square matrix of this dimensions
            this.setDistMatrix(new double[this.noOfSamples][this.noOfSamples]);

            // The data rows come in order; the first cell of each row is a label and is skipped.
            String line = "";
            // row in the distance matrix
            int l = 0;
            while ((line = br.readLine()) != null) {
                // Use string.split to load a string array with the values from
                // each line of the file, using a tab as the delimiter.
                String[] values = line.split("\t");
                // The value at data row l, column v goes to [v-1][l] and its mirror. For a pair
                // i<j, row j writes last, so the lower-triangle value wins. Rows "a\t0\t2" then
                // "b\t3\t0" first set [0][1]=[1][0]=2, then both become 3. More rows than samples
                // throw, and fewer rows leave zeros.
                for (int v = 1; v <= this.noOfSamples; v++) {
                    this.distMatrix[v - 1][l] = Double.valueOf(values[v]);
                    this.distMatrix[l][v - 1] = this.distMatrix[v - 1][l];
                }
                l++;
            }
        } catch (IOException exIO) {
            throw new IOException(exIO);
        }

    }

    /**
     * Sizes every [category][group] array to the number of categories times the largest group
     * count; smaller categories leave unused tail slots. Categories with 3 and 5 groups give
     * iGroups rows {0,1,2,-1,-1} and {0,1,2,3,4}.
     */
    public void buildDataArrays() {
        // inititialize the arrays
        iGroups = new int[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        dWithinSums = new double[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        this.dWithinCount = new int[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        this.dBetweenSums = new double[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        this.dBetweenCount = new int[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        this.cdrs = new double[this.willowCategoriesSet.getNoOfCategories()];
        this.gdrs = new double[this.willowCategoriesSet.getNoOfCategories()][this.willowCategoriesSet.getSizeOfLargestCategory()];
        int c = 0;
        for (WillowCategory wCat : this.willowCategoriesSet.getWillowCategories()) {
            // noGroupsPerCategory is indexed by this category's position in the sample header, not
            // by c; a defined category missing from that header gives index -1 and throws.
            int g;
            // add active groups
            
            this.noGroupsPerCategory[this.specifiedCategories.indexOf(wCat.getCategoryName())] = wCat.getCategoryGroups().size();

            
            
            for (g = 0; g < wCat.getCategoryGroups().size(); g++) {    
                this.iGroups[c][g] = g;
            }
            // null the rest
            for (; g < this.willowCategoriesSet.getSizeOfLargestCategory(); g++) {
                this.iGroups[c][g] = -1;
            }
            ++c;
        }

        // convert from string to integer
        this.iSampleCategories = new int[this.sampleEntrySet.getNoOfSamples()][this.sampleEntrySet.getCategoryNames().size()];
        // Column g is the g-th category of the sample header, and the stored value is the group's
        // ID from that category's lookup. dmGroups and the sum arrays later use this ID directly
        // as an index.
        this.iSampleNames = new String[this.sampleEntrySet.getNoOfSamples()];
        int s = 0;
        // for each sample
        for (SampleEntry sEntry : this.sampleEntrySet.getSampleEntries()) {
            // for each category, store the group ID of this sample
            int g = 0;
            for (String categoryName : this.sampleEntrySet.getCategoryNames()) {
                // The message strings, including the group lookup, are built on every pass
                // whatever the log level.
                logger.debug("g:" + g + "s:" + s);
                logger.debug("Category Name:" + categoryName);
                logger.debug("sEntry.categoryGroups.get(g)" + sEntry.categoryGroups.get(g));
                logger.debug("hit:" + this.willowCategoriesSet.getCategoryByName(categoryName).getWillowGroupIDByName(sEntry.categoryGroups.get(g)));
                this.iSampleNames[s] = sEntry.getSampleName();
                this.iSampleCategories[s][g] = this.willowCategoriesSet.getCategoryByName(categoryName).getWillowGroupIDByName(sEntry.categoryGroups.get(g));
                g++;
            }
            s++;
        }
        logger.info("sorted");

    }

    /**
     * Linear search returning the first index whose element equals the target, or -1 if none does
     * or the array is empty; a null element throws NullPointerException.
     */
    public static int GetStringIndexInArray(String[] arr, String targetValue) {
        int i = 0;
        for (String s : arr) {
            if (s.equals(targetValue)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Every line becomes a File, blank lines included, and list order sets processing and output
     * order.
     */
    private void loadDistanceMatrixFileList() throws IOException {
        // one distance matrix file path per line
        String line = "";

        ArrayList<File> fileList = new ArrayList<>();

        try {
            logger.info(INDENT6 + "load distance matrix filelist from file <" + this.getDistance_matrix_filelist() + ">");
            BufferedReader br = new BufferedReader(new FileReader(this.getDistance_matrix_filelist()));
            while ((line = br.readLine()) != null) {
                fileList.add(new File(line));
            }
            br.close();
            this.setDistMatrixFileList(fileList.toArray(new File[0]));
        } catch (IOException exIO) {
            logger.error(INDENT6 + "error reading filter_select filelist <" + this.getDistance_matrix_filelist() + ">");
            // line holds the last line read before the failure.
            logger.error(INDENT6 + "didn't like the line <" + line + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }
        logger.info(INDENT6 + "found a total of <" + this.getDistMatrixFileList().length + "> distance matrices");
    }

    /**
     * The lines after the header are split on commas, unlike the tab-delimited inputs elsewhere;
     * both lists exist only within this call, so the object's state is left unchanged.
     */
    public void loadBootstrapFileList(String bootstrapFileList) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(bootstrapFileList))) {

            // examine headerline
            String headerLine = br.readLine();

            String[] headerBits = headerLine.split("\t");

            String line = "";

            ArrayList<String> supGrpList = new ArrayList<>();
            ArrayList<String> subGrpList = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                // Use string.split to load a string array with the values from
                // each line of the file, using a comma as the delimiter.
                String[] values = line.split(",");

                String qSupGrp = values[0];
                if (supGrpList.contains(qSupGrp)) {
                    supGrpList.add(qSupGrp);
                }

                String qSubGrp = values[0];
                if (subGrpList.contains(qSubGrp)) {
                    subGrpList.add(qSubGrp);
                }

            }

        } catch (IOException exIO) {
            logger.error("error reading sample group info file <" + this.getSample_group_info_file() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

    }

    /**
     * For each matrix in list order: load it, compute sums and ratios into the shared arrays, then
     * append an observed line with id 0 and no bootstrap marker. The write must come before the
     * next load, because loading overwrites dmGroups and distMatrix.
     */
    public void calcGDRsInList() throws Exception {

        File[] distMatrixFileList = this.getDistMatrixFileList();

        for (File distMatrixFile : distMatrixFileList) {
            try {
                logger.info(INDENT6 + distMatrixFile);
                long dmLoadStart = System.nanoTime();
                this.loadDistanceMatrix(distMatrixFile);
                long dmLoadEnd = System.nanoTime();
                // SECONDS.convert truncates, so a 900 ms load logs as 0s.
                logger.info(INDENT6 + "total load time for dist matrix is "
                        + TimeUnit.SECONDS.convert((dmLoadEnd - dmLoadStart), TimeUnit.NANOSECONDS) + "s");

                // calc CDR/GDR
                long calcStart = System.nanoTime();
                // Only the file name, without its directory, is passed on; the writer cuts it at
                // the first dot to make the line prefix.
                this.fasterCalcCDRGDR(Paths.get(distMatrixFile.toString()).getFileName().toString());
                long calcEnd = System.nanoTime();
                logger.info(INDENT6 + "total time for fasterCalcCDRGDR is "
                        + TimeUnit.MILLISECONDS.convert((calcEnd - calcStart), TimeUnit.NANOSECONDS) + "ms");

                this.writeFasterEntrySetToFile(Paths.get(distMatrixFile.toString()).getFileName().toString(), 0);
                
            } catch (IOException exIO) {

                throw new IOException(exIO);
            }
        }
    }

    /**
     * Object-based pass used by main: each unordered pair is visited once through the upper
     * triangle. For each category the two samples' group names in column c are compared. A
     * same-group pair adds the distance to that group's within sum and to the category's.
     * Otherwise the distance goes to both groups' between sums and once to the category's. Nothing
     * is reset, and the ratios are left to WillowCategory.
     */
    public void calcCDRGDR(String distMatFile) throws Exception {

        int col;
        double dist;

        for (int row = 0; row < this.getNoOfSamples(); ++row) {
            SampleEntry rowSampleEntry = this.sampleEntrySet.getSampleEntryByName(this.getSampleNames()[row]);
            // only the upper triangle of the matrix is needed
            for (col = row + 1; col < this.getNoOfSamples(); ++col) {
                SampleEntry colSampleEntry = this.sampleEntrySet.getSampleEntryByName(this.getSampleNames()[col]);
                dist = this.getDistMatrix()[row][col];

                int c = 0;
                for (String category : this.sampleEntrySet.getCategoryNames()) {
                    String rowGroup = rowSampleEntry.getGroupValueInColumn(c);
                    String colGroup = colSampleEntry.getGroupValueInColumn(c);
                    ++c;
                    if (rowGroup.equals(colGroup)) {
                        this.willowCategoriesSet.getCategoryByName(category).incGroupWithinSum(rowGroup, dist);
                        logger.debug(this.willowCategoriesSet.getCategoryByName(category).incWithinSum(dist));
                    } else {
                        this.willowCategoriesSet.getCategoryByName(category).incGroupBetweenSum(rowGroup, dist);
                        this.willowCategoriesSet.getCategoryByName(category).incGroupBetweenSum(colGroup, dist);
                        logger.debug(this.willowCategoriesSet.getCategoryByName(category).incBetweenSum(dist));
                    }

                }
            }
        }

    }

    /**
     * Same pair walk using integer group IDs from iSampleCategories, each sample found by a linear
     * name search per pair; only sums are accumulated, with no counts, no reset and no ratios.
     */
    public void fastCalcCDRGDR(String distMatFile) throws Exception {

        int col;
        double dist;

        for (int row = 0; row < this.getNoOfSamples(); ++row) {
            String rowSampleName = this.getSampleNames()[row];
            int rowSample = ArrayUtils.indexOf(this.iSampleNames, rowSampleName);
            // only the upper triangle of the matrix is needed
            for (col = row + 1; col < this.getNoOfSamples(); ++col) {
                String colSampleName = this.getSampleNames()[col];
                int colSample = ArrayUtils.indexOf(this.iSampleNames, colSampleName);

                dist = this.getDistMatrix()[row][col];

                int irowGroup, icolGroup;
                for (int c = 0; c < this.specifiedCategories.size(); ++c) {

                    // find the row labels
                    irowGroup = this.iSampleCategories[rowSample][c];
                    icolGroup = this.iSampleCategories[colSample][c];

                    if (irowGroup == icolGroup) {
                        this.dWithinSums[c][irowGroup] += dist;
                    } else {
                        this.dBetweenSums[c][irowGroup] += dist;
                        this.dBetweenSums[c][icolGroup] += dist;
                    }
                }
            }
        }

    }

    /**
     * Array-only pass over the current matrix: dmGroups is indexed directly by matrix position
     * with no name lookups, the sums are reset, accumulated, and turned into cdrs and gdrs.
     */
    public void fasterCalcCDRGDR(String distMatFile) throws Exception {

        int col;
        double dist;

        // clear the sums and counts left from the previous matrix
        for (int cat = 0; cat < this.specifiedCategories.size(); ++cat) {
            Arrays.fill(this.dWithinSums[cat], 0.0);
            Arrays.fill(this.dWithinCount[cat], 0);
            Arrays.fill(this.dBetweenSums[cat], 0.0);
            Arrays.fill(this.dBetweenCount[cat], 0);
        }

        for (int row = 0; row < this.getNoOfSamples(); ++row) {
            // only the upper triangle of the matrix is needed
            for (col = row + 1; col < this.getNoOfSamples(); ++col) {

                dist = this.getDistMatrix()[row][col];

                for (int cat = 0; cat < this.specifiedCategories.size(); ++cat) {

                    // A same-group pair is credited once to the shared group; a mixed pair is
                    // credited to both groups, sum and count alike.
                    if (this.dmGroups[row][cat] == this.dmGroups[col][cat]) {
                        this.dWithinSums[cat][this.dmGroups[row][cat]] += dist;
                        this.dWithinCount[cat][this.dmGroups[row][cat]] += 1;
                    } else {
                        this.dBetweenSums[cat][this.dmGroups[row][cat]] += dist;
                        this.dBetweenCount[cat][this.dmGroups[row][cat]] += 1;
                        this.dBetweenSums[cat][this.dmGroups[col][cat]] += dist;
                        this.dBetweenCount[cat][this.dmGroups[col][cat]] += 1;
                    }
                }
            }
        }

        // find the cdr for each category
        double withinCatSum;
        int withinMemberCount;
        double betweenCatSum;
        int betweenMemberCount;
        // The category totals add every group's sums and counts. Between sum and count are both
        // doubled, so their ratio is still the mean between distance. With samples A1, A2, B and
        // d(A1,A2)=1, d(A1,B)=3, d(A2,B)=5: within 1 over 1 pair, between 16 over 4 counts, so CDR
        // = 1*4/(16*1) = 0.25. With no within or no between pairs the double division gives NaN or
        // Infinity instead of 0.
        for (int cat = 0; cat < this.specifiedCategories.size(); ++cat) {
            withinCatSum = 0;
            withinMemberCount = 0;
            betweenCatSum = 0;
            betweenMemberCount = 0;

            // [cat,groups]
            for (int g = 0; g < this.noGroupsPerCategory[cat]; ++g) {
                withinCatSum += this.dWithinSums[cat][g];
                withinMemberCount += this.dWithinCount[cat][g];
                betweenCatSum += this.dBetweenSums[cat][g];
                betweenMemberCount += this.dBetweenCount[cat][g];

                // set GDR
                if ((this.dBetweenSums[cat][g]) * (this.dWithinCount[cat][g]) == 0) {
                    // A group with no within pairs, such as a single-member group, or with a zero
                    // between sum gets 0 rather than dividing by zero; in the A/B example group B
                    // has no within pair and so gets 0.
                    this.gdrs[cat][g] = 0;
                } else {
                    // GDR is the mean within distance over the mean between distance for one
                    // group, taken as one division; group A in the example gives 1*2/(8*1) = 0.25.
                    // Likewise sumW 2.0 over 4 pairs and sumB 6.0 over 6 pairs give 2.0*6/(6.0*4)
                    // = 0.5.
                    this.gdrs[cat][g] = (this.dWithinSums[cat][g]) * (this.dBetweenCount[cat][g]) / ((this.dBetweenSums[cat][g]) * (this.dWithinCount[cat][g]));
                    // GDR, sumwithin a/b * countb/countw
                }

            }
            // cdr, (sumW/countW) / (sumB/countB)
            this.cdrs[cat] = (withinCatSum * betweenMemberCount) / (betweenCatSum * withinMemberCount);
        }

    }

    /**
     * Gives folder/analysis__<list file name up to its first dot>__<category>__gdr.tsv; analysis
     * run1, list mats.list.txt and category Tissue give run1__mats__Tissue__gdr.tsv. The name does
     * not depend on the matrix, so all matrices share one file per category.
     */
    private String buildCDRGDROutputFilename(String categoryName) {
        String outputString
                = Paths.get(this.getOutput_folder(),
                        this.getAnalysisName() + "__"
                        + new File(this.getDistance_matrix_filelist()).getName().split("\\.")[0] + "__"
                        + categoryName
                        + CDRGDR_RESULTS_EXT).toString();
        return outputString;
    }

    /**
     * Builds the same path as buildCDRGDROutputFilename, so the array-based writer, the header
     * writer and estimatePValues all meet on one file.
     */
    private String buildFasterCDRGDROutputFilename(String categoryName) {
        String outputString
                = Paths.get(this.getOutput_folder(),
                        this.getAnalysisName() + "__"
                        + new File(this.getDistance_matrix_filelist()).getName().split("\\.")[0] + "__"
                        + categoryName
                        + CDRGDR_RESULTS_EXT).toString();
        return outputString;
    }

    /**
     * Same prefix as the CDR/GDR file, ending in __pvals.tsv.
     */
    private String buildPValOutputFilename(String categoryName) {
        String outputString
                = Paths.get(this.getOutput_folder(),
                        this.getAnalysisName() + "__"
                        + new File(this.getDistance_matrix_filelist()).getName().split("\\.")[0] + "__"
                        + categoryName
                        + PVAL_RESULTS_EXT).toString();
        return outputString;
    }

    /**
     * Object-based writer: each WillowCategory computes its CDR and GDRs from its own sums, then
     * one line is appended to its file. An id above 0 marks the line as a bootstrap.
     */
    public void writeEntrySetToFile(String distMatFile, int id) throws IOException {
        // for each category
        WillowCategory willowCategory;
        for (String category : this.sampleEntrySet.getCategoryNames()) {
            willowCategory = this.willowCategoriesSet.getCategoryByName(category);
            // for this category, print calc
            willowCategory.calcCDR();
            willowCategory.calcAllGroupGDRs();
            // ensure file is prepared
            this.pGDRFile = Paths.get(this.buildCDRGDROutputFilename(willowCategory.getCategoryName()));
            // A missing file makes prepareOutputFoldersForCDRGDR rewrite the headers of every
            // category's file, which also empties any existing files of other categories.
            if (!Files.exists(this.pGDRFile)) {
                this.prepareOutputFoldersForCDRGDR();
            }
            try {
                BufferedWriter writer = Files.newBufferedWriter(pGDRFile, StandardOpenOption.APPEND);
                // The prefix is the file name before its first dot: "geneA.dist.tsv" gives
                // "geneA", and with id 3 it becomes "geneA___BOOT3".
                String samplePrefix = distMatFile.split("\\.")[0];
                if (id > 0) {
                    samplePrefix = samplePrefix.concat(BOOTMARKER + id);
                }
                writer.write(samplePrefix
                        + "\t"
                        + willowCategory.printCDRAndGDRs()
                        + System.lineSeparator());
                writer.close();
            } catch (IOException exIO) {
                logger.error(INDENT6 + "error writing header line to result file <" + this.pGDRFile + ">");
                throw new IOException(exIO);
            }

            logger.debug(INDENT6 + "completed writing");
        }
    }

    /**
     * Each line holds the prefix, the CDR, then one GDR per group in index order, each followed by
     * a tab, so the line ends with a tab; String.split in estimatePValues drops that trailing
     * empty field.
     */
    public void writeFasterEntrySetToFile(String distMatFile, int id) throws IOException {
        // for each category
        for (int cat = 0; cat < this.specifiedCategories.size(); ++cat) {
            String categoryName = this.specifiedCategories.get(cat);
            // ensure file is prepared
            this.pGDRFile = Paths.get(this.buildFasterCDRGDROutputFilename(categoryName));
            // As in writeEntrySetToFile, a missing file empties and re-heads every category's
            // file.
            if (!Files.exists(this.pGDRFile)) {
                this.prepareOutputFoldersForCDRGDR();
            }
            try {
                BufferedWriter writer = Files.newBufferedWriter(pGDRFile, StandardOpenOption.APPEND);
                String samplePrefix = distMatFile.split("\\.")[0];
                if (id > 0) {
                    samplePrefix = samplePrefix.concat(BOOTMARKER + id);
                }
                // Doubles are written with their default string form; NaN and Infinity come out as
                // text that Double.valueOf parses back.
                String catString = this.cdrs[cat] + "\t";
                for (int g = 0; g < this.noGroupsPerCategory[cat]; ++g) {
                    catString = catString.concat(this.gdrs[cat][g] + "\t");
                }
                writer.write(samplePrefix
                        + "\t"
                        + catString
                        + System.lineSeparator());
                writer.close();
            } catch (IOException exIO) {
                logger.error(INDENT6 + "error writing header line to result file <" + this.pGDRFile + ">");
                throw new IOException(exIO);
            }

            logger.debug(INDENT6 + "completed writing");
        }
    }

    /**
     * For each matrix, runs num_random_values permutations with ids 1..N and appends one line per
     * permutation. Observed lines are not written here, so calcGDR must already have filled the
     * files.
     */
    public void bootstrapGDRsInList() throws Exception {

        // start
        long bootstrapsStart = System.nanoTime();

        File[] distMatrixFileList = this.getDistMatrixFileList();

        for (File distMatrixFile : distMatrixFileList) {
            // load dist matrix
            // calc dist matrix
            try {
                this.loadDistanceMatrix(distMatrixFile);
                long bootStart = System.nanoTime();
                // dmGroups is permuted again starting from the previous permutation, and each
                // Fisher-Yates pass still gives a uniform permutation; loadDistanceMatrix rebuilds
                // dmGroups for the next file.
                for (int s = 0; s < this.getNum_random_values(); ++s) {
                    // Logs progress at 0, 100, 200 and so on.
                    if (s % 100 == 0) {
                        logger.info(INDENT6 + "----"
                                + s);
                    }
                    // randomise the group assignments of the samples
                    this.shuffleGroupMatrix();
                    // sums and counts are reset in fasterCalcCDRGDR
                    this.fasterCalcCDRGDR(Paths.get(distMatrixFile.toString()).getFileName().toString());
                    this.writeFasterEntrySetToFile(Paths.get(distMatrixFile.toString()).getFileName().toString(), s + 1);
                }

                long bootEnd = System.nanoTime();
                logger.info(INDENT6 + "total calcGDR() time for <" + this.getDistMatrixFileList().length + "> samples is " + TimeUnit.SECONDS.convert((bootEnd - bootStart), TimeUnit.NANOSECONDS) + "s");
                // The seconds are truncated before dividing, so 45.9 s over 1000 permutations logs
                // 0.045. Zero permutations makes this 0.0/0, which is NaN.
                logger.info(INDENT6 + "average calc time/sample is " + (double) TimeUnit.SECONDS.convert((bootEnd - bootStart), TimeUnit.NANOSECONDS) / (this.getNum_random_values()) + "s");
            } catch (IOException exIO) {
                throw new IOException(exIO);
            }
        }

        long bootstrapsEnd = System.nanoTime();
        logger.info(INDENT6 + "total time for bootstraps is "
                + TimeUnit.MILLISECONDS.convert((bootstrapsEnd - bootstrapsStart), TimeUnit.NANOSECONDS) + "ms");

    }

    private void writeGDRResults(String distMatrixFile) throws IOException {

        try {
            BufferedWriter writer = Files.newBufferedWriter(pGDRFile, StandardOpenOption.APPEND);
            writer.close();
        } catch (IOException exIO) {
            logger.error(INDENT6 + "error writing gdr info for distance matrix <" + distMatrixFile + ">");
            logger.error(INDENT6 + "to file <" + this.pGDRFile.toString() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        try {
            BufferedWriter writer = Files.newBufferedWriter(pGDRDetailsFile, StandardOpenOption.APPEND);
            writer.close();
        } catch (IOException exIO) {
            logger.error(INDENT6 + "error writing detailed gdr info for distance matrix <" + distMatrixFile + ">");
            logger.error(INDENT6 + "to file <" + this.pGDRDetailsFile.toString() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }
    }

    /**
     * Names are collected in their current order, the entries are shuffled, and the names are
     * written back in the original order, so each name stays at its position while the group lists
     * move between names.
     */
    private void shuffleSamples() {
        Random rnd = new Random();

        // shuffle the sample names
        ArrayList<String> sampleNames = new ArrayList<>();
        for (SampleEntry sEntry : this.sampleEntrySet.getSampleEntries()) {
            sampleNames.add(sEntry.getSampleName());
        }
        Collections.shuffle(this.sampleEntrySet.getSampleEntries());
        int s = 0;
        for (SampleEntry sEntry : this.sampleEntrySet.getSampleEntries()) {
            sEntry.setSampleName(sampleNames.get(s));

            ++s;
        }
    }

    // shuffles based on columns
    // moves sample groups around
    private void shuffleGroupMatrix() {
        // Fisher-Yates per category column: each position from the end swaps with a random index
        // at or below it, so with 4 samples the draws come from 0..3, 0..2 and 0..1. Group sizes
        // in each category are kept, but columns are shuffled independently, so one sample's
        // groups across categories no longer stay together.
        Random random = new Random();

        // column by column
        for (int cat = this.specifiedCategories.size() - 1; cat >= 0; --cat) {
            // iterate down the sample categories
            for (int sample = this.getNoOfSamples() - 1; sample > 0; --sample) {
                int grand = random.nextInt(sample + 1);
                int temp = this.dmGroups[sample][cat];
                this.dmGroups[sample][cat] = this.dmGroups[grand][cat];
                this.dmGroups[grand][cat] = temp;
            }
        }
        logger.debug("done");
    }

    /**
     * Feature names from the list file are only counted for the log. For each category the CDR/GDR
     * file is read whole, lines are picked per matrix by prefix, observed lines are averaged, and
     * the lines exceeding those averages are counted and written as p-values.
     */
    public void estimatePValues() throws IOException {
        ArrayList<String> featureNames = new ArrayList<String>();
        try {
            BufferedReader brBS = Files.newBufferedReader(
                    Paths.get(this.getDistance_matrix_filelist()));

            String featureLine = "";
            while ((featureLine = brBS.readLine()) != null) {
                featureNames.add(new File(featureLine).getName().split("\\.")[0].trim());
            }

            brBS.close();
        } catch (IOException exIO) {
            logger.error(INDENT6 + "error reading bootstrapFileList <" + this.getDistance_matrix_filelist() + ">");
            logger.error(exIO.getMessage());
            throw new IOException(exIO);
        }

        logger.info(INDENT6 + "--found <" + featureNames.size() + "> entries");
        Charset charset = Charset.defaultCharset();
        List<String> resultLines;
        // for each category
        for (String categoryName : this.sampleEntrySet.getCategoryNames()) {

            WillowCategory willowCategory = this.willowCategoriesSet.getCategoryByName(categoryName);

            // load the CDR/GDR lines, including the bootstrap lines
            String resultFile = this.buildCDRGDROutputFilename(categoryName);
            try {
                resultLines = Files.readAllLines(
                        new File(resultFile).toPath(),
                        charset);

            } catch (IOException exIO) {
                logger.error(INDENT6 + "error reading CDR/GDR result file <" + resultFile + ">");
                logger.error(exIO.getMessage());
                throw new IOException(exIO);
            }

            logger.info(INDENT6 + "--found <" + resultLines.size() + "> entries");

            // for each feature
            for (File distMatrixFile : this.getDistMatrixFileList()) {

                // Two fresh categories act as accumulators, with groups in the order of the real
                // category's group list: cdrgdrVals keeps observed totals in its within sums and
                // exceedance counts in its between sums, and estimatedPVals holds only the
                // resulting fractions.
                WillowCategory cdrgdrVals = new WillowCategory("cdrgdrVals");
                WillowCategory estimatedPVals = new WillowCategory("estimatedPVals");
                for (WillowGroup wGroup : willowCategory.getCategoryGroups()) {
                    cdrgdrVals.addGroup(wGroup.getGroupName());
                    estimatedPVals.addGroup(wGroup.getGroupName());
                }

                String featureName = distMatrixFile.getName().split("\\.")[0];
                logger.info(INDENT6 + "processing feature <" + featureName + ">");

                // The line prefix is the feature name, or the feature name with the bootstrap marker
                // and id, so the observed and bootstrap lines of this feature alone are picked up.
                ArrayList<String> featureLineMatches
                        = resultLines.stream()
                                .filter(b -> b.split("\\t")[0].split(BOOTMARKER)[0].equals(featureName))
                                .collect(Collectors.toCollection(ArrayList::new));
                // This count includes the observed lines as well as the bootstrap lines.
                logger.info(INDENT6 + "--found <" + featureLineMatches.size() + "> lines");

                // keep only the observed (non-bootstrap) lines
                ArrayList<String> cdrgdrMatches
                        = featureLineMatches.stream()
                                .filter(b -> !b.contains("BOOT"))
                                .collect(Collectors.toCollection(ArrayList::new));
                logger.info(INDENT6 + "--found <" + cdrgdrMatches.size() + "> lines, will take the average");

                // take the mean of the results
                // Build empirical cdrgdrgGoup values
                for (String cdrgdrMatch : cdrgdrMatches) {
                    // Column 1 is the CDR; columns from 2 on are GDRs, column g mapping to group
                    // g-2 in group-list order.
                    cdrgdrVals.incWithinSum(Double.valueOf(cdrgdrMatch.split("\\t")[1].trim()));

                    for (int g = 2; g < cdrgdrMatch.split("\\t").length; ++g) {
                        String groupName = cdrgdrVals.getCategoryGroups().get(g - 2).getGroupName();
                        cdrgdrVals.incGroupWithinSum(groupName, Double.valueOf(cdrgdrMatch.split("\\t")[g].trim()));
                    }
                }
                // calc the averages
                cdrgdrVals.setCdr(cdrgdrVals.getWithinCategorySum() / cdrgdrMatches.size());
                // The averages divide by the number of observed lines; after one calcGDR run the
                // mean equals that single value, and with no observed line the division gives NaN.
                for (int g = 0; g < cdrgdrVals.getCategoryGroups().size(); ++g) {
                    cdrgdrVals.getCategoryGroups().get(g).setGdr(cdrgdrVals.getCategoryGroups().get(g).getWithinGroupSum() / cdrgdrMatches.size());
                }

                // Count the bootstrap values that are greater than the average
                for (String bootstrap : featureLineMatches) {
                    // is > average
                    if (Double.valueOf(bootstrap.split("\\t")[1]) > cdrgdrVals.getCdr()) {
                        // count once: incBetweenSum would add 2 per line
                        cdrgdrVals.setBetweenCategorySum(cdrgdrVals.getBetweenCategorySum() + 1.0);
                    }
                    // remember to skip the first two tab delimted items
                    for (int g = 2; g < bootstrap.split("\\t").length; ++g) {
                        // The loop covers observed and bootstrap lines alike; the comparison is
                        // strict, so a single observed line equal to its own mean is never
                        // counted.
                        String groupName = cdrgdrVals.getCategoryGroups().get(g - 2).getGroupName();
                        logger.info(Double.valueOf(bootstrap.split("\\t")[g]) + "\t"
                                + cdrgdrVals.getCategoryGroups().get(g - 2).getGdr()
                                + (Double.valueOf(bootstrap.split("\\t")[g]).doubleValue()
                                > cdrgdrVals.getCategoryGroups().get(g - 2).getGdr()));
                        // increment if greater than
                        if (Double.valueOf(bootstrap.split("\\t")[g])
                                > cdrgdrVals.getCategoryGroups().get(g - 2).getGdr()) {
                            cdrgdrVals.incGroupBetweenSum(groupName, 1.0);
                        }
                    }

                    // Marks the end of one line's comparisons in the log.
                    logger.info("--------");
                }
                // p-val = number of values above the observed value / number of lines
                estimatedPVals.setCdr(cdrgdrVals.getBetweenCategorySum() / featureLineMatches.size());
                // Each p-value is the count of lines above the mean divided by all matched lines,
                // observed included; 1 observed plus 999 bootstrap lines with 25 above gives
                // 25/1000 = 0.025.
                for (int g = 0; g < cdrgdrVals.getCategoryGroups().size(); ++g) {
                    String groupName = cdrgdrVals.getCategoryGroups().get(g).getGroupName();
                    estimatedPVals.getWillowGroupByName(groupName).setGdr(cdrgdrVals.getWillowGroupByName(groupName).getBetweenGroupSum() / featureLineMatches.size());
                }

                // file header should already be written
                String pvalsFile = buildPValOutputFilename(categoryName);
                try {
                    // Appends to a file that prepareOutputFoldersForPValEstimates truncated and
                    // headed at the start of this mode.
                    BufferedWriter writer = Files.newBufferedWriter(Paths.get(pvalsFile), StandardOpenOption.APPEND);
                    // Column order matches the header: feature, mean CDR, CDR p-value, then mean
                    // and p-value for each group.
                    String resultString = featureName + "\t" + cdrgdrVals.getCdr() + "\t" + estimatedPVals.getCdr();

                    for (int g = 0; g < cdrgdrVals.getCategoryGroups().size(); ++g) {
                        WillowGroup cdrgdrGroup = cdrgdrVals.getCategoryGroups().get(g);
                        WillowGroup pvalGroup = estimatedPVals.getCategoryGroups().get(g);

                        resultString = resultString.concat("\t" + cdrgdrGroup.getGdr() + "\t" + pvalGroup.getGdr());
                    }

                    writer.write(resultString
                            + System.lineSeparator());
                    writer.close();
                } catch (IOException exIO) {
                    logger.error(INDENT6 + "error writing header line to p-val result file <" + pvalsFile + ">");
                    throw new IOException(exIO);
                }
            }
        }
        logger.info(INDENT6 + "finished");
    }

    // BUGGED
    private ArrayList<String> matchAndRemove(String queryString, ArrayList<String> queryList) {

        // Selects lines of bootLines that contain queryString anywhere, as a substring, so "gene1"
        // would also match "gene10".
        ArrayList<String> bootMatches
                = bootLines.stream()
                        .filter(b -> b.contains(queryString))
                        .collect(Collectors.toCollection(ArrayList::new));
        
        return bootMatches;
    }

    /**
     * Logs the sample and category counts plus each category's printCategoryNames output.
     */
    public void printCalcSummary() {
        logger.info(INDENT6 + "summary: <" + this.sampleEntrySet.getNoOfSamples() + "> samples, <"
                + this.willowCategoriesSet.getNoOfCategories() + "> categories");
        for (WillowCategory wCat : this.willowCategoriesSet.getWillowCategories()) {
            logger.info(INDENT6 + wCat.printCategoryNames());
        }
    }

    /**
     * Needs the sized constructor, which made the matrix and the name array. Samples are named
     * sample0.. and dealt to groups round-robin: with 10 samples and 4 subGrp groups, sample s
     * joins subGrp(s%4), giving sizes 3, 3, 2, 2. Off-diagonal distances are random in [0,1) and
     * mirrored; the diagonal keeps the constructor's 1, which the pair loops never read.
     */
    public void generateDistMatrix() {
        long start = System.nanoTime();
        Random random = new Random();
        // a second call replaces the samples of the first
        this.sampleEntrySet.setSampleEntries(new ArrayList<>());
        for (int s = 0; s < this.getNoOfSamples(); ++s) {
            this.getSampleNames()[s] = "sample" + s;
            // samples are dealt to the groups in turn, so every group has members
            ArrayList<String> groupNames = new ArrayList<>();
            for (String category : this.sampleEntrySet.getCategoryNames()) {
                ArrayList<WillowGroup> groups = this.willowCategoriesSet.getCategoryByName(category).getCategoryGroups();
                groupNames.add(groups.get(s % groups.size()).getGroupName());
            }
            this.sampleEntrySet.addSampleEntry(this.getSampleNames()[s], groupNames);
            for (int col = 0; col < s; ++col) {
                this.getDistMatrix()[s][col] = random.nextDouble();
                this.getDistMatrix()[col][s] = this.getDistMatrix()[s][col];
            }
        }
        long end = System.nanoTime();
        logger.info(INDENT6 + "generated a distance matrix of <" + this.getNoOfSamples() + "> samples in "
                + TimeUnit.MILLISECONDS.convert((end - start), TimeUnit.NANOSECONDS) + "ms");
    }

    /**
     * Times the object-based path on growing synthetic matrices. At 20000 samples the matrix alone
     * holds 4×10^8 doubles, about 3.2 GB, so the heap must be at least that large, and the pair
     * loop covers about 2×10^8 pairs. The initialize timings print whole seconds.
     */
    public static void main(String[] args) throws Exception {

        System.out.println("10");
        long start1 = System.nanoTime();
        GDRCalculator gdrCalculator = new GDRCalculator(10, 2, 4);
        long end1 = System.nanoTime();
        System.out.println("initialize: " + TimeUnit.SECONDS.convert((end1 - start1), TimeUnit.NANOSECONDS));
        gdrCalculator.generateDistMatrix();
        gdrCalculator.calcCDRGDR("");
        gdrCalculator.printCalcSummary();

        System.out.println("done\n\n");

        System.out.println("100");
        long start2 = System.nanoTime();
        GDRCalculator gdrCalculator2 = new GDRCalculator(100, 2, 5);
        long end2 = System.nanoTime();
        System.out.println("initialize: " + TimeUnit.SECONDS.convert((end2 - start2), TimeUnit.NANOSECONDS));
        gdrCalculator2.generateDistMatrix();
        gdrCalculator2.calcCDRGDR("");
        gdrCalculator2.printCalcSummary();
        System.out.println("done\n\n");

        System.out.println("1000");
        long start3 = System.nanoTime();
        GDRCalculator gdrCalculator3 = new GDRCalculator(1000, 2, 5);
        long end3 = System.nanoTime();
        System.out.println("initialize: " + TimeUnit.SECONDS.convert((end3 - start3), TimeUnit.NANOSECONDS));
        gdrCalculator3.generateDistMatrix();
        gdrCalculator3.calcCDRGDR("");
        gdrCalculator3.printCalcSummary();
        System.out.println("done\n\n");

        System.out.println("10000");

        long start4 = System.nanoTime();
        GDRCalculator gdrCalculator4 = new GDRCalculator(10000, 2, 5);
        long end4 = System.nanoTime();
        System.out.println("initialize: " + TimeUnit.SECONDS.convert((end4 - start4), TimeUnit.NANOSECONDS));
        gdrCalculator4.generateDistMatrix();
        gdrCalculator4.calcCDRGDR("");
        gdrCalculator4.printCalcSummary();

        System.out.println("done\n\n");

        System.out.println("20000");

        long start5 = System.nanoTime();
        GDRCalculator gdrCalculator5 = new GDRCalculator(20000, 2, 5);
        long end5 = System.nanoTime();
        System.out.println("initialize: " + TimeUnit.SECONDS.convert((end5 - start5), TimeUnit.NANOSECONDS));
        gdrCalculator5.generateDistMatrix();
        gdrCalculator5.calcCDRGDR("");
        gdrCalculator5.printCalcSummary();

        System.out.println("done\n\n");
    }

    /**
     * @return the yamlConfigFile
     */
    public String getYamlConfigFile() {
        return yamlConfigFile;
    }

    /**
     * @param yamlConfigFile the yamlConfigFile to set
     */
    public void setYamlConfigFile(String yamlConfigFile) {
        this.yamlConfigFile = yamlConfigFile;
    }

    /**
     * @return the noOfSamples
     */
    public int getNoOfSamples() {
        return noOfSamples;
    }

    /**
     * @param noOfSamples the noOfSamples to set
     */
    public void setNoOfSamples(int noOfSamples) {
        this.noOfSamples = noOfSamples;
    }

    /**
     * @return the sampleNames
     */
    public String[] getSampleNames() {
        // Returns the field's own array; generateDistMatrix writes names into it through this
        // getter.
        return sampleNames;
    }

    /**
     * @param sampleNames the sampleNames to set
     */
    public void setSampleNames(String[] sampleNames) {
        this.sampleNames = sampleNames;
    }

    /**
     * @return the distMatrix
     */
    public double[][] getDistMatrix() {
        // Returns the field's own matrix; the constructor and generateDistMatrix fill it through
        // this reference.
        return distMatrix;
    }

    /**
     * @param distMatrix the distMatrix to set
     */
    public void setDistMatrix(double distMatrix[][]) {
        this.distMatrix = distMatrix;
    }

    /**
     * @return the func
     */
    public String getFunc() {
        // Copied from the YAML, while executeGDRCommand reads the mode from willParams instead.
        return func;
    }

    /**
     * @param func the func to set
     */
    public void setFunc(String func) {
        this.func = func;
    }

    /**
     * @return the output_folder
     */
    public String getOutput_folder() {
        return output_folder;
    }

    /**
     * @param output_folder the output_folder to set
     */
    public void setOutput_folder(String output_folder) {
        this.output_folder = output_folder;
    }

    /**
     * @return the output_unprocessed
     */
    public String getOutput_unprocessed() {
        return output_unprocessed;
    }

    /**
     * @param output_unprocessed the output_unprocessed to set
     */
    public void setOutput_unprocessed(String output_unprocessed) {
        this.output_unprocessed = output_unprocessed;
    }

    /**
     * @return the group_category_definitions_file
     */
    public String getGroup_category_definitions_file() {
        return group_category_definitions_file;
    }

    /**
     * @param group_categories the group_category_definitions_file to set
     */
    public void setGroup_category_definitions_file(String group_categories) {
        this.group_category_definitions_file = group_categories;
    }

    /**
     * @return the num_random_values
     */
    public int getNum_random_values() {
        // Number of permutations per matrix in calcGDRrandom; zero writes no bootstrap lines.
        return num_random_values;
    }

    /**
     * @param num_random_values the num_random_values to set
     */
    public void setNum_random_values(int num_random_values) {
        this.num_random_values = num_random_values;
    }

    /**
     * @return the distMatrixFileList
     */
    public File[] getDistMatrixFileList() {
        // The file order sets both the calculation order and the order of p-value lines.
        return distMatrixFileList;
    }

    /**
     * @param distMatrixFileList the distMatrixFileList to set
     */
    public void setDistMatrixFileList(File[] distMatrixFileList) {
        this.distMatrixFileList = distMatrixFileList;
    }

    /**
     * @return the sample_group_info_file
     */
    public String getSample_group_info_file() {
        return sample_group_info_file;
    }

    /**
     * @param sample_group_info_file the sample_group_info_file to set
     */
    public void setSample_group_info_file(String sample_group_info_file) {
        this.sample_group_info_file = sample_group_info_file;
    }

    /**
     * @return the distance_matrix_filelist
     */
    public String getDistance_matrix_filelist() {
        // Besides listing the matrices, this path's file name, cut at its first dot, forms part of
        // every output file name, and estimatePValues reads the file again.
        return distance_matrix_filelist;
    }

    /**
     * @param distance_matrix_filelist the distance_matrix_filelist to set
     */
    public void setDistance_matrix_filelist(String distance_matrix_filelist) {
        this.distance_matrix_filelist = distance_matrix_filelist;
    }

    /**
     * @return the analysisName
     */
    public String getAnalysisName() {
        return analysisName;
    }

    /**
     * @param analysisName the analysisName to set
     */
    public void setAnalysisName(String analysisName) {
        this.analysisName = analysisName;
    }

}
