package network

import com.google.gson.annotations.SerializedName

// The API's reply envelope; code != 0 is an error.
internal class ApiResult<T>(
    @SerializedName("o") val code: Int = 0,
    @SerializedName("m") val message: String? = null,
    @SerializedName("d") val data: T? = null,
)
