/*
 * Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer by barteksc): the library is
 * served only by JCenter, which is gone, and renders through the native PdfiumAndroid library. Written
 * from the app's callers: a view (usable from layouts) that reads the PDF it is given, counts its pages
 * (the "/Type /Page" objects, not "/Pages"), and then, on the main looper, places the scroll handle
 * and calls the load/page/error listeners. Pages are not drawn.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends FrameLayout {
    private static final String TAG = PDFView.class.getSimpleName();

    /** A page object's dictionary entry; "/Type /Pages" (the page tree) does not match. */
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9#])");
    /** The page tree's page count, used when the page objects are packed in compressed streams. */
    private static final Pattern PAGES_COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private interface DocumentSource {
        byte[] read(Context context) throws IOException;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean bestQuality;
    private int pageCount;
    private int currentPage;
    private ScrollHandle scrollHandle;
    /** Counts loads, so the callbacks of a load replaced by a newer one are dropped. */
    private int loadGeneration;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void useBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    public Configurator fromUri(final Uri uri) {
        return new Configurator(new DocumentSource() {
            @Override
            public byte[] read(Context context) throws IOException {
                InputStream in;
                if ("file".equals(uri.getScheme())) {
                    in = new FileInputStream(uri.getPath());
                } else {
                    in = context.getContentResolver().openInputStream(uri);
                    if (in == null) {
                        throw new IOException("cannot open " + uri);
                    }
                }
                return readAll(in);
            }
        });
    }

    public Configurator fromFile(final File file) {
        return new Configurator(new DocumentSource() {
            @Override
            public byte[] read(Context context) throws IOException {
                return readAll(new FileInputStream(file));
            }
        });
    }

    public Configurator fromBytes(final byte[] bytes) {
        return new Configurator(new DocumentSource() {
            @Override
            public byte[] read(Context context) {
                return bytes;
            }
        });
    }

    /** Pages of the loaded document; 0 before a load completes. */
    public int getPageCount() {
        return pageCount;
    }

    /** 0-based page shown. */
    public int getCurrentPage() {
        return currentPage;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Pages of a PDF file: its page objects, or else the largest page-tree count.
     */
    static int countPages(byte[] bytes) throws IOException {
        // ISO-8859-1 maps every byte to one char, so binary streams cannot break the scan
        String text = new String(bytes, Charset.forName("ISO-8859-1"));
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("not a PDF file (no %PDF- header)");
        }
        int pages = 0;
        Matcher page = PAGE_TYPE.matcher(text);
        while (page.find()) {
            pages++;
        }
        if (pages == 0) {
            Matcher count = PAGES_COUNT.matcher(text);
            while (count.find()) {
                pages = Math.max(pages, Integer.parseInt(count.group(1)));
            }
        }
        if (pages == 0) {
            throw new IOException("PDF file has no pages");
        }
        return pages;
    }

    private void load(final Configurator configurator) {
        final int generation = ++loadGeneration;
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
            scrollHandle = null;
        }
        pageCount = 0;
        currentPage = 0;

        int pages;
        try {
            pages = countPages(configurator.source.read(getContext()));
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (generation != loadGeneration) {
                        return;
                    }
                    if (configurator.onErrorListener != null) {
                        configurator.onErrorListener.onError(e);
                    } else {
                        Log.e(TAG, "load pdf error", e);
                    }
                }
            });
            return;
        }

        final int loadedPages = pages;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != loadGeneration) {
                    return;
                }
                pageCount = loadedPages;
                currentPage = Math.max(0, Math.min(configurator.defaultPage, loadedPages - 1));
                scrollHandle = configurator.scrollHandle;
                if (scrollHandle != null) {
                    scrollHandle.setupLayout(PDFView.this);
                    scrollHandle.setPageNum(currentPage + 1);
                }
                if (configurator.onLoadCompleteListener != null) {
                    configurator.onLoadCompleteListener.loadComplete(loadedPages);
                }
                if (configurator.onPageChangeListener != null) {
                    configurator.onPageChangeListener.onPageChanged(currentPage, loadedPages);
                }
            }
        });
    }

    public class Configurator {
        private final DocumentSource source;
        private int defaultPage;
        private ScrollHandle scrollHandle;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnErrorListener onErrorListener;

        private Configurator(DocumentSource source) {
            this.source = source;
        }

        /** 0-based page to open on. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /** Reads and counts the document now; the handle and listeners follow on the main looper. */
        public void load() {
            PDFView.this.load(this);
        }
    }
}
