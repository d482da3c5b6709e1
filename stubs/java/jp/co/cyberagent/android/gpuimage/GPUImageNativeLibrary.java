// Stand-in for the modified GPUImage library: its native off-screen renderer; returns a copy of the bitmap unfiltered.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImageNativeLibrary {
    public static Bitmap applyFilter(Context context, Bitmap bitmap, GPUImageFilter filter) {
        return bitmap.copy(bitmap.getConfig(), true);
    }
}
