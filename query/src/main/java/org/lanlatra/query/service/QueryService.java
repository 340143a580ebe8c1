/*
 * Reads a file of named Cypher templates and a delimited input file from storage, fills every
 * template with each input row's columns through Velocity, and runs it in a Neo4j read
 * transaction. Result rows are appended to local files, one per output key, which are uploaded
 * when the run ends. The three query overloads go from query key, to template map, to reader, and
 * each sends failures to the consumer before rethrowing. Writers are shared across rows and
 * threads in one synchronized map, and progress goes to the consumer after every row.
 */
package org.lanlatra.query.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.lanlatra.io.reader.ReaderException;
import org.lanlatra.io.reader.ReaderFactory;
import org.lanlatra.io.reader.ReaderRequest;
import org.lanlatra.io.reader.StreamReader;
import org.lanlatra.query.dao.QueryRequest;
import org.lanlatra.query.dao.QueryStatus;
import org.jax.mpd.io.StorageClient;
import org.jax.mpd.io.StorageClientFactory;
import org.jax.mpd.io.StorageKey;
import org.jax.mpd.io.StorageObject;
import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Record;
import org.neo4j.driver.Result;
import org.neo4j.driver.Session;
import org.neo4j.driver.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs templated Cypher queries against Neo4j for each row of an input file
 * and writes the results to storage.
 */
public class QueryService implements AutoCloseable {


    private final static Logger logger = LoggerFactory.getLogger(QueryService.class);

    /**
     * Neo4j driver shared by all rows; each query opens its own session from it.
     */
    private final Driver driver;

    /**
     * Reads the query and input files and uploads the outputs; cleared by close.
     */
    private StorageClient client;

    /**
     * Scratch directory unique to this instance, a random UUID under the temp root; output files
     * are built here before upload.
     */
    private Path workingDir;

    /**
     * Takes the Bolt URI, user and password from system properties, falling back to a built-in URI
     * and to the NEO4J_USER and NEO4J_PASS environment variables.
     */
    public QueryService() {
        this(System.getProperty("org.lanlatra.query.service.BOLT_URI", "bolt://203.0.113.10:7687"),
                System.getProperty("org.lanlatra.query.service.USER", System.getenv("NEO4J_USER")),
                System.getProperty("org.lanlatra.query.service.PASS", System.getenv("NEO4J_PASS"))
                );
    }
    /**
     * Fails at once when credentials are missing; the temp root comes from a system property, then
     * TMP_DIR, then the relative path tmp.
     */
    public QueryService(final String uri, final String user, final String password) {
        if (user == null) {
            throw new QueryException("Set the variable 'NEO4J_USER'");
        }
        if (password == null) {
            throw new QueryException("Set the variable 'NEO4J_PASS'");
        }
        this.driver = GraphDatabase.driver( uri, AuthTokens.basic( user, password ) );
        final String stmp = System.getProperty("org.lanlatra.query.service.TMP",
                System.getenv().getOrDefault("TMP_DIR", "tmp"));

        Path tmp = Paths.get(stmp);

        this.workingDir = tmp.resolve(UUID.randomUUID().toString());

        try {
            this.client = StorageClientFactory.createFactory().createClient();
        } catch (IOException e) {
            // The driver is already open at this point, so it is closed before the failure is
            // rethrown, leaving no connections behind.
            this.driver.close();
            throw new  QueryException(e);
        }

    }
    /**
     * The client is set to null so that a second close does not close it again.
     */
    @Override
    public void close() throws IOException {
        if (this.driver != null)
            this.driver.close();

        if (this.client != null)
            this.client.close();

        this.client = null;
    }


    /**
     * Starts from a query key. It checks that the file exists and holds at least 8 bytes, parses
     * it into name-to-template pairs, then delegates. Any failure sends an ERROR status and is
     * rethrown; because the inner overloads do the same, one failure can reach the consumer more
     * than once.
     */
    public QueryStatus query(final QueryRequest request, Consumer<QueryStatus> consumer)
            throws IOException, QueryException, ReaderException {

        try {
            if (request.getQueryKey()  == null) {
                throw new QueryException("No query file provided!");
            }


            final StorageObject query = this.client.getObject(request.getQueryKey());
            if (!query.exists()) {
                throw new QueryException("Query file does not exist!");
            }
            if (query.getMetadata().getContentLength() < 8) {
                throw  new QueryException("No query in file!");
            }

            final Map<String, String> cypher = readAllLines(request.getQueryKey());

            return query(cypher, request, consumer);
        } catch (Exception ne) {
            consumer.accept(createErrorMessage(request, ne));
            throw ne;
        }
    }

    /**
     * Takes an already parsed template map, checks that the input file exists, and opens a map
     * reader on it before the run.
     */
    public QueryStatus query(final Map<String, String> cypher, final QueryRequest request, Consumer<QueryStatus> consumer)
                                throws IOException, QueryException, ReaderException {
        try {
            if (request.getInput()  == null) {
                throw new QueryException("No input file provided!");
            }

            final StorageObject input = this.client.getObject(request.getInput());
            if (!input.exists()) {
                throw new QueryException("Input file does not exist!");
            }

            // Passing null forces a fresh reader on the request's input.
            final StreamReader<Map<String, String>> reader = createReader(null, request);

            return query(reader, cypher, request, consumer);
        } catch (Exception ne) {
            consumer.accept(createErrorMessage(request, ne));
            throw ne;
        }
    }


    /**
     * Runs the job. It verifies the request, counts the rows so progress can be given as a
     * fraction, reopens the reader, and saves each non-empty row, summing the lines written. The
     * returned status lists one key per output file in the output bucket. Writers are closed and
     * uploaded in finally, so an upload is still attempted for output written before a failure.
     */
    public QueryStatus query(StreamReader<Map<String, String>> reader,
                             final Map<String, String> cypher, final QueryRequest request,
                             Consumer<QueryStatus> consumer)
            throws IOException, QueryException, ReaderException {

        try {
            consumer.accept(createMessage(request, QueryStatus.State.RUNNING, "Verifying run.", 0));
            // verify may rewrite the request's output key, so it must run before any writer is
            // created.
            verify(cypher, request);

            // Velocity's static engine has to be initialised before expand calls
            // Velocity.evaluate.
            Velocity.init();

            // Store all the files seen.
            Map<StorageKey, WriterSource> writers = Collections.synchronizedMap(new HashMap<>());

            try {
                // Get the row count
                long nlines = reader.stream().count();
                System.out.println("Parsing input map file with " + nlines + " lines.");

                // Reset the reader, closing the one that is replaced.
                StreamReader<Map<String, String>> counted = reader;
                // Counting used up the stream. createReader hands back the same reader when it is
                // a data source that can stream again; otherwise it opens a new one, and the used
                // one is closed.
                reader = createReader(reader, request);
                if (counted != reader) {
                    counted.close();
                }
                Stream<Map<String, String>> stream = reader.stream();

                // With parallel rows, the writer map, the row counter, the header flag and each
                // writer are all reached from several threads, which is why each is locked.
                if (request.isParallel()) {
                    stream = stream.parallel();
                    System.out.println("Using parallel processing");
                }

                QueryStatus res = new QueryStatus();
                res.setRequest(request);

                // A one-element list used as a mutable row counter shared across stream threads.
                final List<Integer> record = Collections.synchronizedList(new ArrayList<>());
                record.add(0);




                // Null and empty rows are skipped but were counted in nlines, so the last RUNNING
                // fraction can stay below 1.0 until the final status sets it.
                long written = stream.filter(row -> row != null && row.size()>0)
                                     .mapToLong( row ->  save(cypher, row, request, writers, record,  nlines, consumer)).sum(); // do the work.




                res.setLinesWritten(written);
                // Only the object name of each writer key is kept, paired with the request's
                // output bucket.
                res.setFiles(writers.keySet().stream().map(name -> new StorageKey(request.getOutput().getBucket(), name.getObject())).collect(Collectors.toList()));

                res.setState(QueryStatus.State.COMPLETE);
                res.setMessage("Complete");
                res.setComplete(1.0);
                res.setRequest(request);
                consumer.accept(res);
                return res;

            } catch (ReaderException rne) {
                // Reader errors keep their type; everything else is wrapped in QueryException.
                throw rne;
            } catch (Exception ne) {
                throw new QueryException(ne);
            } finally {
                IOUtils.closeQuietly(reader);
                // Closing the writers uploads the files and then deletes the working directory.
                close(writers);
            }
        } catch (Exception ne) {
            consumer.accept(createErrorMessage(request, ne));
            throw ne;
        }
    }


    private QueryStatus createMessage(final QueryRequest request, final QueryStatus.State state, final String message, final double complete) {
        QueryStatus status = new QueryStatus();
        status.setRequest(request);
        status.setState(state);
        status.setMessage(message);
        status.setComplete(complete);
        return status;
    }

    /**
     * Reuses old only when it reports itself as a data source. Otherwise it reopens the input
     * object and asks the factory for a MapCSVReader with the request's delimiter, which turns
     * each row into a column-to-value map.
     */
    private StreamReader<Map<String, String>> createReader(StreamReader<Map<String, String>> old, QueryRequest request)
            throws IOException, ReaderException {
        if (old != null && old.isDataSource()) {
            return old;
        }

        final StorageKey kinput = request.getInput();
        final StorageObject input = this.client.getObject(kinput.getBucket(), kinput.getObject());

        ReaderRequest rreq = new ReaderRequest(input.getObjectContent(), request.getInput().getObject());
        rreq.setReaderHint("MapCSVReader");
        rreq.setDelimiter(request.getDelimier());

        return ReaderFactory.getReader(rreq);
    }

    /**
     * Closes each writer, which also finishes a gzip stream's trailer, then uploads the local file
     * to its key. Upload errors are collected, and the first is thrown after all uploads have been
     * tried. An error on close is rethrown at once as a RuntimeException and ends the loop. The
     * working directory is deleted either way.
     */
    private void close(Map<StorageKey, WriterSource> writers) {
        List<IOException> failed = new ArrayList<>();
        try {
            writers.forEach((k, v) -> {
                if (v == null)
                    return;

                IOUtils.closeQuietly(v.getWriter(), (exc) -> {
                    throw new RuntimeException(exc);
                });
                try {
                    this.client.putObject(k.getBucket(), k.getObject(), v.getFile());
                } catch (IOException e) {
                    failed.add(e);
                }
            });
            if (!failed.isEmpty()) {
                throw new QueryException(failed.get(0));
            }
        } finally {
            FileUtils.deleteQuietly(this.workingDir.toFile());
        }
    }



    /**
     * Builds an ERROR status with completion 0, the exception's message, and its stack frames as
     * text.
     */
    private QueryStatus createErrorMessage(final QueryRequest request, Exception ne) {
        QueryStatus error = new QueryStatus();
        error.setRequest(request);
        error.setMessage(ne.getMessage());
        error.setErrorStack(Arrays.toString(ne.getStackTrace()));
        error.setComplete(0);
        error.setState(QueryStatus.State.ERROR);
        return error;
    }



    /**
     * Runs each named template against one row and returns the total lines written. It then bumps
     * the shared counter and reports counter over nlines, e.g. row 3 of 12 gives 0.25. In parallel
     * mode rows finish in any order, so the counter tracks rows done, not the row's position.
     */
    private long save(final Map<String, String> cypher, final Map<String, String> row, QueryRequest request,
                      Map<StorageKey, WriterSource> writers, final List<Integer> record, final Number nlines, Consumer<QueryStatus> consumer) {

        long run =  cypher.entrySet().stream()
                          .mapToLong( entry -> save(entry.getKey(), expand(entry.getValue(), row, request), request, writers)
                                        ).sum();


        Integer c;
        // The read and the write of element 0 must be one step, or two threads could report the
        // same count.
        synchronized (record) {
            c = record.get(0) + 1;
            record.set(0, c);
        }

        double complete = c.doubleValue()/nlines.doubleValue();
        // Give an update
        consumer.accept(createMessage(request, QueryStatus.State.RUNNING, "Completed row " + c, complete));

        return run;
    }


    /**
     * Writes the result of one expanded query. If the request output is a directory, the file is
     * name.csv.gz inside it, giving each template its own gzip file; otherwise all templates
     * append to the single output file. The writer for a key is created once and reused by later
     * rows.
     */
    private long save(final String name, final String query, QueryRequest request,
                        Map<StorageKey, WriterSource> writers) {

        final StorageObject soutput = this.client.getObject(request.getOutput().getBucket(), request.getOutput().getObject());

        final StorageObject output =  soutput.isDirectory() ? soutput.resolve(name + ".csv.gz", false) : soutput;

        final StorageKey outputKey = new StorageKey(output.getBucket(), output.getName());

        // Make sure we get the synchronized block before checking / setting in order to make sure
        // the file writer is not created twice (or more).
        synchronized (writers) {
            if (!writers.containsKey(outputKey)) {

                if (request.isVerbose())
                    System.out.println("Writing: " + outputKey);

                WriterSource writer = createWriter(output);

                writers.put(outputKey, writer);
            }
        }

        // A new session per query, closed once that query's lines are written.
        try (Session session = this.driver.session()) {

            WriterSource writer = writers.get(outputKey);

            long ret = process(query, session, request, writer);
            if (ret > 0) {
                try {
                    // Flush so the written rows are visible to other threads.
                    writer.getWriter().flush();
                    System.out.println("Saved " + ret + " to " + request.getOutput().getObject());
                } catch (IOException e) {
                    logger.error("Cannot flush output!", e);
                    e.printStackTrace();
                    throw new QueryException(e);
                }
            }

            return ret;
        }


    }





    /**
     * Runs the query in a Neo4j read transaction on the given session and returns the count of
     * lines written.
     */
    private long process(final String query, final Session session, final QueryRequest request, final WriterSource writer) {
        return session.readTransaction(tx -> process(tx, request, query, writer));
    }


    /**
     * Streams the result into the writer as one delimited line per record. The set seen lives only
     * for this call: unless duplicates are allowed, identical records are dropped within one
     * result, yet a record found for two rows is written twice. Prints 1, t and h at the 1st, 10th
     * and 100th line, and a dot every 1000.
     */
    private long process(Transaction tx, final QueryRequest request,
                               final String cypher, final WriterSource source) {

        final BufferedWriter writer = source.getWriter();

        Set<Map<String, Object>> seen = new HashSet<>();
        Result results = tx.run(cypher);

        int count = 0;
        while (results.hasNext()) {
            Record rec = results.next();
            Map<String, Object> map = rec.asMap();

            // The first record written to a file, whichever query finds it, brings the header line.
            synchronized (source) {
                // Header columns come from the first record's keys; the keys of later records are
                // not checked against them.
                if (!source.isHeaderWritten()) {
                    writeLine(map.keySet(), request, writer);
                    source.setHeaderWritten(true);
                }
            }

            if (seen.contains(map) && !request.isDuplicates()) {
                continue;
            }

            seen.add(map);
            writeLine(map.values(), request, writer);

            count++;
            if (count == 1) System.out.print('1');
            if (count == 10) System.out.print('t');
            if (count == 100) System.out.print('h');
            if (count % 1000 == 0) System.out.print('.');
        }

        if (count > 0)
            System.out.println();

        return count;
    }

    /**
     * Joins the values with the request's delimiter and writes them as one line. With delimiter
     * "," the values a and b build "a,b,", which becomes "a,b". A null value is written as the
     * text null.
     */
    private String writeLine(final Collection<? extends Object> vals, final QueryRequest request,
                             final BufferedWriter writer) {

        StringBuffer buf = new StringBuffer();
        vals.forEach( v -> {
            buf.append(v);
            buf.append(request.getDelimier());
        });

        String line = buf.toString().trim();
        // Trimming may already have removed a whitespace delimiter such as a tab, so the cut only
        // happens when the delimiter is still there.
        if (line.endsWith(request.getDelimier()))
            line = line.substring(0, line.length() - request.getDelimier().length());

        // Make sure it is a synchronized block
        synchronized(writer) {

            try {
                writer.write(line);
                writer.newLine();
            } catch (IOException e) {
                logger.error("Cannot write output!", e);
                throw new QueryException(e);
            }

        }

        return line;
    }

    /**
     * Opens a local file at workingDir/bucket/name for an output object, gzip-compressed when the
     * name ends in .gz, in any letter case. Directories are made on every call because close
     * deletes the working directory after each run.
     */
    private WriterSource createWriter(final StorageObject dataPath) {

        // Make the directory.
        this.workingDir.toFile().mkdirs();

        Path dir = this.workingDir.resolve(dataPath.getBucket());
        final Path dpath = dir.resolve(dataPath.getName());
        dpath.toFile().getParentFile().mkdirs();

        try {
            BufferedWriter writer;
            if ( dataPath.getName().toLowerCase().endsWith(".gz")) {
                writer = new BufferedWriter( new OutputStreamWriter(new GZIPOutputStream(Files.newOutputStream(dpath))));
            } else {
                writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(dpath)));
            }

            return new WriterSource(writer, dpath);
        } catch (IOException ne) {
            logger.error("Cannot create writer!", ne);
            throw new QueryException(ne);
        }
    }


    /**
     * Puts the row's columns into a Velocity context and renders the template, so a reference like
     * $id takes the row's id column.
     */
    private String expand(final String query, final Map<String, String> vals, QueryRequest request) {
        VelocityContext context = new VelocityContext();
        vals.forEach( (k, v) -> context.put(k, v));

        StringWriter writer = new StringWriter();
        Velocity.evaluate( context, writer, "CYPHER", query);
        String squery = writer.toString();

        if (request.isVerbose() ) {
            System.out.println(squery);
        }
        return  squery;
    }

    /**
     * Accepts one template with either a file or a directory, or several templates with a
     * directory; no templates, or several with one file, are rejected. One template with a
     * directory is redirected to the input's base name plus .csv there, e.g. input data/genes.tsv
     * gives genes.csv.
     */
    void verify(final Map<String, String> cypher, QueryRequest request) throws IOException, QueryException {

        if (request.getOutput() == null) {
            throw new QueryException("Output is not set!");
        }

        final StorageObject output = this.client.getObject(request.getOutput());
        if (!((cypher.size() == 1 && !output.isDirectory()) || (cypher.size()>1 && output.isDirectory())) &&
            !(cypher.size() == 1  && output.isDirectory())) {
            throw new QueryException("Either one query and a single output file OR multiple queries and a directory!");
        }

        // A single query with a directory output writes to a file named after the input.
        if (cypher.size() ==1 && output.isDirectory()) {
            String base = FilenameUtils.getBaseName(request.getInput().getObject().toString());
            StorageObject out = output.resolve(base + ".csv", false);
            request.setOutput(new StorageKey(out.getBucket(), out.getName()));
        }
    }

    /**
     * Parses the query file into template name and Cypher text, skipping blank lines and lines
     * that start with #. Each line splits at its first =, so "genes = MATCH (n) RETURN n" gives
     * key genes. Duplicate names make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, String> readAllLines(final StorageKey queryFile) throws IOException {
        final StorageObject object = this.client.getObject(queryFile.getBucket(), queryFile.getObject());
        try (BufferedReader reader = object.createReader()) {
            return reader.lines()
                         .filter( line -> !line.isBlank())
                         .filter( line -> !line.trim().startsWith("#"))
                         .collect(Collectors.toMap( line -> getKey(line), line -> getValue(line)));
        }

    }

    /**
     * A line without = makes substring(0, -1) throw, and the error is wrapped in QueryException.
     */
    private String getKey(final String line) throws QueryException {
        try {
            return line.substring(0, line.indexOf("=")).trim();
        } catch (Exception ne) {
            throw new QueryException(ne);
        }

    }

    /**
     * Text after the first =, trimmed; a line without = yields the whole trimmed line, since
     * indexOf returns -1.
     */
    private String getValue(final String line) throws QueryException {
        try {
            return line.substring(line.indexOf("=") + 1).trim();
        } catch (Exception ne) {
            throw new QueryException(ne);
        }
    }



}
