/*
 * A ViewFlipper that is also Checkable: it inflates its two sides from a merge layout and shows
 * the back child when checked and the front child when unchecked. The one-argument setChecked
 * updates the flag at once and starts a flip animation. That animation is given a callback that
 * switches the displayed child. The two-argument overload can skip the animation and switch the
 * child directly.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.Checkable
import android.widget.ViewFlipper
import com.server.auditor.ssh.client.R

class SwivelCheckView(
        context: Context,
        attrs: AttributeSet
) : ViewFlipper(context, attrs), Checkable {

    override fun isChecked(): Boolean = checked
    /**
     * Width is read on each call, because it is 0 until the view is laid out.
     */
    private val widthProvider = { width * 0.5f }
    private val displaySideCallback = { side: DisplaySide -> setDisplaySide(side) }
    private val toBackAnimation = FlipAnimation.FACTORY.createForward(widthProvider, displaySideCallback)
    private val toFrontAnimation = FlipAnimation.FACTORY.createBackward(widthProvider, displaySideCallback)

    init {
        View.inflate(context, R.layout.merge_swivel_check, this)
    }

    private fun setDisplaySide(value: DisplaySide) {
        // The guard avoids reassigning displayedChild when that side is already showing.
        if (displayedChild != value.viewFlipperChildIndex) displayedChild = value.viewFlipperChildIndex
    }

    override fun setChecked(value: Boolean): Unit = with(value) {
        // Setting the same state again returns early, so no second animation restarts a flip that
        // is running.
        if (this == checked) return
        else {
            if (this) {
                checked = true
                startAnimation(toBackAnimation)
            } else {
                checked = false
                startAnimation(toFrontAnimation)
            }
        }
    }

    override fun toggle(): Unit = setChecked(!checked)

    fun setChecked(checked: Boolean, animated: Boolean = true) {
        if (animated) setChecked(checked)
        else {
            // This switches the side immediately, without waiting for an animation callback.
            setDisplaySide(if (checked) DisplaySide.BACK else DisplaySide.FRONT)
            this.checked = checked
        }
    }

    private var checked = false
}
