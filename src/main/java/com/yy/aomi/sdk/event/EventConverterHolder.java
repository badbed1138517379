package com.yy.aomi.sdk.event;

public class EventConverterHolder {

    /**
     * The event key of a failure is the class name of the throwable.
     */
    public static String toEvent(Throwable e) {
        return e.getClass().getName();
    }
}
