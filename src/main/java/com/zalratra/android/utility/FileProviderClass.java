/*
 * Subclasses FileProvider without adding behavior, so it works exactly as the base class.
 */
package com.zalratra.android.utility;

import androidx.core.content.FileProvider;

public class FileProviderClass extends FileProvider {
}
