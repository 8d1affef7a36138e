package com.rendara.lib_rtc.webrtcpeer

import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * One peer connection of a multi-party call, named by connectionId (the other member's user id, or the own
 * id for the connection that publishes the local media), with the remote stream it received.
 */
class NBMPeerConnection(val connectionId: String) {
    var pc: PeerConnection? = null
    var remoteStream: MediaStream? = null
}
