/* Part of the API server stand-in (ApiServer.kt): the live page's entry checks (a room's password,
 * fee and ad corner) and the fee payment, which like the billing service it stands in for answers
 * unpaid. */
package apiserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Room 3 is locked by a password, room 4 costs 100 coins; every room has the two-picture ad corner. */
private val passwords = mapOf(3 to "1234")
private val fees = mapOf(4 to mapOf("a" to 0, "b" to 0, "c" to 100, "d" to "1"))
private val adColors = mapOf("1.png" to Color(0xFF, 0xB3, 0x00), "2.png" to Color(0x00, 0x96, 0x88))

private fun png(color: Color): ByteArray {
    val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { this.color = color; fillRect(0, 0, 64, 64); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

internal fun installPageRoutes() {
    ApiServer.route("/room/enter") { call ->
        val roomId = call.param("room_id").toInt()
        val ad = mapOf(
            "a" to System.getProperty(ApiServer.BASE_URL_PROPERTY) + "/ad/", "b" to 3000,
            "c" to adColors.keys.mapIndexed { i, name -> mapOf("b" to name, "c" to "${i + 1}") },
        )
        mapOf("password" to passwords[roomId], "fee" to fees[roomId], "ad" to ad)
    }
    ApiServer.route("/room/pay") { throw ApiError(5, "unpaid: the payment was not made") }
    adColors.forEach { (name, color) -> ApiServer.route("/ad/$name") { png(color) } }
}
