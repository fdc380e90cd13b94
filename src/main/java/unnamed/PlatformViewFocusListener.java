/*
 * Forwards focus changes on a view to static PlatformViewsController handlers, passing the stored
 * controller and creation request along with the view and its new focus state.
 */
package unnamed;

import android.view.View;

import io.flutter.embedding.engine.systemchannels.PlatformViewCreationRequest;
import io.flutter.plugin.platform.PlatformViewsController;

public final class PlatformViewFocusListener implements View.OnFocusChangeListener {
    public final PlatformViewCreationRequest req;
    public final PlatformViewsController ctr;
    public final int kind;

    /**
     * kind is final, so each listener instance routes every focus change to the same handler.
     */
    public PlatformViewFocusListener(PlatformViewsController ctr, PlatformViewCreationRequest req, int kind) {
        this.kind = kind;
        this.ctr = ctr;
        this.req = req;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // kind selects the handler: 0 calls a, any other value calls c, so one listener class
        // serves both cases.
        switch (kind) {
            case 0: {
                PlatformViewsController.a(ctr, req, view, hasFocus);
                break;
            }
            default:
                PlatformViewsController.c(ctr, req, view, hasFocus);
        }
    }
}
