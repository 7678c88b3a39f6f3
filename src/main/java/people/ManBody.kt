package people

import rs.lib.mp.pixi.Container

/** A man's body. */
open class ManBody : Container()
