/*
 * Report holder pairing one received track and its user with an output level.
 */
package cn.rongcloud.rtc.engine.report;

/**
 * Output level of one received audio track, as a level 0-9, with the track and its user.
 */
public class StatusRecvAudio {
    public String googTrackId;
    public String userID;
    public String audioOutputLevel;
}
