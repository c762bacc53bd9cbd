/*
 * Holds the JSON payload sent to JavaScript for one notification. A builder fills fixed keys one
 * setter at a time, and build wraps that same JSObject in the result.
 */
package cn.renvodor.v6app.push;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;

import com.google.common.base.Strings;

public class NotificationInfo {
    /**
     * getData returns this object itself, so a caller's changes show in this NotificationInfo and
     * in its toString output.
     */
    @NonNull
    private final JSObject data;

    @NonNull
    public JSObject getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return getData().toString();
    }

    private NotificationInfo(@NonNull JSObject data) {
        this.data = data;
    }

    public static class NotificationInfoBuilder {
        /**
         * build hands this JSObject to the result without a copy, so setter calls made after build
         * change the built object too.
         */
        private final JSObject data = new JSObject();

        public NotificationInfo build() {
            // No setter here writes type, so payloads built only with these setters carry "0".
            if (Strings.isNullOrEmpty(data.getString("type"))) {
                data.put("type", "0");
            }

            return new NotificationInfo(this.data);
        }

        public NotificationInfoBuilder setBadgeNumber(int badgeCount) {
            data.put("badgeNumber", badgeCount);
            return this;
        }

        public NotificationInfoBuilder setComefrom(String comefrom) {
            data.put("comefrom", comefrom);
            return this;
        }

        public NotificationInfoBuilder setDescription(String description) {
            data.put("description", description);
            return this;
        }

        public NotificationInfoBuilder setMsgCount(int msgCount) {
            data.put("msgCount", msgCount);
            return this;
        }

        public NotificationInfoBuilder setPriority(String priority) {
            data.put("priority", priority);
            return this;
        }

        public NotificationInfoBuilder setSortMemo(String sortMemo) {
            data.put("sortmemo", sortMemo);
            return this;
        }

        public NotificationInfoBuilder setStartTime(String startTime) {
            data.put("starttime", startTime);
            return this;
        }

        public NotificationInfoBuilder setTaskCount(int taskCount) {
            data.put("taskCount", taskCount);
            return this;
        }

        public NotificationInfoBuilder setTaskId(String taskId) {
            data.put("taskId", taskId);
            return this;
        }
    }
}
