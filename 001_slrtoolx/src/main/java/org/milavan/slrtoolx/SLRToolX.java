package org.milavan.slrtoolx;

import de.bpetry.observer.Event;
import de.bpetry.observer.EventHandler;
import de.bpetry.util.Log;
import de.bpetry.util.ResourceManager;
import de.bpetry.util.gui.Icon;

import javafx.application.Application;
import javafx.stage.Stage;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.ProjectManager;
import org.milavan.slrtoolx.controller.base.UpdateServer;
import org.milavan.slrtoolx.view.WindowManager;

/**
 * Main class of {@link SLRToolX}. It contains the program's entry-point ({@link #main(String[])}).
 */
public class SLRToolX extends Application {

	/** The version of this build. */
	public static final String VERSION = "1.1.01";
	/** The date of this build. */
	public static final String VERSION_DATE = "27th Nov 2017";

	/** The current {@link ProgramMode} of the program. */
	private static ProgramMode mode = ProgramMode.None;

	/** The {@link EventHandler} which throws {@link ProgramModeChangeEvent} when a new {@link ProgramMode} is set. */
	public static final EventHandler<Event> onProgramChange = new EventHandler<>();

	/**
	 * Sets the current {@link ProgramMode} of the program and throws a {@link ProgramModeChangeEvent} with the given
	 * mode.
	 * @param newMode the new {@link ProgramMode} of the program which shall be set
	 */
	public static void setMode(final ProgramMode newMode) {
		// Setting the mode that is already current fires no event.
		if (newMode == mode) {
			return;
		}

		// The new mode is set before listeners run, so anything that reads the mode during the
		// event already sees it.
		final ProgramMode old = mode;
		mode = newMode;

		if (!onProgramChange.throwEvent(new ProgramModeChangeEvent(old, mode))) {
			// If throwEvent reports false, for example after a listener called setModeAbort, the
			// previous mode is restored.
			mode = old;
		}
	}

	/**
	 * Abort current setting of {@link ProgramMode} and return to last {@link ProgramMode}. The event propagation is
	 * stopped.
	 */
	public static void setModeAbort() {
		// Meant to be called from a listener while setMode is dispatching; setMode then puts back
		// the old mode.
		onProgramChange.abort();
	}

	/**
	 * Order matters: AppConfig comes before ProjectManager, which writes the last configuration
	 * into it. ResourceManager comes before Icon, which loads its font through it. ProjectManager
	 * is registered as a listener before the first setMode.
	 */
	@Override
	public void start(final Stage stage) throws Exception {
		// initialize application configuration
		AppConfig.init();

		// initialize resource manager
		ResourceManager.init("org/milavan/slrtoolx/resources");

		// initialize icon
		Icon.init(ResourceManager.get("fontawesome-webfont.ttf"));

		// initialize update server
		UpdateServer.init();

		// initialize window manager for designing the graphical user intervace
		WindowManager.init();

		// initialize the configuration manager
		ProjectManager.init();

		// switch to selection mode
		setMode(ProgramMode.Select);

		Log.info("SLRToolX initialized and started");
	}

	@Override
	public void stop() {
		// Closes the open project, which also disposes the Hibernate session factory.
		ProjectManager.dispose();
	}

	/**
	 * The program's entry point.
	 * @param args has no meaning
	 */
	public static void main(final String[] args) {
		// The log is set up before launch so that start() can already log.
		Log.init("log/logs/", null);
		SLRToolX.launch(args);
	}

	/** An {@link Event} which indicates changes of the current {@link ProgramMode}. */
	public static class ProgramModeChangeEvent extends Event {

		/** The static type of this event. */
		public static final String TYPE = "ProgramModeChange";

		/** The old {@link ProgramMode} before the change. */
		public final ProgramMode oldMode;
		/** The new {@link ProgramMode} which was just set. */
		public final ProgramMode newMode;

		/**
		 * Initializes a new {@link ProgramModeChangeEvent} with the given old and new modes.
		 * @param oldMode the old {@link ProgramMode} before the change
		 * @param newMode the new {@link ProgramMode} which was just set
		 */
		public ProgramModeChangeEvent(final ProgramMode oldMode, final ProgramMode newMode) {
			super(TYPE);
			this.oldMode = oldMode;
			this.newMode = newMode;
		}
	}
}
