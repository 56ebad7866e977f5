/*
 * Base record for an attached file's metadata: name, file name, description, MIME type, size in
 * bytes, and creation and modification dates. Subclasses add where the file came from. Every field
 * starts null or zero, is filled only through setters and is never checked, and a passed Date is
 * stored by reference, so later changes to it show here.
 */
package udk.android.reader.pdf.fileattachment;

import java.util.Date;

/**
 * 문서에 붙은 파일의 정보
 */
public abstract class AttachedFile {

    private String name;
    private String fileName;
    private String desc;
    private String mimeType;
    private long size;
    private Date creationDate;
    private Date modDate;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public void setDesc(String desc) { this.desc = desc; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public void setSize(long size) { this.size = size; }

    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }

    public void setModDate(Date modDate) { this.modDate = modDate; }
}
