/*
 * Rx mapper that sets any delegated item's price to FREE in place and passes that same item on.
 */
package com.welrovik.filterloop.ui.activity

import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.ultralabtools.models.Price
import io.reactivex.functions.Function

object FreeDelegatedItemMapper : Function<DelegatedItem, DelegatedItem> {
    override fun apply(item: DelegatedItem): DelegatedItem {
        item.setPrice(Price.FREE)
        return item
    }
}
