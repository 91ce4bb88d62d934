// Stand-ins of device parts for running under Robolectric: one call installs the Android keystore
// provider, the documents provider over a local folder and the calendar provider, and names the app's
// native library folder.
package com.dortanex.host

import android.content.Context
import android.net.Uri
import java.io.File

object DeviceStandIns {
    /**
     * Installs the three stand-ins and returns the tree URI of [documentsRoot], as the folder picker
     * would give it. Robolectric forgets content providers between tests: call it in each test.
     */
    fun install(context: Context, documentsRoot: File): Uri {
        AndroidKeyStoreStandIn.install()
        LocalDocumentsProvider.install(context, documentsRoot)
        LocalCalendarProvider.install(context)
        // Robolectric leaves it null; the app's native libraries are those of java.library.path.
        context.applicationInfo.nativeLibraryDir =
            File(System.getProperty("java.library.path").orEmpty().substringBefore(File.pathSeparator)).absolutePath
        return LocalDocumentsProvider.treeUri(documentsRoot)
    }
}
