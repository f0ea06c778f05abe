/*
 * Turns a guide type string into a newly built presenter in two steps. The first switch maps the
 * string to an internal int code, and the second switch builds the presenter for that code.
 * AssistController.bindAssist calls it with the activity and the overlay view. A null result makes
 * bindAssist skip arrow creation and all presenter setup. A new type needs a case in both
 * switches, with the same code in each.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.view.View;

import is.leap.android.aui.ui.assist.presenter.AssistPresenter;
import is.leap.android.aui.ui.assist.presenter.BeaconAssistPresenter;
import is.leap.android.aui.ui.assist.presenter.BottomUpAssistPresenter;
import is.leap.android.aui.ui.assist.presenter.DrawerOverlay;
import is.leap.android.aui.ui.assist.presenter.FullscreenAssistPresenter;
import is.leap.android.aui.ui.assist.presenter.FullscreenNotification;
import is.leap.android.aui.ui.assist.presenter.HighlightPresenter;
import is.leap.android.aui.ui.assist.presenter.InAppNotification;
import is.leap.android.aui.ui.assist.presenter.LoaderOverlay;
import is.leap.android.aui.ui.assist.presenter.ModalPopup;
import is.leap.android.aui.ui.assist.presenter.PingPresenter;
import is.leap.android.aui.ui.assist.presenter.SlideInDismissPresenter;
import is.leap.android.aui.ui.assist.presenter.SwipeHintOverlay;
import is.leap.android.aui.ui.assist.presenter.TooltipPresenter;
import is.leap.android.aui.ui.assist.presenter.ViewBasePresenter;
import is.leap.android.aui.ui.assist.presenter.WebViewPopup;

/**
 * Maps a guide type string to a new presenter, or null.
 */
class GuideViewFactory {
    /**
     * type must not be null, because a switch on a null String throws NullPointerException.
     * Unknown strings, "NONE" and "CLICK" all return null. bindAssist then stops early, and
     * attachView still handles CLICK from assistInfo.
     */
    static AssistPresenter createByType(final Activity context, final String type,
                                        View overlayView) {
        // -1 marks an unrecognised type. The codes here are internal only and must stay in step
        // with the second switch.
        int typeValue = -1;
        // Matching uses String.equals, so it is case-sensitive. For example, "tooltip" matches no
        // case, typeValue stays -1, and the method returns null.
        switch (type) {
            case "BEACON":
                typeValue = 0;
                break;
            case "SWIPE_LEFT":
                typeValue = 1;
                break;
            case "SWIPE_RIGHT":
                typeValue = 2;
                break;
            case "SWIPE_UP":
                typeValue = 3;
                break;
            case "SWIPE_DOWN":
                typeValue = 4;
                break;
            case "FINGER_RIPPLE":
                typeValue = 5;
                break;
            // HIGHLIGHT_WITH_DESC (6) and SPOT (7) build different presenters: ViewBasePresenter
            // and HighlightPresenter.
            case "HIGHLIGHT_WITH_DESC":
                typeValue = 6;
                break;
            case "SPOT":
                typeValue = 7;
                break;
            case "TOOLTIP":
                typeValue = 8;
                break;
            case "POPUP":
                typeValue = 9;
                break;
            case "BOTTOMUP":
                typeValue = 10;
                break;
            case "FULLSCREEN":
                typeValue = 11;
                break;
            case "DRAWER":
                typeValue = 12;
                break;
            // LABEL gets code 13, which builds a WebViewPopup. Unlike POPUP, it receives the
            // overlay view.
            case "LABEL":
                typeValue = 13;
                break;
            case "PING":
                typeValue = 14;
                break;
            // NOTIFICATION (15) builds InAppNotification with the overlay view, which differs from
            // the FullscreenNotification built for FULLSCREEN (11).
            case "NOTIFICATION":
                typeValue = 15;
                break;
            case "SLIDE_IN":
                typeValue = 16;
                break;
            case "CAROUSEL":
                typeValue = 17;
                break;
            case "NONE":
                typeValue = 18;
                break;
            // CLICK gets its own code, which keeps it apart from an unknown string here, though
            // both end with no presenter.
            case "CLICK":
                typeValue = 19;
                break;
        }

        // This stays null for codes -1, 18 and 19, because the second switch has no case for -1 or
        // 19 and case 18 only breaks. For example, "NONE" gives 18, then null.
        AssistPresenter guideView = null;
        // Code 19 (CLICK) has no case and falls through with guideView still null.
        switch (typeValue) {
            // Every matched case calls a constructor, so each call returns a new presenter and no
            // instance is shared between guides.
            case 0:
                guideView = new BeaconAssistPresenter(context, overlayView);
                break;
            case 1:
                // All four swipe types share SwipeHintOverlay; only the direction string differs.
                guideView = new SwipeHintOverlay(context, overlayView);
                ((SwipeHintOverlay) guideView).setSwipeDirection("SWIPE_LEFT");
                break;
            case 2:
                guideView = new SwipeHintOverlay(context, overlayView);
                ((SwipeHintOverlay) guideView).setSwipeDirection("SWIPE_RIGHT");
                break;
            case 3:
                guideView = new SwipeHintOverlay(context, overlayView);
                ((SwipeHintOverlay) guideView).setSwipeDirection("SWIPE_UP");
                break;
            case 4:
                guideView = new SwipeHintOverlay(context, overlayView);
                ((SwipeHintOverlay) guideView).setSwipeDirection("SWIPE_DOWN");
                break;
            // FINGER_RIPPLE, code 5, is drawn by LoaderOverlay with the overlay view.
            case 5:
                guideView = new LoaderOverlay(context, overlayView);
                break;
            case 6:
                guideView = new ViewBasePresenter(context, overlayView);
                break;
            case 7:
                guideView = new HighlightPresenter(context, overlayView);
                break;
            case 8:
                guideView = new TooltipPresenter(context, overlayView);
                break;
            case 9:
                // POPUP, BOTTOMUP, FULLSCREEN, DRAWER and CAROUSEL presenters are built without
                // overlayView.
                guideView = new ModalPopup(context);
                break;
            case 10:
                guideView = new BottomUpAssistPresenter(context);
                break;
            case 11:
                guideView = new FullscreenNotification(context);
                break;
            case 12:
                guideView = new DrawerOverlay(context);
                break;
            case 13:
                guideView = new WebViewPopup(context, overlayView);
                break;
            // PING, NOTIFICATION and SLIDE_IN presenters all take the overlay view along with the
            // activity.
            case 14:
                guideView = new PingPresenter(context, overlayView);
                break;
            case 15:
                guideView = new InAppNotification(context, overlayView);
                break;
            case 16:
                guideView = new SlideInDismissPresenter(context, overlayView);
                break;
            case 17:
                // CAROUSEL and FULLSCREEN map to different presenter classes.
                guideView = new FullscreenAssistPresenter(context);
                break;
            // NONE deliberately yields no presenter.
            case 18:
                break;
        }
        // On null, bindAssist returns before creating an ArrowController or setting any listener.
        // A later onAnchorOutOfView then creates the arrow itself, and onAnchorChanged returns
        // early because currentGuide is null.
        return guideView;
    }
}
