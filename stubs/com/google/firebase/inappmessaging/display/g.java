/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The app's display.
 */
package com.google.firebase.inappmessaging.display;

import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;

public class g implements FirebaseInAppMessagingDisplay {

    private static final g INSTANCE = new g();

    public static g t() {
        return INSTANCE;
    }
}
