// Stand-in for Firebase Cloud Messaging's message (a server that commands devices): the raw
// extras, and the data map that the receiving service builds from them once.
package unnamed;

import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

public final class t30 {
    public final Bundle c;
    public SimpleArrayMap d;

    public t30(Bundle c) {
        this.c = c;
    }
}
