/*
 * Feeds JSON strings to the center config through the server-config adapter and checks how server
 * values, local builder settings, rejected JSON and profile lookups combine. Server values apply
 * until a local profile is chosen. After that, the profile's size and frame rate and the locally
 * set key-frame interval win, while server-only fields such as minRate still update.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.RongRTCConfig.RongRTCVideoProfile;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.config.RongServerConfig.RongServerConfigAdapter;

import org.json.JSONObject;
import org.junit.Test;

/** Config. */
public class ConfigTest extends RtcTestBase {

    @Test
    public void localSettingsWinOverTheServersAndProfilesAreFound() throws Exception {
        RongCenterConfig config = CenterManager.getInstance().getCenterConfig();
        RongServerConfigAdapter server = (RongServerConfigAdapter) config.getServerConfig();
        // echoCancel 2 maps to AEC_MODE2, and hwEncode false turns hardware encoding off.
        server.valueFromJson("{\"minRate\":200,\"videoWidth\":640,\"hwEncode\":false,\"echoCancel\":2}");
        assertTrue(config.isServerConfiged());
        assertEquals(200, config.getMinRate());
        assertEquals(640, config.getVideoWidth());
        assertFalse(config.isHardWareEncode());
        assertEquals(RongRTCConfig.AECMode.AEC_MODE2, config.getEchoCancel());

        new RongRTCConfig.Builder().setVideoProfile(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_720P_30f)
                .setHardWareEncodeKeyFrameInterval(5);
        // The server's 480 width, 15 fps and interval 1 are all ignored in favour of 720P_30f
        // (720x1280, 30 fps) and the local interval 5. Only minRate 300 takes effect.
        server.valueFromJson("{\"videoWidth\":480,\"videoFps\":15,\"minRate\":300,\"hwEncoderKeyFrameInterval\":1}");
        assertEquals(720, config.getVideoWidth());
        assertEquals(1280, config.getVideoHeight());
        assertEquals(30, config.getVideoFPS());
        assertEquals(5, config.getHardWareEncoderKeyFrameInterval());
        assertEquals(300, config.getMinRate());

        // Neither message changes anything. minRate stays 300 even though the first message
        // carried 400, and maxRate stays 1000.
        server.valueFromJson("{\"minRate\":400,\"maxRate\":\"many\"}");
        server.valueFromJson("{\"minRate\":");
        assertEquals(300, config.getMinRate());
        assertEquals(1000, config.getMaxRate());

        JSONObject json = new JSONObject(config.toJsonString());
        // toJsonString writes keys with a trailing ": ", so every lookup must include it.
        assertEquals(720, json.getInt("videoWidth: "));
        assertEquals(300, json.getInt("minRate: "));
        assertEquals("RONGRTC_VIDEO_PROFILE_720P_30f", json.getString("videoProfile: "));

        assertEquals(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_360P_24f_1, RongRTCVideoProfile.getRongRTCVideoProfile("VD_360x480_24f"));
        assertNull(RongRTCVideoProfile.getRongRTCVideoProfile("VD_1x1_1f"));
        // Lookup by size is exact: 1088x1920 at 15 fps is 1080P_15f, while 1080x1920 matches
        // nothing and yields INVALID.
        assertEquals(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_1080P_15f, RongRTCVideoProfile.parseVideoProfile(1088, 1920, 15));
        assertEquals(RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_INVALID, RongRTCVideoProfile.parseVideoProfile(1080, 1920, 15));
    }
}
