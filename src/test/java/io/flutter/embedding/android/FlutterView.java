package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

/** A view of the host's Flutter embedding, as the hierarchy capture recognises it by class name. */
public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
