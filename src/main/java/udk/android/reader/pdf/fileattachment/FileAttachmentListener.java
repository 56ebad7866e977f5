/*
 * Callback that previews an extracted attachment, given its file path and content type.
 */
package udk.android.reader.pdf.fileattachment;

public interface FileAttachmentListener {

    void onPreview(String filePath, String contentType);
}
