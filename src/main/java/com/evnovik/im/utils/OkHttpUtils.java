package com.evnovik.im.utils;

import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.service.WebSocketService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The HTTP client of the app's requests: 30 s timeouts, shared connection pool; an answer that
 * the account is banned or the token expired opens the login screen.
 */
public final class OkHttpUtils {
    private static OkHttpClient okHttpClient;

    private OkHttpUtils() {
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    // A signed-in user whose account is banned (-10005) or whose token expired (401) goes back to the
                    // login screen, which says why.
                    .addInterceptor(chain -> {
                        Response response = chain.proceed(chain.request());
                        MediaType type = response.body() == null ? null : response.body().contentType();
                        if (type != null && "json".equals(type.subtype())) {
                            Object answer = null;
                            try {
                                answer = JSON.parse(response.peekBody(Long.MAX_VALUE).string());
                            } catch (JSONException e) {
                                // A fetched file of the JSON type need not be an answer.
                            }
                            int status = answer instanceof JSONObject ? ((JSONObject) answer).getIntValue("status") : 0;
                            if ((status == -10005 || status == 401) && AppSharePre.getPersonalInfo() != null) {
                                WebSocketService.signOut(MyApplication.getContext(), status);
                            }
                        }
                        return response;
                    })
                    .build();
        }
        return okHttpClient;
    }
}
