/*
 * Sends a problem report to the update server: the user's description, their email address and,
 * optionally, a log file are posted as a multipart HTTP request to UpdateServer.getReportUrl().
 * The email is prefilled from AppConfig and written back there on every submit that passes the
 * checks. A response body containing "1" counts as success, which clears the form and hides the
 * window; any other outcome ends in an error dialog.
 */
package org.milavan.slrtoolx.view.app.help;

import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.WindowController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.milavan.slrtoolx.config.AppConfig;
import org.milavan.slrtoolx.controller.base.UpdateServer;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ReportWindowController extends WindowController {

    @FXML
    private TextField email;
    
    @FXML
    private TextArea report;
    
    @FXML
    private CheckBox hadToRestart;
    
    @FXML
    private CheckBox sendLogFile;
    
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        email.setText(AppConfig.getUserEmail());
    }    
    
    @FXML
    private void onSubmit(ActionEvent event){
        // Both the report and the email must be non-empty before anything is sent; text made only
        // of whitespace passes.
        if(report.getText().isEmpty()){
            Dialog.error("Please describe what happened.");
            return;
        }
        
        if(email.getText().isEmpty()){
            Dialog.error("Please enter your email that we can contact you in case we need further information.");
            return;
        }
        
        boolean attachFile = sendLogFile.selectedProperty().get();
        
        String reportS = report.getText();
        String userEmail = email.getText();
        
        //prepare log file:
        Log.flush();
        // The log is flushed before its current file is taken, so buffered entries end up in the
        // upload; if the checkbox is not ticked, no file is attached.
        File logFile = attachFile ? new File(Log.getCurrentFile()) : null;
        
        
        //if had to restart control we have to load the correct log file...
        if(hadToRestart.isSelected() && attachFile){
            File dir = logFile.getParentFile();
            // Keeps only the files ending in ".log" from the folder of the current log.
            File[] files = dir.listFiles(f -> { return f.getName().endsWith(".log"); });
            // Sorted by name in descending order; index 1 is the second entry in that order. With
            // one or no log file, the current one stays selected.
            Arrays.sort(files, (a,b)-> { return b.getName().compareTo(a.getName()); });
            
            if(files.length > 1){
                logFile = files[1];
            }
        }
        
        
        // Stored before sending, so the email is kept even when the request later fails.
        AppConfig.setUserEmail(userEmail);
        
        //prepare the request:
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(UpdateServer.getReportUrl());
        
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // The request carries the parts "email" and "reason", plus a "file" part only when a log
        // file was chosen.
        builder.addPart("email", new StringBody(userEmail, ContentType.TEXT_PLAIN));
        builder.addPart("reason", new StringBody(reportS, ContentType.TEXT_PLAIN));
        
        if(logFile != null){
            builder.addPart("file", new FileBody(logFile));
        }
        HttpEntity reqEntity = builder.build();
        post.setEntity(reqEntity);
        
        
        // Closing the client also releases the response and its content stream.
        try(client){
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if(entity != null){
                InputStream is = entity.getContent();
                
                StringWriter writer = new StringWriter();
                IOUtils.copy(is, writer, "UTF-8");
                String results = writer.toString();
                
                // A "1" anywhere in the response body counts as success.
                if(results.contains("1")){
                    Dialog.information("Report has been sent.");
                    report.setText("");
                    hadToRestart.setSelected(false);
                    getWindow().hide();
                    return;
                }
            }
            
        }catch(IOException | UnsupportedOperationException ex){
            Log.error("Could not send report", ex);
        }
        
        // Reached when the response has no body, when the body contains no "1", or when an
        // exception was caught.
        Dialog.error("Could not send the report.");
    }
    
    @FXML
    private void onCancel(ActionEvent event) {
        getWindow().hide();
    }
    
}
