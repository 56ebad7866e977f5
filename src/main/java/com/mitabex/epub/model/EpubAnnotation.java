/*
 * Holds one annotation on an EPUB: its key, the book and itemref database ids, a parsed EpubCFI
 * location, the selected text, a note, a colour, timestamps and a style type. Identity for equals
 * and hashCode rests on the key alone, while compareTo orders by creation time. So sorting and set
 * or map membership depend on different fields.
 */
package com.mitabex.epub.model;

public class EpubAnnotation implements Comparable<EpubAnnotation>{
    private String key;
    private long epubDbId;
    /**
     * Starts at -1 rather than 0 until setItemrefDbId is called.
     */
    private long itemrefDbId = -1;
    private EpubCFI cfi;
    private String selectedText;
    private String note;
    private int color;
    private long createdTime;
    private long updatedTime;
    /**
     * Defaults to HIGHLIGHT, the same value Type.getEnum falls back to.
     */
    private Type type = Type.HIGHLIGHT;

    /**
     * Equal only when the other object is an EpubAnnotation whose key is non-null and matches this
     * key; text, timestamps and location are ignored. An annotation with a null key is not equal
     * even to itself.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof EpubAnnotation) {
            EpubAnnotation epubAnnotation = (EpubAnnotation)object;
            String key = epubAnnotation.key;
            result = key != null && key.equals(this.key);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, which keeps hashCode consistent with the key-based equals.
        return key == null ? 0 : key.hashCode();
    }

    /**
     * Ascending by createdTime. A null argument returns -1, which places this annotation before
     * it.
     */
    @Override
    public int compareTo(EpubAnnotation epubAnnotation) {
        return epubAnnotation == null ? -1 : Long.compare(this.createdTime, epubAnnotation.createdTime);

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getEpubDbId() {
        return epubDbId;
    }

    public void setEpubDbId(long epubDbId) {
        this.epubDbId = epubDbId;
    }

    public long getItemrefDbId() {
        return itemrefDbId;
    }

    public void setItemrefDbId(long itemrefDbId) {
        this.itemrefDbId = itemrefDbId;
    }

    public EpubCFI getCfi() {
        return cfi;
    }

    /**
     * A null string leaves the current cfi untouched. So does a string that EpubCFI rejects,
     * because the exception is swallowed. Checking getCfi afterwards is the only way to see
     * whether parsing replaced the value.
     */
    public void setCfi(String cfiString) {
        if (cfiString != null) {
            try {
                cfi = new EpubCFI(cfiString);
            } catch (EpubCFI.EpubCFIException e) {
                // ignore
            }
        }
    }

    public void setCfi(EpubCFI cfi) {
        this.cfi = cfi;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Maps stored text back to the enum; null or unknown text becomes HIGHLIGHT.
     */
    public void setType(String type) {
        this.type = Type.getEnum(type);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public enum Type {
        HIGHLIGHT("highlight"),
        UNDERLINE("underline"),
        STRIKE("strike");

        private String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Case-sensitive exact match, so "Underline" or "strike " yields the default HIGHLIGHT.
         */
        public static Type getEnum(String value) {
            if (HIGHLIGHT.getValue().equals(value))
                return HIGHLIGHT;

            if (UNDERLINE.getValue().equals(value))
                return UNDERLINE;

            if (STRIKE.getValue().equals(value))
                return STRIKE;

            return getDefault();
        }

        private static Type getDefault() {
            return HIGHLIGHT;
        }
    }
}
