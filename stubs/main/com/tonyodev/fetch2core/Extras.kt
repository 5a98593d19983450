// Stand-in for the Fetch2 download library (com.tonyodev.fetch2core), which no registry here
// serves: the string key/value extras a Request carries along to its Download.
package com.tonyodev.fetch2core

/** Immutable string extras attached to a request. */
class Extras(map: Map<String, String>) {
    val map: Map<String, String> = map.toMap()

    override fun equals(other: Any?): Boolean = other is Extras && other.map == map

    override fun hashCode(): Int = map.hashCode()

    override fun toString(): String = "Extras($map)"
}
