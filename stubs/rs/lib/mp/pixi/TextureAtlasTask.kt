// Stand-in for the host's texture atlas loader: the art is missing, so it finishes at once.
package rs.lib.mp.pixi

import rs.core.task.Task

class TextureAtlasTask(private val renderer: Any?, private val path: String, private val scale: Int) : Task()
