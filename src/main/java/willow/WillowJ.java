/*
 * Reads the command line for a required YAML config path, then hands that path to a GDRCalculator,
 * which loads it, runs the command and prints a summary, in that order. The path travels through
 * the static yamlConfigFile, so parseArguments must run before loadYamlConfigFile. Any exception
 * is printed to standard error and main returns.
 */
package willow;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * class of static methods - mainly for command line handling
 */
public class WillowJ {
	static Logger logger 	  = LogManager.getRootLogger();
	/**
	 * Shared state: parseArguments fills it and printHelp prints it.
	 */
	static Options options 	  = new Options();
	static String yamlConfigFile	  = null;
	
	public static void main(String[] args) {
		try {
			logger.info("initializing");
			parseArguments(args);
			GDRCalculator gdrCalculator = new GDRCalculator();
			gdrCalculator.loadYamlConfigFile(yamlConfigFile);	
			gdrCalculator.executeGDRCommand();
			gdrCalculator.printCalcSummary();
		} catch (Exception e) {
			// A missing or bad argument ends up here, so no calculation is run.
			e.printStackTrace();
		}
	}

	
	public static void parseArguments(String[] args) throws ParseException {
		logger.info("parse arguments");
		options.addOption("h", "help", false, "view help");
		options.addOption("c", "yaml config file", true, "run configuration file");
		CommandLineParser clParser = new DefaultParser();
		CommandLine cmd = null;
		try {
			cmd = clParser.parse( options, args);
			// -h prints help and exits at once, even when -c is also given.
			if (cmd.hasOption("h")) { printHelp(); };

			// run configuration file is compulsory
			if (cmd.hasOption("c")) {
				yamlConfigFile = cmd.getOptionValue("c");
				logger.info("YAML configuration file is <" + yamlConfigFile +">");
			} else {
				throw new ParseException("no YAML configuration file was specified");
			}
		} catch (ParseException exPa) {
			logger.info("error parsing parameters:"+System.lineSeparator()+exPa);
			logger.error("error parsing parameters::"+System.lineSeparator()+exPa);
			// The cause is logged at both info and error level, and only a generic message is
			// rethrown to main.
			throw new ParseException("error parsing parameters");
		}
	}
	
	public static void printHelp() {
		printBanner();
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp( "command line options", options );
		// Ends the JVM with status 0, so no calculation follows a help request.
		System.exit(0);
	}

	public static void printBanner() {
		logger.info("\n\n\n" + 
				"    =======================================================================" + 
				"\n" + 
				"    |  WillowJ:                                                           |" + 
				"\n" + 
				"    |    a Java version of Willow for calculating phylogenetic dispersion |" + 
				"\n" + 
				"    |                                                                     |" + 
				"\n" + 
				"    |                                                                     |" + 
				"\n" + 
				"    |                                                                     |" + 
				"\n" + 
				"    =======================================================================" +
				"\n\n\n");
		logger.info("*** report bugs to maintainer@willow.example/support@willow.example\n");
	}
}
