/*
 * Maps the kind of a resource to the integer code used in the resource JSON, and back again.
 */
package cn.rongcloud.rtc.stream;

/**
 * Kind of a resource, with the code the resource JSON carries ("mediaType").
 */
public enum MediaType {
    AUDIO(0), VIDEO(1), APPLICATION(2);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the type with the given code, or null for an unknown code.
     */
    public static MediaType getMediaType(int value) {
        // A linear search over the three constants. Callers must handle null for any code other
        // than 0, 1 and 2.
        for (MediaType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
