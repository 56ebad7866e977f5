/*
 * Checked exception for document operations, with a message and an optional underlying cause.
 */
package udk.android.reader.pdf;

public class PDFException extends Exception {
	public PDFException(String message) { super(message); }
	public PDFException(String message, Throwable cause) { super(message, cause); }
}
