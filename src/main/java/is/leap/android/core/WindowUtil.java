/*
 * Lists the window roots of the app process by reading private WindowManagerGlobal lists through
 * reflection, then filters and reorders them so the last entry is the window to treat as topmost.
 * getRootViews pairs each root view with its layout params by index, computes screen bounds,
 * shifts all bounds so the shared top-left is the origin, and moves each dialog's or panel's
 * owning activity window just below it. getValidRootViews drops the SDK's own dialog roots and
 * every root above them, toasts, system windows, and a top application window that is not this
 * activity's decor. getTopWindowView also prunes cursor handles, empty popups and WebView touch
 * handles before taking the last root. Most steps catch exceptions and report them instead of
 * throwing.
 */
package is.leap.android.core;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import is.leap.android.core.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowUtil {

    public static class ReflectionException extends RuntimeException {
        public ReflectionException(Exception e) {
            // unwrapCause keeps nesting to one level: wrapping a ReflectionException uses its
            // cause instead of the wrapper itself.
            super(unwrapCause(e));
        }

        public static Throwable unwrapCause(Exception e) {
            if (e instanceof ReflectionException) {
                return e.getCause();
            } else {
                return e;
            }
        }
    }

    /**
     * @param activity the activity
     * @return the valid root view of the activity
     */
    public static List<RootWindow> getValidRootViews(Activity activity) {
        // List order runs from bottom to top, so the loops below walk from the end to visit the
        // highest windows first.
        List<RootWindow> roots = getRootViews(activity);

        // Early escaping if there is no roots.
        if (roots.isEmpty()) {
            return roots;
        }

        //removing all roots from the SDK dialog
        for (int i = roots.size() - 1; i >= 0; i--) {
            RootWindow root = roots.get(i);
            // Removes this SDK dialog root and every root above it; e.g. [A, S, P] with S the SDK
            // root checks P first, then at S removes P and S, leaving [A].
            if (root.isSdkDialogRootView()) {
                for (int j = roots.size() - 1; j >= i; j--) {
                    roots.remove(j);
                }
            } else if (root.isToast() || root.isSystemDialogWindow()) {
                roots.remove(i);
            }
        }

        if (roots.isEmpty()) {
            return roots;
        }

        // If topRoot is ApplicationWindow, compare topRoot.decorView with activity.decorView.
        // If the decorView is diff, do not consider topRoot decorView.
        int lastRoot = roots.size() - 1;
        // Only when the top root is a base application window; a null decor view leaves it in
        // place.
        if (roots.get(lastRoot).isApplicationWindow()) {
            try {
                View decorView = AppUtils.getDecorView(activity);
                if (decorView != null) {
                    if (decorView != roots.get(lastRoot).view) {
                        roots.remove(lastRoot);
                    }
                }
            } catch (Exception e) {
                // On failure the roots are returned as filtered so far.
                LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:getValidRootViews");
            }
        }

        return roots;
    }

    /**
     * @param activity the activity
     * @return roots
     */
    public static List<RootWindow> getRootViews(Activity activity) {

        List<RootWindow> rootWindows = new ArrayList<>();
        // Returns an empty but mutable list here, unlike the immutable empty list further down.
        if (activity == null) return rootWindows;

        try {
            if (activity.getWindowManager() == null) return rootWindows;

            WindowManager windowManager = activity.getWindowManager();

            Object windowManagerGlobal;
            List<Object> roots;
            List<Object> params;
            // A null from any read makes the next read return null through readField, so a missing
            // global ends at the null check below; an absent field instead throws
            // ReflectionException, which is caught and reported.
            windowManagerGlobal = getFieldValue("mGlobal", windowManager);
            roots = (List<Object>) getFieldValue("mRoots", windowManagerGlobal);
            params = (List<Object>) getFieldValue("mParams", windowManagerGlobal);

            if (roots == null || params == null) return rootWindows;


            // Works on array copies of the platform lists, and roots and params are paired by
            // position.
            Object[] arrayRoots = roots.toArray();
            android.view.WindowManager.LayoutParams[] arrayParams = params
                    .toArray(new WindowManager.LayoutParams[params.size()]);
            Logger.verbose("WindowUtil: " + "roots size: " + arrayRoots.length);
            Logger.verbose("WindowUtil: " + "params size: " + arrayParams.length);

            for (int i = 0; i < arrayRoots.length; i++) {
                View root = (View) getFieldValue("mView", arrayRoots[i]);
                if (root == null) continue;
                int[] xy = new int[2];
                AppUtils.fillLocationOnScreen(root, xy);

                int left = xy[0];
                int top = xy[1];
                Rect bounds = new Rect(left,
                        top,
                        left + root.getWidth(),
                        top + root.getHeight());

                // Zero-size roots are skipped, and the index check keeps a roots list longer than
                // params from overrunning arrayParams.
                if (bounds.height() > 0 && bounds.width() > 0 && i < arrayParams.length) {
                    rootWindows.add(new RootWindow(root, bounds, arrayParams[i]));
                }
            }
            if (rootWindows.isEmpty()) {
                // This list cannot be modified, but getValidRootViews returns before editing an
                // empty list.
                return Collections.emptyList();
            }

            // Offset roots with their x,y values in their top-left position
            offsetRootsTopLeft(rootWindows);
            // Rearrange rootWindows so that windows are in order from bottom to top
            ensureDialogsAreAboveItsParentActivities(rootWindows);
            // Rearrange rootWindows so that windows are in order from bottom to top
            ensurePopUpWindowsAreAboveItsParentActivities(rootWindows);
            return rootWindows;
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:getRootViews");
        }
        return rootWindows;
    }

    /**
     * Shifts every root so the smallest left and top become zero; e.g. roots at (0,63) and
     * (100,300) become (0,0) and (100,237). The Rect objects are changed in place, and an empty
     * list is left as it is.
     */
    public static void offsetRootsTopLeft(List<RootWindow> rootWindows) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;

        /*
         * Calculate the minimum top left coordinates of all the roots
         */
        try {
            for (RootWindow rootWindow : rootWindows) {
                int currentTop = rootWindow.bounds.top;
                if (currentTop < top) {
                    top = currentTop;
                }
                int currentLeft = rootWindow.bounds.left;
                if (currentLeft < left) {
                    left = currentLeft;
                }
            }
            /*
             * Now offset all the roots with the left and top value calculated
             */
            for (RootWindow rootWindow : rootWindows) {
                rootWindow.bounds.offset(-left, -top);
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:offsetRootsTopLeft");
        }
    }

    public static void ensurePopUpWindowsAreAboveItsParentActivities(List<RootWindow> rootWindows) {
        try {
            if (rootWindows.size() <= 1) {
                return;
            }

            // The last window is never examined, since it has no window above it to move down.
            for (int i = 0; i < rootWindows.size() - 1; i++) {
                if (i >= rootWindows.size() - 1) {
                    break;
                }

                RootWindow rootWindow = rootWindows.get(i);

                if (rootWindow.isPanelWindow()) {
                    IBinder rootWindowToken = rootWindow.getWindowToken();
                    // A panel with a null token ends the pass for all windows after it, not just
                    // for this one.
                    if (rootWindowToken == null) {
                        break;
                    }

                    ensureActivityIsAtBottom(rootWindows, i, rootWindow);
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:ensurePopUpWindowsAreAboveItsParentActivities");
        }
    }

    public static void ensureDialogsAreAboveItsParentActivities(List<RootWindow> rootWindows) {
        try {
            if (rootWindows.size() <= 1) {
                return;
            }

            // Dialog here means the TYPE_APPLICATION window type, as tested by
            // isApplicationWindowType.
            for (int i = 0; i < rootWindows.size() - 1; i++) {
                if (i >= rootWindows.size() - 1) {
                    break;
                }

                RootWindow rootWindow = rootWindows.get(i);

                if (rootWindow.isDialogWindow()) {
                    final IBinder rootWindowToken = rootWindow.getWindowToken();
                    if (rootWindowToken == null) {
                        break;
                    }
                    ensureActivityIsAtBottom(rootWindows, i, rootWindow);
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:ensureDialogsAreAboveItsParentActivities");
        }
    }

    /**
     * Searches the windows above index i for the first base application window whose token is the
     * same object as this window's, and moves it to index i so the owner sits just below. E.g.
     * [A1, D(t), A2(t)] at i=1 becomes [A1, A2, D].
     */
    public static void ensureActivityIsAtBottom(List<RootWindow> rootWindows, int i, RootWindow rootWindow) {
        try {
            for (int j = i + 1; j < rootWindows.size(); j++) {
                RootWindow currentRootWindow = rootWindows.get(j);

                if (currentRootWindow.isApplicationWindow()) {
                    if (currentRootWindow.getWindowToken() == rootWindow.getWindowToken()) {
                        rootWindows.remove(currentRootWindow);
                        rootWindows.add(i, currentRootWindow);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:ensureActivityIsAtBottom");
        }
    }

    /**
     * Pairs a root view with its offset bounds and layout params. getWindowToken and
     * isApplicationOverlay read layoutParams directly, but shown callers reach them only after a
     * type check that has already required non-null params.
     */
    public static class RootWindow {
        public final View view;
        public final Rect bounds;
        public final WindowManager.LayoutParams layoutParams;

        public RootWindow(View rootView, Rect bounds, WindowManager.LayoutParams layoutParams) {
            this.view = rootView;
            this.bounds = bounds;
            this.layoutParams = layoutParams;
        }

        public boolean isPopupDecorWithoutChildren() {

            // Matched by simple class name, so only a popup decor that holds no children counts.
            if (view != null && "PopupDecorView".equals(view.getClass().getSimpleName())) {
                return (view instanceof ViewGroup) && ((ViewGroup) view).getChildCount() == 0;
            }

            return false;
        }

        /**
         * True only for a popup decor whose first child's class is the Chromium touch handle
         * drawable.
         */
        public boolean isWebViewTouchHandle() {
            if (view != null && "PopupDecorView".equals(view.getClass().getSimpleName())) {
                if (!(view instanceof ViewGroup)) {
                    return false;
                }

                if (((ViewGroup) view).getChildCount() == 0) {
                    return false;
                }

                Class<?> clazz = ((ViewGroup) view).getChildAt(0).getClass();

                return "org.chromium.android_webview.PopupTouchHandleDrawable".equals(clazz.getName());
            }

            return false;
        }

        public boolean isDialogWindow() {
            return layoutParams != null && isApplicationWindowType(layoutParams.type);
        }

        public boolean isPanelWindow() {
            return layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        }

        public boolean isApplicationWindow() {
            return layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        public boolean isToast() {
            return layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_TOAST;
        }

        public boolean isSystemDialogWindow() {
            return layoutParams != null && (
                    layoutParams.type == WindowManager.LayoutParams.TYPE_PHONE
                            || layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY
                            || layoutParams.type == WindowManager.LayoutParams.TYPE_PRIORITY_PHONE
                            || layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                            || layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
                            || isApplicationOverlay());
        }

        public IBinder getWindowToken() {
            return layoutParams.token;
        }


        /**
         * Any exception from the id check counts as not an SDK dialog root.
         */
        public boolean isSdkDialogRootView() {
            try {
                return isSdkDialogRoot(view);
            } catch (Exception e) {
                return false;
            }
        }

        public boolean isPopupWindow() {
            return layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        }

        public boolean isOverlayPopup() {
            // 1005 == TYPE_APPLICATION_ABOVE_SUB_PANEL (hidden in the SDK)
            return layoutParams != null && layoutParams.type == 1005;
        }

        /**
         * TYPE_APPLICATION_OVERLAY exists only from API level 26, so older devices always get
         * false.
         */
        public final boolean isApplicationOverlay() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            return false;
        }
    }

    public static Object getFieldValue(String fieldName, Object target) {
        try {
            return readField(fieldName, target);
        } catch (Exception e) {
            throw new WindowUtil.ReflectionException(e);
        }
    }

    /**
     * A null target gives null instead of throwing, which lets a chain of reads stop quietly.
     */
    public static Object readField(String fieldName, Object target) throws NoSuchFieldException, IllegalAccessException {
        if (target == null) {
            return null;
        }
        Field field = findField(fieldName, target.getClass());
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Checks the declared fields of each class from the subject up through its superclasses,
     * stopping before Object, so a subclass field shadows a same-named superclass field; not
     * finding it throws NoSuchFieldException.
     */
    public static Field findField(String fieldName, Class<?> subject) throws NoSuchFieldException {
        Class<?> currentClass = subject;
        while (currentClass != Object.class) {
            for (Field field : currentClass.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
            currentClass = currentClass.getSuperclass();
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + subject);
    }

    public static boolean isApplicationWindowType(int type) {
        return type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    public static boolean isSdkDialogRoot(View view) {
        if (view == null) return false;
        // Compares against the SDK's own dialog root id resource.
        return view.getId() == R.id.decor_leap_dialog_root;
    }

    /**
     * With no valid roots it falls back to the decor view's root view, and returns null when there
     * is no decor either.
     */
    public static View getTopWindowView(Activity activity) {
        if (activity == null) {
            return null;
        }
        List<RootWindow> roots = getValidRootViews(activity);
        RootWindow root;
        if (roots.isEmpty()) {
            View decorView = AppUtils.getDecorView(activity);
            if (decorView == null) {
                return null;
            }
            return decorView.getRootView();
        }
        root = getTopViewRootData(roots);

        if (root == null) {
            return null;
        }

        return root.view;
    }

    /**
     * Callers must pass a non-empty list, since the first and last pruning steps read the last
     * element. Exceptions here are reported, and whatever list remains is still used.
     */
    public static RootWindow getTopViewRootData(List<RootWindow> roots) {
        try {
            pruneCursorWindows(roots);

            removeEmptyPopupRoots(roots);

            removeWebViewTouchHandles(roots);

            removeTopInsertionHandleRoot(roots);
        } catch (Exception e) {
            LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in WindowUtil:getTopViewRootData");
        }

        if (roots.isEmpty()) {
            return null;
        }

        int last = roots.size() - 1;
        return roots.get(last);
    }

    public static void removeTopInsertionHandleRoot(List<RootWindow> roots) {

        // Only the top root is checked.
        RootWindow rootWindow = roots.get(roots.size() - 1);
        if (rootWindow.isPopupWindow() && isInsertionHandleView(rootWindow.view)) {
            roots.remove(roots.size() - 1);
        }
    }

    /**
     * For a ViewGroup only the first child's toString is matched; a plain view's own toString may
     * match either of two cursor controller class names.
     */
    public static boolean isInsertionHandleView(View view) {
        if (view == null) return false;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() == 0) {
                return false;
            }
            return vg.getChildAt(0).toString().contains("android.widget.Editor$InsertionHandleView");
        } else {
            return view.toString().contains("android.widget.Editor$InsertionHandleView") || view.toString().contains("android.widget.OppoCursorController$InsertionHandleView");
        }
    }

    public static void removeEmptyPopupRoots(List<RootWindow> roots) {
        // Walking backwards lets removals happen without skipping the next entry.
        for (int index = roots.size() - 1; index >= 0; --index) {
            RootWindow root = roots.get(index);
            if (root.isPopupDecorWithoutChildren()) {
                roots.remove(index);
            }
        }
    }

    public static void removeWebViewTouchHandles(List<RootWindow> roots) {
        for (int index = roots.size() - 1; index >= 0; --index) {
            RootWindow root = roots.get(index);
            if (root.isWebViewTouchHandle()) {
                roots.remove(index);
            }
        }
    }

    public static void pruneCursorWindows(List<RootWindow> roots) {
        RootWindow lastRoot = roots.get(roots.size() - 1);
        // Acts only when the top root is type 1005 and there are more than two roots: it drops
        // that root and every sub-panel popup. E.g. [A, Sub, 1005] becomes [A], while [A, 1005] is
        // left unchanged.
        if (lastRoot.isOverlayPopup() && roots.size() > 2) {
            roots.remove(roots.size() - 1);
            for (int index = roots.size() - 1; index >= 0; --index) {
                RootWindow root = roots.get(index);
                if (root.isPopupWindow()) {
                    roots.remove(index);
                }
            }
        }
    }

}
