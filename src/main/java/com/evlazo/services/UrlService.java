/*
 * On each start command, fetches a configuration object from the server and, when the reply is
 * non-null, overwrites static quick-bits URL fields in UrlConstants so that later requests use the
 * configured base. The service stops itself after one reply or one error.
 */
package com.evlazo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evlazo.network.BaseHttpAgent;
import com.evlazo.network.ContextErrorListener;
import com.evlazo.network.ResponseListener;
import com.evlazo.utils.UrlConstants;

import java.util.HashMap;

public class UrlService extends Service {

    public UrlService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getUrl();
        return Service.START_STICKY;
    }

    private void getUrl() {
        String url = UrlConstants.META_CONFIGURATION;
        BaseHttpAgent<ServerConfiguredUrl> simpleHttpAgent = new BaseHttpAgent<ServerConfiguredUrl>(this, new HashMap<String, String>(),
                url, new ResponseListener<ServerConfiguredUrl>() {
            @Override
            public void response(ServerConfiguredUrl responseObject) {
                if(responseObject!=null){
                    UrlConstants.QUICK_BITS = responseObject.quickBitUrl;
                    // Order matters here: QUICK_BITS_BASE must be set before the two article URLs
                    // that are built from it. For example, a base "B" gives "B/qbits/article/#",
                    // and the '#' placeholders are kept in the string.
                    UrlConstants.QUICK_BITS_BASE = UrlConstants.QUICK_BITS+"/qbits/";
                    UrlConstants.QUICK_BITS_MEDIA_BASE = UrlConstants.QUICK_BITS;
                    UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_ID= UrlConstants.QUICK_BITS_BASE+"article/#";
                    UrlConstants.GET_DOWNLOAD_Q_BITS_FOR_DATE= UrlConstants.QUICK_BITS_BASE+"article/dated/#/#/#";
                }
                // Runs whether or not the reply was null, so each start ends after a single
                // request.
                stopSelf();
            }
        }, new ContextErrorListener() {
            @Override
            public void handleError(int id, String message) {
                stopSelf();
            }
        }, ServerConfiguredUrl.class, true);
        simpleHttpAgent.get();

    }

    public static class ServerConfiguredUrl{
        // Public, so the JSON parser (public fields and accessors only) fills it from the reply.
        public String quickBitUrl = "http://quickbits.staging.example";
    }

}
