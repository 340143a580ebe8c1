/*
 * Command-line entry point that runs one query. main parses the arguments with Apache Commons CLI,
 * and run hands them to query when the query switch is present. query copies the input and query
 * files into a fresh temp directory and builds a QueryRequest of storage keys from them. It passes
 * that request to QueryService, prints a summary and copies each result object back to the output
 * path. The temp directory and the storage client are released in a finally block on success and
 * failure alike, and testRun drives the same path with a chosen environment map.
 */
package org.lanlatra.query.cli;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.query.dao.QueryRequest;
import org.lanlatra.query.dao.QueryStatus;
import org.lanlatra.query.service.QueryException;
import org.lanlatra.query.service.QueryService;
import org.jax.mpd.io.StorageClient;
import org.jax.mpd.io.StorageClientFactory;
import org.jax.mpd.io.StorageKey;
import org.jax.mpd.io.StorageObject;

public class CLI {

    public static void main(String[] args) throws Exception {
        CommandLine cmd = parse(args);
        if (cmd == null) {
            return;
        }

        run(cmd, System.getenv());
    }

    /**
     * Returns null without running anything when checkEnv returns false or the query switch is
     * absent; otherwise it returns the status from query.
     */
    private static QueryStatus run(CommandLine cmd, Map<String, String> env) throws Exception {
        if (!checkEnv(env)) {
            return null;
        }
        
        if (cmd.hasOption("query")) {
            return query(cmd);
        }
        
        return null;
    }

    /**
     * Order matters here: the temp directory must exist before the system properties point at its
     * parent, and both properties are set ahead of createClient.
     */
    private static QueryStatus query(CommandLine cmd) throws JsonParseException, IOException, QueryException, ReaderException {
        
        // setup client, temp directory
        Path dir = Files.createTempDirectory("tmp");
        System.out.println("Using temp dir of " + dir);

        System.setProperty("mpd.nio.useNIOStorage", "true");
        System.setProperty("mpd.nio.parentDirectory", dir.getParent().toString());
        
        
        StorageClient client = StorageClientFactory.createFactory().createClient();
        try {
            // define query request
            QueryRequest req = new QueryRequest();
            
            
            // getOptions makes i, o and q required, so parse has already failed if any of them is
            // missing; only the input is checked for existence here.
            Path in = Paths.get(cmd.getOptionValue('i'));
            if (!Files.exists(in)) {
                throw new IllegalArgumentException("File does not exist: " + in);
            }
            
            req.setInput(createStorageKey(dir, in));            
            
            Path out = Paths.get(cmd.getOptionValue('o'));
            // The output usually does not exist yet, so createStorageKey copies nothing and only
            // yields a key inside the temp directory; an existing output directory gets an empty
            // directory of the same name there.
            req.setOutput(createStorageKey(dir, out));
            
            
            // The default is a comma. The literal word TAB becomes a tab character, and any other
            // value is used as given, so -d ';' gives ';'.
            String delim = cmd.getOptionValue('d', ",");
            if (delim.equals("TAB")) {
                delim = "\t";
            }
            req.setDelimier(delim);
            
            Path cyph = Paths.get(cmd.getOptionValue('q'));
            req.setQueryKey(createStorageKey(dir, cyph));

            // Boolean.valueOf is true only for "true" in any letter case, so -duplicate yes gives
            // false.
            boolean duplicate = Boolean.valueOf(cmd.getOptionValue("duplicate", "false"));
            req.setDuplicates(duplicate);
            
            boolean verbose = cmd.hasOption('v');
            req.setVerbose(verbose);
            
            boolean para = cmd.hasOption('p');
            req.setParallel(para);
            
            
            // run
            try (QueryService service = new QueryService()) {
                // The service's progress messages are printed as they arrive. The
                // try-with-resources closes the service before the outer finally block runs.
                QueryStatus res = service.query(req, System.out::println);
                
                printSummary(res);
                
                // copy results to target
                for (StorageKey o : res.getFiles()) {
                    StorageObject sout = client.getObject(o.getBucket(), o.getObject());
                    
                    // handle directory/single file nicely
                    Path dest = Files.isDirectory(out) ? out.toAbsolutePath().getParent().resolve(o.getObject()) : out;
                    
                    try (InputStream content = sout.getObjectContent()) {
                        Files.copy(content, dest);
                    }
                }
                
                return res;
            }            
            
        }
        finally {
            // Runs on success and on failure. deleteQuietly does not throw, so the client is still
            // closed after it.
            FileUtils.deleteQuietly(dir.toFile());
            client.close();
        }
        
        
    }

    /**
     * Mirrors a local path into dir under the same file name and returns a key for that location:
     * /home/q.cypher with dir /tmp/tmp123 gives /tmp/tmp123/q.cypher. A file replaces any earlier
     * copy, so two arguments with the same file name share one copy that holds the later file. A
     * directory only gets an empty directory of the same name, and a missing path copies nothing.
     */
    private static StorageKey createStorageKey(Path dir, Path in) throws IOException {
        Path to = dir.resolve(in.getFileName());
        
        if (Files.exists(in)) {        
            if (Files.isDirectory(in)) {
                to.toFile().mkdirs();
            }
            else {
                Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        
        return new StorageKey(to);
    }

    private static void printSummary(QueryStatus res) {
        System.out.println("Completed query:\n"
        + "\tLines written: " + res.getLinesWritten());
        System.out.println("\tResults files: " + res.getFiles().stream()
                .map(key -> key.getObject()).collect(Collectors.toList()));
    }

   
    private static boolean checkEnv(Map<String, String> env) {
        return true;
    }

    /**
     * On a ParseException it prints the message and a usage summary, then rethrows, so callers get
     * the exception rather than a null.
     */
    private static CommandLine parse(String[] args) throws ParseException {
        Options options = getOptions();
       
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        try {
            return parser.parse( options, args);
        }
        catch (ParseException e) {
            System.out.println( e.getMessage() );
            formatter.printHelp( "Importer", options );
        
            throw e;
        }
    }

    /**
     * Required options are -query, -i, -o and -q. -d and -duplicate take a value, while -v and -p
     * are plain flags.
     */
    private static Options getOptions() {
        Options options = new Options();
        
        Option querySwitch = new Option("query", false, "Query switch. Use this to confirm that your command is a query.");
        querySwitch.setRequired(true);
        options.addOption(querySwitch);
        
        // graphDB migrade inputs and outputs 

        Option input = new Option("i", "input", true, "The input file which contains all the values for which we want to run a query.");
        input.setRequired(true);
        options.addOption(input);

        Option output = new Option("o", "output", true, "The output file which we write (e.g. a csv table). A file name may be used, e.g. out.csv.gz (gz zips it, no gz leaves it unzipped.");
        output.setRequired(true);
        options.addOption(output);
        
        Option query = new Option("q", "query", true, "The query file. Each line is a query to run (usually one long line). If using multiple queries, the -o switch must be a directory.");
        query.setRequired(true);
        options.addOption(query);
        
        Option delim = new Option("d", "delimiter", true, "The delimiter to use. Default is ',' and 'TAB' can be used for a tab character.");
        delim.setRequired(false);
        options.addOption(delim);

        Option dup = new Option("duplicate", true, "Switch to allow duplicated lines in the output. Default is false.");
        dup.setRequired(false);
        options.addOption(dup);
        
        Option verb = new Option("v", "verbose", false, "Switch to make output verbose.");
        verb.setRequired(false);
        options.addOption(verb);

        Option para = new Option("p", "parallel", false, "Switch to make processing run in parallel.");
        para.setRequired(false);
        options.addOption(para);

        return options;
    }
    
    /**
     * Simple testing method to simulate a run with the given arguments.
     */
    public static QueryStatus testRun(String... args) throws Exception{
        return testRun(args, System.getenv());
    }
    
    /**
     * Package-private so tests can pass their own environment map instead of the process
     * environment.
     */
    static QueryStatus testRun(String[] args, Map<String, String> env) throws Exception {

        CommandLine cmd = parse(args);
        if (cmd == null) {
            throw new IOException("Invalid command line!");
        }
        
        return run(cmd, env);
    }    
}
