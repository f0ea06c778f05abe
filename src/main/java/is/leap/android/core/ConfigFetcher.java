/*
 * Declares two config fetch calls, each taking a self-hosted base URL, a refresh listener, a
 * request origin and a priority; ContextManager.fetchProject uses the single-project overload when
 * the props carry a project id, and the request-type overload otherwise.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.repository.ConfigRepository;

/**
 * ContextManager builds its instance from the segmentation and config repositories, so both calls
 * report back through its listener methods.
 */
public interface ConfigFetcher {
    /**
     * Fetch by request type.
     */
    void fetchConfig(String selfHostedSdkBaseUrl,
                     ConfigRepository.ConfigListener configFetchListener,
                     ConfigRepository.RefreshListener selfHostedConfigFetchListener,
                     String typeOfRequest, int priority);

    /**
     * Fetch for the single project described by projectProps.
     */
    void fetchConfig(String selfHostedSdkBaseUrl,
                     ProjectProps projectProps,
                     ConfigRepository.ProjectListener configFetchListener,
                     ConfigRepository.RefreshListener selfHostedConfigFetchListener,
                     String typeOfRequest,
                     int priority);
}
