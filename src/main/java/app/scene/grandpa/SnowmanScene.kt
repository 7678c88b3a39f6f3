package app.scene.grandpa

import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix
import geom.Vector2

/**
 * Grandpa builds the snowman in winter. He comes out of the house to the snowman's place beside
 * the apple tree (node 8), builds it and goes back in. The snowman's skeleton then stands at that
 * place (VillageBuilder.addSnowman), and the build time goes into the landscape's timestamps as
 * "snowman_build_timestamp", which keeps the snowman shown for seven days
 * (VillageLifePart.isSnowmanOld). Flag 1 starts him at the place.
 */
class SnowmanScene(actor: IxriTix) : GrandpaBase("grandpa_snowman", actor) {

    override fun onPreStart() {
        super.onPreStart()
        // The village loads the snowman's skeleton only while a snowman stands; for a new one it
        // is loaded now.
        val life = gameContext
        // Checked first, so a later build does not load the skeleton again while one is already
        // held.
        if (life.snowmanSpine == null) {
            life.builder.loadSnowmanTask { life.snowmanSpine = it }.start()
        }
    }

    override fun enter() {
        // Grandpa works at the snowman's left, facing it.
        if (hasFlag(1)) {
            // copy() gives each use its own vector, so the companion's offset stays as declared.
            placeAtNodeWithOffset(SNOWMAN_NODE, BUILD_OFFSET.copy())
            direction = 2
        } else {
            addHomeOutSpawn()
            enqueueCommand(RouteToNodeAction(SNOWMAN_NODE, BUILD_OFFSET.copy()))
            enqueueCommand(TurnAction(2))
        }
        enqueueCommand(PlayAnimationAction(BUILD_ANIMATION))
        enqueueCallback { showSnowman() }
        // After building he walks to node 2 and waits for the door before going in.
        enqueueCommand(RouteToNodeAction(2))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        enqueueCommand(FinishBehavior())
        super.enter()
    }

    /** The snowman stands at its place from now on, and its build time is kept. */
    private fun showSnowman() {
        val life = gameContext
        val spine = life.snowmanSpine
        // A skeleton still loading (null) or already placed is skipped; the build time is kept
        // either way.
        if (spine != null && spine.parent == null) {
            life.builder.addSnowman(spine)
        }
        villageLandscape.landscapeInfo.setGmtTimestamp("snowman_build_timestamp")
    }

    companion object {
        /** The apple tree: the snowman stands at (90, -80) from it (VillageBuilder.addSnowman). */
        private const val SNOWMAN_NODE = 8

        /**
         * Grandpa's spot from node 8 is 70 left of the snowman's (90, -80), at the same depth.
         */
        private val BUILD_OFFSET = Vector2(20f, -80f)

        private const val BUILD_ANIMATION = "snowman/build"
    }
}
