/*
 * Keeps the coloring state that must outlive the fragment's view: image name, painted colors,
 * coloring mode and selected color. refreshColorPages splits the palette into pages sized to the
 * screen. Every assignment to selectedColor recomputes the page and position that hold it, and the
 * fragment uses these to restore the pager.
 */
package com.vallavio.android.flashcards.coloring

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.vallavio.android.flashcards.util.ColoringMode
import com.vallavio.android.flashcards.util.asMutableLiveData
import com.vallavio.android.flashcards.util.batch
import com.vallavio.android.flashcards.util.palette
import kotlin.properties.Delegates
import org.jetbrains.anko.AnkoLogger

class ColoringViewModel(val imageName: String) : ViewModel(), AnkoLogger {

    var colorList: ArrayList<Int>? = null

    var selectedPageIndex = 0
    var selectedColorIndexOnPage = 0
    var selectedColoringMode: MutableLiveData<ColoringMode> = ColoringMode.MagicColor.asMutableLiveData()

    /**
     * Starts at the first palette color. The initial value does not run the callback, but each
     * later assignment does, even when the value is unchanged.
     */
    var selectedColor by Delegates.observable(palette.first()) { _, _, color ->
        findPageAndIndex(color, colorPages) { page, index ->
            selectedPageIndex = page
            selectedColorIndexOnPage = index
        }
    }

    lateinit var colorPages: List<List<Int>>

    fun refreshColorPages(itemsOnScreen: Int) {
        colorPages = getColorPages(itemsOnScreen)
        // Self-assignment reruns the callback so the page and index match the new page size.
        // colorPages is lateinit, so assigning selectedColor before the first refresh would throw.
        selectedColor = selectedColor
    }

    internal fun findPageAndIndex(
        color: Int,
        colorPages: List<List<Int>>,
        result: (Int, Int) -> Unit
    ) {
        // Uses the first page's size as the stride for every page; for example, with 9 colors per
        // page, palette index 20 gives page 20 / 9 = 2 and index 20 % 9 = 2.
        val page =
            palette.indexOf(color) / colorPages.first().size // get selected page by color index
        val index = palette.indexOf(color) % colorPages.first().size // get index of color on page
        result(page, index)
    }

    private fun getColorPages(itemsOnScreen: Int): List<List<Int>> =
        palette.asSequence().batch(itemsOnScreen).toList()

    /**
     * Returns a ColoringViewModel built with the given image name, whatever class is requested.
     */
    class Factory(private val imageName: String) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ColoringViewModel(imageName) as T
        }
    }
}
