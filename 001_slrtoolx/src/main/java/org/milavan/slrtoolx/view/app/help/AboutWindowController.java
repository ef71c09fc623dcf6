/*
 * Controller for the About window: it shows the program's version and publication date and opens
 * external web pages on request.
 */
package org.milavan.slrtoolx.view.app.help;

import de.bpetry.util.Util;
import de.bpetry.util.WindowController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.milavan.slrtoolx.SLRToolX;

public class AboutWindowController extends WindowController {

    @FXML
    private Label version;    

    @FXML
    private Label versionFrom;    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both labels are set once from the SLRToolX constants when the FXML is loaded.
        version.setText("Version: " + SLRToolX.VERSION);
        versionFrom.setText("Published: " + SLRToolX.VERSION_DATE);
    }
    
    
    @FXML
    public void onClose(ActionEvent event) {
        getWindow().hide();
    }
    
    @FXML
    public void onOpenBPetry(ActionEvent event){
        // Passes a fixed web address to Util.openUrl.
        Util.openUrl("http://www.author.example");
    }
    
    @FXML
    public void onOpenMilaVan(ActionEvent event){
        Util.openUrl("http://lab.example");
    }
}
