/*
 * Shows a language picker over an activity and can close it again. showLanguages builds an
 * AssistantContentView from the enabled languages, a copied icon setting and the overlay
 * callbacks, binds assist info built from the language option, loads its HTML resolved against the
 * option's base URL and starts its animation. dismiss closes the most recently built view and does
 * nothing before the first showLanguages.
 */
package is.leap.android.aui.view;

import android.app.Activity;

import is.leap.android.aui.ui.overlay.OverlayCallbacks;
import is.leap.android.aui.f.m.AssistantContentView;
import is.leap.android.aui.state.AuiState;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LanguageOption;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.util.AppUtils;

import java.util.List;

public class LanguagePresenter {

    private final AppExecutors executors;
    private AssistantContentView languageView;
    /**
     * Package-private callbacks handed to each AssistantContentView built here.
     */
    OverlayCallbacks interactor;

    public LanguagePresenter(OverlayCallbacks interactor, AppExecutors executors) {
        this.interactor = interactor;
        this.executors = executors;
    }

    /**
     * languageView is overwritten on each call, so dismiss reaches only the latest view; a null
     * languageOption fails when the assist info is built.
     */
    public void showLanguages(Activity activity,
                              boolean iconEnabled,
                              LanguageOption languageOption,
                              List<LeapLanguage> enabledLanguages
    ) {
        // A new IconSetting is built from the shared AuiState.iconSetting, so the icon-enabled flag
        // set next lands on this instance, not on the shared one.
        IconSetting iconSettingConfig = new IconSetting(AuiState.iconSetting);
        iconSettingConfig.setEnable(iconEnabled);

        languageView = new AssistantContentView(activity,
                enabledLanguages,
                executors.mainThread(),
                iconSettingConfig,
                interactor
        );

        languageView.setExecutors(executors);

        AssistInfo info = AssistInfo.getLanguageOptionAssistInfo(languageOption.htmlUrl, null);
        languageView.bind(info);
        // The path is taken from the bound AssistInfo rather than straight from the option, then
        // joined to languageOption.baseUrl.
        String htmlUrl = AppUtils.getHtmlUrl(languageOption.baseUrl, info.htmlUrl);
        languageView.loadContent(htmlUrl, languageOption.contentFileUriMap);
        languageView.startAnimation();
    }

    public void dismiss() {
        if (languageView == null) return;
        languageView.dismiss(false);
    }
}
