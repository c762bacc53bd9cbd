/*
 * Receives JPush notification callbacks and turns each message's extras JSON into a
 * NotificationInfo for NotificationRouter. An arrival becomes a receive event, and a tap launches
 * the app and fires an open event. A message whose extras fail to parse is logged and dropped.
 */
package cn.renvodor.v6app.push;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.getcapacitor.JSObject;

import org.json.JSONException;

public class JiGuangMessageReceiver extends JPushMessageReceiver {
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        NotificationInfo notificationInfo = buildNotificationInfo(notificationMessage);
        if (notificationInfo == null) {
            return;
        }
        NotificationRouter.fireReceiveEvent(context, notificationInfo);
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        NotificationInfo notificationInfo = buildNotificationInfo(notificationMessage);
        if (notificationInfo == null) {
            return;
        }
        NotificationRouter.launchAppAndFireOpen(context, notificationInfo);
    }

    /**
     * @return null 解析数据失败
     */
    @Nullable
    private static NotificationInfo buildNotificationInfo(NotificationMessage notificationMessage) {
        // Extras that are not valid JSON throw JSONException and end here with null, so both
        // callbacks return without routing anything.
        String extras = notificationMessage.notificationExtras;
        JSObject extraJsObj;
        try {
            extraJsObj = new JSObject(extras);
        } catch (JSONException e) {
            Log.e("JiGuangMessageReceiver", "解析通知消息失败", e);
            return null;
        }

        // The badge is the sum of both counts, e.g. msgCount 3 and taskCount 2 give badgeNumber 5;
        // a missing count is 0.
        int msgCount = extraJsObj.getInteger("msgCount", 0);
        int taskCount = extraJsObj.getInteger("taskCount", 0);
        NotificationInfo.NotificationInfoBuilder builder = new NotificationInfo.NotificationInfoBuilder();

        // Extras keys mostly map one-to-one, but taskType is stored as sortmemo and startTime as
        // starttime, and the description comes from the notification body rather than the extras.
        return builder
                .setTaskId(extraJsObj.getString("taskId"))
                .setDescription(notificationMessage.notificationContent)
                .setStartTime(extraJsObj.getString("startTime"))
                .setComefrom(extraJsObj.getString("comefrom"))
                .setPriority(extraJsObj.getString("priority"))
                .setSortMemo(extraJsObj.getString("taskType"))
                .setMsgCount(msgCount)
                .setTaskCount(taskCount)
                .setBadgeNumber(msgCount + taskCount)
                .build();
    }
}
