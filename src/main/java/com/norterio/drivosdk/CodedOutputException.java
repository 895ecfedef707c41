/*
 * IOException raised when writing output fails. The IndexOutOfBoundsException constructors carry a
 * fixed out-of-space message, optionally followed by extra text; the Throwable constructor takes
 * its message from the cause.
 */
package com.norterio.drivosdk;

import java.io.IOException;

public final class CodedOutputException extends IOException
{
    public CodedOutputException() {
    }
    
    public CodedOutputException(final String message, final IndexOutOfBoundsException cause) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.: ".concat(message), cause);
    }
    
    public CodedOutputException(final IndexOutOfBoundsException cause) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.", cause);
    }
    
    public CodedOutputException(final Throwable cause) {
        super(cause);
    }
}
