/*
 * Builds one formatted line per call and hands it to FinLog under a single tag: info level for
 * starts and results, error level for the -E variants. The shorthand methods fix the phase or the
 * keys (roomId|code). All of them funnel into line, which pairs keys with values by position.
 */
package cn.rongcloud.rtc.utils;

/**
 * Report lines to the log: the event with its phase ("-T" start, "-R" result, "-E" error), then
 * each key of the '|'-separated key list with its value, e.g.
 * "[app] joinRoom-R roomId:room1|code:0". "app" lines follow the calls of the API, "lib" lines
 * the library's own work.
 */
public class ReportUtil {
    private static final String TAG = "ReportUtil";

    public static void appReport(String event, String phase, String keys, Object... values) {
        FinLog.i(TAG, line("app", event + phase, keys, values));
    }

    /**
     * A result shorthand: appReportR("leaveRoom", "r2", 1) logs "[app] leaveRoom-R
     * roomId:r2|code:1".
     */
    public static void appReportR(String event, String roomId, int code) {
        appReport(event, "-R", "roomId|code", roomId, code);
    }

    public static void appReportE(String event, String roomId, int code) {
        FinLog.e(TAG, line("app", event + "-E", "roomId|code", roomId, code));
    }

    public static void libReport(String event, String phase, String keys, Object... values) {
        FinLog.i(TAG, line("lib", event + phase, keys, values));
    }

    public static void libReportE(String event, String roomId, int code) {
        FinLog.e(TAG, line("lib", event + "-E", "roomId|code", roomId, code));
    }

    /**
     * @param event the event with its phase already appended
     */
    public static void report(String event, String keys, Object... values) {
        // Unlike libReport, the caller puts the phase inside event. Unlike reportE, no suffix is
        // added.
        FinLog.i(TAG, line("lib", event, keys, values));
    }

    public static void reportE(String event, String keys, Object... values) {
        FinLog.e(TAG, line("lib", event + "-E", keys, values));
    }

    /**
     * A key without a value, or a value without a key, is still written.
     */
    private static String line(String source, String event, String keys, Object... values) {
        // Keys "" splits into one empty name, so a single value is written as ":value".
        String[] names = keys.split("\\|");
        StringBuilder builder = new StringBuilder("[").append(source).append("] ").append(event);
        // Loops over the longer of the two lists. Keys "a|b" with the value 1 gives " a:1|b:", and
        // keys "a" with the values 1, 2 gives " a:1|:2".
        for (int i = 0; i < Math.max(names.length, values.length); i++) {
            // A space goes before the first pair and "|" between pairs. Values are appended
            // through toString, so a set appears as "[x, y]" and null as "null".
            builder.append(i == 0 ? " " : "|").append(i < names.length ? names[i] : "")
                    .append(':').append(i < values.length ? values[i] : "");
        }
        return builder.toString();
    }
}
