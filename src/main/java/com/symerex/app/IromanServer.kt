package com.symerex.app

import java.net.URI

/** A provider server identified by its name; [key] is derived from that name. */
data class IromanServer(
    val name: String,
    val address: String,
    val featured: FeaturedSelection? = null,
) {
    private val baseUrl: URI? = Source(address = address).url()

    /**
     * Names are compared through iromanKey, not as raw strings.
     */
    val key: String get() = iromanKey(name)

    /** A source selecting this server by its name and address. */
    val source: Source
        get() = Source(address = address, iromanName = name)

    /** Whether [saved] already points at this server, under its name or its address. */
    fun matches(saved: Source): Boolean =
        saved.mode == SourceMode.XTREAM && when (val savedName = saved.iromanName) {
            // A saved source without a name matches only by URL, and never when this server's
            // address yields no URL.
            null -> baseUrl != null && saved.url() == baseUrl
            else -> iromanKey(savedName) == key
        }

    /** [account] switched to this server; keep the address only when the account's URL differs from it. */
    fun link(account: Source): Source = account.copy(
        iromanName = name,
        iromanAddress = if (account.accountUrl() == baseUrl) null else address,
    )
}
