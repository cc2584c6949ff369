package com.elmerio.app.presentation.returns

import com.elmerio.app.domain.model.Package

// Maps a list index to the content type of the item at that index
internal class ReturnsItemContentTypeFunction(private val contentType: Function1<Package, Any>, private val items: List<Package>) : Function1<Int, Any> {
    /**
     * Same index rule as the key function: it must be within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
