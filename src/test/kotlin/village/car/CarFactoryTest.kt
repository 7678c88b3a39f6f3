package village.car

import host.Trace
import host.streetLife
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext

class CarFactoryTest {
    @Test
    fun everyPickComesBackPreparedTheGatePoleAndBinToo() {
        Trace.enabled = false
        val factory = CarFactory(streetLife(LandscapeContext(ThreadController())))
        // 3000 random picks so every entry shows up. checkNotNull fails on any car without a
        // sprite.
        val sprites = (1..3000).map { checkNotNull(factory.createCar().sprite).name }.toSet()
        // Every entry of the table, each with the sprite its flags choose (the taxi is always lit).
        assertEquals(
            setOf("WvBugSymbol", "sports", "GateSymbol", "taxi-lit", "TruckSymbol", "MotorbikeSymbol", "bus", "bus-private", "sports-posh", "PoleSymbol", "BinSymbol"),
            sprites,
        )
    }
}
