/*
 * Wraps a node's configuration map, from which callers fetch actions and properties by the string
 * keys below.
 */
package unnamed

/** The node whose offset action ScaleFactorLambda runs. */
class ScaleHolder(@JvmField val node: Node) {
    class Node(@JvmField val config: Config)

    /** A node's actions and properties by key. */
    class Config(@JvmField val entries: Map<String, Any?>) {
        /**
         * Throws IllegalStateException when the key is absent or maps to null, so callers can cast
         * the result without a null check.
         */
        fun require(key: String): Any = checkNotNull(entries[key])
    }
}

object ActionKeys {
    /** A `suspend (Offset) -> Offset` that scrolls by an offset and returns the part it consumed. */
    const val applyOffset = "applyOffset"
}

object PropertyKeys {
    /** The node's ScrollAxisRange. */
    const val axisRange = "axisRange"
}
