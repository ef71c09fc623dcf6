package org.milavan.slrtoolx;

import com.sun.net.httpserver.HttpServer;

import de.bpetry.util.ResourceManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javafx.scene.layout.BorderPane;

import org.milavan.sites.Sites;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.view.StatusBar;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * Brings up what {@code SLRToolX.start} has up before any search runs: JavaFX, the app config, the
 * resources and the window manager (with no main window open, console entries go to stdout). Starts
 * the stand-in literature sites on a free loopback port and points the sources' address properties
 * at it. Done once per test run.
 */
public final class TestProgram {

	private static StatusBar bar = null;

	private TestProgram() {}

	/** @return a status bar for the searches to report to */
	public static synchronized StatusBar start() throws Exception {
		if (bar == null) {
			TestDatabase.open();
			final HttpServer sites = Sites.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			for (final String site : new String[] {"acm", "ieee", "scholar", "sciencedirect"}) {
				System.setProperty("slrtoolx." + site + ".url", "http://127.0.0.1:" + sites.getAddress().getPort() + "/" + site);
			}
			Fx.run(() -> {
				AppConfig.init();
				ResourceManager.init("org/milavan/slrtoolx/resources");
				WindowManager.init();
				bar = new StatusBar(new BorderPane());
			});
		}
		return bar;
	}
}
