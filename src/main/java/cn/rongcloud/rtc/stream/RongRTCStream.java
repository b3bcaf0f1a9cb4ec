/*
 * A base data holder for a media stream: media id, URL, media type, tag, owning user id and
 * resource state. The constructors chain, so each one first sets resourceState to NORMAL before
 * any overrides. release clears the URL and id and resets the state. Two streams count as equal
 * when they have the same media type and tag, whatever their ids.
 */
package cn.rongcloud.rtc.stream;

import android.text.TextUtils;

/**
 * 音、视频流基类
 */
public class RongRTCStream {

    /**
     * Fields are package-private, so other classes in this package can read and write them
     * directly, not only through the accessors.
     */
    String mediaUrl;

    String mediaId;

    MediaType mediaType;

    String tag;

    String userId;

    ResourceState resourceState;


    public RongRTCStream() {
        this.resourceState = ResourceState.NORMAL;
    }

    public RongRTCStream(String mediaId, MediaType mediaType) {
        // Chaining to the no-argument constructor is what gives resourceState its NORMAL default.
        this();
        this.mediaId = mediaId;
        this.mediaType = mediaType;
    }

    public RongRTCStream(String mediaId, MediaType mediaType, String mediaUrl) {
        this(mediaId, mediaType);
        this.mediaUrl = mediaUrl;
    }

    public RongRTCStream(String mediaId, MediaType mediaType, String mediaUrl, String tag, String userId, ResourceState resourceState) {
        this(mediaId, mediaType, mediaUrl);
        this.tag = tag;
        this.userId = userId;
        // Replaces the NORMAL default, and a null argument leaves the state null.
        this.resourceState = resourceState;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getTag() {
        return tag;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "RongRTCStream{" +
                "mediaType=" + mediaType +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + resourceState +
                '}';
    }

    /**
     * mediaType, tag and userId survive release, so a released stream still equals streams with
     * the same type and tag.
     */
    protected void release() {
        mediaUrl = null;
        mediaId = null;
        resourceState = ResourceState.NORMAL;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    /**
     * mediaType 与 tag 都相同时视为同一条流
     */
    @Override
    public boolean equals(Object obj) {
        // Identity is checked first, and the type and tag comparison runs only for other
        // RongRTCStream objects.
        boolean result = super.equals(obj);
        if (!result && obj instanceof RongRTCStream) {
            // TextUtils.equals counts two null tags as equal. For example, VIDEO streams tagged
            // "cam" with ids "a" and "b" are equal.
            result = (getMediaType() == ((RongRTCStream)obj).getMediaType() && TextUtils.equals(getTag(), ((RongRTCStream)obj).getTag()));
        }
        return result;
    }
}
