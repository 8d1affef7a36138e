package com.evnovik.im.core.model

/**
 * value runs 1 to 6, one above ordinal, so the two cannot be swapped.
 */
enum class SessionType(val value: Int) {
  // 音视频
  CALL_VIDEO_OUT(1),    //视频通话（拨出）
  CALL_VIDEO_IN(2),    //视频通话（接听）
  CALL_VIDEO_MISSED(3),  //视频通话（未接听）
  CALL_VOICE_OUT(4),      // 语音通话（拨出）
  CALL_VOICE_IN(5),       // 语音通话（接听）
  CALL_VOICE_MISSED(6);  //语音通话（未接听）
}
