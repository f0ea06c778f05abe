/*
 * Builds download bookkeeping for discoveries, assists and flow stages. For each item it derives a
 * string alias and fills a fresh status map with every sound file and HTML or content file the
 * item needs, recording whether each file already exists on the device. Each status map is stored
 * in LeapCoreCache.fileDownloadStatusMap under the item's alias. An overall status for the alias
 * goes into LeapCoreCache.contextAliasDownloadStatus, and one missing file is enough to mark it
 * not downloaded. Resolved local file URI paths are written back onto the models, and
 * generateDownloadMapForPage later reads each stage instruction's sound info and content map to
 * list the URLs still to fetch for one locale.
 */
package is.leap.android.core.util;

import is.leap.android.core.Constants;
import is.leap.android.core.LeapCoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LocaleSounds;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.Stage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to generate download status on file that are required to be downloaded.
 * Status values: 0 = downloading, 2 = downloaded.
 */
public class StatusUtils {

    /**
     * Generates download status for each discovery, its icon setting and its language option.
     * @param discoveryList List of discoveries.
     */
    public static void setStatusForDiscovery(List<LeapFlowDiscovery> discoveryList, Map<String, IconSetting> iconSettingMap, LocaleSounds localeSounds) {
        // A null or empty list returns at once and leaves both cache maps untouched.
        if (discoveryList == null || discoveryList.isEmpty()) {
            return;
        }
        for (LeapFlowDiscovery discovery : discoveryList) {
            // Discoveries without an instruction get no alias and no cache entries.
            if (discovery == null || discovery.instruction == null) {
                continue;
            }
            int id = discovery.id;
            // For example, id 7 gives "discovery_7"; the same alias keys both the status map cache
            // and the overall status cache.
            String downloadAlias = createDiscoveryDownloadAlias(id);
            LeapCoreLogger.debugCore("discovery downloadAlias : " + downloadAlias);
            discovery.setDownloadAlias(downloadAlias);

            // Fresh maps for each discovery, so one discovery's files never appear in another's
            // status.
            Map<String, String> auiFileUriMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            // Auto-start discoveries skip the instruction's sound and AUI content, and their
            // instruction gets no AUI file map; only icon and language option files are tracked
            // for them.
            if (!discovery.autoStart){
                updateNonAssistSoundInStatusMap(discovery.instruction, localeSounds, statusMap);

                /*  it gives us the auiFileUriMap and adds downloading info to statusMap
                 *  for the htmlUrl and all the contentUrls of the instruction.
                 */
                updateAUIContentInStatusMap(discovery.instruction, auiFileUriMap, statusMap);
                discovery.instruction.setAUIFileUriMap(auiFileUriMap);
            }

            if (iconSettingMap != null && !iconSettingMap.isEmpty()) {
                // Icon settings are looked up by the discovery id as a string, e.g. "7".
                IconSetting iconSetting = iconSettingMap.get(String.valueOf(id));
                if (iconSetting != null) {
                    putHtmlUrlInStatus(iconSetting.contentFileUriMap, statusMap, iconSetting.htmlUrl);
                    // putHtmlUrlInStatus wrote the icon HTML entry into the icon setting's own
                    // contentFileUriMap, and that whole map is then merged into the discovery's
                    // map.
                    auiFileUriMap.putAll(iconSetting.contentFileUriMap);
                }
            }

            // Language option files are tracked only for multilingual discoveries that have a
            // language option.
            if (discovery.isMultiLingual() && discovery.languageOption != null) {
                String htmlUrl = discovery.languageOption.htmlUrl;
                putHtmlUrlInStatus(discovery.languageOption.contentFileUriMap, statusMap, htmlUrl);
                auiFileUriMap.putAll(discovery.languageOption.contentFileUriMap);
            }

            // An auto-start discovery with no icon or language files has nothing to fetch, so it
            // is marked downloaded without storing a status map or setting its AUI file map.
            if (discovery.autoStart && statusMap.isEmpty()) {
                setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
                continue;
            }

            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, statusMap);
            discovery.setAUIFileUriMap(auiFileUriMap);
            // A single missing file marks the whole alias not downloaded; an empty status map
            // counts as downloaded.
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
                continue;
            }
            setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
        }
    }

    /**
     * Overall status per alias; a later call for the same alias overwrites the earlier value.
     */
    private static void setDownloadStatus(String downloadAlias, int status) {
        LeapCoreCache.contextAliasDownloadStatus.put(downloadAlias, status);
    }


    /**
     * Same per-item steps as discoveries, but sound is looked up only for the assist's own
     * localeCode, AUI content is always included, and no icon or language files are added.
     */
    public static void setStatusForAssist(List<Assist> assistList, LocaleSounds localeSounds) {
        if (assistList == null || assistList.isEmpty()) {
            return;
        }
        for (Assist assist : assistList) {
            if (assist.instruction == null) {
                continue;
            }
            // For example, id 3 gives "assist_3".
            String downloadAlias = createAssistDownloadAlias(assist.id);
            assist.setDownloadAlias(downloadAlias);
            Map<String, String> auiFileUriMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            updateAssistSoundInStatusMap(assist.instruction, localeSounds, statusMap, assist.localeCode);
            /*  it gives us the auiFileUriMap and adds downloading info to statusMap
             */
            updateAUIContentInStatusMap(assist.instruction, auiFileUriMap, statusMap);
            assist.instruction.setAUIFileUriMap(auiFileUriMap);

            LeapCoreLogger.debugCore("assist downloadAlias : " + downloadAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, statusMap);
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
                continue;
            }
            setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
        }
    }


    /**
     * Generates download status for flows, i.e: for all the pages and stages associated with each flow.
     * @param flows List of flows.
     */
    public static void setStatusForFlows(List<Flow> flows, LocaleSounds localeSounds) {
        // A null or empty list does nothing.
        if (flows == null || flows.isEmpty()) {
            return;
        }
        // Native pages are processed before web pages, both under the same flow id.
        for (Flow flow : flows) {
            setStatusForPage(flow.id, flow.nativePageList, localeSounds);
            setStatusForPage(flow.id, flow.webPageList, localeSounds);
        }
    }

    /**
     * Generates download Status for each page which acts as container for its stages (audios and assets)
     * @param flowId Id of the flow to which page belongs to.
     * @param pageList List of pages in the flow.
     */
    private static void setStatusForPage(int flowId, List<Page> pageList, LocaleSounds localeSounds) {
        if (pageList == null || pageList.isEmpty()) {
            return;
        }
        for (Page page : pageList) {
            // For example, flow 5 and page 2 give "flow_5_page_2"; the page only receives the
            // alias, while cache entries are written per stage.
            String downloadAlias = createPageDownloadAlias(flowId, page.id);
            page.setDownloadAlias(downloadAlias);
            setStatusForStage(flowId, page.id, page.stages, localeSounds);
        }
    }

    /**
     * Generates download Status for the sound and content of each stage's instruction.
     * @param flowId Id of the flow to which the page belongs.
     * @param pageId Id of the page to which the stages belong.
     * @param stageList List of stages in the page.
     */
    private static void setStatusForStage(int flowId, int pageId, List<Stage> stageList, LocaleSounds localeSounds) {
        // Pages with no stages add nothing to either cache.
        if (stageList == null || stageList.isEmpty()){
            return;
        }
        for (Stage stage : stageList) {
            if (stage.instruction == null)
                continue;
            // For example, flow 5, page 2, stage 9 give "flow_5_page_2_stage_9", which begins with
            // the page alias.
            String downloadAlias = createStageDownloadAlias(flowId, pageId, stage.id);
            stage.setDownloadAlias(downloadAlias);
            Map<String, String> auiFileUriMap = new HashMap<>();
            Map<String, Integer> statusMap = new HashMap<>();
            // Unlike assists, stages collect the sound for every locale present in localeSounds.
            updateNonAssistSoundInStatusMap(stage.instruction, localeSounds, statusMap);

            /*  it gives us the auiFileUriMap and adds downloading info to statusMap
             *  for the htmlUrl and all the contentUrls of the instruction.
             */
            updateAUIContentInStatusMap(stage.instruction, auiFileUriMap, statusMap);
            stage.instruction.setAUIFileUriMap(auiFileUriMap);
            LeapCoreLogger.debugCore("stage downloadAlias : " + downloadAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, statusMap);

            // As with discoveries, one missing sound or content file marks the stage not
            // downloaded.
            if (statusMap.containsValue(Constants.DownloadStatus.STATUS_NOT_DOWNLOADED)) {
                setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
                continue;
            }
            setDownloadStatus(downloadAlias, Constants.DownloadStatus.STATUS_DOWNLOADED);
        }
    }

    /**
     * Adds the status and file uri of the instruction's html and content files, unless they are not to be downloaded.
     */
    private static void updateAUIContentInStatusMap(Instruction instruction, Map<String, String> auiFileUriMap, Map<String, Integer> statusMap) {
        // Each early return leaves both maps untouched, so an instruction without assist info,
        // HTML URL or downloadable content contributes no files.
        AssistInfo assistInfo = instruction.assistInfo;

        if (assistInfo == null)
            return;

        String htmlUrl = assistInfo.htmlUrl;

        if (StringUtils.isNullOrEmpty(htmlUrl)) {
            return;
        }

        // When content is opted out, even the HTML URL is not recorded.
        if (assistInfo.shouldNotDownloadContent()) {
            return;
        }

        // The HTML file is recorded before the content URLs, all in the same two maps.
        putHtmlUrlInStatus(auiFileUriMap, statusMap, htmlUrl);

        List<String> auiFiles = assistInfo.contentUrls;
        if (auiFiles == null || auiFiles.isEmpty()) {
            return;
        }

        putContentUrlInStatus(auiFileUriMap, statusMap, auiFiles);
    }

    /**
     * Looks up the sound by the instruction's sound name in the list for the assist's locale only.
     */
    private static void updateAssistSoundInStatusMap(Instruction instruction, LocaleSounds localeSounds, Map<String, Integer> statusMap, String assistLangCode) {
        if (localeSounds == null) {
            return;
        }
        Map<String, List<SoundInfo>> localeSoundInfoMap = localeSounds.localeSoundInfoMap;
        if (localeSoundInfoMap == null || localeSoundInfoMap.isEmpty()){
            return;
        }

        String soundName = instruction.soundName;

        if (!StringUtils.isNotNullAndNotEmpty(soundName)) {
            return;
        }

        SoundInfo soundInfo = getSoundInfo(assistLangCode, soundName, localeSoundInfoMap);

        if (soundInfo == null)
            return;

        String postFixUrl = soundInfo.postFixUrl;

        // A sound with no postfix URL has nothing to download, but it is still attached to the
        // instruction for that locale, without a file URI path.
        if (StringUtils.isNullOrEmpty(postFixUrl)) {
            instruction.addSoundInfo(assistLangCode, soundInfo);
            return;
        }
        putSoundInStatusMap(instruction, statusMap, assistLangCode, soundInfo, postFixUrl);
    }

    private static void updateNonAssistSoundInStatusMap(Instruction instruction, LocaleSounds localeSounds, Map<String, Integer> statusMap) {
        if (localeSounds == null) {
            return;
        }
        Map<String, List<SoundInfo>> localeSoundInfoMap = localeSounds.localeSoundInfoMap;
        if (localeSoundInfoMap == null || localeSoundInfoMap.isEmpty()){
            return;
        }

        String soundName = instruction.soundName;
        if (!StringUtils.isNotNullAndNotEmpty(soundName)) {
            return;
        }

        // Each locale in which the sound name is found adds its own status entry.
        Set<String> localeSet = localeSoundInfoMap.keySet();

        for (String locale : localeSet) {
            SoundInfo soundInfo = getSoundInfo(locale, soundName, localeSoundInfoMap);

            if (soundInfo == null)
                continue;

            String postFixUrl = soundInfo.postFixUrl;

            if (StringUtils.isNullOrEmpty(postFixUrl)) {
                instruction.addSoundInfo(locale, soundInfo);
                continue;
            }
            putSoundInStatusMap(instruction, statusMap, locale, soundInfo, postFixUrl);
        }
    }

    /**
     * Derives a sound key from locale and postfix URL, the file name from that key, and the URI
     * path from the file name. The path is set on the sound info before it is attached to the
     * instruction. Status is keyed by sound key, so the same sound in two locales yields two
     * entries.
     */
    private static void putSoundInStatusMap(Instruction instruction, Map<String, Integer> statusMap, String locale, SoundInfo soundInfo, String postFixUrl) {
        String soundKey = FileUtils.getSoundKeyName(locale, postFixUrl);
        String fileName = FileUtils.getFileName(soundKey);
        String fileUriPath = FileUtils.getFileUriPath(fileName);
        soundInfo.setFileUriPath(fileUriPath);
        instruction.addSoundInfo(locale, soundInfo);
        if (FileUtils.checkIfFileExists(fileName)) {
            statusMap.put(soundKey, Constants.DownloadStatus.STATUS_DOWNLOADED);
        }
        else {
            statusMap.put(soundKey, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
        }
    }

    /**
     * Null or empty URLs are skipped; every other content URL is recorded exactly as an HTML URL
     * is.
     */
    private static void putContentUrlInStatus(Map<String, String> auiFileUriMap, Map<String, Integer> statusMap, List<String> auiFiles) {
        for (String contentUrl : auiFiles) {
            if (contentUrl == null || contentUrl.isEmpty()) {
                continue;
            }

            putHtmlUrlInStatus(auiFileUriMap, statusMap, contentUrl);
        }
    }

    /**
     * puts downloading info in statusMap for htmlUrl and in auiFileUriMap downloads path and key.
     * @param auiFileUriMap downloads info map
     * @param statusMap     downloading info map
     * @param htmlUrl       htmlUrl
     */
    private static void putHtmlUrlInStatus(Map<String, String> auiFileUriMap, Map<String, Integer> statusMap, String htmlUrl) {
        // The local file path comes from the file name derived from the URL.
        String htmlFileUriPath = FileUtils.getFileUriPath(FileUtils.getFileName(htmlUrl));
        String key;

        // URLs starting with "https" are used as they are; any other URL is treated as relative
        // and prefixed with contentBaseUrl. The URI map is keyed by this full URL while the status
        // map keeps the raw URL.
        if (htmlUrl.startsWith("https"))
            key = htmlUrl;
        else
            key = LeapCoreCache.contentBaseUrl + htmlUrl;
        auiFileUriMap.put(key, htmlFileUriPath);

        // The existence check reflects storage at the time of this call.
        if (FileUtils.checkIfFileExists(FileUtils.getFileName(htmlUrl))) {
            statusMap.put(htmlUrl, Constants.DownloadStatus.STATUS_DOWNLOADED);
        }
        else {
            statusMap.put(htmlUrl, Constants.DownloadStatus.STATUS_NOT_DOWNLOADED);
        }
    }

    private static String createPageDownloadAlias(int flowId, int pageId) {
        return "flow_" + flowId + "_page_" + pageId;
    }

    private static String createStageDownloadAlias(int flowId, int pageId, int stageId) {
        return "flow_" + flowId + "_page_" + pageId + "_stage_" + stageId;
    }

    private static String createDiscoveryDownloadAlias(int discoveryId) {
        return "discovery_" + discoveryId;
    }

    private static String createAssistDownloadAlias(int assistId) {
        return "assist_" + assistId;
    }

    /**
     * Returns the first SoundInfo in langCode's list whose name equals soundName, so duplicates
     * after it are ignored; returns null for a null or empty map, a missing or empty list, or no
     * match.
     */
    private static SoundInfo getSoundInfo(String langCode, String soundName, Map<String, List<SoundInfo>> soundInfoListMap) {
        if (soundInfoListMap == null || soundInfoListMap.isEmpty())
            return null;
        List<SoundInfo> soundInfoList = soundInfoListMap.get(langCode);

        if (soundInfoList == null || soundInfoList.isEmpty())
            return null;

        for (SoundInfo soundInfo : soundInfoList) {
            if (soundInfo.name.equals(soundName)) {
                return soundInfo;
            }
        }
        return null;
    }

    /**
     * This will find out which sound and assets to download for the given language and the stages of the page.
     * Sounds already present in the device storage are left out.
     * */
    public static Map<String, String> generateDownloadMapForPage(Page page, String locale) {
        // A null page yields null rather than an empty map, so callers must handle both.
        if (page == null)
            return null;

        Map<String, String> downloadMap;

        downloadMap = new HashMap<>();
        generateForStage(locale, downloadMap, page.stages);

        return downloadMap;
    }


    /**
     * This will find out which sound and assets to download for the given language and a range of stages.
     * A stage whose sound is already present in the device storage adds nothing.
     * */
    private static void generateForStage(String locale, Map<String, String> downloadMap, List<Stage> stageList) {
        // Stages without an instruction, sound info map or sound for this locale are skipped.
        if (stageList == null || stageList.isEmpty())
            return;

        for (Stage stage : stageList) {
            Instruction instruction = stage.instruction;

            if (instruction == null)
                continue;
            Map<String, SoundInfo> soundInfoMap = instruction.soundInfoMap;

            if (soundInfoMap == null || soundInfoMap.isEmpty()) {
                continue;
            }

            SoundInfo soundInfo = soundInfoMap.get(locale);

            if (soundInfo == null)
                continue;

            // Uses the same key and file name derivation as putSoundInStatusMap, so both check the
            // same local file.
            Map<String, String> soundMap = getSoundMap(locale, soundInfo);

            // When the stage's sound is already stored or has no postfix URL, the stage's content
            // files are skipped too; content is added only alongside a sound that needs
            // downloading.
            if(soundMap.isEmpty()) {
                continue;
            }
            downloadMap.putAll(soundMap);

            AssistInfo assistInfo = instruction.assistInfo;
            if (assistInfo == null) {
                continue;
            }

            // The content map is read from the instruction itself once assist info is present.
            Map<String, String> contentFileUriMap = instruction.contentFileUriMap;
            if (contentFileUriMap == null) {
                continue;
            }
            downloadMap.putAll(contentFileUriMap);
        }
    }

    /**
     * Returns at most one entry, mapping the sound's fullUrl to its local URI path, and only when
     * that file is absent.
     */
    private static Map<String, String> getSoundMap(String locale, SoundInfo soundInfo) {
        Map<String, String> downloadMap = new HashMap<>();
        String fileName;

        if (soundInfo == null)
            return downloadMap;

        String postFixUrl = soundInfo.postFixUrl;

        if (StringUtils.isNullOrEmpty(postFixUrl)) {
            return downloadMap;
        }

        String soundKey = FileUtils.getSoundKeyName(locale, postFixUrl);
        fileName = FileUtils.getFileName(soundKey);

        if (!FileUtils.checkIfFileExists(fileName)) {
            String url = soundInfo.fullUrl;
            downloadMap.put(url, FileUtils.getFileUriPath(fileName));
        }
        return downloadMap;
    }

}
