/*
 * Four states with no codes attached, so only name() and ordinal() tell them apart.
 */
package cn.rongcloud.rtc.stream;

/**
 * Subscription state of a remote stream.
 */
public enum RongRTCAVInputStreamState {
    INIT, SUBSCRIBING, SUBSCRIBED, UNSUBSCRIBING
}
