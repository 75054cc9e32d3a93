/*
 * Enumerates two fixed record modes, Wrong and Favorite.
 */
package com.talvatec.app.ui

enum class RecordMode {
    Wrong,
    Favorite
}
