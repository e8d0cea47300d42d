/*
 * Fetches the response body of an HTTP or HTTPS URL as text. Other protocols and non-200 statuses
 * throw IllegalStateException, caching is turned off, and the connection is disconnected after
 * reading.
 */
package name.selvaza.building.gradle_plugins.utils

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

public val URL.httpBody: String get() {
    @Suppress("SpellCheckingInspection")
    check(protocol == "http" || protocol == "https") { "Unsupported protocol: $protocol" }

    val connection = openConnection() as HttpURLConnection
    connection.connectTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt()
    connection.readTimeout = DEFAULT_IO_TIMEOUT.toMillis().toInt()
    connection.useCaches = false
    connection.connect()
    try {
        val responseCode = connection.responseCode
        check(HttpURLConnection.HTTP_OK == responseCode) { "Error getting HTTP body of $this: $responseCode status" }

        // With no charset parameter the name is "", and an illegal or unsupported name throws
        // IllegalArgumentException; both cases fall back to UTF-8. "text/html; charset=ISO-8859-1"
        // gives ISO-8859-1.
        val charset = connection.contentType
            ?.toLowerCase()
            ?.substringAfter("charset=", "")
            ?.substringBefore(';')
            ?.trim()
            ?.let {
                try {
                    Charset.forName(it.toUpperCase())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
            ?: Charsets.UTF_8

        // The use block closes the reader before the finally block disconnects.
        return InputStreamReader(connection.inputStream, charset).use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
