package com.norterio.drivosdk;

import java.util.AbstractSet;

/** A set view whose removeAll and retainAll walk it with its iterator, as AbstractSet does. */
public abstract class ImprovedSet extends AbstractSet {
}
