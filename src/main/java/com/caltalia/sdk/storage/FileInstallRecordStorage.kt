package com.caltalia.sdk.storage

import androidx.core.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONObject

/**
 * The install record in one file. A null directory makes read return null and write throw
 * IOException; a file that can't be parsed makes read throw.
 */
internal class FileInstallRecordStorage(
    private val directory: () -> File?
) : InstallRecordStorage {

    override fun read(): InstallRecord? {
        val file = atomicFile() ?: return null
        val json = try {
            JSONObject(String(file.readFully()))
        } catch (@Suppress("SwallowedException") noRecordYet: FileNotFoundException) {
            return null
        }
        return InstallRecord(
            state = InstallState.valueOf(json.getString("state")),
            installationId = json.optText("installationId"),
            restoredAnonymousId = json.optText("restoredAnonymousId"),
            restoredUserId = json.optText("restoredUserId"),
            reinstallReported = json.optBoolean("reinstallReported"),
            legacyDeviceId = json.optText("legacyDeviceId"),
            hostReinstall = if (json.has("hostReinstall")) json.getBoolean("hostReinstall") else null,
        )
    }

    override fun write(record: InstallRecord) {
        val file = atomicFile() ?: throw IOException("No directory for the install record")
        // JSONObject leaves out the keys whose value is null.
        val json = JSONObject()
            .put("state", record.state.name)
            .put("installationId", record.installationId)
            .put("restoredAnonymousId", record.restoredAnonymousId)
            .put("restoredUserId", record.restoredUserId)
            .put("reinstallReported", record.reinstallReported)
            .put("legacyDeviceId", record.legacyDeviceId)
            .put("hostReinstall", record.hostReinstall)
        val out = file.startWrite()
        try {
            out.write(json.toString().toByteArray())
            file.finishWrite(out)
        } catch (e: IOException) {
            // Discards the partly written new file so the previous record stays readable.
            file.failWrite(out)
            throw e
        }
    }

    private fun JSONObject.optText(key: String): String? = if (has(key)) getString(key) else null

    private fun atomicFile() =
        directory()?.let { AtomicFile(File(it, FILE_NAME)) }

    companion object {
        const val FILE_NAME = "caltalia_install_record"
    }
}
