package org.milavan.slrtoolx.controller.base;

/**
 *
 * Interface for processes that can be used in DataRetrievaProcess
 *
 */
public interface IRunnableProcess extends Runnable {
    
    /**
     * @return the current RunnableProcessState 
     */
    RunnableProcessState getCurrentState();
    
    /**
     * @return to show the user what is currently done.
     */
    String getCurrentAction();
    
    /**
     * @return the progress of the current process to show the user.
     */
    float getCurrentProgress();
    
    /**
     * Stops the retrieval process. Note: This may take some time until it
     * terminates!
     */
    void stop();

    /**
     * Possible state of the runnable process
     */
    enum RunnableProcessState {

        NotStarted,
        Running,
        Stopping,
        Finished;
    }

}
