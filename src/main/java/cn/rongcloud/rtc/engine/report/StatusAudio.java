/*
 * Report holder for the local input level, kept as a string.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * Input level of the local audio, as a level 0-9.
 */
public class StatusAudio {
    public String audioInputLevel;
}
