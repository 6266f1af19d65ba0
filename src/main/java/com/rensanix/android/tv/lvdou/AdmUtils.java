/*
 * Sends user requests to the chosen admin line over the shared OkHttp client. index() fetches the
 * user's info with the saved token, and autoLogon() posts the device id. Both go through
 * enqueue(), which runs the call asynchronously and posts the body or an error to the callback on
 * the main thread.
 */
package com.rensanix.android.tv.lvdou;

import androidx.annotation.NonNull;

import com.github.catvod.net.OkHttp;
import com.rensanix.android.tv.App;
import com.rensanix.android.tv.impl.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/** User calls of the admin line; replies reach the callback on the main thread. */
public class AdmUtils {

    public void index(Callback callback) {
        // With no saved user the token is empty and is still sent as an empty query value.
        HttpUrl url = HttpUrl.get(Utils.getApi("api/user/index")).newBuilder().addQueryParameter("token", HawkUser.getToken()).build();
        enqueue(new Request.Builder().url(url).build(), callback);
    }

    /** login true logs a registered device in; false registers the device. */
    public void autoLogon(Callback callback, boolean login) {
        FormBody body = new FormBody.Builder().add("device_id", Utils.getDeviceId()).add("login", login ? "1" : "0").build();
        enqueue(new Request.Builder().url(Utils.getApi("api/user/autologon")).post(body).build(), callback);
    }

    private void enqueue(Request request, Callback callback) {
        OkHttp.client().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                App.post(() -> callback.error(e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here on the network thread; only the resulting string crosses
                // to the main thread.
                String body = response.body().string();
                // A non-success reply reports only its status code, such as HTTP 404, and its body
                // is dropped.
                if (response.isSuccessful()) App.post(() -> callback.success(body));
                else App.post(() -> callback.error("HTTP " + response.code()));
            }
        });
    }
}
