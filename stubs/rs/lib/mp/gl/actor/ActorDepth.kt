// Stand-in for the host's depth lookup (rs.lib.mp.gl.actor): the depth a display object is drawn at.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

object ActorDepth {
    /** An actor's pseudo depth, else its world depth; another object's pseudo depth (NaN if none). */
    fun worldZOf(d: DisplayObject): Float =
        if (d is Actor && d.pseudoZ.isNaN()) d.worldZ else d.pseudoZ
}
