package udk.android.reader.pdf.fileattachment;

/**
 * Dismisses owner.val$a first, then reports to val$b when it is set. A failure passes a null
 * Throwable.
 */
final class FileAttachmentService$2$1$1$1 implements Runnable {
   private FileAttachmentService$2$1$1 owner;
   private boolean success;

   FileAttachmentService$2$1$1$1(FileAttachmentService$2$1$1 owner, boolean success) {
      this.owner = owner;
      this.success = success;
   }

   public final void run() {
      this.owner.val$a.dismiss();
      if (this.owner.this$2.this$1.val$b != null) {
         if (this.success) {
            this.owner.this$2.this$1.val$b.onSuccess();
         } else {
            this.owner.this$2.this$1.val$b.onFailure((Throwable)null);
         }
      }
   }
}
