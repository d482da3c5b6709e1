/*
 * Declares an item that can travel in a Parcel and has a string key and an image URL string.
 */
package ly.kite.imagepicker;

import android.os.Parcelable;

public interface ISelectableItem extends Parcelable
{
  String getKey();
  String getImageURLString();
}
