/*
 * Manages audio and content files in a private folder under the app's files directory, and removes
 * files there that current data no longer references. Callers turn a server URL into a local file
 * name with getFileName and getFileUriPath, and sound files carry a locale plus "_SOUND_FILE_"
 * prefix built by getSoundKeyName. The two delete entry points run on the disk IO executor. The
 * sound path gathers a locale's SoundInfo lists, finds marker files for that locale whose paths
 * are not in use, and deletes them. The content path deletes every non-sound file whose path is
 * missing from the caller's map.
 */
package is.leap.android.core.util;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {

    // Get the folder of the app in which we will store the audio files.
    // It is private so deletion will be done when the app is uninstalled.
    public static String getLeapFolder() {
        // Obtain the folder on the private storage.
        File parentFolder = LeapCoreInternal.getApp().getFilesDir();
        // getFilesDir can yield null, so callers must handle a null folder path.
        if (parentFolder == null) {
            return null;
        }
        // Append the folder to the working directory
        File folder = new File(parentFolder.getAbsolutePath(), "/leap_file/");

        // Attempt to create (if it does not exist) the sub-folder in the file system
        boolean isFolderCreated = folder.mkdirs();
        // mkdirs returns false when the folder already exists, so isDirectory tells "already
        // there" apart from "could not be created".
        if (!isFolderCreated && !folder.isDirectory()) {
            return null;
        }
        return folder.getAbsolutePath();
    }

    /**
     * Returns absolute paths of this locale's marker files that no existing SoundInfo file points
     * to; any failed precondition yields an empty list, so nothing gets deleted.
     */
    private static List<String> getUnusedSoundFiles(String locale, List<SoundInfo> currentLanguageSoundInfos) {
        List<String> unusedFiles = new ArrayList<>();
        if (currentLanguageSoundInfos == null || currentLanguageSoundInfos.isEmpty()) {
            return unusedFiles;
        }
        String path = FileUtils.getLeapFolder();

        if (path == null) {
            return unusedFiles;
        }
        File directory = new File(path);
        if (!directory.exists()) {
            return unusedFiles;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return unusedFiles;
        }
        Map<String, String> soundFilePaths = getSoundFilePathsByKey(currentLanguageSoundInfos);
        // If none of the current sound files exist on disk yet, nothing is reported unused; this
        // keeps every old file rather than wiping the folder.
        if (soundFilePaths.isEmpty()) {
            return unusedFiles;
        }
        for (File file : files) {
            String fileName = file.getAbsolutePath();
            // Both tests are needed: the marker alone would also match files of other locales,
            // which belong to other entries in the languages loop.
            if (!fileName.contains("_SOUND_FILE_") || !isSoundFileForLocale(locale, fileName)) {
                continue;
            }
            // Matching is on full absolute paths, so a SoundInfo fileUriPath must be stored in the
            // same absolute form as File.getAbsolutePath returns.
            if (!soundFilePaths.containsValue(fileName)) {
                unusedFiles.add(fileName);
            }
        }
        return unusedFiles;
    }

    private static boolean isSoundFileForLocale(String locale, String soundFilePath) {
        String folderPath = getLeapFolder();
        if (folderPath == null || folderPath.isEmpty()) {
            return false;
        }
        // Drops the folder path and its separator to leave the bare file name, e.g.
        // ".../leap_file/en_SOUND_FILE_a$b.mp3" becomes "en_SOUND_FILE_a$b.mp3", which starts with
        // "en_SOUND_FILE_"; the underscore after the locale keeps "en" from matching "en-US"
        // files.
        String fileName = soundFilePath.substring(folderPath.length() + 1);
        return fileName.startsWith(getSoundKeyName(locale, ""));
    }

    /**
     * Maps server URL to local path, keeping only entries with both values set whose file is
     * present on disk; a later duplicate URL overwrites the earlier one.
     */
    private static Map<String, String> getSoundFilePathsByKey(List<SoundInfo> currentLanguageSoundInfos) {
        Map<String, String> soundFileMap = new HashMap<>();
        for (SoundInfo soundInfo : currentLanguageSoundInfos) {
            String onServerUrl = soundInfo.postFixUrl;
            if (StringUtils.isNullOrEmpty(onServerUrl)) {
                continue;
            }
            String filePath = soundInfo.fileUriPath;
            if (StringUtils.isNullOrEmpty(filePath)) {
                continue;
            }
            File file = new File(filePath);
            if (file.exists()) {
                soundFileMap.put(onServerUrl, filePath);
            }
        }
        return soundFileMap;
    }

    private static List<String> getUnusedContentFiles(Map<String, String> soundFilePathMap) {
        List<String> unusedFiles = new ArrayList<>();
        if (soundFilePathMap == null || soundFilePathMap.isEmpty()) {
            return unusedFiles;
        }
        String path = FileUtils.getLeapFolder();

        if (path == null) {
            return unusedFiles;
        }
        File directory = new File(path);
        if (!directory.exists()) {
            return unusedFiles;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return unusedFiles;
        }
        for (File file : files) {
            String fileName = file.getAbsolutePath();
            // Sound files are left to the per-locale sound cleanup and are never counted as
            // content here.
            if (fileName.contains("_SOUND_FILE_")) {
                continue;
            }
            // Every other file in the folder whose path is not a value of the map is treated as
            // unused.
            if (!soundFilePathMap.containsValue(fileName)) {
                unusedFiles.add(fileName);
            }
        }
        return unusedFiles;
    }

    public static String getFileUriPath(String onServerUrl) {
        if (onServerUrl == null) {
            return null;
        }
        String folderPath = FileUtils.getLeapFolder();
        // If the folder is null, the File constructor uses the name alone, giving a path relative
        // to the working directory.
        File file = new File(folderPath, FileUtils.getFileName(onServerUrl));
        return file.getAbsolutePath();
    }

    public static boolean checkIfFileExists(String onServerUrl) {
        if (onServerUrl == null) {
            return false;
        }
        String folderPath = FileUtils.getLeapFolder();
        File file = new File(folderPath, FileUtils.getFileName(onServerUrl));
        return file.exists();
    }

    public static String getFileName(String onServerUrl) {
        // Replaces every "/" with "$" so the URL becomes one flat file name, e.g. "a/b/c.mp3"
        // becomes "a$b$c.mp3".
        return onServerUrl.replaceAll("\\/", "\\$");
    }


    public static String getSoundKeyName(String language, String fileUrl) {
        return language + "_SOUND_FILE_" + fileUrl;
    }

    public static void deleteFiles(List<String> fileNames) {
        for (String fileName : fileNames) {
            File file = new File(fileName);
            if (!file.exists()) {
                continue;
            }
            file.delete();
            CoreLogger.logCore("Deleted file : " + fileName);
        }
    }

    /**
     * Returns at once for no languages; otherwise the whole scan runs later on the disk IO
     * executor.
     */
    public static void deleteUnusedSounds(final List<LeapLanguage> languages,
                                          final Map<String, List<SoundInfo>> sounds, final Map<String, List<SoundInfo>> tts) {
        if (languages == null || languages.isEmpty()) {
            return;
        }
        LeapCoreInternal.getAppExecutors().diskIO().execute(
            new Runnable() {
                @Override
                public void run() {
                    // Any exception ends the scan for the remaining languages without being
                    // logged.
                    try {
                        // Delete sound files
                        for (LeapLanguage language : languages ) {
                            if (language == null) {
                                continue;
                            }
                            String locale = language.locale;
                            if (locale == null) {
                                continue;
                            }
                            if (locale.isEmpty()) {
                                continue;
                            }
                            // Locales with no sound or TTS entries are skipped, so their files on
                            // disk are kept.
                            List<SoundInfo> currentLanguageSoundInfos = getSoundInfosForLocale(locale, sounds, tts);
                            if (currentLanguageSoundInfos.isEmpty()) {
                                continue;
                            }
                            List<String> unusedSoundFiles = getUnusedSoundFiles(locale, currentLanguageSoundInfos);
                            FileUtils.deleteFiles(unusedSoundFiles);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

        );
    }

    /**
     * Concatenates the locale's sound list and then its TTS list into a new list, so callers never
     * get null and never modify the input lists.
     */
    private static List<SoundInfo> getSoundInfosForLocale(String locale, Map<String, List<SoundInfo>> sounds,
                                                          Map<String, List<SoundInfo>> tts) {
        List<SoundInfo> currentLanguageSoundInfos = new ArrayList<>();
        List<SoundInfo> soundInfos;
        if (sounds != null && !sounds.isEmpty()) {
            soundInfos = sounds.get(locale);
            if (soundInfos != null && !soundInfos.isEmpty()) {
                currentLanguageSoundInfos.addAll(soundInfos); // we need non-null values
            }
        }

        if (tts != null && !tts.isEmpty()) {
            soundInfos = tts.get(locale);
            if (soundInfos != null && !soundInfos.isEmpty()) {
                currentLanguageSoundInfos.addAll(soundInfos); // we need non-null values
            }
        }

        return currentLanguageSoundInfos;
    }

    /**
     * A null or empty map makes getUnusedContentFiles return nothing, so no content is deleted in
     * that case.
     */
    public static void deleteUnusedContent(final Map<String, String> soundFileMap) {
        LeapCoreInternal.getAppExecutors().diskIO().execute(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> unusedFiles = getUnusedContentFiles(soundFileMap);
                        deleteFiles(unusedFiles);
                    } catch (Exception e) {
                        CoreLogger.logError("Exception while deleting unused content : " + e.getMessage());
                    }
                }
            }
        );
    }

}
