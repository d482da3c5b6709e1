/*
 * Shows the device's albums in one list and swaps that list's adapter to a GalleryAdapter when an
 * album is tapped; Back swaps it back. A non-null galleryAdapter marks that the photo grid is
 * showing. Both loads go into compositeDisposable and deliver results on the main thread. The
 * camera button checks the permission first and points the camera at a file in app external
 * storage through FileProvider. When the camera returns OK, that file is opened in
 * PreviewActivity. A permission result retries the blocked action or offers the app's settings
 * screen.
 */
package com.welrovik.filterloop.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.databinding.DataBindingUtil
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.view.View
import com.welrovik.basecomponents.adapters.ItemClickListener
import com.welrovik.filterloop.R
import com.welrovik.filterloop.common.Constants
import com.welrovik.filterloop.databinding.ActivityAlbumBinding
import com.welrovik.filterloop.mvp.model.AlbumModel
import com.welrovik.filterloop.mvp.model.GalleryModel
import com.welrovik.filterloop.ui.adapters.AlbumAdapter
import com.welrovik.filterloop.ui.adapters.GalleryAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File

/**
 * The album grid, an album's photo grid and the camera button. A picked photo goes to
 * PreviewActivity (request 18, the camera's 16); started with "extra.max.size" it returns the
 * picked photo's path under "bundle.image.path" instead.
 */
open class AlbumActivity : BaseActivity() {

    lateinit var binding: ActivityAlbumBinding
    private lateinit var albumAdapter: AlbumAdapter
    private var galleryAdapter: GalleryAdapter? = null
    private var cameraFile: File? = null

    val isStoragePermissionGranted: Boolean
        get() = Constants.PERMISSIONS_STORAGE.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    val permissionsIntent: Intent
        get() = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

    override fun getActivityId(): Int = -1

    override fun getRootView(): View? = binding.root

    override fun onCreate(savedInstanceState: Bundle?) {
        // binding is assigned before super.onCreate so that getRootView, which reads the lateinit
        // binding, does not throw if it is called during that call.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_album)
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)
        albumAdapter = AlbumAdapter(R.layout.item_album, this, resources.configuration.orientation)
        albumAdapter.setOnItemClickListener(object : ItemClickListener<AlbumModel>() {
            override fun onItemClicked(item: AlbumModel, position: Int, view: View) = showPhotos(item)
        })
        binding.list.adapter = albumAdapter
        binding.camera.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Constants.PERMISSIONS_CAMERA[0]) == PackageManager.PERMISSION_GRANTED) takePhoto()
            else ActivityCompat.requestPermissions(this, Constants.PERMISSIONS_CAMERA, Constants.REQUEST_CAMERA)
        }
        loadAlbums()
    }

    open fun showFullScreenAd() {}

    open fun showTermOfServiceDialog(): Boolean = false

    fun loadAlbums() {
        // Without storage permission nothing is loaded; onRequestPermissionsResult calls this
        // method again once the permission is granted.
        if (!isStoragePermissionGranted) {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS_STORAGE, Constants.REQUEST_EXTERNAL_STORAGE)
            return
        }
        compositeDisposable.add(AlbumModel.getAll(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ albumAdapter.clearAndAdd(it) }, { showMessage(it.message) }))
    }

    private fun showPhotos(album: AlbumModel) {
        // A new adapter is created on each tap, and the subscriber captures this local, so results
        // fill this adapter even if another album is open when they arrive.
        val adapter = GalleryAdapter(R.layout.item_gallery, this, resources.configuration.orientation)
        adapter.setOnItemClickListener(object : ItemClickListener<GalleryModel>() {
            override fun onItemClicked(item: GalleryModel, position: Int, view: View) = onPhotoPicked(item)
        })
        galleryAdapter = adapter
        binding.list.adapter = adapter
        compositeDisposable.add(GalleryModel.getAll(this, album.albumId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ adapter.clearAndAdd(it) }, { showMessage(it.message) }))
    }

    private fun onPhotoPicked(photo: GalleryModel) {
        // The mere presence of the extra selects the return-a-path mode; its value is not read
        // here.
        if (intent.hasExtra(Constants.EXTRA_MAX_SIZE)) {
            setResult(Activity.RESULT_OK, Intent().putExtra("bundle.image.path", photo.path))
            finish()
        } else {
            startActivityForResult(Intent(this, PreviewActivity::class.java).setData(photo.uri)
                    .putExtra(Constants.BUNDLE_SOURCE_CONTENT, Constants.ContentSources.GALLERY.ordinal), 18)
        }
    }

    private fun takePhoto() {
        // The timestamped name gives each shot its own file. FileProvider needs a provider whose
        // authority is the package name, because that is the authority passed below.
        val file = File(getExternalFilesDir(null), "camera_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName, file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // If no app handles the capture intent, startActivityForResult throws, and the catch turns
        // that into a message.
        try {
            startActivityForResult(intent, Constants.REQUEST_CAMERA_IMAGE)
        } catch (e: Exception) {
            showMessage("No camera app found")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when {
            requestCode == Constants.REQUEST_EXTERNAL_STORAGE && granted -> loadAlbums()
            requestCode == Constants.REQUEST_CAMERA && granted -> takePhoto()
            // A grant for any other request code does nothing.
            granted -> {}
            else -> showMessageWithAction("Permission denied", "ALLOW", View.OnClickListener { startActivity(permissionsIntent) })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // cameraFile lives only in this instance; if it is null, as after the activity is
        // recreated, the result goes to super instead.
        if (requestCode == Constants.REQUEST_CAMERA_IMAGE && resultCode == Activity.RESULT_OK && cameraFile != null) {
            startActivityForResult(Intent(this, PreviewActivity::class.java).setData(Uri.fromFile(cameraFile))
                    .putExtra(Constants.BUNDLE_SOURCE_CONTENT, Constants.ContentSources.CAMERA.ordinal), 16)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // A non-null galleryAdapter means an album's photos are showing, so Back returns to the
        // album list instead of leaving.
        if (galleryAdapter != null) {
            galleryAdapter = null
            binding.list.adapter = albumAdapter
        } else {
            super.onBackPressed()
        }
    }
}
