/*
 * Test behavior that sets flag 1 and turns on debug logging, then runs a home-out spawn at 2
 * followed by a home-in.
 */
package app.grandma

import app.ixritix.IxriTix

class GrandmaTestbed(actor: Grandma) : GrandmaBehavior("grandma_testbed", actor) {
    companion object {}

    init {
        flags = 1u
        debugLogging = true
    }

    fun resetToIdle() {
        addHomeOutSpawn(2)
        enqueueCommand(homeInAction())
    }

    override fun beginScript() {
        stopMovement()
        resetToIdle()
    }
}
