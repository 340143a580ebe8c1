/*
 * Walks a user through every page of the wizard, from a three-row CSV in a temporary folder to a
 * chosen output folder. On the way it checks column guessing, the rule that variant-to-variant
 * routing needs a route from each side, node validation on the mapping table and the filter page's
 * Next gating. Pressing Finish must write a script, a copy of the input, a JSON file, a Cypher
 * query and an output folder. The log must end in "> Complete", Finish must be off and Cancel must
 * read Close.
 */
package org.lanlatra.query.ui;

import static org.eclipse.jface.dialogs.IDialogConstants.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lanlatra.query.dao.FilterType.*;
import static org.lanlatra.query.dao.Route.*;
import static org.lanlatra.query.ui.WizardDriver.*;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryEngineWizardTest {

    @Test
    void userWalksEveryPageAndFinishWritesTheQueryFolder(@TempDir Path in, @TempDir Path out) throws Exception {
        // A header plus three data rows, which the Inputs page reports as "(3 rows)".
        Path csv = Files.writeString(in.resolve("variants.csv"), "rsId,geneName,other\nrs1,A,x\nrs2,B,y\nrs3,C,z\n");
        Display display = new Display();
        try {
            QueryEngineWizard wizard = new QueryEngineWizard();
            WizardDriver dialog = new WizardDriver(new Shell(display), wizard);
            wizard.setDialog(dialog);
            dialog.create();
            dialog.open();
            // The first Next leaves the opening page for the Inputs page.
            dialog.press(NEXT_ID);

            // Inputs: columns listed, the likely ones checked
            PathChoice file = find(dialog.page(), PathChoice.class, p -> true);
            choose(file, csv);
            TableItem[] columns = find(dialog.page(), Table.class, t -> true).getItems();
            // Columns are listed sorted, not in file order rsId, geneName, other.
            assertEquals("[geneName, other, rsId]", Arrays.toString(Arrays.stream(columns).map(TableItem::getText).toArray()));
            // Only geneName and rsId are checked; other is not.
            assertEquals("[true, false, true]", Arrays.toString(Arrays.stream(columns).map(TableItem::getChecked).toArray()));
            assertTrue(((Label) file.getChildren()[2]).getText().endsWith("(3 rows)"));
            dialog.press(NEXT_ID);

            // Routes: variant to variant needs one on each side
            dialog.check(dialog.box(VEG));
            // VEG alone is one-sided, so Next stays disabled until GEV is added.
            assertFalse(dialog.button(NEXT_ID).isEnabled());
            dialog.check(dialog.box(GEV));
            dialog.press(NEXT_ID);

            // Map to Graph: guesses valid; a Transcript node is not, without a transcript route
            Table map = find(dialog.page(), Table.class, t -> true);
            // cells joins the Graph Node and attribute columns, so "Variant rsId" means node
            // Variant, attribute rsId.
            assertEquals("Variant rsId", cells(map, "rsId"));
            assertEquals("Gene geneName", cells(map, "geneName"));
            assertTrue(dialog.button(NEXT_ID).isEnabled());
            // Index 2 in the node combo gives Transcript, which the chosen routes cannot reach.
            editNode(dialog, map, "geneName", 2);
            assertEquals("Transcript geneName", cells(map, "geneName"));
            assertTrue(dialog.getCurrentPage().getErrorMessage().contains("no transcripts"));
            assertFalse(dialog.button(NEXT_ID).isEnabled());
            // Index 1 gives Gene again and the error clears.
            editNode(dialog, map, "geneName", 1);
            assertNull(dialog.getCurrentPage().getErrorMessage());
            dialog.press(NEXT_ID);

            // Filter
            dialog.check(dialog.box(FROM_EQTL_TISSUE));
            // A checked filter with no value blocks Next until one is entered.
            assertFalse(dialog.button(NEXT_ID).isEnabled());
            dialog.enter(editor(dialog.box(FROM_EQTL_TISSUE), Text.class), "Liver");
            dialog.check(dialog.box(GENE_SPECIES));
            dialog.pick(editor(dialog.box(GENE_SPECIES), CCombo.class), 2);
            dialog.press(NEXT_ID);

            // Generate
            assertFalse(dialog.button(FINISH_ID).isEnabled());
            choose(find(dialog.page(), PathChoice.class, p -> true), out);
            dialog.press(FINISH_ID);
            String script = Files.readString(out.resolve("query.sh"));
            assertTrue(script.contains("VERSION=") && script.contains("-query -p -d"), script);
            // The input file is copied unchanged under input/.
            assertEquals(Files.readString(csv), Files.readString(out.resolve("input/variants.csv")));
            assertTrue(Files.isRegularFile(out.resolve("variants.json")));
            String cypher = Files.readString(out.resolve("query/variants.cypher"));
            // Liver was entered, but the query is expected to contain it lowercased as 'liver'.
            assertTrue(cypher.contains("MATCH") && cypher.contains("'liver'"), cypher);
            assertTrue(Files.isDirectory(out.resolve("output")));
            String[] lines = find(dialog.page(), Text.class, t -> true).getText().split("\\R");
            assertEquals("> Complete", lines[lines.length - 1]);
            // Each log line starts with "> " and holds no second marker, so no two messages share
            // a line.
            assertTrue(Arrays.stream(lines).allMatch(l -> l.startsWith("> ") && !l.substring(2).contains("> ")));
            assertFalse(dialog.button(FINISH_ID).isEnabled());
            assertEquals("Close", dialog.button(CANCEL_ID).getText());
        } finally {
            display.dispose();
        }
    }

    /** Hands the path to the consumer PathChoice calls after its native dialog. */
    @SuppressWarnings("unchecked")
    private static void choose(PathChoice choice, Path path) throws ReflectiveOperationException {
        // Reads the private field by name; renaming it in PathChoice breaks this helper.
        Field consumer = PathChoice.class.getDeclaredField("consumer");
        consumer.setAccessible(true);
        ((Consumer<Path>) consumer.get(choice)).accept(path);
    }

    /** Clicks the row's Graph Node cell, then picks in the combo editor that opens. */
    private static void editNode(WizardDriver dialog, Table table, String name, int choice) {
        // The row is selected before the click so the editor opens on it.
        table.setSelection(row(table, name));
        Event click = new Event();
        // The click lands two pixels inside column 1, the Graph Node cell.
        click.x = row(table, name).getBounds(1).x + 2;
        click.y = row(table, name).getBounds(1).y + 2;
        click.button = 1;
        dialog.fire(table, SWT.MouseDown, click);
        // Only the visible CCombo is the editor that just opened; hidden ones are skipped.
        dialog.pick(find(table, CCombo.class, Control::isVisible), choice);
    }

    private static String cells(Table table, String name) {
        return row(table, name).getText(1) + " " + row(table, name).getText(2);
    }

    private static TableItem row(Table table, String name) {
        // Matches on column 0 text; orElseThrow fails the test if no row has that name.
        return Arrays.stream(table.getItems()).filter(i -> i.getText().equals(name)).findFirst().orElseThrow();
    }
}
