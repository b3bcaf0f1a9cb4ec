// Stand-in for the media engine: the helper that turns camera textures into frames. The stand-in's
// camera sends NV21 data, so it only holds the thread name and shared context it was made with.
package cn.rongcloud.rtc.core;

public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /**
     * Empty here; the engine's helper stops its thread and frees its texture on dispose.
     */
    public void dispose() {
    }
}
