/*
 * Maps the publish state of a resource to its JSON integer code and back, falling back to NORMAL.
 */
package cn.rongcloud.rtc.stream;

/**
 * Publish state of a resource, with the code the resource JSON carries ("state").
 */
public enum ResourceState {
    NORMAL(0), DISABLED(1);

    private final int value;

    ResourceState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the generated valueOf(String): 1 is DISABLED, any other code NORMAL.
     */
    public static ResourceState valueOf(int value) {
        // A lenient decode: unknown codes such as 5 or -1 become NORMAL rather than null or an
        // exception.
        return value == DISABLED.value ? DISABLED : NORMAL;
    }
}
