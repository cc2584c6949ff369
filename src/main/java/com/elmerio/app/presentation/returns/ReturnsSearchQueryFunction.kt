package com.elmerio.app.presentation.returns

// Forwards search query changes to the view model
internal class ReturnsSearchQueryFunction(private val viewModel: ReturnsViewModel) : Function1<String, Unit> {
    /**
     * Passes every query string through to the view model unchanged.
     */
    override fun invoke(query: String) {
        viewModel.onSearchQueryChange(query)
    }
}
