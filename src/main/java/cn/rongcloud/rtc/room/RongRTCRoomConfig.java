/*
 * Immutable room settings made through a Builder, which defaults to NORMAL room type and
 * AUDIO_VIDEO live type. Each enum carries an int code read through value().
 */
package cn.rongcloud.rtc.room;

public class RongRTCRoomConfig {

    private RoomType roomType;
    private LiveType liveType;

    private RongRTCRoomConfig(Builder builder) {
        this.roomType = builder.roomType;
        this.liveType = builder.liveType;
    }

    public RoomType getRoomType() {
        return roomType;
    }

    public LiveType getLiveType() {
        return liveType;
    }

    public enum RoomType {

        NORMAL(0),// 普通模式
        LIVE(2);// 直播模式

        private int roomType;

        RoomType(int roomType) {
            this.roomType = roomType;
        }

        public int value() {
            return roomType;
        }
    }


    public enum LiveType {
        AUDIO_VIDEO(0),
        AUDIO(1);

        private int type;

        LiveType(int type) {
            this.type = type;
        }

        public int value() {
            return type;
        }
    }

    public static class Builder {

        private RoomType roomType = RoomType.NORMAL;
        private LiveType liveType = LiveType.AUDIO_VIDEO;

        public Builder setRoomType(RoomType roomType) {
            this.roomType = roomType;
            return this;
        }

        public Builder setLiveType(LiveType liveType) {
            this.liveType = liveType;
            return this;
        }

        /**
         * Copies the builder's current values, so later setter calls on the same builder do not
         * change configs already built. Null values from the setters are kept as null.
         */
        public RongRTCRoomConfig build() {
            return new RongRTCRoomConfig(this);
        }
    }
}
