/*
 * Acts as ConfirmDialogFragment's result listener for the chart viewer. It keeps the
 * ViewDTPPActivity it was built with, but neither callback reads it.
 */
package com.velterio.skynav.ui.dtpp;

import com.velterio.skynav.ConfirmDialogFragment;

/**
 * Result of the geo-referencing info dialog of the chart viewer. The dialog only informs, so
 * neither button does more than close it.
 */
class GeoRefDialogListener implements ConfirmDialogFragment.OnDialogResultListener
{
	final ViewDTPPActivity activity;
	
	GeoRefDialogListener(ViewDTPPActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onAccept()
	{
		// Intentional no-op
	}
	
	@Override
	public void onReject()
	{
		// Intentional no-op
	}
}
