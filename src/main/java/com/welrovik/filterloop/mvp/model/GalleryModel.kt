/*
 * Lists individual images from the MediaStore, either all of them or only those in one bucket, for
 * display as a selectable gallery. getAll picks the query by album id and runs getData on the
 * RxJava io scheduler. getData reads the internal cursor and, when external storage is mounted,
 * the external one. It filters each row, closes each cursor and returns the images newest first.
 * selected is per-instance UI state that none of the shown code sets.
 */
package com.welrovik.filterloop.mvp.model

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList

class GalleryModel {

    companion object {
        /**
         * Column order differs from AlbumModel: 0 id, 1 path, 2 date modified, 3 bucket name, 4
         * bucket id, 5 size; filter and the constructor read by these indexes.
         */
        val FILLED_PROJECTION_PHOTO = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.SIZE)

        var BUCKET_SELECTION = MediaStore.Images.Media.BUCKET_ID + "=?"

        /**
         * -1 is the albumId that AlbumModel gives its default album, so choosing it queries every
         * image with no selection.
         */
        fun getAll(context: Context, albumId: Long): Single<List<GalleryModel>> {
            return when {
                albumId == -1L -> getAll(context = context)
                else -> getAll(context, BUCKET_SELECTION, arrayOf(albumId.toString()))
            }
        }

        private fun getAll(context: Context, selection: String? = null
                           , selectionArgs: Array<String>? = null): Single<List<GalleryModel>> {
            // fromCallable sends any exception thrown by getData to the subscriber's onError.
            return Single.fromCallable { GalleryModel.getData(context, selection, selectionArgs) }
                    .subscribeOn(Schedulers.io())
        }

        fun getData(context: Context, selection: String?, selectionArgs: Array<String>?): List<GalleryModel> {
            val list = ArrayList<GalleryModel>()
            val query = getQuery(context, selection, selectionArgs)
            // Cursors are read one at a time rather than merged; a null cursor from the resolver
            // is skipped.
            for (it in query) {
                if (it != null) {
                    // `or` evaluates both sides, so the cursor is always moved to its first row
                    if ((it.count != 0) or it.moveToFirst()) {
                        // The current row is checked before the loop because moveToNext would move
                        // past it.
                        if (filter(it)) {
                            list.add(GalleryModel(it))
                        }
                        while (it.moveToNext()) {
                            if (filter(it)) {
                                list.add(GalleryModel(it))
                            }
                        }
                    }
                    it.close()
                }

            }
            // The descending sort puts the newest images from both volumes first and replaces each
            // cursor's ascending SQL order.
            if (list.size > 1) {
                list.sortByDescending { it.dateModified }
            }
            return list
        }

        private fun getQuery(context: Context, selection: String?, selectionArgs: Array<String>?): java.util.ArrayList<Cursor> {
            val query = java.util.ArrayList<Cursor>()
            query.add(context.contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                FILLED_PROJECTION_PHOTO, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED))
            if (isSDCardPresent) {
                Log.i("logd", "Device has sd card, cursor for search added")
                query.add(context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    FILLED_PROJECTION_PHOTO, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED))
            }
            return query
        }

        private val isSDCardPresent: Boolean
            get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

        private fun filter(cursor: Cursor): Boolean {
            // Index 5 is the size column, so rows reporting zero size are excluded.
            val haveAlbum = cursor.getInt(5) > 0
            val notGif = !cursor.getString(1).endsWith(".gif")
            val notSystem = !cursor.getString(1).contains("/system/media/")
            var normalDuration = true
            if (cursor.columnCount >= 7) {
                normalDuration = cursor.getLong(6) > 3000 && cursor.getLong(6) < 600000
            }
            return haveAlbum && notGif && notSystem && normalDuration
        }
    }

    var id: Long = 0
    var albumId = -1L
    var path: String? = null
    var uri: Uri? = null
    var dateModified: Long = 0

    var selected: Boolean = false

    /**
     * The bucket name at index 3 is fetched by the projection but not stored; the URI is the
     * external images URI with this row's id appended.
     */
    constructor(cursor: Cursor) {
        this.id = cursor.getLong(0)
        this.path = cursor.getString(1)
        this.dateModified = cursor.getLong(2)
        this.albumId = cursor.getLong(4)
        this.uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}${File.separator}$id")
    }

    override fun toString(): String {
        return "GalleryModel(id=" + id +
                ", albumId=" + albumId +
                ", path=" + path +
                ", uri=" + uri +
                ", dateModified=" + dateModified + ")"
    }
}
