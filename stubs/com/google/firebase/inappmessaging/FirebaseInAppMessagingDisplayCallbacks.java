/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The display's callbacks and the reasons a message cannot be shown.
 */
package com.google.firebase.inappmessaging;

public interface FirebaseInAppMessagingDisplayCallbacks {

    /** Why a message could not be shown. */
    enum InAppMessagingErrorReason {
        UNSPECIFIED_RENDER_ERROR,
        IMAGE_FETCH_ERROR,
        IMAGE_DISPLAY_ERROR
    }
}
