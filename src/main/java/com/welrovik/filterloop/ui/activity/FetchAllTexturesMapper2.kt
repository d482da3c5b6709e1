package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.filterloop.service.ServiceHelper
import io.reactivex.Single
import io.reactivex.functions.Function

object FetchAllTexturesMapper2 : Function<ServiceHelper, Single<List<TexturePackModel>>> {
    override fun apply(it: ServiceHelper): Single<List<TexturePackModel>> {
        return it.allTextures
    }
}
