/*
 * Stores an identity version as its enum name in a file, through AtomicFile, inside a directory
 * that is looked up again on each call. read returns null when there is no directory, the file is
 * missing or unreadable, or the name matches no constant; write throws instead.
 */
package com.caltalia.sdk.storage

import androidx.core.util.AtomicFile
import com.caltalia.sdk.CaltaliaIdentityVersion
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

internal class FileIdentityVersionStorage(
    private val directory: () -> File?
) : IdentityVersionStorage {

    override fun read(): CaltaliaIdentityVersion? {
        val file = atomicFile() ?: return null
        val name = try {
            String(file.readFully()).trim()
        } catch (@Suppress("SwallowedException") noVersionYet: FileNotFoundException) {
            return null
        } catch (@Suppress("SwallowedException") notReadableYet: IOException) {
            return null
        }
        // An unrecognized or empty name gives null.
        return CaltaliaIdentityVersion.values().firstOrNull { it.name == name }
    }

    override fun write(version: CaltaliaIdentityVersion) {
        val file = atomicFile() ?: throw IOException("No directory for the identity version")
        val out = file.startWrite()
        try {
            out.write(version.name.toByteArray())
            file.finishWrite(out)
        } catch (e: IOException) {
            // Discards the partial write so the previous file content survives.
            file.failWrite(out)
            throw e
        }
    }

    private fun atomicFile() =
        directory()?.let { AtomicFile(File(it, FILE_NAME)) }

    companion object {
        const val FILE_NAME = "caltalia_identity_version"
    }
}
