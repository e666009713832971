/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The instance holds the enabled and suppressed flags, the
 * registered listeners of each kind and the display.
 */
package com.google.firebase.inappmessaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseInAppMessaging {

    private static final FirebaseInAppMessaging INSTANCE = new FirebaseInAppMessaging();

    final Set<FirebaseInAppMessagingDismissListener> dismissListeners = new CopyOnWriteArraySet<>();
    final Set<FirebaseInAppMessagingClickListener> clickListeners = new CopyOnWriteArraySet<>();
    final Set<FirebaseInAppMessagingImpressionListener> impressionListeners = new CopyOnWriteArraySet<>();
    final Set<FirebaseInAppMessagingDisplayErrorListener> displayErrorListeners = new CopyOnWriteArraySet<>();
    volatile boolean automaticDataCollectionEnabled = true;
    volatile boolean messagesSuppressed = false;
    volatile FirebaseInAppMessagingDisplay display;

    /** The app's instance. */
    public static FirebaseInAppMessaging getInstance() {
        return INSTANCE;
    }

    /** Enables or disables automatic data collection. */
    public void setAutomaticDataCollectionEnabled(boolean enabled) {
        automaticDataCollectionEnabled = enabled;
    }

    /** Suppresses or restores the display of messages. */
    public void setMessagesSuppressed(boolean suppressed) {
        messagesSuppressed = suppressed;
    }

    public void addDismissListener(FirebaseInAppMessagingDismissListener listener) {
        dismissListeners.add(listener);
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    public void addImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        impressionListeners.add(listener);
    }

    public void addDisplayErrorListener(FirebaseInAppMessagingDisplayErrorListener listener) {
        displayErrorListeners.add(listener);
    }

    /** Sets the display that shows the messages. */
    public void setMessageDisplayComponent(FirebaseInAppMessagingDisplay display) {
        this.display = display;
    }
}
