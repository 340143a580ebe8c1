/*
 * Last wizard page, where the user picks an output directory and follows progress lines in a
 * read-only console while the wizard writes the query files. The page stays incomplete, so Finish
 * stays disabled, until a directory has been chosen.
 */
package org.lanlatra.query.ui;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.lanlatra.query.dao.QueryBuildRequest;

class QueryGeneratePage
    extends WizardPage
{
    private QueryBuildRequest request;
    
    /**
     * Null until a directory is picked; performFinish reads it through getDir.
     */
    private Path dir;
    
    private PathChoice dchoice;
    
    private Text console;
    
    protected QueryGeneratePage(QueryBuildRequest request, String pageName)
    {
        super(pageName);
        this.request = request;

        setPageComplete(false);
        setTitle("Generate");
        setImageDescriptor(ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("GW2-logo-blue.png")));
        setMessage("Create the directory structure and files required to run the query on a cluster with sbatch.");
   
    }

    @Override
    public void createControl(Composite parent)
    {
        Composite main = new Composite(parent, SWT.NONE);
        main.setLayout(new GridLayout(1, false));
        main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        
        // Runs after PathChoice has already echoed the directory, so clearing the text here leaves
        // the label empty once a choice is made.
        Consumer<Path> consumer = (path)->
        {
            this.dir = path;
            setPageComplete(true);
            dchoice.setFileText("");
        };
        
        dchoice = new PathChoice(main, SWT.NONE, consumer, PathChoice.Type.Directory);
        dchoice.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        // Must come before createControls, which reads the caption when it builds the label.
        dchoice.setFileLabelText("Output Directory ");
        dchoice.createControls();
        
        console = new Text(main, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
        console.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        console.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        console.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        setPageComplete(false);
        
        setControl(main);
    }

    public Path getDir()
    {
        return dir;
    }

    public void setDir(Path dir)
    {
        this.dir = dir;
    }

    /**
     * Each message is shown as "> " plus the line plus the platform line separator, so "done"
     * appears as "> done". It appends to the widget directly, so SWT requires it to be called on
     * the UI thread.
     */
    Consumer<String> createMessageConsumer()
    {
        return (line)->{
            console.append("> ");
            console.append(line);
            console.append(System.lineSeparator());
        };
    }

    
}
