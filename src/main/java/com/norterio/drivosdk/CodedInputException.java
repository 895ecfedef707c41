/*
 * IOException subtype whose only constructor sets neither message nor cause.
 */
package com.norterio.drivosdk;

import java.io.IOException;

public final class CodedInputException extends IOException
{
    public CodedInputException() {
    }
}
