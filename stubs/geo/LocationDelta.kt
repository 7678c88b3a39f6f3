// Stand-in for the host's description of what changed in the location.
package geo

class LocationDelta(val all: Boolean = true, val id: Boolean = true)
