/*
 * Describes one stored file for list views. A final name and integer idd fix its identity, while
 * uploader and owner ids, version numbers, upload date, content hash, title, keywords, abstract
 * and owner name are filled in later through setters. The constructors mirror those of the
 * directory entry, differing only in how the icon is given. Equality and hashing use name and idd,
 * so two beans for the same file with different versions or metadata compare equal.
 */
package mx.talviren.tamps.utils;

import java.util.Date;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class FileBean implements ObjectListViewInterface {
    
    static final long serialVersionUID=4L;
    private final String name;
    private final int idd;
    /**
     * Apart from ico, the fields below are left at their defaults (0 or null) by every constructor
     * until their setters run.
     */
    private int idUploader;
    private int idOwner;
    private int version;
    private int lastVersion;
    private Date uploadedDate;
    private byte[] hash;
    private Icon ico;
    private String title;
    private String keywords;
    private String _abstract;
    private String ownerName;

    public FileBean( String _name, int _idd) {
        this.name = _name;
        this.idd = _idd;
        this.ico = null;
            
    }

    public FileBean(String _name, int _idd, Icon _ico) {
        this.name = _name;
        this.idd = _idd;
        this.ico = _ico;
    }

    public FileBean(String _name, int _idd, String _ico) {
        this.name = _name;
        this.idd = _idd;
        this.setPathIcon(_ico);
    }

    public FileBean(String _name, int _idd, ImageIcon _ico) {
        this.name = _name;
        this.idd = _idd;
        setImageIcon(_ico);
    }

    public int getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(int lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getName() {
        return name;
    }

    public int getIdd() {
        return idd;
    }

    public int getIdUploader() {
        return idUploader;
    }

    public void setIdUploader(int idUploader) {
        this.idUploader = idUploader;
    }
 
    public int getIdOwner() {
        return idOwner;
    }

    public void setIdOwner(int idOwner) {
        this.idOwner = idOwner;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getUploadedDate() {
        return uploadedDate;
    }

    /**
     * Stored by reference, so a caller mutating the Date it passed changes this bean's upload
     * date.
     */
    public void setUploadedDate(Date uploaded) {
        this.uploadedDate = uploaded;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter this bean's stored hash
     * bytes.
     */
    public byte[] getHash() {
        return hash;
    }

    /**
     * Keeps the caller's array without copying it.
     */
    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + Objects.hashCode(this.name);
        // For a null name and idd 1: 97 * (97 * 5 + 0) + 1 = 47046.
        hash = 97 * hash + this.idd;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileBean other = (FileBean) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        // Version, dates, hash bytes and other metadata are ignored, matching hashCode.
        if (this.idd != other.idd) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public Icon getIcon() {
        return this.ico;
    }

    @Override
    public String getText() {
        return this.name;
    }

    @Override
    public void setIcon(Icon ico) {
        this.ico=ico;
    }

    @Override
    public void setImageIcon(ImageIcon ico) {
        this.ico=ico;
    }

    @Override
    public void setPathIcon(String path) {
        this.ico=new ImageIcon(path);
    }

    /**
     * Does nothing: the name is final and serves as the displayed text.
     */
    @Override
    public void setText(String text) {
        
    }
    
    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getAbstract() {
        return _abstract;
    }

    /**
     * Stored as _abstract because abstract is a reserved word in Java.
     */
    public void setAbstract(String _abstract) {
        this._abstract = _abstract;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

}
