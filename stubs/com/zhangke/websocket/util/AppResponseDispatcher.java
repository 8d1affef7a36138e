// Stand-in for the 0xZhangKe WebSocket library's AppResponseDispatcher (com.zhangke.websocket,
// served by no registry here): the IM socket's dispatcher, which hands every text frame on to the
// listeners as it came.
package com.zhangke.websocket.util;

import com.zhangke.websocket.SimpleDispatcher;

public class AppResponseDispatcher extends SimpleDispatcher {
}
