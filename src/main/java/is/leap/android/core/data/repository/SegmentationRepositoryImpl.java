/*
 * Fetches segmentation.json from a base URL and reports to a SegmentationListener. It reads the
 * locally stored copy first, then downloads at LOW priority with a signature required. On success
 * it parses both the earlier copy and the download; on failure it falls back to parsing the file
 * on disk alone. Each path ends in one listener call.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.ApiHelper;
import is.leap.android.core.ProjectsConfig;
import is.leap.android.core.networking.Priority;
import is.leap.android.core.networking.http.Http;
import is.leap.android.core.util.FileUtils;

import org.json.JSONException;

public class SegmentationRepositoryImpl extends ApiHelper implements SegmentationRepository {
    public final FileRepository fileRepository;

    public SegmentationRepositoryImpl(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    @Override
    public void fetchSegmentation(final String baseUrl, final SegmentationListener listener) {
        // Read before the download is requested, so the cachedConfig passed on success is the
        // content from before this fetch, not the new response.
        final String cachedSegmentationContent = fileRepository.getFileContentDetail(FileUtils.getWhatfixResourceFolder(),
                "/segmentation.json");

        fileRepository.download(FileUtils.getWhatfixResourceFolder(), "/segmentation.json",
                buildSegmentationUrl(baseUrl), new FileRepository.ResponseListener() {
                    @Override
                    public void onSuccess(Http.Response fileDownloadResponse) {
                        ProjectsConfig cachedConfig = null;
                        try {
                            cachedConfig = ProjectsConfig.fromJsonString(cachedSegmentationContent);
                        } catch (JSONException e) {
                            cachedConfig = null;
                        }
                        try {
                            // A parse error in the downloaded JSON reports failure; an unreadable
                            // cached copy is passed on as null.
                            listener.onSegmentationLoaded(cachedConfig, ProjectsConfig.fromJson(fileDownloadResponse.asJSONObject()));
                        } catch(JSONException e) {
                            listener.onSegmentationFailed();
                        }
                    }

                    @Override
                    public void onFailure() {
                        // After a failed download, the file is read again at this point rather
                        // than reusing the content captured before the request.
                        String segmentationJson = FileUtils.convertFileToStr(FileUtils.getWhatfixResourceFolder(), "/segmentation.json");
                        // With no stored file, or one that does not parse, the listener gets
                        // onSegmentationFailed and no config is reported.
                        if (segmentationJson != null) {
                            try {
                                ProjectsConfig projectsConfig = ProjectsConfig.fromJsonString(segmentationJson);
                                listener.onCachedSegmentationLoaded(projectsConfig);
                            } catch (JSONException e) {
                                listener.onSegmentationFailed();
                            }
                        } else {
                            listener.onSegmentationFailed();
                        }
                    }
                }, Priority.LOW, true);
    }

    /**
     * Appends the file name directly: a base of X yields X/segmentation.json, and X/ yields
     * X//segmentation.json.
     */
    public final String buildSegmentationUrl(String baseURL) {
        return baseURL + "/segmentation.json";
    }
}
