package com.app.radio.sharing

import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the current SHOUTcast/ICY StreamTitle of a stream: asks for metadata with
 * "Icy-MetaData: 1", skips icy-metaint audio bytes and parses the first metadata block.
 * "Artist - Title" is split at the first " - ".
 */
class IcyStreamMeta(private val url: URL) {

    var artist: String? = null
        private set
    var title: String? = null
        private set

    /** Blocking; throws IOException when the stream sends no ICY metadata or cannot be read. */
    fun refreshMeta() {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Icy-MetaData", "1")
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            // A missing or non-numeric icy-metaint means the stream carries no metadata.
            val metaInt = connection.getHeaderField("icy-metaint")?.trim()?.toIntOrNull()
                ?: throw IOException("no icy-metaint from $url")
            val stream = DataInputStream(connection.inputStream)
            stream.readFully(ByteArray(metaInt))
            // The length byte counts 16-byte units, e.g. 3 means 48 bytes; 0 gives an empty block
            // and a null title.
            val block = ByteArray(stream.readUnsignedByte() * 16)
            stream.readFully(block)
            // Removes the NUL padding at the end of the block.
            val metadata = String(block, Charsets.UTF_8).trimEnd('\u0000')

            // Non-greedy, so the title ends at the first "';".
            val streamTitle = Regex("StreamTitle='(.*?)';").find(metadata)?.groupValues?.get(1)
            val separator = streamTitle?.indexOf(" - ") ?: -1
            if (streamTitle == null || separator < 0) {
                artist = null
                title = streamTitle
            } else {
                artist = streamTitle.substring(0, separator).trim()
                // 3 is the length of " - "; later dashes stay in the title, e.g. "A - B - C" gives
                // artist "A" and title "B - C".
                title = streamTitle.substring(separator + 3).trim()
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT = 15000
    }
}
