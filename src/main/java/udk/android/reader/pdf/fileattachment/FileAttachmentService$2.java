package udk.android.reader.pdf.fileattachment;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import udk.android.util.PlainProcessCallback;
import udk.android.widget.FileDialog;

/**
 * uiAttachFile 의 확인 단추: 고른 첫 파일을 붙인다 (없으면 아무것도 하지 않는다).
 */
final class FileAttachmentService$2 implements DialogInterface.OnClickListener {
   final FileAttachmentService this$0;
   final FileDialog val$fileDialog;
   final Context val$context;
   final PlainProcessCallback val$b;

   FileAttachmentService$2(FileAttachmentService this$0, FileDialog fileDialog, Context context, PlainProcessCallback b) {
      this.this$0 = this$0;
      this.val$fileDialog = fileDialog;
      this.val$context = context;
      this.val$b = b;
   }

   public void onClick(DialogInterface dialog, int which) {
      List<File> files = this.val$fileDialog.getCheckedFiles();
      if (files == null || files.isEmpty()) return;
      this.val$fileDialog.dismiss();
      new FileAttachmentService$2$1(this, files.get(0)).run();
   }
}
