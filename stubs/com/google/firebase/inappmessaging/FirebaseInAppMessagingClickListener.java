/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. Told when a message is clicked.
 */
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

public interface FirebaseInAppMessagingClickListener {
    void messageClicked(InAppMessage inAppMessage, Action action);
}
