/*
 * Maps a ServiceHelper to its allFilters Single so it can be used as an RxJava flatMap step.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.service.ServiceHelper
import com.welrovik.ultralabtools.models.FiltersPackModel
import io.reactivex.Single
import io.reactivex.functions.Function

private object AllFiltersLoader : Function<ServiceHelper, Single<List<FiltersPackModel>>> {
    override fun apply(it: ServiceHelper): Single<List<FiltersPackModel>> {
        return it.allFilters
    }
}
