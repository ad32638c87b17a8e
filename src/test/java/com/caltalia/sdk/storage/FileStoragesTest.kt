/*
 * Checks both file-backed storages in a temporary folder: how they read back, and what they do on
 * missing or unknown content.
 */
package com.caltalia.sdk.storage

import com.caltalia.sdk.CaltaliaIdentityVersion
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStoragesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun identityVersionReadsBackAndUnknownContentReadsNull() {
        val versions = FileIdentityVersionStorage { folder.root }
        assertNull(versions.read())
        versions.write(CaltaliaIdentityVersion.V1)
        assertEquals(CaltaliaIdentityVersion.V1, versions.read())
        File(folder.root, FileIdentityVersionStorage.FILE_NAME).writeText("V3")
        // Unknown content in the version file reads as null rather than throwing.
        assertNull(versions.read())
    }

    @Test
    fun installRecordUpdateWritesOnlyAChange() {
        val records = FileInstallRecordStorage { folder.root }
        val file = File(folder.root, FileInstallRecordStorage.FILE_NAME)
        // With no file and a null default, update has nothing to change and returns null.
        assertNull(records.update(null) { it })
        val record = InstallRecord(InstallState.PENDING, "inst", restoredUserId = "user", hostReinstall = false)
        // With no file yet, the transform runs on the given default, and the result is written.
        records.update(record) { it.copy(legacyDeviceId = "dev") }
        assertEquals(record.copy(legacyDeviceId = "dev"), records.read())

        file.setLastModified(0)
        records.update(null) { it.copy(legacyDeviceId = "dev") }
        // The transform gives an equal record, so the file is not rewritten and its time stays 0.
        assertEquals(0L, file.lastModified())
    }
}
