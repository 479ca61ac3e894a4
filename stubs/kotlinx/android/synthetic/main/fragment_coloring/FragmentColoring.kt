// Stand-in written for this project for the Kotlin Android Extensions synthetic view properties
// of layout fragment_coloring (kotlinx.android.synthetic.main.fragment_coloring): each property
// looks up the view with the same id in the fragment's view.
// Like the generated originals, a property gives null when the fragment has no view (or the id is
// missing) even though the type is not nullable, so callers' `?.` checks still guard them.
package kotlinx.android.synthetic.main.fragment_coloring

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.coloring.LoupeView

/** The view with this id in the fragment's view; null (unchecked) when there is none. */
private fun <T : View> Fragment.viewById(id: Int): T = uncheckedCast(view?.findViewById<View>(id))

// A cast to an unbounded type parameter is not null-checked, so null passes through as it did
// with the generated properties.
@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(value: Any?): T = value as T

val Fragment.coloringImageView: LoupeView get() = viewById(R.id.coloringImageView)
val Fragment.btnClose: View get() = viewById(R.id.btnClose)
val Fragment.btnMagicColorMode: View get() = viewById(R.id.btnMagicColorMode)
val Fragment.btnPaletteMode: View get() = viewById(R.id.btnPaletteMode)
val Fragment.btnRepeatMode: View get() = viewById(R.id.btnRepeatMode)
val Fragment.palettePager: ViewPager get() = viewById(R.id.palettePager)
val Fragment.progress: View get() = viewById(R.id.progress)
val Fragment.confettiContainer: ViewGroup get() = viewById(R.id.confettiContainer)
val Fragment.layout: ConstraintLayout get() = viewById(R.id.layout)
