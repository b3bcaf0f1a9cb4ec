// Stand-in for the IM SDK: the body of a message whose object name has no registered class.
package io.rong.imlib.model;

public class RawContent extends MessageContent {

    private final byte[] data;

    public RawContent(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] encode() {
        return data;
    }
}
