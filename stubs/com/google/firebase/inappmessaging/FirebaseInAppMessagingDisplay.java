/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. What shows the messages.
 */
package com.google.firebase.inappmessaging;

public interface FirebaseInAppMessagingDisplay {
}
