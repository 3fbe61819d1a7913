/*
 * Contract for serializable items shown in a list view as an icon plus text, with three ways to
 * set the icon.
 */
package mx.talviren.tamps.utils;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public interface ObjectListViewInterface extends Serializable{
    public Icon getIcon ();
    public String getText();
    public void setIcon(Icon ico);
    public void setText(String text);
    public void setImageIcon(ImageIcon ico);
    public void setPathIcon(String path);
   
    @Override
    public String toString();
}
