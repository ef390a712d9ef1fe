/*
 * Holds saved sources and resolves the active one by id.
 */
package com.symerex.app

data class SavedSources(
    val entries: List<Source> = emptyList(),
    val activeId: String? = null,
) {
    /**
     * Searched on each read; gives the first matching entry, else null.
     */
    val active: Source? get() = entries.find { it.id == activeId }
}
