/*
 * Robolectric shadow that turns ZoomButtonsController's zoom-in, zoom-out and visibility setters
 * into no-ops, so code that calls them runs under test without touching the platform controller's
 * missing buttons.
 */
package com.velterio.skynav;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's zoom buttons overlay: under Robolectric the platform's controller is built without its
 * buttons, so enabling or showing them does nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
