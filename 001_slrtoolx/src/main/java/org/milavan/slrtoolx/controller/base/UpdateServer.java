package org.milavan.slrtoolx.controller.base;

import de.bpetry.util.Dialog;
import de.bpetry.util.Log;
import de.bpetry.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;

/**
 * Class to get update information from web-server
 *
 */
public class UpdateServer {

    public final static String SERVER = System.getProperty("slrtoolx.update.server", "http://app.updates.example/slrtoolx/");
            
    public final static String UPDATE_HELPER = "UpdateHelper.jar";
    private static List<String> filesToUpdate = new LinkedList<>();
    private static volatile boolean runnning = false;
    private static boolean updateInformationDownloaded = false;

    //---url helper methods---
    public static String getReportUrl() {
        return SERVER + "report.php";
    }

    public static String getUpdateUrl() {
        return SERVER + "update.php";
    }

    //---status information---
    public static boolean isUpdateAvailable() {
        return !filesToUpdate.isEmpty();
    }

    public static boolean isUpdateInformationAvailable() {
        return updateInformationDownloaded;
    }

    //---initializing---
    /**
     * Use to initialize the downloading an update.info file from the server.
     * This information can be requested by isUpdateAvailable() afterwards.
     */
    public static void init() {
        try {
            //read current and server list
            File current = new File("update.info");
            File server = new File("update.tmp");
            FileUtils.copyURLToFile(new URL(getUpdateUrl()), server.getAbsoluteFile());
            //create new list
            if (server.exists()) {
                filesToUpdate = getUpdateFiles(current, server);
            }
            //finished
            String logString = filesToUpdate.isEmpty() ? "Version is up to date" : "Update available";
            Log.info("UpdateServer initialized: " + logString);
            updateInformationDownloaded = true;
        } catch (IOException ex) {
            Log.error("Could not download update information!", ex);
            updateInformationDownloaded = false;
        }
    }

    //---downloading---
    /**
     * Starts pending the update.
     *
     * @param progress receives the progress of the download
     */
    public static void startDownload(UpdateProgress progress) {
        new Thread(() -> {
            runnning = true;
            Log.info("Prepare Update");
            //delete old update folder
            File downloadDir = new File("update/");
            if (downloadDir.exists()) {
                try {
                    FileUtils.deleteDirectory(downloadDir.getAbsoluteFile());
                } catch (IOException ex) {
                    Log.error("Could not delete the update directory.", ex);
                    Dialog.error("Could not start the download as the 'update' folder could not been deleted!");
                    progress.update(0, filesToUpdate.size(), true, false);
                    return;
                }
            }
            Util.makeDir(downloadDir.getAbsolutePath());
            //download each file
            int count = 0;
            File updatedUpdateHelper = null;
            progress.update(count, filesToUpdate.size(), false, false);
            for (String filename : filesToUpdate) {
                if (!runnning) {
                    return;
                }
                String url = getUpdateFileUrl(filename);
                File destination = new File(filename);
                //download
                try {
                    if (!isInsideDirectory(new File("."), destination)) {
                        throw new IOException("File is outside of the application directory: " + filename);
                    }
                    Log.info("Download " + url);
                    FileUtils.copyURLToFile(new URL(url), destination);
                    if (filename.equals("update/" + UPDATE_HELPER)) {
                        updatedUpdateHelper = destination;
                    }
                } catch (IOException ex) {
                    Log.error("Could not download file: " + filename, ex);
                    Dialog.error("Download of the update failed.");
                    progress.update(count, filesToUpdate.size(), true, false);
                    return;
                }
                count++;
                progress.update(count, filesToUpdate.size(), false, false);
            }
            //update UpdateHelper
            File tool = new File(UPDATE_HELPER);
            if (updatedUpdateHelper != null) { 
                File tmpTool = new File(UPDATE_HELPER + ".tmp");
                // rename old version, then rename upd to UpdHelp.jar
                // An absent old version is not renamed; a present one that cannot be is an error.
                if ((tool.exists() && !tool.renameTo(tmpTool)) || !updatedUpdateHelper.renameTo(tool)) {
                    tmpTool.renameTo(tool); //recover old version
                    Log.error("Could not update " + UPDATE_HELPER + "!", null);
                } else {
                    tmpTool.delete(); //delete old version
                    Log.info(UPDATE_HELPER + " successfully updated.");
                }
            }
            //call UpdateHelper & restart
            Log.info("Downloads successful - restart application");
            progress.update(count, filesToUpdate.size(), false, true);
            if (tool.exists()) {
                if (Util.executeJar(tool)) {
                    System.exit(0); // shutdown
                } else {
                    Dialog.error("Could not start UpdateHelper.jar. Please do this manually to finish the update progress.");
                }
            } else {
                Dialog.error(UPDATE_HELPER + " is missing. Cannot finish update.");
                Log.error(UPDATE_HELPER + " is missing", null);
            }
        }).start();
    }

    /**
     * Cancel the update.
     */
    public static void cancel() {
        runnning = false;
        Log.info("Update cancelled by user");
    }

    //---helper functions---
    /**
     * Tests whether a file lies within the given directory.
     *
     * @param directory base directory
     * @param file file to test
     * @return if file is located below directory
     * @throws IOException if a path cannot be resolved
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())
                && !file.getCanonicalFile().equals(directory.getCanonicalFile());
    }

    /**
     * Returns a hash map representation of the file.
     *
     * @param f file
     * @return represented file
     */
    private static Map<String, String> readFileToMap(File f) {
        try (Scanner sc = new Scanner(f)) {
            String key = null;
            Map<String, String> result = new HashMap<>();
            while (sc.hasNextLine()) {
                if (key == null) {
                    key = sc.nextLine();
                } else {
                    result.put(key, sc.nextLine());
                    key = null;
                }
            }
            return result;
        } catch (FileNotFoundException ex) {
            Log.error("Could not read file " + f.getAbsolutePath(), ex);
            return null;
        }
    }

    /**
     * Returns a list of strings that describes all files that have to be
     * downloaded.
     *
     * @param current as currently installed information-file
     * @param server as information-file of the server
     * @return list with files to download
     */
    private static List<String> getUpdateFiles(File current, File server) {
        //start
        Map<String, String> currentMap = current.exists() ? readFileToMap(current) : null;
        Map<String, String> serverMap = readFileToMap(server);
        List<String> result = new ArrayList<>();
        if (serverMap == null) {
            return result;
        }
        //compare
        for (String file : serverMap.keySet()) {
            boolean hasToDownload;
            hasToDownload = currentMap == null
                    || !currentMap.containsKey(file)
                    || !currentMap.get(file).equals(serverMap.get(file));
            if (hasToDownload) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Returns the url of an update file.
     *
     * @param file name to the relative path in the project
     * @return the url for the server
     */
    private static String getUpdateFileUrl(String file) {
        return SERVER + file;
    }
    
    //---interfaces---
    /**
     * Class to update the UI on the current update progress
     */
    public interface UpdateProgress {

        public void update(int current, int overall, boolean failed, boolean complete);
    }
}
