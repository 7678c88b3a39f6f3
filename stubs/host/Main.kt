package host

import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import kotlin.system.exitProcess

/**
 * Stand-in for the host app: registers the built-in landscapes and starts one of them.
 *
 *   list         prints the registered landscapes
 *   run <name>   starts the landscape shown under that name
 */
fun main(args: Array<String>) {
    NativeLandscapeInfos.load()
    val infos = LandscapeInfoCollection.infos.values
    when (args.firstOrNull()) {
        "list" -> for (info in infos) {
            val m = info.manifest
            println(buildString {
                append("${info.id}  ${info.name}  ${m.width}x${m.height}  horizon ${m.horizonLevel ?: "-"}")
                append("  actions ${m.actions?.ids?.size ?: 0}")
                if (info.trialDaysCounter > 0) append("  trial ${info.trialDaysCounter} days")
            })
        }
        "run" -> {
            val name = args.getOrNull(1)
            val info = infos.firstOrNull { it.name == name }
            if (info == null) {
                System.err.println("unknown landscape: $name (list shows the names)")
                exitProcess(2)
            }
            System.err.println("cannot start ${info.name}: no landscape can be started yet")
            exitProcess(3)
        }
        else -> {
            System.err.println("usage: list | run <name>")
            exitProcess(1)
        }
    }
}
