/*
 * Builds a fixed-height blank row for the rank list: the factory inflates item_space and sets its
 * height before wrapping the view in a holder.
 */
package com.galdanor.miyin.rank.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galdanor.lib_business.activity.vo.RankItem
import com.galdanor.miyin.R
import com.galdanor.miyin.base.ui.BaseViewHolder2

class SpaceViewHolder(private val spaceView: View, private val height: Int) : BaseViewHolder2<RankItem>(spaceView) {

    class Factory {

        fun createHolder(parent: ViewGroup?, height: Int): SpaceViewHolder {
            val view = LayoutInflater
                    .from(parent?.context)
                    .inflate(R.layout.item_space, parent, false)
            val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
            // Sets the height in pixels on the params the inflater derived from parent; the cast
            // above throws unless those params are MarginLayoutParams.
            marginLayoutParams.height = height
            return SpaceViewHolder(view, height)
        }

    }

    companion object {

        /**
         * One shared Factory, reached as SpaceViewHolder.FACTORY.
         */
        @JvmField
        val FACTORY = Factory()

    }

}
