// Stand-in for the Nebula chips widget, which no registry serves: a coloured label with an
// optional close mark.
package org.eclipse.nebula.widgets.chips;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class Chips extends Composite {

    private final Label label;
    private Label close;

    /**
     * With SWT.CLOSE in style the chip has a close mark.
     */
    public Chips(Composite parent, int style) {
        super(parent, SWT.NONE);
        RowLayout layout = new RowLayout();
        layout.marginTop = layout.marginBottom = 1;
        setLayout(layout);
        label = new Label(this, SWT.NONE);
        if ((style & SWT.CLOSE) != 0) {
            close = new Label(this, SWT.NONE);
            close.setText("x");
            close.setToolTipText("Remove");
        }
    }

    public void setText(String text) {
        label.setText(text);
    }

    @Override
    public void setForeground(Color color) {
        super.setForeground(color);
        label.setForeground(color);
        if (close != null) {
            close.setForeground(color);
        }
    }

    public void setChipsBackground(Color color) {
        setBackground(color);
        label.setBackground(color);
        if (close != null) {
            close.setBackground(color);
        }
    }

    /**
     * The listener is told when the close mark is clicked.
     */
    public void addCloseListener(Listener listener) {
        if (close != null) {
            close.addListener(SWT.MouseUp, listener);
        }
    }
}
