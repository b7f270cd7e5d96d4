/*
 * Exposes the client catalog as LiveData, filled through the repository's callback-based
 * businesses call. Each load posts a loading state, tags its request with a counter and, on
 * answer, posts the list or an error message only if no newer load has started since. Each load
 * also saves itself as a closure so refreshLast can repeat it with the same arguments.
 */
package com.zennevo.negocioslocales.cliente

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.atomic.AtomicInteger

class ClientViewModel(
    private val catalog: CatalogRepository
) : ViewModel() {
    private val _catalogState = MutableLiveData(CatalogState())
    val catalogState: LiveData<CatalogState> = _catalogState
    private var lastLoad: (() -> Unit)? = null
    // Counts the loads; only the answer of the newest one is shown.
    private val loadCount = AtomicInteger()

    fun loadBusinesses(province: String, municipality: String, search: String = "") {
        lastLoad = { loadBusinesses(province, municipality, search) }
        // The loading state carries the list already shown, so the screen keeps it during the
        // request.
        _catalogState.postValue(CatalogState(true, businesses = _catalogState.value?.businesses.orEmpty()))
        val load = loadCount.incrementAndGet()
        catalog.businesses(province, municipality, search) { result ->
            if (load != loadCount.get()) return@businesses
            _catalogState.postValue(
                result.fold(
                    onSuccess = { CatalogState(businesses = it) },
                    onFailure = { CatalogState(error = it.message ?: "No se pudieron cargar los negocios.") }
                )
            )
        }
    }

    fun loadBusinessesByCategory(category: String) {
        lastLoad = { loadBusinessesByCategory(category) }
        _catalogState.postValue(CatalogState(true, businesses = _catalogState.value?.businesses.orEmpty()))
        val load = loadCount.incrementAndGet()
        // Only the category is set; province, municipality and search go as empty strings.
        catalog.businesses("", "", "", category) { result ->
            if (load != loadCount.get()) return@businesses
            _catalogState.postValue(
                result.fold(
                    onSuccess = { CatalogState(businesses = it) },
                    onFailure = { CatalogState(error = it.message ?: "No se pudieron cargar los negocios de esta categoría.") }
                )
            )
        }
    }

    fun refreshLast() {
        // Does nothing until some load has run, since lastLoad starts as null.
        lastLoad?.invoke()
    }

    class Factory(
        private val repository: CatalogRepository
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always returns a ClientViewModel, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ClientViewModel(
                repository
            ) as T
        }
    }
}
