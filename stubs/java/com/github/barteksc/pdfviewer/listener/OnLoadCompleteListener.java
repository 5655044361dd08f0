/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener (android-pdf-viewer (barteksc): served only by JCenter, which is gone, and it renders through the native PdfiumAndroid library),
 * written from the callers of the stand-in PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
