/*
 * Lets a MappedParameter table cell be edited with a read-only combo of GraphNode names. Combo
 * indexes map to and from nodes through GraphNode.indexOf and GraphNode.get. Picking an item
 * commits it at once and closes the editor, and each commit redraws the row and asks the
 * InputMapPage to validate.
 */
package org.lanlatra.query.ui;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.lanlatra.query.dao.GraphNode;
import org.lanlatra.query.dao.MappedParameter;

class GraphNodeEditingSupport extends EditingSupport {
	private final TableViewer viewer;
	/**
	 * One combo editor is shared by all rows.
	 */
	private final CellEditor editor;
	private InputMapPage page;

	public GraphNodeEditingSupport(InputMapPage page, TableViewer viewer) {
		super(viewer);

		this.viewer = viewer;
		this.page = page;

		this.editor = new ComboBoxCellEditor(viewer.getTable(), GraphNode.names(), SWT.READ_ONLY);
		CCombo combo = (CCombo) editor.getControl();
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Applies the pick immediately and ends editing, so one selection finishes the
				// edit.
				viewer.applyEditorValue();
				viewer.cancelEditing();
			}
		});
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return true;
	}

	@Override
	protected Object getValue(Object element) {
		MappedParameter p = (MappedParameter) element;
		if (p == null) {
			return null;
		}

		GraphNode sel = p.getNode();
		if (sel == null) {
			// A row with no node yet shows the first combo item.
			return 0;
		}

		return GraphNode.indexOf(sel);
	}

	@Override
	protected void setValue(Object element, Object userInputValue) {
		MappedParameter p = (MappedParameter) element;

		// The editor supplies the selected index, which GraphNode.get turns back into a node.
		GraphNode node = GraphNode.get((Integer) userInputValue);
		p.setNode(node);

		viewer.update(element, null);
		page.validate(true);
	}
}
