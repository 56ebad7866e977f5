/*
 * Lists the image pages of comic archives, either plain zip files read with ZipInputStream or
 * DRMZipFile objects, as ComicPageEntity objects, and extracts single entries as bytes or as a
 * temporary audio file. For plain zips, an info.dat entry is cached as an XML file named after the
 * archive, under the bmUrl directory. Unless readOnly is set, that XML is then parsed to give each
 * page its rotation, size, audio and cut rectangles, matched by position. Header values are read
 * from the same cached XML. Each zip method opens and streams the archive from its start.
 */
package com.mitabex.libs.comic.utils;

import com.markany.drm.xsync.DRMZipFile;
import com.mitabex.libs.comic.models.ComicPageEntity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Decompress  {
    /**
     * Created on the first getInstance call; the private constructor stops other code creating
     * more.
     */
    private static Decompress instance;

    public static Decompress getInstance() {
        if (instance == null) {
            instance = new Decompress();
        }
        return instance;
    }

    /**
     * Index counts only image entries, so page n is the nth image in archive order. The XML merge
     * depends on this order, because Receive assigns page tags to entries by position. Returns
     * null if any exception escapes, such as a missing file; otherwise the list may be empty.
     */
    public List<ComicPageEntity> getComicPageEntries(String bmUrl, File file, boolean readOnly) {
        List<ComicPageEntity> entryList = new ArrayList<ComicPageEntity>();
        try {
            FileInputStream fis = new FileInputStream(file);
            String tmpPath = null;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zentry = null;

            // Drops the last four characters, so "book.zip" becomes "book", the name the cached
            // XML uses. A name shorter than four characters throws, and the method then returns
            // null.
            tmpPath = file.getName().substring(0, file.getName().length() - 4);

            int pageId = 0;
            while ((zentry = zis.getNextEntry()) != null) {
                if (zentry.isDirectory()) {
                } else {
                    String fileName = zentry.getName();

                    if (fileName.equals("info.dat")) {
                        // Opens its own stream on the archive, so this loop's position is
                        // unaffected; it writes the XML cache if none exists yet.
                        getComicDetailByInfoDat(bmUrl, file, fileName);
                    }

                    if (FileUtil.isImages(fileName)) {
                        ComicPageEntity pageEntry = new ComicPageEntity();
                        pageEntry.setPageName(fileName);
                        pageEntry.setCurrentPageRead(0);
                        pageEntry.setIndex(pageId);
                        pageEntry.setZipFilePath(file.getAbsolutePath());
                        entryList.add(pageEntry);
                        pageId++;
                    }
                    zis.closeEntry();
                }
            }

            // If no cached XML exists, getPageInfo swallows the missing-file error and the entries
            // come back with only name, index and path set.
            if (!readOnly) {
                entryList = getPageInfo(bmUrl, tmpPath, entryList);
            }

            zis.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return entryList;
    }

    /**
     * The name array is sized by the entry count, but only as many names as getEntryNameList
     * reports are scanned. Page info is never merged here.
     */
    public List<ComicPageEntity> getComicPageEntries(DRMZipFile file) {
        List<ComicPageEntity> entrys = new ArrayList<ComicPageEntity>();

        String[] entryNames = new String[file.getAllEntriesCounts()];
        int e_nums_length = file.getEntryNameList(entryNames);

        int pageid = 0;
        for (int i = 0; i < e_nums_length; i++) {
            if (FileUtil.isImages(entryNames[i])) {
                ComicPageEntity pageEntry = new ComicPageEntity();
                pageEntry.setPageName(entryNames[i]);
                pageEntry.setCurrentPageRead(0);
                pageEntry.setIndex(pageid);
                pageEntry.setZipFilePath(file.GetFilePath());
                entrys.add(pageEntry);
                pageid++;
            }
        }
        return entrys;
    }

    /**
     * The result of delete is ignored, so a missing file passes silently.
     */
    public void deleteSettingFile(String bmUrl, String assetName) {
        File file = new File(bmUrl + "/" + assetName + ".xml");
        file.delete();
    }

    /**
     * Reads the XML cached for compressedFile. Returns "-1" when the file can't be opened or the
     * parser can't be created; a match missing from the XML gives an empty string instead.
     */
    public String getHeaderValue(String bmUrl, String compressedFile, String headerName) {
        try {
            File file = new File(bmUrl + "/" + compressedFile + ".xml");
            FileInputStream fs;

            fs = new FileInputStream(file);
            XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserCreator.newPullParser();
            parser.setInput(fs, "utf-8");
            return headerValueReceive(parser, headerName);
        } catch (XmlPullParserException | IOException e) {
            return "-1";
        }
    }

    /**
     * A matching start tag sets the flag, and the next event that has text supplies the value; the
     * flag is then cleared. The scan runs to the end of the document, so a later element with the
     * same name overwrites an earlier one. Example: <title>Foo</title> yields "Foo". A parse error
     * keeps whatever text was found before it.
     */
    private String headerValueReceive(XmlPullParser parser, String headerName) {
        String text = "";
        try {
            int eventType = parser.getEventType();
            boolean isHeaderName = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(headerName)) {
                        isHeaderName = true;
                    }
                }
                // Text is only taken from start tags and text events
                if ((eventType == XmlPullParser.START_TAG || eventType == XmlPullParser.TEXT)
                        && isHeaderName && parser.getText() != null) {
                    text = parser.getText();
                    isHeaderName = false;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Mutates the given list in place and returns that same list. Open or parser-creation errors
     * are ignored, and errors inside Receive are printed and stop parsing.
     */
    public List<ComicPageEntity> getPageInfo(String bmUrl, String dbfilename, List<ComicPageEntity> entries) {
        try {
            File file = new File(bmUrl + "/" + dbfilename + ".xml");
            FileInputStream fs;
            fs = new FileInputStream(file);

            XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserCreator.newPullParser();

            parser.setInput(fs, "utf-8");
            Receive(parser, entries);
        } catch (XmlPullParserException | IOException e) {
        }
        return entries;
    }

    /**
     * A state machine over the page XML. Each <page> takes the next entry in order, and </page>
     * advances the counter. <cut order="n"> selects slot n-1, and <region> resets the point
     * toggle. Example: with cuts="2", a <cut order="2"> holding points (10,20) then (110,220) sets
     * cutX1[1]=10, cutY1[1]=20, cutX2[1]=110 and cutY2[1]=220. Any exception, such as more pages
     * than entries or a missing cuts attribute, is printed and ends parsing, and pages already
     * filled keep their data.
     */
    public void Receive(XmlPullParser parser, List<ComicPageEntity> entries) {
        try {
            ComicPageEntity pageEntity = null;
            int currentPageid = 0;
            float[] cutx1array = null, cutx2array = null, cuty1array = null, cuty2array = null;
            String[] cutaudiosrcArray = null;
            int pageid_cuts_at_aPage = 0;
            int cutID = 0;
            boolean isregion_just_started = true;
            boolean isStartCut = false;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String opt = parser.getName();

                    if (opt.equals("page")) {
                        pageEntity = entries.get(currentPageid);
                        if (parser.getAttributeValue(null, "rotate") != null) {
                            pageEntity.setPageRotation(Float.valueOf(parser.getAttributeValue(null, "rotate")));
                        }
                        // A missing rotate attribute keeps the entity's existing value; a negative
                        // value is clamped to 0.
                        if (pageEntity.getPageRotation() < 0) {
                            pageEntity.setPageRotation(0f);
                        }
                        String ss = parser.getAttributeValue(null, "cuts");
                        pageid_cuts_at_aPage = Integer.parseInt(ss);
                        pageEntity.setWidth(parser.getAttributeValue(null, "width"));
                        pageEntity.setHeight(parser.getAttributeValue(null, "height"));
                        pageEntity.setCutEntity(pageid_cuts_at_aPage);
                        if (pageid_cuts_at_aPage > 0) {
                            // New arrays are made for each page with cuts, so pages never share
                            // them.
                            cutx1array = new float[pageid_cuts_at_aPage];
                            cutx2array = new float[pageid_cuts_at_aPage];
                            cuty1array = new float[pageid_cuts_at_aPage];
                            cuty2array = new float[pageid_cuts_at_aPage];
                            cutaudiosrcArray = new String[pageid_cuts_at_aPage];
                        }
                        cutID = 0;
                        // Until the first <cut> of a page, <audio> tags set the page's own audio.
                        isStartCut = false;
                    }

                    if (opt.equals("audio") && !isStartCut) {
                        pageEntity.setAudioSrc(parser.getAttributeValue(null, "src"));
                        pageEntity.setAudioType(parser.getAttributeValue(null, "type"));
                    }

                    if (opt.equals("cut")) {
                        String ss2 = parser.getAttributeValue(null, "order");
                        cutID = Integer.parseInt(ss2) - 1;
                        isStartCut = true;
                    } else if (opt.equals("region")) {
                        isregion_just_started = true;
                    } else if (opt.equals("point")) {
                        // First point of a region is the top-left corner, the following ones the bottom-right
                        if (isregion_just_started) {
                            cutx1array[cutID] = Float.valueOf(parser.getAttributeValue(null, "x"));
                            cuty1array[cutID] = Float.valueOf(parser.getAttributeValue(null, "y"));
                            isregion_just_started = false;
                        } else {
                            cutx2array[cutID] = Float.valueOf(parser.getAttributeValue(null, "x"));
                            cuty2array[cutID] = Float.valueOf(parser.getAttributeValue(null, "y"));
                        }
                    } else if (opt.equals("audio") && isStartCut) {
                        cutaudiosrcArray[cutID] = parser.getAttributeValue(null, "src");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String opt = parser.getName();
                    if (opt.equals("page")) {
                        currentPageid++;
                        // Pages with zero cuts get no arrays attached, even though arrays from an
                        // earlier page are still held in these variables.
                        if (pageid_cuts_at_aPage > 0) {
                            pageEntity.setCutX1(cutx1array);
                            pageEntity.setCutX2(cutx2array);
                            pageEntity.setCutY1(cuty1array);
                            pageEntity.setCutY2(cuty2array);
                            pageEntity.setCutAudioSrc(cutaudiosrcArray);
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes of the first image entry in archive order, and null if an exception
     * escapes.
     */
    public byte[] getComicFileSampleImage(File file) {
        try {
            FileInputStream fis = new FileInputStream(file);

            byte[] imageFile = null;

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zentry = null;
            while ((zentry = zis.getNextEntry()) != null) {
                if (zentry.isDirectory()) {
                } else {
                    String fileName = zentry.getName();
                    // getSize gives -1 when the local header holds no size; Math.max keeps the
                    // array length non-negative.
                    int inFileSize = (int) zentry.getSize();
                    imageFile = new byte[Math.max(inFileSize, 0)];
                    if (FileUtil.isImages(fileName)) {
                        // With an unknown size, readEntry supplies the whole entry, and the loop
                        // below does not run because read < -1 is false.
                        if (inFileSize < 0) imageFile = readEntry(zis);
                        int read = 0;
                        // A single read may return fewer bytes than asked, so the loop keeps
                        // reading until the size is reached or the stream ends.
                        while (read < inFileSize) {
                            int readNum = zis.read(imageFile, read, inFileSize - read);
                            if (readNum < 0) {
                                break;
                            }
                            read += readNum;
                        }
                        zis.closeEntry();
                        break;
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            fis.close();
            return imageFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches only an entry that both has an image suffix and equals fname exactly, so a name
     * without an image suffix is never found.
     */
    public byte[] getComicDetailByName(File file, String fname) {
        try {
            FileInputStream fis = new FileInputStream(file);

            byte[] imageFile = null;

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zentry = null;
            while ((zentry = zis.getNextEntry()) != null) {
                if (zentry.isDirectory()) {
                } else {
                    String fileName = zentry.getName();
                    int inFileSize = (int) zentry.getSize();
                    imageFile = new byte[Math.max(inFileSize, 0)];
                    if (FileUtil.isImages(fileName) && fileName.equals(fname)) {
                        if (inFileSize < 0) imageFile = readEntry(zis);
                        int read = 0;
                        while (read < inFileSize) {
                            int readNum = zis.read(imageFile, read, inFileSize - read);
                            if (readNum < 0) {
                                break;
                            }
                            read += readNum;
                        }
                        zis.closeEntry();
                        break;
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            fis.close();
            return imageFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sizes the buffer from the entry's uncompressed size; a negative size returns null without
     * reading.
     */
    public byte[] getComicDetailByName(DRMZipFile file, String fname) {

        byte[] imageFile = null;
        int length = file.getUncompSizeOfEntry(fname);
        if (length >= 0) {
            imageFile = new byte[length];
            file.getEntryData(fname, imageFile);
        }
        return imageFile;
    }

    /**
     * Extracts the entry "audio/<fname>" to tmpDir/tempAudioFile, replacing that file on each
     * call. The File is returned even when nothing matched, so it may not exist or may still hold
     * an earlier extraction.
     */
    public File getComicAudioFile(String tmpDir, File file, String fname) {
        try {
            FileInputStream fis = new FileInputStream(file);

            byte[] imageFile = null;

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zentry = null;

            File outputFile = new File(tmpDir + "/tempAudioFile");

            while ((zentry = zis.getNextEntry()) != null) {
                if (zentry.isDirectory()) {
                } else {
                    String fileName = zentry.getName();
                    int inFileSize = (int) zentry.getSize();
                    imageFile = new byte[Math.max(inFileSize, 0)];
                    if (fileName.equals("audio/" + fname)) {
                        if (inFileSize < 0) imageFile = readEntry(zis);
                        int read = 0;
                        while (read < inFileSize) {
                            int readNum = zis.read(imageFile, read, inFileSize - read);
                            if (readNum < 0) {
                                break;
                            }
                            read += readNum;
                        }
                        FileOutputStream fout = new FileOutputStream(outputFile);
                        fout.write(imageFile);
                        fout.close();
                        zis.closeEntry();
                        break;
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            fis.close();
            return outputFile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If <bmUrl>/<archive name minus four characters>.xml already exists, its contents are
     * returned without opening the archive. Otherwise the first entry named fname or "info.dat" is
     * read, saved to that path, and returned as a string in the platform default charset. Errors
     * give null.
     */
    public String getComicDetailByInfoDat(String bmUrl, File file, String fname) {
        try {
            String tmpPath = file.getName();

            tmpPath = tmpPath.substring(0, file.getName().length() - 4).toString();

            if (FileUtil.isFile(bmUrl + "/" + tmpPath + ".xml")) {
                return FileUtil.loadInfoData(bmUrl, tmpPath + ".xml");
            }

            FileInputStream fis = new FileInputStream(file);

            byte[] imageFile = null;

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zentry = null;
            while ((zentry = zis.getNextEntry()) != null) {
                if (zentry.isDirectory()) {
                } else {
                    String fileName = zentry.getName();
                    long inFileSize = zentry.getSize();
                    if (fileName.equals(fname) || fileName.equals("info.dat")) {
                        // Size is kept as a long here; an unknown size (-1) reads the entry
                        // through readEntry, and the loop below is skipped.
                        imageFile = inFileSize < 0 ? readEntry(zis) : new byte[(int) inFileSize];
                        int read = 0;
                        while (read < inFileSize) {
                            int readNum = zis.read(imageFile, read, (int) inFileSize - read);
                            if (readNum < 0) {
                                break;
                            }
                            read += readNum;
                        }
                        zis.closeEntry();
                        break;
                    }
                }
                zis.closeEntry();
            }
            // The cache is written before returning, so later calls and getPageInfo read the file
            // rather than the archive.
            FileUtil.saveInfoData(bmUrl, imageFile, tmpPath + ".xml");
            zis.close();
            fis.close();

            return new String(imageFile);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the rest of the current entry, whose size is unknown (-1) when the zip was written with data descriptors. */
    private static byte[] readEntry(ZipInputStream zis) throws IOException {
        // ZipInputStream.read returns -1 at the end of the current entry, so this reads just that
        // entry and not the rest of the archive.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = zis.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Decompress() {
    }
}
