/*
 * Closes the handle, if there is one, only when the check asks for closing.
 */
package com.norterio.drivosdk

suspend fun closeIfNeeded(source: CloseCheck, closeable: CloseHandle?) {
    if (!source.shouldClose()) return
    closeable?.close()
}
