/*
 * Resolves and creates folders under the app's private files directory, then offers helpers to
 * check, create, read and delete files there. The folder getters chain: leap_file sits under the
 * app files folder, content and self_hosting_content sit under leap_file, common and resources sit
 * under content, and config sits under self_hosting_content. Each getter builds its parent through
 * the getter above it, creates its own folder on demand, and returns the absolute path. It returns
 * null when the folder cannot be made. The root getter also returns null when
 * LeapCoreInternal.getApp() gives no context.
 */
package is.leap.android.core.util;

import android.content.Context;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    public static String getLeapFileFolder() {
        final Context app = LeapCoreInternal.getApp();
        if (app == null) {
            return null;
        }
        File androidFilesFolder = app.getFilesDir();
        if (androidFilesFolder == null) {
            return null;
        }

        File leapFileFolder = new File(androidFilesFolder.getAbsolutePath(), "/leap_file/");
        // mkdirs returns false both on failure and when the folder already exists, so isDirectory
        // tells an existing folder apart from a real failure.
        if (!leapFileFolder.mkdirs() && !leapFileFolder.isDirectory()) {
            return null;
        }
        return leapFileFolder.getAbsolutePath();
    }

    public static String getCommonFolder() {
        File commonFolder = new File(getContentFolder(), "common");
        if (!commonFolder.mkdirs() && !commonFolder.isDirectory()) {
            return null;
        }
        return commonFolder.getAbsolutePath();
    }

    public static String getPathEndingInSlash(String path) {
        // Appends a slash only when one is missing, e.g. "/a/b" becomes "/a/b/" while "/a/b/" is
        // returned unchanged.
        return path != null && path.endsWith("/") ? path : (path + "/");
    }

    public static String getResourcesFolder() {
        File resourcesFolder = new File(getContentFolder(), "resources");
        if (!resourcesFolder.mkdirs() && !resourcesFolder.isDirectory()) {
            return null;
        }
        return resourcesFolder.getAbsolutePath();
    }

    public static String getContentFolder() {
        File contentFolder = new File(getLeapFileFolder(), "content");
        if (!contentFolder.mkdirs() && !contentFolder.isDirectory()) {
            return null;
        }
        return contentFolder.getAbsolutePath();
    }

    public static String getWhatfixResourceFolder() {
        // This folder sits beside content under leap_file, not inside it, and getConfigFolder
        // builds on it.
        File selfHostingFolder = new File(getLeapFileFolder(), "self_hosting_content");
        if (!selfHostingFolder.mkdirs() && !selfHostingFolder.isDirectory()) {
            return null;
        }
        return selfHostingFolder.getAbsolutePath();
    }

    public static String getConfigFolder() {
        File configFolder = new File(getWhatfixResourceFolder(), "config");
        if (!configFolder.mkdirs() && !configFolder.isDirectory()) {
            return null;
        }
        return configFolder.getAbsolutePath();
    }
    public static boolean checkIfFileExistForPath(String filePath) {
        if(filePath == null){
            return false;
        }
        File file = new File(filePath);
        return file.exists();

    }
    public static void createFolderDirForProj(String projFolderPath) {
        if(projFolderPath ==  null){
            return;
        }
        File projDir = new File(projFolderPath);
        // An existing path returns early whether it is a file or a folder, and the mkdirs result
        // below is only logged, never returned to the caller.
        if (projDir.exists()){
            return;
        }

        boolean mkDirResult = projDir.mkdirs();
        Logger.logConfigDebug("FileUtils: Folder mkdir() Status: " + projDir + " : " + mkDirResult);

    }

    public static void deleteConfigFile(String configFileName) {

        String configFolderPath = getConfigFolder();

        // delete config
        File projConfigFile = new File(configFolderPath, configFileName);
        if (projConfigFile.exists()) {
            boolean deleteResult = projConfigFile.delete();
            Logger.logConfigDebug("FileUtils: File delete() Status: " + configFileName + " : " + deleteResult);
        }
    }
    public static File[] getResourcesFolderList(){
        String resourcesFolderPath = getResourcesFolder();
        if(resourcesFolderPath == null){
            return null;
        }
        // The filter keeps only subfolders, and listFiles gives null if the path cannot be listed.
        return new File(resourcesFolderPath).listFiles(File::isDirectory);
    }

    public static String convertFileToStr(String configFolderPath, String filename) {

        File configFile;

        try {

            configFile = new File(configFolderPath, filename);

            if (!configFile.exists()) {
                return null;
            }

            FileReader fr = new FileReader(configFile);
            BufferedReader br = new BufferedReader(fr);

            String line = null;
            StringBuilder sb = new StringBuilder();

            line = br.readLine();
            while (line != null) {
                // Every line, including the last, gets a trailing newline, so a file holding
                // "a\nb" with no final newline yields "a\nb\n".
                sb.append(line).append("\n");
                line = br.readLine();
            }


            // close stream
            br.close();
            fr.close();

            return sb.toString();
        } catch (IOException e) {
            // A missing file and a read failure both give null, so callers cannot tell the two
            // apart.
            return null;
        }
    }

    /**
     * deletes folder/file identified by the file object
     */
    public static void deleteDirectory(File fileOrDirectory) {
        // Children are removed depth-first before the folder itself, because File.delete fails on
        // a non-empty directory.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null && files.length != 0) {
                for (File child : files) {
                    deleteDirectory(child);
                }
            }
        }
        // A failed delete is only logged and does not stop the caller.
        boolean isDeleted = fileOrDirectory.delete();
        Logger.logConfigDebug("FileUtils: deleteDirectory(): delete status is: " + isDeleted + ", for: " + fileOrDirectory);

    }
}
