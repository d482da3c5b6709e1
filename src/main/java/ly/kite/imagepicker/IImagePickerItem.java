/*
 * Declares a picker entry that has a label, a parent key, a thumbnail loaded into an ImageView, an
 * image URL and a selectable item.
 */
package ly.kite.imagepicker;

import android.content.Context;
import android.widget.ImageView;

import java.util.LinkedHashMap;

public interface IImagePickerItem
  {
  String getKeyIfParent();
  String getLabel();

  void loadThumbnailImageInto( Context context, ImageView imageView );

  ISelectableItem getSelectableItem();

  String getImageURLString();

  /**
   * The caller passes the currently selected items in a map keyed by string.
   */
  int getSelectedCount( LinkedHashMap<String, ISelectableItem> selectedItemHashMap );
  }
