/*
 * Doubly linked queue entry holding its neighbours, a timestamp, a priority and a pinned flag.
 */
package com.norterio.drivosdk;

@SuppressWarnings("UnusedDeclaration")
public final class QueueNode implements QueueEntry {

    public QueueEntry prev;
    public QueueEntry next;

    public long timestamp;

    public int priority;

    public boolean pinned;
}
