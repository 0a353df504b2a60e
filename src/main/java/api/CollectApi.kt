package api

import android.content.Context
import app.config.ServerConfig
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.happy_music.data.SongData
import com.bridarex.happy_music.data.SongDataInfo
import java.io.IOException
import okhttp3.Call

/**
 * The music box's song requests to the vendor API. The song list of an album (or of one song's
 * album) comes back as SongData; only a successful answer reaches the callback.
 */
object CollectApi {

    /** The endpoint is not in the tree: the music box's path is taken under app/baby like the FM lists. */
    private const val SONG_LIST = "app/baby/music/getSongList"

    fun fetchSongData(context: Context, id: String?, onSongs: (SongDataInfo) -> Unit) {
        val map = HashMap<String, String>()
        map["id"] = id.orEmpty()
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath(SONG_LIST, 0), map, object : JsonCallback<SongData>() {
            override fun onSuccess(data: SongData?) {
                if (data != null && data.is_success == 1) {
                    onSongs(data.data)
                }
            }

            override fun onError(call: Call, e: IOException) {}
        })
    }
}
