/*
 * Supplies reusable transformers, applied with compose(), that subscribe an Observable or Flowable
 * on the IO scheduler and deliver its items on the Android main thread. Each call builds a new
 * transformer that leaves the item type T unchanged.
 */
package com.welrovik.basecomponents.utils

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RxUtils{
    companion object {
        fun <T> ObservableIOToMainThreadScheduler(): ObservableTransformer<T, T> {
            return object : ObservableTransformer<T, T> {
                override fun apply(upstream: Observable<T>): Observable<T> {
                    // subscribeOn moves upstream work to IO wherever it is placed, while observeOn
                    // switches only what follows, so operators chained after compose run on the
                    // main thread.
                    return upstream.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
            }
        }
        fun <T> FlowableIOToMainThreadScheduler(): FlowableTransformer<T, T> {
            return object : FlowableTransformer<T, T> {
                override fun apply(upstream: Flowable<T>): Flowable<T> {
                    return upstream.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                }
            }
        }
    }
}
