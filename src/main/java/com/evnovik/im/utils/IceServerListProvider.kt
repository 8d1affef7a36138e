/*
 * Builds the ICE server list handed to WebRTC for NAT traversal. It holds one STUN entry given as
 * a URL list, then STUN and TURN entries for two more hosts. Every call returns a new LinkedList.
 */
package com.evnovik.im.utils

import java.util.LinkedList
import kotlin.jvm.functions.Function0
import org.webrtc.PeerConnection

/**
 *
 * description ICE 服务器列表
 *
 */
internal object IceServerListProvider : Function0<LinkedList<PeerConnection.IceServer>> {

    override fun invoke(): LinkedList<PeerConnection.IceServer> {
        val iceServers = LinkedList<PeerConnection.IceServer>()

        iceServers.add(
                PeerConnection.IceServer.builder(listOf("stun:stun1.l.google.com:19302"))
                        .createIceServer()
        )

        val iceServer1 = PeerConnection.IceServer.builder("stun:203.0.113.10")
                .createIceServer()
        // TURN entries carry a username and password; STUN entries do not.
        val turnICEServer1 = PeerConnection.IceServer.builder("turn:203.0.113.10")
                .setUsername("YOUR_TURN_USERNAME")
                .setPassword("YOUR_TURN_PASSWORD")
                .createIceServer()

        val iceServer2 = PeerConnection.IceServer.builder("stun:203.0.113.20")
                .createIceServer()
        val turnICEServer2 = PeerConnection.IceServer.builder("turn:203.0.113.20")
                .setUsername("YOUR_TURN_USERNAME")
                .setPassword("YOUR_TURN_PASSWORD")
                .createIceServer()
        // After the first entry the list order is TURN 1, STUN 1, STUN 2, TURN 2, which is not the
        // order in which they are built.
        iceServers.add(turnICEServer1)

        iceServers.add(iceServer1)

        iceServers.add(iceServer2)
        iceServers.add(turnICEServer2)


        return iceServers
    }
}
