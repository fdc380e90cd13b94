// Stand-in for Flutter's engine (not served): tracks which platform view holds the focus. a and c
// are the two kinds of platform view's focus listeners; both report gained and lost focus.
package io.flutter.plugin.platform;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformViewCreationRequest;

public class PlatformViewsController {
    public Integer focusedViewId;

    public static void a(PlatformViewsController controller, PlatformViewCreationRequest request, View view, boolean hasFocus) {
        controller.focusChanged(request.viewId, hasFocus);
    }

    public static void c(PlatformViewsController controller, PlatformViewCreationRequest request, View view, boolean hasFocus) {
        controller.focusChanged(request.viewId, hasFocus);
    }

    private void focusChanged(int viewId, boolean hasFocus) {
        if (hasFocus) {
            focusedViewId = viewId;
        } else if (Integer.valueOf(viewId).equals(focusedViewId)) {
            focusedViewId = null;
        }
    }
}
