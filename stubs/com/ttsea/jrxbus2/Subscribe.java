// Stand-in for the RxBus2 event bus (com.ttsea.jrxbus2): marks a method of a registered object that
// receives posted events of its parameter's type.
package com.ttsea.jrxbus2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    /** The code the event must be posted with; NO_CODE takes the events posted without one. */
    int code() default RxBus2.NO_CODE;
}
