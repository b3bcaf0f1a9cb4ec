// Stand-in for the IM SDK's message annotation: the object name a message travels under.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only value here; the SDK's MessageTag also has a flag element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Object name, e.g. "RCRTC:PublishResource". */
    String value();
}
