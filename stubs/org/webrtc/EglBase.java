/*
 * Stand-in for WebRTC's EglBase (org.webrtc, a native renderer that cannot run on the JVM). It makes no EGL
 * context: the context it hands out only ties renderers, capturers and codec factories to one owner.
 */
package org.webrtc;

public interface EglBase {

    /** The shared context that renderers and capturers are initialised with. */
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private Context context = new Context() {
            };

            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
                context = null;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
