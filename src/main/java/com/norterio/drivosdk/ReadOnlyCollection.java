package com.norterio.drivosdk;

import java.util.AbstractCollection;

/** A read-only collection: its mutators throw, as its iterator's remove does. */
public abstract class ReadOnlyCollection extends AbstractCollection {
}
