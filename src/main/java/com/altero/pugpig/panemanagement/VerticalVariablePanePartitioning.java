package com.altero.pugpig.panemanagement;

// VariablePanePartitioning with panes laid out vertically.

public class VerticalVariablePanePartitioning extends VariablePanePartitioning implements DocumentPaneManagement {
	/**
	 * Makes displayWebView place panes by page and offset instead of by pane number.
	 */
	@Override
	public boolean isVerticalLayout() {
		return true;
	}
}
