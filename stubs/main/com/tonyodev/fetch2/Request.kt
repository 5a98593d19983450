// Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves:
// a request to download url into the file at path file.
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Extras

class Request(val url: String, val file: String) {
    /** Same formula as Download.id, so a request and its download share the id. */
    val id: Int = 31 * url.hashCode() + file.hashCode()
    var tag: String? = null
    var priority: Priority = Priority.NORMAL
    var extras: Extras = Extras(emptyMap())
    var networkType: NetworkType = NetworkType.ALL

    private val _headers = LinkedHashMap<String, String>()

    /** Headers sent with the HTTP request; content-md5 is also read by the hash check. */
    val headers: Map<String, String>
        get() = _headers

    fun addHeader(key: String, value: String) {
        _headers[key] = value
    }

    override fun toString(): String = "Request(id=$id, url=$url, file=$file, tag=$tag, priority=$priority)"
}
