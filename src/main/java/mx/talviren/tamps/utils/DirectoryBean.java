/*
 * Represents a directory entry for icon-and-text list views, identified by a name and an integer
 * idu and flagged when it holds new files. The four constructors differ only in how the icon is
 * supplied: as an Icon, as none, as a file path loaded into an ImageIcon, or as an ImageIcon. The
 * name doubles as the display text and the toString value, and equality uses name and idu only.
 */
package mx.talviren.tamps.utils;

import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DirectoryBean implements ObjectListViewInterface {

    static final long serialVersionUID=4L;
    private final String name;
    private final int idu;
    /**
     * Only mutable field; it is not part of equals or hashCode, so changing the icon keeps a
     * bean's place in a hash set.
     */
    private Icon ico;
    private final boolean newFiles;

    public DirectoryBean(String _name, int _idu, boolean newFiles, Icon _ico) {
        this.name = _name;
        this.idu = _idu;
        this.ico = _ico;
        this.newFiles = newFiles;
    }

    public DirectoryBean(String _name, int _idu, boolean newFiles) {
        this.name = _name;
        this.idu = _idu;
        this.newFiles = newFiles;
        this.ico = null;
    }

    public DirectoryBean(String _name, int _idu, boolean newFiles, String _ico) {
        this.name = _name;
        this.idu = _idu;
        this.newFiles = newFiles;
        this.setPathIcon(_ico);
    }

    public DirectoryBean(String _name, int _idu, boolean newFiles, ImageIcon _ico) {
        this.name = _name;
        this.idu = _idu;
        this.newFiles = newFiles;
        setImageIcon(_ico);
    }

    @Override
    public Icon getIcon() {
        return ico;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public void setIcon(Icon ico) {
        this.ico = ico;
    }

    @Override
    public void setImageIcon(ImageIcon ico) {
        this.ico = ico;
    }

    @Override
    public void setPathIcon(String path) {
        this.ico = new ImageIcon(path);
    }

    /**
     * Does nothing: the name is final, so the displayed text cannot change.
     */
    @Override
    public void setText(String txt) {

    }

    public String getName() {
        return name;
    }

    public int getIdu() {
        return idu;
    }

    public boolean isNewFiles() {
        return newFiles;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // For a null name and idu 2: 41 * (41 * 3 + 0) + 2 = 5045.
        hash = 41 * hash + Objects.hashCode(this.name);
        hash = 41 * hash + this.idu;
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
        final DirectoryBean other = (DirectoryBean) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (this.idu != other.idu) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return name;
    } 

}
