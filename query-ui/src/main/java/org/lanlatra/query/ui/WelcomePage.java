/*
 * Builds the introductory page of a JFace wizard, with a header (title, message and logo) above a
 * wrapped description and an illustration. It holds the query build request it is given and marks
 * itself complete when constructed, so the wizard can move past it at once.
 */
package org.lanlatra.query.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.lanlatra.query.dao.QueryBuildRequest;

class WelcomePage extends WizardPage {
   
    private QueryBuildRequest request;

    protected WelcomePage(QueryBuildRequest request, String pageName) {
        super(pageName);
        this.request = request;
        // The page has nothing to fill in, so it counts as complete from the start.
        setPageComplete(true);
        setTitle("Welcome");
        setMessage("Query Builder for Variant Orthology");
        setImageDescriptor(ImageDescriptor.createFromURL(this.getClass().getClassLoader().getResource("GW2-logo-blue.png")));
    }



    @Override
    public void createControl(Composite parent) {
        Composite main = new Composite(parent,SWT.NONE);
        main.setLayout(new GridLayout(1,false));
        
        Label label = new Label(main,SWT.WRAP);
        label.setText("This wizard is a tool to help input files with many variants "
                + "or genes be run through the variant orthology graph. It parses"
                + " the input file, which will be a CSV, TSV or similar,"
                + " builds a query which will generate a table of results when run "
                + "with the graph.");
        GridData dg = new GridData(SWT.FILL,SWT.CENTER,true,false);
        // The width hint stops the wrapping label from asking for its full one-line width, so the
        // text wraps instead of widening the dialog.
        dg.widthHint = 200;
        label.setLayoutData(dg);
        
        ImageDescriptor des = ImageDescriptor.createFromURL(this.getClass().getClassLoader().getResource("PrototypeGraph.png"));
        Image image = des.createImage();
        label = new Label(main,SWT.NONE);
        label.setImage(image);
        // The image from createImage is a native resource, so it is released along with the label.
        label.addDisposeListener(e -> image.dispose());
        label.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
        
        // JFace expects createControl to register the page's top control here.
        setControl(main);
    }

}
