package com.symerex.app

/**
 * Turns a per-item content type function into a per-index one over items.
 */
class SectionPageContentTypeOfIndex(
    private val contentType: Function1<@ParameterName(name = "item") Any?, Any?>,
    private val items: List<Any?>,
) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
