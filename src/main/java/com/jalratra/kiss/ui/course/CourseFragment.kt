/*
 * Shows the course levels of the currently selected child as a sectioned list. Every load goes
 * through getData, which runs only for a logged-in user. It first fetches the selected child's
 * info, and only when that succeeds with data does it fetch the course list. The course list
 * response is cached as JSON and passed to setData, which regroups each level into two semesters
 * and rebuilds four adapter sections. A reload runs on first creation, each time the fragment is
 * shown again, and whenever an EventReplaceChild arrives on RxBus2.
 */
package com.jalratra.kiss.ui.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.Child
import com.jalratra.kiss.model.CourseLevelListResp
import com.jalratra.kiss.model.CourseLevelModel
import com.jalratra.kiss.model.MineMemberInfoResp
import com.jalratra.kiss.service.CourseService
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseFragment
import com.jalratra.kiss.ui.mine.ChooseBabyActivity
import com.jalratra.kiss.utilities.ACache
import com.jalratra.kiss.utilities.EventReplaceChild
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class CourseFragment : BaseFragment() {

    private lateinit var recycler: RecyclerView
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter
    /**
     * setData sets this to true, and getHttpData renders only while it is false. getData clears it
     * before each fetch, so the response to that fetch is always shown.
     */
    private var isInitedData: Boolean = false // 是否接口数据，如果初始化完，后续网络请求不处理

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_course, container, false)
        // Paired with the unRegister in onDestroy, so onRxBusEvent receives events only in
        // between.
        RxBus2.getInstance().register(this)
        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty and is attached to the recycler only in setData, so the list
        // stays blank until the first successful load.
        sectionAdapter = SectionedRecyclerViewAdapter()
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus2.getInstance().unRegister(this)
    }

    /**
     * Filled by getChildInfo and null until that request succeeds with data. Only the first
     * section receives it.
     */
    private var childInfo: Child? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getData()
    }

    private fun getData() {
        // A logged-out user triggers no request, so whatever list was shown before stays on
        // screen.
        when (UserManager.getInstance().isLoggedIn()) {
            true -> {
                isInitedData = false // 重置状态位
                // The course list is requested only after child info has arrived, so childInfo is
                // already set when setData builds the sections.
                getChildInfo { getHttpData() }
            }
            false -> {
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        when (hidden) {
            true -> {
            }
            // Fetches again each time the fragment becomes visible.
            false -> {
                getData()
            }
        }
    }

    private fun getCacheData() {
        try {
            val cacheData = ACache.get(requireContext()).getAsString("cache_course_list")
            if (!cacheData.isNullOrEmpty()) {
                val listResp = Gson().fromJson(cacheData, CourseLevelListResp::class.java)
                setData(listResp)
            }
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        } finally {
            getHttpData()
        }
    }

    private fun getHttpData() {
        CourseService.homeCourseList(UserManager.getInstance().token)
            .compose(ioMain(this))
            .subscribe(object : NormalObserver<CourseLevelListResp>(null) {
                override fun onSuccess(
                    data: CourseLevelListResp?,
                    code: Int,
                    msg: String?,
                    tag: Any?
                ) {
                    // The response is serialized before setData runs, because setData appends
                    // courses into this same object. The cache therefore holds the response as
                    // received, not the merged semesters.
                    val json = Gson().toJson(data)
                    ACache.get(requireContext()).put("cache_course_list", json)
                    if (!isInitedData)
                        setData(data!!)
                }
            })
    }

    private fun getChildInfo(block: () -> Unit) {
        UserService.childReportInfo(UserManager.getInstance().token)
            .compose(ioMain(this))
            .subscribe(object : NormalObserver<MineMemberInfoResp>(null, false) {
                override fun onSuccess(
                    data: MineMemberInfoResp?,
                    code: Int,
                    msg: String?,
                    tag: Any?
                ) {
                    // 当前选中宝宝信息
                    data?.let {
                        // Only the avatar, id, name and the number of entries in get_all_level
                        // come from the response. The other two arguments are null.
                        childInfo = Child(
                            it.avatar,
                            null,
                            null,
                            it.id,
                            it.name,
                            it.get_all_level.size
                        )
                        // Runs only when data is non-null, so a success with no data leaves the
                        // course list unrequested.
                        block.invoke()
                    }
                }

                override fun onFailure(
                    data: MineMemberInfoResp?,
                    code: Int,
                    msg: String?,
                    tag: Any?
                ) {
                    super.onFailure(data, code, msg, tag)
                    // On failure the user is sent to ChooseBabyActivity, and no course list is
                    // requested.
                    ChooseBabyActivity.start(requireContext())
                }
            })
    }

    /**
     * getData clears isInitedData, so the new child's list replaces the old one.
     */
    @Subscribe
    fun onRxBusEvent(event: EventReplaceChild) {
        //切换孩子后，自动刷新
        getData()
    }

    /**
     * Expects each of levelList.one to four to hold at least four entries. Entry 0 absorbs the
     * courses of entry 1 as the first semester, and entry 2 absorbs those of entry 3 as the
     * second; entries 1 and 3 are never shown on their own. For example, four entries of 5 courses
     * each become two semesters of 10 each. The merge changes the response objects in place.
     */
    private fun setData(courseListResp: CourseLevelListResp) {
        //已解锁的课程列表
        val unlockedIds = HashSet<Int>()

        // Collects the level ids from courseListResp.level into a set. The same set is passed to
        // every section as the unlocked ids.
        for (unLockCourseLevelModel in courseListResp.level) {
            unlockedIds.add(unLockCourseLevelModel.id)
        }

        isInitedData = true
        val levelOne: ArrayList<CourseLevelModel> = ArrayList()
        val levelTwo: ArrayList<CourseLevelModel> = ArrayList()
        val levelThree: ArrayList<CourseLevelModel> = ArrayList()
        val levelFour: ArrayList<CourseLevelModel> = ArrayList()
        courseListResp.levelList.one[0].let {
            it.nickname = "1st Semester"
            it.get_course.addAll(courseListResp.levelList.one[1].get_course)
            levelOne.add(it)
        }
        courseListResp.levelList.one[2].let {
            it.nickname = "2nd Semester"
            it.get_course.addAll(courseListResp.levelList.one[3].get_course)
            levelOne.add(it)
        }

        courseListResp.levelList.two[0].let {
            it.nickname = "1st Semester"
            it.get_course.addAll(courseListResp.levelList.two[1].get_course)
            levelTwo.add(it)
        }
        courseListResp.levelList.two[2].let {
            it.nickname = "2nd Semester"
            it.get_course.addAll(courseListResp.levelList.two[3].get_course)
            levelTwo.add(it)
        }

        courseListResp.levelList.three[0].let {
            it.nickname = "1st Semester"
            it.get_course.addAll(courseListResp.levelList.three[1].get_course)
            levelThree.add(it)
        }
        courseListResp.levelList.three[2].let {
            it.nickname = "2nd Semester"
            it.get_course.addAll(courseListResp.levelList.three[3].get_course)
            levelThree.add(it)
        }

        courseListResp.levelList.four[0].let {
            it.nickname = "1st Semester"
            it.get_course.addAll(courseListResp.levelList.four[1].get_course)
            levelFour.add(it)
        }
        courseListResp.levelList.four[2].let {
            it.nickname = "2nd Semester"
            it.get_course.addAll(courseListResp.levelList.four[3].get_course)
            levelFour.add(it)
        }


        // Clearing first stops repeated loads from stacking duplicate sections. Section 1 gets
        // childInfo, and sections 2 to 4 get null.
        sectionAdapter.removeAllSections()
        sectionAdapter.addSection(CourseLevelSection(1, levelOne, childInfo, unlockedIds))
        sectionAdapter.addSection(CourseLevelSection(2, levelTwo, null, unlockedIds))
        sectionAdapter.addSection(CourseLevelSection(3, levelThree, null, unlockedIds))
        sectionAdapter.addSection(CourseLevelSection(4, levelFour, null, unlockedIds))
        recycler.adapter = sectionAdapter
    }

}
