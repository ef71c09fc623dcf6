package org.milavan.slrtoolx.view.app.help;

import de.bpetry.util.WindowController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.milavan.slrtoolx.controller.base.UpdateServer;

public class UpdateWindowController extends WindowController
{

    @FXML
    private Label statusText;
    
    @FXML
    private ProgressBar progressBar;
    
    @FXML
    private void onCancel(){
        // The download is cancelled before hiding, so closing the window also stops it.
        UpdateServer.cancel();
        getWindow().hide();
    }
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {}    
    
    @Override
    protected void onShow(){
        // The callback's UI updates go through Platform.runLater onto the FX thread. Progress is
        // current/overall, e.g. 3 of 12 files gives 0.25. The window hides on failure or completion.
        UpdateServer.startDownload((current, overall, failed, done) -> {
            Platform.runLater(() -> {
               statusText.setText("Status: " + current + "/" + overall + " files");
               progressBar.setProgress(((double)current / (double)overall));
               if(failed || done){
                getWindow().hide();
               }
            });
        });
    }

    
    
}
