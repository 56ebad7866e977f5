/*
 * Holds the data of one EPUB package document: its root attributes, the Metadata, Manifest and
 * Spine sections, optional Bindings, the navigation document, and index, id and page-count fields.
 * Metadata, Manifest, Spine and NavigationDocument are created with the object and never replaced,
 * so readers fill them through their getters, while bindings stays null until setBindings runs.
 * Each spine Itemref points to a Manifest.Item through setItem, and the query methods join the
 * sections: getUniqueIdentifierValue matches the unique-identifier attribute to a dc identifier
 * element, and getCoverHref searches the manifest, landmarks and meta entries in a fixed order.
 * Itemref also derives per-page spread flags from its rendition settings.
 */
package com.mitabex.epub.model;

import android.text.TextUtils;

import com.mitabex.epub.model.attr.Dir;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.PageSpread;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionOrientation;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.NamoUtil;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PackageDocument {

    /**
     * Both ids stay 0 until their setters run; the constructor sets only fullPath.
     */
    private long dbId;
    private long epubDbId;
    private String fullPath;
    private Version version;
    private String uniqueIdentifier;
    private String prefix;
    private String xmlLang;
    /**
     * Starts as LTR; setDir(String) replaces it with whatever Dir.getEnum returns for the text.
     */
    private Dir dir = Dir.LTR;
    private String id;
    private Metadata metadata = new Metadata();
    private Manifest manifest = new Manifest();
    private Spine spine = new Spine();
    private Bindings bindings;
    private NavigationDocument navigationDocument = new NavigationDocument();
    /**
     * Zero until setIndex runs.
     */
    private int index;

    public PackageDocument(String fullPath) {
        this.fullPath = fullPath;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public long getEpubDbId() {
        return epubDbId;
    }

    public void setEpubDbId(long epubDbId) {
        this.epubDbId = epubDbId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * The text is converted with Version.getEnum, and its result is stored as returned, with no
     * check.
     */
    public void setVersion(String version) {
        this.version = Version.getEnum(version);
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    /**
     * The uniqueIdentifier field holds an element id, not the identifier itself; this returns the
     * value of the IDENTIFIER element whose id matches. Example: uniqueIdentifier "bookid" with
     * identifiers {id "isbn", value "X"} and {id "bookid", value "Y"} returns "Y". A null or empty
     * uniqueIdentifier, or no matching id, returns null.
     */
    public String getUniqueIdentifierValue() {
        if (!TextUtils.isEmpty(uniqueIdentifier)) {
            // The id test is case-sensitive, and the first match in list order wins if two
            // elements share an id.
            for (Metadata.DcmesElement dcmesElement : metadata.getDcmesElements().get(Metadata.DcmesElement.Name.IDENTIFIER)) {
                if (uniqueIdentifier.equals(dcmesElement.getId())) {
                    return dcmesElement.getValue();
                }
            }
        }
        return null;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getXmlLang() {
        return xmlLang;
    }

    public void setXmlLang(String xmlLang) {
        this.xmlLang = xmlLang;
    }

    public Dir getDir() {
        return dir;
    }

    public void setDir(Dir dir) {
        this.dir = dir;
    }

    public void setDir(String dir) {
        this.dir = Dir.getEnum(dir);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public Spine getSpine() {
        return spine;
    }

    public Bindings getBindings() {
        return bindings;
    }

    public void setBindings(Bindings bindings) {
        this.bindings = bindings;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public NavigationDocument getNavigationDocument() {
        return navigationDocument;
    }

    /**
     * True once any spine item is reflowable; an empty spine gives false. Together with
     * hasPrePaginated, both can be true for a book that mixes layouts.
     */
    public boolean hasReflowable() {
        for (Spine.Itemref itemref : spine.getItemrefs()) {
            if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
                return true;
            }
        }

        return false;
    }

    public boolean hasPrePaginated() {
        for (Spine.Itemref itemref : spine.getItemrefs()) {
            if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the value of the first element listed under the name, or null when the list is
     * empty.
     */
    public String getDcmesFirstValue(Metadata.DcmesElement.Name name) {
        MultiMap<Metadata.DcmesElement.Name, Metadata.DcmesElement> map = metadata.getDcmesElements();

        List<Metadata.DcmesElement> list = map.get(name);
        if (list.size() > 0) {
            return list.get(0).getValue();
        }

        return null;
    }

    /**
     * Looks for a raster cover image in a fixed order of preference: a manifest item flagged
     * cover-image, then a landmarks entry of type "cover" that points to an image, then a "cover"
     * meta whose value is a manifest id, and last a manifest item whose id contains "cover". SVG
     * never qualifies because isImage rejects it. Returns null when nothing matches.
     */
    public String getCoverHref() {
        Map<String, Manifest.Item> items = manifest.getItems();
        String candidate = null;
        // The item map keeps insertion order, so among several flagged items the first one added
        // wins.
        for (String id : items.keySet()) {
            Manifest.Item item = items.get(id);
            // A flagged image returns at once and ends the whole search, so the later steps run
            // only when no item is flagged.
            if (item.isCoverImage() && isImage(item.getMediaType())) {
                return item.getHref();
            } else if (item.getId().toLowerCase(Locale.ENGLISH).contains("cover") && isImage(item.getMediaType())) {
                candidate = item.getHref();
            }
        }

        // The landmarks nav may be absent, so this step is skipped when it is null.
        NavigationDocument.Nav landmarks = navigationDocument.getLandmarks();
        if (landmarks != null) {
            for (NavigationDocument.Nav.Item item : landmarks.getItems()) {
                if ("cover".equals(item.getEpubType())) {
                    // Landmark entries have no manifest media type, so the type is guessed from
                    // the file extension of the href; an unknown extension gives null and isImage
                    // rejects it.
                    String mediaType = URLConnection.guessContentTypeFromName(item.getHref());
                    if (isImage(mediaType)) {
                        return item.getHref();
                    }
                }
            }
        }

        // The meta value is treated as a manifest item id; an empty value or an id missing from
        // the map is passed over.
        for (Metadata.Meta meta : metadata.getMetas().get("cover")) {
            if (!NamoUtil.isEmpty(meta.getValue())) {
                Manifest.Item item = items.get(meta.getValue());
                if (item != null && isImage(item.getMediaType())) {
                    return item.getHref();
                }
            }
        }

        // Reached only when the three stronger sources found nothing.
        if (!NamoUtil.isEmpty(candidate)) {
            return candidate;
        }

        return null;
    }

    /**
     * True only for non-null types starting with "image/", except "image/svg+xml"; for example
     * "image/png" passes while "text/html" and null fail.
     */
    private boolean isImage(String mediaType) {
        return (mediaType != null && mediaType.startsWith("image/") && !mediaType.equals("image/svg+xml"));
    }

    public static class Metadata {

        /**
         * Dublin Core elements grouped by Name, so all elements of one kind, such as several
         * titles, share a key.
         */
        private MultiMap<DcmesElement.Name, DcmesElement> dcmesElements = new MultiMap<>();
        /**
         * Meta entries grouped under a string key; getCoverHref looks up the key "cover".
         */
        private MultiMap<String, Meta> metas = new MultiMap<>();

        public MultiMap<DcmesElement.Name, DcmesElement> getDcmesElements() {
            return dcmesElements;
        }

        public MultiMap<String, Meta> getMetas() {
            return metas;
        }

        public static class Meta {
            private String property;
            private String refines;
            private String id;
            private String scheme;
            private String value;

            public Meta(String property) {
                this.property = property;
            }

            public String getProperty() {
                return property;
            }

            public String getRefines() {
                return refines;
            }

            public void setRefines(String refines) {
                this.refines = refines;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getScheme() {
                return scheme;
            }

            public void setScheme(String scheme) {
                this.scheme = scheme;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }
        }

        public static class DcmesElement {
            private Name name;
            private Dir dir;
            private String id;
            private String xmlLang;
            private String value;
            /**
             * Zero until setIndex runs.
             */
            private int index;

            public DcmesElement(Name name) {
                this.name = name;
            }

            /**
             * The name string goes through Name.getEnum, so an unrecognised element name leaves
             * name null.
             */
            public DcmesElement(String name) {
                this.name = Name.getEnum(name);
            }

            public Name getName() {
                return name;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getXmlLang() {
                return xmlLang;
            }

            public void setXmlLang(String xmlLang) {
                this.xmlLang = xmlLang;
            }

            public Dir getDir() {
                return dir;
            }

            public void setDir(Dir dir) {
                this.dir = dir;
            }

            public void setDir(String dir) {
                this.dir = Dir.getEnum(dir);
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            /**
             * Each constant keeps the lowercase element name it is matched against.
             */
            public enum Name {
                IDENTIFIER("identifier"),
                TITLE("title"),
                LANGUAGE("language"),
                CONTRIBUTOR("contributor"),
                COVERAGE("coverage"),
                CREATOR("creator"),
                DATE("date"),
                DESCRIPTION("description"),
                FORMAT("format"),
                PUBLISHER("publisher"),
                RELATION("relation"),
                RIGHTS("rights"),
                SOURCE("source"),
                SUBJECT("subject"),
                TYPE("type");

                private String value;

                Name(String value) {
                    this.value = value;
                }

                public String getValue() {
                    return value;
                }

                /**
                 * Exact, case-sensitive comparison: "title" gives TITLE, while "Title", an unknown
                 * name or null gives null. Calling equals on the constant's string keeps a null
                 * argument from throwing.
                 */
                public static Name getEnum(String value) {
                    if (IDENTIFIER.getValue().equals(value)) {
                        return IDENTIFIER;
                    } else if (TITLE.getValue().equals(value)) {
                        return TITLE;
                    } else if (LANGUAGE.getValue().equals(value)) {
                        return LANGUAGE;
                    } else if (CONTRIBUTOR.getValue().equals(value)) {
                        return CONTRIBUTOR;
                    } else if (COVERAGE.getValue().equals(value)) {
                        return COVERAGE;
                    } else if (CREATOR.getValue().equals(value)) {
                        return CREATOR;
                    } else if (DATE.getValue().equals(value)) {
                        return DATE;
                    } else if (DESCRIPTION.getValue().equals(value)) {
                        return DESCRIPTION;
                    } else if (FORMAT.getValue().equals(value)) {
                        return FORMAT;
                    } else if (PUBLISHER.getValue().equals(value)) {
                        return PUBLISHER;
                    } else if (RELATION.getValue().equals(value)) {
                        return RELATION;
                    } else if (RIGHTS.getValue().equals(value)) {
                        return RIGHTS;
                    } else if (SOURCE.getValue().equals(value)) {
                        return SOURCE;
                    } else if (SUBJECT.getValue().equals(value)) {
                        return SUBJECT;
                    } else if (TYPE.getValue().equals(value)) {
                        return TYPE;
                    }

                    return null;
                }
            }
        }

    }

    public static class Manifest {

        private String id;

        /**
         * Keyed by item id; LinkedHashMap keeps insertion order, which getCoverHref relies on for
         * its first-match rule.
         */
        private Map<String, Item> items = new LinkedHashMap<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Map<String, Item> getItems() {
            return items;
        }

        public static class Item {

            /**
             * Each property is its own bit, so several can be combined in one int: cover-image
             * plus nav is 1 | 4 = 5.
             */
            public static final int PROPERTY_COVER_IMAGE = (1 << 0);
            public static final int PROPERTY_MATHML = (1 << 1);
            public static final int PROPERTY_NAV = (1 << 2);
            public static final int PROPERTY_REMOTE_RESOURCES = (1 << 3);
            public static final int PROPERTY_SCRIPTED = (1 << 4);
            public static final int PROPERTY_SVG = (1 << 5);
            public static final int PROPERTY_SWITCH = (1 << 6);

            private String id;
            private String href;
            private String encodedHref;
            private String absoluteUrl;
            private String mediaType;

            private String mediaOverlay;
            private String[] mediaOverlayFragments;

            private String fallback;
            /**
             * Bit set of PROPERTY_ flags; zero means no property, and the is methods below test
             * one bit each.
             */
            private int properties;

            private EpubCFI cfi;

            private int index;


            /**
             * Only id, href and media type are set here; encodedHref, absoluteUrl and the rest
             * stay null or zero until their setters run.
             */
            public Item(String id, String href, String mediaType) {
                this.id = id;
                this.href = href;
                this.mediaType = mediaType;
            }

            public String getId() {
                return id;
            }

            public String getHref() {
                return href;
            }

            public String getMediaType() {
                return mediaType;
            }

            public String getFallback() {
                return fallback;
            }

            public void setFallback(String fallback) {
                this.fallback = fallback;
            }

            public int getProperties() {
                return properties;
            }

            public void setProperties(int properties) {
                this.properties = properties;
            }

            public boolean isCoverImage() {
                // Masks out the one bit, so properties 5 gives true here and true for isNav, but
                // false for isMathml.
                return (properties & PROPERTY_COVER_IMAGE) == PROPERTY_COVER_IMAGE;
            }

            public boolean isMathml() {
                return (properties & PROPERTY_MATHML) == PROPERTY_MATHML;
            }

            public boolean isNav() {
                return (properties & PROPERTY_NAV) == PROPERTY_NAV;
            }

            public boolean isRemoteResources() {
                return (properties & PROPERTY_REMOTE_RESOURCES) == PROPERTY_REMOTE_RESOURCES;
            }

            public boolean isScripted() {
                return (properties & PROPERTY_SCRIPTED) == PROPERTY_SCRIPTED;
            }

            public boolean isSvg() {
                return (properties & PROPERTY_SVG) == PROPERTY_SVG;
            }

            public boolean isSwitch() {
                return (properties & PROPERTY_SWITCH) == PROPERTY_SWITCH;
            }

            public String getMediaOverlay() {
                return mediaOverlay;
            }

            public void setMediaOverlay(String mediaOverlay) {
                this.mediaOverlay = mediaOverlay;
            }

            public EpubCFI getCfi() {
                return cfi;
            }

            /**
             * A null argument, or text EpubCFI refuses with its exception, leaves the earlier cfi
             * unchanged, so getCfi can still return null or an older value.
             */
            public void setCfi(String cfi) {
                if (cfi != null) {
                    try {
                        this.cfi = new EpubCFI(cfi);
                    } catch (EpubCFI.EpubCFIException e) {
                    }
                }
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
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

            public String[] getMediaOverlayFragments() {
                return mediaOverlayFragments;
            }

            /**
             * Splits on commas; String.split drops trailing empty parts, so "a,b," gives
             * ["a","b"]. Null leaves the earlier array unchanged.
             */
            public void setMediaOverlayFragments(String mediaOverlayFragments) {
                if (mediaOverlayFragments != null) {
                    this.mediaOverlayFragments = mediaOverlayFragments.split(",");
                }
            }

            public void setMediaOverlayFragments(String[] mediaOverlayFragments) {
                this.mediaOverlayFragments = mediaOverlayFragments;
            }
        }
    }

    public static class Spine {
        private String id;
        private String toc;
        /**
         * Null until set; setPageProgressionDirection(String) stores whatever
         * PageProgressionDirection.getEnum returns.
         */
        private PageProgressionDirection pageProgressionDirection;
        private List<Itemref> itemrefs = new ArrayList<>();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getToc() {
            return toc;
        }

        public void setToc(String toc) {
            this.toc = toc;
        }

        public PageProgressionDirection getPageProgressionDirection() {
            return pageProgressionDirection;
        }

        public void setPageProgressionDirection(PageProgressionDirection pageProgressionDirection) {
            this.pageProgressionDirection = pageProgressionDirection;
        }

        public void setPageProgressionDirection(String pageProgressionDirection) {
            this.pageProgressionDirection = PageProgressionDirection.getEnum(pageProgressionDirection);
        }

        public List<Itemref> getItemrefs() {
            return itemrefs;
        }


        /**
         * One spine entry, holding its rendition settings and the runtime page and spread state
         * kept for it.
         */
        public static class Itemref {
            private long dbId;
            private long epubDbId;
            private String idref;
            /**
             * False until setLinear runs.
             */
            private boolean linear;
            private String id;
            private EpubCFI cfi;
            /**
             * The manifest item that idref names, null until setItem links it.
             */
            private Manifest.Item item;
            /**
             * Each rendition setting starts at its enum default so an item without overrides still
             * has values; the String setters replace it with whatever getEnum returns.
             */
            private RenditionLayout renditionLayout = RenditionLayout.getDefault();
            private RenditionOrientation renditionOrientation = RenditionOrientation.getDefault();
            private RenditionSpread renditionSpread = RenditionSpread.getDefault();
            private PageSpread pageSpread = PageSpread.getDefault();
            private RenditionFlow renditionFlow = RenditionFlow.getDefault();
            /**
             * This viewport object is owned by the itemref and never replaced; the setters change
             * its width and height in place.
             */
            private RenditionViewport renditionViewport = new RenditionViewport();
            private int index;
            /**
             * These four counters start at -1 until a setter assigns them.
             */
            private int contentIndex = -1;
            private int pageCount = -1;
            private int pageCountSum = -1;
            private int thumbnailFlag = -1;
            /**
             * Both flags are written only by setSyntheticSpreaded; before it runs they are false.
             */
            private boolean syntheticSpreaded;
            private boolean notSpreaded;

            public Itemref(String idref) {
                this.idref = idref;
            }

            public long getDbId() {
                return dbId;
            }

            public void setDbId(long dbId) {
                this.dbId = dbId;
            }

            public long getEpubDbId() {
                return epubDbId;
            }

            public void setEpubDbId(long epubDbId) {
                this.epubDbId = epubDbId;
            }

            public String getIdref() {
                return idref;
            }

            public boolean isLinear() {
                return linear;
            }

            public void setLinear(boolean linear) {
                this.linear = linear;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public EpubCFI getCfi() {
                return cfi;
            }

            /**
             * Same rule as Manifest.Item.setCfi: null or text EpubCFI refuses leaves the old
             * value.
             */
            public void setCfi(String cfi) {
                if (cfi != null) {
                    try {
                        this.cfi = new EpubCFI(cfi);
                    } catch (EpubCFI.EpubCFIException e) {
                    }
                }
            }

            public Manifest.Item getItem() {
                return item;
            }

            public void setItem(Manifest.Item item) {
                this.item = item;
            }

            public RenditionLayout getRenditionLayout() {
                return renditionLayout;
            }

            public void setRenditionLayout(String renditionLayout) {
                this.renditionLayout = RenditionLayout.getEnum(renditionLayout);
            }

            public void setRenditionLayout(RenditionLayout renditionLayout) {
                this.renditionLayout = renditionLayout;
            }

            public boolean isReflowableLayout() {
                return (renditionLayout == RenditionLayout.REFLOWABLE);
            }

            public boolean isPrePaginatedLayout() {
                return (renditionLayout == RenditionLayout.PRE_PAGINATED);
            }

            public RenditionOrientation getRenditionOrientation() {
                return renditionOrientation;
            }

            public void setRenditionOrientation(RenditionOrientation renditionOrientation) {
                this.renditionOrientation = renditionOrientation;
            }

            public void setRenditionOrientation(String renditionOrientation) {
                this.renditionOrientation = RenditionOrientation.getEnum(renditionOrientation);
            }

            public RenditionSpread getRenditionSpread() {
                return renditionSpread;
            }

            public void setRenditionSpread(RenditionSpread renditionSpread) {
                this.renditionSpread = renditionSpread;
            }

            public void setRenditionSpread(String renditionSpread) {
                this.renditionSpread = RenditionSpread.getEnum(renditionSpread);
            }

            public PageSpread getPageSpread() {
                return pageSpread;
            }

            public void setPageSpread(PageSpread pageSpread) {
                this.pageSpread = pageSpread;
            }

            public void setPageSpread(String pageSpread) {
                this.pageSpread = PageSpread.getEnum(pageSpread);
            }

            public RenditionFlow getRenditionFlow() {
                return renditionFlow;
            }

            public void setRenditionFlow(RenditionFlow renditionFlow) {
                this.renditionFlow = renditionFlow;
            }

            public void setRenditionFlow(String renditionFlow) {
                this.renditionFlow = RenditionFlow.getEnum(renditionFlow);
            }

            public int getRenditionViewportWidth() {
                return renditionViewport.width;
            }

            public int getRenditionViewportHeight() {
                return renditionViewport.height;
            }

            public void setRenditionViewport(int width, int height) {
                this.renditionViewport.width = width;
                this.renditionViewport.height = height;
            }

            /**
             * The given viewport is passed to set on the owned instance instead of being stored,
             * so the field keeps referring to the same object.
             */
            public void setRenditionViewport(RenditionViewport viewport) {
                this.renditionViewport.set(viewport);
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public int getContentIndex() {
                return contentIndex;
            }

            public void setContentIndex(int contentIndex) {
                this.contentIndex = contentIndex;
            }

            public boolean isSyntheticSpreaded() {
                return syntheticSpreaded;
            }

            /**
             * Computes both spread flags from the page spread, this item's own rendition spread
             * and the given content index. A CENTER page or an item spread of NONE always gives
             * syntheticSpreaded false and notSpreaded true. LANDSCAPE is true only for
             * contentIndex 2, PORTRAIT only for 1, BOTH always. Example: item spread LANDSCAPE
             * with contentIndex 1 gives syntheticSpreaded false and notSpreaded false.
             */
            public void setSyntheticSpreaded(int contentIndex, RenditionSpread renditionSpread) {
                // Cleared first because only the CENTER, NONE and default branches set it again.
                notSpreaded = false;
                if (pageSpread.equals(PageSpread.CENTER)) {
                    syntheticSpreaded = false;
                    notSpreaded = true;
                } else {
                    // The switch tests this item's own spread, not the parameter; the parameter is
                    // used only in the default branch.
                    switch (this.renditionSpread) {
                        case NONE:
                            syntheticSpreaded = false;
                            notSpreaded = true;
                            break;
                        case LANDSCAPE:
                            syntheticSpreaded = (contentIndex == 2);
                            break;
                        case PORTRAIT:
                            syntheticSpreaded = (contentIndex == 1);
                            break;
                        case BOTH:
                            syntheticSpreaded = true;
                            break;
                        // Any other item spread value falls back to the parameter: its needSpread
                        // decides, and a parameter of NONE also marks the page as not spread.
                        default:
                            syntheticSpreaded = renditionSpread.needSpread(contentIndex);
                            if (renditionSpread == RenditionSpread.NONE) {
                                notSpreaded = true;
                            }
                            break;
                    }
                }
            }

            /**
             * 현재 스프레드된 페이지가 2 page 모드인지 알아냄. 1 page 모드는 해당 안됨 !!!
             */
            public boolean isTwoPageMode(PageProgressionDirection pageProgressionDirection) {
                // The direction is passed in rather than read from the spine, so an RTL or null
                // argument always gives false, even for a reflowable item that is spread.
                return (pageProgressionDirection == PageProgressionDirection.LTR && renditionLayout == RenditionLayout.REFLOWABLE && syntheticSpreaded);
            }

            public boolean isNotSpreaded() {
                return notSpreaded;
            }

            public int getPageCount() {
                return pageCount;
            }

            public void setPageCount(int pageCount) {
                this.pageCount = pageCount;
            }

            public int getPageCountSum() {
                return pageCountSum;
            }

            public void setPageCountSum(int pageCountSum) {
                this.pageCountSum = pageCountSum;
            }

            public int getThumbnailFlag() {
                return thumbnailFlag;
            }

            public void setThumbnailFlag(int thumbnailFlag) {
                this.thumbnailFlag = thumbnailFlag;
            }
        }
    }


    /**
     * Maps a media type string to its MediaType entry; HashMap keeps no order, and a second put
     * for the same type replaces the first.
     */
    public static class Bindings {
        private Map<String, MediaType> mediaTypes = new HashMap<>();

        public Map<String, MediaType> getMediaTypes() {
            return mediaTypes;
        }

        public static class MediaType {
            private String mediaType;
            private String handler;

            public MediaType(String mediaType, String handler) {
                this.mediaType = mediaType;
                this.handler = handler;
            }

            public String getMediaType() {
                return mediaType;
            }

            public String getHandler() {
                return handler;
            }
        }
    }
}
