/*
 * Runs Main.main without the UI switch and checks that the command-line parser rejects missing
 * options, capturing System.out to inspect the hint, error and usage text it prints.
 */
package org.lanlatra.query.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void argumentsOtherThanUiGoToTheCommandLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("Missing required options: o, q",
                    assertThrows(MissingOptionException.class, () -> Main.main(new String[] { "-query", "-i", "in.csv" })).getMessage());
            // With no arguments all four required options are missing.
            assertThrows(MissingOptionException.class, () -> Main.main(new String[0]));
        } finally {
            // Restored in finally so later tests print to the real stream even if an assertion
            // fails.
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        assertEquals("Missing required options: o, q", lines[0]);
        // The check joins lines with "\n", so it expects that separator in the printed text.
        assertTrue(printed.toString().contains("Use the '-UI' switch to open a GUI\nMissing required options: query, i, o, q\nusage: Importer"));
    }
}
