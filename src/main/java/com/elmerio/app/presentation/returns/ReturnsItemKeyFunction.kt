package com.elmerio.app.presentation.returns

import com.elmerio.app.domain.model.Package

// Maps a list index to the key of the item at that index
internal class ReturnsItemKeyFunction(private val key: Function1<Package, Any>, private val items: List<Package>) : Function1<Int, Any> {
    /**
     * index must be within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
