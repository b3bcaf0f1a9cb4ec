// Stand-in for the media engine: key/value constraints for sources and offers.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public static class KeyValuePair {
        private final String key;
        private final String value;

        /**
         * The library's KeyValuePair also offers getKey and getValue, which this one lacks.
         */
        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /** True when a mandatory or optional pair sets key to "true". */
    boolean isTrue(String key) {
        List<KeyValuePair> all = new ArrayList<>(mandatory);
        all.addAll(optional);
        for (KeyValuePair pair : all) {
            if (pair.key.equals(key) && "true".equals(pair.value)) {
                return true;
            }
        }
        return false;
    }
}
