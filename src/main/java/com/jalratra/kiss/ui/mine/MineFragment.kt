/*
 * Shows the logged-in child's learning report: study times, login days, avatar, name and a
 * three-column grid of medals. The report is fetched by showUserInfo on an IO-to-main scheduler
 * when the fragment's activity is created, when the fragment is shown again, and when an
 * EventReplaceChild arrives. A successful response with a child fills the views; a response
 * without one, or a failed request, opens ChooseBabyActivity if the fragment is visible. An
 * EventLogOut resets the counters, name, title, avatar and medal list.
 */
package com.jalratra.kiss.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.GetAllLevel
import com.jalratra.kiss.model.MineMemberInfoResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseFragment
import com.jalratra.kiss.utilities.EventLogOut
import com.jalratra.kiss.utilities.EventReplaceChild
import com.jalratra.kiss.utilities.SpaceDecoration
import com.jalratra.kiss.utilities.dip
import com.jalratra.kiss.utilities.getStatusBarHeight
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.ttsea.jrxbus2.RxBus2
import com.ttsea.jrxbus2.Subscribe

class MineFragment : BaseFragment() {

    /**
     * All views are bound in onCreateView; showUserInfo callbacks and both RxBus handlers write to
     * them, so they depend on the layout having been inflated first.
     */
    private lateinit var childAvatar: ImageView
    private lateinit var childName: TextView
    private lateinit var learnReportTime: TextView
    private lateinit var todayLearnTime: TextView
    private lateinit var weekLearnTime: TextView
    private lateinit var allDaysLearnTime: TextView
    private lateinit var setting: CardView
    private lateinit var recycler: RecyclerView
    private lateinit var learnInfo: TextView
    private lateinit var allLevelTitle: TextView

    /**
     * Each grid cell shows one medal: its name as text and its picture loaded by Glide; setNewData
     * replaces the whole list, so cells are never merged with earlier data.
     */
    private val mAdapter: BaseQuickAdapter<GetAllLevel, BaseViewHolder> =
        object : BaseQuickAdapter<GetAllLevel, BaseViewHolder>(R.layout.item_all_level) {
            override fun convert(helper: BaseViewHolder, item: GetAllLevel) {
                helper.setText(R.id.text, item.medal_name)
                val image = helper.getView<ImageView>(R.id.image)
                Glide.with(image).load(item.medal_pic).into(image)
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before inflation so the @Subscribe handlers can receive events; the matching
        // unRegister is in onDestroy, not onDestroyView.
        RxBus2.getInstance().register(this)
        val root = inflater.inflate(R.layout.fragment_mine, container, false)
        childAvatar = root.findViewById(R.id.child_avatar)
        childName = root.findViewById(R.id.child_name)
        learnReportTime = root.findViewById(R.id.learn_report_time)
        todayLearnTime = root.findViewById(R.id.today_learn_time)
        weekLearnTime = root.findViewById(R.id.week_learn_time)
        allDaysLearnTime = root.findViewById(R.id.all_days_learn_time)
        setting = root.findViewById(R.id.setting)
        recycler = root.findViewById(R.id.recycler)
        learnInfo = root.findViewById(R.id.learn_info)
        allLevelTitle = root.findViewById(R.id.all_level_title)

        // Three medals per row.
        val layoutManager = GridLayoutManager(requireContext(), 3)
        layoutManager.isSmoothScrollbarEnabled = true
        layoutManager.isAutoMeasureEnabled = true

        recycler.layoutManager = layoutManager
        recycler.setHasFixedSize(true)
        // Nested scrolling is off, so the grid does not take part in nested scrolls and the outer
        // page handles scrolling.
        recycler.isNestedScrollingEnabled = false
        recycler.adapter = mAdapter
        // Shown in place of the grid whenever the list is empty, such as before the first load or
        // after logout.
        mAdapter.setEmptyView(R.layout.empty_view_all_level, recycler)
        // The 15 dp gap is converted to pixels before it goes to the decoration.
        val space = dip(requireContext(), 15f)
        recycler.addItemDecoration(SpaceDecoration(space))
        // Keep the content below the status bar
        val paddingView = root.findViewById<View>(R.id.padding_view)
        val statusBarHeight = getStatusBarHeight(requireContext())
        paddingView.setPadding(0, statusBarHeight, 0, 0)

        setting.setThrottleClickListener(View.OnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        })

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showUserInfo()
    }

    /**
     * Fragments toggled with hide/show never get onActivityCreated again, so the report is
     * reloaded each time this one becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            showUserInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus2.getInstance().unRegister(this)
    }

    private fun showUserInfo() {
        val userManager = UserManager.getInstance()
        // When logged out nothing is requested and the views keep whatever they showed last.
        if (userManager.isLoggedIn()) {
            UserService.childReportInfo(userManager.token)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<MineMemberInfoResp>(null, tag = "api/child/report/index") {
                    override fun onSuccess(data: MineMemberInfoResp?, code: Int, msg: String?, tag: Any?) {
                        if (data != null) {
                            // A blank name or an id of 0 means the account has no child selected
                            // yet.
                            if (data.name.isNotEmpty() && data.id != 0) {
                                learnReportTime.text = data.total_times
                                weekLearnTime.text = data.week_times
                                // login_days is a number and needs toString; the time fields are
                                // strings shown as the server sends them.
                                allDaysLearnTime.text = data.login_days.toString()
                                todayLearnTime.text = data.today_times

                                Glide.with(childAvatar)
                                    .load(data.avatar)
                                    .apply(RequestOptions()
                                        .placeholder(R.mipmap.ic_launcher_round)
                                        .error(R.mipmap.ic_launcher_round)
                                        .circleCrop()
                                    )
                                    .into(childAvatar)

                                childName.text = data.name
                                // Appends the Chinese suffix for "'s medals" to the child's name.
                                allLevelTitle.text = "${data.name}的勋章"
                                mAdapter.setNewData(data.get_all_level)
                            } else {
                                // No valid child selected yet
                                if (!isHidden) {
                                    ChooseBabyActivity.start(requireContext())
                                }
                            }
                        }
                    }

                    override fun onFailure(data: MineMemberInfoResp?, code: Int, msg: String?, tag: Any?) {
                        // Base failure handling runs first, then the user is sent to pick a child.
                        super.onFailure(data, code, msg, tag)
                        if (!isHidden) {
                            ChooseBabyActivity.start(requireContext())
                        }
                    }
                })
        }
    }

    @Subscribe
    fun onRxBusEvent(event: EventReplaceChild) {
        showUserInfo()
    }

    @Subscribe
    fun onRxBusEvent(event: EventLogOut) {
        // Counters go back to "0" rather than blank.
        learnReportTime.text = "0"
        weekLearnTime.text = "0"
        allDaysLearnTime.text = "0"
        todayLearnTime.text = "0"

        // The avatar is reset to the launcher icon, with ic_avatar as the placeholder while it
        // loads.
        Glide.with(childAvatar)
            .load(R.mipmap.ic_launcher_round)
            .apply(RequestOptions()
                .placeholder(R.drawable.ic_avatar)
                .circleCrop()
            )
            .into(childAvatar)

        childName.text = ""
        allLevelTitle.text = ""
        // An empty list brings back the empty view set in onCreateView.
        mAdapter.setNewData(emptyList())
    }
}
