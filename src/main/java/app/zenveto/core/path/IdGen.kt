package app.zenveto.core.path

/**
 * Stable-ID generator. [prefix] namespaces ids when several shape families share one
 * generator; the default `""` gives plain ids. [next] is the counter used for the next id.
 */
class IdGen(var next: Long = 1, private val prefix: String = "") {
    /**
     * The counter is shared by all kinds: a fresh generator gives "a1", then "c2".
     */
    fun id(kind: String): String = prefix + kind + (next++)
    fun anchor(): String = id("a")
    fun contour(): String = id("c")
    fun node(): String = id("n")
}
