/*
 * Contract for project selection, for fetching config through ConfigFetchListener callbacks, and
 * for falling back to cached config; the two constants name the configuration type passed to
 * onConfigUpdated.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.data.model.ProjectProps;

public interface ConfigRepository {

    String CONFIGURATION_DEFAULT = "DEFAULT";
    String CONFIGURATION_LINK = "LINK";

    boolean isProjectExist();

    void reset();

    boolean shouldResetPastUserExpForProject();

    String getProjectID();

    boolean shouldStartSubFlowProject();

    String getSubFlowProjectID();

    void setProjectProps(ProjectProps projectProps);

    void fetchConfig(ConfigFetchListener configFetchListener);

    boolean extractConfigFromCache();

    boolean isProjectEmbedType();

    interface ConfigFetchListener {

        void onConfigFetched();

        void onConfigUpdated(boolean isActiveConfigPresent, String configurationType);

        void onConfigError();
    }
}
