/*
 * Acts as the form layer over one open PDF: it keeps the field tree read from the document, finds
 * fields by title, writes values and flags through the PDF object, and converts field data to and
 * from XFDF and a plain XML layout. Each write goes to a PDF method that returns the widget
 * annotations it changed. Those lists are gathered and handed to the annotation service so only
 * the affected widgets are redrawn. Field changes are reported to registered FormListener objects
 * and may start calculation scripts and a background save, depending on LibConfiguration flags.
 * The tree is filled by lookupAcroForm and dropped on close, and many lookups return null or do
 * nothing while it is absent.
 */
package udk.android.reader.pdf.form;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import udk.android.reader.JavaScriptService;
import udk.android.reader.ReaderAppContext;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibLog;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFError;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.ButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.CheckWidgetAnnotation;
import udk.android.reader.pdf.annotation.ComboWidgetAnnotation;
import udk.android.reader.pdf.annotation.PushButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.RadioWidgetAnnotation;
import udk.android.reader.pdf.annotation.TextWidgetAnnotation;
import udk.android.reader.pdf.selection.RectangleSelection;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.BitmapUtil;
import udk.android.util.DrawUtil;
import udk.android.util.KeyValuePair;
import udk.android.util.LogUtil;
import com.draledex.commonlib.util.RegexUtil;
import udk.android.util.xml.XMLManager;

public class FormService implements PDFListener
{
    /**
     * Optional filter applied to the raw tree in lookupAcroForm. When it is null, the tree from
     * the PDF is used as it is.
     */
    private FormLookupFilter formLookupFilter;

    private PDF pdf;
    /**
     * Root of the field tree. It is null before the first lookup and after onClose. Child titles
     * are built from the parent title, a dot and the local name, as the import methods do when
     * they search with findByTitle.
     */
    private AcroForm acroForm;

    /**
     * Fetched lazily from the PDF and kept until close. Each pair's key and value are passed to
     * the script service's calculate dispatch in list order.
     */
    private List<KeyValuePair<String, String>> calcurationOrder;

    /**
     * Push-button widget waiting for an image, stored as page number and reference number joined
     * by '#'. It is cleared when a document opens and whenever getClearNowWorkingImageField reads
     * it.
     */
    private String nowWorkingImageFieldTag;

    /**
     * Created on the first addListener. Null means no listener was ever added, and every fire
     * method and value-change check tests for that before building an event.
     */
    private List<FormListener> listeners;

    /**
     * Parsed XML kept between calls. It holds either the last imported document or the one built
     * by the first plain XML export. Later exports of that kind write into it instead of starting
     * from an empty document, and onClose drops it.
     */
    private XMLManager xmlData;

    /**
     * Registering as a PDF listener here is what lets onOpen and onClose reset the cached state
     * for each document.
     */
    public FormService(PDF pdf)
    {
        this.pdf = pdf;
        this.pdf.addListener(this);
    }

    @Override
    public void onMemoryLack(PDFEvent e)
    {
    }

    @Override
    public void onOpen(PDFEvent e)
    {
        // A pending image-button record from an earlier document would name a page and reference
        // that no longer apply, so it is cleared on open.
        this.nowWorkingImageFieldTag = null;
    }

    @Override
    public void onPDFReady(PDFEvent e)
    {
    }

    @Override
    public void onStatusChanging(PDFEvent e)
    {
    }

    @Override
    public void onStatusChanged(PDFEvent e)
    {
    }

    @Override
    public void onClose(PDFEvent e)
    {
        // Dropping the tree makes the null checks in most methods return early until
        // lookupAcroForm runs again. The calculation order and XML data belong to one document, so
        // they are cleared with it.
        this.acroForm = null;
        this.calcurationOrder = null;
        this.xmlData = null;
    }

    public void addListener(FormListener listener)
    {
        // The list is created on demand. A listener already present is not added twice, so each
        // listener receives any one fire call once.
        if (this.listeners == null)
        {
            this.listeners = new ArrayList<FormListener>();
        }

        if (!this.listeners.contains(listener))
        {
            this.listeners.add(listener);
        }
    }

    public void removeListener(FormListener listener)
    {
        if (this.listeners == null)
        {
            return;
        }

        this.listeners.remove(listener);
    }

    public void fireActionFormSubmit(FormEvent event)
    {
        if (this.listeners == null)
        {
            return;
        }

        // Listeners are called in registration order on the calling thread. The list must not be
        // changed from inside a callback while it is being iterated.
        for (FormListener listener : this.listeners)
        {
            listener.onActionFormSubmit(event);
        }
    }

    public void fireActionFormReset(FormEvent event)
    {
        if (this.listeners == null)
        {
            return;
        }

        for (FormListener listener : this.listeners)
        {
            listener.onActionFormReset(event);
        }
    }

    public void fireFieldValueUpdated(FormEvent event)
    {
        if (this.listeners == null)
        {
            return;
        }

        for (FormListener listener : this.listeners)
        {
            listener.onFieldValueUpdated(event);
        }
    }

    public FormField findFieldByFieldIndex(int cPOField)
    {
        // Goes straight to the tree without a null check, so lookupAcroForm must have run first.
        return acroForm.findByFieldIndex(cPOField);
    }

    /**
     *  important api : lookup whole form from document.
     */
    public void lookupAcroForm()
    {
        // The result, filtered or not, replaces the current tree entirely. A filter may return a
        // tree that differs from the source.
        AcroForm source = this.pdf.getAcroFormTree();
        this.acroForm = this.formLookupFilter != null ? this.formLookupFilter.filter(source) : source;
        LogUtil.d("## FORM SERVICE - AcroForm LOOKUPED");
    }

    public void reloadAcroForm(boolean forceReload)
    {
        this.lookupAcroForm();
        // Cached annotations are cleared after the new lookup so they are rebuilt against the new
        // tree. forceReload is passed to the service unchanged.
        this.pdf.getAnnotationService().clearCachedAnnotations(forceReload);
    }

    public FormLookupFilter getFormLookupFilter()
    {
        return this.formLookupFilter;
    }

    public void setFormLookupFilter(FormLookupFilter formLookupFilter)
    {
        this.formLookupFilter = formLookupFilter;
    }

    public FormField getField(String fieldTitle)
    {
        // This is the common lookup behind the attribute and value getters. It returns null both
        // when no tree is loaded and when no field has the title.
        if (this.acroForm == null) return null;

        return this.acroForm.findByTitle(fieldTitle);
    }

    public String getFieldTitle(int index)
    {
        // Reads from the document by index, so the result does not depend on the loaded tree or on
        // the lookup filter. getNumFields works the same way.
        return this.pdf.fieldGetTitle(index);
    }

    public int getNumFields()
    {
        return this.pdf.fieldGetNumFields();
    }

    public String getFieldTypeName(String fieldName)
    {
        // Unlike getField, this reads acroForm directly, so a tree must already be loaded.
        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return null;

        return field.getTypeName();
    }

    public List<Annotation> getFieldAnnotationsInPage(FormField field, int page)
    {
        return this.pdf.getFieldAnnotations(field, page);
    }

    public List<Annotation> getFieldAnnotations(FormField field)
    {
        return this.pdf.getFieldAnnotations(field);
    }

    public int getFieldAnnotationCount(String fname)
    {
        FormField field = this.getField(fname);

        if (field == null) return 0;

        // An unknown title gives 0, the same result as a field that has no widgets.
        return this.getFieldAnnotationCount(field);
    }

    public int getFieldAnnotationCount(FormField field)
    {
        return this.pdf.getFieldAnnotationCount(field);
    }

    public Annotation getFieldAnnotation(FormField field, int index)
    {
        return this.pdf.getFieldAnnotation(field, index);
    }

    public Annotation getFieldFirstAnnotation(FormField field)
    {
        List<Annotation> listTmp = this.getFieldAnnotations(field);

        // Only the first widget in the order the PDF returns is used. Null is returned when the
        // list is empty or missing.
        if (AssignChecker.isAssigned(listTmp))
        {
            return listTmp.get(0);
        }

        return null;
    }

    public String getFieldTip(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return null;

        Annotation annot = this.getFieldAnnotation(field, index);
        // Only form widgets carry a tip, so a missing annotation or any other kind gives null.
        if (annot instanceof FormFieldWidget)
        {
            return this.pdf.getFieldTip((FormFieldWidget)annot);
        }

        return null;
    }

    public void setFocus(String fieldname)
    {
        PDF.Viewer viewer = this.pdf.getViewer();
        if (viewer == null) return;

        FormField field = this.getField(fieldname);
        if (field == null) return;

        Annotation annot = this.getFieldFirstAnnotation(field);
        // Focus moves only when the field's first widget is on the page now shown. A field on
        // another page is left alone, and the page does not change.
        if (annot == null || annot.getPage() != this.pdf.getPage()) return;

        // The widget is selected before the viewer moves. Its area is computed at the current zoom
        // so the focus rectangle matches the page as displayed.
        this.pdf.getAnnotationService().select(annot);
        viewer.directFocusRectInPage(annot.area(this.pdf.getZoom()));
    }

    public List<RectangleSelection> getFieldBounds(String fieldName)
    {
        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return null;

        List<Annotation> listAnnotations = this.getFieldAnnotations(field);

        if (AssignChecker.isEmpty(listAnnotations)) return null;

        List<RectangleSelection> listSels = new ArrayList<RectangleSelection>();
        for (Annotation annot : listAnnotations)
        {
            // One selection is made per widget, each on its own page, so a field with widgets on
            // pages 2 and 5 yields two rectangles.
            RectangleSelection sel = new RectangleSelection(this.pdf, annot.getPage(), annot.getPgPts());
            listSels.add(sel);
        }

        return listSels;
    }

    /**
     * Writes one field subtree into the given XFDF document. If a tree is loaded, the fields
     * element is emptied before the title is looked up, so an unknown title still leaves it empty.
     */
    public void getFormFieldDataToXfdf(XMLManager xfdfData, String name)
    {
        if (!this.hasFormFields()) return;

        // 1) check xfdf tagname for format(keyname)
        Element rescue = xfdfData.getFirstElementByTagNameFromRootElement("fields");

        // 2) make new tag node
        Node parent = rescue.getParentNode();
        // The old fields element is removed and a fresh empty one is inserted at the same
        // position. This discards earlier field data but keeps the order of its siblings.
        Node next = rescue.getNextSibling();

        parent.removeChild(rescue);
        rescue = xfdfData.getDocument().createElement("fields");
        if (next != null)
        {
            parent.insertBefore(rescue, next);
        }
        else
        {
            parent.appendChild(rescue);
        }

        // 3) fill data
        FormField parentField = this.acroForm.findByTitle(name);
        if (!AssignChecker.isAssigned(parentField))
        {
            return;
        }

        // The dotted title supplies the ancestors. For "a.b.c" the loop nests field elements named
        // a and b, and exportToXFDF then adds the field's own entry under b. Null application and
        // pages mean no type or page filtering.
        String[] targetFName = name.split("\\.");

        // 3-2) create parent xml node
        for (int i=0, len=targetFName.length - 1; i<len; i++)
        {
            Element childParent = xfdfData.getDocument().createElement("field");
            childParent.setAttribute("name", targetFName[i]);
            rescue.appendChild(childParent);
            rescue = childParent;
        }

        // 3-3) export field data
        this.exportToXFDF(xfdfData, parentField, rescue, null, null, false);
    }

    public boolean hasFormFields()
    {
        // A tree without children counts as having no fields, so an empty form skips every export
        // and import.
        return acroForm != null && acroForm.hasChildren();
    }

    public void exportToXFDF(XMLManager xfdfData, Class<?>[] application)
    {
        // A null page list exports fields on every page.
        exportToXFDF(xfdfData, application, null);
    }

    /**
     * When application is assigned, leaves are limited to fields whose runtime class is in that
     * array. pages limits fields by the page of their first widget and must be sorted in ascending
     * order, because it is searched with binary search.
     */
    public void exportToXFDF(XMLManager xfdfData, Class<?>[] application, int[] pages)
    {
        if (!this.hasFormFields()) return;

        // 1) check xfdf tagname for format(keyname)
        Element rescue = xfdfData.getFirstElementByTagNameFromRootElement("fields");

        // 2) make new tag node for rescue
        Node parent = rescue.getParentNode();
        Node next = rescue.getNextSibling();

        parent.removeChild(rescue);
        rescue = xfdfData.getDocument().createElement("fields");
        if (next != null)
        {
            parent.insertBefore(rescue, next);
        }
        else
        {
            parent.appendChild(rescue);
        }

        // 3) fill data
        List<FormField> fieldsTmp = this.acroForm.getChildren();
        // Each top-level field is exported recursively under the fresh fields element.
        for (FormField field : fieldsTmp)
        {
            exportToXFDF(xfdfData, field, rescue, application, pages, false);
        }
    }

    /**
     * Finds an existing field element whose name attribute equals the field's
     * title-except-parents, or appends one. A group already written by an earlier call therefore
     * receives more children instead of a duplicate. If several elements match, the last one is
     * used.
     */
    private void exportToXFDF(XMLManager xfdfData, FormField parent, Element parentNode, Class<?>[] application, int[] pages, boolean removeEmpty)
    {
        // A field whose first widget is outside the requested pages is skipped together with its
        // whole subtree.
        if (!checkPageAccepts(parent, pages)) return;

        String entryName = parent.getTitleExceptParents();

        Element targetNode = null;
        Element[] childElements = XMLManager.getChildElements(parentNode);
        if (AssignChecker.isAssigned(childElements))
        {
            for (Element element : childElements)
            {
                if (!element.getTagName().equals("field")) continue;

                if (element.getAttribute("name").equals(entryName))
                {
                    targetNode = element;
                }
            }
        }

        if (targetNode == null)
        {
            targetNode = xfdfData.getDocument().createElement("field");
            targetNode.setAttribute("name", entryName);
            parentNode.appendChild(targetNode);
        }

        // Groups recurse first. Under page filtering, a group left with no child elements is
        // removed, so a page range that holds none of its fields leaves no empty group behind.
        if (parent.hasChildren())
        {
            for (FormField field : parent.getChildren())
            {
                exportToXFDF(xfdfData, field, targetNode, application, pages, removeEmpty);
            }

            if (pages != null && pages.length > 0)
            {
                childElements = XMLManager.getChildElements(targetNode);
                if (AssignChecker.isEmpty(childElements))
                {
                    parentNode.removeChild(targetNode);
                }
            }
        }
        else
        {
            // VirtualField nodes are never written as leaves. With a type filter, any class not
            // listed is rejected as well.
            boolean reject = parent instanceof VirtualField;

            if (AssignChecker.isAssigned(application))
            {
                boolean accept = AssignChecker.in(parent.getClass(), application);
                if (!accept)
                {
                    reject = true;
                }
            }

            // The field element just added or reused is removed, along with any ancestors that
            // become empty, up to the fields element.
            if (reject)
            {
                exportRollbackFromXFDF(targetNode);
                return;
            }

            // Each accepted leaf gets a value element, even when its text is empty.
            Element domTmp = xfdfData.getDocument().createElement("value");
            String value = parent.getValueForXFDF();
            domTmp.setTextContent(value);
            targetNode.appendChild(domTmp);
        }
    }

    /**
     * Walks upward from the given element. Each element with no child elements is removed, and the
     * walk stops at the first non-empty element, at the fields element, or where no parent element
     * exists. For fields/a/b with b empty, b is removed, then a as well if b was its only child.
     */
    private void exportRollbackFromXFDF(Element parent)
    {
        while (true)
        {
            Element parentNode = XMLManager.getParentElement(parent);
            if (parentNode == null) return;

            if (parent.getTagName().equals("fields")) return;

            if (XMLManager.getChildElements(parent).length > 0)
            {
                return;
            }

            parentNode.removeChild(parent);
            parent = parentNode;
        }
    }

    /**
     * A field passes when there is no page list, when it is a VirtualField, when its index is
     * negative, or when the PDF reports no widget pages for it. Otherwise only the first reported
     * page is tested: pages {1,3} accept a field starting on page 3 and reject one starting on
     * page 2.
     */
    private boolean checkPageAccepts(FormField field, int[] pages)
    {
        if (!AssignChecker.isAssigned(pages)) return true;
        if (field instanceof VirtualField) return true;
        if (field.getIndex() < 0) return true;

        List<Integer> listTmp = this.pdf.getFieldAnnotationPages(field);
        if (!AssignChecker.isAssigned(listTmp)) return true;

        // binarySearch needs the array sorted in ascending order. With an unsorted array a page
        // that is present can be missed.
        return Arrays.binarySearch(pages, listTmp.get(0)) >= 0;
    }

    /**
     * Applies each child of the first fields element to the tree. Cached annotations are cleared
     * if at least one child was visited, whether or not any of them matched a field.
     */
    public void importFromXFDF(XMLManager xfdfData)
    {
        if (!this.hasFormFields()) return;

        boolean done = false;

        Element targetNode = xfdfData.getFirstElementByTagNameFromRootElement("fields");
        if (targetNode != null)
        {
            Element[] childElements = XMLManager.getChildElements(targetNode);
            if (AssignChecker.isAssigned(childElements))
            {
                for (Element element : childElements)
                {
                    this.importFromXFDF(element, this.acroForm);
                    done = true;
                }
            }
        }

        if (done)
        {
            this.pdf.getAnnotationService().clearCachedAnnotations(true);
        }
    }

    private void importFromXFDF(Element node, FormField parent)
    {
        // Children of the root are looked up by bare name, and deeper ones by the parent's full
        // title plus a dot. XFDF nesting a/b therefore maps to the field titled "a.b".
        String name = parent == this.acroForm ? "" : parent.getTitle() +".";
        name += node.getAttribute("name");
        FormField def = parent.findByTitle(name);
        if (def == null) return;

        // An element with nested field elements is treated as a group, and any value element on it
        // is ignored.
        Element[] childFields = XMLManager.getChildElementsByTagName(node, "field");
        if (AssignChecker.isAssigned(childFields))
        {
            for (Element nodeTmp : childFields)
            {
                this.importFromXFDF(nodeTmp, def);
            }

            return;
        }

        // A plain value element is preferred. The rich text variant is read only when there is no
        // plain one.
        Element valueNode = XMLManager.getFirstChildElementByTagName(node, "value");
        if (valueNode == null)
        {
            valueNode = XMLManager.getFirstChildElementByTagName(node, "value-richtext");
        }

        // Empty text becomes "" so the field is cleared rather than left as it was.
        String value = XMLManager.getTextValue(valueNode);
        if (AssignChecker.isEmpty(value))
        {
            value = "";
        }

        // The tree node is updated first. For real fields, setValue then writes the document
        // without firing field events. VirtualField nodes exist only in the tree.
        def.setValue(value);

        if (!(def instanceof VirtualField))
        {
            setValue(def, value, false);
        }
    }

    public FormField getAcroForm()
    {
        return acroForm;
    }

    public String[] getFieldTitles()
    {
        // Collects the full title of every field in acroForm.getList(true). Returns null when
        // there is no tree or the list is empty.
        if (this.acroForm == null) return null;

        List<String> listTmp = new ArrayList<String>();

        List<FormField> listAllField = this.acroForm.getList(true);
        for (FormField field : listAllField)
        {
            listTmp.add(field.getTitle());
        }

        if (AssignChecker.isAssigned(listTmp))
        {
            return listTmp.toArray(new String[0]);
        }

        return null;
    }

    public String[] getSignedFieldTitles()
    {
        if (this.acroForm == null) return null;

        List<String> listTmp = new ArrayList<String>();
        List<FormField> listAllField = this.acroForm.getList(true);

        // 사인 필드만 필터링
        for (FormField field : listAllField)
        {
            // Only signature fields that the PDF reports as signed are listed.
            if (!(field instanceof SignField)) continue;

            if (this.pdf.isSigned((SignField)field))
            {
                listTmp.add(field.getTitle());
            }
        }

        if (AssignChecker.isAssigned(listTmp))
        {
            return listTmp.toArray(new String[0]);
        }

        return null;
    }

    public PDFSignData getSignedFieldData(String fieldName)
    {
        if (this.acroForm == null) return null;
        FormField field = this.acroForm.findByTitle(fieldName);
        // Returns null for an unknown title or a field that is not a signature field. Data
        // obtained here is handed back to the PDF through releaseSignData.
        if (field == null || !(field instanceof SignField)) return null;

        PDFSignData sign = this.pdf.getSignData((SignField)field);
        return sign;
    }

    public void releaseSignData(PDFSignData signData)
    {
        this.pdf.releaseSignData(signData);
    }

    public boolean isSignedSignField(String fieldName)
    {
        if (this.acroForm == null) return false;

        FormField field = this.acroForm.findByTitle(fieldName);
        return field != null && field instanceof SignField && this.pdf.isSigned((SignField)field);
    }

    public boolean isUnsignedSignField(String fieldName)
    {
        if (this.acroForm == null) return false;

        // The lookup result may be null, and the overload treats null as not an unsigned signature
        // field.
        return this.isUnsignedSignField(this.acroForm.findByTitle(fieldName));
    }

    public boolean isUnsignedSignField(FormField field)
    {
        return field != null && field instanceof SignField && !this.pdf.isSigned((SignField)field);
    }

    public String getStringAttribute(String fieldName, String attributeName)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return null;

        // attributeName is passed unchanged to the PDF accessor, which addresses the field by its
        // index.
        return getFieldStringValue(field, attributeName);
    }

    public void setStringAttribute(String fieldName, String attributeName, String value)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return;

        setFieldStringValue(field, attributeName, value);
    }

    public boolean getBooleanAttribute(String fieldName, String attributeName, boolean def)
    {
        FormField field = this.getField(fieldName);
        // def is returned for an unknown title and is also passed to the PDF call as its fallback.
        if (field == null) return def;

        return getFieldBooleanValue(field, attributeName, def);
    }

    public void setBooleanAttribute(String fieldName, String attributeName, boolean value)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return;

        setFieldBooleanValue(field, attributeName, value);
    }

    public boolean getFieldBooleanValue(FormField field, String attributeName, boolean def)
    {
        return this.pdf.fieldGetBooleanValue(field.getIndex(), attributeName, def);
    }

    public void setFieldBooleanValue(FormField field, String attributeName, boolean value)
    {
        // The PDF reports a failed write by returning false, which is turned into a PDFError. The
        // string setter below does the same.
        if (!this.pdf.fieldSetBooleanValue(field.getIndex(), attributeName, value))
        {
            throw new PDFError("pdf failure");
        }
    }

    public String getFieldStringValue(FormField field, String attributeName)
    {
        return this.pdf.fieldGetStringValue(field.getIndex(), attributeName);
    }

    public void setFieldStringValue(FormField field, String attributeName, String value)
    {
        if (!this.pdf.fieldSetStringValue(field.getIndex(), attributeName, value))
        {
            throw new PDFError("pdf failure");
        }
    }

    public String getFieldNameValue(FormField field, String attributeName)
    {
        return this.pdf.fieldGetNameValue(field.getIndex(), attributeName);
    }

    public double getFieldRealValue(FormField field, String attributeName)
    {
        return this.pdf.fieldGetRealValue(field.getIndex(), attributeName);
    }

    public boolean isHidden(String fieldName)
    {
        if (this.acroForm == null) return false;

        FormField field = this.acroForm.findByTitle(fieldName);
        List<Annotation> listAnnots = this.pdf.getFieldAnnotations(field);
        // A field with no widgets counts as hidden. Otherwise only the first widget's visibility
        // decides.
        if (listAnnots.isEmpty()) return true;

        return !listAnnots.get(0).isVisible();
    }

    public boolean isPassword(String fieldName)
    {
        if (this.acroForm == null) return false;

        FormField field = this.acroForm.findByTitle(fieldName);
        // Only text fields can be password fields, so any other type reports false.
        if (field == null || !(field instanceof TextField)) return false;

        return ((TextField)field).isPassword();
    }

    public boolean isReadOnly(String fieldName)
    {
        if (this.acroForm == null) return false;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return false;

        return field.isReadOnly();
    }

    public boolean isRequired(String fieldName)
    {
        if (this.acroForm == null) return false;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return false;

        return field.isRequired();
    }

    /**
     * Unknown titles are skipped, and cascaded is passed on to the PDF. The redraw covers every
     * widget the PDF reports as changed across all the names.
     */
    public void setHidden(String[] fieldNames, boolean cascaded)
    {
        if (this.acroForm == null) return;

        // 1) AM 선택 해제
        if (this.pdf.getAnnotationService().isSelected())
        {
            this.pdf.getAnnotationService().deselect();
        }

        List<Annotation> listAnnots = new ArrayList<Annotation>();
        for (String name : fieldNames)
        {
            // 1) 폼필드 이름으로 폼필드 얻기
            FormField field = this.acroForm.findByTitle(name);
            if (field == null) continue;

            // 2) flag로 숨김 설정
            List<Annotation> listTmp = this.pdf.updateFieldFlagHidden(field, cascaded, false);

            // 3) collecting
            if (listTmp != null) listAnnots.addAll(listTmp);
        }

        // 4) draw
        if (AssignChecker.isAssigned(listAnnots))
        {
            // One batched invalidation is sent for all collected widgets, so their cached bitmaps
            // are redrawn once rather than once per field.
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(aevent);
        }
    }

    public void setPassword(String[] fieldNames, boolean cascaded)
    {
        if (this.acroForm == null) return;

        // 1) collecting
        List<Annotation> listAnnots = new ArrayList<Annotation>();
        for (String name : fieldNames)
        {
            // 1) 폼필드 이름으로 폼필드 얻기
            FormField field = this.acroForm.findByTitle(name);
            // Fields that are not text fields are skipped, since the password flag is set only
            // through TextField.
            if (field == null || !(field instanceof TextField)) continue;

            // 2) flag로 비밀번호 설정
            List<Annotation> listTmp = this.pdf.updateFieldFlagPassword((TextField)field, cascaded);

            // 3) annotation collecting
            if (listTmp != null) listAnnots.addAll(listTmp);
        }

        // 4) draw
        if (AssignChecker.isAssigned(listAnnots))
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(aevent);
        }
    }

    public void setReadOnly(String fieldName, boolean cascaded)
    {
        this.setReadOnly(new String[] { fieldName }, cascaded);
    }

    public void setReadOnly(String[] fieldNames, boolean cascaded)
    {
        if (this.acroForm == null) return;

        // 1) AM 선택 해제
        if (this.pdf.getAnnotationService().isSelected())
        {
            this.pdf.getAnnotationService().deselect();
        }

        // 2) collecting
        List<Annotation> listAnnots = new ArrayList<Annotation>();
        for (String name : fieldNames)
        {
            // 1) 폼필드 이름으로 폼필드 얻기
            FormField field = this.acroForm.findByTitle(name);
            if (field == null) continue;

            // 2) flag로 읽기전용 설정
            List<Annotation> listTmp = this.pdf.updateFieldFlagReadOnly(field, cascaded);

            // 3) annotation collecting
            if (listTmp != null) listAnnots.addAll(listTmp);
        }

        // 4) 읽기전용 필드 하이라이트 white label 및 select 정리로인한 draw
        if (LibConfiguration.DONT_HIGHLIGHT_READ_ONLY_FIELD && AssignChecker.isAssigned(listAnnots))
        {
            // The redraw is issued only when read-only fields are configured not to be
            // highlighted. Otherwise no invalidation is fired here.
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(aevent);
        }
    }

    public void setRequired(String fieldName, boolean cascaded)
    {
        this.setRequired(new String[] { fieldName }, cascaded);
    }

    public void setRequired(String[] fieldNames, boolean cascaded)
    {
        if (this.acroForm == null) return;

        // 1) collecting
        List<Annotation> listAnnots = new ArrayList<Annotation>();
        for (String name : fieldNames)
        {
            // 1) 폼필드 이름으로 폼필드 얻기
            FormField field = this.acroForm.findByTitle(name);
            if (field == null) continue;

            // 2) flag로 필수 설정
            List<Annotation> listTmp = this.pdf.updateFieldFlagRequired(field, cascaded);

            // 3) annotation collecting
            if (listTmp != null) listAnnots.addAll(listTmp);
        }

        // 4) draw
        if (AssignChecker.isAssigned(listAnnots))
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(aevent);
        }
    }

    /**
     * Names are matched against full titles or against titles without parents. In the second mode
     * one name can hit fields in several groups, for example "total" matching both "a.total" and
     * "b.total". Every widget of a matched field gets the color, and one redraw event follows.
     */
    public void setHighlightArgb(String[] fieldNames, int argb, boolean useTitleExceptParents)
    {
        if (this.acroForm == null) return;

        // 1) fetch form tree
        List<Annotation> listAnnotsTotal = new ArrayList<Annotation>();
        List<FormField> flattenFields = this.acroForm.getList(true);
        if (AssignChecker.isAssigned(flattenFields))
        {
            // 2) compare title
            for (FormField field : flattenFields)
            {
                String title = useTitleExceptParents ? field.getTitleExceptParents() : field.getTitle();

                if (!AssignChecker.inSilently(title, fieldNames, true)) continue;

                // 3) fetch annotations
                List<Annotation> listAnnotsCur = this.getFieldAnnotations(field);
                if (!AssignChecker.isAssigned(listAnnotsCur)) continue;

                // 4) apply highlight argb color
                for (Annotation annot : listAnnotsCur)
                {
                    annot.setHighlightColor(argb);
                }

                // 5) collecting annotations
                listAnnotsTotal.addAll(listAnnotsCur);
            }
        }

        // 6) fire draw
        if (AssignChecker.isAssigned(listAnnotsTotal))
        {
            AnnotationEvent event = new AnnotationEvent();
            event.currents = listAnnotsTotal;
            this.pdf.getAnnotationService().firePredrawnAnnotationBitmapInvalidated(event);
        }
    }

    public void setHighlightRgb(String[] fieldNames, int rgb, boolean useTitleExceptParents)
    {
        // The RGB value is given alpha 0xff, which makes it fully opaque, before delegating.
        setHighlightArgb(fieldNames, DrawUtil.applyAlpha(rgb, 0xff), useTitleExceptParents);
    }

    /**
     * The regex is stored on each matching field. It is checked only when the plain XML export
     * writes that field's leaf value.
     */
    public void setExportValidationRegex(String[] fieldNames, String regex)
    {
        if (this.acroForm == null) return;

        for (String name : fieldNames)
        {
            FormField field = this.acroForm.findByTitle(name);
            if (field != null)
            {
                field.setExportValidationRegex(regex);
            }
        }
    }

    @Deprecated
    public String getLegacyDefaultValue(String fieldName)
    {
        if (this.acroForm == null) return null;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return null;

        return field.getLegacyDefaultValue();
    }

    @Deprecated
    public void setLegacyDefaultValue(String fieldName, String value)
    {
        if (this.acroForm == null) return;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return;

        field.setLegacyDefaultValue(value);
    }

    /**
     * Replaces the tree with an empty one rather than null. hasFormFields then becomes false while
     * the null checks still pass, and cached annotations are cleared so widgets are rebuilt.
     */
    public void clearAcroForm()
    {
        this.acroForm = new AcroForm(this.pdf);

        this.pdf.getAnnotationService().clearCachedAnnotations(true);
    }

    /**
     * Sets "" on every field in the flattened list. Titles are collected first because setValue
     * looks each field up again by title.
     */
    public List<FormField> clearFormFieldValues()
    {
        if (this.acroForm == null) return null;

        List<String> listNames = new ArrayList<String>();

        List<FormField> listFields = this.acroForm.getList(true);
        for (FormField field : listFields)
        {
            listNames.add(field.getTitle());
        }

        // The flag becomes fireEvent in setValue, so true here means field-updated events fire for
        // each value that actually changes.
        boolean ignoreUnmined = true;

        List<FormField> listClears = this.clearFormFieldValues(listNames.toArray(new String[0]), ignoreUnmined);

        // The save runs on a new thread and starts only when immediate saving is configured.
        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }

        return listClears;
    }

    /**
     * The page numbers are physical and inclusive. A field is cleared if any of its widgets is in
     * the range, so a range of 2 to 3 clears a field with widgets on pages 1 and 3.
     */
    public List<FormField> clearFormFieldValues(int physicalStartPage, int physicalEndPage)
    {
        if (this.acroForm == null) return null;

        // 1) 대상 page 에 해당하는 필드들만 수집
        List<String> listNames = new ArrayList<String>();

        List<FormField> listFields = this.acroForm.getList(true);
        for (FormField field : listFields)
        {
            List<Annotation> listAnnots = this.getFieldAnnotations(field);
            boolean accept = false;

            for (Annotation annot: listAnnots)
            {
                if (annot.getPage() >= physicalStartPage && annot.getPage() <= physicalEndPage)
                {
                    accept = true;
                    break;
                }
            }

            if (accept)
            {
                listNames.add(field.getTitle());
            }
        }

        boolean ignoreUnmined = true;

        // 2) 데이터 클리어
        List<FormField> listClears = this.clearFormFieldValues(listNames.toArray(new String[0]), ignoreUnmined);

        // 3) 저장
        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }

        return listClears;
    }

    public List<FormField> clearFormFieldValues(String[] fieldNames, boolean ignoreUnmined)
    {
        if (this.acroForm == null) return null;

        // The names go into a HashMap, so fields are processed in no fixed order and duplicate
        // names collapse into one request.
        Map<String, String> requests = new HashMap<String, String>();
        for (String name : fieldNames)
        {
            requests.put(name, "");
        }

        List<FormField> listClears = this.setValue(requests, ignoreUnmined);

        return listClears;
    }

    /**
     * Clears every field whose full title is not in fieldNames, passing ignoreUnmined on as the
     * event flag.
     */
    public List<FormField> clearFormFieldValuesExcept(String[] fieldNames, boolean ignoreUnmined)
    {
        if (this.acroForm == null) return null;

        List<String> listNames = new ArrayList<String>();

        List<FormField> listFields = this.acroForm.getList(true);
        for (FormField field : listFields)
        {
            if (AssignChecker.inSilently(field.getTitle(), fieldNames, true)) continue;

            listNames.add(field.getTitle());
        }

        List<FormField> listClears = this.clearFormFieldValues(listNames.toArray(new String[0]), ignoreUnmined);

        return listClears;
    }

    /**
     * When exclude is set, the name list is inverted, so only the fields not named are cleared. No
     * field-updated events are fired, only the single reset event.
     */
    public void handleActionReset(Annotation caller)
    {
        if (this.getAcroForm() == null) return;

        boolean exclude = this.pdf.isAnnotationResetFormFlagsExclude(caller);
        String[] targetNames = this.pdf.getAnnotationActionTargetNames(caller);

        FormEvent event = new FormEvent();
        event.caller = caller;
        // Reset actions clear without per-field events. The single reset event lists the cleared
        // fields, and that list is null when no name matched. An action naming no fields resets all.
        event.currents = exclude || targetNames == null
                ? this.clearFormFieldValuesExcept(targetNames, false)
                : this.clearFormFieldValues(targetNames, false);

        this.fireActionFormReset(event);
    }

    /**
     * Builds the list of fields to submit but sends nothing itself. The destination URI and the
     * fields reach listeners through the submit event.
     */
    public void handleActionSubmit(Annotation caller)
    {
        FormField acroForm = this.getAcroForm();
        if (acroForm == null) return;

        boolean exclude = this.pdf.isAnnotationSubmitFormFlagsExclude(caller);
        String[] targetNames = this.pdf.getAnnotationActionTargetNames(caller);

        FormEvent event = new FormEvent();
        event.uri = this.pdf.getAnnotationActionDestURI(caller);
        event.currents = new ArrayList<FormField>();
        event.caller = caller;

        // With exclude, every field whose full title is not listed is included. Without it, only
        // named fields that exist are included, and a missing name list gives an empty list rather
        // than null.
        if (exclude)
        {
            List<FormField> listFields = acroForm.getList(true);
            if (AssignChecker.isAssigned(listFields))
            {
                for (FormField field : listFields)
                {
                    if (!AssignChecker.inSilently(field.getTitle(), targetNames, true))
                    {
                        event.currents.add(field);
                    }
                }
            }
        }
        else if (AssignChecker.isAssigned(targetNames))
        {
            for (String name : targetNames)
            {
                FormField field = acroForm.findByTitle(name);
                if (field != null)
                {
                    event.currents.add(field);
                }
            }
        }

        this.fireActionFormSubmit(event);
    }

    /**
     * Zero bounds mean no page limit, because the field export scopes by page only when both
     * numbers are above zero.
     */
    public String exportFormDataToXML(PageOverlayBitmapProvider overlayProvider)
    {
        return this.exportFormDataToXML(overlayProvider, 0, 0);
    }

    public String exportFormDataToXML(PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage)
    {
        try
        {
            StringWriter writer = new StringWriter();
            // outOfStandard true encodes field titles into valid element names. The serialized
            // text is decoded again, so the returned string carries the original titles.
            if (!this.exportFormDataToXML(writer, overlayProvider, physicalStartPage, physicalEndPage, true)) return null;

            writer.flush();
            return XMLManager.decodeAllElementsName(writer.toString());
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * Element names are written unencoded. The writer is flushed but not closed, so closing it is
     * left to the caller.
     */
    public boolean exportDraledexFormDataToXML(Writer writer, PageOverlayBitmapProvider overlayProvider)
    {
        return this.exportDraledexFormDataToXML(writer, overlayProvider, 0, 0);
    }

    public boolean exportDraledexFormDataToXML(Writer writer, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage)
    {
        try
        {
            boolean exported = this.exportFormDataToXML(writer, overlayProvider, physicalStartPage, physicalEndPage, false);
            writer.flush();
            return exported;
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * This variant builds a new document each time instead of reusing xmlData, and drops groups
     * that end up empty under page limits.
     */
    public boolean exportDraledexFormDataToXMLInstantly(Writer writer, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage)
    {
        try
        {
            boolean exported = this.exportFormDataToXMLInstantly(writer, overlayProvider, physicalStartPage, physicalEndPage, false);
            writer.flush();
            return exported;
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Serializes the kept xmlData document, creating it only on first use. Later calls reuse it,
     * so elements found by name are filled again and their text overwritten, and an earlier
     * import's elements stay in the output.
     */
    private boolean exportFormDataToXML(Writer writer, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage, boolean outOfStandard)
    {
        LibLog.infoFormXML("EXPORT START");
        if (!this.hasFormFields())
        {
            LibLog.infoFormXML("EXPORT FAILURE : NO FORM FIELD");
            return false;
        }

        try
        {
            // The XML root element is named after the first top-level child of the form tree, and
            // only that child's subtree is exported.
            FormField rootField = this.acroForm.getChildren().get(0);

            if (this.xmlData == null)
            {
                if (!this.hasFormFields())
                {
                    LibLog.infoFormXML("EXPORT FAILURE : NO FORM FIELD");
                    return false;
                }

                // The root name is encoded only for out-of-standard output, the same way child
                // names are treated.
                String fieldName = outOfStandard ? XMLManager.encodeElementName(rootField.getTitleExceptParents()) : rootField.getTitleExceptParents();

                this.xmlData = new XMLManager("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        +"<"+fieldName+"></"+fieldName+">", "utf-8");
            }

            this.exportFormDataToXML(rootField, this.xmlData.getDocument(), overlayProvider, physicalStartPage, physicalEndPage, outOfStandard, false);

            // An identity transform copies the DOM to the writer as it is.
            Transformer tranformer = TransformerFactory.newInstance().newTransformer();
            tranformer.transform(new DOMSource(this.xmlData.getDocument()), new StreamResult(writer));
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            LibLog.infoFormXML("EXPORT FAILURE : "+e);
            return false;
        }

        LibLog.infoFormXML("EXPORT DONE");

        return true;
    }

    private boolean exportFormDataToXMLInstantly(Writer writer, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage, boolean outOfStandard)
    {
        if (!this.hasFormFields()) return false;

        try
        {
            FormField rootField = this.acroForm.getChildren().get(0);

            String fieldName = outOfStandard ? XMLManager.encodeElementName(rootField.getTitleExceptParents()) : rootField.getTitleExceptParents();

            XMLManager xmlData = new XMLManager("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    +"<"+fieldName+"></"+fieldName+">", "utf-8");

            // removeEmpty true removes groups that have no exported children under page limits.
            this.exportFormDataToXML(rootField, xmlData.getDocument(), overlayProvider, physicalStartPage, physicalEndPage, outOfStandard, true);

            Transformer tranformer = TransformerFactory.newInstance().newTransformer();
            tranformer.transform(new DOMSource(xmlData.getDocument()), new StreamResult(writer));
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            return false;
        }

        return true;
    }

    /**
     * Only the children of rootField are exported. rootField itself is represented by the document
     * element.
     */
    private void exportFormDataToXML(FormField rootField, Document xmlDocument, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage, boolean outOfStandard, boolean removeEmpty)
            throws Exception
    {
        Element rootElement = xmlDocument.getDocumentElement();
        for (FormField field : rootField.getChildren())
        {
            exportFormDataToXML(field, xmlDocument, rootElement, overlayProvider, physicalStartPage, physicalEndPage, outOfStandard, removeEmpty);
        }
    }

    /**
     * Writes one field and its subtree under parent. Page scoping applies only when both bounds
     * are positive, and a field is then dropped when its first widget falls outside the range.
     * VirtualField nodes and fields with negative indexes are never dropped.
     */
    private void exportFormDataToXML(FormField field, Document xmlDocument, Element parent, PageOverlayBitmapProvider overlayProvider, int physicalStartPage, int physicalEndPage, boolean outOfStandard, boolean removeEmpty)
            throws Exception
    {
        // page scoping
        if (physicalStartPage > 0 && physicalEndPage > 0)
        {
            if (!(field instanceof VirtualField) && field.getIndex() >= 0)
            {
                List<Integer> annotPages = this.pdf.getFieldAnnotationPages(field);
                if (AssignChecker.isAssigned(annotPages))
                {
                    int page = annotPages.get(0).intValue();
                    if (page < physicalStartPage || page > physicalEndPage) return;
                }
            }
        }

        // 먼저 title 을 모두 가져온 후 인덱스를 파싱한 후 엘리먼트 타이틀에서 제거해야함, 이순서 중요함
        String fullTitle = field.getTitleExceptParents();
        // An array suffix is removed to form the element name, so "item[2]" becomes element "item"
        // and is marked as a repeated entry.
        String fieldName = fullTitle.replaceAll("\\[[0-9]+\\]", "");

        boolean massEntry = !fullTitle.equals(fieldName);

        fieldName = outOfStandard ? XMLManager.encodeElementName(fieldName) : fieldName;

        Element domTmp = null;
        if (massEntry)
        {
            // The index is the number after the last '[' up to the next ']', so "item[2]" gives 2.
            String idxRepr = fullTitle.replaceAll("^.*\\[", "");
            int idx = Integer.parseInt( idxRepr.replaceAll("\\].*$", "") );

            Element[] filteredExistedElements = XMLManager.getChildElementsByTagName(parent, fieldName);
            // The element at that position among same-name siblings is reused when it exists.
            // Otherwise a new one is appended, so entries are matched to elements by position.
            if (AssignChecker.isAssigned(filteredExistedElements) && filteredExistedElements.length > idx)
            {
                domTmp = filteredExistedElements[idx];
            }
        }
        else
        {
            // Without an index, the first element with the name is reused, so exporting into the
            // kept document overwrites its earlier text.
            Element[] filteredExistedElements = XMLManager.getChildElementsByTagName(parent, fieldName);
            if (AssignChecker.isAssigned(filteredExistedElements))
            {
                domTmp = filteredExistedElements[0];
            }
        }

        if (domTmp == null)
        {
            domTmp = xmlDocument.createElement(fieldName);
            parent.appendChild(domTmp);
        }

        List<FormField> children = field.getChildren();
        if (AssignChecker.isAssigned(children))
        {
            // recursive 1
            for (FormField cField : children)
            {
                exportFormDataToXML(cField, xmlDocument, domTmp, overlayProvider, physicalStartPage, physicalEndPage, outOfStandard, removeEmpty);
            }

            // page scoping
            if (removeEmpty && physicalStartPage > 0 && physicalEndPage > 0)
            {
                // Only the instant export passes removeEmpty, so the kept-document export leaves
                // empty groups in place.
                Element[] childElements = XMLManager.getChildElements(domTmp);
                if (AssignChecker.isEmpty(childElements))
                {
                    parent.removeChild(domTmp);
                }
            }
        }
        else if (field instanceof PenField)
        {
            // Pen fields are exported as an image cropped from the page overlay bitmap. With no
            // provider, no widgets, or no overlay for that page, the element text is empty.
            if (overlayProvider == null)
            {
                domTmp.setTextContent("");
                return;
            }

            List<Annotation> listAnnotations = this.getFieldAnnotations(field);
            if (AssignChecker.isEmpty(listAnnotations))
            {
                domTmp.setTextContent("");
                return;
            }

            Annotation firstAnnotation = listAnnotations.get(0);
            Bitmap overlayBitmap = overlayProvider.getOverlayBitmap(firstAnnotation.getPage());
            if (overlayBitmap == null)
            {
                domTmp.setTextContent("");
                return;
            }

            // union of the field's annotation areas on the first annotation's page
            RectF selPtsInPage = firstAnnotation.area(1.0f);
            // Areas are taken at zoom 1.0, so they are in page units. Widgets on other pages are
            // left out of the crop.
            if (listAnnotations.size() > 1)
            {
                for (int idx=1; idx<listAnnotations.size(); idx++)
                {
                    Annotation cell = listAnnotations.get(idx);
                    if (cell.getPage() == firstAnnotation.getPage())
                    {
                        selPtsInPage.union( cell.area(1.0f) );
                    }
                }
            }

            // Maps the page rectangle to overlay pixels, using the page size from getPageWidth100
            // and getPageHeight100 and the bitmap size.
            RectF selPtsInDevice = DrawUtil.calcurateRectForOutboundsTransform
                    (
                            selPtsInPage,
                            new PointF(this.pdf.getPageWidth100(), this.pdf.getPageHeight100()),
                            new PointF(overlayBitmap.getWidth(), overlayBitmap.getHeight())
                    );

            // Crops the overlay. The rectangle is truncated to whole pixels and must lie inside
            // the overlay with a positive size, otherwise the platform throws
            // IllegalArgumentException and the whole export fails.
            Bitmap bitmap = Bitmap.createBitmap
                    (
                            overlayBitmap,
                            (int)(selPtsInDevice.left),
                            (int)(selPtsInDevice.top),
                            (int)(selPtsInDevice.width()),
                            (int)(selPtsInDevice.height()),
                            null, false
                    );

            String encodedImage;
            // A positive size limit selects JPEG output. Because JPEG has no transparency, the
            // crop is composited first so transparent pen-layer pixels come out white.
            if (LibConfiguration.PEN_MAX_CONTENTS_LENGTH_BYTE > 0)
            {
                // white background under the pen image
                Bitmap bitmapBg = Bitmap.createBitmap((int)selPtsInDevice.width(), (int)selPtsInDevice.height(), Bitmap.Config.ARGB_8888);
                Canvas bgCanvas = new Canvas(bitmapBg);
                bgCanvas.save();
                {
                    Paint p = new Paint();
                    p.setColor(Color.WHITE);
                    p.setStyle(Paint.Style.FILL);
                    bgCanvas.drawRect(0, 0, selPtsInDevice.width(), selPtsInDevice.height(), p);

                    Paint p2 = new Paint();
                    p2.setAntiAlias(true);
                    bgCanvas.drawBitmap(bitmap, 0, 0, p2);

                }
                bgCanvas.restore();

                // The crop is recycled once it has been copied. bitmap then refers to the
                // white-backed copy, which is recycled after encoding.
                bitmap.recycle();
                bitmap = bitmapBg;

                // The width in page units is converted to pixels at 300 per inch, taking page
                // units as 72 per inch. A 144-unit-wide area gives 600.
                float widthDpi = selPtsInPage.width() * 300.0f / 72.0f;

                String encodedImageTo64JPG = BitmapUtil.getCompressImageDataToBase64JPG(bitmap, LibConfiguration.PEN_MAX_CONTENTS_LENGTH_BYTE,  widthDpi);
                encodedImage = encodedImageTo64JPG;
            }
            else
            {
                // Without a size limit the crop is stored as PNG, which keeps transparency. 100 is
                // the quality argument.
                String encodedImageTo64PNG = BitmapUtil.compressToBase64PNG(bitmap, 100);
                encodedImage = encodedImageTo64PNG;
            }

            domTmp.setTextContent(encodedImage);

            bitmap.recycle();
        }
        else if (LibConfiguration.FORMDATA_XML_INCLUDE_IMAGE_BUTTON_FIELD_DATA && field instanceof PushButtonField)
        {
            // A push button set to take an image exports its image bytes base64-encoded. When the
            // PDF reports no image, or the first widget is not such a button, the field's own XML
            // value is used instead.
            String value;

            List<Annotation> listAnnotations = this.getFieldAnnotations(field);
            if (!AssignChecker.isEmpty(listAnnotations))
            {
                Annotation firstAnnotation = listAnnotations.get(0);

                if (firstAnnotation instanceof PushButtonWidgetAnnotation
                        && this.isBtnFieldCommandSetImage((PushButtonWidgetAnnotation)firstAnnotation))
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // NO_WRAP keeps the base64 text on one line, so the element text has no line
                    // breaks.
                    OutputStream bsOut = new Base64OutputStream(baos, Base64.NO_WRAP);

                    boolean imageInserted = this.pdf.getAnnotationImageData((PushButtonWidgetAnnotation)firstAnnotation, bsOut);
                    if (imageInserted)
                    {
                        // closing writes the final base64 block
                        bsOut.close();
                        // Base64 output is ASCII, so reading the bytes as UTF-8 gives the encoded
                        // text unchanged.
                        value = baos.toString("UTF-8");
                    }
                    else
                    {
                        value = field.getValueForXML();
                    }
                }
                else
                {
                    value = field.getValueForXML();
                }
            }
            else
            {
                value = field.getValueForXML();
            }

            domTmp.setTextContent(value);
        }
        else
        {
            // When a validation regex is set, the text read back from the element must equal the
            // value written and must pass RegexUtil.testEquals. Otherwise a PDFException aborts
            // the whole export, and the public callers then return false or null.
            String value = field.getValueForXML();
            domTmp.setTextContent(value);

            // check validation
            String validator = field.getExportValidationRegex();
            if (validator != null)
            {
                String compiled = XMLManager.getTextValue(domTmp);
                if (!compiled.equals(value))
                {
                    throw new PDFException("Not valid field text : "+compiled+" - for "+value);
                }

                boolean valid = RegexUtil.testEquals(compiled, validator);
                if (!valid)
                {
                    throw new PDFException("Not valid field text : "+compiled+" - for pattern "+validator);
                }
            }
        }
    }

    /**
     * Returns the tree's own XML description, or null when there are no fields.
     */
    public String getValidationXML()
    {
        if (!this.hasFormFields()) return null;
        return this.acroForm.toXML();
    }

    /**
     * @param xml A format data string.
     * @param xmlCharset charset of the xml data.
     */
    public boolean importFormDataFromXML(String xml, String xmlCharset)
    {
        // Defaults to not creating VirtualField nodes, so elements without a matching field are
        // ignored.
        return this.importFormDataFromXML(xml, xmlCharset, false);
    }

    /**
     * @param xml A format data string.
     * @param useVirtualField 일치하는 필드가 없으면 가상 필드를 만들어 추가함
     */
    public boolean importFormDataFromXML(String xml, String xmlCharset, boolean useVirtualField)
    {
        // Parses the text after encoding element names. It imports only when the decoded root tag
        // equals the full title of the first top-level field, and a different root leaves every
        // value as it was and returns false.
        if (!this.hasFormFields()) return false;

        List<Annotation> targets = null;

        // A fresh token marks this work as taking priority over rendering. The finally block
        // unregisters the same token, even after a parse failure.
        Object getaccess = new Object();
        this.pdf.registerHighPriorityWorkingThanRender(getaccess);

        boolean imported = false;

        try
        {
            // Parsing replaces xmlData, so a later plain XML export writes into this imported
            // document.
            this.xmlData = new XMLManager(XMLManager.encodeAllElementsName(xml), xmlCharset);

            FormField rootField = this.acroForm.getChildren().get(0);
            Element rootElement = this.xmlData.getDocumentElement();
            if (rootField.getTitle().equals(XMLManager.decodeElementName(rootElement.getTagName())))
            {
                targets = this.importFormDataFromXML(rootElement, this.acroForm, useVirtualField, true);
                imported = true;
            }
        }
        catch(Exception e)
        {
            LogUtil.e(e);
        }
        finally
        {
            this.pdf.unregisterHighPriorityWorkingThanRender(getaccess);
        }

        // Notification happens after the priority token is released, and only when the root
        // matched.
        if (imported)
        {
            notifyImportFormData(targets);
        }

        return imported;
    }

    /**
     * Either sends one appearance-changed event for exactly the widgets that were updated, or,
     * with advanced notify off, clears all cached annotations so they are all rebuilt.
     */
    private void notifyImportFormData(List<Annotation> targets)
    {
        if (LibConfiguration.ADVANCED_FORMDATA_IMPORT_NOTIFY)
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = targets;
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }
        else
        {
            this.pdf.getAnnotationService().clearCachedAnnotations(true);
        }
    }

    /**
     * Maps one element to a field. The full title is the parent's title, a dot and the tag name,
     * plus an index suffix when the element has same-name siblings. Groups recurse into child
     * elements, while leaves set the value and collect the widgets the PDF changed. Null is
     * returned only when the field is missing and no VirtualField may be created.
     */
    private List<Annotation> importFormDataFromXML(Element domTmp, FormField parent, boolean useVirtualField, boolean outOfStandard)
            throws Exception
    {
        LogUtil.d("## IMPORT FIELD : "+domTmp.getTagName());

        String fullTitle = parent == this.acroForm ? "" : parent.getTitle() + ".";
        fullTitle += outOfStandard ? XMLManager.decodeElementName(domTmp.getTagName()) : domTmp.getTagName();

        // The sibling index turns repeated elements into array titles such as "item[1]", matching
        // the export, which uses the bracket number as a position among same-name elements. A
        // negative result adds no suffix.
        int idx = XMLManager.getIndexInSameNameSiblings(domTmp);
        if (idx >= 0) fullTitle += "["+idx+"]";

        FormField field = parent.findByTitle(fullTitle);
        if (field == null)
        {
            // With useVirtualField, a placeholder node is added to the tree. The value is then
            // kept for a later XML export, but nothing is written to the document.
            if (!useVirtualField) return null;

            field = new VirtualField(this.pdf, fullTitle);
            parent.addChild(field);
        }

        List<Annotation> targets = new ArrayList<Annotation>();

        Element[] childElements = XMLManager.getChildElements(domTmp);
        if (AssignChecker.isAssigned(childElements))
        {
            for (Element child : childElements)
            {
                List<Annotation> targetsTmp =
                        importFormDataFromXML(child, field, useVirtualField, outOfStandard);

                if (AssignChecker.isAssigned(targetsTmp))
                {
                    targets.addAll(targetsTmp);
                }
            }
        }
        else
        {
            String value = XMLManager.getTextValue(domTmp);
            if (AssignChecker.isEmpty(value))
            {
                value = "";
            }

            // The tree value is set first. For real fields, the stored value is then written
            // through setValue without events, and the changed widgets join the redraw list.
            field.setValue(value);

            if (!(field instanceof VirtualField))
            {
                List<Annotation> targetsTmp =
                        this.setValue(field, field.getValue(), false);

                if (AssignChecker.isAssigned(targetsTmp))
                {
                    targets.addAll(targetsTmp);
                }
            }
        }

        return targets;
    }

    /**
     * Imports several XML streams in order, each replacing xmlData. A stream whose raw root tag
     * differs from the first top-level field's title is skipped, and no name decoding is done
     * here. The result is true only if every stream was processed without an exception. An
     * exception stops the remaining streams, but values already applied are still reported.
     */
    public boolean importDraledexFormDataFromXML(InputStream[] xmlStreams, boolean useVirtualField)
    {
        if (!this.hasFormFields()) return false;

        if (AssignChecker.isEmpty(xmlStreams)) return false;

        boolean imported = false;
        boolean completed = false;

        List<Annotation> targets = new ArrayList<Annotation>();

        Object getaccess = new Object();
        this.pdf.registerHighPriorityWorkingThanRender(getaccess);

        try
        {
            for (int i=0, len=xmlStreams.length; i<len; i++)
            {
                InputStream xmlStream = xmlStreams[i];

                this.xmlData = new XMLManager(xmlStream);

                FormField rootField = this.acroForm.getChildren().get(0);
                Element rootElement = this.xmlData.getDocumentElement();
                if (rootField.getTitle().equals(rootElement.getTagName()))
                {
                    LogUtil.d("## IMPORT REQ STREAM "+i);
                    List<Annotation> targetsTmp = this.importFormDataFromXML(rootElement, this.acroForm, useVirtualField, false);
                    imported = true;

                    if (AssignChecker.isAssigned(targetsTmp))
                    {
                        targets.addAll(targetsTmp);
                    }

                    LogUtil.d("## IMPORT REQ STREAM "+i+" DONE");
                }
            }

            completed = true;
        }
        catch(Exception e)
        {
            LogUtil.e(e);
        }
        finally
        {
            this.pdf.unregisterHighPriorityWorkingThanRender(getaccess);
        }

        if (imported)
        {
            notifyImportFormData(targets);
        }

        return completed;

    }

    /**
     * Reads and stores arbitrary bytes in the document under the fixed key "AddData".
     */
    public boolean getAddData(OutputStream outputStream)
    {
        return this.getUserData("AddData", outputStream);
    }

    public boolean putAddData(InputStream inputStream)
    {
        return this.putUserData("AddData", inputStream);
    }

    /**
     * Errors are logged and reported as false. The second argument to the PDF call is always null
     * here.
     */
    public boolean getUserData(String key, OutputStream outputStream)
    {
        try
        {
            return this.pdf.getUserData(key, null, outputStream);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }

        return false;
    }

    public boolean putUserData(String key, InputStream inputStream)
    {
        try
        {
            LibLog.infoFormUserData("PUT START - "+this.pdf.describeRemainNativeCall());

            boolean ret = this.pdf.putUserData(key, null, inputStream, true, true);

            LibLog.infoFormUserData("PUT DONE : "+ret);

            return ret;
        }
        catch(Exception e)
        {
            LogUtil.e(e);
            LibLog.infoFormUserData("PUT FAILURE : "+e);
        }

        return false;
    }

    /**
     * Reads the value held in the tree, not from the document.
     */
    public String getValue(String fieldName)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return null;

        return field.getValue();
    }

    /**
     * Writes one field with events enabled. One appearance event then covers the changed widgets,
     * but only while the document is still open.
     */
    public void setValue(String fieldName, String value)
    {
        if (this.acroForm == null) return;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) return;

        List<Annotation> listAnnots = this.setValue(field, value, true);
        if (this.pdf.isOpened() && AssignChecker.isAssigned(listAnnots))
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }
    }

    /**
     * Unknown titles are skipped. The returned list holds the fields that were found, even if
     * their value did not change, and is null when none were found.
     */
    public List<FormField> setValue(Map<String, String> requests, boolean fireEvent)
    {
        if (this.acroForm == null) return null;

        List<Annotation> listAnnots = new ArrayList<Annotation>();
        List<FormField> listFields = new ArrayList<FormField>();
        for (String name : requests.keySet())
        {
            FormField field = this.acroForm.findByTitle(name);
            if (field == null) continue;

            listFields.add(field);
            List<Annotation> listTmp = this.setValue(field, requests.get(name), fireEvent);
            if (AssignChecker.isAssigned(listTmp))
            {
                listAnnots.addAll(listTmp);
            }
        }

        // One appearance event covers every field in the batch, so the widgets are redrawn once.
        if (this.pdf.isOpened() && AssignChecker.isAssigned(listAnnots))
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (AssignChecker.isAssigned(listFields))
        {
            return listFields;
        }

        return null;
    }

    /**
     * Picks the PDF update call by field type. That call writes the value and returns the affected
     * widgets, and fields of any other type are left alone with null returned. An event fires only
     * when fireEvent is set, a listener exists and the value really changed, so setting "A" on a
     * field already holding "A" fires nothing.
     */
    public List<Annotation> setValue(FormField current, String value, boolean fireEvent)
    {
        // A null value clears the field.
        if (value == null) value = "";

        // Captured before the write so the null-safe value afterwards can be compared with it.
        String oldValue = current.getNullSafeValue();

        List<Annotation> listAnnots = null;
        if (current instanceof TextField)
        {
            listAnnots = this.pdf.updateTextField((TextField)current, value);
        }
        else if (current instanceof ButtonField)
        {
            listAnnots = this.pdf.updateButtonField((ButtonField)current, value);
        }
        else if (current instanceof ChoiceField)
        {
            listAnnots = this.pdf.updateChoiceField((ChoiceField)current, value);
        }

        if (fireEvent && this.listeners != null && !current.getNullSafeValue().equals(oldValue))
        {
            FormEvent event = new FormEvent();
            event.current = current;
            this.fireFieldValueUpdated(event);
        }

        return listAnnots;
    }

    /**
     * Kept for the life of the document. A null result from the PDF is not cached, so it is
     * fetched again on the next call.
     */
    private List<KeyValuePair<String, String>> getCalcurationOrder()
    {
        if (this.calcurationOrder == null)
        {
            this.calcurationOrder = this.pdf.getCalcurationOrder();
        }

        return this.calcurationOrder;
    }

    /**
     * When scripting is enabled, runs each entry of the calculation order in turn, passing the
     * changed field's title with the entry's key and value. The script service is looked up on
     * every pass, and the entry is skipped when there is none.
     */
    public void threatCalculate(FormField field)
    {
        if (!LibConfiguration.USE_JAVASCRIPT) return;

        List<KeyValuePair<String, String>> order = this.getCalcurationOrder();
        if (!AssignChecker.isAssigned(order)) return;

        for (int i=0; i<order.size(); i++)
        {
            KeyValuePair<String, String> pair = order.get(i);
            JavaScriptService javaScriptService = ReaderAppContext.getInstance().getJavaScriptService();
            if (javaScriptService != null)
            {
                javaScriptService.dispatchEventCalculate(field.getTitle(), pair.getKey(), pair.getValue());
            }
        }
    }

    /**
     * Each call starts a new thread for the save, so the caller neither waits for nor sees the
     * result.
     */
    private void save()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                FormService.this.pdf.save();
            }
        }.start();
    }

    /**
     * Applies a text widget's edited content. The PDF writes it and returns the widgets to redraw.
     * Listeners and calculations run only if the field value changed, and then the redraw and the
     * optional save follow.
     */
    public void update(TextWidgetAnnotation annotation)
    {
        FormField field = annotation.getField();
        String oldValue = field.getNullSafeValue();

        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.updateTextField(annotation);

        if (this.listeners != null && !field.getNullSafeValue().equals(oldValue))
        {
            FormEvent event = new FormEvent();
            event.current = field;
            this.fireFieldValueUpdated(event);

            if (LibConfiguration.USE_JAVASCRIPT)
            {
                this.threatCalculate(field);
            }
        }

        if (AssignChecker.isAssigned(aevent.currents))
        {
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }
    }

    /**
     * index selects both the option and its export value. An index outside the options throws from
     * List.get.
     */
    public void update(ComboField field, int index)
    {
        this.update(field, index, field.getOptions().get(index).getValue());
    }

    /**
     * Unlike the text path, the event and calculations fire whenever listeners exist, without
     * comparing the old and new values. choice() itself filters out reselecting the current value.
     */
    public void update(ComboField current, int index, String value)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.updateChoiceField(current, index, value);

        if (this.listeners != null)
        {
            FormEvent event = new FormEvent();
            event.current = current;
            this.fireFieldValueUpdated(event);

            if (LibConfiguration.USE_JAVASCRIPT)
            {
                this.threatCalculate(current);
            }
        }

        if (AssignChecker.isAssigned(aevent.currents))
        {
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }
    }

    /**
     * Shows a list dialog of the option display strings, and a pick maps back to the option value
     * at the same position. AlertDialog needs a context on a thread that can show dialogs,
     * normally the UI thread.
     */
    public void choice(ComboWidgetAnnotation annotation, Context context)
    {
        final ComboField field = (ComboField)annotation.getField();
        final List<FormFieldOption> options = field.getOptions();
        if (AssignChecker.isEmpty(options)) return;

        int size = options.size();
        String[] items = new String[size];
        for (int i=0; i<size; i++)
        {
            items[i] = options.get(i).getString();
        }

        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String value = options.get(which).getValue();
                // Picking the value already set does nothing, so no event, calculation or save
                // follows.
                if (!value.equals(field.getValue()))
                {
                    FormService.this.update(field, which, value);
                }
            }
        }).show();
    }

    /**
     * Handles a tap on a button widget. With pre-affect on, check and radio widgets are switched
     * in memory before the PDF update. No save is started for push-button widgets.
     */
    public void push(ButtonWidgetAnnotation annotation)
    {
        FormField field = annotation.getField();
        String oldValue = field.getNullSafeValue();

        AnnotationEvent aevent = new AnnotationEvent();

        if (LibConfiguration.FORM_PUSH_PRE_AFFECT)
        {
            // The current state is captured and passed along. pushPreAffect does nothing if the
            // state has changed by the time it holds the lock.
            this.pushPreAffect(annotation, annotation.getState());
        }

        aevent.currents = this.pdf.updateButtonFieldPush(annotation);

        if (this.listeners != null && !field.getNullSafeValue().equals(oldValue))
        {
            FormEvent event = new FormEvent();
            event.current = field;
            this.fireFieldValueUpdated(event);

            if (LibConfiguration.USE_JAVASCRIPT)
            {
                this.threatCalculate(field);
            }
        }

        if (AssignChecker.isAssigned(aevent.currents))
        {
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY && !(annotation instanceof PushButtonWidgetAnnotation))
        {
            this.save();
        }
    }

    /**
     * Sets each widget of the field to on when its export value matches the tapped widget's, and
     * to off otherwise, so a radio group ends with one chosen value. With radio toggling off,
     * tapping a radio that is already on does nothing. With it on, a matching widget that is
     * already on is turned off.
     */
    private void pushPreAffect(ButtonWidgetAnnotation annotation, int state)
    {
        if (!(annotation instanceof CheckWidgetAnnotation) && !(annotation instanceof RadioWidgetAnnotation)) return;

        // Locking the tapped widget makes the state check and the switch a single step for other
        // code that locks it too.
        synchronized (annotation)
        {
            if (state != annotation.getState()) return;

            if (!LibConfiguration.FORM_RADIOFIELD_TOGGLE_ENABLE && annotation instanceof RadioWidgetAnnotation
                    && annotation.getState() > 0)
            {
                return;
            }

            List<Annotation> listAnnots = this.getFieldAnnotations(annotation.getField());
            if (!AssignChecker.isAssigned(listAnnots)) return;

            // only the widget with the same export value gets switched on
            for (Annotation annot : listAnnots)
            {
                // Every widget of a check or radio field is expected to be a
                // ButtonWidgetAnnotation, because the cast is unconditional.
                ButtonWidgetAnnotation button = (ButtonWidgetAnnotation)annot;
                boolean same = annotation.getExportValue().equals(button.getExportValue());
                int newState = 0;
                // With toggling on, tapping an off "Yes" widget sets it to 1 and all others to 0.
                // Tapping it again while it is on sets every widget to 0.
                if (same && (!LibConfiguration.FORM_RADIOFIELD_TOGGLE_ENABLE || button.getState() <= 0))
                {
                    newState = 1;
                }
                button.setState(newState);
            }

            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnots;
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }
    }

    /**
     * Only state 1 counts as on. A missing widget or a widget that is not a button reads as off.
     */
    public boolean getButtonFieldState(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return false;

        Annotation annot = this.getFieldAnnotation(field, index);
        return annot != null && annot instanceof ButtonWidgetAnnotation
                && ((ButtonWidgetAnnotation)annot).getState() == 1;
    }

    public void setButtonFieldState(String fieldName, int index, boolean on)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return;

        Annotation annot = this.getFieldAnnotation(field, index);
        if (annot != null && annot instanceof ButtonWidgetAnnotation)
        {
            this.updateButtonFieldState((ButtonWidgetAnnotation)annot, on);
        }
    }

    /**
     * Follows the same flow as push, but sets the state directly instead of deriving it from a
     * tap.
     */
    private void updateButtonFieldState(ButtonWidgetAnnotation annotation, boolean on)
    {
        FormField field = annotation.getField();
        String oldValue = field.getNullSafeValue();

        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.updateButtonFieldState(annotation, on);

        if (this.listeners != null && !field.getNullSafeValue().equals(oldValue))
        {
            FormEvent event = new FormEvent();
            event.current = field;
            this.fireFieldValueUpdated(event);

            if (LibConfiguration.USE_JAVASCRIPT)
            {
                this.threatCalculate(field);
            }
        }

        if (AssignChecker.isAssigned(aevent.currents))
        {
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY && !(annotation instanceof PushButtonWidgetAnnotation))
        {
            this.save();
        }
    }

    /**
     * index counts the field's widgets in the order the PDF returns them. Widgets that are not
     * buttons have no export value.
     */
    public String getExportValue(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return null;

        Annotation annot = this.getFieldAnnotation(field, index);
        if (annot != null && annot instanceof ButtonWidgetAnnotation)
        {
            return ((ButtonWidgetAnnotation)annot).getExportValue();
        }

        return null;
    }

    /**
     * The index is checked against the option list, so an out-of-range position gives null instead
     * of throwing. The value getter below does the same.
     */
    public String getChoiceFieldOptionString(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            List<FormFieldOption> options = ((ChoiceField)field).getOptions();
            if (index >= 0 && index < options.size())
            {
                return options.get(index).getString();
            }
        }

        return null;
    }

    public String getChoiceFieldOptionValue(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            List<FormFieldOption> options = ((ChoiceField)field).getOptions();
            if (index >= 0 && index < options.size())
            {
                return options.get(index).getValue();
            }
        }

        return null;
    }

    /**
     * The selected indexes come from the PDF, not from the cached option list.
     */
    public int[] getChoiceFieldSelection(String fieldName)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            return this.pdf.getSelection((ChoiceField)field);
        }

        return null;
    }

    public void addChoiceFieldItem(String fieldName, String string, String value, int index)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            this.addItem((ChoiceField)field, string, value, index);
        }
    }

    public void removeChoiceFieldItem(String fieldName, int index)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            this.removeItem((ChoiceField)field, index);
        }
    }

    public void clearChoiceFieldItems(String fieldName)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            this.clearItems((ChoiceField)field);
        }
    }

    public void setChoiceFieldItems(String fieldName, String[] strings, String[] values)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            this.setItems((ChoiceField)field, strings, values);
        }
    }

    public void setChoiceFieldSelection(String fieldName, int[] selection)
    {
        FormField field = this.getField(fieldName);
        if (field != null && field instanceof ChoiceField)
        {
            this.setSelection((ChoiceField)field, selection);
        }
    }

    /**
     * Each choice edit goes through the PDF, which returns the widgets to redraw, and then through
     * afterChoiceFieldChanged.
     */
    private void addItem(ChoiceField current, String string, String value, int index)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.addChoiceFieldItem(current, string, value, index);
        this.afterChoiceFieldChanged(current, aevent);
    }

    private void removeItem(ChoiceField current, int index)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.removeChoiceFieldItem(current, index);
        this.afterChoiceFieldChanged(current, aevent);
    }

    private void clearItems(ChoiceField current)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.clearChoiceFieldItems(current);
        this.afterChoiceFieldChanged(current, aevent);
    }

    private void setItems(ChoiceField current, String[] strings, String[] values)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.setChoiceFieldItems(current, strings, values);
        this.afterChoiceFieldChanged(current, aevent);
    }

    private void setSelection(ChoiceField current, int[] selection)
    {
        AnnotationEvent aevent = new AnnotationEvent();
        aevent.currents = this.pdf.setChoiceFieldSelection(current, selection);
        this.afterChoiceFieldChanged(current, aevent);
    }

    /**
     * Fires the update event and calculations whenever listeners exist, without checking whether
     * the value changed. The redraw and the optional save follow.
     */
    private void afterChoiceFieldChanged(ChoiceField current, AnnotationEvent aevent)
    {
        if (this.listeners != null)
        {
            FormEvent event = new FormEvent();
            event.current = current;
            this.fireFieldValueUpdated(event);

            if (LibConfiguration.USE_JAVASCRIPT)
            {
                this.threatCalculate(current);
            }
        }

        if (AssignChecker.isAssigned(aevent.currents))
        {
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);
        }

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }
    }

    public boolean isBtnFieldCommandSetImage(PushButtonWidgetAnnotation annotation)
    {
        return this.pdf.isBtnFieldCommandSetImage(annotation);
    }

    /**
     * True only if the field has widgets and every one of them has image data. A field with no
     * widgets gives false.
     */
    public boolean isPushButtonFieldHasImageData(String fieldName)
    {
        FormField field = this.getField(fieldName);
        if (field == null) return false;

        List<Annotation> listAnnots = this.getFieldAnnotations(field);
        if (AssignChecker.isEmpty(listAnnots)) return false;

        for (Annotation annot : listAnnots)
        {
            if (!this.pdf.isAnnotationHasImageData(annot)) return false;
        }

        return true;
    }

    /**
     * Only the first widget's image is written. An IOException from the stream is passed on to the
     * caller.
     */
    public boolean getPushButtonFieldFirstAnnotationImageData(String fieldName, OutputStream outputStream) throws IOException
    {
        FormField field = this.getField(fieldName);
        if (field == null) return false;

        List<Annotation> listAnnots = this.getFieldAnnotations(field);
        if (AssignChecker.isEmpty(listAnnots)) return false;

        return this.pdf.getAnnotationImageData(listAnnots.get(0), outputStream);
    }

    /**
     * Records the field's first widget as waiting for an image, but only when it is a push button
     * set to take an image. In any other case an earlier record is kept.
     */
    public void registNowWorkingImageField(String fieldName)
    {
        if (!this.hasFormFields()) return;

        FormField field = this.acroForm.findByTitle(fieldName);
        if (!(field instanceof PushButtonField)) return;

        List<Annotation> listAnnots = this.pdf.getFieldAnnotations(field);
        if (!AssignChecker.isEmpty(listAnnots) && listAnnots.get(0) instanceof PushButtonWidgetAnnotation)
        {
            PushButtonWidgetAnnotation annot = (PushButtonWidgetAnnotation)listAnnots.get(0);
            if (!this.isBtnFieldCommandSetImage(annot)) return;

            this.registNowWorkingImageField(annot);
        }
    }

    public void registNowWorkingImageField(PushButtonWidgetAnnotation annotation)
    {
        // A widget on page 3 with reference 17 is stored as "3#17".
        this.nowWorkingImageFieldTag = annotation.getPage() + "#" + annotation.getRefNo();
    }

    /**
     * Reading clears the tag whatever the outcome, so a pending widget is returned at most once
     * and only for the page it was recorded on. A malformed tag is logged and gives null.
     */
    public PushButtonWidgetAnnotation getClearNowWorkingImageField(int page)
    {
        String tag = this.nowWorkingImageFieldTag;
        this.nowWorkingImageFieldTag = null;

        if (AssignChecker.isEmpty(tag)) return null;

        // tag format : page#refNo
        String[] parts = tag.split("#");
        try
        {
            int tagPage = Integer.parseInt(parts[0]);
            int refNo = Integer.parseInt(parts[1]);
            if (tagPage != page) return null;

            // The widget is searched only among annotations already looked up for that page.
            Annotation annot = this.pdf.getAnnotationService().findFromLookuped(tagPage, refNo);
            if (annot != null && annot instanceof PushButtonWidgetAnnotation)
            {
                return (PushButtonWidgetAnnotation)annot;
            }

            return null;
        }
        catch (Exception e)
        {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * Applies one image file to every push-button widget of the field, each with its own redraw
     * and optional save. Throws if there is no tree, the title is unknown, the file is missing, or
     * the field has no push-button widget.
     */
    public void setBtnFieldImage(String fieldName, String imagePath) throws PDFException
    {
        if (this.acroForm == null) throw new PDFException("AcroForm is null");

        FormField field = this.acroForm.findByTitle(fieldName);
        if (field == null) throw new PDFException("Target Field is invaild");

        File file = new File(imagePath);
        if (!file.exists()) throw new PDFException("File not exists");

        boolean applied = false;

        List<Annotation> listAnnots = this.getFieldAnnotations(field);
        if (AssignChecker.isAssigned(listAnnots))
        {
            for (Annotation annot : listAnnots)
            {
                if (annot instanceof PushButtonWidgetAnnotation)
                {
                    this.setBtnFieldImage((PushButtonWidgetAnnotation)annot, file.getAbsolutePath(), true);
                    applied = true;
                }
            }
        }

        if (!applied) throw new PDFException("Target Field has no appearence");
    }

    public void setBtnFieldImage(Map<String, String> requests) throws PDFException
    {
        // Batch image setting is refused when this thread's looper is the main looper.
        if (Looper.getMainLooper() == Looper.myLooper())
        {
            throw new PDFException("You must do not call this method on UI Thread");
        }

        if (this.acroForm == null) throw new PDFException("AcroForm is null");

        List<Annotation> listAnnotsTotal = new ArrayList<Annotation>();

        Set<String> names = requests.keySet();
        if (AssignChecker.isEmpty(names)) throw new PDFException("Empty Request");

        // Requests are checked one at a time. A bad name or path throws partway, leaving images on
        // earlier fields applied but without the batch redraw or save.
        for (String name : names)
        {
            String imagePath = requests.get(name);

            FormField field = this.acroForm.findByTitle(name);
            if (field == null) throw new PDFException("Target Field is invaild : " + name);

            File file = new File(imagePath);
            if (!file.exists()) throw new PDFException("File not exists");

            boolean applied = false;

            List<Annotation> listAnnots = this.getFieldAnnotations(field);
            if (AssignChecker.isAssigned(listAnnots))
            {
                for (Annotation annot : listAnnots)
                {
                    if (annot instanceof PushButtonWidgetAnnotation)
                    {
                        applied = true;
                        // notify false defers the redraw and save to the single batch event that
                        // follows the loop.
                        this.setBtnFieldImage((PushButtonWidgetAnnotation)annot, file.getAbsolutePath(), false);
                        listAnnotsTotal.add(annot);
                    }
                }
            }

            if (!applied) throw new PDFException("Target Field has no appearence");
        }

        if (AssignChecker.isAssigned(listAnnotsTotal))
        {
            AnnotationEvent aevent = new AnnotationEvent();
            aevent.currents = listAnnotsTotal;
            this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);

            if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
            {
                this.save();
            }
        }
    }

    /**
     * Sets the image path on the widget, asks the PDF to insert the image, and then checks that
     * image data is present; either failure throws. With notify, one appearance event and an
     * optional save follow.
     */
    public void setBtnFieldImage(PushButtonWidgetAnnotation current, String imagePath, boolean notify) throws PDFException
    {
        current.setImageIconPath(imagePath);

        if (!this.pdf.setBtnFieldImage(current)) throw new PDFException("Insertion Failure");

        if (!this.pdf.isAnnotationHasImageData(current)) throw new PDFException("Insertion Failure");

        if (!notify) return;

        AnnotationEvent aevent = new AnnotationEvent();
        aevent.current = current;
        this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(aevent);

        if (LibConfiguration.SAVE_FORMFIELD_IMMEDIATELY)
        {
            this.save();
        }
    }
}
