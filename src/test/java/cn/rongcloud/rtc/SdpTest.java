/*
 * Tests that RongRTCConnectionClient.preferCodec rewrites a local SDP offer. It moves the
 * preferred payload type to the front of its m= line, adds a b=AS line and an fmtp line with min
 * and start bit rates, removes extmap lines and writes CRLF line ends. Each test builds the offer
 * from offer() and passes the centre config. The expected rates are read back from that same
 * config, so the assertions hold for whatever rates it carries.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import org.junit.Test;

/** The rewriting of local offers: codec preference, bit-rate lines, dropped extmap lines. */
public class SdpTest extends RtcTestBase {

    /** An offer as the media engine writes it, plus an extmap line; lines joined by CRLF. */
    private static String offer(String eol) {
        // Pipes mark line breaks and are replaced with eol, so one text serves both the CRLF and
        // the bare-LF cases; the trailing pipe gives the last line its terminator too.
        return ("v=0|o=- 1 1 IN IP4 127.0.0.1|s=-|t=0 0|m=audio 9 UDP/TLS/RTP/SAVPF 111|a=mid:audio"
                + "|a=extmap:5 urn:ietf:params:rtp-hdrext:ssrc-audio-level|a=rtpmap:111 opus/48000/2"
                + "|a=fmtp:111 minptime=10;useinbandfec=1|m=video 9 UDP/TLS/RTP/SAVPF 96 98|a=mid:video"
                + "|a=rtpmap:96 VP8/90000|a=rtpmap:98 H264/90000|a=fmtp:98 packetization-mode=1|").replace("|", eol);
    }

    @Test
    public void preferredVideoCodecGoesFirstWithItsBitRates() {
        RongCenterConfig config = CenterManager.getInstance().getCenterConfig();
        int min = config.getMinRate();
        int max = config.getMaxRate();
        // The expected start rate is the integer mean of min and max: with min 100 and max 501 it
        // would be 300, the half being dropped.
        String sdp = RongRTCConnectionClient.preferCodec(config, offer("\r\n"), "H264", false, true);

        // Expected result: the extmap line is gone, payload 98 (H264) now precedes 96, and
        // b=AS:max follows a=mid:video. The bit-rate fmtp line for 98 is inserted ahead of the
        // existing fmtp line for 98 rather than merged into it.
        assertEquals(("v=0|o=- 1 1 IN IP4 127.0.0.1|s=-|t=0 0|m=audio 9 UDP/TLS/RTP/SAVPF 111|a=mid:audio"
                + "|a=rtpmap:111 opus/48000/2|a=fmtp:111 minptime=10;useinbandfec=1"
                + "|m=video 9 UDP/TLS/RTP/SAVPF 98 96|a=mid:video|b=AS:" + max
                + "|a=rtpmap:96 VP8/90000|a=rtpmap:98 H264/90000"
                + "|a=fmtp:98 x-google-min-bitrate=" + min + ";x-google-start-bitrate=" + (min + max) / 2
                + "|a=fmtp:98 packetization-mode=1|").replace("|", "\r\n"), sdp);
    }

    @Test
    public void audioBitRateBareLineFeedsAndTheOneShotStartBitRate() {
        RongCenterConfig config = CenterManager.getInstance().getCenterConfig();
        RongRTCUtils.VIDEOMODE = true;
        // The input uses bare LF while the assertions below look for CRLF, so the output has its
        // line ends normalised.
        String sdp = RongRTCConnectionClient.preferCodec(config, offer("\n"), "opus", true, false);

        assertTrue(sdp, sdp.contains("\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        // The audio bit rate is written as b=AS right after the video section's a=mid line, not in
        // the audio section.
        assertTrue(sdp, sdp.contains("\r\na=mid:video\r\nb=AS:" + config.getAudioBitRate() + "\r\n"));
        assertTrue(sdp, sdp.contains("\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 x-google-min-bitrate="
                + config.getMinRate() + ";x-google-start-bitrate="));
        assertFalse(sdp, sdp.contains("extmap:5"));
        // The call clears VIDEOMODE, so the start bit rate asserted above is given once; the next
        // call has no start bit rate.
        assertFalse(RongRTCUtils.VIDEOMODE);

        sdp = RongRTCConnectionClient.preferCodec(config, offer("\r\n"), "H264", false, false);
        // With the last flag false and VIDEOMODE already cleared, no start bit rate is written,
        // though H264 still moves first.
        assertFalse(sdp, sdp.contains("x-google-start-bitrate"));
        assertTrue(sdp, sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 98 96\r\n"));

        sdp = RongRTCConnectionClient.preferCodec(config, offer("\r\n"), "VP9", false, false);
        // VP9 is not in the offer, so the payload order stays 96 98 and no bit-rate fmtp line is
        // added.
        assertTrue(sdp, sdp.contains("m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n"));
        assertFalse(sdp, sdp.contains("x-google-min-bitrate"));
    }
}
