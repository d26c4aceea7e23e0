package com.jalratra.kiss.ui.main

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.ui.course.CourseFragment
import com.jalratra.kiss.ui.mine.MineFragment

/**
 * The main screen: the course and mine tabs, both added once and switched by hide/show, so each
 * reloads in onHiddenChanged. Logged out, it opens the login screen; back on top after a login, the
 * tab on screen reloads.
 */
class MainActivity : BaseActivity() {

    private lateinit var course: Fragment
    private lateinit var mine: Fragment
    private lateinit var tabCourse: TextView
    private lateinit var tabMine: TextView
    /** The token the tabs last loaded with. */
    private var token = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabCourse = findViewById(R.id.tab_course)
        tabMine = findViewById(R.id.tab_mine)
        // After a recreation the fragment manager has restored both, with their hidden state.
        val fm = supportFragmentManager
        val oldCourse = fm.findFragmentByTag("course")
        val oldMine = fm.findFragmentByTag("mine")
        // Reused only when both are found; otherwise two fresh fragments are added.
        if (oldCourse != null && oldMine != null) {
            course = oldCourse
            mine = oldMine
        } else {
            course = CourseFragment()
            mine = MineFragment()
            // A fresh start shows course and hides mine.
            fm.beginTransaction()
                .add(R.id.container, course, "course")
                .add(R.id.container, mine, "mine")
                .hide(mine)
                .commit()
        }
        // Tab colours follow whichever fragment is visible, restored or new.
        showTabs(!course.isHidden)
        tabCourse.setOnClickListener { select(true) }
        tabMine.setOnClickListener { select(false) }
        // Recorded before needToLogin, so a login made from that screen shows up as a changed
        // token in onRestart.
        token = UserManager.getInstance().token
        UserManager.getInstance().needToLogin(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Same token: nothing changed while away, so nothing reloads.
        if (token == UserManager.getInstance().token) return
        token = UserManager.getInstance().token
        (if (course.isHidden) mine else course).onHiddenChanged(false)
    }

    private fun select(courseTab: Boolean) {
        // Logged out: the login screen opens and the tab stays as it is.
        if (UserManager.getInstance().needToLogin(this)) return
        val show = if (courseTab) course else mine
        // Tapping the tab already shown does nothing.
        if (!show.isHidden) return
        supportFragmentManager.beginTransaction()
            .show(show)
            .hide(if (courseTab) mine else course)
            .commit()
        showTabs(courseTab)
    }

    private fun showTabs(courseTab: Boolean) {
        // The chosen tab is orange, the other grey.
        tabCourse.setTextColor(Color.parseColor(if (courseTab) "#FF8A00" else "#999999"))
        tabMine.setTextColor(Color.parseColor(if (courseTab) "#999999" else "#FF8A00"))
    }
}
