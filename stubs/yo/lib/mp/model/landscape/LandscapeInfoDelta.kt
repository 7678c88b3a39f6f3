// Stand-in for the host's description of a change to a landscape's catalogue entry.
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val all: Boolean = true)
