package org.milavan.slrtoolx.controller.base;

import de.bpetry.util.Log;
import de.bpetry.util.Util;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;

import org.milavan.slrtoolx.logger.Console;
import org.milavan.slrtoolx.view.StatusBar;

/**
 * Executing multiple IRunnableProcess objects consecutively.
 *
 * Also updating the StatusBar during the search.
 *
 */
public class DataRetrievaProcess {

    private static volatile IRunnableProcess.RunnableProcessState state = IRunnableProcess.RunnableProcessState.NotStarted;
    private static IRunnableProcess[] arrayOfProcesses;
    private static int index = 0;
    private static IRunnableProcess currentProcess = null;

    /**
     * Starts the processing of the processes.
     *
     * @param processes with processes
     * @param bar to update with status
     * @param callback executed after ending the process (executed in JavaFX thread)
     * @param buttons to disable during retrieval
     */
    public static void start(IRunnableProcess[] processes, StatusBar bar, Runnable callback, BooleanProperty... buttons) {
        state = IRunnableProcess.RunnableProcessState.NotStarted;
        arrayOfProcesses = processes;
        index = -1; // nextProcess() increments before the first access
        Platform.runLater(() -> {
            for (BooleanProperty button : buttons) {
                button.set(true);
            }
            bar.registerCancelAction(() -> stop());
        });
        //main processing thread
        new Thread(() -> {
            state = IRunnableProcess.RunnableProcessState.Running;
            while (nextProcess() && state != IRunnableProcess.RunnableProcessState.Stopping) {
                try {
                    getProcess().run();
                } catch (Exception ex) {
                    Log.error("Exception occured during data retrieval", ex);
                    Console.err("Exception", "Unexpected Exception", ex.toString());
                }
            }
            state = IRunnableProcess.RunnableProcessState.Finished;
        }).start();
        //status bar and termination thread
        new Thread(() -> {
            while (state != IRunnableProcess.RunnableProcessState.Finished) {
                IRunnableProcess cProcess = getProcess();
                if (cProcess != null) {
                    bar.update(cProcess.getCurrentAction(), cProcess.getCurrentProgress());
                }
                Util.sleep(200);
            }
            bar.update(StatusBar.READY);
            // perform end process
            Platform.runLater(() -> {
                for (BooleanProperty button : buttons) {
                    button.set(false);
                }
                try {
                    callback.run();
                } catch (Exception ex) {
                    Log.error("Exception occured after search ended in callback method", ex);
                    Console.err("Exception", "Unexpected Exception", ex.toString());
                }
            });
        }).start();
    }

    /**
     * Stops the processing.
     */
    public static void stop() {
        state = IRunnableProcess.RunnableProcessState.Stopping;
        IRunnableProcess cProcess = getProcess();
        if (cProcess != null) {
            cProcess.stop();
        }
    }

    /**
     * Thread-save getProcess.
     *
     * @return the current process
     */
    private static synchronized IRunnableProcess getProcess() {
        return currentProcess;
    }

    /**
     * Thread-save nextProcess.
     *
     * @return if next process could be fetched (otherwise end of array is
     * reached)
     */
    private static synchronized boolean nextProcess() {
        index++;
        currentProcess = (index >= 0 && index < arrayOfProcesses.length) ? arrayOfProcesses[index] : null;
        return currentProcess != null;
    }

}
