/*
 * Reusable row of widgets for picking a file or a directory: a caption, a folder-icon button and a
 * label that echoes the choice, in a three-column grid filling the parent's width. The constructor
 * only sets the layout and stores the callback and Type. createControls builds the widgets and
 * must run before setFileText, which needs the echo label. Pressing the button opens a native file
 * or directory dialog according to the Type and passes the picked Path to the consumer.
 */
package org.lanlatra.query.ui;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

public class PathChoice extends Composite
{
    public enum Type
    {
        File,
        Directory
    }
    
    // GUI vars
    private Consumer<Path> consumer;
    /**
     * Echo label for the chosen path; null until createControls runs.
     */
    private Label flabel;
    private Type type;
    
    // Meta vars
    private String fileLabelText = "Input file";
    
    public PathChoice(Composite parent, int style, Consumer<Path> consumer, Type type)
    {
        super(parent, style);
        setLayout(new GridLayout(3, false));
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        
        this.consumer = consumer;
        this.type = type;
    }

    
    public void createControls()
    {
        // The label
        Label label = new Label(this, SWT.LEFT);
        // The caption is read here, so setFileLabelText only takes effect when it is called before
        // createControls.
        label.setText(fileLabelText);
        label.setToolTipText("Choose the input file which has columns such as rsId, SNP etc. and MUST be in CSV/TSV style format.");
        
        // Choose input file button and text label
        Button ci = new Button(this, SWT.PUSH);
        Image folder = ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("folder.png")).createImage();
        ci.setImage(folder);
        // Each instance creates its own image and frees it when the button is disposed.
        ci.addDisposeListener(e -> folder.dispose());
        
        flabel = new Label(this, SWT.LEFT);
        flabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ci.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                String path = null;
                if(type == Type.File)
                {
                    FileDialog fdialog = new FileDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
                    path = fdialog.open();
                }
                else if(type == Type.Directory)
                {
                    DirectoryDialog ddialog = new DirectoryDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
                    path = ddialog.open();
                }
                // Dialog was cancelled
                if(path == null) return;
                Path pnew = Paths.get(path);
                // Files show only their name and directories their full path. The label is set
                // before the consumer runs, so a consumer can overwrite it.
                if(type == Type.File) setFileText(pnew.getFileName().toString()); 
                else setFileText(pnew.toString());
                consumer.accept(pnew);
            }
        });
        
    }
    
    /**
     * Re-lays out the label and then this composite within its parent, so a longer text widens the
     * label instead of being clipped.
     */
    public void setFileText(String text)
    {
        flabel.setText(text);
        layout(new Control[] { flabel });
        getParent().layout(new Control[] { PathChoice.this });
    }

    public String getFileLabelText()
    {
        return fileLabelText;
    }

    public void setFileLabelText(String fileLabelText)
    {
        this.fileLabelText = fileLabelText;
    }

}
