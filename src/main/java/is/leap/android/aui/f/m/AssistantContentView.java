/*
 * Presents the assistant as a bottom-up panel built from the shared icon setting and language
 * list. Actions dispatched from the content are not handled inline. Each one is wrapped in a
 * PostedActionRunnable and posted to the thread handler, which plays the hide animation.
 * ActionAnimationListener then reports the result through the overlay callbacks.
 */
package is.leap.android.aui.f.m;

import android.app.Activity;

import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.presenter.BottomUpAssistPresenter;
import is.leap.android.aui.ui.overlay.OverlayCallbacks;
import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapLanguage;

import java.util.List;

import org.json.JSONArray;

public class AssistantContentView extends BottomUpAssistPresenter {
    final OverlayCallbacks callback;
    private final IconSetting iconSetting;
    private final List<LeapLanguage> languages;
    private final AppExecutors.ThreadHandler threadHandler;

    public AssistantContentView(Activity activity, List<LeapLanguage> languages, AppExecutors.ThreadHandler threadHandler, IconSetting iconSetting, OverlayCallbacks overlayCallbacks) {
        super(activity);
        this.languages = languages;
        this.iconSetting = iconSetting;
        this.callback = overlayCallbacks;
        this.threadHandler = threadHandler;
        setIconSetting(iconSetting);
        // The icon is a fixed 52 by 52 square, converted from density units to pixels.
        int iconSizePx = ViewUtils.toPixelsInt(activity, 52.0f);
        setIconSize(iconSizePx, iconSizePx);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {
    }

    @Override
    public String getLanguagesJson() {
        JSONArray languageJSONArray = LeapLanguage.getLanguageJSONArray(this.languages);
        // Returns null when the language list yields no array, so callers must accept a null
        // string.
        if (languageJSONArray == null) {
            return null;
        }
        return languageJSONArray.toString();
    }

    @Override
    public String getBgColor() {
        return this.iconSetting.bgColor;
    }

    @Override
    public void dispatchAction(String type, Object data) {
        this.threadHandler.post(new PostedActionRunnable(this, data));
    }
}
