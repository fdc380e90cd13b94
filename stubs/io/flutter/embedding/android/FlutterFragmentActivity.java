// Stand-in for Flutter's engine (not served): the fragment-based Flutter host activity.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterFragmentActivity extends Activity {
}
