package com.example.delhi_searchoffline;

import android.widget.ZoomButtonsController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow skips ZoomButtonsController's real constructor, so the zoom buttons
 * osmdroid enables are null. Enabling them does nothing here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomControls extends ShadowZoomButtonsController {
	/**
	 * Both setters must stay empty; running the real ones would touch the null buttons.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
