/*
 * Abstract base that joins KeyValue with Serializable and declares no members.
 */
package com.norterio.drivosdk;

import java.io.Serializable;

public abstract class AbstractKeyValue implements KeyValue, Serializable
{
}
