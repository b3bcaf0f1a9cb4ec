// Stand-in for the IM SDK's message body: a registered subclass carries @MessageTag and has a
// (byte[]) constructor that decodes what encode() wrote.
package io.rong.imlib.model;

/**
 * Only encode here; the SDK's MessageContent also implements Parcelable and carries user info.
 */
public abstract class MessageContent {

    public abstract byte[] encode();
}
