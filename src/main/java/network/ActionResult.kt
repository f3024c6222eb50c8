package network

import com.google.gson.annotations.SerializedName

// The answer to an action call (follow, blacklist, ...): the text shown to the user.
class ActionResult(@SerializedName("message") val message: String = "")
