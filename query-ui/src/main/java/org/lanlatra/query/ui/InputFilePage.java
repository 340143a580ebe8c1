/*
 * Provides the wizard page where the user picks an input file and its delimiter, then checks which
 * columns to use. Choosing a file or a delimiter stores it on the shared QueryBuildRequest and
 * calls update. update reparses the file with InputParser and refreshes the column table. When
 * default selections are asked for and none existed, it also checks the columns the request then
 * maps. Checking columns rebuilds the request's mapped parameters from the checked names. The page
 * is complete only when a file, at least one column name and at least one mapped parameter exist.
 */
package org.lanlatra.query.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.lanlatra.query.dao.MappedParameter;
import org.lanlatra.query.dao.QueryBuildRequest;
import org.lanlatra.query.service.InputParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InputFilePage extends WizardPage {

	private static final Logger logger = LoggerFactory.getLogger(InputFilePage.class);

	private CheckboxTableViewer ctv;

	private InputParser parser;
	private PathChoice fchoice;
	private QueryBuildRequest request;

	/**
	 * Maps each combo label to the delimiter given to the request. Insertion order fixes the combo
	 * order, with "," first. WHITESPACE maps to the pattern \s+ for one or more whitespace
	 * characters.
	 */
	private static final Map<String, String> delimiters = new LinkedHashMap<>();
	static {
		delimiters.put(",", ",");
		delimiters.put("TAB", "\t");
		delimiters.put("WHITESPACE", "\\s+");
		delimiters.put(";", ";");
		delimiters.put(":", ":");
		delimiters.put("/", "/");
	}

	protected InputFilePage(QueryBuildRequest request, String pageName) {
		super(pageName);

		this.request = request;

		this.parser = new InputParser();

		// Stays incomplete until update finds a file, columns and a mapping.
		setPageComplete(false);

		setTitle("Data Input");
		this.setImageDescriptor(ImageDescriptor.createFromURL(this.getClass().getClassLoader().getResource("GW2-logo-blue.png")));
	}

	@Override
	public void createControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));

		// Callback from PathChoice. The file counts as changed when it differs from the stored
		// one, with null equal only to null. A change clears the mapped parameters so columns of
		// the old file do not carry over. update always runs afterwards, with default selections
		// only on a change, and with the file label refreshed.
		Consumer<Path> consumer = (pnew) -> {
			boolean changedFile = false;
			try {
				Path orig = request.getInputFile();
				changedFile = pnew != null ? !pnew.equals(orig) : pnew != orig;
				request.setInputFile(pnew);
				if (changedFile) {
					request.getMappedParameters().clear();
				}
			} finally {
				update(changedFile, true);
			}
		};

		fchoice = new PathChoice(main, SWT.NONE, consumer, PathChoice.Type.File);
		fchoice.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		fchoice.createControls();

		Composite choicePanel = new Composite(main, SWT.NONE);
		choicePanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));

		choicePanel.setLayout(new GridLayout(2, false));

		Label dlabel = new Label(choicePanel, SWT.LEFT);
		dlabel.setText("Delimiter");
		dlabel.setToolTipText("Choose the delimiter for the file. Type 'TAB' for a tab character.");

		final Combo dcombo = new Combo(choicePanel, SWT.READ_ONLY);
		dcombo.setItems(delimiters.keySet().toArray(new String[0]));
		dcombo.select(0);
		dcombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		dcombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					String label = dcombo.getItems()[dcombo.getSelectionIndex()];
					String delim = delimiters.get(label);
					request.setDelimiter(delim);
				} finally {
					// Reparses with default selections, though existing mapped parameters still
					// stop update from re-checking columns.
					update(true);
				}
			}
		});

		createTable(main);
		setControl(main);

		/**
		 * Initial update.
		 */
		update(false);
	}

	private void createTable(Composite main) {
		ctv = CheckboxTableViewer.newCheckList(main, SWT.BORDER);
		ctv.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		ctv.getTable().setToolTipText("Choose all columns on which you later want to match, the others will be ignored.");

		ctv.setContentProvider(createQueryContentProvider());
		ctv.setLabelProvider(createQueryLabelProvider());

		ctv.setInput(request);

		ctv.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// An empty check set clears the mapping. Otherwise every checked name is turned
				// into a new MappedParameter by the parser, and the list replaces the request's
				// parameters. The finally block also runs on the early return, so completeness is
				// always recomputed.
				Object[] eles = ctv.getCheckedElements();

				try {
					if (eles == null || eles.length < 1) {
						request.getMappedParameters().clear();
						return;
					}

					List<MappedParameter> items = new LinkedList<>();
					for (Object item : eles) {
						items.add(parser.createMappedParameter(item.toString()));
					}
					request.overrideMappedParameters(items);
				} finally {
					update(false);
				}
			}
		});
	}

	private ILabelProvider createQueryLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object label) {
				return label.toString();
			}
		};
	}

	private IStructuredContentProvider createQueryContentProvider() {
		return new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				// Column names come from the request after parsing; null gives an empty table.
				if (request.getInputNames() == null) {
					return new Object[0];
				}
				Collection<String> names = request.getInputNames();
				return names.toArray(new Object[names.size()]);
			}
		};
	}

	protected void update(boolean defaultSelections) {
		update(defaultSelections, false);
	}

	/**
	 * Resets message, error and completeness first. It then reparses and refreshes, optionally
	 * rewrites the file label, applies default checks, and re-enables progress only when data and
	 * a mapping exist.
	 */
	protected void update(boolean defaultSelections, boolean updateLabel) {
		try {
			setMessage("Choose the exported data with which we want to search the graph.");
			setErrorMessage(null);
			setPageComplete(false);

			// Captured before parsing, so default checks are applied only when the request had no
			// mapping beforehand.
			boolean noPreviousSelections = this.request.getMappedParameters() == null
					|| this.request.getMappedParameters().isEmpty();

			if (this.request.getInputFile() != null) {
				// A path that does not exist disables the table, but parsing is still attempted.
				ctv.getTable().setEnabled(Files.exists(this.request.getInputFile()));

				/// Parse again and refresh table
				parser.parse(this.request, defaultSelections);
				ctv.refresh();
				/// Optionally, update label
				if (defaultSelections && updateLabel) {
					// Example label: a file data.csv with 120 rows reads "data.csv (120 rows)".
					String ftxt = this.request.getInputFile() == null ? ""
							: this.request.getInputFile().getFileName().toString() + " (" + this.request.getCount()
									+ " rows)";
					fchoice.setFileText(ftxt);
				}
			}

			/**
			 * Fill matrix based on default selections
			 */
			if (defaultSelections && noPreviousSelections) {
				// information required to determine if we can move forward with the input map
				List<String> likelySuspects = this.request.getMappedParameters().stream().map(p -> p.getInputName())
						.collect(Collectors.toList());
				// Checks the table rows whose names match the request's mapped parameters, so the
				// table shows what the request will use.
				ctv.setCheckedElements(likelySuspects.toArray(new String[likelySuspects.size()]));
			}

			/**
			 * Check data and allow progress
			 */
			if (this.request.getInputFile() == null || this.request.getInputNames() == null
					|| this.request.getInputNames().size() <= 0) {
				// Nothing to do
			} else {
				setMessage(
						"Choose the input columns to use in the database query. Tip: If you are trying to match variants choose the rsId column; and/or gene names, choose the gene name.");
				// Completeness needs at least one mapped parameter in addition to a file and
				// column names.
				if (this.request.getMappedParameters() != null && this.request.getMappedParameters().size() > 0) {
					setPageComplete(true);
				}
			}
		} catch (Exception ne) {
			// Any failure, such as from parsing, is logged and shown as the page error. The page
			// stays incomplete because completeness was reset at the start and is only set at the
			// end.
			logger.error("Cannot update using file " + this.request.getInputFile(), ne);
			ne.printStackTrace();
			setErrorMessage(ne.getMessage());
		}
	}

}
