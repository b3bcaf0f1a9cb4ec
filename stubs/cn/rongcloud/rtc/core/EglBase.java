// Stand-in for the media engine: an EGL context holder. No GL runs; the context only identifies
// which base the views and capture share.
package cn.rongcloud.rtc.core;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * No EGL context or display is created here, unlike the library's create, which sets up a real
     * EGL context.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
