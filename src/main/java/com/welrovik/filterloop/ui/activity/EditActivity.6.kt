/*
 * Shows a photo in a GPU filter view and lets the user transform an applied texture, toggle eraser
 * and colorize panels, and compare against the original. reloadImage decodes a downscaled copy off
 * the main thread, corrects it by EXIF orientation, then on the main thread installs it with a
 * plain filter, swaps out the previous bitmap and region decoder, and records currentPath. That
 * path is later used for sharing and by the filter adapter. The mode field gates the
 * press-to-compare touch handling. currentAppliedTexture is the only target of the texture
 * buttons, which do nothing while it is null.
 */
package com.welrovik.filterloop.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welrovik.basecomponents.utils.Utils
import com.welrovik.filterloop.R
import com.welrovik.filterloop.databinding.ActivityEditBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter
import java.io.IOException

class EditActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    private lateinit var binding: ActivityEditBinding
    enum class EditModes {
        NONE,
        FILTER,
        ADJUST,
        TEXTURE
    }

    /**
     * Null whenever no texture is applied, so every texture button in onClick is then a no-op.
     */
    private var currentAppliedTexture: GPUImageTwoInputFilter? = null
    /**
     * Set only by reloadImage. The share button reads it, so reloadImage must have run before that
     * button is pressed.
     */
    private lateinit var currentPath: String
    private var mode: EditModes = EditModes.NONE
    /**
     * The bitmap currently shown. It is kept so it can be recycled when the next image replaces
     * it.
     */
    private var image: Bitmap? = null
    /**
     * Built from the full file at currentPath rather than from the downscaled preview, and
     * replaced on each reload.
     */
    private var decoder: BitmapRegionDecoder? = null



    private fun reloadImage(path: String) {
        currentPath = path
        // The requested size is 70% of the screen width, for example 756 pixels on a
        // 1080-pixel-wide screen.
        compositeDisposable.add(Utils.getImage(this, path, (resources.displayMetrics.widthPixels * 0.7f).toInt())
                .map {
                    // Rotate the bitmap according to its EXIF orientation
                    val m = Matrix()
                    // An unreadable EXIF block is only logged, so the image then keeps an identity
                    // matrix and is shown unrotated.
                    try {
                        val ei = ExifInterface(path)
                        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                        when (orientation) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
                            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
                            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(270f)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // A 90 or 270 degree rotation swaps the dimensions, so a 4000x3000 source
                    // comes out as 3000x4000.
                    Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, false)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { progressDialog.show() }
                .subscribe({
                    progressDialog.dismiss()

                    // Resetting to a plain filter makes a newly loaded photo start without the
                    // previous photo's effect.
                    binding.filteredView.filter =  GPUImageFilter()
                    binding.filteredView.setImage(it, true)
                    filterAdapter.setPhotoPath(currentPath)

                    // The old bitmap is recycled only after the view has been given the new one.
                    if (image != null) {
                        image?.apply {
                            recycle()
                        }
                        image = null
                        forceCallGc()
                    }
                    image = it

                    // The previous decoder is released before it is replaced, so only one stays
                    // open at a time.
                    decoder?.recycle()
                    decoder = BitmapRegionDecoder.newInstance(path, false)
                },
                        {
                            it.printStackTrace()
                            progressDialog.dismiss()
                            showMessage("Oops, something went wrong")
                        }))
    }

    /**
     * Builds a "get more" tile from the filter item layout with an add icon and 4dp padding.
     * Tapping it opens the store.
     */
    private fun getFooter(context: Context): View {
        val v = LayoutInflater.from(context).inflate(R.layout.item_filter, null)
        val imageView = v.findViewById<ImageView>(R.id.image)
        imageView.setBackgroundResource(R.drawable.more_back)
        imageView.setImageResource(R.drawable.icon_add)
        val padding = Utils.dpToPx(4, context)
        imageView.setPadding(padding, padding, padding, padding)
        (v.findViewById(R.id.title) as TextView).setText(R.string.get_more)
        v.setOnClickListener { openStore() }
        return v
    }

    // While no edit mode is active, pressing the preview shows the original image
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Outside NONE mode every touch returns false and the original-image overlay is left
        // alone.
        if (mode == EditModes.NONE) {
            val id = v.id
            if (id == R.id.filters_view_parent || id == R.id.filtered_view) {
                when (event.action) {
                    // Hover and move events are consumed so the gesture stays with this view while
                    // the original is shown.
                    MotionEvent.ACTION_HOVER_MOVE -> return true

                    MotionEvent.ACTION_DOWN -> {
                        binding.originalImage.visibility = View.VISIBLE
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        binding.originalImage.visibility = View.GONE
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> return true
                }
            }
            // Any other action on these views, such as ACTION_CANCEL, and any touch on another
            // view hide the original and return false.
            binding.originalImage.visibility = View.GONE
        }
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.navigation_back -> onBackPressed()
            R.id.navigation_close -> {
                startActivity(Intent(this, ShareActivity::class.java).putExtra("bundle.image.path", currentPath))
            }

            R.id.texture_flip_vertical -> {
                currentAppliedTexture?.run {
                    // Each press toggles the flag, so pressing twice restores the texture.
                    // requestRender redraws the view with the new setting.
                    setTextureFlipVertical(!isFlipVertical())
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_flip_horizontal -> {
                currentAppliedTexture?.run {
                    setTextureFlipHorizontal(!isFlipHorizontal())
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_rotate -> {
                currentAppliedTexture?.run {
                    // The rotation advances one step per press through its next value.
                    setTextureRotation(rotation.next)
                    binding.filteredView.requestRender()
                }
            }

            R.id.texture_invert -> {
                currentAppliedTexture?.run {
                    isInverted = !isInverted
                    binding.filteredView.requestRender()
                }
            }

            // Turning erase on closes the colorize slider. It also paints the colorize icon white
            // (-1) and leaves the erase icon untinted (0), which marks erase as the active tool.
            R.id.texture_erase -> {
                binding.filteredView.isEraseEnabled = true
                binding.texturesControls?.eraserSettings?.visibility = View.VISIBLE
                binding.texturesControls?.textureErase?.setColorFilter(0)
                binding.texturesControls?.textureColorize?.setColorFilter(-1)
                binding.texturesControls?.textureColorizeProgressHost?.visibility = View.GONE
            }

            // Colorize toggles its own slider. Either way it switches erasing off and closes both
            // eraser panels, so the two tools are never active together.
            R.id.texture_colorize -> {
                if (binding.texturesControls?.textureColorizeProgressHost?.visibility == View.VISIBLE) {
                    binding.texturesControls?.textureColorize?.setColorFilter(-1)
                    binding.texturesControls?.textureColorizeProgressHost?.visibility = View.GONE
                } else {
                    binding.texturesControls?.textureColorizeProgressHost?.visibility = View.VISIBLE
                    binding.texturesControls?.textureColorize?.setColorFilter(0)
                    binding.texturesControls?.textureColorize?.setImageResource(R.drawable.ic_texture_hue)
                }

                binding.texturesControls?.textureErase?.setColorFilter(-1)
                binding.texturesControls?.eraserSettingsHost?.visibility = View.GONE
                binding.texturesControls?.eraserSettings?.visibility = View.GONE
                binding.filteredView.isEraseEnabled = false
            }

            R.id.revert -> revertChanges()
            R.id.filter_cancel -> cancelProcessing()
            R.id.filter_apply -> applyFilter()

            R.id.eraser_settings -> {
                // Only GONE opens the host. VISIBLE or INVISIBLE both collapse it to GONE.
                binding.texturesControls?.eraserSettingsHost?.visibility = if (binding.texturesControls?.eraserSettingsHost?.visibility == View.GONE) View.VISIBLE else View.GONE
            }

            else -> {
            }
        }
    }
}
