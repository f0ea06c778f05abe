/*
 * Builds, for discoveries, assists and flow stages, a map from remote content URL to local file
 * URI and a per-item download status, and writes both into LeapCoreCache. Each public process
 * method gives an item a download alias and gathers its sound and HTML content files through the
 * shared helpers processAllSounds or processSoundName, processAssistInfo and collectUrl. Each file
 * is marked downloaded or not by checking whether its local file exists. The file statuses are
 * stored under the alias in fileDownloadStatusMap, and the alias is marked UNDOWNLOADED in
 * contextAliasDownloadStatus when any file is missing. buildUrlMap later reads what processing
 * left on stage instructions to list a page's files.
 */
package is.leap.android.core.util;

import is.leap.android.core.CoreLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Assist;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Flow;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.Page;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.Stage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentDownloader {

    /**
     * Status codes written both per file in fileDownloadStatusMap and per alias in
     * contextAliasDownloadStatus; this class writes no other value.
     */
    private static final int UNDOWNLOADED = 0;
    private static final int DOWNLOADED = 2;

    /**
     * For each discovery with an instruction, sets alias "discovery_<id>" (id 7 gives
     * "discovery_7") and collects its sound, assist content, icon setting and language option
     * files. Null or empty input does nothing. Null entries and entries without an instruction are
     * skipped and get no alias.
     */
    public static void processDiscoveries(List<LeapFlowDiscovery> discoveries,
                                          Map<String, IconSetting> iconSettingsMap) {
        if (discoveries == null || discoveries.isEmpty()) {
            return;
        }

        for (LeapFlowDiscovery leapFlowDiscovery : discoveries) {
            if(leapFlowDiscovery == null || leapFlowDiscovery.instruction == null) {
                continue;
            }

            int id = leapFlowDiscovery.id;
            String downAlias = discoveryAlias(id);
            CoreLogger.logCore("discovery downloadAlias : " + downAlias);
            leapFlowDiscovery.setDownloadAlias(downAlias);
            // allUrls maps a prefixed remote URL to a local file URI, and newDownloadFiles maps a
            // file key (bare URL or sound key name) to DOWNLOADED or UNDOWNLOADED. Both are fresh
            // for each item, so one item's status never includes another item's files.
            Map<String, String> allUrls = new HashMap<>();
            Map<String, Integer> newDownloadFiles = new HashMap<>();

            // Discovery sounds are looked up in discoverySoundsMap under every key it has, not in
            // the soundsMap used by assists and stages.
            processAllSounds(leapFlowDiscovery.instruction, LeapCoreCache.discoverySoundsMap, newDownloadFiles);
            processAssistInfo(leapFlowDiscovery.instruction, allUrls, newDownloadFiles);
            leapFlowDiscovery.instruction.setContentFileUriMap(allUrls);

            // The icon setting is looked up by the discovery id as a string, so id 7 matches key
            // "7". Its HTML URL is first added to the icon setting's own contentFileUriMap, and
            // that whole map is then copied into allUrls.
            if(iconSettingsMap != null && !iconSettingsMap.isEmpty() &&
                    iconSettingsMap.get(String.valueOf(id)) != null) {
                IconSetting iconSetting = iconSettingsMap.get(String.valueOf(id));
                collectUrl(iconSetting.contentFileUriMap, newDownloadFiles,iconSetting.htmlUrl);
                allUrls.putAll(iconSetting.contentFileUriMap);
            }

            if (leapFlowDiscovery.languageOption != null) {
                String htmlUrl = leapFlowDiscovery.languageOption.htmlUrl;
                collectUrl(leapFlowDiscovery.languageOption.contentFileUriMap, newDownloadFiles, htmlUrl);
                allUrls.putAll(leapFlowDiscovery.languageOption.contentFileUriMap);
            }

            // Stored only after all sources are collected. Processing the same alias again
            // replaces the earlier entry.
            LeapCoreCache.fileDownloadStatusMap.put(downAlias, newDownloadFiles);
            leapFlowDiscovery.setContentFileUriMap(allUrls);

            // An item with no files leaves newDownloadFiles empty, so containsValue is false and
            // the alias counts as DOWNLOADED.
            if (newDownloadFiles.containsValue(UNDOWNLOADED)) {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, UNDOWNLOADED);
            } else {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, DOWNLOADED);
            }
        }
    }

    /**
     * Follows the same steps as processDiscoveries with alias "assist_<id>". The differences are
     * that only the sound under assist.soundKey is resolved, from soundsMap, and that no icon or
     * language files are added. Assists without an instruction are skipped and get no alias.
     */
    public static void processAssists(List<Assist> assists) {
        if(assists == null || assists.isEmpty()) {
            return;
        }
        for(Assist assist : assists) {
            if(assist.instruction == null) {
                continue;
            }
            String downAlias = assistAlias(assist.id);
            assist.setDownloadAlias(downAlias);
            Map<String, String> allUrls = new HashMap<>();
            Map<String, Integer> newDownloadFiles = new HashMap<>();
            processSoundName(assist.instruction, LeapCoreCache.soundsMap, newDownloadFiles,
                    assist.soundKey);
            processAssistInfo(assist.instruction, allUrls, newDownloadFiles);
            assist.instruction.setContentFileUriMap(allUrls);
            CoreLogger.logCore("assist downloadAlias : " + downAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downAlias, newDownloadFiles);

            if (newDownloadFiles.containsValue(UNDOWNLOADED)) {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, UNDOWNLOADED);
            } else {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, DOWNLOADED);
            }
        }
    }

    /**
     * Flows get no alias of their own. Their web and native page lists are handed to processPages
     * together with the flow id, which the page and stage aliases need.
     */
    public static void processFlows(List<Flow> flows) {
        if(flows == null || flows.isEmpty()) {
            return;
        }
        for(Flow flow : flows) {
            processPages(flow.flowId, flow.webPages);
            processPages(flow.flowId, flow.pages);
        }
    }

    /**
     * Pages get alias "flow_<flowId>_page_<pageId>" but no status entry. Status entries are
     * written only for their stages.
     */
    private static void processPages(int flowId, List<Page> pages) {
        if(pages == null || pages.isEmpty()) {
            return;
        }
        for(Page page : pages) {
            page.setDownloadAlias(flowAlias(flowId, page.id));
            processStages(flowId, page.id,page.webStages);
            processStages(flowId, page.id,page.nativeStages);
        }
    }

    /**
     * Each stage with an instruction gets alias "flow_<flowId>_page_<pageId>_stage_<stageId>"
     * (flow 3, page 5, stage 9 gives "flow_3_page_5_stage_9"). Its status entry is built as for a
     * discovery, but its sounds are looked up under every key of soundsMap.
     */
    private static void processStages(int flowId,int pageId,List<Stage> stages) {
        if(stages == null || stages.isEmpty()) {
            return;
        }
        for(Stage stage : stages) {
            if(stage.instruction == null) {
                continue;
            }
            String downAlias = stageAlias(flowId, pageId, stage.id);
            stage.setDownloadAlias(downAlias);

            Map<String, String> allUrls = new HashMap<>();
            Map<String, Integer> newDownloadFiles = new HashMap<>();
            processAllSounds(stage.instruction, LeapCoreCache.soundsMap, newDownloadFiles);
            processAssistInfo(stage.instruction, allUrls, newDownloadFiles);
            stage.instruction.setContentFileUriMap(allUrls);
            CoreLogger.logCore("stage downloadAlias : " + downAlias);
            LeapCoreCache.fileDownloadStatusMap.put(downAlias, newDownloadFiles);

            if (newDownloadFiles.containsValue(UNDOWNLOADED)) {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, UNDOWNLOADED);
            } else {
                LeapCoreCache.contextAliasDownloadStatus.put(downAlias, DOWNLOADED);
            }
        }
    }

    /**
     * Adds the assist's HTML URL, then its non-empty content URLs, to both maps. Nothing is
     * collected when there is no assist info, when the HTML URL is null or empty, or when the
     * content is native. In the native case, content URLs are skipped even when they are present.
     */
    private static void processAssistInfo(Instruction instruction,
                                          Map<String, String> allUrls, Map<String, Integer> newDownloadFiles) {

        AssistInfo assistInfo = instruction.assistInfo;
        if(assistInfo == null) {
            return;
        }

        String htmlUrl = assistInfo.htmlUrl;

        if(StringUtils.isNullOrEmpty(htmlUrl)) {
            return;
        }

        if(assistInfo.isNativeContent()) {
            return;
        }

        collectUrl(allUrls, newDownloadFiles, htmlUrl);

        List<String> contentUrls = assistInfo.contentUrls;

        if(contentUrls != null && !contentUrls.isEmpty()) {
            collectUrlList(allUrls, newDownloadFiles, contentUrls);
        }
    }

    /**
     * Resolves one sound by the instruction's soundName under a single key. A sound without
     * postFixUrl is attached to the instruction but adds no file. A sound with postFixUrl goes
     * through downloadSound and adds a status entry.
     */
    private static void processSoundName(Instruction instruction,
                                         Map<String, List<SoundInfo>> soundsMap,
                                         Map<String, Integer> newDownloadFiles,String key ) {
        if(StringUtils.isNullOrEmpty(instruction.soundName)) {
            return;
        }

        String soundName = instruction.soundName;
        SoundInfo soundInfo = findSoundInfo(key, soundName,soundsMap);

        if(soundInfo == null) {
            return;
        }

        final String postFixUrl = soundInfo.postFixUrl;
        if (StringUtils.isNullOrEmpty(postFixUrl)) {
            instruction.putSoundInfo(key,soundInfo);
            return;
        }

        downloadSound(instruction, newDownloadFiles, key, soundInfo, postFixUrl);
    }

    /**
     * Works like processSoundName but tries every key of soundsMap, so one instruction can gain
     * one sound per key. Keys with no matching sound are skipped.
     */
    private static void processAllSounds(Instruction instruction,
                                         Map<String, List<SoundInfo>> soundsMap,
                                         Map<String, Integer> newDownloadFiles) {
        if(StringUtils.isNullOrEmpty(instruction.soundName)) {
            return;
        }
        final String soundName = instruction.soundName;

        for(String key : soundsMap.keySet()) {
            SoundInfo soundInfo = findSoundInfo(key,soundName,soundsMap);

            if(soundInfo == null) {
                continue;
            }

            final String postFixUrl = soundInfo.postFixUrl;
            if (StringUtils.isNullOrEmpty(postFixUrl)) {
                instruction.putSoundInfo(key,soundInfo);
                continue;
            }

            downloadSound(instruction, newDownloadFiles, key, soundInfo, postFixUrl);
        }
    }

    /**
     * The status key is the sound key name built from key and postFixUrl, not the full URL, so the
     * same postfix under two keys yields two entries. The local URI is set on the SoundInfo object
     * taken from the sounds map list, so that list element carries it as well.
     */
    private static void downloadSound(Instruction instruction,
                                      Map<String, Integer> newDownloadFiles,
                                      String key, SoundInfo soundInfo, String postFixUrl) {
        final String soundKeyName = FileUtils.getSoundKeyName(key, postFixUrl);
        final String fileName = FileUtils.getFileName(soundKeyName);
        final String fileUriPath = FileUtils.getFileUriPath(fileName);
        soundInfo.setFileUriPath(fileUriPath);
        instruction.putSoundInfo(key, soundInfo);

        if(FileUtils.checkIfFileExists(fileName)) {
            newDownloadFiles.put(soundKeyName,DOWNLOADED);
        } else {
            newDownloadFiles.put(soundKeyName,UNDOWNLOADED);
        }
    }

    private static void collectUrlList(Map<String, String> allUrls,
                                       Map<String, Integer> newDownloadFiles,
                                       List<String> contentUrls) {
        for(String contentUrl : contentUrls) {
            if(contentUrl == null || contentUrl.isEmpty()) {
                continue;
            }

            collectUrl(allUrls, newDownloadFiles, contentUrl);
        }
    }

    /**
     * A URL collected twice for one item overwrites the same entries, so it counts once. Existence
     * is checked only at collection time; a later download does not change the status stored here.
     */
    private static void collectUrl(Map<String, String> allUrls,
                                   Map<String, Integer> newDownloadFiles, String url) {
        // The URL map key carries contentUrlPrefix, but the status entry uses the bare URL, and
        // existence is checked on the derived file name.
        final String fileName = FileUtils.getFileName(url);
        final String fileUriPath = FileUtils.getFileUriPath(fileName);

        allUrls.put(LeapCoreCache.contentUrlPrefix + url, fileUriPath);

        if(FileUtils.checkIfFileExists(fileName)) {
            newDownloadFiles.put(url, DOWNLOADED);
        } else {
            newDownloadFiles.put(url, UNDOWNLOADED);
        }

    }

    /**
     * Aliases are built from ids alone, so two items of the same kind with the same ids share one
     * entry in the cache maps.
     */
    private static String flowAlias(int flowId, int pageId) {
        return "flow_" + flowId + "_page_" + pageId;
    }

    private static String stageAlias(int flowId, int pageId, int stageId) {
        return "flow_" + flowId + "_page_" + pageId + "_stage_" + stageId;
    }

    private static String discoveryAlias(int discoveryId) {
        return "discovery_" + discoveryId;
    }

    private static String assistAlias(int id) {
        return "assist_" + id;
    }

    /**
     * Returns the first sound in the list under key whose name equals soundName. Returns null when
     * the map or list is null or empty, or when no name matches.
     */
    private static SoundInfo findSoundInfo(String key, String soundName,
                                        Map<String, List<SoundInfo>> soundsMap) {
        if(soundsMap == null || soundsMap.isEmpty()) {
            return null;
        }

        List<SoundInfo> soundInfos = soundsMap.get(key);

        if(soundInfos == null || soundInfos.isEmpty()) {
            return null;
        }

        for (SoundInfo soundInfo:soundInfos) {
            if(soundInfo.name.equals(soundName)) {
                return soundInfo;
            }
        }

        return null;
    }

    /**
     * For language lang, returns a map from remote URL to local URI covering a page's web and
     * native stages, or null for a null page. It reads only each stage instruction's soundInfoMap
     * and contentFileUriMap, so a page whose stages have neither gives an empty map.
     */
    public static Map<String,String> buildUrlMap(Page page,String lang) {
        if(page == null) {
            return null;
        }
        Map<String,String> stageSoundUrls = new HashMap<>();
        collectSoundUris(lang, stageSoundUrls, page.webStages);
        collectSoundUris(lang, stageSoundUrls, page.nativeStages);

        return stageSoundUrls;
    }

    private static void collectSoundUris(String lang, Map<String, String> stageSoundUrls,
                                         List<Stage> stages) {
        if(stages == null || stages.isEmpty()) {
            return;
        }
        for (Stage stage :stages) {
            Instruction instruction = stage.instruction;
            if(instruction == null) {
                continue;
            }

            Map<String, SoundInfo> soundInfoMap = instruction.soundInfoMap;

            if (soundInfoMap == null || soundInfoMap.isEmpty()) {
                continue;
            }

            SoundInfo soundInfo = soundInfoMap.get(lang);

            if (soundInfo == null) {
                continue;
            }

            // A stage whose sound for lang is already on disk, or has no postFixUrl, yields an
            // empty map. It is skipped before its assist content is looked at, so its content URLs
            // are not added either.
            Map<String, String> soundUrls = soundUriMap(lang, soundInfo);

            if (soundUrls.isEmpty()) {
                continue;
            }

            stageSoundUrls.putAll(soundUrls);

            if(instruction.assistInfo == null) {
                continue;
            }

            Map<String,String> assistContents = instruction.contentFileUriMap;

            if(assistContents == null) {
                continue;
            }

            // Content URLs are added whether or not their files already exist, unlike sounds.
            stageSoundUrls.putAll(assistContents);
        }
    }

    /**
     * Here key is the language passed by collectSoundUris. The sound key name and file name are
     * derived from it in the same way downloadSound named the file for that key. The result maps
     * fullUrl to the local URI and holds at most one entry.
     */
    private static Map<String,String> soundUriMap(String key, SoundInfo soundInfo) {
        Map<String, String> soundUrls = new HashMap<>();

        if(soundInfo == null) {
            return soundUrls;
        }

        final String postFixUrl = soundInfo.postFixUrl;

        if (StringUtils.isNullOrEmpty(postFixUrl)) {
            return soundUrls;
        }

        final String soundKey = FileUtils.getSoundKeyName(key, postFixUrl);
        final String fileName = FileUtils.getFileName(soundKey);

        // Only a sound whose file is missing is returned.
        if (!FileUtils.checkIfFileExists(fileName))  {
            String fileUriPath = FileUtils.getFileUriPath(fileName);

            soundUrls.put(soundInfo.fullUrl,fileUriPath);
        }
        return soundUrls;
    }
}
