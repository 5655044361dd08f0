package com.zalratra.android.utility;

/**
 * Tells file types apart by the extension of a file name or URL. A URL's query and fragment are
 * ignored, and case does not matter; null gives false.
 */
public class FileTypeUtils {

    private static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp"};

    public static boolean isPdfFile(String nameOrUrl) {
        return "pdf".equals(getExtension(nameOrUrl));
    }

    public static boolean isImageFile(String nameOrUrl) {
        String extension = getExtension(nameOrUrl);
        for (String imageExtension : IMAGE_EXTENSIONS) {
            if (imageExtension.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    // lower-case text after the last '.', e.g. "a/Scan.PDF?x=1" gives "pdf"; null without a dot
    private static String getExtension(String nameOrUrl) {
        if (nameOrUrl == null) {
            return null;
        }
        String name = nameOrUrl;
        int end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return null;
        }
        return name.substring(dot + 1).toLowerCase();
    }
}
