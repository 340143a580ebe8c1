package org.lanlatra.query.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.*;

/** The real wizard dialog, opened without blocking, and the moves a user makes in it. */
class WizardDriver extends NoDefaultButtonWizardDialog {

    WizardDriver(Shell parent, IWizard wizard) {
        super(parent, wizard);
        setBlockOnOpen(false);
    }

    Button button(int id) { return getButton(id); }

    Control page() { return getCurrentPage().getControl(); }

    /** The check box for this route or filter type. */
    Button box(Object data) { return find(page(), Button.class, b -> b.getData() == data); }

    /** A filter row's editor, between its check box and its chips. */
    static <T> T editor(Button box, Class<T> type) { return type.cast(box.getParent().getChildren()[1]); }

    void press(int id) {
        assertTrue(button(id).isEnabled());
        fire(button(id), SWT.Selection, new Event());
    }

    void check(Button box) { box.setSelection(true); fire(box, SWT.Selection, new Event()); }

    void pick(CCombo combo, int index) { combo.select(index); fire(combo, SWT.Selection, new Event()); }

    /** Types a value and presses Enter, as the filter page's TraverseListener sees it. */
    void enter(Text text, String value) {
        text.setText(value);
        Event e = new Event();
        e.detail = SWT.TRAVERSE_RETURN;
        fire(text, SWT.Traverse, e);
    }

    /** Sends the event, then runs what it queued, asyncExec included. */
    void fire(Widget w, int type, Event e) { w.notifyListeners(type, e); pump(); }

    void pump() { while (getShell().getDisplay().readAndDispatch()) { } }

    static <T> T find(Control root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        for (Control child : root instanceof Composite c ? c.getChildren() : new Control[0]) {
            T found = find(child, type, test);
            if (found != null) return found;
        }
        return null;
    }
}
