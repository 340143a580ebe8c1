/*
 * Wizard holding the single QueryBuildRequest that every page reads and fills, with pages added in
 * the order the user steps through them. Finishing writes the query files into the directory
 * chosen on the last page. The wizard stays open afterwards so the result can be seen.
 */
package org.lanlatra.query.ui;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.service.QueryGeneratorService;

class QueryEngineWizard extends Wizard
{

    private QueryBuildRequest request = new QueryBuildRequest();

    private QueryGeneratePage qpage;
    
    /**
     * Set through setDialog before the dialog opens; performFinish uses it to relabel and disable
     * buttons.
     */
    private NoDefaultButtonWizardDialog dialog;
    
    QueryEngineWizard()
    {
        super();
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages()
    {
        String version = QueryEngineEntry.getVersion();
        
        setWindowTitle("Variant Orthology Graph Query Engine - " + version);
        addPage(new WelcomePage(request, "Welcome"));
        addPage(new InputFilePage(request, "Inputs"));
        addPage(new RouteChoicePage(request, "Routes"));
        addPage(new InputMapPage(request, "Map to Graph"));
        addPage(new FilterChoicePage(request, "Filter"));
        // Kept so performFinish can read the output directory and obtain the console writer.
        qpage = new QueryGeneratePage(request, "Generate");
        addPage(qpage);
    }

    @Override
    public boolean performFinish()
    {
        try
        {
            String version = QueryEngineEntry.getVersion();
            QueryGeneratorService service = new QueryGeneratorService(version);
            
            Path dir = qpage.getDir();

            service.write(request, dir, qpage.createMessageConsumer());
            
            qpage.setMessage("Wrote files to " + dir);
            qpage.setErrorMessage(null);
            dialog.setCancelButtonText("Close");
            dialog.setFinishButtonEnabled(false);
            // Returning false keeps the dialog open with its messages and console visible. The
            // user then leaves through the renamed Close button.
            return false;
        }
        catch(IOException e)
        {
            qpage.setErrorMessage("Error writing query files: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        finally
        {
            getShell().setVisible(true);
        }
    }
    
    @Override
    public boolean performCancel() 
    {
        // Cancel, relabelled Close after a finish, closes the whole display rather than just the
        // dialog. Returning false stops the wizard from closing itself first.
        Display.getDefault().close();
        return false;
    }

    public void setDialog(NoDefaultButtonWizardDialog dialog) 
    {
        this.dialog = dialog;
    }
}
