/*
 * Uploads locally stored access-log records to the server and clears them once the reply listener
 * runs. onStartCommand makes sure the database handler is running and reads every AccessLogTable
 * row. It wraps each row's AccessLog in a list under the key "accessLogs", turns that into JSON
 * and posts it to ACCESS_LOG_URL. The listener deletes the stored logs and stops the service, and
 * when there are no rows the service stops at once. AccessLogReply is the shape the reply is
 * parsed into.
 */
package com.evlazo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evlazo.database.DbHandler;
import com.evlazo.database.tables.AccessLogTable;
import com.evlazo.models.accessLog.AccessLog;
import com.evlazo.network.ResponseListener;
import com.evlazo.network.SimpleHttpAgent;
import com.evlazo.utils.Device;
import com.evlazo.utils.JsonHandler;
import com.evlazo.utils.UrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessLogService extends Service {

    public AccessLogService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!Device.isActiveNetConnectionAvailable(this.getApplicationContext())) {
            Log.e(AccessLogService.class.getSimpleName(), "no active net connection available");
            this.stopSelf();
        }

        // DbHandler is started on first use so that getDbHandler below has an instance to return.
        if (!DbHandler.isStarted()) {
            DbHandler.start(this.getApplicationContext());
        }

        List<AccessLogTable> accessLogTables = DbHandler.getDbHandler().getAccessLog();

        Log.d("jdoe","access=>"+accessLogTables.size());

        if (accessLogTables != null && accessLogTables.size() > 0) {
            ArrayList<AccessLog> accessLogs = new ArrayList<AccessLog>();
            ArrayList<Long> idList = new ArrayList<Long>();

            for (AccessLogTable accessLogTable : accessLogTables) {
                accessLogs.add(accessLogTable.getAccessLog());
                idList.add(accessLogTable.getTimeStamp());
            }
            HashMap<String, ArrayList<AccessLog>> stringArrayListHashMap = new HashMap<String, ArrayList<AccessLog>>();
            // The server receives a JSON object such as {"accessLogs":[...]}, not a bare array.
            stringArrayListHashMap.put("accessLogs", accessLogs);

            String str = JsonHandler.stringifyNormal(stringArrayListHashMap);
            String url = UrlConstants.ACCESS_LOG_URL;
            SimpleHttpAgent<AccessLogReply> accessLogReplySimpleHttpAgent = new SimpleHttpAgent<AccessLogReply>(AccessLogService.this.getApplicationContext(), url, new ResponseListener<AccessLogReply>() {
                @Override
                public void response(AccessLogReply responseOrbject) {
                    // Deletion happens only here, so the records stay stored until a reply has
                    // been delivered to this listener.
                    DbHandler.getDbHandler().deleteAccessLogAfterUpdate();
                    stopSelf();
                }
            }, AccessLogReply.class);


            accessLogReplySimpleHttpAgent.post(str);
        } else {
            this.stopSelf();
        }
        // START_STICKY asks the system to recreate the service if its process is killed after this
        // returns.
        return START_STICKY;
    }

    /**
     * Reply body parsed by SimpleHttpAgent; success stays false when the reply omits the field.
     */
    public static class AccessLogReply {
        boolean success = false;
        ArrayList<String> errorTimestamps;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public ArrayList<String> getErrorTimestamps() {
            return errorTimestamps;
        }

        public void setErrorTimestamps(ArrayList<String> errorTimestamps) {
            this.errorTimestamps = errorTimestamps;
        }
    }

}
