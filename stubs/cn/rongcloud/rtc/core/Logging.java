// Stand-in for the media engine: native trace settings. The stand-in has no native tracer.
package cn.rongcloud.rtc.core;

import java.util.EnumSet;

public class Logging {
    public enum TraceLevel {
        TRACE_DEFAULT
    }

    /** Nothing to route: the stand-in logs through FinLog directly. */
    public static void enableTracing(String path, EnumSet<TraceLevel> levels) {
    }
}
