/*
 * Checks that ApiImpl.parseTasks accepts a single task object as well as an array of them. It
 * returns the tasks in input order, each with its id, its name and its arguments as JSON.
 */
package com.selrivia.common.repository.api

import org.junit.Assert.assertEquals
import org.junit.Test

class ApiImplTest {
    @Test
    fun parsesOneTaskObject() {
        val tasks = ApiImpl.parseTasks("""{"id":7,"type":"task","attributes":{"name":"get_log","arguments":{}}}""")
        // A lone object still yields a list, with one task in it.
        assertEquals(listOf(7L to "get_log"), tasks.map { it.id to it.attributes.name })
    }

    @Test
    fun parsesAnArrayOfTasksInOrder() {
        val tasks = ApiImpl.parseTasks("""[
            {"id":1,"type":"task","attributes":{"name":"update_playlist","arguments":{"playlist_id":5}}},
            {"id":2,"type":"task","attributes":{"name":"unregister","arguments":{}}}]""")
        assertEquals(listOf(1L to "update_playlist", 2L to "unregister"), tasks.map { it.id to it.attributes.name })
        // arguments is a JSON object, so the number is read with asLong.
        assertEquals(5L, tasks[0].attributes.arguments["playlist_id"].asLong)
    }
}
