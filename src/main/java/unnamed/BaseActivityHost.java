/*
 * Base for hosts tied to one FlutterFragmentActivity: the constructor stores it in both activity
 * fields, creates a Handler bound to the constructing thread's Looper, and gives each host its own
 * new ChildManager.
 */
package unnamed;

import android.os.Handler;

import io.flutter.embedding.android.FlutterFragmentActivity;

// Base class holding the FlutterFragmentActivity host, a Handler and a manager instance.
public abstract class BaseActivityHost extends ContainerBase {
    public final FlutterFragmentActivity activity;
    public final FlutterFragmentActivity hostActivity;
    public final Handler mainHandler;
    public final ChildManager taskQueue;

    public BaseActivityHost(FlutterFragmentActivity flutterFragmentActivity) {
        this.activity = flutterFragmentActivity;
        this.hostActivity = flutterFragmentActivity;
        this.mainHandler = new Handler();
        this.taskQueue = new ChildManager();
    }
}
