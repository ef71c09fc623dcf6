/*
 * Keeps one Window per main program mode, plus the about, report, update, backup and statistic
 * windows, and swaps the visible main window when SLRToolX raises a program mode change. init()
 * builds the single instance once and subscribes it to SLRToolX.onProgramChange, and getInstance()
 * calls init() so the instance is created on first use. On a mode change the current controller
 * can veto through onClose, and the switch is then aborted. Otherwise the old window hides, the
 * new one becomes current, receives onOpen and is shown. setupViewMenu adds View and Help menus to
 * a main window's menu bar.
 */
package org.milavan.slrtoolx.view;

import de.bpetry.observer.Event;
import de.bpetry.observer.IListener;
import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.ResourceManager;
import de.bpetry.util.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.SLRToolX;
import org.milavan.slrtoolx.controller.base.UpdateServer;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.model.library.LibraryItem;
import org.milavan.slrtoolx.view.app.configuration.ConfigurationWindowController;
import org.milavan.slrtoolx.view.app.help.AboutWindowController;
import org.milavan.slrtoolx.view.app.help.BackupWindowController;
import org.milavan.slrtoolx.view.app.help.ReportWindowController;
import org.milavan.slrtoolx.view.app.help.UpdateWindowController;
import org.milavan.slrtoolx.view.app.review.DiscussionWindowController;
import org.milavan.slrtoolx.view.app.review.OverviewWindowController;
import org.milavan.slrtoolx.view.app.review.ReviewWindowController;
import org.milavan.slrtoolx.view.app.search.SearchWindowController;
import org.milavan.slrtoolx.view.app.selection.SelectWindowController;
import org.milavan.slrtoolx.view.app.setup.SetupWindowController;
import org.milavan.slrtoolx.view.app.statistic.SearchStatisticWindowController;

/**
 * WindowManager
 * Singleton for managing the opening and closing of the windows.
 */
public class WindowManager implements IListener<Event> {
	
	// <editor-fold defaultstate="collapsed" desc="Fields">
	
	public static final String ICON = "SLRToolX.png";
	
	/**
	 * Modes without an entry here make getMainModeWindow return null, and switching to such a mode
	 * only shows an information dialog.
	 */
	private final Map<ProgramMode, Window> windows = new HashMap<>();
	
	private final Window aboutWindow;
	private final Window reportWindow;
	private final Window updateWindow;
	private final Window backupWindow;
	private final Window<SearchStatisticWindowController> statisticWindow;
	
	/**
	 * Null until the first successful mode change, so getConsole returns null before then.
	 */
	private Window currentMainWindow = null;
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructor">
	
	private static WindowManager instance = null;
	
	private WindowManager() {
		
		// All windows are created eagerly here, after the shared icon path is set. The select
		// window's title carries SLRToolX.VERSION.
		Window.setIcon(ResourceManager.getPath(ICON));
		
		windows.put(ProgramMode.Select, new Window("SLRToolX - v" + SLRToolX.VERSION, "SelectWindow.fxml", SelectWindowController.class));
		windows.put(ProgramMode.Configure, new Window("SLRToolX - Configuration Tool", "ConfigurationWindow.fxml", ConfigurationWindowController.class));
		windows.put(ProgramMode.Setup, new Window("SLRToolX - Setup Systematic Literature Research", "SetupWindow.fxml", SetupWindowController.class));
		windows.put(ProgramMode.Search, new Window("SLRToolX - Conduct Literature Search", "SearchWindow.fxml", SearchWindowController.class));
		windows.put(ProgramMode.Review, new Window("SLRToolX - Review Results", "ReviewWindow.fxml", ReviewWindowController.class));
		windows.put(ProgramMode.Discussion, new Window("SLRToolX - Discuss Results", "DiscussionWindow.fxml", DiscussionWindowController.class));
		windows.put(ProgramMode.Overview, new Window("SLRToolX - Overview", "OverviewWindow.fxml", OverviewWindowController.class));
		
		aboutWindow = new Window("About SLRToolX", "AboutWindow.fxml", AboutWindowController.class);
		reportWindow = new Window("Report Problem", "ReportWindow.fxml", ReportWindowController.class);
		updateWindow = new Window("Update SLRToolX", "UpdateWindow.fxml", UpdateWindowController.class);
		backupWindow = new Window("Backup Database", "BackupWindow.fxml", BackupWindowController.class);
		statisticWindow = new Window<>("Statistic", "SearchStatisticWindow.fxml", SearchStatisticWindowController.class);
		
	}
	
	/**
	 * Initialized the WindowManager with its loaded windows and settings.
	 */
	public static void init() {
		// A second call returns early, so the instance is never rebuilt or registered again as a
		// listener.
		if (instance != null)
			return;
		instance = new WindowManager();
		SLRToolX.onProgramChange.add(instance);
		// Initialization logging
		Log.info("WindowManager initialized");
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Methods">
	
	/**
	 * Thin method to access any given window from the specified ProgramMode key.
	 * @param mode Key to access the window from the list.
	 * @return Returns the loaded window, or null if there is none for this mode.
	 */
	public Window getMainModeWindow(ProgramMode mode) {
		if (windows.containsKey(mode))
			return windows.get(mode);
		return null;
	}
	
	public Window getCurrentWindow() {
		return currentMainWindow;
	}
	
	public Window getAboutWindow() {
		return aboutWindow;
	}
	
	public Window getReportWindow() {
		return reportWindow;
	}
	
	public Window getUpdateWindow() {
		return updateWindow;
	}
	
	public Window getBackupWindow() {
		return backupWindow;
	}
	
	public Window<SearchStatisticWindowController> getStatisticWindow() {
		return statisticWindow;
	}
	
	public void openStatisticWindow(List<LibraryItem> items) {
		// The statistic controller decides from the items whether there is anything to show. When
		// update returns false, the window stays closed.
		if (statisticWindow.getController().update(items))
			statisticWindow.show();
	}
	
	public ConsoleUI getConsole() {
		// The current window's controller is cast to IMainModeWindow, so the console returned
		// belongs to whichever main window is current.
		return currentMainWindow != null ? ((IMainModeWindow)currentMainWindow.getController()).getConsole() : null;
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Events">
	
	@Override
	public void onEvent(Object sender, Event e) {
		// Events other than a program mode change are ignored.
		if (e instanceof SLRToolX.ProgramModeChangeEvent) {
			// <editor-fold defaultstate="collapsed" desc="WindowChange">
			Window newWindow = getMainModeWindow(((SLRToolX.ProgramModeChangeEvent)e).newMode);
			// There is no window for the requested mode, so the current window stays shown and
			// currentMainWindow is left unchanged.
			if (newWindow == null) {
				Dialog.information("This view has not been implemented yet.");
				return;
			} else  {
				if (currentMainWindow != null) {
					IMainModeWindow controller = (IMainModeWindow)currentMainWindow.getController();
					// The open window can refuse to close. SLRToolX.setModeAbort is then called,
					// and the old window remains current and visible.
					if (!controller.onClose()) {
						SLRToolX.setModeAbort();
						return;
					}
					currentMainWindow.hide();
				}
				// currentMainWindow is set before onOpen and show, so getCurrentWindow and
				// getConsole already return the new window while its controller opens.
				currentMainWindow = newWindow;
				IMainModeWindow controller = (IMainModeWindow)currentMainWindow.getController();
				controller.onOpen();
				currentMainWindow.show();
			}
			// </editor-fold>
		}
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Static Methods">
	
	public static WindowManager getInstance() {
		init();
		return instance;
	}
	
	public static void setupViewMenu(MenuBar menu, IMainModeWindow window) {
		
		Menu view = new Menu("View");
		// Adds one entry per project mode. The window's own mode is disabled, so a main window
		// never offers a switch to itself, and each other entry calls SLRToolX.setMode.
		for (ProgramMode mode : ProgramMode.getProjectProgramModes()) {
			MenuItem item = new MenuItem(mode.toString());
			if (mode == window.getMode())
				item.setDisable(true);
			else 
				item.setOnAction(event -> SLRToolX.setMode(mode));
			view.getItems().add(item);
		}
		menu.getMenus().add(view);
		
		Menu help = new Menu("Help");
		
		MenuItem sendLog = new MenuItem("Report Problem");
		// The handlers look up the singleton at click time, so the menu can be built without
		// holding a WindowManager reference.
		sendLog.setOnAction((ActionEvent event) -> getInstance().getReportWindow().show());
		help.getItems().add(sendLog);
		
		MenuItem update = new MenuItem("Update Program");
		update.setOnAction((ActionEvent event) -> getInstance().getUpdateWindow().show());
		// Update availability is read once, while the menu is built, and the item's disabled state
		// is not refreshed afterwards here.
		update.setDisable(!UpdateServer.isUpdateAvailable());
		help.getItems().add(update);
		
		MenuItem backup = new MenuItem("Backup database");
		backup.setOnAction((ActionEvent event) -> getInstance().getBackupWindow().show());
		help.getItems().add(backup);
		
		MenuItem about = new MenuItem("About");
		about.setOnAction((ActionEvent event) -> getInstance().getAboutWindow().show());
		help.getItems().add(about);
		
		menu.getMenus().add(help);
	}
	
	// </editor-fold>
	
}
