/*
 * Resolves an asset path to an input stream or file descriptor. It first tries the inherited
 * regular lookup. When that returns null, it looks for a file under the absolute path of the
 * en_mini_animal_FreeContentOnDemand asset pack. If both lookups fail, a FileNotFoundException is
 * logged and null is returned rather than thrown.
 */
package com.vallavio.android.flashcards

import android.content.res.AssetFileDescriptor
import com.vallavio.android.flashcards.util.logAsset
import com.squareup.otto.Bus
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Loads assets, falling back to the on-demand asset pack folder when a file is not found among the regular assets.
 */
class AssetsLoadingManager(app: AbstractFlashCardsApplication, eventBus: Bus) : AbstractAssetsLoadingManager(app, eventBus) {

    override fun getValidStream(filePath: String): InputStream? {
        var stream = getInputStream(filePath)
        if (stream != null) return stream

        val expDir = getAbsoluteAssetPath("en_mini_animal_FreeContentOnDemand")
        // The pack path and filePath are joined by plain string concatenation, so one of them must
        // carry the separator; for example, a pack path ending in "/" followed by "img/cat.png".
        val file = File(expDir + filePath)
        if (file.exists()) {
            stream = FileInputStream(file)
        } else {
            logAsset(FileNotFoundException("Valid stream for $filePath is not found"))
            stream = null
        }

        return stream
    }

    override fun getValidFileDescriptor(filePath: String): AssetFileDescriptor? {

        var fileDescriptor: AssetFileDescriptor? = getFileDescriptor(filePath)
        if (fileDescriptor != null) return fileDescriptor

        val expDir = getAbsoluteAssetPath("en_mini_animal_FreeContentOnDemand")
        val file = File(expDir + filePath)

        return if (file.exists()) {
            // The pack file is a plain File rather than a regular asset, so it is opened through
            // getExtFileDescriptor.
            getExtFileDescriptor(file)
        } else {
            logAsset(FileNotFoundException("Valid file descriptor for $filePath is not found"))
            null
        }
    }
}
