/*
 * Describes one call signal: its room, sender, receivers, command and status.
 */
package com.rendara.aillo.core.model

import java.io.Serializable

/**
 * With no arguments it describes a single-chat video call made by the caller, and every other
 * field is null.
 */
data class RtcModel(
  var roomId: String? = null,
  var sender: String? = null,
  var receivers: List<String>? = null,
  var cmd: String? = null,
  var status: String? = null,
  var deviceId: String? = null,
  var messageId: Long? = null,
  var callType: String? = "caller",
  var chatType: String = "single",
  var type: String = "video",
  var rtcServerUrl: String? = null,
  var time: String? = null,
  var second: Int? = null,
  var remoteIdentityKey: String? = null,
  var language: String? = null
) : Serializable
