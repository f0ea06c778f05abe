/*
 * Declares camelCase event names as interface constants, which are implicitly public static final;
 * the two disable-panel names hold values that say Assistant rather than Panel.
 */
package is.leap.android.core;

public interface EventConstants {

    String CHANGE_LANG_CLICKED_EVENT = "changeLangClickedEvent";
    String DISABLE_PANEL_CLICK_EVENT = "disableAssistantClickEvent";
    String DISABLE_PANEL_VISIBLE = "disableAssistantVisible";
    String LANG_SELECTED_FROM_SETTING_EVENT = "langSelectedFromSettingEvent";

    String LANG_OPTION_DISMISSED = "langOptionDismissed";

    String OUTSIDE_ANCHOR_CLICK = "outsideAnchorClick";
    String CROSS_CLICK = "crossClick";
    String OUTSIDE_CLICK = "outsideClick";
    String ON_SWIPE_TO_DISMISS = "swipeToDismiss";
    String ANCHOR_CLICK = "anchorClick";
}
