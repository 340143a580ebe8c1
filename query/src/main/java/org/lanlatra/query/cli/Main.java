/*
 * Runs CLI.main with a fixed set of eight arguments: an input CSV, an output directory, a query
 * file, the query switch and -p, with each path made absolute against the working directory.
 */
package org.lanlatra.query.cli;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Main {

    public static void main(String[] unused) throws Exception {

        String[] args = new String[8];
        args[0] = "-i";
        
        args[1] = Paths.get("src/test/resources/ucla1_rs_merged_with_graphdb_b38.csv").toAbsolutePath().toString();
        args[2] = "-o";
        
        Path out = Paths.get("tmp/ucla-tissue_and");
        // Created first so that CLI finds an existing directory and takes its per-object copy
        // branch.
        out.toFile().mkdirs();
        args[3] = out.toAbsolutePath().toString();
        args[4] = "-q";
        args[5] = Paths.get("src/test/resources/ucla-tissue.cypher").toAbsolutePath().toString();
        
        args[6] = "-query";
        args[7] = "-p";
        
        // run
        CLI.main(args);
    }
}
