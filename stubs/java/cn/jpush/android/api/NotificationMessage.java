// Stand-in for the JPush client SDK's notification message, which no registry serves: the fields
// the app reads.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationContent;
    public String notificationExtras;
}
