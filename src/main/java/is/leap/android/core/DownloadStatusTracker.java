/*
 * Records which files each discovery, assist or flow stage needs and whether each file exists on
 * disk, then derives one status per alias. Each update method fills a map from file path to
 * status, using updateFileStatus for content URIs and recordSoundDownload for sounds. It stores
 * that map in LeapCoreCache.fileDownloadStatusMap under the item's uniqueID. The alias is marked
 * not downloaded if any file is missing, otherwise downloaded. collectAssistFileUris works the
 * other way, gathering URL-to-path pairs that still need downloading for one alias.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.FileUtils;
import is.leap.android.core.util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks download status of content files. Status 2: the file exists locally, status 0: it does not.
 */
public class DownloadStatusTracker {

    /**
     * Auto-start discoveries skip sound and assist files and check only icon and language files.
     * If neither applies, the alias is marked downloaded and no file map is stored. Icons are
     * looked up by the numeric id as a string, so id 42 uses key "42".
     */
    public static void updateDiscoveryStatus(List<LeapFlowDiscovery> discoveries, Map<String, IconSetting> iconSettings, Map<String, List<SoundInfo>> soundInfoMap) {
        if(discoveries == null || discoveries.isEmpty()) {
            return;
        }
        for (LeapFlowDiscovery discovery : discoveries) {
            if(discovery == null || discovery.instruction == null) continue;
            String downloadAlias = discovery.uniqueID;
            Logger.debug("discovery downloadAlias : " + downloadAlias);
            Map<String, Integer> stageFileDownloadStatus = new HashMap<>();
            if(!discovery.autoStart) {
                updateSoundsForAlias(discovery.instruction, soundInfoMap, stageFileDownloadStatus);
                updateInstructionAssistStatus(discovery.instruction, stageFileDownloadStatus);
            }
            if(iconSettings != null && !iconSettings.isEmpty()) {
                IconSetting iconSetting = iconSettings.get(String.valueOf(discovery.id));
                if (iconSetting != null) {
                    updateFileStatus(stageFileDownloadStatus, iconSetting.contentFileUriMap);
                }
            }
            // Language files count only for multilingual discoveries that carry a language option.
            if(discovery.isMultiLingual() && discovery.languageOption != null) {
                updateFileStatus(stageFileDownloadStatus, discovery.languageOption.contentFileUriMap);
            }
            if(discovery.autoStart && stageFileDownloadStatus.isEmpty()) {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
                continue;
            }
            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, stageFileDownloadStatus);
            // An empty map contains no missing file, so a discovery with nothing to check ends up
            // marked downloaded.
            if(stageFileDownloadStatus.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            } else {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }
        }
    }

    public static void setAliasDownloadStatus(String alias, int downloadStatus) {
        LeapCoreCache.contextAliasDownloadStatus.put(alias, downloadStatus);
    }


    /**
     * Unlike discoveries, an assist's sound is looked up only under its own localeCode, through
     * updateSoundDownload, and not under every alias.
     */
    public static void updateAssistStatus(List<ContextTracker> glassAssistList, Map<String, List<SoundInfo>> soundInfoMap) {
        if(glassAssistList == null || glassAssistList.isEmpty()) {
            return;
        }
        for (ContextTracker assist : glassAssistList) {
            if(assist.instruction == null) continue;
            String downloadAlias = assist.uniqueID;
            Map<String, Integer> stageFileDownloadStatus = new HashMap<>();
            updateSoundDownload(assist.instruction, soundInfoMap, stageFileDownloadStatus, assist.localeCode);
            updateInstructionAssistStatus(assist.instruction, stageFileDownloadStatus);
            Logger.debug("assist downloadAlias : " + downloadAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, stageFileDownloadStatus);
            if(stageFileDownloadStatus.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            } else {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }
        }
    }

    /**
     * Native pages are handled before web pages. If the same stage uniqueID appears twice, the
     * later stage's map and status replace the earlier ones.
     */
    public static void updateFlowStatuses(List<Flow> flows, Map<String, List<SoundInfo>> soundInfoMap) {
        if(flows == null || flows.isEmpty()) {
            return;
        }
        for (Flow flow : flows) {
            updateStageGroupStatus(flow.nativePages, soundInfoMap);
            updateStageGroupStatus(flow.webPages, soundInfoMap);
        }
    }

    public static void updateStageGroupStatus(List<PageConfig> pages, Map<String, List<SoundInfo>> soundInfoMap) {
        if(pages == null || pages.isEmpty()) {
            return;
        }
        for (PageConfig page : pages) {
            updateStageStatuses(page.stages, soundInfoMap);
        }
    }

    /**
     * Stages without an instruction get no file map and no alias status.
     */
    public static void updateStageStatuses(List<Stage> stages, Map<String, List<SoundInfo>> soundInfoMap) {
        if(stages == null || stages.isEmpty()) {
            return;
        }
        for (Stage stage : stages) {
            if(stage.instruction == null) continue;
            String downloadAlias = stage.uniqueID;
            Map<String, Integer> stageFileDownloadStatus = new HashMap<>();
            updateSoundsForAlias(stage.instruction, soundInfoMap, stageFileDownloadStatus);
            updateInstructionAssistStatus(stage.instruction, stageFileDownloadStatus);
            Logger.debug("stage downloadAlias : " + downloadAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, stageFileDownloadStatus);
            if(stageFileDownloadStatus.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            } else {
                setAliasDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
            }
        }
    }

    public static void updateInstructionAssistStatus(Instruction instruction, Map<String, Integer> stageFileDownloadStatus) {
        AssistInfo assistInfo = instruction.assistInfo;
        if(assistInfo == null) return;
        updateFileStatus(stageFileDownloadStatus, assistInfo.contentFileUriMap);
    }

    /**
     * Keys are the local file paths taken from the values of contentFileUriMap, which must not be
     * null. A path already in the map is overwritten by the fresh existence check.
     */
    public static void updateFileStatus(Map<String, Integer> stageFileDownloadStatus, Map<String, String> contentFileUriMap) {
        Collection<String> downloadFilePaths = contentFileUriMap.values();
        for (String filePath : downloadFilePaths) {
            if(FileUtils.checkIfFileExistForPath(filePath)) {
                stageFileDownloadStatus.put(filePath, Constants.DownloadStatus.STATUS_DOWNLOADED);
            } else {
                stageFileDownloadStatus.put(filePath, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
            }
        }
    }

    /**
     * Tries the sound name under every alias in soundInfoMap, so one instruction can gain sound
     * info for several locales. A sound with no URL is attached without a file entry, so it cannot
     * count as missing.
     */
    public static void updateSoundsForAlias(Instruction instruction, Map<String, List<SoundInfo>> soundInfoMap, Map<String, Integer> fileDownloadStatus) {
        if(soundInfoMap == null || soundInfoMap.isEmpty()) {
            return;
        }
        if(!StringUtils.isNotNullAndNotEmpty(instruction.soundName)) {
            return;
        }
        for (String alias : soundInfoMap.keySet()) {
            SoundInfo soundInfo = findSoundInfo(alias, instruction.soundName, soundInfoMap);
            if(soundInfo == null) continue;
            if(StringUtils.isNullOrEmpty(soundInfo.url)) {
                instruction.addSoundInfo(alias, soundInfo);
                continue;
            }
            recordSoundDownload(instruction, fileDownloadStatus, alias, soundInfo);
        }
    }

    public static void updateSoundDownload(Instruction instruction, Map<String, List<SoundInfo>> soundInfoMap, Map<String, Integer> fileDownloadStatus, String downloadAlias) {
        if(soundInfoMap == null || soundInfoMap.isEmpty()) {
            return;
        }
        if(!StringUtils.isNotNullAndNotEmpty(instruction.soundName)) {
            return;
        }
        SoundInfo soundInfo = findSoundInfo(downloadAlias, instruction.soundName, soundInfoMap);
        if(soundInfo == null) {
            return;
        }
        if(StringUtils.isNullOrEmpty(soundInfo.url)) {
            instruction.addSoundInfo(downloadAlias, soundInfo);
            return;
        }
        recordSoundDownload(instruction, fileDownloadStatus, downloadAlias, soundInfo);
    }


    /**
     * The sound is attached before its file is checked, so the instruction holds the sound info
     * even when the file is missing.
     */
    public static void recordSoundDownload(Instruction instruction,
                                         Map<String, Integer> fileDownloadStatus, String alias, SoundInfo soundInfo) {
        instruction.addSoundInfo(alias, soundInfo);
        if(FileUtils.checkIfFileExistForPath(soundInfo.filePath)) {
            fileDownloadStatus.put(soundInfo.filePath, Constants.DownloadStatus.STATUS_DOWNLOADED);
        } else {
            fileDownloadStatus.put(soundInfo.filePath, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
        }
    }

    /**
     * Returns the first entry whose name exactly equals soundName; later entries with the same
     * name are ignored. Each entry's name must not be null.
     */
    public static SoundInfo findSoundInfo(String alias, String soundName, Map<String, List<SoundInfo>> soundInfoMap) {
        if (soundInfoMap == null || soundInfoMap.isEmpty()) return null;
        List<SoundInfo> soundInfoList = soundInfoMap.get(alias);
        if (soundInfoList == null || soundInfoList.isEmpty()) return null;
        for (SoundInfo info : soundInfoList) {
            if (info.name.equals(soundName)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Returns null for a null page; otherwise returns a map from download URL to local path, which
     * may be empty.
     */
    public static Map<String, String> collectAssistFileUris(PageConfig pageConfig, String downloadAlias) {
        if(pageConfig == null) {
            return null;
        }
        Map<String, String> contentFileUris = new HashMap<>();
        collectStageFileUris(downloadAlias, contentFileUris, pageConfig.stages);
        return contentFileUris;
    }

    public static void collectStageFileUris(String downloadAlias, Map<String, String> contentFileUris, List<Stage> stages) {
        if(stages == null || stages.isEmpty()) return;
        for (Stage stage : stages) {
            Instruction instruction = stage.instruction;
            if(instruction == null || instruction.soundInfoMap == null || instruction.soundInfoMap.isEmpty()) continue;
            SoundInfo soundInfo = instruction.soundInfoMap.get(downloadAlias);
            if(soundInfo == null) continue;
            Map<String, String> downloadFileMap = buildDownloadMap(soundInfo);
            // A stage's assist files are added only when its sound still needs downloading. If the
            // sound file exists or the sound has no URL, the assist files are skipped as well.
            if (downloadFileMap.isEmpty()) {
                continue;
            }
            contentFileUris.putAll(downloadFileMap);
            if(instruction.assistInfo == null || instruction.assistInfo.contentFileUriMap == null) continue;
            contentFileUris.putAll(instruction.assistInfo.contentFileUriMap);
        }
    }

    /**
     * Yields at most one pair, fullUrl to filePath, and only when the sound has a URL and its file
     * is absent. For example, an existing file gives an empty map.
     */
    public static Map<String, String> buildDownloadMap(SoundInfo soundInfo) {
        Map<String, String> downloadFileMap = new HashMap<>();
        if (soundInfo == null) {
            return downloadFileMap;
        }
        if (StringUtils.isNullOrEmpty(soundInfo.url)) {
            return downloadFileMap;
        }
        if(!FileUtils.checkIfFileExistForPath(soundInfo.filePath)) {
            downloadFileMap.put(soundInfo.fullUrl, soundInfo.filePath);
        }
        return downloadFileMap;
    }
}
