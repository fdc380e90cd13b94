// Stand-in for Firebase Cloud Messaging's message (a server that commands devices): the raw
// extras, and the data map that the receiving service builds from them once.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.collection.SimpleArrayMap;

public final class RemoteMessage {
    public final Bundle bundle;
    public SimpleArrayMap data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
