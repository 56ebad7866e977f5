package udk.android.reader.pdf.form;

import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;

public class FormEvent {
	public String uri;
	public FormField current;
	public List<FormField> currents;
	public Annotation caller;
}
