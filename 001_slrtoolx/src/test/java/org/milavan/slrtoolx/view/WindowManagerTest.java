package org.milavan.slrtoolx.view;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.bpetry.util.ResourceManager;
import de.bpetry.util.gui.Icon;

import org.junit.jupiter.api.Test;
import org.milavan.slrtoolx.Fx;
import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.config.AppConfig;

class WindowManagerTest {

	/** Every view is loaded with its controller, as at the program's start; a view that does not match fails. */
	@Test
	void everyWindowLoadsWithItsController() {
		Fx.run(() -> {
			AppConfig.init();
			ResourceManager.init("org/milavan/slrtoolx/resources");
			Icon.init(ResourceManager.get("fontawesome-webfont.ttf"));
			WindowManager.init();
			for (final ProgramMode mode : ProgramMode.getProjectProgramModes()) {
				assertNotNull(WindowManager.getInstance().getMainModeWindow(mode), mode.toString());
			}
		});
	}
}
