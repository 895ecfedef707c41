package com.norterio.drivosdk;

/** A list that BeaconListIterator reads by index. */
public interface BeaconList {
    int size();

    Object get(int index);
}
