/*
 * Loads every image row from the MediaStore internal volume, and from the external volume when
 * storage is mounted, and groups the rows into albums by bucket id. getAll runs getData on the
 * RxJava io scheduler. getData merges both cursors, drops rows that fail filter, and keeps one
 * representative row per bucket with the bucket's image count. It then prepends a synthetic
 * default album that counts every kept image. The result list is only filled when at least one row
 * passes the filter.
 */
package com.welrovik.filterloop.mvp.model

import android.content.Context
import android.database.Cursor
import android.database.MergeCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.welrovik.filterloop.R

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * An instance is either one image row standing for its bucket, with count set to the bucket size,
 * or the default album, which keeps albumId -1.
 */
class AlbumModel {
    companion object {
        /**
         * Column order matters because filter and the cursor constructor read by index: 0 id, 1
         * path, 2 bucket name, 3 bucket id, 4 size.
         */
        private val FILLED_PROJECTION_PHOTO = arrayOf(MediaStore.Images.ImageColumns._ID
            , MediaStore.Images.Media.DATA
            , MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            , MediaStore.Images.Media.BUCKET_ID
            , MediaStore.Images.Media.SIZE
            , MediaStore.Images.Media.DATE_MODIFIED)

        /**
         * Any failure in getData is printed and passed to the subscriber wrapped in a
         * RuntimeException.
         */
        fun getAll(context: Context): Single<List<AlbumModel>> {
            return Single.create<List<AlbumModel>> {
                try {
                    it.onSuccess(getData(context))
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    it.onError(RuntimeException("Error retrieving data from gallery", ex))
                }

            }.subscribeOn(Schedulers.io())
        }

        fun getData(context: Context): List<AlbumModel> {
            val galleryImagesMap = HashMap<Long, ArrayList<AlbumModel>>()
            val galleryAlbums = java.util.ArrayList<AlbumModel>()

            val query = getQuery(context)
            // On an empty cursor the count check skips the loop, so the method returns an empty
            // list with no default album.
            query.moveToFirst()

            var album: AlbumModel
            if (query.count > 0) {
                do {
                    if (filter(query)) {
                        album = AlbumModel(query)
                        // Rows are grouped by bucket id, so images from both volumes with the same
                        // bucket id share one list.
                        var list: ArrayList<AlbumModel>? = galleryImagesMap[album.albumId]
                        if (list == null) {
                            list = ArrayList()
                            galleryImagesMap[album.albumId] = list
                        }
                        list.add(album)
                    }
                } while (query.moveToNext())
            }

            query.close()

            var fullSize = 0L
            for (albums in galleryImagesMap.values) {
                // Each cursor is sorted ascending by DATE_MODIFIED and MergeCursor yields internal
                // rows before external ones, so the cover is the last row read for that bucket.
                album = albums[albums.size - 1]
                album.count = albums.size.toLong()
                fullSize += albums.size.toLong()
                galleryAlbums.add(album)
            }

            // Example: buckets with 3 and 2 images give fullSize 5, so the result is the default
            // album with count 5 followed by the two bucket covers.
            if (!galleryAlbums.isEmpty()) {
                val defaultAlbum = AlbumModel()
                defaultAlbum.count = fullSize
                defaultAlbum.name = context.getString(R.string.default_album_name)
                defaultAlbum.path = galleryAlbums.last().path
                // HashMap iteration order is not defined, so the bucket order here is that order
                // reversed; the default album takes the path of the cover that was last before
                // reversing.
                galleryAlbums.reverse()
                galleryAlbums.add(0, defaultAlbum)
            }
            return galleryAlbums
        }

        private fun getQuery(context: Context): MergeCursor {
            val query = java.util.ArrayList<Cursor>()
            query.add(context.contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                FILLED_PROJECTION_PHOTO, null, null, MediaStore.Images.Media.DATE_MODIFIED))
            if (isSDCardPresent) {
                Log.i("logd", "Device has sd card, cursor for search added")
                query.add(context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    FILLED_PROJECTION_PHOTO, null, null, MediaStore.Images.Media.DATE_MODIFIED))
            }
            return MergeCursor(query.toTypedArray())
        }

        private val isSDCardPresent: Boolean
            get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        private fun filter(cursor: Cursor): Boolean {
            // Index 4 is the size column, so rows reporting zero size are dropped.
            val haveAlbum = cursor.getInt(4) > 0
            val notGif = !cursor.getString(1).endsWith(".gif")
            val notSystem = !cursor.getString(1).contains("/system/media/")
            return haveAlbum && notGif && notSystem
        }
    }

    var id: Long = 0
    var path: String? = null
    var name: String? = null
    var albumId = -1L
    var count: Long = 0
    var uri: Uri? = null


    constructor()
    constructor(cursor: Cursor) {
        id = cursor.getLong(0)
        path = cursor.getString(1)
        name = cursor.getString(2)
        albumId = cursor.getLong(3)
        uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}${File.separator}$id")
    }

    override fun toString(): String {
        return "GalleryModel{" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}'
    }

}
