// Stand-in for the OneSignal SDK's opened-notification result: only the fields MainActivity reads.
package com.onesignal;

import org.json.JSONObject;

/**
 * This stub holds no action field, unlike the SDK's result, which also carries the tapped action.
 */
public class OSNotificationOpenResult {
    public final Notification notification = new Notification();

    OSNotificationOpenResult(String title, String body, JSONObject additionalData) {
        notification.payload.title = title;
        notification.payload.body = body;
        notification.payload.additionalData = additionalData;
    }

    public static class Notification {
        public final Payload payload = new Payload();
    }

    public static class Payload {
        public String title, body;
        public JSONObject additionalData;
    }
}
