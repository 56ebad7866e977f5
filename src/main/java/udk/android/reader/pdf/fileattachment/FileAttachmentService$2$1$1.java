package udk.android.reader.pdf.fileattachment;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * 파일을 붙이고 결과를 UI 쓰레드에서 알린다 (FileAttachmentService$2$1$1$1).
 */
final class FileAttachmentService$2$1$1 extends Thread {
   final FileAttachmentService$2$1 this$2;
   final ProgressDialog val$a;

   FileAttachmentService$2$1$1(FileAttachmentService$2$1 this$2, ProgressDialog a) {
      this.this$2 = this$2;
      this.val$a = a;
   }

   public void run() {
      boolean success = this.this$2.this$1.this$0.attachFile(null, this.this$2.val$file, false);
      new Handler(Looper.getMainLooper()).post(new FileAttachmentService$2$1$1$1(this, success));
   }
}
