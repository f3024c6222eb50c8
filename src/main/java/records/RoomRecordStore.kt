package records

import android.content.Context
import com.app.hero.model.GsonHolder
import env.AppEnv

/** The local records of rooms, by room id, kept as JSON in the app's preferences. */
object RoomRecordStore {
    private fun prefs() = AppEnv.context.getSharedPreferences("room_records", Context.MODE_PRIVATE)

    fun find(roomId: Int): RoomRecord? =
        prefs().getString(roomId.toString(), null)?.let { GsonHolder.gson().fromJson(it, RoomRecord::class.java) }

    fun save(record: RoomRecord) {
        prefs().edit().putString(record.id.toString(), GsonHolder.encode(record)).apply()
    }
}
