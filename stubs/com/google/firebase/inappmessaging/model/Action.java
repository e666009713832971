/*
 * Stand-in for Firebase In-App Messaging, which no registry here serves: only the names and
 * members that InAppMessagingPlugin calls. The action of a clicked message.
 */
package com.google.firebase.inappmessaging.model;

public class Action {
}
