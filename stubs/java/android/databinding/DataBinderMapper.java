// Stand-in for the Android data binding runtime 3.1: DataBinderMapper, the hook that turns a layout
// id (or a root tag "layout/<name>_0") into the layout's binding class.
package android.databinding;

import android.view.View;

public abstract class DataBinderMapper {

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract int getLayoutId(String tag);
}
