package com.evnovik.im.common.listener;

import com.google.gson.Gson;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

/**
 * An OkGo callback that parses the JSON body into T, the type argument the subclass gives, and
 * hands the parsed body to onSuccess(T).
 */
public abstract class JsonCallback<T> extends AbsCallback<T> {
    private static final Gson GSON = new Gson();

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) return null;
        try {
            return GSON.fromJson(body.charStream(), bodyType());
        } finally {
            response.close();
        }
    }

    private Type bodyType() {
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return Object.class;
    }

    @Override
    public void onSuccess(Response<T> response) {
        onSuccess(response.body());
    }

    protected void onSuccess(T data) {
    }
}
