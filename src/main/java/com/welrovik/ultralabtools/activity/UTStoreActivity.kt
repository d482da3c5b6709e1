/*
 * A screen that fetches store data for the current project and device and hands its packs to an
 * adapter. onCreate wires the close and error views, builds the adapter and starts a load. Each
 * load hides the error text, shows a spinner while a request runs, and retries failures before it
 * reveals the error text, which starts a new load when tapped. Every subscription goes into one
 * CompositeDisposable that onDestroy disposes, and subclasses may supply their own adapter or
 * handle loaded data differently.
 */
package com.welrovik.ultralabtools.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar

import com.afollestad.materialdialogs.MaterialDialog
import com.welrovik.basecomponents.BaseApp
import com.welrovik.basecomponents.activities.BaseActivity
import com.welrovik.ultralabtools.R
import com.welrovik.ultralabtools.adapters.UTStoreAdapter
import com.welrovik.ultralabtools.network.ApiManager
import com.welrovik.ultralabtools.network.models.StoreData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

open class UTStoreActivity : BaseActivity() {

    lateinit var adapter: UTStoreAdapter
    lateinit var progressDialog: Dialog

    private val api = ApiManager.storeApi
    private val compositeDisposable = CompositeDisposable()


    override fun getActivityId(): Int
        = -1

    override fun getRootView(): View?
        = findViewById<CoordinatorLayout>(R.id.root)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)
        findViewById<AppCompatImageView>(R.id.close).setOnClickListener { onBackPressed() }
        progressDialog = progressDialog()
        adapter = createAdapter()
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<AppCompatTextView>(R.id.error).setOnClickListener { reload() }
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any request still in flight from delivering to callbacks that touch
        // views after destruction.
        compositeDisposable.dispose()
    }

    override fun getBackgroundServiceIntent(activity: Activity): Intent? {
        return null
    }

    protected open fun createAdapter(): UTStoreAdapter {
        return UTStoreAdapter(R.layout.item_pack, this)
    }

    private fun load() {
        findViewById<AppCompatTextView>(R.id.error).visibility = View.GONE
        // Because retry sits below doOnSubscribe and doAfterTerminate, each of up to six attempts
        // shows the spinner when it subscribes and hides it when it ends. The error text appears
        // only after the sixth failure.
        compositeDisposable.add(api.getStoreData(BaseApp.projectId, BaseApp.uniqueDeviceId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE }
                .doAfterTerminate { findViewById<ProgressBar>(R.id.progress).visibility = View.GONE }
                .retry(5)
                .subscribe({
                    data ->
                    onDataLoaded(data)
                }, {
                    e ->
                    e.printStackTrace()
                    findViewById<AppCompatTextView>(R.id.error).visibility = View.VISIBLE
                })
        )
    }

    private fun reload() {
        load()
    }

    protected open fun onDataLoaded(storeData: StoreData) {
        adapter.addAll(storeData.packs)
    }

    private fun progressDialog(): Dialog {
        return MaterialDialog.Builder(this)
                .content("Loading...")
                .progress(true, 0)
                .build()

    }
}
