/*
 * Holds one available update as its version string and download URI.
 */
package com.symerex.app

import java.net.URI

internal data class AndroidUpdate(val version: String, val url: URI)
