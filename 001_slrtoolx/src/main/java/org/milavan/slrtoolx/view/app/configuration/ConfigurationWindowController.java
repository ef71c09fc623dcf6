/*
 * Edits a project configuration: the project name and the database type, host, user, password and
 * database name shown in the form are kept in an SLRConfig. onOpen copies the config into the
 * form, and setConfig copies the form back just before saving. Starting a new configuration,
 * loading one or closing the window first goes through onLeaveConfiguration, which compares every
 * field with the config and asks for confirmation when they differ. Saving checks that no text
 * field is empty, then writes either to the config's current file or to a file the user chooses.
 */
package org.milavan.slrtoolx.view.app.configuration;

import de.bpetry.data.HibernateConfig;
import de.bpetry.util.Dialog;
import de.bpetry.util.WindowController;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.milavan.slrtoolx.ProgramMode;
import org.milavan.slrtoolx.SLRToolX;
import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.SLRConfig;
import org.milavan.slrtoolx.config.SLRHibernateConfig;
import org.milavan.slrtoolx.logger.ConsoleUI;
import org.milavan.slrtoolx.view.IMainModeWindow;
import org.milavan.slrtoolx.view.app.selection.SelectWindowController;

public class ConfigurationWindowController extends WindowController implements IMainModeWindow {

    
    
    @FXML
    private TextField txtProjectName;
    
    @FXML
    private ComboBox cmbDBType;
    
    @FXML
    private TextField txtDBHost;
    
    @FXML
    private TextField txtDBUser;
    
    @FXML
    private TextField txtDBPassword;
    
    @FXML
    private TextField txtDBName;
    
    /**
     * Replaced as a whole by resetConfig rather than cleared; the form shows its values only after
     * onOpen runs.
     */
    private SLRConfig config = new SLRConfig();
    
    
    @FXML
    private void newConfiguration(ActionEvent event){
        if(!onLeaveConfiguration()){
            return;
        }
        
        // Null means a fresh SLRConfig with its default values is shown instead of one read from
        // disk.
        resetConfig(null);
    }
    
    @FXML
    private void loadConfiguration(ActionEvent event){
        if(!onLeaveConfiguration()){
            return;
        }
        
        String lastFile = AppConfig.getLastConfiguration();
        // A null file means the dialog was cancelled; the current config and form then stay as
        // they are.
        File file = SelectWindowController.selectConfigurationFile(lastFile, getWindow().getWindow());
        
        if(file == null){
            return;
        }
        
        resetConfig(file);
    }
    
    @FXML
    private void saveConfiguration(ActionEvent event){
        saveConfig(false);
    }
    
    @FXML
    private void saveConfigurationAs(ActionEvent event){
        saveConfig(true);
    }
    
    @FXML
    private void backToSelection(ActionEvent event){
        SLRToolX.setMode(ProgramMode.Select);
    }
    
    private void resetConfig(File file){
        // A new object is made before loading so that no values from the previous configuration
        // carry over into the loaded one.
        config = new SLRConfig();
        if(file != null){
            config.load(file);
        }
        onOpen();
    }
    
    private boolean saveConfig(boolean forceNewFile){
        if(!checkFields())
            return false;
        
        
        // A config that was never saved has no file yet, so Save behaves like Save As. The
        // suggested location is the current file, or else the last configuration recorded in
        // AppConfig.
        if(forceNewFile || config.getFile() == null){
            String lastFile = config.getFile() != null ? config.getFile().getAbsolutePath() : AppConfig.getLastConfiguration();
            File file = SelectWindowController.saveConfigurationFile(lastFile, getWindow().getWindow());

            if(file == null){
                // Returning here before setConfig leaves the config untouched, so the form still
                // counts as changed.
                return false;
            }
            
            setConfig();
            config.save(file);
        }else{
            setConfig();
            config.save();
        }
        
        
        Dialog.information("Configuration has been saved.");
        return true;
    }
    
    private boolean checkFieldEmpty(TextField txt, String errorMessage){
        // Only null or zero-length text fails; a value made only of spaces passes.
        if(txt.getText() == null || txt.getText().isEmpty()){
            Dialog.error(errorMessage);
            return false;
        }
        
        return true;        
    }
    
    private boolean checkFields(){
        // The && chain stops at the first empty field, so at most one error dialog is shown,
        // checked in form order from project name to database name.
        return checkFieldEmpty(txtProjectName, "Please enter a name for your project.") && 
                checkFieldEmpty(txtDBHost, "Enter the host for your database as IP address (127.0.0.1 for the localhost).") &&
                checkFieldEmpty(txtDBUser, "Enter the username for your database connection.") &&
                checkFieldEmpty(txtDBPassword, "Enter the password for the user.") &&
                checkFieldEmpty(txtDBName, "Enter the name of the database you want to write to.");
    }
    
    private void setConfig(){
        config.setProjectName(txtProjectName.getText());
        // The combo box item is cast to String; initialize only ever adds the string "mysql".
        SLRHibernateConfig db = new SLRHibernateConfig((String)(cmbDBType.getSelectionModel().getSelectedItem()), txtDBHost.getText(), txtDBUser.getText(), txtDBPassword.getText(), txtDBName.getText());
        config.setDatabaseConfig(db);      
    }

    private boolean equalFieldConfig(TextField txt, String configField){
        String configValue = config.get(configField);
        String txtS = txt.getText();
        // An unset text field (null) matches only an empty config value; otherwise the two strings
        // must be exactly equal.
        if(txtS == null)
            return configValue.isEmpty();
        else
            return configValue.equals(txtS);
    }
    
    private boolean equalFieldsConfig(){
        return equalFieldConfig(txtProjectName, SLRConfig.CONFIG_PROJECTNAME) &&
                cmbDBType.getSelectionModel().getSelectedItem().equals(config.get("db.hb.type")) &&
                equalFieldConfig(txtDBHost, "db.hb.host") &&
                equalFieldConfig(txtDBUser, "db.hb.user") &&
                equalFieldConfig(txtDBPassword, "db.hb.password") &&
                equalFieldConfig(txtDBName, "db.hb.dbname");
    }
    
    
    private boolean onLeaveConfiguration(){
        // If no field has changed, no dialog is shown; otherwise the caller goes on only when the
        // user confirms discarding the edits.
        return equalFieldsConfig() || Dialog.confirm("You have unsaved changes. Do you really want to continue without saving (changes might get lost)?");        
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        cmbDBType.getItems().add("mysql");
        // "mysql" is the only database type offered; it is selected here before onOpen applies the
        // config's own type.
        cmbDBType.getSelectionModel().selectFirst();
        onOpen();
    }    

    
    @Override
    public void onOpen() {
        txtProjectName.setText(config.getProjectName());
        
        HibernateConfig dbc = config.getDatabaseConfig();
        cmbDBType.getSelectionModel().select(dbc.getType());
        txtDBHost.setText(dbc.getHost());
        txtDBUser.setText(dbc.getUser());
        txtDBPassword.setText(dbc.getPassword());
        txtDBName.setText(dbc.getDbname());
    }

    @Override
    public boolean onClose() {
       // The result is true when nothing changed or when the user confirmed leaving without
       // saving.
       return onLeaveConfiguration();
    }

    @Override
    public ProgramMode getMode() {
        return ProgramMode.Configure;
    }

    @Override
    public ConsoleUI getConsole() {
        return null;
    }
    
}
