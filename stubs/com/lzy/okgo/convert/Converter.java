// Stand-in for OkGo 3's Converter (com.lzy.net:okgo is served by no registry here): turns the HTTP
// response into the type a callback wants. It runs off the main thread.
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
