/*
 * Wraps a press interaction in a SinkEvent and sends it on the holder's flow.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.interaction.PressInteraction

private suspend fun emitFlow(session: SinkEventHolder, target: PressInteraction.Press) {
    session.flow.send(SinkEvent(target))
}
