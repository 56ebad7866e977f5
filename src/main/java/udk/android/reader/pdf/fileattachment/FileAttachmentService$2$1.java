package udk.android.reader.pdf.fileattachment;

import android.app.ProgressDialog;

import java.io.File;

import udk.android.reader.res.Message;

/**
 * 진행 대화 상자를 띄우고 파일을 붙이는 쓰레드를 시작한다.
 */
final class FileAttachmentService$2$1 implements Runnable {
   final FileAttachmentService$2 this$1;
   final File val$file;

   FileAttachmentService$2$1(FileAttachmentService$2 this$1, File file) {
      this.this$1 = this$1;
      this.val$file = file;
   }

   public void run() {
      ProgressDialog a = ProgressDialog.show(this.this$1.val$context, null, Message.PROCESSING, true, false);
      new FileAttachmentService$2$1$1(this, a).start();
   }
}
