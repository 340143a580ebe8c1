/*
 * Builds a wizard page where each filter row has a checkbox, a hidden editor (free text or a
 * read-only species combo) and a strip of closable chips, all writing into the shared
 * QueryBuildRequest. Checking a box shows its editor. Entering or picking a value adds it to the
 * request and draws a chip. Closing a chip or unchecking the box removes values again. After each
 * change, page completeness is recomputed later on the UI thread from the checked boxes and the
 * request's filters. Before the wizard asks whether Next is allowed, the tissue rows are enabled
 * or disabled from the request's traversal and routes.
 */
package org.lanlatra.query.ui;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.nebula.widgets.chips.Chips;
import org.eclipse.nebula.widgets.opal.commons.SWTGraphicUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.lanlatra.query.dao.FilterType;
import org.lanlatra.query.dao.GraphTraverse;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.dao.Route;

class FilterChoicePage extends WizardPage {

	/**
	 * One checkbox per filter type. checkChips and update iterate this map, so every row built by
	 * createButtonAndChips is registered here, and a repeated type would replace the earlier
	 * button.
	 */
	private Map<FilterType, Button> buttonMap;

	/**
	 * Combo items for the species rows. The leading empty item is the resting selection, and the
	 * combo listener ignores blank picks, so choosing it adds nothing.
	 */
	private static final String[] SPECIES_LIST = new String[] { "", "Mus musculus", "Homo sapiens", "Rattus norvegicus" };

	/**
	 * Shared with the other wizard pages; filters are added to and removed from it directly as
	 * chips change.
	 */
	private QueryBuildRequest request;

	protected FilterChoicePage(QueryBuildRequest request, String pageName) {
		super(pageName);

		this.request = request;

		setTitle("Filter");
		this.setImageDescriptor(ImageDescriptor.createFromURL(this.getClass().getClassLoader().getResource("GW2-logo-blue.png")));
		setMessage("Create filters on graph properties.");

		buttonMap = new HashMap<>();
	}

	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));

		// The last argument is the limit that the editor listener compares with request.sizeFilter
		// before adding: 4 for the tissue rows, 2 for the species rows below.
		createButtonAndChips(main, "From eQTL Tissue", FilterType.FROM_EQTL_TISSUE, 4);
		createButtonAndChips(main, "To eQTL Tissue", FilterType.TO_EQTL_TISSUE, 4);

		createButtonAndChips(main, "Species (in Genes)", FilterType.GENE_SPECIES,
				2, SPECIES_LIST);
		createButtonAndChips(main, "Species (in Variants)", FilterType.VARIANT_SPECIES, 2, SPECIES_LIST);

		// Complete at start because no box is checked yet, and checkChips returns true in that
		// state.
		this.setPageComplete(true);

		this.setControl(main);
	}

	private void createButtonAndChips(Composite container, String text, final FilterType type, int max) {
		createButtonAndChips(container, text, type, max, null);
	}

	/**
	 * Builds one row in a three-column grid: checkbox, editor, chips area. A null choices gives a
	 * Text editor; otherwise a CCombo filled with choices is used.
	 */
	private void createButtonAndChips(Composite container, String text, final FilterType type, int max, String[] choices) {

		Composite line = new Composite(container, SWT.NONE);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		line.setLayout(new GridLayout(3, false));

		final Button button = new Button(line, SWT.CHECK);
		button.setText(text + "    ");
		button.setData(type);
		button.setSelection(false);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.widthHint = 180;
		button.setLayoutData(gd);

		this.buttonMap.put(type, button);

		/**
		 * Set layout for show/hide purposes.
		 */
		final Control editorWidget = createEditorWidget(line, choices);

		final Composite chipsArea = new Composite(line, SWT.NONE);
		chipsArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		chipsArea.setLayout(new RowLayout());

		/**
		 * Add a different listener depending upon text or combobox
		 */
		createEditorListener(type, editorWidget, chipsArea, max);

		// Checking only reveals and focuses the editor. Unchecking also clears the type's filters
		// in the request and disposes its chips, so the row and the request stay in step.
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean doFilter = button.getSelection();
				if (doFilter) {
					editorWidget.setVisible(true);
					editorWidget.setFocus();
				} else {
					editorWidget.setVisible(false);
					request.clearFilter(type);

					Control[] chipsToRemove = chipsArea.getChildren();
					for (Control chip : chipsToRemove) {
						chip.dispose();
					}

					// force resize
					chipsArea.layout();
				}
				// Runs checkChips later on the UI thread, after this listener returns, so it sees
				// the state this handler left.
				Display.getCurrent().asyncExec(() -> {
					setPageComplete(checkChips());
				});
			}
		});
	}

	/**
	 * Returns false as soon as a checked box has no values for its type: a null or empty filter
	 * map, a missing entry and an empty entry all count. With no box checked it returns true.
	 * Example: From eQTL Tissue checked with no chip gives false, so the page stays incomplete.
	 */
	private boolean checkChips() {
		for (Map.Entry<FilterType, Button> entry : this.buttonMap.entrySet()) {
			FilterType key = entry.getKey();
			Button val = entry.getValue();

			if (val.getSelection()) {
				if (request != null && request.getFilters() != null && !request.getFilters().isEmpty()) {
					if (request.getFilters().get(key) == null) {
						return false;
					}
					if (request.getFilters().get(key).isEmpty()) {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Wires the add step to the editor: Enter in a Text, a selection in a CCombo, and nothing for
	 * other widgets. Both trim the value, skip blank input, and reset the editor without adding
	 * when the value is already present or request.sizeFilter reaches max.
	 */
	private void createEditorListener(final FilterType type, Widget widget, final Composite chipsArea, int max) {
		if (widget instanceof Text) {
			Text tadd = (Text) widget;
			tadd.addTraverseListener(new TraverseListener() {
				@Override
				public void keyTraversed(TraverseEvent event) {
					// Only Return commits a value; other traversals such as Tab pass through
					// unchanged.
					if (event.detail == SWT.TRAVERSE_RETURN) {
						String tvalue = tadd.getText();
						if (tvalue == null || tvalue.isBlank())
							return;
						final String filterText = tvalue.trim();
						if (request.containsFilter(type, filterText)) {
							tadd.setText("");
							return; // already available
						}
						if (request.sizeFilter(type, filterText) >= max) {
							tadd.setText("");
							return; // too many already
						}

						addChips(type, chipsArea, filterText);
						tadd.setText("");
					}
				}
			});
		} else if (widget instanceof CCombo) {
			CCombo combo = (CCombo) widget;
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					String tvalue = combo.getItem(combo.getSelectionIndex());
					if (tvalue == null || tvalue.isBlank())
						return;
					final String filterText = tvalue.trim();
					if (request.containsFilter(type, filterText)) {
						// Puts the combo back on its empty first item in every outcome, including
						// a successful add below.
						combo.select(0);
						return; // already available
					}
					if (request.sizeFilter(type, filterText) >= max) {
						combo.select(0);
						return; // too many already
					}

					addChips(type, chipsArea, filterText);
					combo.select(0);

					return;
				}
			});
		}
	}

	/**
	 * Creates a closable chip for filterText and records the value in the request before any
	 * layout. Closing the chip removes the value from the request at once, then disposes the chip
	 * and recomputes completeness on later UI-thread turns.
	 */
	protected void addChips(FilterType type, final Composite chipsArea, final String filterText) {

		final Chips chips = new Chips(chipsArea, SWT.CLOSE);
		chips.setText(filterText);
		chips.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		chips.setChipsBackground(SWTGraphicUtil.getColorSafely(3, 120, 213));
		request.addFilter(type, filterText);

		chips.addCloseListener((e) -> {
			request.removeFilter(type, filterText);
			Display.getCurrent().asyncExec(() -> {
				chips.dispose();
				Display.getCurrent().asyncExec(() -> {
					setPageComplete(checkChips());
				});
				chipsArea.layout();
			});
		});
		Display.getCurrent().asyncExec(() -> {
			setPageComplete(checkChips());
		});
		// Relays out the chips area and then its row so the new chip gets space.
		chipsArea.layout(new Control[] { chips });
		chipsArea.getParent().layout(new Control[] { chipsArea });
	}

	/**
	 * Creates the row editor, hidden until its checkbox is checked. Both kinds get a 100-pixel
	 * width hint.
	 */
	private Control createEditorWidget(Composite line, String[] choices) {
		Control o;
		if (choices == null) {
			// Text
			Text textToAdd = new Text(line, SWT.SINGLE | SWT.BORDER | SWT.RIGHT);
			textToAdd.setToolTipText("Please type in filter and press enter to add it.");
			// Clears the shell default button so Return in the text field reaches the traverse
			// listener instead of pressing a wizard button.
			this.getShell().setDefaultButton(null);
			o = textToAdd;
		} else {
			CCombo combo = new CCombo(line, SWT.READ_ONLY);
			combo.setItems(choices);
			combo.setToolTipText("Please select to add a species filter.");
			combo.select(0);
			o = combo;
		}
		GridData textGData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		textGData.widthHint = 100;
		o.setLayoutData(textGData);
		o.setVisible(false);

		return o;
	}

	@Override
	public boolean canFlipToNextPage() {
		// Applies the tissue enablement rules before the base check, so a box that has just been
		// disabled is unchecked first.
		update();
		boolean can = super.canFlipToNextPage();
		// Clears the default button again so Return keeps going to the filter text fields.
		this.getShell().setDefaultButton(null);
		return can;
	}

	/**
	 * Tissue filters are disabled for GENE_TO_GENE. Otherwise "From" is enabled only with route
	 * VEG, and "To" only with GEV; a disabled box is unchecked. This runs on every
	 * canFlipToNextPage call.
	 */
	private void update() {
		// Any traversal other than GENE_TO_GENE, including null, takes the route-based branch
		// below.
		Collection<Route> routes = this.request.getRoutes();
		GraphTraverse trav = this.request.getTraverse();

		if (trav == GraphTraverse.GENE_TO_GENE) {
			buttonMap.get(FilterType.FROM_EQTL_TISSUE).setEnabled(false);
			buttonMap.get(FilterType.TO_EQTL_TISSUE).setEnabled(false);
		} else {
			buttonMap.get(FilterType.FROM_EQTL_TISSUE).setEnabled(routes.contains(Route.VEG));
			buttonMap.get(FilterType.TO_EQTL_TISSUE).setEnabled(routes.contains(Route.GEV));
		}

		// A box that is disabled while checked is unchecked as the user would, which hides its
		// editor and drops its values and chips.
		for (Button button : buttonMap.values()) {
			if (!button.getEnabled() && button.getSelection()) {
				button.setSelection(false);
				button.notifyListeners(SWT.Selection, new Event());
			}
		}
	}
}
