/*
 * Shows a non-cancelable tutorial dialog that pages horizontally through drawables listed in a
 * typed-array resource the caller names. newInstance stores the array id in the arguments, and
 * onCreate turns that id into the list field. The adapter, the page callback and the image binding
 * all read from that list until onDestroy recycles it. onViewCreated wires the pager, the tab
 * indicator and the left, right and close buttons, whose visibility follows the selected page.
 * Dismissal records the tutorial as hidden through TutorialUtils.
 */
package com.vallavio.android.flashcards.tutorial

import android.content.DialogInterface
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.util.TutorialUtils

class TutorialFragment : DialogFragment() {

    companion object {

        @JvmStatic
        fun newInstance(arrayId: Int): TutorialFragment {
            val f = TutorialFragment()

            val args = Bundle()
            args.putInt("arrayId", arrayId)
            f.arguments = args

            return f
        }
    }

    /**
     * Set in onCreate only when arguments are present, so the fragment must be built with
     * newInstance before any page is shown.
     */
    lateinit var list: TypedArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            list = resources.obtainTypedArray(it.getInt("arrayId"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the typed array, so no page may be bound after this point.
        list.recycle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside taps do not close the dialog, which leaves the close button's
        // dismiss() as the way out shown here.
        isCancelable = false
        return inflater.inflate(R.layout.tutorial_dialog, container, false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateUI(newConfig.orientation)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = TutorialAdapter(list)
        requireView().findViewById<ViewPager2>(R.id.viewPager).orientation =
            ViewPager2.ORIENTATION_HORIZONTAL
        requireView().findViewById<ViewPager2>(R.id.viewPager)
            .registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // With three pages, position 0 hides the left button but keeps its space,
                    // positions 0 and 1 show right and hide close, and position 2 swaps right for
                    // close.
                    requireView().findViewById<LinearLayout>(R.id.llLeft).visibility =
                        if (position == 0) View.INVISIBLE else View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llRight).visibility =
                        if (position == list.length() - 1) View.GONE else View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llClose).visibility =
                        if (position == list.length() - 1) View.VISIBLE else View.GONE
                }
            })

        // The mediator creates one indicator tab per pager page, and the empty configuration
        // lambda leaves those tabs unlabelled.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.viewPagerIndicator),
            requireView().findViewById<ViewPager2>(R.id.viewPager)
        ) { _, _ -> }.attach()

        requireView().findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(
                requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem - 1,
                true
            )
        }

        requireView().findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(
                requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem + 1,
                true
            )
        }

        requireView().findViewById<LinearLayout>(R.id.llClose).setOnClickListener {
            dismiss()
        }

        // Sets the state before the first page callback: page 0 has no previous page and no close
        // button yet.
        requireView().findViewById<LinearLayout>(R.id.llLeft).visibility = View.INVISIBLE
        requireView().findViewById<LinearLayout>(R.id.llClose).visibility = View.INVISIBLE

        updateUI(resources.configuration.orientation)
    }

    /**
     * Every dismissal marks the tutorial as hidden and stores its version before the framework
     * handles the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        TutorialUtils.setTutorialVisible(activity, false)
        TutorialUtils.setTutorialVersion(activity)

        super.onDismiss(dialog)
    }

    // Positions the pager above the dummy view in portrait and above the tab indicator in landscape.
    fun updateUI(orientation: Int) {
        // Both branches set the same ABOVE rule, so each call replaces the anchor left by the last
        // one. Orientations other than portrait and landscape leave the params unchanged.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                val lp = requireView().findViewById<ViewPager2>(R.id.viewPager).layoutParams
                if (lp is RelativeLayout.LayoutParams) {
                    lp.addRule(RelativeLayout.ABOVE, R.id.dummy)
                }
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                val lp = requireView().findViewById<ViewPager2>(R.id.viewPager).layoutParams
                if (lp is RelativeLayout.LayoutParams) {
                    lp.addRule(
                        RelativeLayout.ABOVE,
                        com.vallavio.android.flashcardminienusanimal.R.id.viewPagerIndicator
                    )
                }
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.TutorialTheme
    }

    /**
     * The page count is the typed array's length, and each page shows one image.
     */
    inner class TutorialAdapter(var list: TypedArray) :
        RecyclerView.Adapter<TutorialVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialVH {
            return TutorialVH(parent)
        }

        override fun getItemCount(): Int {
            return list.length()
        }

        override fun onBindViewHolder(holder: TutorialVH, position: Int) {
            holder.bind(position)
        }
    }

    inner class TutorialVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        constructor(parent: ViewGroup) : this(
            LayoutInflater.from(parent.context).inflate(R.layout.tutorial_item, parent, false)
        )

        /**
         * Reads the drawable id at this position, using -1 when the entry has no resource. The
         * context check skips binding once the fragment is detached.
         */
        fun bind(position: Int) {
            context?.apply {
                itemView.findViewById<AppCompatImageView>(R.id.image)
                    .setImageResource(list.getResourceId(position, -1))
            }
        }
    }
}
