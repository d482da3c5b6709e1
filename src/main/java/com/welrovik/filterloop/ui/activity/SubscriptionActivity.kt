/*
 * Wires the subscription screen's controls to SubscriptionPresenter and renders what the presenter
 * reports back. Taps on close, restore, privacy and each purchase button become presenter calls,
 * and the purchase calls carry the screen's entry-point tag. The presenter answers through the
 * SubscriptionView callbacks: loading and result states for the news list, for the purchase-button
 * flipper and for restoring, plus messages for failures.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.view.View
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.BillingConstants
import com.welrovik.filterloop.common.Constants
import com.welrovik.filterloop.databinding.ActivitySubscriptionV2Binding
import com.welrovik.filterloop.models.SubscriptionNewsModel
import com.welrovik.filterloop.mvp.presenter.SubscriptionPresenter
import com.welrovik.filterloop.mvp.view.SubscriptionView
import com.welrovik.filterloop.ui.adapters.SubscriptionAdapter

/**
 * Subscription screen: the news list, the buttons view chosen by remote config, restore and
 * privacy. Finishes with RESULT_OK and "action.refresh" once the billing state says unlocked.
 */
class SubscriptionActivity : BaseActivity(), SubscriptionView {

    @InjectPresenter
    lateinit var presenter: SubscriptionPresenter

    lateinit var binding: ActivitySubscriptionV2Binding
    private lateinit var adapter: SubscriptionAdapter

    /**
     * The presenter gets the application context, so it holds no reference to this activity.
     */
    @ProvidePresenter
    fun providePresenter() = SubscriptionPresenter(applicationContext)

    override fun getActivityId(): Int = -1

    override fun getRootView(): View? = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // binding must exist before super.onCreate, because getRootView reads the lateinit
        // binding.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_subscription_v_2)
        super.onCreate(savedInstanceState)
        adapter = SubscriptionAdapter(R.layout.item_subscription_news, this)
        binding.list.adapter = adapter
        binding.close.setOnClickListener { finish() }
        binding.restore.setOnClickListener { presenter.restoreSubscription() }
        binding.privacy.setOnClickListener { presenter.showPrivacyPolicy(this) }
        // The entry-point tag passed with every purchase. A missing extra becomes an empty string.
        val from = intent.getStringExtra(Constants.BUNDLE_OPEN_SUBS_FROM) ?: ""
        // Both included button layouts are wired, because showButtonsType may display either.
        // listOfNotNull skips an include that the current layout lacks, and the safe call on
        // findViewById skips a button that a layout does not contain.
        for (buttons in listOfNotNull(binding.subsButtonsType1?.root, binding.subsButtonsType2?.root)) {
            buttons.findViewById<View>(R.id.subs_weekly)?.setOnClickListener { presenter.subscribe(this, BillingConstants.WEEKLY_V2, from) }
            buttons.findViewById<View>(R.id.subs_annually)?.setOnClickListener { presenter.subscribe(this, BillingConstants.ANNUALLY_V2, from) }
            buttons.findViewById<View>(R.id.purchase_lifetime)?.setOnClickListener { presenter.purchase(this, BillingConstants.UNLOCK_CONTENT, from) }
        }
    }

    override fun showRestoreDialog(show: Boolean) {
        if (show) restoreDialog.show() else restoreDialog.dismiss()
    }

    override fun onRestoreComplete() = showMessage("Restoring completed")

    override fun onRestoreFailed() = showMessage("Restoring failed")

    override fun onSubscriptionNotFound() = showMessage("There are no subscription for this account")

    override fun onSubscriptionFinished() {
        setResult(Activity.RESULT_OK, Intent("action.refresh"))
        finish()
    }

    override fun onSubscriptionFailed() = showMessage("Oops, something went wrong")

    override fun showNewsLoadingProgress(show: Boolean) {
        binding.progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onNewsLoaded(it: List<SubscriptionNewsModel>) {
        adapter.clearAndAdd(it)
        // Jumps to the entry whose index came in as BUNDLE_BANNER_VIDEO_NUMBER. Without the extra
        // it scrolls to position 0, the top.
        binding.list.scrollToPosition(intent.getIntExtra(Constants.BUNDLE_BANNER_VIDEO_NUMBER, 0))
    }

    override fun onNewsLoadingFailed(exception: Throwable) = showMessage(exception.message)

    override fun showButtonsType(type: Int) {
        binding.buttonsProgress.visibility = View.GONE
        binding.offersFlipper.visibility = View.VISIBLE
        // type is 1-based: type 1 shows child 0 and type 2 shows child 1.
        binding.offersFlipper.displayedChild = type - 1
    }

    override fun showLoadingButtonsView() {
        binding.buttonsProgress.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the flipper's space in the layout while the progress
        // shows.
        binding.offersFlipper.visibility = View.INVISIBLE
    }
}
