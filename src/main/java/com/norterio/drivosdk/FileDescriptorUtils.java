/*
 * Static wrappers over the android.system.Os close, dup and lseek calls on a FileDescriptor.
 * Failures surface as ErrnoException rather than as return codes.
 */
package com.norterio.drivosdk;

import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;

public abstract class FileDescriptorUtils {
    public static void closeFd(FileDescriptor fileDescriptor) throws ErrnoException {
        Os.close(fileDescriptor);
    }

    public static FileDescriptor dupFd(FileDescriptor fileDescriptor) throws ErrnoException {
        return Os.dup(fileDescriptor);
    }

    /**
     * whence takes the SEEK_SET, SEEK_CUR or SEEK_END constant. The result is the new file offset.
     */
    public static long seekFd(FileDescriptor fileDescriptor, long offset, int whence) throws ErrnoException {
        return Os.lseek(fileDescriptor, offset, whence);
    }
}
