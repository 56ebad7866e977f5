/*
 * Models one navigation document, of XHTML or NCX type, as a map from epub:type to Nav, where each
 * Nav holds an ordered list of Items. getToc, getPageList and getLandmarks, with their setters,
 * read and write the same map as getNav and setNav under fixed keys. So setNav("toc", nav)
 * replaces what getToc returns. Items implement Parcelable so they can be passed through an
 * Android Parcel, and they sort by page number.
 */
package com.mitabex.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitabex.util.NamoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationDocument {

    public static final String TOC = "toc";
    public static final String PAGE_LIST = "page-list";
    public static final String LANDMARKS = "landmarks";

    /**
     * Starts as NCX, the same fallback FileType.getEnum uses for unrecognised text.
     */
    private FileType fileType = FileType.getDefault();
    /**
     * Holds one Nav per epub:type; storing a second Nav under the same type replaces the first.
     */
    private Map<String, Nav> navMap = new HashMap<>();
    private String fullPath;

    public Map<String, Nav> getNavMap() {
        return navMap;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Null or unrecognised text becomes NCX.
     */
    public void setFileType(String fileType) {
        this.fileType = FileType.getEnum(fileType);
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public Nav getToc() {
        return navMap.get(TOC);
    }

    public void setToc(Nav toc) {
        navMap.put(TOC, toc);
    }

    public Nav getPageList() {
        return navMap.get(PAGE_LIST);
    }

    public void setPageList(Nav pageList) {
        navMap.put(PAGE_LIST, pageList);
    }

    public Nav getLandmarks() {
        return navMap.get(LANDMARKS);
    }

    public void setLandmarks(Nav landmarks) {
        navMap.put(LANDMARKS, landmarks);
    }

    public Nav getNav(String epubType) {
        return navMap.get(epubType);
    }

    public void setNav(String epubType, Nav nav) {
        navMap.put(epubType, nav);
    }

    public static class Nav {
        private String epubType;
        private String heading;
        /**
         * Items keep insertion order; callers add to this live list directly.
         */
        private List<Item> items = new ArrayList<>();

        public String getHeading() {
            return heading;
        }

        public void setHeading(String heading) {
            this.heading = heading;
        }

        public String getEpubType() {
            return epubType;
        }

        public void setEpubType(String epubType) {
            this.epubType = epubType;
        }

        public List<Item> getItems() {
            return items;
        }

        public static class Item implements Comparable<Item>, Parcelable {
            private String epubType;
            private String href;
            private String fragment;
            private String value;
            private int level;
            private int itemrefIndex;
            private String encodedHref;
            private String absoluteUrl;
            private int index;
            private int pageInItemref;
            private int page;

            public Item() {

            }

            /**
             * Must read fields in exactly the order writeToParcel writes them: four strings, two
             * ints, two strings, then three ints. Any mismatch silently assigns values to the
             * wrong fields.
             */
            public Item(Parcel in) {
                epubType = in.readString();
                href = in.readString();
                fragment = in.readString();
                value = in.readString();
                level = in.readInt();
                itemrefIndex = in.readInt();
                encodedHref = in.readString();
                absoluteUrl = in.readString();
                index = in.readInt();
                pageInItemref = in.readInt();
                page = in.readInt();
            }

            /**
             * Static CREATOR that Parcelable requires for rebuilding Items from a Parcel.
             */
            public static final Creator<Item> CREATOR = new Creator<Item>() {
                @Override
                public Item createFromParcel(Parcel in) {
                    return new Item(in);
                }

                @Override
                public Item[] newArray(int size) {
                    return new Item[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The write order here is the contract the Parcel constructor relies on; change both
             * together.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(epubType);
                dest.writeString(href);
                dest.writeString(fragment);
                dest.writeString(value);
                dest.writeInt(level);
                dest.writeInt(itemrefIndex);
                dest.writeString(encodedHref);
                dest.writeString(absoluteUrl);
                dest.writeInt(index);
                dest.writeInt(pageInItemref);
                dest.writeInt(page);
            }

            /**
             * Orders items by page, ascending.
             */
            @Override
            public int compareTo(Item item) {
                return page - item.page;
            }

            public String getEpubType() {
                return epubType;
            }

            public void setEpubType(String epubType) {
                this.epubType = epubType;
            }

            public String getHref() {
                return href;
            }

            /**
             * Also derives fragment from the text after the last '#', e.g. "chap1.xhtml#sec2"
             * gives "sec2". For an empty href, or one without '#', fragment keeps whatever value
             * it had before.
             */
            public void setHref(String href) {
                this.href = href;

                if (NamoUtil.isEmpty(href))
                    return;

                int lastPound = href.lastIndexOf("#");
                if (lastPound >= 0) {
                    fragment = href.substring(lastPound + 1);
                }
            }

            public String getFragment() {
                return fragment;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public int getLevel() {
                return level;
            }

            public void setLevel(int level) {
                this.level = level;
            }

            public int getItemrefIndex() {
                return itemrefIndex;
            }

            public void setItemrefIndex(int itemrefIndex) {
                this.itemrefIndex = itemrefIndex;
            }

            public String getEncodedHref() {
                return encodedHref;
            }

            public void setEncodedHref(String encodedHref) {
                this.encodedHref = encodedHref;
            }

            public String getAbsoluteUrl() {
                return absoluteUrl;
            }

            public void setAbsoluteUrl(String absoluteUrl) {
                this.absoluteUrl = absoluteUrl;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public int getPageInItemref() {
                return pageInItemref;
            }

            public void setPageInItemref(int pageInItemref) {
                this.pageInItemref = pageInItemref;
            }

            public int getPage() {
                return page;
            }

            public void setPage(int page) {
                this.page = page;
            }
        }
    }

    public enum FileType {
        XHTML("xhtml"),
        NCX("ncx");

        private String value;

        FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-sensitive exact match; "XHTML" or null falls back to NCX.
         */
        public static FileType getEnum(String value) {
            if (XHTML.getValue().equals(value))
                return XHTML;

            if (NCX.getValue().equals(value))
                return NCX;

            return getDefault();
        }

        public static FileType getDefault() {
            return NCX;
        }
    }
}
