/*
 * Stand-in for Firebase Crashlytics: the real one reports crashes to the maker's Google project.
 * With nowhere to report to, the collection switch does nothing.
 */
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
