package people

/** A boy: a man of a smaller size. */
class SmallMan : Man() {
    /**
     * 0.72 of a grown man's size, against Man's 1.
     */
    override val scaleFactor = 0.72f
}
