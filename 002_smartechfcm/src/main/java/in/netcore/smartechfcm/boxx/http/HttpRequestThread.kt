/*
 * Runs one HTTP request on its own thread. run dispatches on the method, and executeGet or
 * executePost opens the connection and reads the whole body from the input or error stream.
 * deliverResponse then posts an SMTBoxxResponse to the listener on the main thread. Callers must
 * use start(), not run(), for the network work to leave the calling thread. A failure anywhere in
 * the request yields a response with code -1, the exception text as message and an empty body.
 */
package `in`.netcore.smartechfcm.boxx.http

import android.os.Handler
import android.os.Looper
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxResponse
import `in`.netcore.smartechfcm.boxx.model.SMTBoxxResponseListener
import `in`.netcore.smartechfcm.network.HttpMethod
import `in`.netcore.smartechfcm.util.Utils
import `in`.netcore.smartechfcm.logger.NCLogger
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class HttpRequestThread(private val httpRequestMethod: HttpMethod,
                        private val url: String,
                        private val payload: JSONObject?,
                        private val listener: SMTBoxxResponseListener?): Thread() {

    companion object {

        private val TAG = HttpRequestThread::class.java.simpleName
    }

    override fun run() {

        // Any HttpMethod other than GET or POST is only logged; the listener hears nothing.
        when(httpRequestMethod) {
            HttpMethod.GET -> executeGet()
            HttpMethod.POST -> executePost()
            else -> NCLogger.e(TAG, " Http request method not handled.")
        }
    }

    private fun executeGet() {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        var connection: HttpURLConnection? = null
        var bufferedReader: BufferedReader? = null
        try {
            val url = URL(url)
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = HttpMethod.GET.value
            // Reading responseCode is what actually sends the request and waits for the reply.
            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            // A code outside 2xx reads the error stream, so the listener still gets a body along
            // with that code and message.
            val inputStream = if(responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line = bufferedReader.readLine()
            val response = StringBuilder()
            while (line != null) {
                // Each line is trimmed at both ends and appended with no separator, so the lines '
                // {' and '  "a":1 }' join into '{"a":1 }', and line breaks in the body are lost.
                response.append(line.trim { it <= ' ' })
                line = bufferedReader.readLine()
            }

            val responseBody = response.toString()

            listener?.let {
                deliverResponse(SMTBoxxResponse(responseCode, responseMessage, responseBody))
            }
            NCLogger.d(TAG, "GET Request: $url")
            NCLogger.d(TAG, "GET Response: $url || $responseCode || Data: $responseBody")
        } catch (e: Exception) {
            NCLogger.e(TAG, Utils.getStackTrace(e))
            listener?.let {
                deliverResponse(SMTBoxxResponse(-1, e.toString(), ""))
            }
        } finally {
            // Cleanup errors are logged only, because by this point the response has already been
            // posted to the listener.
            try {
                bufferedReader?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                NCLogger.e(TAG, Utils.getStackTrace(e))
            }
        }
    }

    private fun executePost() {
        // The cast to HttpsURLConnection means only https URLs work here; an http URL throws
        // ClassCastException, which the catch turns into a -1 response.
        var connection: HttpsURLConnection? = null
        var bufferedReader: BufferedReader? = null
        try {
            // Kotlin's toString on a null payload gives the text null, which would then be sent as
            // the body.
            val data = payload.toString()
            val url = URL(url)
            connection = url.openConnection() as HttpsURLConnection
            connection.requestMethod = HttpMethod.POST.value
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            // doOutput must be true before outputStream is requested, or the body cannot be
            // written.
            connection.doOutput = true
            connection.doInput = true

            val outputStream = connection.outputStream
            // toByteArray encodes as UTF-8, and the full byte length is written next.
            val buffer = data.toByteArray()
            outputStream.write(buffer, 0, buffer.size)

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            val inputStream = if(responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            bufferedReader = BufferedReader(InputStreamReader(inputStream))
            var line = bufferedReader.readLine()
            val response = StringBuilder()
            while (line != null) {
                response.append(line.trim { it <= ' ' })
                line = bufferedReader.readLine()
            }

            val responseBody = response.toString()

            listener?.let {
                deliverResponse(SMTBoxxResponse(responseCode, responseMessage, responseBody))
            }
            NCLogger.d(TAG, "POST Request: $url || Data: $data")
            NCLogger.d(TAG, "POST Response: $url || $responseCode || Data: $responseBody")
        } catch (e: Exception) {
            NCLogger.e(TAG, Utils.getStackTrace(e))
            listener?.let {
                deliverResponse(SMTBoxxResponse(-1, e.toString(), ""))
            }
        } finally {
            try {
                bufferedReader?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                NCLogger.e(TAG, Utils.getStackTrace(e))
            }
        }
    }

    private fun deliverResponse(response: SMTBoxxResponse) {
        // Posting through a main-looper Handler makes onResponse run on the UI thread, possibly
        // while this worker is still closing the connection.
        Handler(Looper.getMainLooper()).post {
            listener?.onResponse(response)
        }
    }
}
