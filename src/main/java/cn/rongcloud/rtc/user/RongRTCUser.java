/*
 * Holds a user's fixed id and extra text, and leaves the release of the user's media to each
 * subclass.
 */
package cn.rongcloud.rtc.user;

/**
 * 房间内用户的基类
 */
public abstract class RongRTCUser {
    private final String userId;
    private final String extra;

    /**
     * @param userId 用户 id
     * @param extra  扩展信息（远端用户为名称），可为 null
     */
    public RongRTCUser(String userId, String extra) {
        // Both values are fixed at construction and nothing checks them, so a null userId is
        // returned as null.
        this.userId = userId;
        this.extra = extra;
    }

    public String getUserId() {
        return userId;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * 释放用户的音视频资源
     */
    public abstract void release();
}
