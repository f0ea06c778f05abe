/*
 * Declares a segmentation fetch whose outcome arrives through SegmentationListener as fresh plus
 * cached configs, a cached config alone, or failure.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ProjectsConfig;

public interface SegmentationRepository {
    void fetchSegmentation(String baseUrl, SegmentationListener listener);

    interface SegmentationListener {
        void onSegmentationLoaded(ProjectsConfig cachedConfig, ProjectsConfig latestConfig);
        void onSegmentationFailed();
        void onCachedSegmentationLoaded(ProjectsConfig config);
    }
}
