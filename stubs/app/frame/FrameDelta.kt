// Stand-in for the host's frame notice to a landscape part: whether the part is animated this frame
// (its landscape plays), whether frames were skipped, and whether the landscape's light changed.
package app.frame

class FrameDelta(val active: Boolean, val skipped: Boolean, val colorChanged: Boolean)
