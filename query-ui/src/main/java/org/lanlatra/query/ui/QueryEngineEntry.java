/*
 * Starts the GUI by building a main shell with an icon, an empty content area and Run/Close
 * buttons, then centring it on the primary monitor. It then opens the query wizard as a dialog
 * over that shell and runs the SWT event loop until the shell is disposed. Any failure prints a
 * launch hint and is rethrown to the caller. getVersion supplies the version shown in the wizard
 * title and passed to the query generator.
 */
package org.lanlatra.query.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class QueryEngineEntry
{
    public static void open() throws Throwable
    {
        try
        {

            final Display display = Display.getDefault();
            final Shell shell = new Shell(display);

            ImageDescriptor des = ImageDescriptor.createFromURL(QueryEngineEntry.class.getClassLoader().getResource("GW2-logo-blue.ico"));
            Image gwIcon = des.createImage();
            shell.setImage(gwIcon);

            createContents(shell);

            Monitor primary = display.getPrimaryMonitor();
            Rectangle bounds = primary.getBounds();
            Rectangle rect = shell.getBounds();

            // Centring example: on a monitor at x=0 and 1920 wide, a 400-wide shell gets x = 0 +
            // (1920 - 400) / 2 = 760; y is worked the same way from the heights.
            int x = bounds.x + (bounds.width - rect.width) / 2;
            int y = bounds.y + (bounds.height - rect.height) / 2;

            shell.setLocation(x, y);
            shell.open();

            QueryEngineWizard wizard = new QueryEngineWizard();
            // The wizard is given the dialog so that it can relabel and disable buttons after
            // Finish.
            NoDefaultButtonWizardDialog dialog = new NoDefaultButtonWizardDialog(shell, wizard);
            wizard.setDialog(dialog);

            dialog.create();
            dialog.getShell().setImage(gwIcon);
            dialog.open();

            // The loop keeps the display alive after the dialog opens, until the main shell goes
            // away.
            while (!shell.isDisposed())
            {
                if (!display.readAndDispatch()) display.sleep();
            }
            display.dispose();
        }
        catch (Throwable e)
        {
            System.out.println("Usage 'java -XstartOnFirstThread -jar <JAR FILE NAME>'");
            throw e;
        }
    }

    private static Control createContents(final Shell parent)
    {
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        parent.setLayout(layout);
        
        Composite content = new Composite(parent, SWT.NONE);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
        
        RowLayout rowLayout = new RowLayout();
        rowLayout.justify = true;
        buttons.setLayout(rowLayout);
        
        Button run = new Button(buttons, SWT.PUSH);
        run.setText("Run");
        // Run is created disabled, and nothing in this class enables it.
        run.setEnabled(false);
        
        Button close = new Button(buttons, SWT.PUSH);
        close.setText("Close");
        close.addSelectionListener(new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                // Closing the shell ends the event loop in open, which then disposes the display.
                parent.close();
            }
        });
        return parent;
    }

    public static String getVersion()
    {
        // Reads the Implementation-Version from the jar manifest; unpackaged runs have none and
        // report "dev".
        String version = QueryEngineEntry.class.getPackage().getImplementationVersion();
        if(version == null || version.isEmpty()) version = "dev";
        return version;
    }
}
