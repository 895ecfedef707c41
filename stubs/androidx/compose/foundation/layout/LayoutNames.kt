/*
 * Stand-in: foundation-layout's padding, offset and size modifiers under the short class names
 * (a, c) that the compiled screens call them by; each hands on to the served foundation-layout.
 */
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.norterio.drivosdk.UiModifier
import com.norterio.drivosdk.ValueCallback

object a {
    @JvmStatic
    fun g(modifier: Modifier, padding: PaddingValues) = UiModifier(modifier.padding(padding))

    /** Padding in dp on each side; the defaults mask is unused, as the defaults are 0. */
    @JvmStatic
    fun k(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, defaults: Int) =
        UiModifier(modifier.padding(start.dp, top.dp, end.dp, bottom.dp))

    @JvmStatic
    fun i(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int) = UiModifier(modifier.padding(horizontal.dp, vertical.dp))

    /** Offsets by what [offset] gives for the density. */
    @JvmStatic
    fun f(modifier: Modifier, offset: ValueCallback) = UiModifier(modifier.offset { offset(this) as IntOffset })
}

object c {
    @JvmField
    val b: Modifier = Modifier.fillMaxSize()
}
