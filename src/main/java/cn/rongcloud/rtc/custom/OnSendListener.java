package cn.rongcloud.rtc.custom;

import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

/**
 * Progress of a media file sent by {@link RongRTCMediaFileSender}.
 */
public interface OnSendListener {
    /**
     * Sending began; {@code stream} is the custom stream that carries the file.
     */
    void onSendStart(RongRTCAVOutputStream stream);

    /**
     * The file has been sent to its end, or sending was stopped.
     */
    void onSendComplete(RongRTCAVOutputStream stream);

    /**
     * The file could not be sent (for example no network, or publishing failed).
     */
    void onSendFailed();
}
