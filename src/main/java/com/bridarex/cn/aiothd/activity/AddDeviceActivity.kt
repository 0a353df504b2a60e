/*
 * Lists addable device products and opens the pairing guide for the one tapped. initData and each
 * pull-to-refresh call loadProductList, which fetches the list from the server and sorts it by
 * deviceType into three lists. Each of those lists backs its own adapter in a two-column grid. A
 * tap passes the position and that same list to openDeviceGuide, which picks a target screen and
 * extras by productId. The adapters must exist before a response arrives, because the update calls
 * on them are skipped while they are null.
 */
package com.bridarex.cn.aiothd.activity

import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.AddDeviceResBean
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean
import com.bridarex.magicbox.ui.activity.MagicBoxConnectGuideActivity
import com.bridarex.reminder.activity.BlufiConnectGuideActivity
import com.bridarex.screen.activity.ScreenCameraLinkGuideActivity
import com.bridarex.smart_frame.activity.SmartFrameConnectGuideActivity
import app.adapter2.AddDeviceAdapter
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import okhttp3.Call
import java.io.IOException

class AddDeviceActivity : BaseActivity2() {
    private var babyRecyclerView: RecyclerView? = null
    private var aiRecyclerView: RecyclerView? = null
    private var growthRecyclerView: RecyclerView? = null

    // 不同分类的设备类型集合
    companion object {
        /**
         * The three type lists share no value, so each device lands in at most one category; a
         * deviceType in none of them is not shown.
         */
        val BABY_DEVICE_TYPES = listOf(3, 5, 32, 7, 9, 30, 34, 31, 33, 37)
        val AI_DEVICE_TYPES = listOf(202, 201)
        val GROWTH_DEVICE_TYPES = listOf(22, 23, 24)
    }

    /**
     * Each adapter is built with its matching list, and loadProductList clears and refills these
     * same instances, so click positions index the data on screen.
     */
    private val babyDevices = mutableListOf<AddDeviceResMsgBean>()
    private val aiDevices = mutableListOf<AddDeviceResMsgBean>()
    private val growthDevices = mutableListOf<AddDeviceResMsgBean>()

    private var refreshLayout: SmartRefreshLayout? = null

    // 声明三个适配器
    private var babyAdapter: AddDeviceAdapter? = null
    private var aiAdapter: AddDeviceAdapter? = null
    private var growthAdapter: AddDeviceAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_main_add_device_new
    }

    override fun initView() {
        super.initView()
        babyRecyclerView = findViewById(R.id.babyRecyclerView)
        aiRecyclerView = findViewById(R.id.aiRecyclerView)
        growthRecyclerView = findViewById(R.id.growthRecyclerView)

        val titleLayout = findViewById<TitleLayout>(R.id.tl_add_device)
        titleLayout.setOnLeftViewClickListener {
            finish()
        }

        refreshLayout = findViewById(R.id.smartRefreshLayout)
        // Only pull-down refresh is used, because the whole list arrives in one request.
        refreshLayout?.setEnableLoadMore(false)

        initAdapters()
        refreshLayout?.setOnRefreshListener { loadProductList() } // 触发时重新加载产品列表
    }

    private fun initAdapters() {
        // 初始化 baby 分类适配器
        babyAdapter = AddDeviceAdapter(babyDevices)
        babyRecyclerView?.layoutManager = GridLayoutManager(this, 2)
        babyRecyclerView?.adapter = babyAdapter
        babyAdapter?.setOnItemClickListener { _, _, position ->
            openDeviceGuide(position, babyDevices)
        }

        // 初始化 AI 分类适配器
        aiAdapter = AddDeviceAdapter(aiDevices)
        aiRecyclerView?.layoutManager = GridLayoutManager(this, 2)
        aiRecyclerView?.adapter = aiAdapter
        aiAdapter?.setOnItemClickListener { _, _, position ->
            openDeviceGuide(position, aiDevices)
        }

        // 初始化成长分类适配器
        growthAdapter = AddDeviceAdapter(growthDevices)
        growthRecyclerView?.layoutManager = GridLayoutManager(this, 2)
        growthRecyclerView?.adapter = growthAdapter
        growthAdapter?.setOnItemClickListener { _, _, position ->
            openDeviceGuide(position, growthDevices)
        }
    }

    override fun initData() {
        super.initData()
        loadProductList()
    }


    private fun loadProductList() {
        // The endpoint is called with an empty body and a zero argument, and the response is
        // parsed as AddDeviceResBean.
        val url = ServerConfig.getBodyFromServer("user/hmbb/product/list", "", 0)
        OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<AddDeviceResBean>() {
            override fun onError(call: Call, e: IOException) {
                // A network failure only ends the refresh animation; no message is shown and the
                // current lists stay as they are.
                refreshLayout?.finishRefresh(false)
            }

            override fun onSuccess(response: AddDeviceResBean?) {
                // The refresh is ended as successful before the body is checked, so a null body or
                // an error code still closes the spinner.
                refreshLayout?.finishRefresh(true)

                if (response == null) {
                    ToastUtil.showCenter(activity, resources.getString(R.string.failed_to_get_data))
                    return
                }

                // is_success decides the outcome: 500713 sends the user to login, 1 rebuilds the
                // lists, and any other value is shown as an error code.
                if (500713 == response.is_success) {
                    Router.jumpToLogin(activity, true, true)
                } else if (1 == response.is_success) {
                    // 清空之前的数据
                    babyDevices.clear()
                    // Clearing all three lists before refilling stops a refresh from adding
                    // duplicates; e.g. two refreshes of 4 baby devices still leave 4.
                    aiDevices.clear()
                    growthDevices.clear()

                    // 根据设备类型分类
                    response.data.forEach { device ->
                        when {
                            // `when` takes the first matching list, so a deviceType of 201 goes to
                            // aiDevices only.
                            BABY_DEVICE_TYPES.contains(device.deviceType) -> babyDevices.add(device)
                            AI_DEVICE_TYPES.contains(device.deviceType) -> aiDevices.add(device)
                            GROWTH_DEVICE_TYPES.contains(device.deviceType) -> growthDevices.add(device)
                        }
                    }

                    // 更新各个适配器的数据
                    babyAdapter?.setNewData(babyDevices)
                    // The same list objects are passed back, so the adapters pick up the refilled
                    // contents.
                    aiAdapter?.setNewData(aiDevices)
                    growthAdapter?.setNewData(growthDevices)
                } else {
                    ToastUtil.showErrorCode(activity, response.is_success)
                }
            }
        })
    }


    /**
     * `position` must be valid for `list`, because `list[position]` throws otherwise. A productId
     * matching no branch does nothing.
     */
    private fun openDeviceGuide(position: Int, list: MutableList<AddDeviceResMsgBean>) {
        val addDevice = list[position]
        when (addDevice.productId) {

            "5d9da380dabbcf2ea450a99" -> {
                // An empty image path is swapped for the literal "smallImg", so the guide always
                // gets a non-empty extra.
                var smallImg = addDevice.smallImg
                if (smallImg.isEmpty()) {
                    smallImg = "smallImg"
                }
                val bundle = Bundle()
                bundle.putString("smallImg", smallImg)
                bundle.putString("FLAG_AROUT", "SELSARIA")
                ActivityNavigator.startActivity(this, BlufiConnectGuideActivity::class.java, bundle)
            }

            "5d9da380dabbcf2ea451111" -> {
                // The bind-type screen gets the productId itself as FLAG_AROUT, unlike the named
                // tags used for most guides.
                val babyBundle = Bundle()
                babyBundle.putString("FLAG_AROUT", "5d9da380dabbcf2ea451111")
                ActivityNavigator.startActivity(this, BabyBindTypeActivity::class.java, babyBundle)
            }
            "5d9da380dabbcf2ea450a666" -> ARouter.getInstance()
                .build("/baby/BabyConnectGuideActivity")
                .withString("smallImg", addDevice.smallImg)
                .withString(
                    "FLAG_AROUT",
                    "BABYCAM"
                )
                .navigation()

            "5d9da380dabbcf8ea452222" -> {
                val bundle5 = Bundle()
                bundle5.putString("smallImg", addDevice.smallImg)
                bundle5.putString("FLAG_AROUT", "SCREEN")
                ActivityNavigator.startActivity(this, ScreenCameraLinkGuideActivity::class.java, bundle5)
            }

            "5d9da380dabbcf8e000000" -> {
                // Routed by ARouter path string, so the target must be registered under that path
                // for navigation to resolve.
                ARouter.getInstance().build("/chair/ChairCameraLinkGuideActivity")
                    .withString("smallImg", addDevice.smallImg)
                    .withString("FLAG_AROUT", "CHAIR")
                    .navigation()
            }

            "5d9da380d69bcf8ea45333" -> {
                val heiWeiBundle = Bundle()
                heiWeiBundle.putString("FLAG_AROUT", "WEIGHT")
                // Height and weight share the BluFi pairing guide and differ only by FLAG_AROUT. This
                // branch uses openActivity instead of startActivity.
                ActivityNavigator.openActivity(this, BlufiConnectGuideActivity::class.java, heiWeiBundle)
            }

            "5d9da380777bcf8ea45444" -> {
                // Uses the same BluFi guide and openActivity call as the branch above, with HEIGHT
                // as the tag.
                val heiWeiBundle = Bundle()
                heiWeiBundle.putString("FLAG_AROUT", "HEIGHT")
                ActivityNavigator.openActivity(this, BlufiConnectGuideActivity::class.java, heiWeiBundle)
            }

            "5d9da380dabbcf81130925" -> {
                val bundleGalraRaTwo = Bundle()
                bundleGalraRaTwo.putString("FLAG_AROUT", "5d9da380dabbcf81130925")
                ActivityNavigator.startActivity(this, BabyBindTypeActivity::class.java, bundleGalraRaTwo)
            }

            "5d9da380dabbcf8ea999" -> {
                // Passes the literal "smallImg" instead of the item's own image path.
                ARouter.getInstance()
                    .build("/baby22/BabyPro2ConnectGuideActivity")
                    .withString("smallImg", "smallImg")
                    .withString("FLAG_AROUT", "BABY2")
                    .navigation()
            }

            "5d9da380dabbcf8ea2hf3" -> {
                ARouter.getInstance()
                    .build("/baby3_tencent/Baby3ConnectGuideActivity")
                    .withString("smallImg", "smallImg")
                    .withString("FLAG_AROUT", "BABY3_TENCENT")
                    .navigation()
            }

            "5d9da380dabbcf8ea34343" -> {
                val galraRa3Bundle = Bundle()
                galraRa3Bundle.putString("FLAG_AROUT", "5d9da380dabbcf8ea34343")
                ActivityNavigator.startActivity(this, BabyBindTypeActivity::class.java, galraRa3Bundle)
            }

            "5d9da380dabbcf8ea36115" -> {
                // Unlike the other bind-type branches, this one passes a named tag rather than the
                // productId.
                val galraRa4Bundle = Bundle()
                galraRa4Bundle.putString("FLAG_AROUT", "BABY4_TENCENT")
                ActivityNavigator.startActivity(this, BabyBindTypeActivity::class.java, galraRa4Bundle)
            }

            "5d9da380dabb2026051242" -> {
                //智能相框
                var smallImg = addDevice.smallImg
                // Same empty-path rule as the BluFi branch, applied before opening the smart frame
                // guide.
                if (smallImg.isEmpty()) {
                    smallImg = "smallImg"
                }
                val frame = Bundle()
                frame.putString("smallImg", smallImg)
                frame.putString("FLAG_AROUT", "FLAG_SMART_FRAME")
                ActivityNavigator.startActivity(this, SmartFrameConnectGuideActivity::class.java, frame)
            }

            //魔法箱
            "5d9da380dabb2026052531" -> MagicBoxConnectGuideActivity.start()
        }
    }
}
