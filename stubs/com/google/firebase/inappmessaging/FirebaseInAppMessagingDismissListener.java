/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. Told when a message is dismissed.
 */
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.InAppMessage;

public interface FirebaseInAppMessagingDismissListener {
    void messageDismissed(InAppMessage inAppMessage);
}
