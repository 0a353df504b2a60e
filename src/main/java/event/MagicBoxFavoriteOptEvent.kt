package event

import org.greenrobot.eventbus.EventBus

/** Favourites removed on another page (data: the removed PrintRecordFavoriteData); recycle once handled. */
class MagicBoxFavoriteOptEvent(var data: Any?) {
    fun recycle() {
        data = null
    }
}

/** Tells the favourites pages that these favourites are gone. */
object FavoriteChangeNotifier {
    fun notifyChanged(removed: Collection<Any>) {
        EventBus.getDefault().post(MagicBoxFavoriteOptEvent(ArrayList(removed)))
    }
}
