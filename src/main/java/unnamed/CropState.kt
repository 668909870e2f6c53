package unnamed

/** A crop as edges from 0 to 1 of the image's width and height; no arguments give the whole image. */
data class RectEdges(
    @JvmField val left: Float = 0f,
    @JvmField val top: Float = 0f,
    @JvmField val right: Float = 1f,
    @JvmField val bottom: Float = 1f,
)
