/*
 * Collects the results of several config downloads. Once all expected responses are counted, it
 * merges them with any initial configs and stores the result in LeapCoreCache. Every callback runs
 * under one lock, so the counter, the result list and the status map change together. Feature and
 * meta config are taken from the first successful download only, and saveConfigs then notifies the
 * refresh listener.
 */
package is.leap.android.core;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.repository.ConfigRepository;
import is.leap.android.core.networking.http.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {

  public final ConfigRepository.RefreshListener refreshListener;
  public final Object lock = new Object();
  public final List<ProjectConfig> initialConfigs;
  public final List<ProjectConfig> downloadedConfigs = new ArrayList<>();
  public final Map<String, Boolean> fetchStatus = new HashMap<>();
  public MetaConfig firstMetaConfig;
  public FeatureConfig firstFeatureConfig;
  /**
   * Number of downloads still awaited; each failure and each parsed success lowers it by one.
   */
  public int pendingCount;

  public ConfigLoader(ConfigRepository.RefreshListener refreshListener, int count, List<ProjectConfig> initialConfigs) {
    this.refreshListener = refreshListener;
    this.pendingCount = count;
    this.initialConfigs = initialConfigs;
  }

  /**
   * Takes the text between the last '/' and the last '.', so configs/abc.json gives abc. The path
   * needs a '.' after its last '/', else substring throws.
   */
  public static String extractFileName(String remoteConfigFileName) {
    return remoteConfigFileName.substring(remoteConfigFileName.lastIndexOf('/') + 1,
        remoteConfigFileName.lastIndexOf('.'));
  }

  public void onConfigDownloaded(Http.Response response, String filePath) {
    LeapConfig leapConfig;

    synchronized (lock) {
      JSONObject jsonResponse;
      leapConfig = null;
      try {
        jsonResponse = response.asJSONObject();
        leapConfig = LeapConfig.fromJson(jsonResponse);
      } catch (JSONException e) {
        Logger.logError(e.getMessage());
      }

      // A response that can't be parsed returns before pendingCount is lowered.
      if (leapConfig == null) {
        Logger.logError("configWrapper null, returning");
        return;
      }

      leapConfig.projectKey = extractFileName(filePath);
      ProjectConfig projectConfig = leapConfig.buildProjectConfig();
      downloadedConfigs.add(projectConfig);

      fetchStatus.put(filePath, true);

      if (firstFeatureConfig == null) {
        firstFeatureConfig = leapConfig.feature;
      }

      if (firstMetaConfig == null) {
        firstMetaConfig = leapConfig.metaConfig;
      }

      pendingCount--;
      if (pendingCount == 0) {

        // Merging happens only on this path, and if any download was marked failed, nothing is
        // saved.
        if (fetchStatus.containsValue(false)) {
          Logger.logError("Some configs not downloaded, returning");
          return;
        }

        if (initialConfigs != null && !initialConfigs.isEmpty()) {
          downloadedConfigs.addAll(initialConfigs);
        }

        // Downloaded configs come first in the merged list, then the initial ones.
        ProjectConfig resultConfig = ProjectConfig.merge(downloadedConfigs);

        saveConfigs(resultConfig, firstFeatureConfig, firstMetaConfig);
      }
    }
  }

  public void onConfigFailed(String filePath) {
    synchronized (lock) {
      pendingCount--;
      fetchStatus.put(filePath, false);
      Logger.logError("Config Fetch Failed for: " + filePath);
    }
  }

  public void saveConfigs(ProjectConfig resultConfig, FeatureConfig featureConfig, MetaConfig metaConfig) {
    LeapCoreCache.extractConfig(resultConfig);

    if (featureConfig != null) {
      LeapCoreCache.setAppConfigs(featureConfig);
    }

    if (metaConfig != null) {
      LeapCoreCache.setFinderLoopConfig(metaConfig);
    }

    refreshListener.onRefresh();
  }
}
