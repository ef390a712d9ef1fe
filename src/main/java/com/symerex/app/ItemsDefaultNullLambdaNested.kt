/*
 * Fallback content type: ignores the item and always returns null.
 */
package com.symerex.app

private val ItemsDefaultNullLambdaNested: (item: Any?) -> Any? = { null }
