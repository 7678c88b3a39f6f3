// Stand-in for the host's pointer events: the names the project's parts use for a tap event.
package rs.lib.mp.pixi

typealias InteractionEvent = RsMotionEvent

typealias TouchEvent = RsMotionEvent
