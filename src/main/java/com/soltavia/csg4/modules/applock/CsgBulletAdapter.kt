/*
 * Shows a row of bullets in a RecyclerView, with a filled image for each bullet marked full.
 * Callers replace `bullets` and trigger a rebind. onBindViewHolder compares each bullet's full
 * flag with the image's current visibility. It runs an expanding or collapsing circular reveal
 * only when the two differ. Stable ids taken from each bullet's id let RecyclerView match holders
 * to bullets by id rather than by position.
 */
package com.soltavia.csg4.modules.applock

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.cellcrypt.nextgen.R

import kotlin.math.max

class CsgBulletAdapter : RecyclerView.Adapter<CsgBulletAdapter.ViewHolder>() {

    /**
     * Read by position in every binding method; an empty list shows no items.
     */
    var bullets = listOf<CsgBullet>()

    init {
        // Stable ids make RecyclerView track items by bullet id, so ids are expected to be unique
        // across the list.
        this.setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return bullets[position].id
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The filled image, whose visibility doubles as the holder's record of what it last
         * displayed.
         */
        val fullBullet: ImageView = itemView.findViewById(com.prireto.sc3.R.id.pin_full_bullet)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val bulletItemView = layoutInflater.inflate(R.layout.csg_bullet_item, parent, false)
        return ViewHolder(bulletItemView)
    }

    override fun getItemCount(): Int {
        return bullets.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bullet = bullets[position]
        // No separate state is stored; visibility is the last shown state.
        val fullVisible = holder.fullBullet.visibility == View.VISIBLE

        // When flag and visibility already match nothing happens, so rebinding an unchanged bullet
        // does not replay the animation.
        if (bullet.full != fullVisible) { // Animate.
            if (bullet.full) {
                holder.fullBullet.apply {
                    clearAnimation()

                    // The reveal is centred in the view's drawing rect, and its radius is the
                    // larger side: a 20 by 30 px view with no scroll reveals from (10, 15) out to
                    // radius 30.
                    val bounds = Rect().apply { getDrawingRect(this) }
                    val maxDim = max(bounds.width(), bounds.height())

                    val reveal = ViewAnimationUtils.createCircularReveal(
                        this,
                        bounds.centerX(),
                        bounds.centerY(),
                        0f,
                        maxDim.toFloat()
                    )
                    // Made visible before starting, so the circle is seen growing from radius
                    // zero.
                    visibility = View.VISIBLE
                    reveal.start()
                }
            } else {
                holder.fullBullet.apply {
                    clearAnimation()

                    val bounds = Rect().apply { getDrawingRect(this) }
                    val maxDim = max(bounds.width(), bounds.height())

                    // Same geometry as the expanding case, but the radius shrinks from the larger
                    // side down to zero.
                    val reveal = ViewAnimationUtils.createCircularReveal(
                        this,
                        bounds.centerX(),
                        bounds.centerY(),
                        maxDim.toFloat(),
                        0f
                    )
                    // Captured because `this` inside the listener object refers to the listener,
                    // not the view.
                    val view = this
                    // Hide the view once the collapsing reveal has finished.
                    reveal.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // INVISIBLE rather than GONE keeps the bullet's slot in the row.
                            view.visibility = View.INVISIBLE
                        }
                    })
                    reveal.start()
                }
            }
        }
    }

}
