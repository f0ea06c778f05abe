/*
 * Declares string constants, implicitly public, static and final, for UI events, for where an
 * action started and for how an overlay was dismissed. Several values differ from their names.
 */
package is.leap.android.core;

public interface EventConstants {

  String CHANGE_LANG_CLICKED_EVENT = "changeLangClickedEvent";
  String DISABLE_PANEL_CLICK_EVENT = "disableAssistantClickEvent";
  String DISABLE_PANEL_VISIBLE = "disableAssistantVisible";
  String LANG_SELECTED_FROM_SETTING_EVENT = "langSelectedFromSettingEvent";
  String LANG_OPTION_DISMISSED = "langOptionDismissed";

  /**
   * FROM_OPTIONS_MENU holds "fromIconOptions", so searching for the name in logged values finds
   * nothing.
   */
  String FROM_OPTIONS_MENU = "fromIconOptions";
  String FROM_ICON_CLICK = "fromIconClick";
  String FROM_FLOW_MENU = "fromFlowMenu";
  String FROM_AUTO_DISCOVERY = "fromAutoDiscovery";

  String OUTSIDE_ANCHOR_CLICK = "outsideAnchorClick";
  String CROSS_CLICK = "crossClick";
  String OUTSIDE_CLICK = "outsideClick";
  String ON_SWIPE_TO_DISMISS = "swipeToDismiss";
  String ANCHOR_CLICK = "anchorClick";
  String OPT_OUT_CLICK = "optOutClick";
}
