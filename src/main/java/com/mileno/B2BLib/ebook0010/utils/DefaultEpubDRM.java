package com.mileno.B2BLib.ebook0010.utils;

import com.mitabex.epub.BaseEpubDRM;

/**
 * The EPUB engine's zip-backed reader for files that carry no DRM.
 */
public class DefaultEpubDRM extends BaseEpubDRM {
}
