/*
 * Mutable holder for one captured frame handed to the local video frame listener. Setters store
 * without checks, so a frame can hold both data and a texture id, and the reader decides which one
 * applies.
 */
package cn.rongcloud.rtc.events;

/**
 * One captured video frame handed to the local video frame listener: NV21 data with texture id
 * 0, or a texture of the given type.
 */
public class RTCVideoFrame {

    /**
     * Kind of texture a texture frame holds.
     */
    public enum Type {
        OES, RGB
    }

    /**
     * NV21 bytes; by the class contract the frame counts as NV21 when textureId is 0.
     */
    private byte[] data;
    private int textureId;
    /**
     * Meaningful only for texture frames, where it tells OES from RGB.
     */
    private Type textureType;
    private int width;
    private int height;
    private int rotation;
    private long timestamp;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public Type getTextureType() {
        return textureType;
    }

    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Capture time in nanoseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
