/*
 * Drives the filter page inside a real, non-blocking wizard dialog and checks that the chips it
 * shows stay in step with the request's filter lists. Tissue values typed with Enter must be
 * unique and capped at four. Closing a chip through its "x" label must drop the value from the
 * request at once. Removing a route must disable and uncheck the tissue box and empty its values.
 */
package org.lanlatra.query.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.lanlatra.query.dao.FilterType.*;
import static org.lanlatra.query.ui.WizardDriver.*;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.nebula.widgets.chips.Chips;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.Test;
import org.lanlatra.query.dao.*;

class FilterChoicePageTest {

    @Test
    void chipsAreUniqueLimitedAndClosableAndEnterStaysInTheField() {
        Display display = new Display();
        try {
            QueryBuildRequest request = new QueryBuildRequest();
            // VEG is present so the tissue filter starts enabled; removing it near the end is what
            // turns that filter off.
            request.add(Route.VEG, Route.GEV);
            FilterChoicePage page = new FilterChoicePage(request, "Filter");
            WizardDriver dialog = new WizardDriver(new Shell(display), new Wizard() {
                public void addPages() {
                    addPage(page);
                    addPage(new QueryGeneratePage(request, "Generate"));
                }
                // Returning false keeps the dialog open if Finish were pressed.
                public boolean performFinish() { return false; }
            });
            dialog.create();
            dialog.open();

            Button tissues = dialog.box(FROM_EQTL_TISSUE);
            dialog.check(tissues);
            // Six entries with Liver twice: the repeat is dropped and Skin, the fifth distinct
            // value, is over the cap, leaving four chips.
            for (String t : List.of("Liver", "Liver", "Lung", "Heart", "Brain", "Skin")) {
                dialog.enter(editor(tissues, Text.class), t);
            }
            assertEquals(List.of("Liver", "Lung", "Heart", "Brain"), chips(tissues));
            // The request holds the same values in the same order as the chips.
            assertEquals(chips(tissues), request.getFilters().get(FROM_EQTL_TISSUE));

            Button species = dialog.box(GENE_SPECIES);
            dialog.check(species);
            // Picks at indexes 1, 2 and 3 give only two chips, so one of the three picks adds
            // nothing.
            for (int i = 1; i <= 3; i++) dialog.pick(editor(species, CCombo.class), i);
            assertEquals(List.of("Mus musculus", "Homo sapiens"), chips(species));
            assertEquals(chips(species), request.getFilters().get(GENE_SPECIES));

            Chips lung = find(tissues.getParent(), Chips.class, c -> text(c).equals("Lung"));
            // notifyListeners sends MouseUp straight to the close label without pumping, so the
            // request is checked before any queued disposal of the chip has run.
            find(lung, Label.class, l -> l.getText().equals("x")).notifyListeners(SWT.MouseUp, new Event());
            assertEquals(List.of("Liver", "Heart", "Brain"), request.getFilters().get(FROM_EQTL_TISSUE));
            // Pumping runs the queued work, after which the chip is gone.
            dialog.pump();
            assertTrue(lung.isDisposed());
            assertEquals(List.of("Liver", "Heart", "Brain"), chips(tissues));

            // The field leaves Enter to the shell, so no wizard button may be its default
            dialog.enter(editor(tissues, Text.class), "Skin");
            // With Lung removed there is room under the cap, so Skin is accepted this time.
            assertEquals(List.of("Liver", "Heart", "Brain", "Skin"), chips(tissues));
            assertNull(dialog.getShell().getDefaultButton());

            // A route change that turns the tissue filter off unchecks it and lets go of its values
            request.remove(Route.VEG);
            // request.remove only edits the route set, so updateButtons and a pump are needed for
            // the page to react.
            dialog.updateButtons();
            dialog.pump();
            // The box must end up both disabled and unchecked.
            assertFalse(tissues.isEnabled() || tissues.getSelection());
            assertEquals(List.of(), request.getFilters().get(FROM_EQTL_TISSUE));
            assertEquals(List.of(), chips(tissues));
            // A filter that is off and empty still leaves the page complete.
            assertTrue(page.isPageComplete());
        } finally {
            display.dispose();
        }
    }

    private static List<String> chips(Button box) {
        // A filter row holds the check box, the editor, then the chip area as its third child.
        Composite area = (Composite) box.getParent().getChildren()[2];
        return Arrays.stream(area.getChildren()).map(c -> text((Chips) c)).toList();
    }

    private static String text(Chips chip) {
        // A chip's first child is the Label carrying its text.
        return ((Label) chip.getChildren()[0]).getText();
    }
}
