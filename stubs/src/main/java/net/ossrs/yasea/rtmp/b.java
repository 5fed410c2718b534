// Stand-in for yasea's RtmpPublisher (not served here): only its event handler type is used.
package net.ossrs.yasea.rtmp;

public interface b {

    /** EventHandler */
    interface a_2 {
        /** onRtmpConnecting */
        void a(String msg);

        /** onRtmpConnected */
        void b(String msg);

        /** onRtmpVideoStreaming */
        void c(String msg);

        /** onRtmpAudioStreaming */
        void d(String msg);

        /** onRtmpStopped */
        void e(String msg);

        /** onRtmpDisconnected */
        void f(String msg);

        /** onRtmpOutputFps */
        void a(double fps);

        /** onRtmpError */
        void a(Exception e);
    }
}
