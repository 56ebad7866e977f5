/*
 * Event data for form callbacks; every field is public and stays null unless the sender sets it.
 */
package udk.android.reader.pdf.form;

import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;

public class FormEvent {

    public String uri;
    public List<FormField> currents;
    public Annotation caller;
    public FormField current;
}
