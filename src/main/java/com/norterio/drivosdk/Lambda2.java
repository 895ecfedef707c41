package com.norterio.drivosdk;

import kotlin.jvm.functions.Function2;

/** A two-argument function, such as a restart block that takes a composer and its changed flags. */
public interface Lambda2 extends Function2<Object, Object, Object> {
}
