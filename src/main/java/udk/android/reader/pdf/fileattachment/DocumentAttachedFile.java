package udk.android.reader.pdf.fileattachment;

/**
 * 문서 수준의 첨부 파일 (EmbeddedFiles 이름 트리의 항목; name 이 그 키)
 */
public class DocumentAttachedFile extends AttachedFile {
}
