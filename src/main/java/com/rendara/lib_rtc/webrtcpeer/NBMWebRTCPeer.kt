/*
 * Builds one PeerConnectionFactory in initialize. It then keeps a single local stream from
 * startLocalMedia and a map of peer connections keyed by connection id, each created on its first
 * generateOffer. Events from WebRTC come back through Sdp and PcObserver to the Observer, together
 * with the matching NBMPeerConnection. Renderers for a member are remembered in pendingSinks, so a
 * renderer attached before that member's stream arrives is hooked up in onAddStream. initialize
 * must run before startLocalMedia or generateOffer.
 */
package com.rendara.lib_rtc.webrtcpeer

import android.content.Context
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.AudioTrack

/**
 * The WebRTC side of a multi-party call: one local stream (microphone and camera) and one peer connection
 * per member, each named by a connection id. generateOffer makes an offer for a connection (sending the local
 * stream, or only receiving); the answer and remote candidates come back through processAnswer and
 * addRemoteIceCandidate. Renderers are attached to the local stream or to a member's remote stream.
 */
class NBMWebRTCPeer(
    private val config: NBMMediaConfiguration,
    private val context: Context,
    private val observer: Observer
) {
    /**
     * Receives each result together with the connection it concerns; calls from Sdp and PcObserver
     * arrive on WebRTC's own threads, while onInitialize is posted to the main thread.
     */
    interface Observer {
        fun onInitialize()
        fun onLocalSdpOfferGenerated(localSdpOffer: SessionDescription, connection: NBMPeerConnection?)
        fun onLocalSdpAnswerGenerated(localSdpAnswer: SessionDescription?, connection: NBMPeerConnection?)
        fun onIceCandidate(localIceCandidate: IceCandidate, connection: NBMPeerConnection)
        fun onIceStatusChanged(state: PeerConnection.IceConnectionState?, connection: NBMPeerConnection?)
        fun onRemoteStreamAdded(stream: MediaStream?, connection: NBMPeerConnection?)
        fun onRemoteStreamRemoved(stream: MediaStream?, connection: NBMPeerConnection?)
        fun onPeerConnectionError(error: String?)
        fun onDataChannel(dataChannel: DataChannel?, connection: NBMPeerConnection?)
        fun onBufferedAmountChange(previousAmount: Long, connection: NBMPeerConnection?, channel: DataChannel?)
        fun onStateChange(connection: NBMPeerConnection?, channel: DataChannel?)
        fun onMessage(buffer: DataChannel.Buffer?, connection: NBMPeerConnection?, channel: DataChannel?)
        fun getStats(stats: RTCStatsReport?, nbmPeerConnection: NBMPeerConnection?)
    }

    private var factory: PeerConnectionFactory? = null
    /**
     * Insertion-ordered and keyed by connection id; an entry exists from the first generateOffer
     * for that id until closeConnection.
     */
    private val connections = LinkedHashMap<String, NBMPeerConnection>()
    /**
     * Renderer wanted for each connection id, kept even before the stream exists; every access
     * holds this map's monitor, so attaching and onAddStream see each other's writes.
     */
    private val pendingSinks = HashMap<String, VideoSink>()
    private var localStream: MediaStream? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    fun initialize() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions())
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
        android.os.Handler(android.os.Looper.getMainLooper()).post { observer.onInitialize() } // after initialize() returns, as its caller expects
    }

    fun startLocalMedia() {
        // Does nothing before initialize, and a second call keeps the existing stream.
        val f = factory ?: return
        if (localStream != null) return
        val stream = f.createLocalMediaStream("NBMS")
        localAudioTrack = f.createAudioTrack("NBMa0", f.createAudioSource(MediaConstraints())).also { stream.addTrack(it) }
        val enumerator = Camera1Enumerator(false)
        // ANY and FRONT both look for a front camera; only BACK asks for a back one.
        val wantFront = config.cameraPosition != NBMMediaConfiguration.NBMCameraPosition.BACK
        // Falls back to the first device when none faces the wanted way: with devices [front,
        // back] and BACK, the back one is taken; with only a front device, that one is taken
        // anyway.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == wantFront } ?: enumerator.deviceNames.firstOrNull()
        // With no camera, capturer stays null and the stream carries audio only.
        capturer = name?.let { enumerator.createCapturer(it, null) }
        capturer?.let {
            val source = f.createVideoSource(false)
            textureHelper = SurfaceTextureHelper.create("NBMCaptureThread", eglContext)
            it.initialize(textureHelper, context.applicationContext, source.capturerObserver)
            val format = config.receiverVideoFormat
            // The frame rate is truncated to whole frames, so 29.97 becomes 29.
            it.startCapture(format.width, format.height, format.frameRate.toInt())
            videoSource = source
            localVideoTrack = f.createVideoTrack("NBMv0", source).also { track -> stream.addTrack(track) }
        }
        localStream = stream
    }

    fun stopLocalMedia() {
        try {
            capturer?.stopCapture()
        } catch (e: InterruptedException) {
            // stopCapture can be interrupted while it waits; the interrupt flag is set again so
            // the caller still sees it, and disposal goes on.
            Thread.currentThread().interrupt()
        }
        capturer?.dispose()
        capturer = null
        videoSource?.dispose()
        videoSource = null
        textureHelper?.dispose()
        textureHelper = null
        localStream?.dispose()
        localStream = null
        // The track references are dropped with the stream, so enableLocalVideo, enableAudio and
        // local rendering do nothing until startLocalMedia runs again.
        localVideoTrack = null
        localAudioTrack = null
    }

    /** An offer for connectionId: sending the local stream when includeLocalMedia, else only receiving. */
    fun generateOffer(connectionId: String, includeLocalMedia: Boolean) {
        // Without a factory, the failure goes to onPeerConnectionError and no connection is
        // created.
        val f = factory ?: return observer.onPeerConnectionError("not initialized")
        val connection = connections[connectionId] ?: NBMPeerConnection(connectionId).also { connections[connectionId] = it }
        // An existing connection is reused; a new one gets an empty ICE server list.
        val pc = connection.pc ?: f.createPeerConnection(PeerConnection.RTCConfiguration(ArrayList()), PcObserver(connection))
        connection.pc = pc
        if (includeLocalMedia) localStream?.let { pc.addStream(it) }
        val constraints = MediaConstraints()
        // Receiving is asked for only when not sending: the publishing connection
        // (includeLocalMedia true) sets both values to false, and a member's connection sets both
        // to true.
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", (!includeLocalMedia).toString()))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", (!includeLocalMedia).toString()))
        // The offer reaches the observer only after it has been set as the local description; a
        // failure at either step goes to onPeerConnectionError instead.
        pc.createOffer(object : Sdp(connection) {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(object : Sdp(connection) {
                    override fun onSetSuccess() = observer.onLocalSdpOfferGenerated(sdp, connection)
                }, sdp)
            }
        }, constraints)
    }

    fun processAnswer(remoteAnswer: SessionDescription, connectionId: String) {
        // An answer for an unknown connection id is dropped; a failure to apply it is reported
        // through Sdp.
        val connection = connections[connectionId] ?: return
        connection.pc?.setRemoteDescription(Sdp(connection), remoteAnswer)
    }

    fun addRemoteIceCandidate(remoteIceCandidate: IceCandidate, connectionId: String) {
        // Candidates for a missing or closed connection are dropped without a report.
        connections[connectionId]?.pc?.addIceCandidate(remoteIceCandidate)
    }

    fun closeConnection(connectionId: String) {
        // Removing the entry first means no later call finds this connection; the remembered
        // renderer is detached from its remote video before close and dispose.
        connections.remove(connectionId)?.let { connection ->
            synchronized(pendingSinks) { pendingSinks[connectionId] }?.let { sink -> connection.remoteStream?.videoTracks?.forEach { it.removeSink(sink) } }
            connection.pc?.close()
            connection.pc?.dispose()
            connection.pc = null
        }
        // Runs even when no connection existed, so a renderer attached for an id that never
        // connected is forgotten too.
        synchronized(pendingSinks) { pendingSinks.remove(connectionId) }
    }

    fun close() {
        // Walks a copy of the keys because closeConnection removes entries from the map. The
        // factory is disposed only after all of its connections, and the local stream is left to
        // stopLocalMedia.
        connections.keys.toList().forEach { closeConnection(it) }
        factory?.dispose()
        factory = null
    }

    /** Shows the stream of connectionId on renderer, or the local camera when connectionId is null. */
    fun attachRendererToRemoteStream(connectionId: String?, renderer: SurfaceViewRenderer) {
        if (connectionId == null) {
            // The local camera has no pending slot: if there is no video track yet, nothing is
            // attached.
            localVideoTrack?.addSink(renderer)
            return
        }
        synchronized(pendingSinks) {
            // The renderer is remembered first, so onAddStream attaches it if the stream arrives
            // later; only the first remote video track is shown.
            pendingSinks[connectionId] = renderer
            connections[connectionId]?.remoteStream?.videoTracks?.firstOrNull()?.addSink(renderer)
        }
    }

    fun unattachRendererToRemoteStream(renderer: SurfaceViewRenderer) {
        // Entries are compared by identity, so every id showing this renderer drops it; then each
        // remote video track lets it go.
        synchronized(pendingSinks) { pendingSinks.entries.removeAll { it.value === renderer } }
        connections.values.forEach { c -> c.remoteStream?.videoTracks?.forEach { it.removeSink(renderer) } }
    }

    fun unattachRendererToLocalStream(renderer: SurfaceViewRenderer) {
        localVideoTrack?.removeSink(renderer)
    }

    fun enableLocalVideo(enable: Boolean) {
        localVideoTrack?.setEnabled(enable)
    }

    fun enableAudio(enable: Boolean) {
        localAudioTrack?.setEnabled(enable)
    }

    fun switchCameraPosition() {
        capturer?.switchCamera(null)
    }

    /** Asks the statistics of connectionId's connection (delivered to getStats); false when there is none. */
    fun startStats(connectionId: String): Boolean {
        val connection = connections[connectionId] ?: return false
        val pc = connection.pc ?: return false
        // The report comes back later through Observer.getStats; true only means the request was
        // made.
        pc.getStats { observer.getStats(it, connection) }
        return true
    }

    /**
     * Default SdpObserver: success does nothing unless a subclass overrides it, and every create
     * or set failure goes to onPeerConnectionError.
     */
    private open inner class Sdp(val connection: NBMPeerConnection) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) = observer.onPeerConnectionError(error)
        override fun onSetFailure(error: String?) = observer.onPeerConnectionError(error)
    }

    private inner class PcObserver(val connection: NBMPeerConnection) : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) = observer.onIceStatusChanged(newState, connection)
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidate(candidate: IceCandidate) = observer.onIceCandidate(candidate, connection)
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream) {
            // Storing the stream and reading the pending renderer under one lock pairs with
            // attachRendererToRemoteStream, so whichever runs second attaches the renderer.
            synchronized(pendingSinks) {
                connection.remoteStream = stream
                pendingSinks[connection.connectionId]?.let { sink -> stream.videoTracks.firstOrNull()?.addSink(sink) }
            }
            observer.onRemoteStreamAdded(stream, connection)
        }
        override fun onRemoveStream(stream: MediaStream?) {
            // The entry in pendingSinks stays, so a stream added again for this connection is
            // shown on the same renderer.
            connection.remoteStream = null
            observer.onRemoteStreamRemoved(stream, connection)
        }
        override fun onDataChannel(dataChannel: DataChannel) {
            // The channel observer is registered before the app hears of the channel, so its
            // events carry this connection from the start.
            dataChannel.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount, connection, dataChannel)
                override fun onStateChange() = observer.onStateChange(connection, dataChannel)
                override fun onMessage(buffer: DataChannel.Buffer?) = observer.onMessage(buffer, connection, dataChannel)
            })
            observer.onDataChannel(dataChannel, connection)
        }
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    companion object {
        /**
         * Created on first use and shared by every instance in the process.
         */
        private val rootEglBase: EglBase by lazy { EglBase.create() }

        /** The EGL context shared by the renderers and the camera of the call. */
        @get:JvmName("eglContextValue")
        val eglContext: EglBase.Context
            get() = rootEglBase.eglBaseContext

        /**
         * The property's getter is renamed on the JVM because its default name would clash with
         * this function's signature.
         */
        fun getEglContext(): EglBase.Context = eglContext
    }
}
