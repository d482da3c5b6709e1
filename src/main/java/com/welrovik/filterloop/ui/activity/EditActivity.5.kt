/*
 * Loads the editor's content (filter packs, texture packs, adjust tools and trends) and sets each
 * item's price from the build flavour and the user's purchase or subscription state. loadFilters
 * shows flipper page 1 while it works. It then builds one Single per content kind in a when over
 * the current build, and each result goes to its consumer on the main thread. The four streams are
 * merged, so page 0 comes back only after all of them succeed. The binding and consumer fields
 * must be set before loadFilters runs, because they are read while the chains are being built.
 */
package com.welrovik.filterloop.ui.activity

import android.util.Log
import android.view.View
import com.crashlytics.android.Crashlytics
import com.welrovik.filterloop.app.FilterloopApp
import com.welrovik.filterloop.common.AppConfigUtils
import com.welrovik.filterloop.common.RemoteConfigManager
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.filterloop.models.Trends
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.Price
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function3

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

  private lateinit var adjustModels: List<AdjustModel>
  private lateinit var binding: ActivityEditBinding

  /**
   * These receive the priced lists on the main thread. As lateinit fields they must be assigned
   * before loadFilters, or passing them to doOnSuccess throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var filtersConsumer: Consumer<List<FiltersPackModel>>
  private lateinit var texturesConsumer: Consumer<List<TexturePackModel>>
  private lateinit var adjustConsumer: Consumer<List<AdjustModel>>

  // ----------------------------------------------------------------------------------------------------
  // Initialisation
  // ----------------------------------------------------------------------------------------------------

  private fun loadFilters() {
    // Page 1 stays shown until the merged completion at the end switches back to page 0.
    binding.flipper.setDisplayedChild(1)

    val serviceObservable = getServiceObservable()

    // These are declared without values. Every branch of the when below assigns all four, so the
    // build flavour alone picks the pricing rules.
    val fetchFlow: Single<List<FiltersPackModel>>
    val filtersPackFetch: Single<List<TexturePackModel>>
    var adjustsFetch: Single<List<AdjustModel>>
    var trendsFetch: Single<List<DelegatedItem>>

    when (AppConfigUtils.getCurrentBuild()) {
      // Free build: a paid pack becomes free only when pro content is unlocked or its id is among
      // the purchased SKUs. Example: unlocked false, purchases [a], and packs A(PAID, id a),
      // B(PAID, id b), C(FREE). A and its filters become FREE, B stays PAID and C is untouched.
      // The whole list is returned, not only the packs that changed.
      AppConfigUtils.Builds.FREE -> {
        // Filters
        fetchFlow = Single.zip(
            FilterloopApp.billingManager.isProContentUnlocked,
            FilterloopApp.billingManager.allPurchases()
                .map { purchases -> purchases.map { it.sku } }
                .onErrorReturnItem(ArrayList()),
            serviceObservable.flatMap { it.filtersPacks },
            Function3<Boolean, List<String>, List<FiltersPackModel>, List<FiltersPackModel>> { isUnlocked, purchased, packs ->
              packs
                  .filter { it.price === Price.PAID && (isUnlocked || purchased.contains(it.id)) }
                  .forEach { pack ->
                    pack.price = Price.FREE
                    pack.filters?.forEach { it.price = Price.FREE }
                  }
              // The same pack objects are returned after being changed in place; no copy is made.
              packs
            }
        )
        // Texture
        filtersPackFetch = Single.zip(
            FilterloopApp.billingManager.isProContentUnlocked,
            FilterloopApp.billingManager.allPurchases()
                .map { purchases -> purchases.map { it.sku } }
                .onErrorReturnItem(ArrayList()),
            serviceObservable.flatMap { it.texturePacks },
            Function3<Boolean, List<String>, List<TexturePackModel>, List<TexturePackModel>> { isUnlocked, purchased, packs ->
              packs
                  .filter { it.price === Price.PAID && (isUnlocked || purchased.contains(it.id)) }
                  .forEach { pack ->
                    pack.price = Price.FREE
                    pack.textures?.forEach { it.price = Price.FREE }
                  }
              packs
            }
        )
        // Adjust
        adjustsFetch = Single.zip(
            Single.fromCallable { AdjustModel.populate() },
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<AdjustModel>, Boolean, List<AdjustModel>> {
              override fun apply(adjustModels: List<AdjustModel>, isSubscribed: Boolean): List<AdjustModel> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for adjusts= $isSubscribed")
                Log.d(TAG, "-----------------------")
                // Only items that were PAID are touched. A subscription turns them FREE, otherwise
                // they are written back as PAID, so items that were already free stay free.
                adjustModels
                    .filter { it.price === Price.PAID }
                    .forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }

                return adjustModels
              }
            })
        // Trends
        trendsFetch = Single.zip(
            Single.just(Trends.getTrends()),
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<DelegatedItem>, Boolean, List<DelegatedItem>> {
              override fun apply(trend: List<DelegatedItem>, isSubscribed: Boolean): List<DelegatedItem> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for trends= $isSubscribed")
                Log.d(TAG, "-----------------------")
                // Unlike adjusts, every trend item is overwritten, including ones that were free
                // before, so a trend's price depends only on isSubscribed.
                trend.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }

                return trend
              }
            })
      }

      // Pro build: everything is free. The remote config and purchase results are zipped in but
      // ignored, so the pack lists are emitted only after both produce a value. A purchases error
      // becomes an empty list, but a remote config error fails the chain.
      AppConfigUtils.Builds.PRO -> {
        // Filters
        fetchFlow = Single.zip(
            serviceObservable.flatMap { it.filtersPacks },
            RemoteConfigManager.remoteConfig,
            FilterloopApp.billingManager.allPurchases()
                .map { purchases -> purchases.map { it.sku } }
                .onErrorReturnItem(ArrayList()),
            Function3<List<FiltersPackModel>, Any, List<String>, List<FiltersPackModel>> { packs, _, _ ->
              packs.forEach { pack ->
                pack.price = Price.FREE
                pack.filters?.forEach { it.price = Price.FREE }
              }
              packs
            }
        )

        // Texture
        filtersPackFetch = Single.zip(
            serviceObservable.flatMap { it.texturePacks },
            RemoteConfigManager.remoteConfig,
            FilterloopApp.billingManager.allPurchases()
                .map { purchases -> purchases.map { it.sku } }
                .onErrorReturnItem(ArrayList()),
            Function3<List<TexturePackModel>, Any, List<String>, List<TexturePackModel>> { packs, _, _ ->
              packs.forEach { pack ->
                pack.price = Price.FREE
                pack.textures?.forEach { it.price = Price.FREE }
              }
              packs
            }
        )
        // Adjust
        adjustsFetch = Observable.fromIterable(AdjustModel.populate())
            .map { it.apply { price = Price.FREE } }
            .toList()

        // Trends
        trendsFetch = Observable.fromIterable(Trends.getTrends())
            .map { it.apply { price = Price.FREE } }
            .toList()
      }

      // Subscription build: pack and item prices follow isProContentUnlocked alone, and purchased
      // SKUs are not consulted. Only PAID packs are handled, and inside them every filter is set
      // to FREE when subscribed or PAID otherwise, whatever its earlier price.
      AppConfigUtils.Builds.SUBS -> {
        // Filters
        fetchFlow = Single.zip(
            serviceObservable.flatMap { it.filtersPacks },
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<FiltersPackModel>, Boolean, List<FiltersPackModel>> {
              override fun apply(filtersPackModels: List<FiltersPackModel>, isSubscribed: Boolean): List<FiltersPackModel> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for filters = $isSubscribed")
                Log.d(TAG, "-----------------------")
                filtersPackModels
                    .filter { it.price === Price.PAID }
                    .forEach { filtersPackModel ->
                      filtersPackModel.price = if (isSubscribed) Price.FREE else Price.PAID
                      // Skip packs that have no id and no filters
                      if (filtersPackModel.id == null && !filtersPackModel.hasFilters()) {
                        // return@forEach ends only this pack's lambda call and moves on to the
                        // next pack. Its own price was already set above, so only the per-filter
                        // update is skipped.
                        return@forEach
                      }
                      filtersPackModel.filters
                          ?.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }
                    }

                return filtersPackModels
              }
            })
        // Texture
        filtersPackFetch = Single.zip(
            serviceObservable.flatMap { it.texturePacks },
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<TexturePackModel>, Boolean, List<TexturePackModel>> {
              override fun apply(texturePackModels: List<TexturePackModel>, isSubscribed: Boolean): List<TexturePackModel> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for textures = $isSubscribed")
                Log.d(TAG, "-----------------------")
                texturePackModels
                    .filter { it.price === Price.PAID }
                    .forEach { texturePackModel ->
                      texturePackModel.price = if (isSubscribed) Price.FREE else Price.PAID
                      // Skip packs that have no id and no textures
                      if (texturePackModel.id == null && !texturePackModel.hasTextures()) {
                        // This is the same early exit as for filter packs: the pack price is
                        // already set and only its textures are left as they were.
                        return@forEach
                      }
                      texturePackModel.textures
                          ?.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }

                    }

                return texturePackModels
              }
            })
        // Adjust
        adjustsFetch = Single.zip(
            Single.fromCallable { AdjustModel.populate() },
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<AdjustModel>, Boolean, List<AdjustModel>> {
              override fun apply(adjustModels: List<AdjustModel>, isSubscribed: Boolean): List<AdjustModel> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for adjusts= $isSubscribed")
                Log.d(TAG, "-----------------------")
                adjustModels
                    .filter { it.price === Price.PAID }
                    .forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }

                return adjustModels
              }
            })
        // Trends
        trendsFetch = Single.zip(
            Single.just(Trends.getTrends()),
            FilterloopApp.billingManager.isProContentUnlocked,
            object : BiFunction<List<DelegatedItem>, Boolean, List<DelegatedItem>> {
              override fun apply(trend: List<DelegatedItem>, isSubscribed: Boolean): List<DelegatedItem> {
                Log.d(TAG, "-----------------------")
                Log.d(TAG, "Pro Unlocked for trends= $isSubscribed")
                Log.d(TAG, "-----------------------")
                trend.forEach { it.price = if (isSubscribed) Price.FREE else Price.PAID }
                return trend
              }
            })
      }
    }

    // observeOn moves delivery to the main thread before the consumer touches the UI.
    // flatMapCompletable then drops the list, so the four kinds can be merged as Completables.
    val filtersCompletable = fetchFlow.observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(filtersConsumer)
        .flatMapCompletable { Completable.complete() }
    val texturesCompletable = filtersPackFetch.observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(texturesConsumer)
        .flatMapCompletable { Completable.complete() }
    val adjustsCompletable = adjustsFetch.observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(adjustConsumer)
        .flatMapCompletable { Completable.complete() }
    val trendsCompletable = trendsFetch.observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess(object : Consumer<List<DelegatedItem>> {
          override fun accept(list: List<DelegatedItem>) {
            // The first load fills the adapter. Later loads keep the existing items and copy only
            // the price from each new item that equals one already shown, comparing every pair
            // with equals.
            if (trendsAdapter.all.isEmpty()) {
              trendsAdapter.addAll(list)
            } else {
              list.forEach { i ->
                trendsAdapter.all.forEach { i2 ->
                  if (i == i2) {
                    i2.price = i.price
                  }
                }
              }
              trendsAdapter.notifyDataSetChanged()

              // When the trends are free, show apply instead of try
              if (trendsAdapter.all[0].price === Price.FREE) {
                binding.filterTry.visibility = View.GONE
                binding.filterApply.visibility = View.VISIBLE
              }
            }
          }
        })
        .flatMapCompletable { Completable.complete() }
    // mergeArray subscribes to all four at once and completes only when every one completes. The
    // first error disposes the rest and reaches the error consumer, which only logs to Crashlytics
    // and Logcat, so page 1 stays displayed.
    Completable.mergeArray(filtersCompletable,
        texturesCompletable,
        adjustsCompletable,
        trendsCompletable)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Action {
          override fun run() {
            binding.flipper.setDisplayedChild(0)
          }
        }, object : Consumer<Throwable> {
          override fun accept(e: Throwable) {
            Crashlytics.log("EditActivity:mergeArray")
            Crashlytics.logException(e)
            Log.d(TAG, "loadFilters: failed", e)
          }
        })
  }
}
