/*
 * Picks and orders media for startup screens: configured selection strings are resolved to items
 * first, and simple fill rules take over when none resolve. configured turns each selection into
 * an item by a "#"-prefixed identity or by a normalized title. The home and category builders put
 * its result ahead of their own fallback lists and drop repeated ids, so the first position wins.
 * live fills up to ten channels from three fixed groups, first by brand aliases and then by tags,
 * with a used-id set shared across groups.
 */
package com.symerex.app

import java.text.Normalizer

/** Curated startup selections with only simple fill rules as fallback. */
object FeaturedMedia {
    fun homeChannels(items: List<Media>, selection: FeaturedSelection?): List<Media> {
        val live = items.filter { it.kind == MediaKind.LIVE && it.playback != null }
        // A present homeLive list wins outright, even when none of its first eight entries
        // resolve, so the fill rules are skipped and the result may be empty.
        selection?.homeLive?.let { return configured(live, it.take(8)) }
        val configured = configured(live, selection?.titles(MediaKind.LIVE).orEmpty())
        // When no title resolves, the group picks from live come first and the other playable
        // channels follow as padding; distinctBy removes the repeats this appending creates before
        // eight are kept.
        return (configured.ifEmpty { live(live) + live }).distinctBy { it.id }.take(8)
    }

    fun recent(items: List<Media>, limit: Int = 7): List<Media> =
        items.sortedByDescending { it.addedAt ?: Double.NEGATIVE_INFINITY }.distinctBy { it.id }.take(limit)

    fun configured(items: List<Media>, selections: List<String>): List<Media> {
        if (selections.isEmpty()) return emptyList()
        val candidates = items.map { Triple(it, normalized(it.title), normalized(it.displayTitle)) }
        return selections.mapNotNull { selection ->
            val identity = selection.drop(1).takeIf { selection.startsWith("#") }
            val normalized = normalized(selection)
            when {
                identity != null -> candidates.firstOrNull { it.first.id == "${it.first.kind.path}:$identity" }?.first
                // An exact title match anywhere in the list is preferred over a displayTitle
                // match; blank or unmatched selections resolve to null and are dropped.
                normalized.isNotBlank() -> candidates.firstOrNull { it.second == normalized }?.first ?: candidates.firstOrNull { it.third == normalized }?.first
                else -> null
            }
        }.distinctBy { it.id }
    }

    /** Configured selections first, then every playable item in its original order. */
    fun liveCategory(items: List<Media>, selections: List<String>): List<Media> {
        val live = items.filter { it.playback != null }
        return (configured(live, selections) + live).distinctBy { it.id }
    }

    /** Newest content first, with manually chosen items protected at the top. */
    fun onDemandCategory(items: List<Media>, selections: List<String>): List<Media> =
        (configured(items, selections) + recent(items, items.size)).distinctBy { it.id }

    /**
     * Each brand is a list of aliases for one channel; tags are searched in both title and
     * category.
     */
    private data class Group(val limit: Int, val brands: List<List<String>>, val tags: List<String>)
    private data class Candidate(val item: Media, val title: String, val category: String)

    // Per-group limits: at most 4 + 3 + 3 featured live channels.
    private val groups = listOf(
        Group(4, listOf(listOf("ecuavisa"), listOf("teleamazonas"), listOf("tc television", "tc mi canal", "tc ecu"), listOf("rts ecuador"), listOf("ecuador tv"), listOf("gamavision"), listOf("oromar"), listOf("unsion")), listOf("ecuador")),
        Group(3, listOf(listOf("espn"), listOf("dsports", "d sports", "directv sports"), listOf("fox sports"), listOf("tyc sports"), listOf("goltv", "gol tv"), listOf("tudn"), listOf("el canal del futbol")), listOf("deportes", "sports")),
        Group(3, listOf(listOf("tlnovelas", "tl novelas"), listOf("pasiones"), listOf("novelisima"), listOf("telemundo internacional", "telemundo"), listOf("univision tlnovelas", "univision")), listOf("novelas", "telenovelas", "novela")),
    )

    fun live(items: List<Media>): List<Media> {
        val candidates = items.filter { it.kind == MediaKind.LIVE && it.playback != null }
            .map { Candidate(it, " ${normalized(it.title)} ", " ${normalized(it.category)} ") }
        /**
         * Shared across groups, so a channel taken by an earlier group is never offered to a later
         * one.
         */
        val used = mutableSetOf<String>()
        return buildList {
            for (group in groups) {
                val seenVariants = mutableSetOf<String>()
                var count = 0
                // One channel per brand, in the group's brand order.
                for (brand in group.brands) {
                    if (count == group.limit) break
                    // Brand order is priority order, and aliases only match when written in
                    // normalized lowercase form.
                    val match = candidates.firstOrNull { c -> c.item.id !in used && brand.any { " $it " in c.title } }
                    if (match != null) {
                        used += match.item.id
                        seenVariants += variantKey(match.title)
                        add(match.item)
                        count++
                    }
                }
                // Fill remaining slots with tagged channels, skipping variants already chosen.
                for (candidate in candidates) {
                    if (count == group.limit) break
                    // Quality and region labels are dropped, so " ecuavisa hd " and " ecuavisa "
                    // share the key "ecuavisa" and only the first of them is added here.
                    val variant = variantKey(candidate.title)
                    if (candidate.item.id !in used && variant !in seenVariants &&
                        group.tags.any { tag -> " $tag " in candidate.title || " $tag " in candidate.category }
                    ) {
                        used += candidate.item.id
                        seenVariants += variant
                        add(candidate.item)
                        count++
                    }
                }
            }
        }
    }

    /**
     * For example, "Canal Fútbol-HD" becomes "canal futbol hd".
     */
    private fun normalized(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace(marks, "").replace(separators, " ").trim()
    private fun variantKey(value: String) = value.trim().split(' ').filter { it !in variantLabels }.joinToString(" ")
    private val marks = Regex("\\p{M}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")
    private val variantLabels = setOf("hd", "sd", "fhd", "uhd", "4k", "hevc", "1080", "720", "lq", "ec", "ecu", "ecuador")
}
