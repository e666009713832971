/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. A message, with the data that its campaign carries.
 */
package com.google.firebase.inappmessaging.model;

import java.util.Collections;
import java.util.Map;

public class InAppMessage {

    private final Map<String, String> data;

    public InAppMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    /** The message's data. */
    public Map<String, String> getData() {
        return data;
    }
}
