/*
 * Base node of a tree of form fields, each identified by a numeric index and a dotted title and
 * holding a value, flag bits and separate readOnly and required flags. Subclasses supply only the
 * type name. Parents keep children in insertion order, and searches, flattening and XML export all
 * walk the tree depth first, parent before children. XML export asks the PDF's form service for
 * each leaf's widget annotations, so leaves are serialised from live document data.
 */
package udk.android.reader.pdf.form;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import com.draledex.commonlib.util.AssignChecker;

public abstract class FormField implements Comparable<FormField> {

    /**
     * Bit masks for the flag value, tested as (getFlag() & mask) != 0. isReadOnly and isRequired
     * never consult them; they read their own fields.
     */
    public static final int fieldFlagNoExport = 0x00000004;
    public static final int fieldFlagReadOnly = 0x00000001;
    public static final int fieldFlagRequired = 0x00000002;
    public static final int fieldFlagCombo = 0x00020000;
    public static final int fieldFlagComb = 0x01000000;
    public static final int fieldFlagCommitOnSelChange = 0x04000000;
    public static final int fieldFlagDoNotScroll = 0x00800000;
    public static final int fieldFlagDoNotSpellCheck = 0x00400000;
    public static final int fieldFlagEdit = 0x00040000;
    public static final int fieldFlagFileSelect = 0x00100000;
    public static final int fieldFlagMultiSelect = 0x00200000;
    public static final int fieldFlagMultiline = 0x00001000;
    public static final int fieldFlagNoToggleToOff = 0x00004000;
    public static final int fieldFlagPassword = 0x00002000;
    public static final int fieldFlagPushbutton = 0x00010000;
    public static final int fieldFlagRadio = 0x00008000;
    public static final int fieldFlagRadiosInUnison = 0x02000000;
    public static final int fieldFlagRichText = 0x02000000;
    public static final int fieldFlagSort = 0x00080000;
    /**
     * Child fields in insertion order; never null, since the constructor creates the list.
     */
    private List<FormField> children;
    private String exportValidationRegex;
    private int flag;
    /**
     * Numeric identity used by equals, by findByFieldIndex and by the index element in toXML.
     */
    private int index;
    @Deprecated
    private String legacyDefaultValue; // 하위 호환성을 위해서만 사용됨
    /**
     * Set only through setParent; addChild does not set it, so callers must link parent and child
     * themselves.
     */
    private FormField parent;
    private PDF pdf;
    private boolean readOnly;
    private boolean required;
    private String title;
    private String value;

    public FormField(PDF pdf, int index, String title, int flag, String value) {
        this.pdf = pdf;
        this.index = index;
        this.title = title;
        this.flag = flag;
        this.value = value;

        this.children = new ArrayList<FormField>();
    }

    public void addChild(FormField child) {
        this.children.add(child);
    }

    /**
     * Orders by title in ascending order: negating another.compareTo(this) gives the sign of
     * this.title.compareTo(another.title). Both titles must be non-null.
     */
    public int compareTo(FormField another) {
        return 0 - another.getTitle().compareTo(this.title);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(this.getClass())) {
            return false;
        }
        FormField another = (FormField) o;
        return another.getIndex() == this.index && another.getTitle().equals(this.title);
    }

    /**
     * Removes by equals, so a different instance with the same class, index and title is removed
     * too.
     */
    public void exceptChild(FormField child) {
        this.children.remove(child);
    }

    /**
     * Pre-order search that returns the first node whose index matches, or null if none does.
     */
    public FormField findByFieldIndex(int fieldIndex) {
        if (fieldIndex == this.index) {
            return this;
        }
        FormField field = null;
        for (FormField child : this.children) {
            field = child.findByFieldIndex(fieldIndex);
            if (field != null) {
                break;
            }
        }
        return field;
    }

    /**
     * Pre-order search by full title; the title must not be null because equals is called on it.
     */
    public FormField findByTitle(String title) {
        if (title.equals(this.title)) {
            return this;
        }
        FormField field = null;
        for (FormField child : this.children) {
            field = child.findByTitle(title);
            if (field != null) {
                break;
            }
        }
        return field;
    }

    public List<FormField> getChildren() {
        return this.children;
    }

    public String getExportValidationRegex() {
        return this.exportValidationRegex;
    }

    public int getFlag() {
        return this.flag;
    }

    public int getIndex() {
        return this.index;
    }

    @Deprecated
    public String getLegacyDefaultValue() {
        return this.legacyDefaultValue;
    }

    /**
     * Flattens the subtree in pre-order. With leafOnly, nodes that have children and VirtualField
     * instances are left out, but their descendants are still visited; e.g. a parent A with leaf
     * child B gives [A, B], or [B] with leafOnly.
     */
    public List<FormField> getList(boolean leafOnly) {
        boolean excluded;
        List<FormField> list = new ArrayList<FormField>();
        excluded = leafOnly && (this.hasChildren() || this instanceof VirtualField);

        if (!excluded) {
            list.add(this);
        }

        if (AssignChecker.isAssigned(this.children)) {
            for (FormField child : this.children) {
                list.addAll(child.getList(leafOnly));
            }
        }
        return list;
    }

    public String getNullSafeValue() {
        return this.value == null ? "" : this.value;
    }

    public FormField getParent() {
        return this.parent;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTitleExceptParents() {
        // Keeps the part after the last dot: person.address.city gives city, and a title with no
        // dot is returned whole because lastIndexOf yields -1.
        return this.title.substring(this.title.lastIndexOf('.') + 1);
    }

    public abstract String getTypeName();

    public String getValue() {
        return this.value;
    }

    /**
     * XFDF output uses the raw value without escaping, with null turned into an empty string.
     */
    public String getValueForXFDF() {
        return this.getNullSafeValue();
    }

    /**
     * '&' must be replaced first, or the '&' of the entities added later would be escaped again.
     * "a<b" gives "a&lt;b", and a null value gives "".
     */
    public String getValueForXML() {
        String value = this.getNullSafeValue();
        if (!AssignChecker.isAssigned(value)) {
            return value;
        }
        return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\'", "&apos;").replaceAll("\"", "&quot;");
    }

    public boolean hasChildren() {
        return AssignChecker.isAssigned(this.children);
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setExportValidationRegex(String exportValidationRegex) {
        this.exportValidationRegex = exportValidationRegex;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Deprecated
    public void setLegacyDefaultValue(String legacyDefaultValue) {
        this.legacyDefaultValue = legacyDefaultValue;
    }

    public void setParent(FormField parent) {
        this.parent = parent;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Serialises the subtree as nested elements named after each title's last segment. Parent
     * nodes only wrap their children's XML. Leaves carry the index, the required and readOnly
     * attributes, the full title, the escaped value and one appearence element per widget
     * annotation.
     */
    public String toXML() {
        // 최종 노드에만 정보 출력
        String nodeName = this.getTitleExceptParents().replaceAll("\\[[0-9]+\\]", "");

        StringBuffer result = new StringBuffer();
        result.append("<" + nodeName + ">");
        if (hasChildren()) {
            for (FormField child : this.children) {
                result.append(child.toXML());
            }
        } else {
            result.append("<index>");
            result.append(this.getIndex());
            result.append("</index>");
            result.append("<flags ");
            result.append("required=\"" + (this.required ? "true" : "false") + "\" ");
            result.append("readOnly=\"" + (this.readOnly ? "true" : "false") + "\" ");
            result.append("/>");
            // The title goes into CDATA without escaping, while the value below is entity-escaped.
            result.append("<title><![CDATA[");
            result.append(this.getTitle());
            result.append("]]></title>");
            result.append("<value>");
            if (AssignChecker.isAssigned(this.value)) {
                result.append(this.getValueForXML());
            }
            result.append("</value>");

            // 필드의 모든 위젯 추출
            result.append("<appearences>");
            List<Annotation> annotationList = this.pdf.getFormService().getFieldAnnotations(this);
            if (AssignChecker.isAssigned(annotationList)) {
                for (Annotation annotation : annotationList) {
                    result.append("<appearence ");

                    // Widget bounds are taken at scale 1 and written as left,top,right,bottom next
                    // to the page number.
                    final RectF area = annotation.area(1f);
                    result.append("page=\"" + annotation.getPage() + "\" ");
                    result.append("boundsInPage=\"" +
                            area.left + "," + area.top + "," + area.right + "," + area.bottom + "\" ");

                    result.append("/>");
                }
            }

            result.append("</appearences>");
        }
        result.append("</" + nodeName + ">");
        return result.toString();
    }

}
