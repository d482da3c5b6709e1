package com.welrovik.filterloop.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Launcher entry: hands the start (and a push's "push" extra) on to the album screen.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainAlbumActivity::class.java).putExtras(intent))
        finish()
    }
}
