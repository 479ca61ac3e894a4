/*
 * A parent gate dialog. It spells out a random order of three numbers and asks the user to tap
 * numbered balloons in that order. Each tap lifts its balloon by a distance measured at layout.
 * After the third tap the entry is checked. A match tints the card, runs the shared success action
 * after 800 ms and then dismisses the dialog. A mismatch shows the fail icon and then dismisses
 * the dialog. The pin, the taps and the lift distance are saved in the instance state and restored
 * in onCreate. onViewCreated then lifts the restored balloons again and checks a completed entry
 * again.
 */
package com.vallavio.android.flashcards.parent_gate

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.vallavio.android.flashcards.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ParentGateDialog : DialogFragment {

    companion object {
        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate.
         */
        private const val GENERATED_PIN = "GENERATED_PIN"
        private const val ENTERED_PIN = "ENTERED_PIN"
        private const val TRANSITION_DISTANCE = "TRANSITION_DISTANCE"
        /**
         * Kept in the companion so an instance the framework recreates through the no-argument
         * constructor can still run the action set by the other constructor. Null in a new
         * process, where a correct pin then only closes the gate.
         */
        var successAction: (() -> Unit)? = null
    }
    /**
     * Spells each balloon number in the order text. getValue throws for a key outside 1..5, but
     * generatePin only draws from 1..5.
     */
    private val numbersMap = mapOf(
        1 to R.string.parent_gate_one,
        2 to R.string.parent_gate_two,
        3 to R.string.parent_gate_three,
        4 to R.string.parent_gate_four,
        5 to R.string.parent_gate_five
    )
    /**
     * If a drawn pin's digits joined without a separator equal one of these strings, generatePin
     * draws again.
     */
    private val excludedPins = listOf("123", "543")

    private val title by lazy { view?.findViewById<TextView?>(R.id.title) }
    private val order by lazy { view?.findViewById<TextView?>(R.id.order) }
    private val balloon1 by lazy { view?.findViewById<ImageView?>(R.id.balloon1) }
    private val balloon2 by lazy { view?.findViewById<ImageView?>(R.id.balloon2) }
    private val balloon3 by lazy { view?.findViewById<ImageView?>(R.id.balloon3) }
    private val balloon4 by lazy { view?.findViewById<ImageView?>(R.id.balloon4) }
    private val balloon5 by lazy { view?.findViewById<ImageView?>(R.id.balloon5) }
    private val dialogLayout by lazy { view?.findViewById<MaterialCardView?>(R.id.dialogLayout) }
    private val failIcon by lazy { view?.findViewById<ImageView?>(R.id.failIcon) }

    /**
     * Numbers tapped so far, in tap order, at most three and without repeats. checkPin compares
     * the whole list to pin, so order counts.
     */
    private val userEnteredPin: MutableList<Int> = mutableListOf()
    private lateinit var pin: List<Int>
    /**
     * Set when the first layout runs, and zero before that.
     */
    private var transitionDistance: Float = 0.0f

    /**
     * The framework uses this constructor when it recreates the fragment. It leaves successAction
     * as it was.
     */
    constructor() : super()

    /**
     * This writes the shared companion field, so the newest action replaces any earlier one for
     * every instance.
     */
    constructor(action: () -> Unit) : this() {
        successAction = action
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // onSaveInstanceState writes the pin into every state it saves, and the !! relies on
            // that.
            pin = it.getIntegerArrayList(GENERATED_PIN)!!.toList()
            savedInstanceState.getIntegerArrayList(ENTERED_PIN)?.let {
                    list -> userEnteredPin.addAll(list)
            }
            transitionDistance = it.getFloat(TRANSITION_DISTANCE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList(GENERATED_PIN, ArrayList(pin))
        // The taps are stored only when there are some, and onCreate accepts the key being absent.
        if (userEnteredPin.isNotEmpty())
            outState.putIntegerArrayList(ENTERED_PIN, ArrayList(userEnteredPin))
        outState.putFloat(TRANSITION_DISTANCE, transitionDistance)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.parent_control_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A pin restored in onCreate is kept, so a recreated dialog asks for the same order.
        if (!::pin.isInitialized || pin.isEmpty()) {
            generatePin()
        }
        // For example, pin [3, 1, 5] shows the words for three, one and five, joined by the
        // separator string.
        order?.text = pin.joinToString(
            separator = getString(R.string.parent_gate_separator),
            transform = { getString(numbersMap.getValue(it)) })
        balloon1?.setOnClickListener { enterPinNumber(it, 1) }
        balloon2?.setOnClickListener { enterPinNumber(it, 2) }
        balloon3?.setOnClickListener { enterPinNumber(it, 3) }
        balloon4?.setOnClickListener { enterPinNumber(it, 4) }
        balloon5?.setOnClickListener { enterPinNumber(it, 5) }
        // View positions are zero before layout, so the distance is measured only once layout has
        // run.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // For example, if balloon1.y is 600 px and title.y is 100 px, each tap moves a
                // balloon 500 px up.
                transitionDistance = balloon1!!.y - title!!.y
                // Lift again the balloons entered before the state was restored
                userEnteredPin.forEach {
                    when (it) {
                        1 -> animateBalloon(balloon1!!)
                        2 -> animateBalloon(balloon2!!)
                        3 -> animateBalloon(balloon3!!)
                        4 -> animateBalloon(balloon4!!)
                        5 -> animateBalloon(balloon5!!)
                    }
                }
                // Removing the listener after its first call stops later layouts from lifting the
                // balloons again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

        })
        // A pin completed before the view was recreated is checked again, as its check was
        // cancelled with the old view.
        if (userEnteredPin.size == 3) {
            checkPin()
        }
    }

    private fun generatePin() {
        var contains = true
        while (contains) {
            // Gives three distinct numbers in random order. For example, if [1, 2, 3] is drawn, it
            // joins to "123", which is excluded, so the loop draws again.
            pin = (1..5).shuffled().take(3)
            contains = excludedPins.contains(pin.joinToString(""))
        }
    }

    private fun enterPinNumber(view: View, number: Int) {
        // Taps after the third, and repeat taps on the same balloon, are ignored, so each balloon
        // lifts at most once.
        if (userEnteredPin.size < 3 && !userEnteredPin.contains(number)) {
            userEnteredPin.add(number)
            animateBalloon(view)
            if (userEnteredPin.size == 3) {
                checkPin()
            }
        }
    }

    private fun animateBalloon(balloon: View) {
        // The move is relative to the balloon's current translation. The restored balloons in a
        // new view start at zero, so the same lift is applied again. The 800 ms duration equals
        // the delay in checkPin.
        balloon.animate().setInterpolator(AccelerateDecelerateInterpolator())
            .translationYBy(-transitionDistance).duration = 800L
    }

    private fun checkPin() {
        // List equality needs the same numbers in the same positions. For example, [3, 1, 5]
        // matches the pin [3, 1, 5], but [1, 3, 5] does not.
        if (userEnteredPin == pin) {
            dialogLayout?.strokeColor = ContextCompat.getColor(requireContext(), R.color.parent_gate_success_stroke)
            dialogLayout?.setCardBackgroundColor (ContextCompat.getColor(requireContext(), R.color.parent_gate_success_bg))
            // Tied to the view lifecycle, so if the view is destroyed within the 800 ms the action
            // is not invoked here but by the check of the recreated view.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(800L)
                // If no action is set, a correct pin only closes the gate.
                successAction?.invoke()
                // If the state has already been saved, this still dismisses the dialog instead of
                // throwing.
                dismissAllowingStateLoss()
            }
        }
        else {
            dialogLayout?.strokeColor = ContextCompat.getColor(requireContext(), R.color.parent_gate_fail_stroke)
            dialogLayout?.setCardBackgroundColor (ContextCompat.getColor(requireContext(), R.color.parent_gate_fail_bg))
            failIcon?.visibility = View.VISIBLE
            // There is no retry. After a mismatch the gate closes without running the action.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(800L)
                dismissAllowingStateLoss()
            }
        }
    }
}
