// Stand-in for Flutter's engine (not served): Dart's request for a platform view with an id.
package io.flutter.embedding.engine.systemchannels;

public class PlatformViewCreationRequest {
    public final int viewId;

    public PlatformViewCreationRequest(int viewId) {
        this.viewId = viewId;
    }
}
