/*
 * Each invoke returns a new, empty map from String keys to VideoChatHelper.Peer.
 */
package com.evnovik.im.utils

import kotlin.jvm.functions.Function0

/**
 *
 * description  连接节点
 *
 */
internal object PeerMapProvider : Function0<HashMap<String, VideoChatHelper.Peer>> {

    override fun invoke(): HashMap<String, VideoChatHelper.Peer> {
        return HashMap()
    }
}
