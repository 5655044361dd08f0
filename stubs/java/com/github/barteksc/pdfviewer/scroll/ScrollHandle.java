/*
 * Stand-in for com.github.barteksc.pdfviewer.scroll.ScrollHandle (android-pdf-viewer (barteksc): served only by JCenter, which is gone, and it renders through the native PdfiumAndroid library),
 * written from the app's callers: a page indicator PDFView places over itself once a document loaded.
 */
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {
    /** Puts the handle onto the view. */
    void setupLayout(PDFView pdfView);

    /** Takes it off again. */
    void destroyLayout();

    /** pageNum is 1-based. */
    void setPageNum(int pageNum);
}
