/*
 * Runs the share screen. It shows a preview with an optional watermark overlay and offers three
 * output sizes as tabs. Every button press is forwarded to SharingPresenter together with the
 * chosen size and the watermark flag. The presenter answers through the SharingView callbacks: it
 * loads the preview, toggles the progress dialog, reports failures, and finally hands a content
 * Uri either to a share intent or to the print framework. A share intent is aimed at one app or
 * opened through a chooser.
 */
package com.welrovik.filterloop.ui.activity

import android.content.Intent
import android.databinding.DataBindingUtil
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.print.PrintHelper
import android.view.View
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.google.android.gms.ads.AdView
import com.bumptech.glide.Glide
import com.welrovik.filterloop.R
import com.welrovik.filterloop.databinding.ActivityShareBinding
import com.welrovik.filterloop.mvp.presenter.SharingPresenter
import com.welrovik.filterloop.mvp.view.SharingView

/**
 * Save and share screen: the edited image at a chosen size, with or without the watermark, saved
 * and handed to a share target or the print framework.
 */
class ShareActivity : BaseActivity(), SharingView {

    /**
     * The tabs are built from this enum in declaration order, labelled with each constant's name
     * and tagged with the constant itself.
     */
    enum class ImageSize { SMALL, MEDIUM, ORIGINAL }

    @InjectPresenter
    lateinit var presenter: SharingPresenter

    lateinit var binding: ActivityShareBinding

    /**
     * Moxy calls this to build the presenter from the "bundle.image.path" extra. A missing extra
     * becomes an empty path rather than null.
     */
    @ProvidePresenter
    fun providePresenter() = SharingPresenter(intent.getStringExtra("bundle.image.path") ?: "")

    override fun getActivityId(): Int = -1

    override fun getRootView(): View? = binding.shareRoot

    override fun getBannerView(): AdView? = binding.banner

    override fun getRemoveAdsView(): View? = binding.removeAds

    /**
     * binding is assigned before super.onCreate because getRootView, getBannerView and
     * getRemoveAdsView read the lateinit binding, and it must be set before anything calls them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_share)
        super.onCreate(savedInstanceState)
        for (size in ImageSize.values()) {
            // The second argument of addTab selects the tab, so only ORIGINAL starts selected.
            binding.tabHost.addTab(binding.tabHost.newTab().setText(size.name).setTag(size), size == ImageSize.ORIGINAL)
        }
        binding.watermakSwitch.setOnCheckedChangeListener { _, checked -> binding.previewImage.setWatermarkEnabled(checked) }
        // Applies the switch's starting state to the preview, since the listener only fires on
        // later changes.
        binding.previewImage.setWatermarkEnabled(binding.watermakSwitch.isChecked)
        binding.navigationBack.setOnClickListener { onBackPressed() }
        binding.save.setOnClickListener { presenter.onSaveClicked(this, size(), watermark()) }
        binding.more.setOnClickListener { presenter.onShareOnDeviceClicked(this, size(), watermark()) }
        binding.facebook.setOnClickListener { presenter.onShareOnFacebookClicked(this, size(), watermark()) }
        binding.messenger.setOnClickListener { presenter.onShareOnMessengerClicked(this, size(), watermark()) }
        binding.instagram.setOnClickListener { presenter.onShareOnInstagramClicked(this, size(), watermark()) }
        binding.tumblr.setOnClickListener { presenter.onShareOnTumblrClicked(this, size(), watermark()) }
        binding.mail.setOnClickListener { presenter.onShareOnEmailClicked(this, size(), watermark()) }
        binding.print.setOnClickListener { presenter.onPrintClicked(this, size(), watermark()) }
    }

    /**
     * Reads the size from the selected tab's tag. If no tab is selected, getTabAt gets -1 and
     * returns null, and the result falls back to ORIGINAL, as it does for a tag that is not an
     * ImageSize.
     */
    private fun size(): ImageSize = binding.tabHost.getTabAt(binding.tabHost.selectedTabPosition)?.tag as? ImageSize ?: ImageSize.ORIGINAL

    private fun watermark(): Boolean = binding.watermakSwitch.isChecked

    override fun loadImage(imagePath: String) {
        Glide.with(this).load(imagePath).into(binding.previewImage)
    }

    override fun showSavingDialog(show: Boolean) {
        if (show) progressDialog.show() else progressDialog.dismiss()
    }

    override fun onSavingError(throwable: Throwable) {
        throwable.printStackTrace()
        showMessage("Oops, image saving failed")
    }

    override fun shareOnDevice(uri: Uri) = share(uri, null)

    override fun shareOnFacebook(uri: Uri) = share(uri, "com.facebook.katana")

    override fun shareOnMessenger(uri: Uri) = share(uri, "com.facebook.orca")

    override fun shareOnInstagram(uri: Uri) = share(uri, "com.instagram.android")

    override fun shareOnTumblr(uri: Uri) = share(uri, "com.tumblr")

    /**
     * Email uses the message/rfc822 type with the app name as subject. It passes no package, so it
     * always goes through the chooser.
     */
    override fun shareOnEmail(uri: Uri) = share(Intent(Intent.ACTION_SEND).setType("message/rfc822")
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)), uri, null)

    override fun onSaveComplete(uri: Uri) {
        binding.shareDone.visibility = View.VISIBLE
    }

    override fun print(uri: Uri) {
        PrintHelper(this).printBitmap(getString(R.string.app_name), uri)
    }

    /**
     * Every non-email share sends the file as image/jpeg.
     */
    private fun share(uri: Uri, packageName: String?) = share(Intent(Intent.ACTION_SEND).setType("image/jpeg"), uri, packageName)

    private fun share(intent: Intent, uri: Uri, packageName: String?) {
        // Grants the receiving app read access to the content Uri. Without the flag the target
        // could not open it.
        intent.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // With no package name the user picks the target from a chooser. Otherwise the intent
            // goes straight to that package.
            if (packageName == null) startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
            else startActivity(intent.setPackage(packageName))
        } catch (e: Exception) {
            // If the named package is not installed, startActivity throws. Any exception here is
            // reported as a missing app.
            showMessage("The app is not installed")
        }
    }
}
