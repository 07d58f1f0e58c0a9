// Stand-in for the OneSignal SDK (3.x) and its push service, which can't be had here: only what MainActivity
// calls. init() registers the opened handler; notificationOpened() delivers a tapped notification to it.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {
    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static NotificationOpenedHandler openedHandler;

    /**
     * The context is ignored here, unlike the SDK, whose builder keeps it for init().
     */
    public static Builder startInit(Context context) {
        return new Builder();
    }

    // What the push service does when the user opens a notification.
    public static void notificationOpened(String title, String body, JSONObject additionalData) {
        if (openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenResult(title, body, additionalData));
    }

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        // no push service here: how notifications show in focus, and unsubscribing, change nothing
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }
}
