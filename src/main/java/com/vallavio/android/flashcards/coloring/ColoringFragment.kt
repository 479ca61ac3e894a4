/*
 * Drives the coloring screen. It obtains the shared ColoringViewModel, splits the palette into
 * pages of pencils that fit the screen width, shows them in a ViewPager of horizontal lists, and
 * loads the image into the LoupeView. A pencil tap raises that pencil, stores its color in the
 * model and passes the color to the view. Mode buttons write to the model's LiveData, whose
 * observer updates the buttons, the view's mode and the palette position. Colors painted on the
 * image are kept in the model and reapplied whenever the image loads again.
 */
package com.vallavio.android.flashcards.coloring

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.github.jinatonic.confetti.CommonConfetti
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.ColoringMode
import com.vallavio.android.flashcards.util.Utils
import com.vallavio.android.flashcards.util.inflate
import com.vallavio.android.flashcards.util.set
import kotlinx.android.synthetic.main.fragment_coloring.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.dip
import org.jetbrains.anko.info
import org.jetbrains.anko.recyclerview.v7.recyclerView

class ColoringFragment : Fragment(), AnkoLogger {

    /**
     * The pencil container that is currently raised as selected; it is lowered when another pencil
     * is chosen.
     */
    private var selectedColorView: View? = null
    /**
     * Lazy, so resources are read only on first use, after the fragment is attached.
     */
    private val pencilWidth: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.pencil_width)
    }
    private val pencilSpacing: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.pencil_spacing)
    }
    private val confettiColors: IntArray = intArrayOf(
        Color.BLACK, Color.RED, Color.YELLOW, Color.CYAN
    )
    /**
     * Created on the first tap and reused for every later tap.
     */
    private val tapSound: MediaPlayer by lazy {
        MediaPlayer.create(activity, R.raw.colouring)
    }
    lateinit var model: ColoringViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is obtained here so that it exists before onViewCreated reads it.
        initViewModel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_coloring, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupModesGroup()
        setupCloseButton()
        observeViewModel()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs cleanup while coloringImageView still refers to this fragment's view.
        cleanColoring()
    }

    private fun cleanColoring() {
        coloringImageView.cleanup()
    }

    private fun setupCloseButton() {
        btnClose.setOnClickListener {
            activity?.finish()
        }
    }

    private fun setupModesGroup() {
        btnMagicColorMode.setOnClickListener {
            info { "btnMagicColorMode" }
            // Writing the LiveData triggers the observer in observeViewModel, which performs the
            // actual mode switch.
            model.selectedColoringMode set ColoringMode.MagicColor
        }
        btnPaletteMode.setOnClickListener {
            info { "btnPaletteMode" }
            model.selectedColoringMode set ColoringMode.Palette
        }
        btnRepeatMode.setOnClickListener {
            info { "btnRepeatMode" }
            model.selectedColoringMode set ColoringMode.RepeatColor
        }
    }

    private fun getScreenWidth() = requireContext().resources.displayMetrics.widthPixels

    /**
     * Counts the whole pencils, each with its spacing, that fit across the screen; for example, a
     * 1080 px screen with 100 px pencils and 20 px spacing gives 1080 / 120 = 9.
     */
    private fun calculatePencilsCountForScreenSize() = getScreenWidth() / (pencilWidth + pencilSpacing)

    /**
     * Spreads the leftover width over the pencils so a page fills the screen; with the numbers
     * above, each pencil gets 1080 / 9 = 120 px.
     */
    fun calculateNeededPencilWidth() = getScreenWidth() / calculatePencilsCountForScreenSize()

    private fun observeViewModel() {
        // colorPages is lateinit, so the pages must be built before setupViewPager reads them.
        model.refreshColorPages(calculatePencilsCountForScreenSize())
        setupViewPager(model.colorPages)
        // Restores the page that holds the selected color, without a scroll animation.
        palettePager.setCurrentItem(model.selectedPageIndex, false)
        setupColoring(model.imageName)
        coloringImageView.setPaletteColor(model.selectedColor)

        // LiveData delivers its current value once the fragment is started, so the initial
        // MagicColor mode is applied without any tap.
        model.selectedColoringMode.observe(this@ColoringFragment) { coloringMode ->
            info { "COloring mode: " + coloringMode?.name }
            // All three buttons are cleared first, so only the one that matches the mode ends up
            // selected.
            btnRepeatMode.isSelected = false
            btnPaletteMode.isSelected = false
            btnMagicColorMode.isSelected = false
            // LoupeView modes: 0 = magic color, 1 = palette, 2 = repeat color
            when (coloringMode) {
                ColoringMode.MagicColor -> {
                    btnMagicColorMode.isSelected = true
                    setColoringMode(ColoringImageView.MAGIC_COLOR_MODE)
                    showPalette(false)
                }
                ColoringMode.Palette -> {
                    btnPaletteMode.isSelected = true
                    setColoringMode(ColoringImageView.PALETTE_MODE)
                    showPalette(true)
                }
                ColoringMode.RepeatColor -> {
                    btnRepeatMode.isSelected = true
                    setColoringMode(ColoringImageView.REPEAT_COLOR_MODE)
                    showPalette(false)
                }
            }
        }

    }

    private fun setColoringMode(mode: Int) {
        coloringImageView.setMode(mode)
    }

    private fun setupColoring(imageName: String) {
        val loupe = requireView().findViewById<LoupeView>(R.id.coloringImageView)
        loupe.setRadius(65)
        // A null descriptor results in null being passed to the view.
        loupe.loadInputStream(Utils.getColoringImageDescriptor(imageName)?.createInputStream())
        coloringImageView.setOnAllColorsSelectedListener {
            showConfettiEffect()
        }
        // Runs once the image has loaded. It hides the progress indicator, reapplies any colors
        // kept in the model (for example after rotation), and then redraws.
        coloringImageView.setOnImageLoadedListener {
            progress?.visibility = View.INVISIBLE
            model.colorList?.let {
                coloringImageView?.setSectorsColors(it)
            }
            coloringImageView?.updatePicture()
        }
        // Each change plays the tap sound and stores the full color list in the model for later
        // reloads.
        coloringImageView.setOnVectorColorsChangedListener { colors ->
            if (tapSound.isPlaying)
                tapSound.pause()
            tapSound.start()
            model.colorList = colors
        }
    }

    private fun showConfettiEffect() {
        MediaPlayer.create(activity, R.raw.win).start()
        // Bursts confetti from the centre of the container in the four confettiColors.
        CommonConfetti.explosion(
            confettiContainer,
            confettiContainer.width / 2,
            confettiContainer.height / 2, confettiColors
        ).oneShot()
    }

    /**
     * With opened true, the pager's bottom is tied to the parent's bottom, so the pager sits on
     * screen. With false, its top is tied to the parent's bottom, which places it just below the
     * visible area. The opposite edge is cleared first so the two constraints do not pull against
     * each other.
     */
    private fun getPaletteConstraintSet(opened: Boolean): ConstraintSet {
        return ConstraintSet().also {
            it.clone(layout)
            it.clear(
                com.vallavio.android.flashcardminienusanimal.R.id.palettePager,
                if (opened) ConstraintSet.TOP else ConstraintSet.BOTTOM
            )
            it.connect(
                com.vallavio.android.flashcardminienusanimal.R.id.palettePager,
                if (opened) ConstraintSet.BOTTOM else ConstraintSet.TOP,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
        }
    }

    private fun showPalette(show: Boolean) {
        ConstraintSet().also {
            it.clone(layout)
            // The delayed transition animates the constraint change made by applyTo.
            TransitionManager.beginDelayedTransition(layout)
            getPaletteConstraintSet(show).applyTo(layout)
        }
    }

    private fun setupViewPager(colorPages: List<List<Int>>) {
        requireView().findViewById<ViewPager>(R.id.palettePager)
            .adapter = PalettePagerAdapter(requireContext(), colorPages)
    }

    private fun initViewModel() {
        // Reuses the view model that the activity already put in its store. If none is there, the
        // default factory cannot build one because the constructor needs an image name. The
        // exception then leads to a fragment-scoped model built from the activity's image name.
        model = try {
            // ViewModel created in Activity
            ViewModelProviders.of(activity as AppCompatActivity).get(ColoringViewModel::class.java)
        } catch (ex: Exception) {
            // Fall back to a fragment-scoped ViewModel built from the activity's image name
            val imageName = (activity as ColoringActivity).getImageName()!!
            val factory = ColoringViewModel.Factory(imageName)

            ViewModelProviders.of(this, factory).get(ColoringViewModel::class.java)
        }
    }

    /**
     * A raised pencil is ignored, so tapping the selected pencil again changes nothing. Otherwise
     * the tapped pencil rises and the previous one drops. The color then goes to the model, which
     * recomputes its page and index, and to the image view.
     */
    val colorClickedListener: (color: Int, view: View) -> Unit = { color, view ->
        if (!view.isTranslated) {
            view.applySelectAnimation(true)
            selectedColorView?.applySelectAnimation(false)
            selectedColorView = view
            model.selectedColor = color
            requireView().findViewById<LoupeView>(R.id.coloringImageView).setPaletteColor(color)
        }
    }

    /**
     * Each page is a horizontal RecyclerView built on demand for one slice of the palette.
     */
    inner class PalettePagerAdapter(
        private val context: Context,
        private val colorLists: List<List<Int>>
    ) : PagerAdapter() {

        private fun createPageRecycler(position: Int): RecyclerView {
            return context.recyclerView {
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = PaletteAdapter(colorLists[position], colorClickedListener)
            }
        }

        override fun instantiateItem(collection: ViewGroup, position: Int): RecyclerView {
            val recycler = createPageRecycler(position)
            // The page must be added to the container here; destroyItem removes it again.
            collection.addView(recycler)
            return recycler
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View?)
        }

        override fun getCount(): Int {
            return colorLists.size
        }

        /**
         * instantiateItem returns the page view itself, so identity is the match.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`;
        }

        /**
         * Titles are the page index, for example "0" for the first page.
         */
        override fun getPageTitle(position: Int): String {
            return position.toString()
        }
    }

    inner class PaletteAdapter(
        private val items: List<Int>,
        private val listener: (Int, View) -> Unit
    ) : RecyclerView.Adapter<PencilViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PencilViewHolder {
            return PencilViewHolder(parent.inflate(R.layout.item_pencil))
        }

        override fun onBindViewHolder(holder: PencilViewHolder, position: Int) {
            holder.bind(items[position], listener)
        }

        override fun getItemCount() = items.size
    }

    inner class PencilViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Sizes the pencil and its shadow to the computed width and tints the pencil with its
         * color. When the color is the model's selected color, the pencil is selected right away,
         * so the raised state survives rebinding and page changes.
         */
        fun bind(color: Int, listener: (Int, View) -> Unit) = with(itemView) {
            val neededWidth = calculateNeededPencilWidth()
            val pencilImage = findViewById<AppCompatImageView>(R.id.pencilImage)
            pencilImage.layoutParams.width = neededWidth
            pencilImage.requestLayout()
            pencilImage.setColorFilter(color)
            findViewById<AppCompatImageView>(R.id.pencilShadowImage).apply {
                layoutParams.width = neededWidth
                requestLayout()
            }
            if (color == model.selectedColor) {
                selectPencil(listener, color, this)
            }
            setOnClickListener {
                selectPencil(listener, color, this)
            }
        }

        private fun selectPencil(
            listener: (Int, View) -> Unit,
            color: Int,
            view: View
        ) {
            // The listener receives the container, so the container moves up and down rather than
            // the whole item.
            val pencilContainer = view.findViewById<RelativeLayout>(R.id.pencilContainer)
            listener(color, pencilContainer)
        }
    }
}

/**
 * Raises the view 12 dp when activated and returns it to rest otherwise, over 300 ms.
 */
private fun View.applySelectAnimation(isActivated: Boolean) {
    val gap = context?.dip(if (isActivated) -12f else 0f)!!.toFloat()
    animate()
        .translationY(gap)
        .setInterpolator(AnticipateOvershootInterpolator())
        .setDuration(300)
        .start()
}

/**
 * Any non-zero offset counts, including one partway through an animation.
 */
private val View.isTranslated get() = this.translationY != 0f
