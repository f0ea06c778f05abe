/*
 * Computes download readiness for the media files of discoveries, assists and flow stages, and
 * builds maps of the files still to fetch. For each entity, the code walks its instruction's
 * sounds and content file paths and checks each path on disk. It records 0 or 2 per path in a map
 * that goes into LeapCoreCache.fileDownloadStatusMap under the entity's uniqueID, and stores one
 * aggregate status for that ID in contextAliasDownloadStatus. Sound lookups also attach the
 * matching SoundInfo to the instruction per language through addSoundInfo.
 * generateDownloadMapForPage reads each stage instruction's soundInfoMap for the current language
 * to map full URL to local path.
 */
package is.leap.android.core.util;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.Flow;
import is.leap.android.core.Page;
import is.leap.android.core.Assist;
import is.leap.android.core.Stage;
import is.leap.android.core.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusUtils {
	/**
	 * A null or empty list does nothing; otherwise each discovery is handled independently by
	 * setStatusForDiscovery.
	 */
	public static void setStatusForDiscoveryList(final List<LeapFlowDiscovery> leapFlowDiscoveries,
													   final Map<String, IconSetting> iconSettingMap, final Map<String,
			List<SoundInfo>> localeSounds) {
		if (leapFlowDiscoveries == null || leapFlowDiscoveries.isEmpty()) {
			return;
		}
		for (LeapFlowDiscovery leapFlowDiscovery : leapFlowDiscoveries) {
			setStatusForDiscovery(iconSettingMap,localeSounds,leapFlowDiscovery);
		}
	}
	public static void setStatusForDiscovery(final Map<String, IconSetting> iconSettingMap,
											 final Map<String, List<SoundInfo>> localeSounds,
											 final LeapFlowDiscovery leapFlowDiscovery) {
		if (leapFlowDiscovery == null) {
			return;
		}
		if(leapFlowDiscovery.instruction==null){
			return;
		}
		final String downloadAlias = leapFlowDiscovery.uniqueID ;
		Logger.log("discovery downloadAlias : " + downloadAlias);
		Map<String, Integer> downloadFiles = new HashMap<String,Integer>();
		// Auto-start discoveries skip instruction sounds and assist content, so only icon and
		// language-option files can count toward their status.
		if(!leapFlowDiscovery.autoStart) {
			setStatusForInstructionSounds(leapFlowDiscovery.instruction, localeSounds, downloadFiles);
			setStatusForAssistInfo(leapFlowDiscovery.instruction, downloadFiles);
		}
		if(iconSettingMap!=null && !iconSettingMap.isEmpty()) {
			IconSetting iconSetting = null;
			// Icon settings are keyed by the discovery's numeric id as a string, so id 42 looks up
			// "42", while the status alias is uniqueID.
			if ((iconSetting = iconSettingMap.get(String.valueOf(leapFlowDiscovery.id))) != null) {
				setStatusForFileUris(downloadFiles, iconSetting.contentFileUriMap);
			}
		}
		LanguageOption languageOption;
		if(leapFlowDiscovery.isMultiLingual() && (languageOption = leapFlowDiscovery.languageOption) != null) {
			setStatusForFileUris(downloadFiles, languageOption.contentFileUriMap);
		}
		// An auto-start discovery with no icon or language files is marked 2 immediately, and no
		// file map is stored for it.
		if(leapFlowDiscovery.autoStart && downloadFiles.isEmpty()){
			setAliasDownloadStatus(downloadAlias, 2);
			return;
		}
		LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, downloadFiles);
		// One missing file makes the whole alias 0; an empty file map, such as a non-auto-start
		// discovery with no media, yields 2.
		if (downloadFiles.containsValue(0)) {
			StatusUtils.setAliasDownloadStatus(downloadAlias,0);
		}else {
			StatusUtils.setAliasDownloadStatus(downloadAlias, 2);
		}
	}

	// Status 0: file still missing, 2: file present on disk
	public static void setAliasDownloadStatus(String downloadAlias,int downloadStatus) {
		LeapCoreCache.contextAliasDownloadStatus.put(downloadAlias,downloadStatus);
	}

	public static void setStatusForAssistList(final List<Assist> leapAssist,	final Map<String, List<SoundInfo>> localeSounds) {
		if (leapAssist == null || leapAssist.isEmpty()) {
			return;
		}
		for (Assist assist : leapAssist) {
			setStatusForAssist(assist,localeSounds);
		}
	}

	/**
	 * The assist must be non-null since its fields are read directly; unlike stages, only the
	 * assist's own languageCode is looked up, not every locale.
	 */
	public static void setStatusForAssist(final Assist assist,	final Map<String, List<SoundInfo>> localeSounds) {
		if (assist.instruction == null) {
			return;
		}
		final String downloadAlias = assist.uniqueID;
		Map<String, Integer> downloadFiles = new HashMap<String,Integer>();
		setStatusForInstructionSound(assist.instruction, localeSounds, downloadFiles,assist.languageCode);
		setStatusForAssistInfo(assist.instruction,downloadFiles);
		Logger.log("assist downloadAlias : " + downloadAlias);
		LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, downloadFiles);
		if(downloadFiles.containsValue(0)){
			StatusUtils.setAliasDownloadStatus(downloadAlias, 0);
		}else {
			StatusUtils.setAliasDownloadStatus(downloadAlias, 2);
		}
	}

	public static void setStatusForFlows(final List<Flow> leapFlows, final Map<String,
			List<SoundInfo>> localeSounds) {
		if (leapFlows == null || leapFlows.isEmpty()) {
			return;
		}
		// Both the primary and secondary page lists feed the same status maps, keyed by each
		// stage's uniqueID.
		for (Flow flow : leapFlows) {
			setStatusForPageList(flow.pageList,localeSounds);
			setStatusForPageList(flow.secondaryPageList,localeSounds);

		}
	}

	public static void setStatusForPageList(final List<Page> pageList, final Map<String,
			List<SoundInfo>> localeSounds) {
		if (pageList == null || pageList.isEmpty()) {
			return;
		}
		for (Page page : pageList) {
			setStatusForStageList(page.stages, localeSounds);
		}
	}

	public static void setStatusForStageList(final List<Stage> leapStages,
											 final Map<String, List<SoundInfo>> localeSounds) {
		if (leapStages == null || leapStages.isEmpty()) {
			return;
		}
		for (Stage stage : leapStages) {
			setStatusForStage(stage,localeSounds);
		}
	}
	/**
	 * The stage must be non-null; a stage without an instruction leaves any earlier cache entries
	 * for its alias untouched.
	 */
	public static void setStatusForStage(final Stage stage, final Map<String, List<SoundInfo>> localeSounds) {
		if (stage.instruction == null) {
			return;
		}
		final String downloadAlias = stage.uniqueID ;
		Map<String, Integer> downloadFiles = new HashMap<String,Integer>();
		setStatusForInstructionSounds(stage.instruction, localeSounds, downloadFiles);
		setStatusForAssistInfo(stage.instruction,downloadFiles);
		Logger.log("stage downloadAlias : " + downloadAlias);
		LeapCoreCache.fileDownloadStatusMap.put(downloadAlias, downloadFiles);
		if (downloadFiles.containsValue(0)) {
			StatusUtils.setAliasDownloadStatus(downloadAlias,0);
		}else {
			StatusUtils.setAliasDownloadStatus(downloadAlias, 2);
		}
	}

	public static void setStatusForAssistInfo(final Instruction instruction, final Map
			<String,Integer> downloadFiles) {
		// The instruction must be non-null because assistInfo is read without a check.
		AssistInfo assistInfo = instruction.assistInfo;
		if (assistInfo == null) {
			return;
		}
		setStatusForFileUris(downloadFiles, assistInfo.contentFileUriMap);
	}
	public static void setStatusForFileUris(final Map<String,Integer> downloadFiles,final Map<String, String> contentFileUriMap) {
		// Only the map's values are treated as local file paths; keys are ignored, and
		// contentFileUriMap must be non-null.
		Collection<String> fileUris = contentFileUriMap.values();
		for (String filePath : fileUris) {
			if (FileUtils.checkIfFileExistForPath(filePath)) {
				downloadFiles.put(filePath,2);
			} else {
				downloadFiles.put(filePath,0);
			}
		}
	}
	public static void setStatusForInstructionSound(final Instruction instruction, final Map
			<String, List<SoundInfo>> localeSounds, final Map<String,Integer> downloadFiles,String
			assistLangCode) {
		// Returns before any lookup when there are no locale sounds or the instruction names no
		// sound, leaving downloadFiles unchanged.
		if(localeSounds==null || localeSounds.isEmpty()){
			return;
		}
		final String soundName = instruction.soundName;
		if(!StringUtils.isNotNullAndNotEmpty(soundName)){
			return;
		}
		SoundInfo soundInfo;
		if ((soundInfo = findSoundInfo(assistLangCode, soundName, localeSounds)) == null)
			return;
		// A sound with no url is still attached to the instruction but is not tracked as a
		// download, so it never makes the alias 0.
		if (StringUtils.isNullOrEmpty(soundInfo.url)) {
			instruction.addSoundInfo(assistLangCode, soundInfo);
			return;
		}
		setStatusForSound(instruction,downloadFiles,assistLangCode,soundInfo);
	}

	public static void setStatusForInstructionSounds(final Instruction instruction, final Map
			<String, List<SoundInfo>> localeSounds,final Map<String,Integer> downloadFiles) {
		if(localeSounds==null || localeSounds.isEmpty()){
			return;
		}
		final String soundName = instruction.soundName;
		if(!StringUtils.isNotNullAndNotEmpty(soundName)){
			return;
		}
		Set<String> langCodes = localeSounds.keySet();
		SoundInfo soundInfo ;
		// Every language key is tried, so one stage can add a file entry per locale, and any
		// locale's missing file marks the stage 0.
		for (String lang : langCodes) {
			if ((soundInfo = findSoundInfo(lang, soundName, localeSounds)) == null) continue;
			if (StringUtils.isNullOrEmpty(soundInfo.url)) {
				instruction.addSoundInfo(lang, soundInfo);
				continue;
			}
			setStatusForSound(instruction,downloadFiles,lang,soundInfo);
		}
	}

	public static void setStatusForSound(final Instruction instruction,
												   final Map<String,Integer> downloadFiles,final String lang,final SoundInfo soundInfo) {
		// The sound is attached before the disk check, so the instruction knows it whether or not
		// the file is present yet.
		instruction.addSoundInfo(lang, soundInfo);
		if (FileUtils.checkIfFileExistForPath(soundInfo.filePath)) {
			downloadFiles.put(soundInfo.filePath, 2);
		}else{
			downloadFiles.put(soundInfo.filePath, 0);
		}
	}

	/**
	 * Returns the first entry whose name equals soundName, or null when the language is absent,
	 * its list is empty, or nothing matches; each entry's name must be non-null.
	 */
	public static SoundInfo findSoundInfo(String langCode, String soundName, Map<String,
			List<SoundInfo>> localeSounds) {
		if (localeSounds != null && !localeSounds.isEmpty()) {
			List<SoundInfo> soundInfoList = localeSounds.get(langCode);
			if (soundInfoList != null && !soundInfoList.isEmpty()) {
				for (SoundInfo soundInfo : soundInfoList) {
					if (soundInfo.name.equals(soundName))
						return soundInfo;
				}
			} else return null;
		} else return null;
		return null;
	}
	/**
	 * Returns null for a null page, otherwise a map, possibly empty, that collectStageDownloads
	 * fills for the page's stages.
	 */
	public static Map<String, String> generateDownloadMapForPage(final Page page, String currentLanguageCode) {
		if(page==null){
			return null;
		}
		Map<String,String> downloadMap = new HashMap<String,String>();
		collectStageDownloads(currentLanguageCode, downloadMap, page.stages);
		return downloadMap;
	}

	public static void collectStageDownloads(String currentLanguageCode, Map<String, String> downloadMap, final List<Stage> stages) {
		if(stages==null || stages.isEmpty()){
			return;
		}
		Map<String,SoundInfo> langSoundMap;
		for(Stage stage:stages){
			Instruction instruction = stage.instruction;
			if(instruction==null){
				continue;
			}
			langSoundMap = instruction.soundInfoMap;
			if(langSoundMap==null || langSoundMap.isEmpty()){
				continue;
			}
			// Only the sound registered for the current language is considered; stages without one
			// contribute nothing, including their assist content.
			SoundInfo soundInfo = langSoundMap.get(currentLanguageCode);
			if (soundInfo == null){
				continue;
			}
			Map<String, String> downloadSounds = generateDownloadMapForSound(soundInfo);
			// Assist content is added only for stages whose current-language sound still needs
			// downloading, because this continue comes before the assist step.
			if(downloadSounds.isEmpty()){
				continue;
			}
			downloadMap.putAll(downloadSounds);
			AssistInfo assistInfo = instruction.assistInfo;
			if(assistInfo==null){
				continue;
			}
			Map<String,String> contentFileUriMap = assistInfo.contentFileUriMap;
			if(contentFileUriMap==null){
				continue;
			}
			// Assist content entries are copied as they stand, with no disk check, so later
			// duplicate keys overwrite earlier ones.
			downloadMap.putAll(contentFileUriMap);
		}
	}

	/**
	 * Never returns null; it yields one fullUrl-to-filePath entry only when the sound has a url
	 * and its file is missing, and is empty otherwise.
	 */
	public static Map<String,String> generateDownloadMapForSound(SoundInfo soundInfo) {
		Map<String,String> downloadFiles = new HashMap<String,String>();
		if(soundInfo == null){
			return downloadFiles;
		}
		if(StringUtils.isNullOrEmpty(soundInfo.url)){
			return downloadFiles;
		}
		if(!FileUtils.checkIfFileExistForPath(soundInfo.filePath)){
			downloadFiles.put(soundInfo.fullUrl, soundInfo.filePath);
		}
		return downloadFiles;
	}

}
