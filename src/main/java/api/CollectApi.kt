package api

import android.content.Context
import app.config.ServerConfig
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.happy_music.data.AlbumData
import com.bridarex.happy_music.data.Collect
import com.bridarex.happy_music.data.CollectData
import com.bridarex.happy_music.data.CollectInfo
import com.bridarex.happy_music.data.MusicDataInfo
import com.bridarex.happy_music.data.SongData
import com.bridarex.happy_music.data.SongDataInfo
import java.io.IOException
import okhttp3.Call

/**
 * The music box's song requests to the vendor API. The song list of an album (or of one song's
 * album) comes back as SongData; the catalogue's albums and its recommended songs as AlbumData; the user's collected songs or albums (CollectType) page by page
 * as Collect; collecting and uncollecting answer CollectInfo. Only a successful answer reaches the
 * callback.
 */
object CollectApi {

    /** The endpoint is not in the tree: the music box's path is taken under app/baby like the FM lists. */
    private const val SONG_LIST = "app/baby/music/getSongList"
    private const val COLLECT_LIST = "app/baby/music/getCollectList"
    private const val ADD_COLLECT = "app/baby/music/addCollect"
    private const val CANCEL_COLLECT = "app/baby/music/cancelCollect"
    private const val ALBUM_LIST = "app/baby/music/getAlbumList"
    private const val RECOMMEND_LIST = "app/baby/music/getRecommendList"
    private const val PAGE_SIZE = "20"

    /** One page (from 1) of the collection of the type; albumId, when given, keeps an album's songs only. */
    fun getCollectList(context: Context, page: String, type: String, albumId: String = "", onData: (CollectData) -> Unit) {
        val map = hashMapOf("pageNum" to page, "pageSize" to PAGE_SIZE, "type" to type, "albumId" to albumId)
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath(COLLECT_LIST, 0), map, object : JsonCallback<Collect>() {
            override fun onSuccess(data: Collect?) {
                if (data != null && data.is_success == 1) onData(data.data)
            }

            override fun onError(call: Call, e: IOException) {}
        })
    }

    fun addCollect(context: Context, id: String, type: String, onDone: () -> Unit) = collect(ADD_COLLECT, id, type, onDone)

    fun cancelCollect(context: Context, id: String, type: String, onDone: () -> Unit) = collect(CANCEL_COLLECT, id, type, onDone)

    private fun collect(path: String, id: String, type: String, onDone: () -> Unit) {
        val map = hashMapOf("id" to id, "type" to type)
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath(path, 0), map, object : JsonCallback<CollectInfo>() {
            override fun onSuccess(data: CollectInfo?) {
                if (data != null && data.is_success == 1) onDone()
            }

            override fun onError(call: Call, e: IOException) {}
        })
    }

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

    /** The albums the server offers (each with its musicCount), for the music box's home. */
    fun fetchAlbumList(context: Context, onAlbums: (List<MusicDataInfo>) -> Unit) = fetchCatalogue(ALBUM_LIST, onAlbums)

    /** The songs the server recommends, for the music box's home. */
    fun fetchRecommendList(context: Context, onSongs: (List<MusicDataInfo>) -> Unit) = fetchCatalogue(RECOMMEND_LIST, onSongs)

    private fun fetchCatalogue(path: String, onData: (List<MusicDataInfo>) -> Unit) {
        OkHttp3Utils.getInstance().post(ServerConfig.getServerPath(path, 0), HashMap<String, String>(), object : JsonCallback<AlbumData>() {
            override fun onSuccess(data: AlbumData?) {
                if (data != null && data.is_success == 1) onData(data.data)
            }

            override fun onError(call: Call, e: IOException) {}
        })
    }
}
