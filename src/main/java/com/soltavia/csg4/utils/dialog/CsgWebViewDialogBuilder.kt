/*
 * Builds a cancelable alert dialog with the given title whose body is a WebView; the URL starts
 * loading as the builder is constructed, and OK just dismisses.
 */
package com.soltavia.csg4.utils.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.webkit.WebView
import com.cellcrypt.nextgen.R
import com.prireto.sc3.R as Sc3R

class CsgWebViewDialogBuilder(context: Context, title: String, url: String) :
    AlertDialog.Builder(context, R.style.AlertDialogCustom) {
    init {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent because setView attaches it to the dialog.
        val dialogView = layoutInflater.inflate(R.layout.csg_webview_dialog, null)

        val webView = dialogView.findViewById<WebView>(Sc3R.id.webview)
        webView!!.loadUrl(url)

        setTitle(title)
        setView(dialogView)
        setCancelable(true)
        setPositiveButton(R.string.dialog_message_ok, null)
    }
}
