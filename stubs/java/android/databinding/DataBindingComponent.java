// Stand-in for the Android data binding runtime 3.1: DataBindingComponent, the holder of instance
// binding adapters; the app's adapters are all static, so it has no members.
package android.databinding;

public interface DataBindingComponent {
}
