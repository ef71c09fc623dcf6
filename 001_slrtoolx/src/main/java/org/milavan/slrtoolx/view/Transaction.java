package org.milavan.slrtoolx.view;

import de.bpetry.util.Log;
import de.bpetry.util.Tuple;
import de.bpetry.util.Util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

/**
 * Transaction
 * 
 * Queues actions and runs them one after another on a background thread. While an action
 * is queued or running, the given disable properties are set and afterwards restored.
 */
public class Transaction {
	
	// <editor-fold defaultstate="collapsed" desc="Transaction-specific Fields">
	
	private String status = "";
	private Runnable run = null;
	private Runnable afterEnabling = null;
	private BooleanProperty[] disableProperties = new BooleanProperty[] {};
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Class-Fields">
	
	private static final Map<BooleanProperty, Tuple<Integer, Boolean>> propertyToState = new HashMap<>();
	private static StatusBar statusBar = null;
	private static boolean busy = false;
	private static Thread currentThread = null;
	/**
	 * FIFO queue that a single worker loop drains. New transactions are appended while that loop
	 * may still be running; both sides change it, and busy, only while holding the class lock.
	 */
	private static final LinkedList<Transaction> scheduledTransactions = new LinkedList<>();
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Constructor and Initialization-Methods">
	
	private Transaction(String status, Runnable run, Runnable afterEnabling, BooleanProperty... disableProperties) {
		this.status = status;
		this.run = run;
		this.disableProperties = disableProperties;
		this.afterEnabling = afterEnabling;
	}
	
	/**
	 * Runs on the FX thread. Disabling: the first holder records the original value and sets true,
	 * and later holders only raise the count. Re-enabling: the count drops, and the last holder
	 * restores the recorded value. Example: A and B disable an enabled button, so the count goes 1
	 * then 2. When A ends it is 1 and the button stays disabled. When B ends, false is restored. A
	 * property not in the map is left untouched on re-enable.
	 */
	private void UpdateUI(boolean disableUIObjects) {
		javafx.application.Platform.runLater(() -> {
			for (int i = 0; i < disableProperties.length; i++) {
				BooleanProperty property = disableProperties[i];
				if (disableUIObjects) { /// Disable
					if (propertyToState.containsKey(property)) {
						Tuple<Integer, Boolean> tuple = propertyToState.get(property);
						tuple.Item1++;
					} else {
						propertyToState.put(property, new Tuple<>(1, property.get()));
						property.set(true);
					}
				} else { /// Reenable
					if (propertyToState.containsKey(property)) {
						Tuple<Integer, Boolean> tuple = propertyToState.get(property);
						if (tuple.Item1 > 1) {
							tuple.Item1--;
						} else  {
							property.set(tuple.Item2);
							propertyToState.remove(property);
						}
					}
				}
			}
		});
	}

	/**
	 * Sets the status bar to show the transaction status bars.
	 * @param bar Valid StatusBar object.
	 */
	public static void setStatusBar(StatusBar bar) {
		statusBar = bar;
	}
	
	public static StatusBar getStatusBar() {
		return statusBar;
	}
	
	public static boolean isBusy() {
		return busy;
	}
	
	/**
	 * Registers a TextField, PasswordField or any Node with the focussed property to
	 * save on losing focus.
	 * @param node The specific Node that the listener is registered to.
	 * @param saveAction The action that is executed on losing focus.
	 */
	public static <T extends Node> void setupAutoSave(T node, Runnable saveAction) {
		setupAutoSave(node, StatusBar.SAVE, null, saveAction);
	}
	
	/**
	 * Registers a TextField, PasswordField or any Node with the focussed property to
	 * save on losing focus.
	 * @param node The specific Node that the listener is registered to.
	 * @param checkNodeContent A <code>Boolean</code> function that returns true when the saveAction should be executed and false otherwise.
	 * @param saveAction The action that is executed on losing focus.
	 */
	public static <T extends Node> void setupAutoSave(T node,TransactionPrecheck<T> checkNodeContent, Runnable saveAction) {
		setupAutoSave(node, StatusBar.SAVE, checkNodeContent, saveAction);
	}
	
	/**
	 * Registers a TextField, PasswordField or any Node with the focussed property to
	 * save on losing focus.
	 * @param node The specific Node that the listener is registered to.
	 * @param saveStatus The string that is populated onto the statusbar while execution.
	 * @param checkNodeContent A <code>Boolean</code> function that returns true when the saveAction should be executed and false otherwise.
	 * @param saveAction The action that is executed on losing focus.
	 */
	public static <T extends Node> void setupAutoSave(T node, String saveStatus, TransactionPrecheck<T> checkNodeContent, Runnable saveAction) {
		node.focusedProperty();
		if (node instanceof ComboBox) {
			// A ComboBox saves on selection change rather than on focus loss. Only Boolean values
			// go through the focus check below.
			ObservableValue<Object> ov = ((ComboBox<Object>)node).getSelectionModel().selectedItemProperty();
			setupAutoSaveEvent(node, saveStatus, ov, checkNodeContent, saveAction);
		} else {
			setupAutoSaveEvent(node, saveStatus, node.focusedProperty() , checkNodeContent, saveAction);
		}
		
	}
	
	private static <T, U extends Node> void setupAutoSaveEvent(U node, String saveStatus, ObservableValue<T> value, TransactionPrecheck<U> checkNodeContent, Runnable saveAction) {
		value.addListener((observable, oldPropertyValue, newPropertyValue) -> {
			// Focus case: only act when the focus is lost
			if (newPropertyValue instanceof Boolean && !(boolean)oldPropertyValue)
				return;
			// <editor-fold defaultstate="collapsed" desc="Notes">
			/*
				Now check, if a boolean function has been given to check, when and when not to execute the save-method
				If the check functions returns false, no action shall be executed;
			*/
			// </editor-fold>
			if (checkNodeContent == null || checkNodeContent.check(node))
				Transaction.start(saveStatus, saveAction, node);
		});
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="static Transaction.start Methods">
	
	public static Thread start(Runnable run) {
		return start(run, null, new BooleanProperty[0]);
	}
	
	public static Thread start(Runnable run, Node... uiObjects) {
		return start(run, null, uiObjects);
	}
	
	public static Thread start(Runnable run, BooleanProperty... disableProperties) {
		return start(run, null, disableProperties);
	}
	
	public static Thread start(Runnable run, Runnable afterEnabling, Node... uiObjects) {
		// Without an explicit status, SAVE is shown on the status bar.
		return start(StatusBar.SAVE, run, afterEnabling, uiObjects);
	}
	
	public static Thread start(Runnable run, Runnable afterEnabling, BooleanProperty... disableProperties) {
		return start(StatusBar.SAVE, run, afterEnabling, disableProperties);
	}
	
	public static Thread start(String status, Runnable run, Node... uiObjects) {
		return start(status, run, null, uiObjects);
	}
	
	public static Thread start(String status, Runnable run, BooleanProperty... disableProperties) {
		return start(status, run, null, disableProperties);
	}
	
	public static Thread start(String status, Runnable run, Runnable afterEnabling, Node... uiObjects) {
		// Each node is reduced to its disable property, so nodes and properties share the same
		// reference counting.
		BooleanProperty[] properties = new BooleanProperty[uiObjects.length];
		for (int i = 0; i < uiObjects.length; i++) {
			properties[i] = uiObjects[i].disableProperty();
		}
		return start(status, run, afterEnabling, properties);
	}
	
	/**
	 * Enqueues first, then schedules the disabling. Returns the worker thread. If a loop is
	 * already running, its thread is returned, and that thread will also run this transaction.
	 */
	public static synchronized Thread start(String status, Runnable run, Runnable afterEnabling, BooleanProperty... disableProperties) {
		
		Transaction transaction = new Transaction(status, run, afterEnabling, disableProperties);
		scheduledTransactions.add(transaction);
		
		// Disable UI Elements
		transaction.UpdateUI(true);
		
		// If transaction is already running, the Transaction object is now
		// positioned in the que (at last position). When the first transaction
		// is then finished, the while-loop will retrieve and execute this element.
		if (!busy) {
			// Start transaction loop.
			busy = true;
			currentThread = Util.run(() -> {
				
				while (true) {
					
					Transaction trans;
					synchronized (Transaction.class) {
						// Queue empty: READY is shown, which also clears any cancel action
						// registered on the status bar. The loop ends under the same lock that
						// start() holds, so a transaction queued meanwhile starts a new loop.
						if (scheduledTransactions.isEmpty()) {
							UpdateStatusBar(StatusBar.READY);
							busy = false;
							break;
						}
						trans = scheduledTransactions.removeFirst();
					}
					
					UpdateStatusBar(trans.status);
					
					try {
						// An exception is logged and does not stop the loop. The UI is still
						// re-enabled and the next transaction still runs.
						trans.run.run();
					} catch (Exception ex) { Log.error("Transaction - Exception occured during normal execution", ex); }
					
					// Re-enable UI Elements
					trans.UpdateUI(false);
					
					// runs on the worker thread right after re-enabling was queued on the FX
					// thread.
					if (trans.afterEnabling != null) {
						try {
							trans.afterEnabling.run();
						} catch (Exception ex) { Log.error("Transaction - Exception occured in after-enabling method", ex); }
					}
				}
				
			});
		}
		
		return currentThread;
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="private Methods">
	
	private static void UpdateStatusBar(String status) {
		javafx.application.Platform.runLater(() -> {
			if (statusBar != null)
				statusBar.update(status);
		});
	}
	
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Interfaces and enumerations">
	
	public interface TransactionPrecheck<T> {
		boolean check(T node);
	}
	
	// </editor-fold>
}
