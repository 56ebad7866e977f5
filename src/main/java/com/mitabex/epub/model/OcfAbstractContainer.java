/*
 * Holds what is read from the fixed files of an EPUB container's META-INF folder, with one nested
 * type for each file and a static PATH naming it inside the archive. Only Container and Encryption
 * keep a list of entries, and only IbooksDisplayOptions keeps layout settings; the other nested
 * types carry nothing but their path. The outer class creates the Container object itself and
 * holds the other parts in fields that stay null until a setter stores one.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;

import java.util.ArrayList;
import java.util.List;

public class OcfAbstractContainer {

    /**
     * Created along with the object and never replaced, so callers fill the list from
     * getContainer().getRootfiles() instead of setting a new Container.
     */
    private Container container = new Container();
    /**
     * These parts stay null until their setters run, so readers must check for null when the file
     * was not present.
     */
    private Encryption encryption;
    private Manifest manifest;
    private Metadata metadata;
    private Rights rights;
    private Signatures signatures;
    private IbooksDisplayOptions ibooksDisplayOptions;

    public Container getContainer() {
        return container;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }

    public Manifest getManifest() {
        return manifest;
    }

    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Rights getRights() {
        return rights;
    }

    public void setRights(Rights rights) {
        this.rights = rights;
    }

    public Signatures getSignatures() {
        return signatures;
    }

    public void setSignatures(Signatures signatures) {
        this.signatures = signatures;
    }

    public IbooksDisplayOptions getIbooksDisplayOptions() {
        return ibooksDisplayOptions;
    }

    public void setIbooksDisplayOptions(IbooksDisplayOptions ibooksDisplayOptions) {
        this.ibooksDisplayOptions = ibooksDisplayOptions;
    }

    public static class Container {
        /**
         * Archive-relative location of the container file, in the same form as the other PATH
         * constants.
         */
        public static String PATH = "META-INF/container.xml";
        private List<Rootfile> rootfiles = new ArrayList<>();

        public List<Rootfile> getRootfiles() {
            return rootfiles;
        }

        /**
         * One rootfile entry, keeping the full path of a package document; MEDIA_TYPE is the media
         * type string for such an entry.
         */
        public static class Rootfile {
            public static String MEDIA_TYPE = "application/oebps-package+xml";
            private String fullPath;
            /**
             * Zero until setIndex runs; the constructor takes only the path.
             */
            private int index;

            public Rootfile(String fullPath) {
                this.fullPath = fullPath;
            }

            public String getFullPath() {
                return fullPath;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }
        }
    }


    /**
     * The returned list is the live field, so entries are added to it directly.
     */
    public static class Encryption {
        public static String PATH = "META-INF/encryption.xml";
        private List<FontObfuscation> fontObfuscations = new ArrayList<>();

        public List<FontObfuscation> getFontObfuscations() {
            return fontObfuscations;
        }


        /**
         * Keeps only the cipher reference string of one encryption entry, passed in at
         * construction and never changed.
         */
        public static class FontObfuscation {
            private String cipherReference;

            public FontObfuscation(String cipherReference) {
                this.cipherReference = cipherReference;
            }

            public String getCipherReference() {
                return cipherReference;
            }
        }
    }

    /**
     * Manifest, Metadata, Rights and Signatures keep no parsed content, only the location of their
     * file.
     */
    public static class Manifest {
        public static String PATH = "META-INF/manifest.xml";

    }

    public static class Metadata {
        public static String PATH = "META-INF/metadata.xml";

    }

    public static class Rights {
        public static String PATH = "META-INF/rights.xml";

    }

    public static class Signatures {
        public static String PATH = "META-INF/signatures.xml";

    }

    public static class IbooksDisplayOptions {
        public static String PATH = "META-INF/com.apple.ibooks.display-options.xml";
        /**
         * Layout and spread start at the enum defaults, so a file that sets neither still yields
         * usable values.
         */
        private RenditionLayout renditionLayout = RenditionLayout.getDefault();
        private RenditionSpread renditionSpread = RenditionSpread.getDefault();

        public RenditionLayout getRenditionLayout() {
            return renditionLayout;
        }

        public void setRenditionLayout(RenditionLayout renditionLayout) {
            this.renditionLayout = renditionLayout;
        }

        public RenditionSpread getRenditionSpread() {
            return renditionSpread;
        }

        public void setRenditionSpread(RenditionSpread renditionSpread) {
            this.renditionSpread = renditionSpread;
        }
    }
}
