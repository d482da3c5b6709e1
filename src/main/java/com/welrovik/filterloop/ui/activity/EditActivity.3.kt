/*
 * Opens the image whose path arrives in the launching intent under "bundle.image.path" and shows
 * it in the original-image view. It records that path as the first history entry, or resumes from
 * the latest entry, then calls reloadImage and loadFilters. Without the path, a dialog appears,
 * and both OK and cancel leave through onBackPressed. onResume shows or hides the remove-ads
 * control and may show one interstitial, and onPause reports the GPU max texture size to Answers.
 * The base-class hooks return views from the binding.
 */
package com.welrovik.filterloop.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.android.gms.ads.AdView
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.AdsManagerHolder
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.ui.adapters.AdjustAdapter
import com.welrovik.filterloop.ui.adapters.FilterAdapter
import com.welrovik.filterloop.ui.adapters.PreviewFiltersAdapter
import com.welrovik.filterloop.ui.adapters.PreviewTexturesAdapter
import com.welrovik.filterloop.ui.adapters.TexturesAdapter
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.ultralabtools.models.HistoryManager
import io.reactivex.disposables.Disposable

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    private lateinit var binding: ActivityEditBinding

    /**
     * Tab indices for the editor's tabs. Unlike the others, TAB_POSITION_TRENDS can be reassigned
     * inside this class but is read-only outside it.
     */
    val TAB_POSITION_FILTERS = 0

    val TAB_POSITION_TEXTURES = 1

    val TAB_POSITION_ADJUSTS = 2

    var TAB_POSITION_TRENDS = 3
        private set

    /**
     * The current editing mode, one of the EditModes values. It starts as NONE.
     */
    var mode: EditModes = EditModes.NONE
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var texturesAdapter: TexturesAdapter

    private lateinit var previewFiltersAdapter: PreviewFiltersAdapter

    private lateinit var previewTexturesAdapter: PreviewTexturesAdapter

    private var adjustModels: List<AdjustModel>? = null
    private lateinit var adjustAdapter: AdjustAdapter

    private var applyFilterDisposable: Disposable? = null

    private lateinit var currentPath: String

    private lateinit var trendsAdapter: TrendsAdapter

    /**
     * Each entry holds an image path, and onCreate resumes from last().imagePath when the history
     * is not empty.
     */
    private val historyManager = HistoryManager<CustomHistoryData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is assigned before super.onCreate so that getRootView, getBannerView and
        // getRemoveAdsView, which all read it, work if the base class calls them during its own
        // onCreate.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit)
        super.onCreate(savedInstanceState)

        initialize()

        if (intent != null
                && intent.extras != null
                && intent.extras!!.containsKey("bundle.image.path")) {
            currentPath = intent.extras?.getString("bundle.image.path")!!

            // A fresh history starts with the opened image; otherwise resume from the latest state
            if (historyManager.historyCount == -1) {
                historyManager.addToHistory(CustomHistoryData(currentPath))
            } else {
                currentPath = historyManager.last().imagePath
            }

            // fitCenter scales the whole image to fit inside the view, and dontTransform skips any
            // other transformation on the load.
            Glide.with(this)
                    .load(currentPath)
                    .apply(RequestOptions().dontTransform().fitCenter())
                    .into(binding.originalImage)

            // Uses currentPath, which may already be the resumed history path rather than the
            // intent's path.
            reloadImage(currentPath)
            loadFilters()
        } else {
            MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .canceledOnTouchOutside(false)
                    .cancelable(true)
                    .cancelListener({ onBackPressed() })
                    .content("Oops, image handling failed")
                    .positiveText("OK")
                    .onPositive({ _, _ -> onBackPressed() })
                    .show()
        }
    }

    override fun onResume() {
        super.onResume()

        // When ads can't be shown, the remove-ads control is hidden. Otherwise it is shown, and an
        // interstitial may appear.
        compositeDisposable.add(cantShowAds().subscribe { cantShow ->
            if (cantShow) {
                binding.removeAds.visibility = View.GONE
            } else {
                binding.removeAds.visibility = View.VISIBLE
                // The flag is set before showing, so later resumes of this activity skip the
                // interstitial even if canShowFullscreen is still true.
                if (!isFullscreenShowed && canShowFullscreen()) {
                    isFullscreenShowed = true
                    AdsManagerHolder.getInstance(this).showInterstitialAds(applicationContext)
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()

        val textureSize = binding.filteredView.gpuImage.renderer.maxTextureSize
        Log.d(TAG, "onCreate: Max texture size " + textureSize)
        // A size of 0 is not logged. A value such as 4096 is sent as the string "4096".
        if (textureSize != 0) {
            Answers.getInstance().logCustom(CustomEvent("Texture size")
                    .putCustomAttribute("Max texture size", textureSize.toString()))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs after the base class's onDestroy.
        clearMemory()
    }

    override fun getRootView(): View {
        return binding.editRoot
    }

    override fun getBannerView(): AdView? {
        return binding.banner
    }

    override fun getRemoveAdsView(): View? {
        return binding.removeAds
    }

    enum class EditModes {
        NONE, FILTER, ADJUST, TEXTURE
    }
}
