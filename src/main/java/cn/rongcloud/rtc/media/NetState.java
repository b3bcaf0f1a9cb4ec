/*
 * Three connection kinds, with NONE covering every state without a connected network.
 */
package cn.rongcloud.rtc.media;

/**
 * Network the device is on; NONE when there is no connected network.
 */
public enum NetState {
    NONE,
    WIFI,
    MOBILE
}
