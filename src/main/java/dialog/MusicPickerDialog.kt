package dialog

import android.app.Dialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The mini player's play list: "play all", then each song of the list with its collect tick (a
 * tap on the tick goes to onCollect with the row and the list's adapter, to redraw the row) and
 * the song in play marked; a tapped song goes to onPick.
 */
class MusicPickerDialog {

    fun show(
        activity: AppCompatActivity,
        currentIndex: Int,
        musicList: List<MusicDataInfo>,
        onPlayAll: () -> Unit,
        onCollect: (Int, RecyclerView.Adapter<*>) -> Unit,
        onPick: (MusicDataInfo) -> Unit
    ) {
        val dialog = Dialog(activity)
        val adapter = object : BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_collect_song, musicList) {
            override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
                val name = helper.getView<TextView>(R.id.songName)
                name.text = item.title
                name.setTextColor(mContext.getColor(if (helper.layoutPosition == currentIndex) R.color.app_color else R.color.basis_black))
                helper.getView<CheckBox>(R.id.collectStatus).isChecked = item.isCollect == true
                helper.addOnClickListener(R.id.collectStatus)
            }
        }
        adapter.setOnItemChildClickListener { a, _, position -> onCollect(position, a) }
        adapter.setOnItemClickListener { _, _, position ->
            dialog.dismiss()
            onPick(musicList[position])
        }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        val playAll = Button(activity).apply {
            text = activity.getString(R.string.happy_music_play_all)
            setOnClickListener {
                dialog.dismiss()
                onPlayAll()
            }
        }
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(playAll)
            addView(list)
        })
        dialog.show()
    }
}
