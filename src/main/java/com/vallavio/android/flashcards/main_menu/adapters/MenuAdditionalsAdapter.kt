/*
 * Binds a list of menu tiles to RecyclerView rows. Each row is inflated from the menu card layout,
 * and binding fills in the item's background colour, icon and title, then points the row's click
 * at the item's action.
 */
package com.vallavio.android.flashcards.main_menu.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.main_menu.models.MenuCardAdditionalItem
import com.vallavio.android.flashcards.util.inflate

/**
 * Shows main menu tiles; a tap runs the tile's action.
 */
class MenuAdditionalsAdapter(private val items: List<MenuCardAdditionalItem>) :
    RecyclerView.Adapter<MenuAdditionalsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(parent.inflate(R.layout.item_menu_card))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount() = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: MenuCardAdditionalItem) {
            itemView.findViewById<CardView>(R.id.menuCard).setCardBackgroundColor(item.color)
            itemView.findViewById<ImageView>(R.id.menuIcon).setImageResource(item.icon)
            itemView.findViewById<TextView>(R.id.menuTitle).text = item.title
            // The listener is set again on every bind, so a recycled row runs the action of the
            // item it shows now, not the one it showed before.
            itemView.setOnClickListener { item.action() }
        }
    }
}
