/*
 * Hook that receives a form's root field tree and returns an AcroForm to use in its place.
 */
package udk.android.reader.pdf.form;

public interface FormLookupFilter {

    AcroForm filter(AcroForm source);
}
