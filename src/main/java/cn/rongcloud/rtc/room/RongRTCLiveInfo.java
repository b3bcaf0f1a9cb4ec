/*
 * A plain mutable holder with a getter and setter for each field. Every field is null until it is
 * set, and nothing here checks the values or ties them to one another.
 */
package cn.rongcloud.rtc.room;

/**
 * What a published live broadcast is known by: the URL viewers subscribe with, the server's
 * config URL, and the room and user that publish it.
 */
public class RongRTCLiveInfo {
    private String liveUrl;
    private String configUrl;
    private String roomId;
    private String userId;

    public String getLiveUrl() {
        return liveUrl;
    }

    public void setLiveUrl(String liveUrl) {
        this.liveUrl = liveUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Shows the raw values and prints null for any field that has not been set.
        return "RongRTCLiveInfo{liveUrl='" + liveUrl + "', configUrl='" + configUrl
                + "', roomId='" + roomId + "', userId='" + userId + "'}";
    }
}
