/*
 * Wizard page that shows a three-column table pairing each input column name with a graph node and
 * attribute. The rows are the mapped parameters held in the shared QueryBuildRequest. The table is
 * filled lazily: canFlipToNextPage, which JFace calls when it refreshes the wizard buttons, runs
 * InputParser the first time or when the request's input file changes. It then validates the
 * request and shows any error in the page header. Node and attribute cells are edited through
 * editing-support objects that receive this page and the viewer.
 */
package org.lanlatra.query.ui;

import java.nio.file.Path;
import java.util.Collection;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.lanlatra.query.dao.GraphAttribute;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.service.InputParser;
import org.lanlatra.query.service.QueryBuildException;
import org.lanlatra.query.service.QueryBuildValidator;

class InputMapPage
    extends WizardPage
{

    /**
     * Shared with the other wizard pages; the mapped parameters shown in the table are read from
     * it.
     */
    private QueryBuildRequest request;
    
    private TableViewer viewer;
    
    /**
     * Input file seen on the last isNewFile call; null until canFlipToNextPage first runs.
     */
    private Path previousFile;
    
    protected InputMapPage(QueryBuildRequest request, String pageName)
    {
        super(pageName);
        this.request = request;

        // The page is complete from the start, so whether Next is allowed comes from the
        // validation inside canFlipToNextPage.
        setPageComplete(true);
        setTitle("Map to Graph");
        setImageDescriptor(ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("GW2-logo-blue.png")));
        setMessage("Map the referenced columns in the input file to properties in the graph.");        
    }
    
    
    @SuppressWarnings("unchecked")
    public void createControl(Composite parent)
    {
        Composite main = new Composite(parent, SWT.NONE);
        main.setLayout(new GridLayout(1, false));
        
        viewer = new TableViewer(main, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setColumnProperties(new String[] { "inputName", "node", "attribute" });

        createColumns(viewer);
        
        // The input is the request's collection of MappedParameter, and each element becomes one
        // row in the collection's iteration order.
        viewer.setContentProvider(new IStructuredContentProvider() {
            
            @Override
            public Object[] getElements(final Object inputElement) {
                Collection<MappedParameter> params = (Collection<MappedParameter>)inputElement;
                return params.toArray(new MappedParameter[params.size()]);
            }
        });

        setControl(main);
    }
    
    private void createColumns(TableViewer viewer)
    {
        TableViewerColumn pname = new TableViewerColumn(viewer, SWT.NONE, 0);
        pname.getColumn().setWidth(150);
        pname.getColumn().setText("Input Name");
        pname.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                MappedParameter mp = (MappedParameter)element;
                return mp.getInputName();
            }
        });
        
        TableViewerColumn gnode = new TableViewerColumn(viewer, SWT.NONE, 1);
        gnode.getColumn().setText("Graph Node");
        gnode.getColumn().setWidth(150);
        // Rows with no node yet show "..." in place of a name.
        gnode.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                MappedParameter mp = (MappedParameter)element;
                GraphNode go = mp.getNode();
                if(go == null) return "...";
                return go.name();
            }
        });
        gnode.setEditingSupport(new GraphNodeEditingSupport(this, viewer));

        TableViewerColumn gparam = new TableViewerColumn(viewer, SWT.NONE, 2);
        gparam.getColumn().setText("Graph Attribute");
        gparam.getColumn().setWidth(150);
        
        // Rows with no attribute yet show "..." in place of a name.
        gparam.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element)
            {
                MappedParameter mp = (MappedParameter)element;
                GraphAttribute gp = mp.getAttribute();
                if(gp == null) return "...";
                return gp.getAttributeName();
            }
        });
        gparam.setEditingSupport(new GraphAttributeEditingSupport(this, viewer));
    }
    
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean canFlipToNextPage()
    {
        // Reparse when the table has never had input or the chosen file has changed. isNewFile
        // runs on every call, so that it records the file the first parse used.
        boolean newFile = isNewFile();
        if(viewer.getInput() == null || newFile)
        {
            InputParser parser = new InputParser(this.request);
            parser.updateMappedParameters();
            viewer.setInput(this.request.getMappedParameters());
        }
        
        // After a possible reparse the request may hold a different collection than the viewer, so
        // the two are compared and the viewer is rebound only when they differ.
        Collection<MappedParameter> ps = (Collection<MappedParameter>)viewer.getInput();
        Collection<MappedParameter> nps = this.request.getMappedParameters();
        if(!ps.equals(nps))
        {
            viewer.setInput(nps);
        }
        // Passing false leaves page completeness untouched; only the header error message is set
        // or cleared.
        boolean valid = validate(false);
        
        // Refreshed on every call so the labels show edits made through the cell editors.
        viewer.refresh();
        if(valid == false) return false;
        
        // Even a valid request still defers to the default check, which needs this page complete
        // and a next page to exist.
        return super.canFlipToNextPage();
    }

    /**
     * Returns true whenever the stored reference is not the same object as the request's current
     * input file. A new Path object therefore counts as new even when it names the same location.
     * The finally block records the current file on every call, including the first one.
     */
    private boolean isNewFile()
    {
        try
        {
            if(previousFile != this.request.getInputFile()) return true;
            if(previousFile.equals(this.request.getInputFile())) return false;
            return true;
        }
        finally
        {
            previousFile = this.request.getInputFile();
        }
    }
    
    
    /**
     * Runs QueryBuildValidator over the whole request and shows its exception message as the page
     * error. Callers pass true to also toggle page completeness; canFlipToNextPage passes false.
     */
    boolean validate(boolean updateComplete)
    {
        try 
        {
            QueryBuildValidator validator = new QueryBuildValidator();
            validator.validate(request);
            setErrorMessage(null);
            if(updateComplete) setPageComplete(true);
            return true;
        } 
        catch (QueryBuildException e) 
        {
            setErrorMessage(e.getMessage());
            if(updateComplete) setPageComplete(false);
            return false;
        }
    }
}
