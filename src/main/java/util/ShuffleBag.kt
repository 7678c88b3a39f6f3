package util

import kotlin.random.Random

/**
 * Draws numbers below a bound so that, within each round, every number comes up [copies] times
 * before any comes up again. A new bound starts a new round.
 */
class ShuffleBag(private val copies: Int) {
    private val bag = ArrayList<Int>()
    private var bound = -1

    fun next(bound: Int): Int {
        // The bag refills when it is empty or the bound changes. A change drops what was left of
        // the round.
        if (bound != this.bound || bag.isEmpty()) {
            this.bound = bound
            bag.clear()
            for (n in 0 until bound) {
                repeat(copies) { bag.add(n) }
            }
        }
        // Needs bound and copies above 0, since an empty bag makes nextInt(0) throw. With copies 2
        // and bound 3, six draws give 0, 1 and 2 twice each.
        return bag.removeAt(Random.nextInt(bag.size))
    }
}
