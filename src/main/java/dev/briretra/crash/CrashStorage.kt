/*
 * Writes each CrashEvent as a JSON file in the app's files directory and reads them back,
 * swallowing I/O and parsing errors; delete takes the absolute paths that loadAll returns.
 */
package dev.briretra.crash

import dev.briretra.core.AndroidBriretra
import dev.briretra.core.CrashEvent
import java.io.File
import kotlinx.serialization.json.Json

object CrashStorage {

    private fun getCrashDir(): File {
        val dir = File(AndroidBriretra.appContext.filesDir, "briretra_crashes")
        // Runs on every call so the directory is recreated if removed; the result is ignored when
        // it already exists.
        dir.mkdirs()
        return dir
    }

    fun saveCrash(event: CrashEvent) {
        try {
            // Names key on the millisecond timestamp, so timestamp 42 gives crash_42.json, and two
            // crashes in the same millisecond overwrite one file.
            val file = File(getCrashDir(), "crash_${event.timestamp}.json")
            file.writeText(Json.encodeToString(CrashEvent.serializer(), event))
        } catch (_: Exception) { }
    }

    /** Returns (absolutePath, event) pairs; unreadable files are deleted. */
    fun loadAll(): List<Pair<String, CrashEvent>> {
        // listFiles returns null when the directory can't be listed, which yields an empty list.
        return try {
            getCrashDir()
                .listFiles()
                ?.filter { it.extension == "json" }
                ?.mapNotNull { file ->
                    try {
                        file.absolutePath to Json.decodeFromString(CrashEvent.serializer(), file.readText())
                    } catch (_: Exception) {
                        file.delete()
                        null
                    }
                } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * The boolean result is ignored, so a missing path does nothing.
     */
    fun delete(path: String) {
        File(path).delete()
    }
}
