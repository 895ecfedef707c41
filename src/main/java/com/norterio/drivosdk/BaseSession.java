/*
 * Abstract base that joins the session contract and handle interfaces without adding members.
 */
package com.norterio.drivosdk;

public abstract class BaseSession implements SessionContract, SessionHandle {
}
