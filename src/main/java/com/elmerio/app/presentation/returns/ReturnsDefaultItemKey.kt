package com.elmerio.app.presentation.returns

// Default item key: no explicit key
internal object ReturnsDefaultItemKey : Function1<Any?, Any?> {
    /**
     * A null key gives no explicit key, so the list keys items by position.
     */
    override fun invoke(item: Any?): Any? = null
}
