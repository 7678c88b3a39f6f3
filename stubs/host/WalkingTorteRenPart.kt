// Stand-in for the host: the landscape that holds a walking horse (`part WalkingTorteRen
// [--start walk|place]`): a horse area from x 100 to 700, open on the left and closed on the
// right, a clip set of blank clips, play, and the horse walked in (or placed). Asked to let the
// horse go, it unloads and disposes it. Each frame it hands the horse its frame notice; a weather
// change counts as a change of light.
package host

import app.frame.FrameDelta
import app.torteren.HorseArea
import app.torteren.HorseHost
import app.torteren.WalkingTorteRen
import rs.lib.mp.pixi.Clip

class HorsePiece(val horse: WalkingTorteRen) : Piece(horse.sprite) {
    var lightChanged = false

    fun letGo() {
        if (horse.isDisposed) return
        horse.detach()
        horse.dispose()
    }

    override fun tick(dt: Long) {
        horse.tick(FrameDelta(horse.isPlaying(), false, lightChanged))
        lightChanged = false
    }

    override fun report() {
        val s = horse.sprite
        if (horse.isDisposed) return
        Trace.line("torteren: x=%.0f direction %d %s, tint %s".format(s.screenX, s.direction, s.script?.javaClass?.simpleName ?: "no script",
            s.requestColorTransform().take(3).joinToString(" ") { "%.2f".format(it) }))
    }

    override fun dispose() = letGo()
}

val WALKING_TORTE_REN = Part(setOf("--start")) { host ->
    val start = host.options.extra["start"] ?: "walk"
    if (start != "walk" && start != "place") host.options.fail("--start wants walk or place")
    lateinit var piece: HorsePiece
    val landscape = object : HorseHost {
        override fun onExitRequested(horse: WalkingTorteRen) {
            Trace.line("torteren: exit requested at x=%.0f; let go".format(horse.sprite.screenX))
            piece.letGo()
        }
    }
    val horse = WalkingTorteRen(landscape, HorseArea(100f, 700f, true, false), 0, Array(4) { Clip("horse clip $it") })
    piece = HorsePiece(horse)
    host.context.onChange.add { piece.lightChanged = true }
    horse.attach(host.landscape)
    host.landscape.setPlay(true)
    if (start == "walk") horse.walkIn() else horse.placeRandomly()
    piece
}
