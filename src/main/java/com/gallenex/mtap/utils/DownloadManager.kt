/*
 * Downloads a file from a URL on a background thread, then passes it on for installation as an
 * Android package. onPreExecute may show a progress dialog, doInBackground copies the stream in
 * 2048-byte chunks while publishing percentages to onProgressUpdate, and onPostExecute closes the
 * dialog. A non-null result marks the download as done, and that flag gates both the install step
 * and install(). Type 3 installs directly, while other types defer to the IMohidPlus delegate.
 */
package com.gallenex.mtap.utils

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.gallenex.mymohid.mohiddataconnector.datamodel.IMohidPlus
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

class DownloadManager @JvmOverloads constructor(
    private val mContext: Context,
    installAfterDownload: Boolean = true,
    type: Int = DataStore.UPDATE_TYPE_MANUAL,
    private val delegate: IMohidPlus
) : AsyncTask<String?, Int?, String>() {
    private var downloaded: Boolean = false                  // Has APK been downloaded.
    private var progressDialog: ProgressDialog? = null
    private val TAG = "UpdateDownloadManager"
    private var installAfterDownload: Boolean = installAfterDownload  // Install after App download completes.
    private var downloadType: Int = type      // Kind of download; 1 and 3 show a progress dialog.

    /**
     * Reports false when the active network is not connected, and also when there is no active
     * network at all, since the null activeNetworkInfo makes the !! throw and the catch turns that
     * into false.
     */
    private val isOnline: Boolean
        get() {
            try {
                val cm =
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = cm.activeNetworkInfo
                return netInfo!!.isConnectedOrConnecting
            } catch (e: Exception) {
                return false
            }
        }

    /**
     * Expects sUrl[0] to be the source URL and sUrl[1] the destination file path; returns that
     * path on success and null when offline or after an IOException.
     */
    override fun doInBackground(vararg sUrl: String?): String? {
        if (isOnline) {
            var fileOutputStream: FileOutputStream? = null
            var fileReader: BufferedInputStream? = null
            try {
                val url = URL(sUrl[0])

                val fileName = sUrl[1]

                // This connection is only used to read the content length; the bytes themselves
                // come from a second request opened by url.openStream() below.
                val connection = url.openConnection()
                connection.connect()
                val totalByteSize = connection.contentLength

                fileReader = BufferedInputStream(url.openStream())
                fileOutputStream = FileOutputStream(fileName)

                val data = ByteArray(2048)//2kb chunks
                var cumulativeByteSize: Long = 0
                var count: Int
                while ((fileReader.read(data).also { count = it }) != -1) {
                    // Example: with a 10000-byte file, after the first 2048-byte chunk the
                    // progress is 2048 * 100 / 10000 = 20; the Long running total keeps the
                    // product from overflowing Int on large files.
                    cumulativeByteSize += count
                    // A server may omit the length (-1); then no progress is shown.
                    if (totalByteSize > 0) publishProgress(((cumulativeByteSize * 100) / totalByteSize).toInt())
                    fileOutputStream.write(data, 0, count)
                }
                fileOutputStream.flush()
                return fileName
            } catch (e: IOException) {
                Log.e(TAG, "There was an IOException when downloading the file")
            } finally {
                fileOutputStream?.close()
                fileReader?.close()
            }
        }
        return null
    }

    override fun onProgressUpdate(vararg changed: Int?) {
        if (progressDialog != null)
            progressDialog!!.setProgress(changed[0]!!)
    }

    override fun onPreExecute() {
        if (downloadType == DataStore.UPDATE_TYPE_MANUAL || downloadType == 3) {
            progressDialog = ProgressDialog(mContext)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.setMessage("Downloading ...")
            progressDialog!!.setCancelable(false)
            // Cancel only clears installAfterDownload and closes the dialog; the background copy
            // runs on, but onPostExecute will not install the result.
            progressDialog!!.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "Cancel"
            ) { dialog, _ ->
                installAfterDownload = false
                dialog.dismiss()
            }

            progressDialog!!.show()
        }
    }

    override fun onPostExecute(result: String?) {
        if (downloadType == DataStore.UPDATE_TYPE_MANUAL || downloadType == 3) {
            progressDialog!!.dismiss()
        }

        // Only a finished download (its file name as the result) is installed.
        downloaded = result != null

        if (installAfterDownload && downloaded) {
            if (downloadType == 3) {
                install()
            } else {
                delegate.OnMohidInstallAPK()
            }
        }
    }

    /**
     * Opens the package installer on appupdate.apk in the app's external DCIM directory, shared
     * through the FileProvider authority named after the package plus ".provider"; the read grant
     * lets the installer open the file.
     */
    fun install() {
        if (!downloaded) return

        val path: String = mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM).toString() + "/appupdate.apk"

        val apkFile = File(path)
        val apkUri: Uri? = FileProvider.getUriForFile(
            mContext, mContext.getApplicationContext().getPackageName() + ".provider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(
            apkUri,
            "application/vnd.android.package-archive"
        )
        mContext.startActivity(intent)
    }
}
