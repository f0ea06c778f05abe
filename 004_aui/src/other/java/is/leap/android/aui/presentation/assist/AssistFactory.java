/*
 * Turns an assist type string into a newly built assist view in two steps. The first switch maps
 * the type to an integer code, and the second picks the view class for that code and constructs it
 * with the activity, the message and, for anchored kinds, the anchor view. The four swipe types
 * share one presenter class and differ only in the direction string set right after construction.
 * Type strings match exactly and case-sensitively, and a null type makes the string switch throw
 * NullPointerException.
 */
package is.leap.android.aui.presentation.assist;

import android.app.Activity;
import android.view.View;

import is.leap.android.aui.assist.layout.popup.AnchorPresenter;
import is.leap.android.aui.assist.layout.popup.AssistViewBase;
import is.leap.android.aui.assist.layout.popup.BeaconAssistView;
import is.leap.android.aui.assist.layout.popup.BottomUpAssistView;
import is.leap.android.aui.assist.layout.popup.DrawerOverlay;
import is.leap.android.aui.assist.layout.popup.FullscreenAssistView;
import is.leap.android.aui.assist.layout.popup.FullscreenPresenter;
import is.leap.android.aui.presentation.assist.views.HighlightAssistView;
import is.leap.android.aui.presentation.assist.views.NotificationAssistView;
import is.leap.android.aui.presentation.assist.views.PingAssistView;
import is.leap.android.aui.assist.layout.popup.ScalePopup;
import is.leap.android.aui.assist.layout.popup.SlideInDismiss;
import is.leap.android.aui.presentation.assist.views.SpotAssistView;
import is.leap.android.aui.assist.layout.popup.SwipeHintPresenter;
import is.leap.android.aui.presentation.assist.views.TooltipAssistView;
import is.leap.android.aui.assist.layout.popup.TooltipView;
import is.leap.android.aui.assist.layout.popup.WebViewOverlay;

class AssistFactory {

    // Maps the assist type to a view kind; CLICK and NONE create no view
    static AssistViewBase createAssist(Activity activity, String type, String message, View anchor) {
        // -1 is the value left for an unmatched type, and the second switch has no case for it, so
        // such a type ends in null.
        int mode = -1;
        // Matching uses String.equals, so "tooltip" or " TOOLTIP" are not recognised and keep the
        // -1 code.
        switch (type) {
            case "NOTIFICATION":
                mode = 16;
                break;
            case "CLICK":
                mode = 20;
                break;
            case "NONE":
                mode = 19;
                break;
            case "SLIDE_IN":
                mode = 17;
                break;
            case "DELIGHT":
                mode = 12;
                break;
            case "BOTTOMUP":
                mode = 10;
                break;
            case "TOOLTIP":
                mode = 8;
                break;
            case "POPUP":
                mode = 9;
                break;
            case "FULLSCREEN":
                mode = 11;
                break;
            case "DRAWER":
                mode = 13;
                break;
            case "PING":
                mode = 15;
                break;
            case "LABEL":
                mode = 14;
                break;
            case "CAROUSEL":
                mode = 18;
                break;
            case "BEACON":
                mode = 0;
                break;
            case "SWIPE_LEFT":
                mode = 1;
                break;
            case "SWIPE_RIGHT":
                mode = 2;
                break;
            case "SPOT":
                mode = 7;
                break;
            case "HIGHLIGHT_WITH_DESC":
                mode = 6;
                break;
            case "SWIPE_UP":
                mode = 3;
                break;
            case "FINGER_RIPPLE":
                mode = 5;
                break;
            case "SWIPE_DOWN":
                mode = 4;
                break;
        }
        // Example: "POPUP" maps to 9 and builds a ScalePopup without the anchor, while "TOOLTIP"
        // maps to 8 and builds a TooltipAssistView with it.
        switch (mode) {
            case 0:
                return new BeaconAssistView(activity, anchor, message);
            case 8:
                return new TooltipAssistView(activity, anchor, message);
            case 7:
                return new SpotAssistView(activity, anchor, message);
            case 6:
                return new HighlightAssistView(activity, anchor, message);
            // The popup, bottom-up, fullscreen, drawer and carousel kinds (codes 9, 10, 11, 13,
            // 18) are built from the activity and message alone, and the anchor argument is
            // ignored for them.
            case 9:
                return new ScalePopup(activity, message);
            case 10:
                return new BottomUpAssistView(activity, message);
            case 11:
                return new FullscreenPresenter(activity, message);
            case 12:
                return new WebViewOverlay(activity, anchor, message);
            case 13:
                return new DrawerOverlay(activity, message);
            case 14:
                return new TooltipView(activity, anchor, message);
            case 15:
                return new PingAssistView(activity, anchor, message);
            case 16:
                return new NotificationAssistView(activity, anchor, message);
            case 17:
                return new SlideInDismiss(activity, anchor, message);
            case 18:
                return new FullscreenAssistView(activity, message);
            // Each swipe case sets a direction literal equal to the incoming type, so "SWIPE_LEFT"
            // gives code 1, and the presenter is told "SWIPE_LEFT".
            case 1: {
                SwipeHintPresenter presenter = new SwipeHintPresenter(activity, anchor, message);
                presenter.setSwipeDirection("SWIPE_LEFT");
                return presenter;
            }
            case 2: {
                SwipeHintPresenter presenter = new SwipeHintPresenter(activity, anchor, message);
                presenter.setSwipeDirection("SWIPE_RIGHT");
                return presenter;
            }
            case 3: {
                SwipeHintPresenter presenter = new SwipeHintPresenter(activity, anchor, message);
                presenter.setSwipeDirection("SWIPE_UP");
                return presenter;
            }
            case 4: {
                SwipeHintPresenter presenter = new SwipeHintPresenter(activity, anchor, message);
                presenter.setSwipeDirection("SWIPE_DOWN");
                return presenter;
            }
            // FINGER_RIPPLE arrives here through code 5.
            case 5:
                return new AnchorPresenter(activity, anchor, message);
        }
        // Reached for the -1 code and for any code without a case above, so callers must check the
        // result for null before using it.
        return null;
    }
}
