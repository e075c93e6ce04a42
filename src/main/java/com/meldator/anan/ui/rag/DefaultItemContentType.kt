package com.meldator.anan.ui.rag

/**
 * Returns null for every item, so all items share one content type.
 */
object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
