/*
 * Manages files embedded in an open PDF: attaching, listing, deleting and exporting them, plus
 * Android dialogs that drive those steps. The plain operations delegate to the PDF object, and
 * attaching under a name already present first deletes the existing entry. Listing can also gather
 * files carried by file-attachment annotations, which are read from the annotation service's cache
 * and turned into Actions. The ui methods show a FileDialog or AlertDialog, run the work
 * (sometimes on a background thread), then report through a callback or a Toast. Preview depends
 * on an optional listener set through setListener, and it exports the file into the media temp
 * directory first.
 */
package udk.android.reader.pdf.fileattachment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.FileAttachmentAnnotation;
import udk.android.reader.res.Message;
import udk.android.util.AndroidFileUtil;
import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.CloseUtil;
import udk.android.util.LogUtil;
import udk.android.util.PlainProcessCallback;
import udk.android.util.ProcessCallback;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;
import udk.android.widget.FileDialog;

public class FileAttachmentService {

    /**
     * Document that every operation delegates to; set once in the constructor.
     */
    private PDF pdf;
    /**
     * Annotation types the cache queries are limited to. It holds only FileAttachmentAnnotation,
     * so page counts and page lists skip every other annotation kind.
     */
    private List<Class<? extends Annotation>> annotationClasses;
    /**
     * Optional receiver for previews; while it is null, isPreviewable returns false and preview
     * does nothing.
     */
    private FileAttachmentListener listener;

    public FileAttachmentService(PDF pdf) {
        // Construction fails with an Error, not an exception, when the library configuration
        // disables data extraction, so no instance exists without that permission.
        if (!LibConfiguration.USE_EXTRACT_DATA) {
            throw new Error(Message.ERROR_NO_PERMISSION);
        }

        this.pdf = pdf;
        this.annotationClasses = new ArrayList<Class<? extends Annotation>>();
        this.annotationClasses.add(FileAttachmentAnnotation.class);
    }

    /**
     * Uses the file's own name as the attachment name; e.g. /sdcard/a.txt is attached as a.txt,
     * replacing any attachment already named a.txt.
     */
    public boolean attachFile(String desc, File file, boolean chooseable) {
        return attachFile(file.getName(), desc, file, chooseable);
    }

    public boolean attachFile(String name, String desc, File file, String mimeType, boolean chooseable) {
        // An existing attachment with the same name is removed first so the document keeps one
        // entry per name; the delete result is ignored, so the attach still runs after a failed
        // delete.
        if (isAttachedFile(name)) {
            deleteAttachedFile(name);
        }
        return this.pdf.attachFile(name, desc, file, mimeType, chooseable);
    }

    public boolean attachFile(String name, String desc, File file, boolean chooseable) {
        // The MIME type is guessed from the file by AndroidFileUtil.
        return attachFile(name, desc, file, AndroidFileUtil.guessMimeType(file), chooseable);
    }

    /**
     * Every entry whose name matches is deleted, but the return value reflects only the last
     * matching deletion; with no match or no list it is false.
     */
    public boolean deleteAttachedFile(String name) {

        List<DocumentAttachedFile> attachedFileList = getAttachedFileList();
        boolean result = false;

        if (AssignChecker.isAssigned(attachedFileList)) {
            for (DocumentAttachedFile attachedFile : attachedFileList) {
                if (attachedFile.getName().equals(name)) {
                    result = deleteAttachedFile(attachedFile);
                }
            }
        }

        return result;
    }

    public boolean deleteAttachedFile(DocumentAttachedFile attachedFile) {
        return this.pdf.deleteAttachedFile(attachedFile);
    }

    /**
     * Writes an Action's content to a file path. Any Throwable, including a path that can't be
     * opened, is logged and yields false, and the stream is closed either way.
     */
    public boolean exportAttachedFile(Action action, String destFilePath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFilePath);
            action.writeContentToStream(fos);
            return true;
        } catch (Throwable e) {
            LogUtil.e(e);
        } finally {
            CloseUtil.close(fos);
        }
        return false;
    }

    public boolean exportAttachedFileData(DocumentAttachedFile attachedFile, String destFilePath) {
        return this.pdf.exportAttachedFileData(attachedFile, destFilePath);
    }

    public List<DocumentAttachedFile> getAttachedFileList() {
        return this.pdf.getAttachedFileList();
    }

    /**
     * Builds one list: document-level attachments first, then one entry per file-attachment
     * annotation whose action is an embedded file, page by page in cache order. Only cached
     * annotation data is read, and the class filter narrows both the page count and each page's
     * annotations.
     */
    public List<AttachedFile> getAttachedFileListIncludeAnnots() {
        List<AttachedFile> attachedFileList = new ArrayList<AttachedFile>();

        attachedFileList.addAll(this.pdf.getAttachedFileList());

        AnnotationService annotationService = this.pdf.getAnnotationService();
        final int pageCount = annotationService.getAnnotationPageCountFromCached(null, this.annotationClasses);
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Annotation> annotationList = annotationService
                    .getAnnotationsFromCached(annotationService
                            .getAnnotationPageFromCached(pageIndex, null, this.annotationClasses), null,
                    this.annotationClasses);
            for (Annotation annotation : annotationList) {
                // Annotations that yield no Action are skipped by the null check below.
                Action action = Action.fromAnnotation(this.pdf, annotation, null);

                // kind 17: embedded file action
                if (action != null && action.getKind() == 17) {
                    AnnotationAttachedFile attachedFile = new AnnotationAttachedFile();

                    // Both the display name and the file name come from the action's destination
                    // URI.
                    attachedFile.setName(action.getDestURI());
                    attachedFile.setFileName(action.getDestURI());
                    attachedFile.setDesc(action.getFileDesc());
                    attachedFile.setMimeType(action.getContentType());
                    attachedFile.setSize(action.getFileSize());
                    attachedFile.setCreationDate(action.getFileCreationDate());
                    attachedFile.setModDate(action.getFileModDate());
                    // Keeps the source annotation so callers can tell these entries apart from
                    // document-level attachments.
                    attachedFile.setFromAnnotation(annotation);

                    attachedFileList.add(attachedFile);
                }
            }
        }

        return attachedFileList;
    }

    public boolean isAttachedFile(File file) {
        return isAttachedFile(file.getName());
    }

    /**
     * The name match is exact and case-sensitive via String.equals, and the method returns true on
     * the first hit.
     */
    public boolean isAttachedFile(String name) {

        List<DocumentAttachedFile> attachedFileList = getAttachedFileList();
        if (AssignChecker.isAssigned(attachedFileList)) {
            for (DocumentAttachedFile attachedFile : attachedFileList) {
                if (attachedFile.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPreviewable() {
        return this.listener != null;
    }

    public void preview(final String destFilePath, final String contentType) {
        if (this.listener != null) {
            this.listener.onPreview(destFilePath, contentType);
        }
    }

    public void setListener(FileAttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * Lets the user pick a file, then attaches the first checked file, with no description, on a
     * worker thread behind a progress dialog. The result is posted back to the main looper, so the
     * dialog is dismissed and the optional callback runs on the UI thread.
     */
    public void uiAttachFile(final Context context, final PlainProcessCallback callback) {
        final FileDialog fileDialog = new FileDialog(
                context,
                Environment.getExternalStorageDirectory(),
                Environment.getRootDirectory(),
                null,
                false,
                false,
                true
        );
        fileDialog.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<File> files = fileDialog.getCheckedFiles();
                // With nothing checked, the click is ignored and the file dialog stays open.
                if (files == null || files.isEmpty()) return;
                fileDialog.dismiss();
                final File file = files.get(0);
                // The progress dialog is indeterminate and can't be canceled, so it closes only
                // when the posted Runnable runs.
                final ProgressDialog progressDialog = ProgressDialog.show(context, null, Message.PROCESSING, true, false);
                new Thread() {
                    @Override
                    public void run() {
                        // Resolves to attachFile(desc, file, chooseable), so the attachment is
                        // named after the file.
                        final boolean success = FileAttachmentService.this.attachFile(null, file, false);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                if (callback != null) {
                                    if (success) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onFailure(null);
                                    }
                                }
                            }
                        });
                    }
                }.start();
            }
        });
        fileDialog.show();
    }

    /**
     * Asks for confirmation and deletes only on the positive button; the callback then gets
     * onSuccess or onFailure(null). Cancel just closes the dialog without calling back.
     */
    public void uiDeleteAttachedFile(final Context context, final DocumentAttachedFile attachedFile, final PlainProcessCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(Message.WOULDYOU_DELETE_THIS_FILE)
                .setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (FileAttachmentService.this.deleteAttachedFile(attachedFile)) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(null);
                        }
                    }
                })
                .setNegativeButton(Message.CANCEL, null)
                .show();
    }

    /**
     * Saves an Action's content to a path the user picks, starting in external storage with the
     * action's destination URI as the suggested name.
     */
    public void uiExportAttachedFile(final Context context, final Action action) {

        final String fileName = action.getDestURI();

        // 파일명 미리 채워줌
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName);
        final FileDialog fileDialog = new FileDialog(
                context,
                file,
                Environment.getExternalStorageDirectory(),
                null,
                false,
                true,
                true
        );
        fileDialog.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<File> fileList = fileDialog.getCheckedFiles();
                if (AssignChecker.isAssigned(fileList)) {
                    File file = fileList.get(0);
                    // On failure the dialog stays open so another path can be chosen; only a
                    // successful save dismisses it.
                    if (FileAttachmentService.this.exportAttachedFile(action, file.getAbsolutePath())) {
                        fileDialog.dismiss();
                        Toast.makeText(context, Message.SAVED + " - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, Message.FAILED_TO_SAVE, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        fileDialog.show();
    }

    /**
     * Writes the Action's content to destFilePath in the background under a progress dialog, then
     * reports the outcome through the optional callback.
     */
    public void uiExportAttachedFile(final Context context, final Action action, final String destFilePath,
                                     final PlainProcessCallback callback) {

        // Carries any Throwable from the writing Runnable to the completion Runnable; a null value
        // there means success.
        final StateObject<Throwable> state = new StateObject<Throwable>();
        ThreadUtil.uiBackgroundExecuteWithProgressDialog(
                context,
                Message.PROCESSING,
                new Runnable() {
                    @Override
                    public void run() {
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(destFilePath);
                            action.writeContentToStream(fos);
                        } catch (Throwable e) {
                            LogUtil.e(e);
                            state.value = e;
                        } finally {
                            CloseUtil.close(fos);
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (state.value != null) {
                                callback.onFailure(state.value);
                            } else {
                                callback.onSuccess();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Follows the same dialog flow as the Action variant, but exports through the PDF's
     * attached-file data. It reports the chosen File, or an Exception carrying the failure
     * message, to the optional callback.
     */
    public void uiExportAttachedFile(final Context context, final DocumentAttachedFile attachedFile,
                                     final ProcessCallback<File, Exception> callback) {

        final String fileName = attachedFile.getFileName();

        // 파일명 미리 채워줌
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + fileName);
        final FileDialog fileDialog = new FileDialog(
                context,
                file,
                Environment.getExternalStorageDirectory(),
                null,
                false,
                true,
                true
        );
        fileDialog.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<File> fileList = fileDialog.getCheckedFiles();
                if (AssignChecker.isAssigned(fileList)) {
                    File file = fileList.get(0);
                    // Success dismisses the dialog and shows the saved path; failure keeps the
                    // dialog open and shows the failure message.
                    if (FileAttachmentService.this.exportAttachedFileData(attachedFile, file.getAbsolutePath())) {
                        fileDialog.dismiss();
                        Toast.makeText(context, Message.SAVED + " - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onSuccess(file);
                        }
                    } else {
                        Exception exception = new Exception(Message.FAILED_TO_SAVE);
                        Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onFailure(exception);
                        }
                    }
                }
            }
        });
        fileDialog.show();
    }

    /**
     * Offers Preview only when a listener is set and always offers Save as file. Delete is offered
     * only for a FileAttachmentAnnotation caller whose name AssignChecker.inSilently finds in
     * FileAttachmentAnnotation.NAMES.
     */
    public void uiHandleAttachedFile(final Context context, final Action action) {

        final List<String> itemList = new ArrayList<String>();

        if (isPreviewable()) {
            itemList.add(Message.PREVIEW);
        }

        itemList.add(Message.SAVE_AS_FILE);

        if (action.getCaller() instanceof FileAttachmentAnnotation &&
                AssignChecker.inSilently(((FileAttachmentAnnotation) action.getCaller()).getName(), FileAttachmentAnnotation.NAMES, true)) {
            itemList.add(Message.DELETE);
        }

        new AlertDialog.Builder(context).setTitle(action.getDestURI())
                .setItems(itemList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Items are matched by their text rather than their position because the
                        // list length varies; e.g. without a listener, index 0 is Save as file.
                        if (itemList.get(which).equals(Message.PREVIEW)) {
                            uiPreviewAttachedFile(context, action);
                        } else if (itemList.get(which).equals(Message.SAVE_AS_FILE)) {
                            uiExportAttachedFile(context, action);
                        } else if (itemList.get(which).equals(Message.DELETE)) {
                            // Removal goes through the annotation service's confirm-then-remove
                            // call rather than deleting directly.
                            FileAttachmentService.this.pdf.getAnnotationService().uiRemoveAnnotationIfConfirm(context, (Annotation) action.getCaller());
                        }
                    }
                }).create().show();

        // Shown together with the menu, so the warning appears each time the menu opens.
        Toast.makeText(context, Message.OPEN_THE_ATTACHED_FILE_ONLY_IF_YOU_ARE_SURE_IT_IS_SAFE, Toast.LENGTH_SHORT).show();
    }

    /**
     * Exports the content into the media temp directory under its destination URI, then passes the
     * path and content type to the listener; a failed export is ignored without any message.
     */
    public void uiPreviewAttachedFile(final Context context, final Action action) {
        final String mediaTempDir = String.valueOf(LibConfiguration.getMediaTempDir(context));
        final String destFilePath = mediaTempDir + File.separator + action.getDestURI();
        // Skips the preview when the destination URI would place the file outside the temp
        // directory, for example a name with ../ segments.
        if (!isInsideDir(mediaTempDir, destFilePath)) {
            return;
        }

        uiExportAttachedFile(context, action, destFilePath, new PlainProcessCallback() {
            @Override
            public void onSuccess() {
                preview(destFilePath, action.getContentType());
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * Compares canonical paths, so . and .. segments and symbolic links are resolved before the
     * check. The separator is appended before startsWith so that /tmp/media2/x is not taken as
     * inside /tmp/media, and the directory itself does not count as inside. An IOException from
     * canonicalization is logged and treated as outside.
     */
    private static boolean isInsideDir(String dirPath, String filePath) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

}
