package app.street.animal

import app.cat.sit.CatSitRandom
import app.grandma.Grandma
import app.grandma.GrandmaPlayCat
import app.ixritix.IxriTix
import poses.AnimalAtLevel
import poses.Pose
import scripting.Script
import spots.PoseType

/**
 * Cat joins grandma's play scene, starting at the play node's x and the spot's y.
 */
class PlayGrandmaActivity(private val script: CatScript) : AnimalAtLevel(PoseType.SpotType.TREE) {

    init {
        startX = script.nodes.getNode(GrandmaPlayCat.ANCHOR_NODE).position.data[0]
        startY = script.navigation.pointFor(state).y
        slots = arrayOf(-100f, 0f)
        fixedSide = 2
        paused = true
        visible = true
    }

    val grandma: Grandma
        get() = script.gameContext.grandma

    override fun canRun(): Boolean {
        // Requires both grandma to have the play script and the cat to have queued the same
        // activity, so neither side starts alone.
        return grandma.isActivity("play_cat_grandma") && script.actor.queuedActivity == "play_cat_grandma"
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return PlayGrandmaScript()
    }

    /**
     * Inner class so it can reach the activity's script and grandma.
     */
    private inner class PlayGrandmaScript : CatScript(script.actor) {

        init {
            // The cat's current script from the moment its walk hands it over: grandma's play scene
            // drives it.
            cat.currentScript = this
        }

        override fun onInit() {
            // Clears the earlier activity before this one is set on entry.
            cat.clearActivity()
        }

        override fun onEnter() {
            cat.setActivity("play_cat_grandma")
            // Sits only once grandma is already in the activity; otherwise it keeps the current
            // pose. A play scene that already drives it (its AI) stands it up to play at once.
            if(grandma.currentActivity == "play_cat_grandma" && ai == null) {
                assumePose(Pose.SIT)
            }
        }

        /** Ended or cancelled, the play leaves the cat out of grandma's game. */
        override fun doFinish() {
            if (cat.currentScript == this) cat.currentScript = null
            cat.clearActivity()
        }

        override fun onExitCleanup() {
            // When grandma drops the play script the cat stops too.
            if(!grandma.isActivity("play_cat_grandma")) {
                onStop()
                return
            }
            // Fills the gaps between grandma's scripts with sit idles.
            if(grandma.currentScript == null) {
                attachScript(CatSitRandom(cat))
            }
        }
    }
}
