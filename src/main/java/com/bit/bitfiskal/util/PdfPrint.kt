/*
 * Sends an existing file to the Android print framework as one print job. A PrintDocumentAdapter
 * built on each call first answers the system's layout request with document info named after the
 * file. It then answers the write request by streaming the file's bytes unchanged into the
 * descriptor the framework supplies. The file is read only when the framework calls onWrite, after
 * print() has returned, so it has to stay in place until the job is written.
 */
package com.bit.bitfiskal.util

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object PdfPrint {

    fun print(context: Context, file: File, jobName: String) {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as PrintManager

        val adapter = object : PrintDocumentAdapter() {

            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes?,
                cancellationSignal: CancellationSignal?,
                callback: LayoutResultCallback?,
                extras: Bundle?
            ) {
                if (cancellationSignal?.isCanceled == true) {
                    callback?.onLayoutCancelled()
                    return
                }

                val info = PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()

                // No page count is set, so the framework treats it as unknown, and true tells it
                // the content changed and must be written.
                callback?.onLayoutFinished(info, true)
            }

            override fun onWrite(
                pages: Array<out PageRange>?,
                destination: ParcelFileDescriptor?,
                cancellationSignal: CancellationSignal?,
                callback: WriteResultCallback?
            ) {
                if (destination == null) {
                    callback?.onWriteFailed("Nema izlaza za štampu.")
                    return
                }

                try {
                    // The requested page ranges are ignored: the whole file is copied and
                    // ALL_PAGES is reported, so the bytes must already be a finished printable
                    // document.
                    FileInputStream(file).use { input ->
                        FileOutputStream(destination.fileDescriptor).use { output ->
                            input.copyTo(output)
                        }
                    }
                    callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback?.onWriteFailed(e.message)
                }
            }
        }

        val attrs = PrintAttributes.Builder()
            .build()

        pm.print(jobName, adapter, attrs)
    }
}
