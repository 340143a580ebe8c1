/*
 * Wizard page where the user picks a GraphTraverse from a combo and any of four routes by
 * checkbox. Each checkbox is paired with a diagram image that is shown only while its box is
 * checked. Every change writes straight into the shared QueryBuildRequest (add or remove a route,
 * set the traverse) and recomputes page completeness through checkComplete. A traversal that
 * starts or ends at a gene hides the checkboxes for that variant end. The two maps, filled while
 * the controls are built, are how the listeners find the widgets for a route.
 */
package org.lanlatra.query.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

class RouteChoicePage
    extends WizardPage
{
    private QueryBuildRequest request;
    /**
     * Both maps are filled by createButtonAndLabel for VEG, VTG, GEV and GTV, and the combo
     * listener looks up exactly these four keys.
     */
    private Map<Route, Button> buttonMap;
    private Map<Route, Label> labelMap;
    
    protected RouteChoicePage(QueryBuildRequest request, String pageName) {
        super(pageName);
        this.request = request;
        
        // The page stays incomplete until checkComplete accepts the chosen routes.
        setPageComplete(false);
        setTitle("Links Between Nodes");
        setImageDescriptor(ImageDescriptor.createFromURL(getClass().getClassLoader().getResource("GW2-logo-blue.png")));
        setMessage("Choose the routes over the graph. Tip: You may need to look at the diagram on the first page again.");
        
        buttonMap = new HashMap<Route, Button>();
        labelMap = new HashMap<Route, Label>();
    }

    @Override
    public void createControl(Composite parent) 
    {
        Composite main = new Composite(parent, SWT.NONE);
        main.setLayout(new GridLayout(2, false));

        // One listener is shared by all four checkboxes; the route comes from the button's data,
        // which createButtonAndLabel sets.
        SelectionAdapter listener = new SelectionAdapter() {
            
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                Button button = (Button)e.getSource();
                Route route = (Route)button.getData();
                
                boolean selected = button.getSelection();
                if(selected)
                {
                    request.add(route);
                }
                else
                {
                    request.remove(route);
                }
                
                // The diagram image tracks its checkbox: it is shown and enabled while checked and
                // hidden otherwise.
                labelMap.get(route).setEnabled(selected);
                labelMap.get(route).setVisible(selected);
                
                setPageComplete(checkComplete());
            }
        };

        Label label = new Label(main, SWT.NONE);
        label.setText("Graph Traverse");
        
        Combo searchType = new Combo(main, SWT.READ_ONLY);
        searchType.setItems(GraphTraverse.getLabels());
        // Starts on VARIANT_TO_VARIANT; setTraverse only runs when the user changes the selection.
        searchType.select(GraphTraverse.VARIANT_TO_VARIANT.ordinal());
        searchType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) 
            {
                // The selection index is used as an ordinal, so GraphTraverse.getLabels must list
                // its labels in enum order.
                GraphTraverse traverse = GraphTraverse.values()[searchType.getSelectionIndex()];
                // vfrom governs the routes leaving a variant (VEG, VTG) and vto those ending at a
                // variant (GEV, GTV). For example, VARIANT_TO_GENE clears only vto, which hides
                // the GEV and GTV boxes.
                boolean vfrom = true;
                boolean vto = true;
                
                if(traverse == GraphTraverse.GENE_TO_GENE)
                {
                    vfrom = false;
                    vto = false;
                }
                else if(traverse == GraphTraverse.VARIANT_TO_GENE)
                {
                    vto = false;
                }
                else if(traverse == GraphTraverse.GENE_TO_VARIANT)
                {
                    vfrom = false;
                }
                
                request.setTraverse(traverse);
                
                // Hiding a checkbox does not clear its selection or remove its route from the
                // request. An image stays shown only if its group is visible and its box is
                // checked.
                buttonMap.get(Route.VEG).setVisible(vfrom);
                buttonMap.get(Route.VTG).setVisible(vfrom);
                labelMap.get(Route.VEG).setVisible(vfrom && buttonMap.get(Route.VEG).getSelection());
                labelMap.get(Route.VTG).setVisible(vfrom && buttonMap.get(Route.VTG).getSelection());
                
                buttonMap.get(Route.GEV).setVisible(vto);
                buttonMap.get(Route.GTV).setVisible(vto);
                labelMap.get(Route.GEV).setVisible(vto && buttonMap.get(Route.GEV).getSelection());
                labelMap.get(Route.GTV).setVisible(vto && buttonMap.get(Route.GTV).getSelection());
                
                setPageComplete(checkComplete());
            }
        });
        
        Label hsep = new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData gdata = new GridData(SWT.FILL, SWT.NONE, true, false);
        gdata.horizontalSpan = 2;
        hsep.setLayoutData(gdata);
        
        createButtonAndLabel(main, "Variant/SNP to Gene using eQTL", Route.VEG, listener);
        createButtonAndLabel(main, "Variant/SNP to Gene using Transcipt", Route.VTG, listener);

        hsep = new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL);
        // SWT keeps each control's sizes in its GridData, so each separator has its own.
        gdata = new GridData(SWT.FILL, SWT.NONE, true, false);
        gdata.horizontalSpan = 2;
        hsep.setLayoutData(gdata);
        
        createButtonAndLabel(main, "Gene to end with Variant/SNP using eQTL", Route.GEV, listener);
        createButtonAndLabel(main, "Gene to end with variant/SNP using Transcipt", Route.GTV, listener);
        
        setControl(main);
    }
    
    /**
     * Null or empty routes fail. For VARIANT_TO_VARIANT, at least one of VEG/VTG and one of
     * GEV/GTV is needed: {VEG} fails and {VEG, GTV} passes. Any other traversal accepts any
     * non-empty set, so {VEG} passes for VARIANT_TO_GENE.
     */
    protected boolean checkComplete()
    {
        if(request.getRoutes() == null) return false;
        if(request.getRoutes().isEmpty()) return false;
        
        GraphTraverse traverse = request.getTraverse();
        Set<Route> routes = request.getRoutes();
        
        if(traverse == GraphTraverse.VARIANT_TO_VARIANT)
        {
            if(routes.contains(Route.VEG) == false && routes.contains(Route.VTG) == false) return false;
            if(routes.contains(Route.GEV) == false && routes.contains(Route.GTV) == false) return false;
        }
        return true;
    }
    
    /**
     * Adds a checkbox and its image label as one row of the two-column grid and registers both
     * under the route. The label starts hidden and disabled to match the unchecked box, and its
     * image is freed when the label is disposed.
     */
    private void createButtonAndLabel(Composite main, String text, Route route, SelectionListener listener)
    {
        Button button = new Button(main, SWT.CHECK);
        button.setText(text);
        button.setData(route);
        button.addSelectionListener(listener);
        button.setSelection(false);
        buttonMap.put(route, button);
        
        Label label = new Label(main, SWT.NONE);
        Image image = getImageDescriptor(route.getImageName()).createImage();
        label.setImage(image);
        label.addDisposeListener(e -> image.dispose());
        label.setLayoutData(new GridData(SWT.FILL, SWT.RIGHT, true, false));
        label.setEnabled(false);
        label.setVisible(false);
        labelMap.put(route, label);
    }
    
    /**
     * Loads the image from the classpath by resource name.
     */
    private ImageDescriptor getImageDescriptor(String imageName)
    {
        return ImageDescriptor.createFromURL(getClass().getClassLoader().getResource(imageName));
    }

}
