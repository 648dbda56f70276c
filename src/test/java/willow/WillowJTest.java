/*
 * Drives WillowJ end to end from YAML configs over small TSV inputs written into a temporary
 * folder. writeInputs builds one groups file, a samples table, two identical distance matrices, a
 * file list naming them and a config whose func selects the command. output reads a result file by
 * category and suffix from the shared out folder. The tests cover help output in a child JVM, GDR
 * ratios, appended random lines, p-value estimation and rejection of bad arguments and inputs.
 */
package willow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WillowJTest {
    static final String SAMPLES = "sample\ttissue\tsex\ns1\tliver\tF\ns2\tliver\tM\ns3\tliver\tF\n"
            + "s4\tbrain\tM\ns5\tbrain\tF\ns6\tbrain\tM\n";

    @TempDir
    Path dir;

    /** Writes the inputs and a config for func; m1 and m2 have distance 1.0 within a tissue and 3.0 across. */
    Path writeInputs(String func, String samples) throws Exception {
        Files.writeString(dir.resolve("groups.tsv"), "category\tgroup\ntissue\tliver\ntissue\tbrain\nsex\tF\nsex\tM\n");
        Files.writeString(dir.resolve("samples.tsv"), samples);
        StringBuilder matrix = new StringBuilder("\ts1\ts2\ts3\ts4\ts5\ts6\n");
        for (int i = 0; i < 6; ++i) {
            matrix.append("s" + (i + 1));
            for (int j = 0; j < 6; ++j) {
                // Indices 0 to 2 are the liver samples s1 to s3 and 3 to 5 the brain samples, so
                // tissue alone sets the distance and the diagonal is 0.0.
                matrix.append("\t" + (i == j ? 0.0 : (i < 3) == (j < 3) ? 1.0 : 3.0));
            }
            matrix.append("\n");
        }
        Files.writeString(dir.resolve("m1.tsv"), matrix);
        Files.writeString(dir.resolve("m2.tsv"), matrix);
        // Both matrix paths go one per line into the file list.
        Files.writeString(dir.resolve("files.txt"), dir.resolve("m1.tsv") + "\n" + dir.resolve("m2.tsv") + "\n");
        Path config = dir.resolve("config.yaml");
        Files.writeString(config, "analysis_name: test\nfunc: " + func
                + "\nsample_group_info_file: " + dir.resolve("samples.tsv")
                + "\ngroup_category_definitions_file: " + dir.resolve("groups.tsv")
                + "\ndistance_matrix_filelist: " + dir.resolve("files.txt")
                + "\noutput_folder: " + dir.resolve("out")
                + "\noutput_unprocessed: " + dir.resolve("out")
                + "\nnum_random_values: 3\n");
        return config;
    }

    List<String> output(String category, String ext) throws Exception {
        // Result files are looked up under the analysis name test, then files, then the category,
        // then the suffix passed in.
        return Files.readAllLines(dir.resolve("out").resolve("test__files__" + category + ext));
    }

    @Test
    void helpPrintsBannerAndOptionsAndExitsZero() throws Exception {
        // Running a child JVM with the same class path lets the test read the exit status of main
        // without ending its own JVM.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "willow.WillowJ", "-h")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never stalls on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        assertTrue(out.contains("WillowJ:"), out);
        assertTrue(out.contains("usage: command line options"), out);
        assertTrue(out.contains("-c,--yaml config file <arg>"), out);
    }

    @Test
    void calcGDRWritesTheWithinOverBetweenRatios() throws Exception {
        WillowJ.main(new String[] {"-c", writeInputs("calcGDR", SAMPLES).toString()});
        List<String> lines = output("tissue", "__gdr.tsv");
        assertEquals("distance matrix\ttissue:\tliver\tbrain", lines.get(0));
        String[] m1 = lines.get(1).split("\t");
        assertEquals("m1", m1[0]);
        for (int c = 1; c <= 3; ++c) {
            // Columns 1 to 3 hold the category and its two groups, and each is the within distance
            // 1.0 over the between distance 3.0, which is 1/3.
            assertEquals(1.0 / 3, Double.parseDouble(m1[c]), 1e-12);
        }
        // The sex file holds just the header and one line for each of m1 and m2.
        assertEquals(3, output("sex", "__gdr.tsv").size());
    }

    @Test
    void calcGDRrandomAppendsBootLinesForEachMatrix() throws Exception {
        WillowJ.main(new String[] {"-c", writeInputs("calcGDR", SAMPLES).toString()});
        // The calcGDR run writes the observed lines first, and the random run adds to the same
        // files.
        WillowJ.main(new String[] {"-c", writeInputs("calcGDRrandom", SAMPLES).toString()});
        for (String category : new String[] {"tissue", "sex"}) {
            List<String> lines = output(category, "__gdr.tsv");
            // Nine lines are the header, m1, m2 and three boot lines for each of the two matrices.
            assertEquals(9, lines.size());
            assertTrue(lines.get(1).startsWith("m1\t") && lines.get(2).startsWith("m2\t"));
            for (String m : new String[] {"m1", "m2"}) {
                for (int id = 1; id <= 3; ++id) {
                    String prefix = m + "___BOOT" + id + "\t";
                    assertEquals(1, lines.stream().filter(l -> l.startsWith(prefix)).count(), prefix);
                }
            }
        }
    }

    /** The m10 line must not count for m1. */
    @Test
    void estimatePValuesGivesTheShareOfLinesAboveTheObservedMean() throws Exception {
        Path config = writeInputs("estimatePValues", SAMPLES);
        // No earlier run made the out folder here, so it is created before the hand-written input
        // files.
        Files.createDirectories(dir.resolve("out"));
        for (String category : new String[] {"tissue", "sex"}) {
            // For m1 the observed values are 0.5, 0.4 and 0.6. In the first column, two of the
            // three boot values (0.9 and 1.1) exceed 0.5, and 2/4 gives 0.5. In the second, one
            // (0.5) exceeds 0.4, giving 0.25. In the third, two (0.7 and 0.8) exceed 0.6, giving
            // 0.5.
            Files.writeString(dir.resolve("out").resolve("test__files__" + category + "__gdr.tsv"),
                    "distance matrix\t" + category + ":\tg1\tg2\nm1\t0.5\t0.4\t0.6\t\nm1___BOOT1\t0.9\t0.3\t0.7\t\n"
                            + "m1___BOOT2\t0.4\t0.5\t0.8\t\nm1___BOOT3\t1.1\t0.2\t0.5\t\nm10\t0.1\t0.1\t0.1\t\n");
        }
        WillowJ.main(new String[] {"-c", config.toString()});
        List<String> lines = output("tissue", "__pvals.tsv");
        assertEquals("Feature\ttissue(CDR)\ttissue(p-value)\tliver(CDR)\tliver(p-value)\tbrain(CDR)\tbrain(p-value)", lines.get(0));
        assertEquals("m1\t0.5\t0.5\t0.4\t0.25\t0.6\t0.5", lines.get(1));
    }

    @Test
    void badArgumentsAndInputsAreRefused() throws Exception {
        // A missing -c option fails while the arguments are parsed.
        assertThrows(ParseException.class, () -> WillowJ.parseArguments(new String[0]));
        // Each case changes the samples table in one way: an unknown category header, a group
        // absent from groups.tsv, or a repeated sample name.
        String[][] cases = {
            {SAMPLES.replace("\tsex\n", "\tage\n"), "Didn't find the specified category <age> in col <2>"},
            {SAMPLES.replace("s4\tbrain", "s4\tkidney"), "Didn't find the specified group name <kidney> in category <tissue>"},
            {SAMPLES.replace("s4\t", "s1\t"), "Found duplicate sample name <s1>"},
        };
        for (String[] badCase : cases) {
            GDRCalculator calculator = new GDRCalculator();
            calculator.loadYamlConfigFile(writeInputs("calcGDR", badCase[0]).toString());
            // Loading the config succeeds, and the error appears only when the command runs and
            // reads the samples.
            String message = assertThrows(IllegalArgumentException.class, calculator::executeGDRCommand).getMessage();
            assertTrue(message.startsWith(badCase[1]), message);
        }
    }
}
