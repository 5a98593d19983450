/*
 * Converts days to milliseconds in Long math; 1 day gives 86400000.
 */
package com.selrivia.common.repository.config

fun daysToMillis(days: Int) = days*24L*60L*60L*1000L
