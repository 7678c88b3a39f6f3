/*
 * Keeps at most one tap subscription: attach() drops any earlier one, then adds a lambda
 * forwarding to the listener to the target's onTap and stores both, so detach() can remove that
 * lambda.
 */
package interaction

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent

/** Hands the taps on a display object to a listener while attached. */
class TapWatcher {
    interface Listener {
        fun onTap(e: RsMotionEvent)
    }

    private var target: DisplayObject? = null
    private var handler: ((RsMotionEvent) -> Unit)? = null

    fun attach(target: DisplayObject, listener: Listener) {
        detach()
        // The lambda is kept in handler because detach() passes this same instance to
        // onTap.remove.
        val h: (RsMotionEvent) -> Unit = { listener.onTap(it) }
        target.onTap.add(h)
        this.target = target
        handler = h
    }

    fun detach() {
        handler?.let { target?.onTap?.remove(it) }
        target = null
        handler = null
    }
}
