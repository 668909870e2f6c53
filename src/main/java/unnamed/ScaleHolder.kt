package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ScrollAxisRange

/** An x and y packed in a Long, x in the high 32 bits: Compose's Offset. */
typealias PackedOffset = Offset

/** The scroll range of a node along its axis. */
typealias AxisRange = ScrollAxisRange

/** The node whose offset action ScaleFactorLambda runs. */
class ScaleHolder(@JvmField val node: Node) {
    class Node(@JvmField val config: Config)

    /** A node's actions and properties by key. */
    class Config(@JvmField val entries: Map<String, Any?>) {
        fun require(key: String): Any = checkNotNull(entries[key])
    }
}

object ActionKeys {
    /** A `suspend (PackedOffset) -> PackedOffset` that scrolls by an offset and returns the part it consumed. */
    const val applyOffset = "applyOffset"
}

object PropertyKeys {
    /** The node's AxisRange. */
    const val axisRange = "axisRange"
}
