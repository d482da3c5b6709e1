/*
 * Rx function that takes a ServiceHelper and returns its allFilters Single, so a chain can move
 * from the helper to filter packs.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.service.ServiceHelper
import com.welrovik.ultralabtools.models.FiltersPackModel
import io.reactivex.Single
import io.reactivex.functions.Function

object FetchAllFiltersMapper : Function<ServiceHelper, Single<List<FiltersPackModel>>> {
    override fun apply(it: ServiceHelper): Single<List<FiltersPackModel>> {
        return it.allFilters
    }
}
