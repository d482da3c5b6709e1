package com.welrovik.filterloop.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.Pair
import android.view.View
import com.bumptech.glide.util.Util
import com.welrovik.filterloop.common.CropUtils
import com.welrovik.filterloop.databinding.ActivityEditBinding
import com.welrovik.filterloop.models.CustomTextureModel
import com.welrovik.filterloop.ui.adapters.TrendsAdapter
import com.welrovik.jbo.JniBitmapHolder
import com.welrovik.ultralabtools.models.FilterModel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import io.reactivex.SingleSource
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import kotlin.math.ceil
import kotlin.math.max

/**
 * Lets the user apply a filter, adjustment or texture to a photo and renders the result at full
 * resolution, either in one pass or tile by tile.
 */
class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {

    private lateinit var binding: ActivityEditBinding

    private lateinit var currentPath: String
    private lateinit var trendsAdapter: TrendsAdapter

    /**
     * Picks which of the applied-filter fields getRegionWithFilter reads for each tile; NONE
     * matches no branch, so every tile's result stays null and nothing is drawn back.
     */
    var mode : EditModes = EditModes.NONE

    /**
     * Kept per mode so tile rendering can copy each filter's erase mask, and for textures the
     * overlay bitmap, rotation and flips, onto a fresh per-tile instance.
     */
    private var currentAppliedFilter: GPUImageFilter? = null
    private var currentAppliedAdjust: GPUImageFilter? = null
    private var currentAppliedTexture: GPUImageTwoInputFilter? = null
    private var filter: FilterModel? = null
    private var photo: Bitmap? = null
    private var decoder: BitmapRegionDecoder? = null
    private var clickCount: Int = 0

    private val REQUEST_CODE_CUSTOM_TEXTURE: Int = 0

    override fun getActivityId(): Int = -1

    enum class EditModes {
        NONE,
        FILTER,
        ADJUST,
        TEXTURE
    }

    /**
     * A model without a path opens AlbumActivity for a result, passing 1024 as extra.max.size;
     * otherwise the model moves on to its next texture mode, the preview switches to that mode's
     * filter, and clickCount grows before the ad check.
     */
    private fun getCustomTexture(customTexture: CustomTextureModel) {
        if (customTexture.path == null) {
            startActivityForResult(
                Intent(this, AlbumActivity::class.java)
                    .putExtra("extra.max.size", 1024),
                REQUEST_CODE_CUSTOM_TEXTURE
            )
        } else {

            binding.texturesControls?.let {
                // The colorize slider goes back to 360 whenever the texture mode changes.
                it.textureColorizeProgress?.progress = 360
            }

            customTexture.texturesMode = customTexture.texturesMode!!.next
            // The new mode's filter takes over the previous texture's overlay bitmap; inside apply
            // the field still holds the old filter, because the assignment happens only after the
            // block returns.
            currentAppliedTexture = customTexture.texturesMode!!.filter.apply {
                setBitmap(currentAppliedTexture?.bitmap)
            }
            binding.filteredView.filter = currentAppliedTexture
            trendsAdapter.notifyDataSetChanged()
            clickCount++
            tryToShowFullScreenAd()
        }

    }

    /**
     * While the processing buttons are visible, back only cancels processing; otherwise the
     * working file is deleted and MainAlbumActivity is brought forward with CLEAR_TOP and a cancel
     * action.
     */
    override fun onBackPressed() {
        if (binding.processingButtons.visibility == View.VISIBLE) {
            cancelProcessing()
            return
        }

        // Any failure while deleting is caught, so the navigation below still runs.
        try {
            File(currentPath).delete()
        } catch (e: Exception) {

        }
        startActivity(
            Intent(this, MainAlbumActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("action.processing.cancel")
        )
    }

    /**
     * The preview drawable is cleared on the calling thread, then the GPU image and photo bitmap
     * are released on an io thread.
     */
    private fun clearMemory() {
        binding.originalImage.setImageDrawable(null)
        Completable.fromAction { destroyImages() }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    private fun destroyImages() {
        binding.filteredView.gpuImage.deleteImage()
        photo?.recycle()
        photo = null
        System.gc()
    }

    /**
     * Renders the current filter at full size for the image at path and saves it via
     * saveToCacheRx. Filters that report canBeAppliedByPart are drawn tile by tile into a mutable
     * decoded bitmap; the rest go through a JniBitmapHolder scaled to the view's maximum texture
     * size and are rendered in one pass.
     */
    private fun applyRx(path: String): Single<String> {

        return if (binding.filteredView.filter.canBeAppliedByPart()) {
            Single.create { e: SingleEmitter<Bitmap> ->
                try {
                    // regions are drawn back onto this bitmap, so it has to be mutable
                    val options = BitmapFactory.Options()
                    options.inMutable = true
                    e.onSuccess(BitmapFactory.decodeFile(path, options))
                } catch (e1: Throwable) {
                    if (!e.isDisposed) e.onError(e1)
                }
            }
                .subscribeOn(Schedulers.io())
                .flatMap { applyToRegionRx(it, -1) }
                .flatMap { saveToCacheRx(it, true) }
        } else {
            Single.create(object : SingleOnSubscribe<JniBitmapHolder> {
                override fun subscribe(e: SingleEmitter<JniBitmapHolder>) {
                    try {
                        val bitmap = BitmapFactory.decodeFile(path)
                        // The decoded bitmap is recycled right after the holder is built, so from
                        // here on its pixels are reached only through the holder.
                        val holder = JniBitmapHolder(bitmap)
                        bitmap.recycle()
                        e.onSuccess(holder)
                    } catch (e1: Throwable) {
                        if (!e.isDisposed) e.onError(e1)
                    }
                }
            })
                .subscribeOn(Schedulers.newThread())
                .map {
                    // The holder itself is passed on; the return value of scaleIfLargeThen is not
                    // used.
                    it.scaleIfLargeThen(binding.filteredView.maxTextureSizeOrDefault)
                    it
                }
                .map {
                    val sourceBitmap = it.bitmapAndFree
                    val currentFilter = binding.filteredView.filter
                    // A new instance of the view's filter carries over its erase mask, so the
                    // preview's filter object is not the one run here.
                    val retVal = GPUImageNativeLibrary.applyFilter(this, sourceBitmap, currentFilter.newInstance().apply {
                        eraseBitmap = currentFilter.eraseBitmap
                    })
                    // applyFilter can hand back its input bitmap; the source is recycled only when
                    // a different bitmap came back, or the result itself would be destroyed.
                    if (retVal != sourceBitmap) {
                        sourceBitmap.recycle()
                        System.gc()
                    }
                    retVal
                }
                .flatMap {
                    saveToCacheRx(it, true)
                }
        }
    }

    /**
     * Draws the current filter into b itself, tile by tile, and emits b. A threads value of -1
     * sizes the pool from calcThreadCount; any other value fixes the pool size, which the
     * out-of-memory retry uses to run again on one thread.
     */
    private fun applyToRegionRx(b: Bitmap, threads: Int): Single<Bitmap> {
        var MAX_TEXTURE_SIZE = 1500f
        // Tiles per side: a 4000x3000 image gives ceil(4000 / 1500) = 3, so a 3x3 grid of
        // 1500-pixel tiles is generated.
        val factor = ceil((max(b.width, b.height) / MAX_TEXTURE_SIZE).toDouble()).toInt()
        val thread = calcThreadCount(MAX_TEXTURE_SIZE)
        val out: RectF = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
        val ex: Executor = Executors.newFixedThreadPool(if (threads != -1) threads else thread)

        // Tiles render concurrently on the pool and can finish in any order; each result carries
        // its own rectangle, so the order does not matter.
        return generateSegments(MAX_TEXTURE_SIZE, factor, out)

            .flatMapIterable { it }

            .flatMap { part ->
                getRegionWithFilter(part, out)
                    .subscribeOn(Schedulers.from(ex))
                    .toObservable()
            }

            .map { pair ->
                val dstRect = Rect()
                pair.first.round(dstRect)
                // flatMap serializes emissions, so these draws onto b never overlap even though
                // tiles render in parallel; each tile is drawn into its rounded source rectangle.
                pair.second?.let { Canvas(b).drawBitmap(it, null, dstRect, null) }
                pair
            }

            .toList()
            .map {
                System.gc()
                b
            }
            .onErrorResumeNext(Function<Throwable, SingleSource<out Bitmap>> {

                it.printStackTrace()

                // The first out-of-memory failure retries the whole image once with a single
                // thread; a failure in that retry, or any other error, recycles b and passes the
                // error on.
                if (it is OutOfMemoryError && threads == -1) {
                    System.gc()
                    applyToRegionRx(b, 1);
                } else {

                    b?.recycle()
                    System.gc()

                    Single.error(it)
                }
            })
    }

    // estimates how many regions of max x max pixels fit into the free heap at once
    private fun calcThreadCount(max: Float): Int {
        // Worked number: a 1500x1500 ARGB_8888 bitmap is 9,000,000 bytes, times 4 and 1e-6 gives
        // 36 per region; the memory figure is scaled by the same 1e-6, divided by that, rounded
        // and kept at least 1.
        val size = max.toInt()
        val regionSize = Util.getBitmapByteSize(size, size, Bitmap.Config.ARGB_8888) * 4f * 1e-6f
        val runtime = Runtime.getRuntime()
        return Math.max(1, Math.round((runtime.maxMemory() - runtime.totalMemory() - runtime.freeMemory()) * 1e-6f / regionSize))
    }

    /**
     * Decodes part of the source through getDecoder, runs the mode's filter on that region and
     * emits the tile rectangle with the filtered bitmap, or null when the mode has no applied
     * filter.
     */
    private fun getRegionWithFilter(part: RectF, out: RectF): Single<Pair<RectF, Bitmap?>> {
        return Single.create { e: SingleEmitter<Pair<RectF, Bitmap?>> ->
            try {
                val rect = Rect()
                part.round(rect)

                val b = getDecoder()?.decodeRegion(rect, null)

                var retVal: Bitmap? = null

                when (mode) {
                    EditModes.FILTER -> {
                        val gpuFilter = filter?.getFilter(this)
                        // Seek bar progress is used as a percent, so 75 gives an intensity of
                        // 0.75.
                        gpuFilter?.setIntensity(binding.seekBar.progress * 0.01f)
                        // Each tile gets only the piece of the full-image erase mask that matches
                        // part within out, so the masks line up across tile edges.
                        gpuFilter?.eraseBitmap = CropUtils.croppToPart(currentAppliedFilter?.eraseBitmap, out, RectF(part), 0, false, false)
                        retVal = GPUImageNativeLibrary.applyFilter(this, b, gpuFilter)
                        gpuFilter?.recycle()
                    }
                    EditModes.ADJUST -> {
                        retVal = currentAppliedAdjust?.let { it ->
                            val regionFilter = binding.filteredView.filter.newInstance().apply {
                                eraseBitmap = CropUtils.croppToPart(it.eraseBitmap, out, RectF(part), 0, false, false)
                            }
                            val a = GPUImageNativeLibrary.applyFilter(this, b, regionFilter)
                            regionFilter.recycle()
                            a
                        }
                    }
                    EditModes.TEXTURE -> {
                        retVal = currentAppliedTexture?.let { it ->
                            val regionFilter = it.newInstance().apply {
                                // The overlay is cut to the same region with the applied texture's
                                // rotation and flips, so the tiles join into one continuous
                                // texture.
                                setBitmap(CropUtils.croppToPart(it.bitmap, out, RectF(part), it.rotation.asInt(), it.isFlipHorizontal, it.isFlipVertical))
                                eraseBitmap = CropUtils.croppToPart(it.eraseBitmap, out, RectF(part), 0, false, false)
                            }
                            val a = GPUImageNativeLibrary.applyFilter(this, b, regionFilter)
                            regionFilter.recycle()
                            a
                        }
                    }
                }

                // The decoded region is freed once filtered; if a null region gets this far, b!!
                // turns it into an error for this tile.
                b!!.recycle()
                System.gc()

                e.onSuccess(Pair(part, retVal))

            } catch (e1: Throwable) {
                e.onError(e1)
            }
        }
    }

    /**
     * Splits out into a count-by-count grid of max-sized squares, row by row, and emits all of
     * them as a single list.
     */
    private fun generateSegments(max: Float, count : Int, out: RectF) : Observable<List<RectF>> {
        return Observable.create(ObservableOnSubscribe<List<RectF>> {
            try {
                val container = ArrayList<RectF>(count * count)
                for (n in 0 until count * count) {
                    val x = out.width()
                    val y = out.height()

                    val position = IntArray(2)
                    // n walks the grid row-major: with count 3, n = 5 gives column 2 and row 1, so
                    // left 3000 and top 1500, with right and bottom clipped to the image size.
                    position[0] = n % count
                    position[1] = n / count

                    val resultRect = Rect()

                    resultRect.set(
                        (max * position[0]).toInt(),
                        (max * position[1]).toInt(),
                        Math.min(x.toInt(), (max * position[0] + max).toInt()),
                        Math.min(y.toInt(), (max * position[1] + max).toInt())
                    )

                    // tiles past the shorter side of the image are empty
                    if (!resultRect.isEmpty) container.add(RectF(resultRect))
                }
                // Nothing is emitted once the subscriber has disposed.
                if (!it.isDisposed) {
                    it.onNext(container)
                    it.onComplete()
                }
            } catch (e: Throwable) {
                if (!it.isDisposed) it.onError(e)

            }
        })
    }
}
