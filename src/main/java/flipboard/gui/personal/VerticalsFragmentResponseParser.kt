/*
 * Turns an HTTP response body into the vertical sections it holds, as a mapping step in an Rx
 * chain.
 */
package flipboard.gui.personal

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigSection
import flipboard.model.VerticalsResponse

import okhttp3.Response

import rx.functions.Func1

internal object VerticalsFragmentResponseParser : Func1<Response, List<ConfigSection>?> {

    override fun call(httpResponse: Response): List<ConfigSection>? {
        val response = JsonSerializationWrapper.fromJson(httpResponse.body()!!.byteStream(), VerticalsResponse::class.java)
        httpResponse.body()!!.close()
        // Gives null when parsing yields no response object.
        return response?.verticals
    }
}
