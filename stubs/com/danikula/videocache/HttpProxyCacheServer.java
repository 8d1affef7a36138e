// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache, served by no
// registry here): the player is given the video's own URL, so it streams it without a local
// caching proxy.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
