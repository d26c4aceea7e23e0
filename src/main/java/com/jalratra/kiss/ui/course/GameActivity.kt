package com.jalratra.kiss.ui.course

import com.jalratra.kiss.ui.BaseActivity

/**
 * LessonListActivity's game entry, which that screen always hides.
 */
class GameActivity : BaseActivity()
