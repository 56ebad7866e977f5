/*
 * Aggregates one EPUB's database identity, a fixed key, its OCF container, its package documents
 * and several filesystem paths. Each metadata getter, such as getTitle or getCreator, goes through
 * getDcmesFirstValue. That helper reads only the first package document and asks it for one DCMES
 * element. Callers fill the package list through the live list that getPackageDocuments returns.
 * Until at least one document is added, every metadata getter and getCoverHref return null.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.PackageDocument.Metadata.DcmesElement;

import java.util.ArrayList;
import java.util.List;

public class Epub {

    private long dbId;
    private int dbVersion;
    private String key;
    /**
     * Created eagerly, so getOcfAbstractContainer never returns null. There is no setter, so
     * callers fill this instance in place.
     */
    private OcfAbstractContainer ocfAbstractContainer = new OcfAbstractContainer();
    /**
     * Only index 0 is read by this class. Any further package documents are kept, but the metadata
     * getters and getCoverHref ignore them.
     */
    private List<PackageDocument> packageDocuments = new ArrayList<>();
    private String encodedFilePath;
    private String unzipPath;
    private String filePath;

    /**
     * The key is fixed at construction and has no setter, unlike the database id, version and
     * paths.
     */
    public Epub(String key) {
        this.key = key;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getKey() {
        return key;
    }

    public void setEncodedFilePath(String encodedFilePath) {
        this.encodedFilePath = encodedFilePath;
    }

    public OcfAbstractContainer getOcfAbstractContainer() {
        return ocfAbstractContainer;
    }

    public List<PackageDocument> getPackageDocuments() {
        return packageDocuments;
    }

    /**
     * Returns null for an empty list. That is what lets getCoverHref and getDcmesFirstValue answer
     * null instead of throwing IndexOutOfBoundsException.
     */
    public PackageDocument getFirstPackageDocument() {
        if (packageDocuments != null && packageDocuments.size() > 0) {
            return packageDocuments.get(0);
        }

        return null;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUnzipPath(String unzipPath) {
        this.unzipPath = unzipPath;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public String getEncodedFilePath() {
        return encodedFilePath;
    }

    /**
     * Every getter from here through getType differs only in the element name passed to the shared
     * helper.
     */
    public String getIdentifier() {
        return getDcmesFirstValue(DcmesElement.Name.IDENTIFIER);
    }

    public String getTitle() {
        return getDcmesFirstValue(DcmesElement.Name.TITLE);
    }

    public String getLangauge() {
        return getDcmesFirstValue(DcmesElement.Name.LANGUAGE);
    }

    public String getContributor() {
        return getDcmesFirstValue(DcmesElement.Name.CONTRIBUTOR);
    }

    public String getCreator() {
        return getDcmesFirstValue(DcmesElement.Name.CREATOR);
    }

    public String getDate() {
        return getDcmesFirstValue(DcmesElement.Name.DATE);
    }

    public String getDescription() {
        return getDcmesFirstValue(DcmesElement.Name.DESCRIPTION);
    }

    public String getFormat() {
        return getDcmesFirstValue(DcmesElement.Name.FORMAT);
    }
    public String getPublisher() {
        return getDcmesFirstValue(DcmesElement.Name.PUBLISHER);
    }

    public String getRelation() {
        return getDcmesFirstValue(DcmesElement.Name.RELATION);
    }

    public String getRights() {
        return getDcmesFirstValue(DcmesElement.Name.RIGHTS);
    }

    public String getSource() {
        return getDcmesFirstValue(DcmesElement.Name.SOURCE);
    }

    public String getSubject() {
        return getDcmesFirstValue(DcmesElement.Name.SUBJECT);
    }

    public String getType() {
        return getDcmesFirstValue(DcmesElement.Name.TYPE);
    }

    /**
     * With no package document this is null; otherwise the first package document decides the
     * cover href.
     */
    public String getCoverHref() {
        PackageDocument packageDocument = getFirstPackageDocument();
        if (packageDocument == null) {
            return null;
        }

        return packageDocument.getCoverHref();
    }

    /**
     * Shared by all the DCMES getters. With no package document the result is null; otherwise the
     * lookup is delegated to the first package document for the requested element.
     */
    private String getDcmesFirstValue(DcmesElement.Name dcmesName) {
        PackageDocument packageDocument = getFirstPackageDocument();

        return packageDocument == null ? null : packageDocument.getDcmesFirstValue(dcmesName);
    }
}
