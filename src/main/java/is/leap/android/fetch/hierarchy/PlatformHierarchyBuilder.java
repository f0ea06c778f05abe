/*
 * Builds a tree of Layout nodes from an Android view hierarchy and reports it through callbacks,
 * not return values. getPlatformHierarchy wraps the recursive builder and turns the finished root
 * into JSON, or null on any failure. For each view group, the builder derives a child request
 * carrying this node's uuid, the child index and this node's z-index. It then counts down a shared
 * AtomicInteger, so the parent reports once every child has reported or been skipped. Web views
 * are not walked as views: when web fetching is requested, JavaScript runs on the main thread to
 * serialize the page's DOM into a string stored in webChildren. The hierarchy and layout map from
 * the first request are handed unchanged to every descendant request.
 */
package is.leap.android.fetch.hierarchy;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import is.leap.android.fetch.hierarchy.flutter.FlutterWebViewListener;
import is.leap.android.fetch.hierarchy.flutter.PlatformHierarchyBuilderListener;
import is.leap.android.fetch.hierarchy.flutter.model.HierarchyRequestData;
import is.leap.android.fetch.hierarchy.model.Hierarchy;
import is.leap.android.fetch.hierarchy.model.Layout;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class PlatformHierarchyBuilder {

  /**
   * Reports the root JSON once, or null when the root layout is null, JSON conversion throws, or
   * an error arrives; onLayoutFinish follows only a successful JSON result and receives the layout
   * map filled by the whole walk.
   */
  public static void getPlatformHierarchy(View view,
                                          HierarchyRequestData hierarchyRequestData,
                                          FinishListener finishListener) {
    buildPlatformHierarchy(view, hierarchyRequestData, new PlatformHierarchyBuilderListener() {
      @Override
      public void onFinish(Layout layoutHierarchy) {
        if (layoutHierarchy == null) {
          finishListener.onFinish(null);
          return;
        }
        try {
          finishListener.onFinish(layoutHierarchy.toJSON());
          finishListener.onLayoutFinish(hierarchyRequestData.getLayoutMap());
        } catch (JSONException e) {
          finishListener.onFinish(null);
        }
      }

      @Override
      public void onError(String errorMessage) {
        finishListener.onFinish(null);
      }
    });
  }

  /**
   * Calls listener once for this view after it and everything beneath it is finished; when a web
   * view is parsed, that call comes later from the main-thread JavaScript callback.
   */
  private static void buildPlatformHierarchy(View view,
                                             HierarchyRequestData hierarchyRequestData,
                                             PlatformHierarchyBuilderListener listener) {
    // A null result means this view is dropped: the listener gets null, and a parent still counts
    // it down without adding it to children.
    final Layout layout =HierarchyUtils.getBasicLayoutData(view, hierarchyRequestData.getClientPackageName(),
        hierarchyRequestData.getScreenWidth(),
        hierarchyRequestData.getParentUUID(),
        hierarchyRequestData.getLayoutMap(),
        hierarchyRequestData.getIndex(),
        hierarchyRequestData.getParentZIndex(),
        hierarchyRequestData.isImmersiveAndIsRootAndDecorSame());

    if (layout != null) {
      if (view instanceof ViewGroup) {
        layout.isViewGroup = true;
        final ViewGroup viewGroup = (ViewGroup) view;

        if (viewGroup instanceof ScrollView) {
          layout.scrollParentId = ViewProperties.getScrollParentId(viewGroup);
        }

        // The NestedScrollView id replaces the ScrollView one only when it is non-null and
        // non-empty.
        if (viewGroup instanceof NestedScrollView) {
          String scrollParentId = SnapshotUtils.fetchId(viewGroup);
          if (scrollParentId != null && !scrollParentId.isEmpty()) {
            layout.scrollParentId = scrollParentId;
          }
        }

        // canViewHorizontallyScroll may itself overwrite scrollParentId when a
        // HorizontalScrollView sits inside a ScrollView, so it runs after the id steps above.
        layout.isHorizontalScrollView = ViewProperties.canViewHorizontallyScroll(viewGroup, layout.clazz, layout);
        layout.isRecyclerView = ViewProperties.isViewGroupRecyclerView(viewGroup.getClass());


        if (!layout.isFlutterView) {

          if (viewGroup instanceof WebView || ViewProperties.isWebView(viewGroup.getClass())) {
            final WebView webView = (WebView) viewGroup;
            layout.isWebview = true;

            // The web path reports the layout on both success and error, so a failed page parse
            // keeps the node and only lacks webChildren.
            if (hierarchyRequestData.isShouldFetchWeb()) {
              parseFlutterWebView(layout, webView, hierarchyRequestData.getHierarchy(), new FlutterWebViewListener() {
                @Override
                public void onFinish() {
                  listener.onFinish(layout);
                }

                @Override
                public void onError(String errorMessage) {
                  listener.onFinish(layout);
                }
              });
            } else {
              listener.onFinish(layout);
            }
          } else { //Recursive Parsing all child elements
            int childCount = viewGroup.getChildCount();
            // Starts at the child count, and each child takes exactly one decrement, whether it is
            // built, dropped as null, errors or is filtered out. Whichever decrement reaches zero
            // reports the parent. Example: with 3 children and one filtered, the skip brings it to
            // 2, and the two callbacks bring it to 1 and then 0. The empty case below is needed
            // because the loop would never report. Children are appended in callback order.
            final AtomicInteger pendingChildLayouts = new AtomicInteger(childCount);
            if (childCount == 0) {
              listener.onFinish(layout);
            } else {
              for (int i = 0; i < viewGroup.getChildCount(); i++) {

                // With filtering on, a child is kept only if its rect, measured with the same
                // screen width and immersive flag, lies inside the screen width by height.
                if (!hierarchyRequestData.isFilterElementsOutsideViewPort() || HierarchyUtils.insideVisibleWindow(HierarchyUtils.getRectForView(viewGroup.getChildAt(i), hierarchyRequestData.getScreenWidth(), hierarchyRequestData.isImmersiveAndIsRootAndDecorSame()), hierarchyRequestData.getScreenWidth(), hierarchyRequestData.getScreenHeight())) {
                  // Each child is built under this node: its uuid, the child's index and this z-index.
                  HierarchyRequestData childRequestData = new HierarchyRequestData(hierarchyRequestData.getClientPackageName(), i,
                      hierarchyRequestData.getScreenWidth(), hierarchyRequestData.getScreenHeight(),
                      hierarchyRequestData.isFilterElementsOutsideViewPort(), hierarchyRequestData.getFinishListener(), layout.uuid,
                      hierarchyRequestData.getHierarchy(), hierarchyRequestData.getLayoutMap(), layout.zIndex,
                      hierarchyRequestData.isImmersiveAndIsRootAndDecorSame(), hierarchyRequestData.isShouldFetchWeb());
                  buildPlatformHierarchy(viewGroup.getChildAt(i), childRequestData, new PlatformHierarchyBuilderListener() {
                    @Override
                    public void onFinish(Layout childLayout) {

                      // A null child is not added but still counts toward completion.
                      if (childLayout != null)
                        layout.children.add(childLayout);

                      if (pendingChildLayouts.decrementAndGet() == 0) {
                        listener.onFinish(layout);
                      }
                    }

                    @Override
                    public void onError(String errorMessage) {
                      if (pendingChildLayouts.decrementAndGet() == 0) {
                        listener.onFinish(layout);
                      }
                    }
                  });
                } else if (pendingChildLayouts.decrementAndGet() == 0) {
                  // Skipped children still count towards completion
                  listener.onFinish(layout);
                }
              }
            }
          }
        } else {
          // A nested Flutter view is not walked here; it reports as a node of its own.
          listener.onFinish(layout);
        }
      } else {
        listener.onFinish(layout);
      }
    } else {
      listener.onFinish(null);
    }
  }


  /**
   * All WebView work is posted to the main looper because WebView settings and evaluateJavascript
   * belong on the UI thread. JavaScript is switched on for the call, and its earlier setting is
   * restored both in the result callback and in the old-OS branch.
   */
  private static void parseFlutterWebView(final Layout layoutInfo,
                                          final WebView webView,
                                          final Hierarchy hierarchy,
                                          final FlutterWebViewListener listener) {

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> {
      final boolean javaScriptWasEnabled = webView.getSettings().getJavaScriptEnabled();
      webView.getSettings().setJavaScriptEnabled(true);

      // The web view's screen position becomes the pixel offsets added to each scaled DOM rect.
      int webViewLocation[] = new int[2];
      webView.getLocationOnScreen(webViewLocation);
      int webViewLocationX = webViewLocation[0];
      int webViewLocationY = webViewLocation[1];

      // The script walks from the html element and copies each element's attributes, its first
      // client rect, those bounds scaled and offset, its innerText (skipped for html), its value
      // and its children. Script, style and head elements keep only uuid and tag. Example: with
      // scale 2 and a web view at Y 100, an element whose top is 10 gets a normalised top of 120.
      final String javascript = "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
          "    var jinyFetchClientHierarchy = function(root){\n" +
          "        var node = {};\n" +
          "        if(root!==undefined){\n" +
          "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n" +
          "                var dt = new Date().getTime();\n" +
          "                var r = (dt + Math.random()*16)%16 | 0;\n" +
          "                dt = Math.floor(dt/16);\n" +
          "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n" +
          "            });\n" +
          "            node.tag = root.tagName.toLowerCase();\n" +
          "            if(node.tag === 'script' || node.tag === 'style' || node.tag === 'head')\n" +
          "            return node;\n" +
          "            var attributeNames = root.getAttributeNames();\n" +
          "            for(var i=0; i<attributeNames.length; i++){\n" +
          "                node[attributeNames[i]] = root.getAttribute(attributeNames[i]);\n" +
          "            }\n" +
          "            node.bounds = root.getClientRects()[0];\n" +
          "            if(node.bounds!==undefined){\n" +
          "               node.normalised_bounds = {};\n" +
          "               node.normalised_bounds.top = (node.bounds.top*webViewScale) + topMargin;\n" +
          "               node.normalised_bounds.bottom = (node.bounds.bottom*webViewScale) + topMargin;\n" +
          "               node.normalised_bounds.left = (node.bounds.left*webViewScale) + leftMargin;\n" +
          "               node.normalised_bounds.right = (node.bounds.right*webViewScale) + leftMargin;\n" +
          "            }\n" +
          "            if(node.tag !== 'html')\n" +
          "            node.innerText = root.innerText;\n" +
          "            node.value = root.value;\n" +
          "            node.children = [];\n" +
          "            var childs = root.children.length;\n" +
          "            for(var child=0;child<childs;child++){\n" +
          "                 node.children.push(jinyFetchClientHierarchy(root.children[child]));\n"+
          "            }\n" +
          "        }\n" +
          "        return node\n" +
          "    }\n" +
          "    var layout = jinyFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
          "    return JSON.stringify(layout)\n" +
          "}(${webViewScale},${topMargin},${leftMargin}));"
              .replace("${webViewScale}", webView.getScale() + "")
              .replace("${topMargin}", webViewLocationY + "")
              .replace("${leftMargin}", webViewLocationX + "");

      // evaluateJavascript needs KITKAT; older devices get onError, which the builder still turns
      // into reporting the layout.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        webView.evaluateJavascript(
            javascript,
            new ValueCallback<String>() {
              @Override
              public void onReceiveValue(String value) {
                webView.getSettings().setJavaScriptEnabled(javaScriptWasEnabled);

                // evaluateJavascript hands back the stringified layout as a quoted JSON string, so
                // reading one string token with a lenient reader unescapes it once. A null or
                // non-string result leaves webChildren unchanged.
                JsonReader reader = new JsonReader(new StringReader(value));
                reader.setLenient(true);
                try {
                  if (reader.peek() != JsonToken.NULL) {
                    if (reader.peek() == JsonToken.STRING) {
                      layoutInfo.webChildren = reader.nextString();
                    }
                  }
                } catch (IOException e) {
                  // If reading fails, the raw value is unescaped by hand instead.
                  layoutInfo.webChildren = getFormattedHtmlValue(value);
                } finally {
                  try {
                    reader.close();
                  } catch (IOException e) {
                    layoutInfo.webChildren = getFormattedHtmlValue(value);
                  }
                }

                if (listener != null) {
                  listener.onFinish();
                }
              }

              // Escaped quotes and backslashes are replaced before the single-letter escapes, and
              // any backslashes left are then stripped. Example: {\"tag\":\"p\"} becomes
              // {"tag":"p"}.
              private String getFormattedHtmlValue(String value) {
                value = value.replace("\\u003C", "<");
                value = value.replace("\\\"", "\"");
                value = value.replace("\\\\", "\\");
                value = value.replace("\\'", "'");
                value = value.replace("\\'", "'");
                value = value.replace("\\b", "\b");
                value = value.replace("\\n", "\n");
                value = value.replace("\\t", "\t");
                value = value.replace("\\f", "\f");
                value = value.replace("\\r", "\r");
                value = value.replace("\\", "");
                return value;
              }
            });

      } else {
        webView.getSettings().setJavaScriptEnabled(javaScriptWasEnabled);
        listener.onError("Non Supporting OS version");

      }
    });
  }
}
