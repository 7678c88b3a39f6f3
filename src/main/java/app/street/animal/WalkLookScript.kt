/*
 * Walk at 0.8 speed that, on exit cleanup, runs one weighted pick among a tail walk, a face look,
 * an around look and a sniffing walk.
 */
package app.street.animal

import app.character.WalkScript
import app.ixritix.IxriTix
import app.util.MathUtil

class WalkLookScript(actor: IxriTix) : WalkScript(actor) {

    override fun onEnter() {
        setWalkSpeed(0.8f)
    }

    override fun onExitCleanup() {
        MathUtil.runWeighted(arrayOf(
            0.2f to {
                enqueueScript(WalkTailScript(actor))
            },
            0.2f to {
                enqueuePlayAnimation("walk/tracks/look_face")
            },
            0.2f to {
                enqueuePlayAnimation("walk/tracks/look_around")
            },
            0.2f to {
                enqueueScript(SniffWalkScript(actor))
            }
        ))
    }
}
