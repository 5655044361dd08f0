/*
 * Stand-in for com.github.barteksc.pdfviewer.listener.OnPageChangeListener (android-pdf-viewer (barteksc): served only by JCenter, which is gone, and it renders through the native PdfiumAndroid library),
 * written from the callers of the stand-in PDFView.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    /** page is 0-based. */
    void onPageChanged(int page, int pageCount);
}
