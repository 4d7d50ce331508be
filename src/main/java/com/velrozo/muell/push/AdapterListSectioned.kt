/*
 * Shows a flat list of DeviceModelInfo entries in a RecyclerView, where entries with the section
 * flag set become header rows and the rest become clickable item rows. getItemViewType picks the
 * row kind from that flag, and onCreateViewHolder inflates the matching layout and holder for it.
 * onBindViewHolder then writes deviceName into the row. For item rows, it also passes clicks on to
 * the listener registered through setOnItemClickListener.
 */
package com.velrozo.muell.push

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrozo.muell.R

import java.util.ArrayList

class AdapterListSectioned(private val ctx: Context, private var items: ArrayList<DeviceModelInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the type codes returned by getItemViewType; onCreateViewHolder gives any code
     * other than VIEW_ITEM a section row.
     */
    private var VIEW_SECTION = 0
    private val VIEW_ITEM = 1

    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, item: DeviceModelInfo, position: Int)
    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }


    // Provide a reference to the views for each data item
    inner class OriginalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var image: ImageView
        var name: TextView
        var lyt_parent: View

        init {
            image = v.findViewById(R.id.image) as ImageView
            name = v.findViewById(R.id.name) as TextView
            lyt_parent = v.findViewById(R.id.lyt_parent)
        }
    }


    class SectionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var title_section: TextView
        init {
            title_section = v.findViewById(R.id.title_section) as TextView
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        // create a new view
        val v: View

        return if (viewType == VIEW_ITEM) {
            // Passing false for attachToRoot leaves the RecyclerView to attach the inflated view
            // itself.
            v = LayoutInflater.from(parent.context).inflate(R.layout.item_device_model, parent, false)
            OriginalViewHolder(v)
        } else {
            v = LayoutInflater.from(parent.context).inflate(R.layout.item_section, parent, false)
            SectionViewHolder(v)
        }

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The holder type follows getItemViewType, so section entries reach the else branch, and
        // their deviceName becomes the header text.
        if (holder is OriginalViewHolder) {
            holder.name.text = item.deviceName

            // A new listener is set on every bind, replacing the one from the row's earlier
            // binding. Because of the null check, clicks do nothing until a listener is
            // registered.
            holder.lyt_parent.setOnClickListener { view ->
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(view, items[position], position)
                }
            }
        } else {
            val sectionHolder:SectionViewHolder = holder as SectionViewHolder

            sectionHolder.title_section.text = item.deviceName

        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Example: entries whose section flags are [true, false, false] give types [0, 1, 1], which is
     * one header followed by two item rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position].section) {
            VIEW_SECTION
        } else {
            VIEW_ITEM
        }
    }


}
