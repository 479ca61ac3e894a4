/*
 * Hosts the full-screen coloring screen. onCreate sets the layout, hides the status bar, builds a
 * ColoringViewModel keyed by the image name from the launching intent, and then adds a single
 * ColoringFragment. The view model must be in the activity's store before the fragment attaches,
 * because the fragment asks the activity for it first. Immersive mode is applied again on every
 * resume.
 */
package com.vallavio.android.flashcards.coloring

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.EXTRA_COLORING_IMAGE_NAME
import org.jetbrains.anko.AnkoLogger

/**
 * Main class for coloring mode.
 */
class ColoringActivity : VectorResourcesActivity(), AnkoLogger {

    private val fragment: ColoringFragment by lazy { ColoringFragment() }
    private lateinit var model: ColoringViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coloring)

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        initViewModel()
        insertFragment()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    private fun hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        if (Build.VERSION.SDK_INT >= 19) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    private fun initViewModel() {
        // The intent must carry EXTRA_COLORING_IMAGE_NAME; a missing extra makes the !! throw, and
        // onCreate fails.
        val imageName = getImageName()!!
        val factory = ColoringViewModel.Factory(imageName)
        // The factory hands the image name to the constructor, and later lookups in this
        // activity's store return this same instance.
        model = ViewModelProviders.of(this, factory).get(ColoringViewModel::class.java)
    }

    private fun insertFragment() {
        // After recreation the fragment manager restores the previous fragment under the same tag,
        // so this check keeps a second one from being added; in that case the lazy fragment is
        // never created.
        if (supportFragmentManager.findFragmentByTag("fragment") == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, "fragment")
                .commit()
        }
    }

    fun getImageName(): String? {
        // Null when there is no intent, no extras or no such key.
        return intent?.extras?.getString(EXTRA_COLORING_IMAGE_NAME)
    }
}
