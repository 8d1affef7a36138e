/*
 * Supplies VideoChatHelper instances built from the activity's params_2, which must be non-null,
 * its EGL context and a callback that points back to this factory.
 */
package com.rendara.bluebean

import kotlin.jvm.functions.Function0
import utils.VideoChatHelper

class VideoChatHelperFactory constructor(val activity: VideoActivity) : Function0<VideoChatHelper?>{
    override fun invoke(): VideoChatHelper {
        return VideoChatHelper(activity, activity.params_2!!, activity.rootEglBase?.eglBaseContext, VideoChatHelperCallback(this))
    }
}
