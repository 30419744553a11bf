package com.lorsatro.collaborate.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of groups, each of which expands into the child rows its getExpandingItems() builds.
 * Tapping a group row expands or collapses it. Which groups are open is kept here by index, not
 * in the groups, so the groups stay plain data (Track is Parcelable).
 */
abstract class ExpandableRecyclerViewAdapter<T, G : ExpandableRecyclerViewAdapter.ExpandableGroup<T>>(
    protected val groups: List<G>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Base of the data classes shown as groups (Topic, Track). It holds no state.
     */
    open class ExpandableGroup<T> {
        open fun getExpandingItems(): List<T> = emptyList()
    }

    // Group index -> its children, taken once when the group opens
    private val expandedChildren = sortedMapOf<Int, List<T>>()

    abstract fun onCreateGroupViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    abstract fun onCreateChildViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    abstract fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, group: G, isExpanded: Boolean)
    abstract fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, group: G, child: T, childIndex: Int)

    private fun isExpanded(groupIndex: Int) = expandedChildren.containsKey(groupIndex)

    protected fun expandGroup(groupIndex: Int) {
        if (isExpanded(groupIndex)) return
        val children = groups[groupIndex].getExpandingItems()
        expandedChildren[groupIndex] = children
        val groupPosition = groupPosition(groupIndex)
        notifyItemChanged(groupPosition)
        notifyItemRangeInserted(groupPosition + 1, children.size)
    }

    private fun collapseGroup(groupIndex: Int) {
        val children = expandedChildren[groupIndex] ?: return
        val groupPosition = groupPosition(groupIndex)
        expandedChildren.remove(groupIndex)
        notifyItemChanged(groupPosition)
        notifyItemRangeRemoved(groupPosition + 1, children.size)
    }

    private fun toggleGroup(groupIndex: Int) {
        if (isExpanded(groupIndex)) collapseGroup(groupIndex) else expandGroup(groupIndex)
    }

    override fun getItemCount(): Int = groups.size + expandedChildren.values.sumOf { it.size }

    override fun getItemViewType(position: Int): Int =
        if (locate(position).second < 0) TYPE_GROUP else TYPE_CHILD

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_GROUP) onCreateGroupViewHolder(parent) else onCreateChildViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (groupIndex, childIndex) = locate(position)
        val group = groups[groupIndex]
        if (childIndex < 0) {
            onBindGroupViewHolder(holder, group, isExpanded(groupIndex))
            // The group's index stays the same when rows open or close above it
            holder.itemView.setOnClickListener { toggleGroup(groupIndex) }
        } else {
            onBindChildViewHolder(holder, group, expandedChildren[groupIndex]!![childIndex], childIndex)
        }
    }

    /**
     * Adapter position -> (group index, child index), child index -1 for the group row itself.
     */
    private fun locate(position: Int): Pair<Int, Int> {
        var rest = position
        groups.indices.forEach { index ->
            if (rest == 0) return Pair(index, -1)
            rest -= 1
            val size = expandedChildren[index]?.size ?: 0
            if (rest < size) return Pair(index, rest)
            rest -= size
        }
        throw IndexOutOfBoundsException("No row at $position")
    }

    private fun groupPosition(groupIndex: Int): Int =
        groupIndex + expandedChildren.headMap(groupIndex).values.sumOf { it.size }

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_CHILD = 1
    }
}
