/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The app's display.
 */
package com.google.firebase.inappmessaging.display;

public class FirebaseInAppMessagingDisplay implements com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay {

    private static final FirebaseInAppMessagingDisplay INSTANCE = new FirebaseInAppMessagingDisplay();

    public static FirebaseInAppMessagingDisplay getInstance() {
        return INSTANCE;
    }
}
