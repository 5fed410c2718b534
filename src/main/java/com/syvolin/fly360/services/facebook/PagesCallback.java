/*
 * Turns a finished Graph response into Page objects and sends them to every client registered with
 * the service. Error responses and parse failures reach no client.
 */
package com.syvolin.fly360.services.facebook;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

class PagesCallback implements GraphRequest.Callback {

    /**
     * Weak, so a pending Graph request does not keep the service reachable. If the service is
     * gone, the parsed pages are discarded.
     */
    private final WeakReference<FacebookApiService> serviceRef;

    private final Gson gson;

    PagesCallback(FacebookApiService apiService) {
        serviceRef = new WeakReference<>(apiService);
        gson = new Gson();
    }

    @Override
    public void onCompleted(GraphResponse response) {
        // A response carrying an error is dropped without any message to clients.
        if (response.getError() == null) {
            dispatchPages(response);
        }
    }

    private void dispatchPages(GraphResponse response) {
        try {
            JsonObject root = gson.fromJson(response.getRawResponse(), JsonObject.class);

            // Reads the "data" array of the raw JSON root into Page objects by their serialized
            // names.
            Page[] pages = gson.fromJson(root.get("data"), Page[].class);

            FacebookApiService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // Each client gets its own Message, since one Message cannot be sent twice. A client
            // whose send fails, such as a dead client, is skipped, and later clients still get the
            // result.
            for (Messenger msgr : service.getMessengers()) {

                // Replies use what 3, the same code clients send to ask for a fetch, with the
                // pages under the "pages" key.
                Message msg = Message.obtain(null, 3, 0, 0);
                Bundle data = new Bundle();
                data.putParcelableArray("pages", pages);
                msg.setData(data);
                try {
                    msgr.send(msg);
                } catch (RemoteException ignoreClient) {
                }
            }
            
        } catch (Exception ignore) {
        }
    }
}
