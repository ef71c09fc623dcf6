/*
 * Backs up the current project's database by running an external mysqldump program. beforeShowing
 * fills in a timestamped target folder under log/backup and the last stored mysqldump path;
 * onSelectPath lets the user pick that program and stores the choice in AppConfig. onStart checks
 * the inputs, builds the target .sql file name and runs mysqldump with the project's database
 * settings through Transaction.start, then judges success by the file that was written.
 */
package org.milavan.slrtoolx.view.app.help;

import de.bpetry.data.HibernateConfig;
import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.Util;
import de.bpetry.util.WindowController;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.config.ProjectManager;
import org.milavan.slrtoolx.view.Transaction;
import org.apache.commons.lang3.StringUtils;

public class BackupWindowController extends WindowController{

    
    @FXML
    private TextField mysqldumpLocation;
    
    @FXML
    private Label backupFilePath;

    @FXML
    private TextField executedLine;
    
    @FXML
    private TextField backupFileName;
    
    @FXML
    private VBox mainVBox;
    
    @FXML
    private void onSelectPath(ActionEvent e){        
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Select mysqldump file:");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("All files (*.*)", "*.*"));
        File lastFile = AppConfig.getMysqlDump();
        if(lastFile != null){
            fileChooser.setInitialDirectory(lastFile.getParentFile());
            fileChooser.setInitialFileName(lastFile.getName());
        }
        
        
        File file = fileChooser.showOpenDialog(getWindow().getWindow());

        // A chosen file that does not exist ends here without changing the stored path.
        if(file != null && !file.exists()){
            Dialog.error("File does not exist!");
            return;
        }

        // On cancel the file is null, and that null is still passed to AppConfig before returning.
        AppConfig.setMysqlDump(file);
        if(file == null){
            return;
        }

        mysqldumpLocation.setText(file.getAbsolutePath());
    }
    
    
    @FXML
    private void onStart(ActionEvent e){
        String mysqlDump = mysqldumpLocation.getText();
        if(mysqlDump == null || mysqlDump.isEmpty()){
            Dialog.error("Please select the path to mysqldump!");
            return;
        }
        
        File mysqlDumpFile = new File(mysqlDump);
        if(!mysqlDumpFile.exists()){
            Dialog.error("Could not find the path to mysqldump: '" + mysqlDumpFile.getAbsolutePath() + "'");
            return;
        }
        
        String path = backupFilePath.getText();
        // Every character other than letters, digits, underscore, hyphen and space becomes an
        // underscore, e.g. "my backup!.v2" becomes "my backup__v2"; since characters are replaced
        // rather than removed, only an empty field falls back to "backup".
        String fileName = backupFileName.getText().replaceAll("[^a-zA-Z0-9_\\- ]", "_");
        if(fileName.isEmpty()){
            fileName = "backup";
        }
        // The path label ends in "_", so the name is appended directly, giving
        // log/backup/<project>/<timestamp>_<name>.sql.
        File f = new File(path + fileName + ".sql");
        
        HibernateConfig config = ProjectManager.getConfig().getDatabaseConfig();
        // The target folder is created before mysqldump runs, because the result file is written
        // into it.
        Util.makeDir(f.getParent());
                
        Transaction.start("Backup...", () -> {
            // The arguments go to exec as an array, so no shell parses them; the database name is
            // the last argument.
            String[] params = new String[]{mysqlDumpFile.getAbsolutePath(), "-h" + config.getHost(), "-u" + config.getUser(), "-p" + config.getPassword(), "--result-file=" + f.getAbsolutePath(), config.getDbname()};
            
            // the password is masked in the shown and logged command line
            String[] shownParams = params.clone();
            shownParams[3] = "-p****";
            String execString = StringUtils.join(shownParams, " ");
            try{
                executedLine.setText(execString);
                Log.info("Start backup: " + execString);
                System.out.println(execString);
                Process proc = Runtime.getRuntime().exec(params);
                if(proc == null){
                    Log.error("Could not start the process: " + execString, null);
                    Dialog.error("Could start backup process.");
                    return;                    
                }
                
                // Polls every 100 ms until mysqldump exits; the exit code is not read.
                while(proc.isAlive()){
                    Util.sleep(100);
                }
                
                // Success is judged only by whether the result file exists and has a non-zero
                // length.
                if(!f.exists() || f.length() <= 0){
                    Dialog.error("Backup failed. Could not backup the database.");
                    Log.error("Back up failed.", null);
                    return;
                }
                
                Log.info("Backup successful. File size: " + f.length());
                Dialog.information("Backup has been finished.");
                
            }catch(IOException ex){
                Log.error("Couldn't start backup process: " + execString, ex);
                Dialog.error("Could not start the backup process.");
            }
            
            
            
        }, mainVBox.disableProperty());
           
    }
    
    
    @FXML
    private void onCloseAction(ActionEvent e){
        hide();
    }
    
    @FXML
    private void onOpenMySQLLink(ActionEvent e){
        Util.openUrl("https://dev.mysql.com/downloads/mysql/");
    }
    
    
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
    
    @Override
    public void beforeShowing(){
        String date = Util.formatDate(new Date(), "yyyy-MM-dd_HH-mm");
        String projectFile = ProjectManager.getConfig().getFile().getName();
        int pos = projectFile.indexOf(".");
        // Cuts the project file name at its first dot, e.g. "study.slr.xml" gives "study".
        projectFile = projectFile.substring(0, pos);
        // The timestamp has no seconds, so two backups with the same name in the same minute share
        // one file path.
        backupFilePath.setText("log/backup/" + projectFile + "/" + date+ "_");
        
        File mysqlDump = AppConfig.getMysqlDump();
        mysqldumpLocation.setText(mysqlDump == null ? "" : mysqlDump.getAbsolutePath());
    }
}
