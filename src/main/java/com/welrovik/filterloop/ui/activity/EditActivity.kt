/*
 * Holds the state of an image-editing activity that also acts as its own click and touch listener.
 * It keeps one slot for each kind of applied GPUImage effect (filter, two-input texture, adjust),
 * two bitmaps, the adapters and loaded model lists behind the pickers, a history manager of
 * CustomHistoryData, and a BitmapRegionDecoder with its own lock object. The lateinit fields must
 * be assigned before they are first read, or Kotlin throws UninitializedPropertyAccessException.
 * The nullable fields start as null and need a check on every use.
 */
package com.welrovik.filterloop.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.view.View
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.AdjustModel
import com.welrovik.filterloop.models.CustomHistoryData
import com.welrovik.filterloop.models.FilterAdjuster
import com.welrovik.filterloop.models.TextureModel
import com.welrovik.filterloop.models.TexturePackModel
import com.welrovik.filterloop.ui.adapters.AdjustAdapter
import com.welrovik.filterloop.ui.adapters.FilterAdapter
import com.welrovik.filterloop.ui.adapters.PreviewFiltersAdapter
import com.welrovik.filterloop.ui.adapters.PreviewTexturesAdapter
import com.welrovik.filterloop.ui.adapters.TexturesAdapter
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.filterloop.ui.adapters.delegates.DelegatedItem
import com.welrovik.filterloop.ui.view.curves.CurvesView
import com.welrovik.ultralabtools.models.FilterModel
import com.welrovik.ultralabtools.models.FiltersPackModel
import com.welrovik.ultralabtools.models.HistoryManager
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    internal lateinit var binding: ActivityEditBinding

    /**
     * These two are internal, so other code in the module can read or replace them as well as this
     * class.
     */
    internal var currentAppliedFilter: GPUImageFilter? = null
    /**
     * Typed as GPUImageTwoInputFilter, a filter that takes a second input image, so code holding
     * this field can reach the second-input API without a cast.
     */
    internal var currentAppliedTexture: GPUImageTwoInputFilter? = null
    private var currentAppliedAdjust: GPUImageFilter? = null

    /**
     * The value comes from EditModes and has no default, so any read before the first assignment
     * throws.
     */
    private lateinit var mode: EditModes
    internal var clickCount: Int = 0

    //Bitmap
    private var image: Bitmap? = null
    private var photo: Bitmap? = null

    internal var texturesAdapter: TexturesAdapter? = null
    internal var filterAdapter: FilterAdapter? = null
    private var previewTexturesAdapter: PreviewTexturesAdapter? = null
    private var previewFiltersAdapter: PreviewFiltersAdapter? = null
    private var adjustAdapter: AdjustAdapter? = null
    private var trendsAdapter: TrendsAdapter? = null

    /**
     * Keeping the Disposable is what makes it possible to cancel the subscription with dispose().
     * The field stays null until one is stored.
     */
    private var applyFilterDisposable: Disposable? = null

    //Models
    private var allFiltersPacks: List<FiltersPackModel>? = null
    private var allTexturesPacks: List<TexturePackModel>? = null
    private var adjustModels: List<AdjustModel>? = null
    private var special: DelegatedItem? = null
    internal var texture: TextureModel? = null
    private var adjust: AdjustModel? = null
    internal var filter: FilterModel? = null

    //Managers
    private lateinit var historyManager: HistoryManager<CustomHistoryData>
    private lateinit var filterAdjuster: FilterAdjuster

    //Decoder
    private var decoder: BitmapRegionDecoder? = null

    //Path
    internal lateinit var currentPath: String

    /**
     * A private val object meant as a synchronized monitor. Outside code cannot lock on it, and
     * the reference can never change.
     */
    private val decoderLock = Any()

    //Consumers
    private lateinit var filtersConsumer: Consumer<List<FiltersPackModel>>
    private lateinit var texturesConsumer: Consumer<List<TexturePackModel>>
    private lateinit var adjustConsumer: Consumer<List<AdjustModel>>

    //Listeners
    private lateinit var previewTexturesOnItemClickListener: PreviewTexturesOnItemClickListener
    private lateinit var texturesOnItemClickListener: TexturesOnItemClickListener
    private lateinit var customModelOnItemClickListener: CustomModelOnItemClickListener
    private lateinit var trendsOnItemClickListener: TrendsOnItemClickListener
    private lateinit var adjustModeOnItemClickListener: AdjustModeOnItemClickListener
    private lateinit var previewAdapterClickListener: PreviewAdapterClickListener
    private lateinit var filterAdapterClickListener: FilterAdapterClickListener
    private lateinit var intensityChangeListener: IntensityChangeListener
    private lateinit var eraserChangeListener: EraserChangeListener
    private lateinit var colorizeProgress: ColorizeProgress
    private lateinit var valueListener: CurvesView.ValueListener

    /**
     * The four modes that mode can hold.
     */
    enum class EditModes {
        NONE, FILTER, ADJUST, TEXTURE
    }

    private val REQUEST_CODE_SUBSCRIBE = 0

    private val REQUEST_CODE_OPEN_STORE = 0

    private val REQUEST_CODE_CUSTOM_TEXTURE = 0

    private val TAB_POSITION_FILTERS = 0
    private val TAB_POSITION_TEXTURES = 0
    private var TAB_POSITION_TRENDS = 0
    private val TAB_POSITION_ADJUSTS = 0

}
