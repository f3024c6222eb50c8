/*
 * Shows a room's ad pictures in one ImageView that is inflated lazily, loading each picture over
 * the network on the IO dispatcher.
 */
package w8

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import com.app.hero.ui.R
import com.app.hero.ui.page.live.RoomADPointInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * The room's ad corner: the ViewStub is inflated when the first info arrives; update() shows the
 * info's pictures in turn at its interval until the next info comes (callers cancel it then).
 * A tap calls onClick.
 */
class AdPointView(
    private val activity: Activity,
    private val adPointLayoutViewStub: ViewStub?,
    private val onClick: () -> Unit,
) {
    private var image: ImageView? = null

    suspend fun update(info: RoomADPointInfo?) {
        if (info == null) {
            image?.visibility = View.GONE
            return
        }
        // The stub is inflated only on the first non-null info, and later calls reuse the stored
        // view. If there is no stub, or it does not inflate an ImageView, update returns without
        // showing anything.
        val view = image ?: (adPointLayoutViewStub?.inflate() as? ImageView ?: return).also {
            it.setOnClickListener { onClick() }
            image = it
        }
        // Pictures are ordered by their numeric order, and a non-numeric order sorts last: orders
        // "2", "x", "1" give 1, 2, x.
        val pictures = info.picArray.sortedBy { it.order.toIntOrNull() ?: Int.MAX_VALUE }
        view.visibility = if (info.isVisible && pictures.isNotEmpty()) View.VISIBLE else View.GONE
        if (view.visibility != View.VISIBLE) return
        var index = 0
        while (true) {
            // The index grows without limit and the modulo cycles it: with 3 pictures, index 4
            // shows the second one.
            val picture = pictures[index % pictures.size]
            val url = info.imgRoot + picture.path
            view.contentDescription = picture.path
            // A failed load shows the placeholder in place of the picture, and the rotation goes
            // on.
            load(url)?.let { view.setImageDrawable(BitmapDrawable(activity.resources, it)) } ?: view.setImageResource(R.drawable.live_ad_placeholder)
            // One picture needs no rotation. Otherwise the loop only ends when the calling
            // coroutine is cancelled during delay.
            if (pictures.size == 1) return
            delay(info.getIntervalMillis().toLong())
            index++
        }
    }

    private suspend fun load(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // Any failure, whether a bad url, a network error or an undecodable stream, gives null.
        runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
    }
}
