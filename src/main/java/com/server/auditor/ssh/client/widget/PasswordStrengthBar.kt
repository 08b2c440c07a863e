/*
 * Shows a zxcvbn password strength as three bar views. Each constructor inflates the layout and
 * sets every bar to the neutral background, and setStrength then colours a number of leading bars
 * by score and resets the rest.
 */
package com.server.auditor.ssh.client.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.nulabinc.zxcvbn.Strength
import com.server.auditor.ssh.client.R

class PasswordStrengthBar : LinearLayout {

    companion object

    private var bars: Array<View>? = null

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initViews()
    }

    /**
     * Inflation attaches the layout to this view, and bars is filled here, so setStrength relies
     * on a constructor having run first.
     */
    private fun initViews() {
        val rootView = LayoutInflater.from(context).inflate(
            R.layout.password_strength_bar_layout,
            this
        ) as LinearLayout
        bars = arrayOf(
            rootView.findViewById(R.id.view1),
            rootView.findViewById(R.id.view2),
            rootView.findViewById(R.id.view3)
        )
        for (bar in bars!!) bar.setBackgroundResource(R.drawable.pass_strength_bg)
    }

    fun setStrength(strength: Strength) {
        val score = strength.score
        // A null or empty password overrides any score and shows zero coloured bars.
        val emptyPassword = strength.password == null || strength.password!!.isEmpty()
        val drawableId: Int = if (emptyPassword) {
            R.drawable.pass_strength_bg
        } else if (score in 0..2) {
            R.drawable.pass_strength_red
        } else if (score == 3) {
            R.drawable.pass_strength_yellow
        } else {
            R.drawable.pass_strength_green
        }
        // For example, score 3 gives two yellow bars and one neutral bar, scores 0 to 2 give one
        // red bar, and any other score, such as 4, gives three green bars.
        val barsCount: Int = if (emptyPassword) {
            0
        } else if (score in 0..2) {
            1
        } else if (score == 3) {
            2
        } else {
            3
        }
        // Bars past the count are reset, so a weaker score clears colour left by an earlier,
        // stronger one.
        for (i in bars!!.indices) {
            if (i < barsCount) {
                bars!![i].setBackgroundResource(drawableId)
            } else {
                bars!![i].setBackgroundResource(R.drawable.pass_strength_bg)
            }
        }
    }
}
