/*
 * Enum with two values, portrait and landscape orientation.
 */
package com.selrivia.common.repository.models

enum class OrientType {
    PORTRAIT,
    LANDSCAPE,
}
