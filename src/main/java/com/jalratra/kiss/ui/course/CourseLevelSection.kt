/*
 * Sectioned-RecyclerView section for one course level. The library asks getContentItemsTotal for
 * the row count, then binds the header and each semester row through the two holder classes.
 * Locked rows are dimmed to half opacity, show the lock tip and answer a tap with a toast.
 * Unlocked rows open CoursePartActivity with the level, nickname and get_course.
 */
package com.jalratra.kiss.ui.course

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalratra.kiss.R
import com.jalratra.kiss.model.Child
import com.jalratra.kiss.model.CourseLevelModel
import com.jalratra.kiss.utilities.showLongToast
import io.github.luizgrp.sectionedrecyclerviewadapter.Section

/**
 * One level of CourseFragment's list: a header (with the child on level one when childInfo is
 * given) and one row per semester. A semester is unlocked when unlockedIds holds its id.
 */
class CourseLevelSection(
    private val level: Int,
    private val semesters: List<CourseLevelModel>,
    private val childInfo: Child?,
    private val unlockedIds: Set<Int>
) : Section(R.layout.item_course_level, R.layout.item_course_level_header) {

    override fun getContentItemsTotal(): Int = semesters.size

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder = ItemHolder(view)

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val semester = semesters[position]
        val unlocked = unlockedIds.contains(semester.id)
        val itemHolder = holder as ItemHolder
        itemHolder.name.text = semester.nickname
        // Both visibility and alpha are set on every bind, because a recycled view still carries
        // the previous row's state.
        itemHolder.lock.visibility = if (unlocked) View.GONE else View.VISIBLE
        itemHolder.itemView.alpha = if (unlocked) 1f else 0.5f
        // A new listener replaces the recycled one, and it captures this bind's unlocked flag and
        // semester, so the tap follows this row.
        itemHolder.itemView.setOnClickListener {
            if (unlocked) {
                CoursePartActivity.start(it.context, level, semester.nickname, semester.get_course)
            } else {
                it.context.showLongToast("该课程尚未解锁")
            }
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = HeaderHolder(view)

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        val headerHolder = holder as HeaderHolder
        headerHolder.levelName.text = "Level $level"
        // Copied to a local so the smart cast to non-null holds inside the branch.
        val child = childInfo
        if (level == 1 && child != null) {
            headerHolder.childName.visibility = View.VISIBLE
            headerHolder.childAvatar.visibility = View.VISIBLE
            headerHolder.childName.text = child.name
            // Glide shows ic_avatar while loading and on failure, with the same circle crop as the
            // loaded image.
            Glide.with(headerHolder.childAvatar)
                .load(child.avatar)
                .apply(RequestOptions()
                    .placeholder(R.drawable.ic_avatar)
                    .error(R.drawable.ic_avatar)
                    .circleCrop()
                )
                .into(headerHolder.childAvatar)
        } else {
            // Hidden explicitly because a recycled header may still be showing a child.
            headerHolder.childName.visibility = View.GONE
            headerHolder.childAvatar.visibility = View.GONE
        }
    }

    /**
     * Looks the views up once per holder instead of on every bind.
     */
    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val levelName: TextView = view.findViewById(R.id.level_name)
        val childName: TextView = view.findViewById(R.id.child_name)
        val childAvatar: ImageView = view.findViewById(R.id.child_avatar)
    }

    private class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.semester_name)
        val lock: TextView = view.findViewById(R.id.lock_tip)
    }
}
