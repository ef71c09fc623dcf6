/*
 * Waits five seconds, then moves every file from the update subdirectory of the working directory
 * into the working directory itself, replaces update.info with update.tmp, and launches
 * SLRToolX.jar. main runs these steps in that order. copyDir recurses through subdirectories and
 * deletes each emptied source directory. executeJar tries a java -jar process first and falls back
 * to the desktop's default opener.
 */
package updatehelper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateHelper {
    public static void main(String[] args) {
        try {
            // An interrupt here is only logged, and the update goes ahead.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Logger.getLogger(UpdateHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

        String cwd = System.getProperty("user.dir");
        // Adds a trailing separator so that appended names form paths, for example /opt/app
        // becomes /opt/app/ and then /opt/app/update/.
        cwd += cwd.endsWith("/") || cwd.endsWith("\\") ? "" : "/";

        File updateDir = new File(cwd + "update/");
        File destinationDir = new File(cwd);

        copyDir(updateDir, destinationDir);

        File current = new File(cwd + "update.info");
        File server  = new File(cwd + "update.tmp");
        // The rename runs only when update.info is absent or was deleted, so an undeletable
        // update.info leaves update.tmp where it is.
        if (!current.exists() || current.delete()) {
            server.renameTo(current.getAbsoluteFile());
        }


        File tool = new File("SLRToolX.jar");
        executeJar(tool);
    }

    private static void copyDir(File from, File to) {
        System.out.println("Copy directory '" + from.getAbsolutePath() + "' to '" + to.getAbsolutePath() + "'");
        if (!to.exists())
            to.mkdirs();
        for (File childFile : from.listFiles()) {
            File toChildFile = new File (to, childFile.getName());
            if (childFile.isDirectory())
                copyDir (childFile, toChildFile);
            else {
                if (childFile.getAbsolutePath().contains("update" + File.separator + "UpdateHelper.jar")) {
                    childFile.delete();
                }
                else {
                    // No copy of dot files
                    if (!childFile.getName().startsWith(".")) {
                        if (toChildFile.exists()) {
                            // A target that can't be deleted is skipped, so its source stays
                            // behind and the directory delete below fails on the non-empty
                            // directory.
                            if (!toChildFile.delete()) {
                                continue;
                            }
                        }
                        System.out.println("Copy file '" + childFile.getAbsolutePath() + "' to '" + toChildFile.getAbsolutePath() + "'");
                        // Actually move the new files
                        childFile.renameTo (toChildFile);
                    }
                }
            }
        }
        from.delete(); // When all done
    }

    public static boolean executeJar(File f) {
        if (!f.exists()) {
            return false;
        }
        try {
           Process proc = Runtime.getRuntime().exec(new String[] {"java", "-jar", f.getAbsolutePath()} );
           // The short wait lets a process that dies at once exit, so isAlive counts only a launch
           // that stays up.
           Thread.sleep(100);
           if (proc != null && proc.isAlive()) {
               return true;
           }

        } catch (IOException ex) {
            System.out.println("Could not start jar '" + f.getName() + "' using exec command");
        } catch (InterruptedException ex) {

        }

        try {
            Desktop.getDesktop().open(f);
            return true;
        } catch (IOException ex) {
            System.out.println("Could not open jar '" + f.getName() + "' using desktop.open command");
            System.out.println("Please start the program manually!");
        }
        return false;
    }
}
