package jh

import app.ixritix.IxriTix
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * A prop actor whose skeleton plays one looping animation (see ScriptAction).
 */
class ScriptActor(view: LandscapeView) : IxriTix(view)
