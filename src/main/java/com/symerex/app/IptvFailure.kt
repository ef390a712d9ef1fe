/*
 * Open base exception whose message goes straight to Exception; IptvRejected extends it.
 */
package com.symerex.app

open class IptvFailure(message: String) : Exception(message)
