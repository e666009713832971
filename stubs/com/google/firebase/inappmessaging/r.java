/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The instance holds the enabled and suppressed flags, the
 * registered listeners of each kind and the display.
 */
package com.google.firebase.inappmessaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class r {

    private static final r INSTANCE = new r();

    final Set<s> dismissListeners = new CopyOnWriteArraySet<>();
    final Set<t> clickListeners = new CopyOnWriteArraySet<>();
    final Set<v> impressionListeners = new CopyOnWriteArraySet<>();
    final Set<w> displayErrorListeners = new CopyOnWriteArraySet<>();
    volatile boolean automaticDataCollectionEnabled = true;
    volatile boolean messagesSuppressed = false;
    volatile FirebaseInAppMessagingDisplay display;

    /** The app's instance. */
    public static r g() {
        return INSTANCE;
    }

    /** Enables or disables automatic data collection. */
    public void k(boolean enabled) {
        automaticDataCollectionEnabled = enabled;
    }

    /** Suppresses or restores the display of messages. */
    public void m(boolean suppressed) {
        messagesSuppressed = suppressed;
    }

    public void a(s listener) {
        dismissListeners.add(listener);
    }

    public void b(t listener) {
        clickListeners.add(listener);
    }

    public void c(v listener) {
        impressionListeners.add(listener);
    }

    public void d(w listener) {
        displayErrorListeners.add(listener);
    }

    /** Sets the display that shows the messages. */
    public void l(FirebaseInAppMessagingDisplay display) {
        this.display = display;
    }
}
