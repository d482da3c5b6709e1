package android.databinding;

/**
 * The app's entry into the data binding runtime: DataBindingUtil asks this mapper, which asks the
 * app module's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.welrovik.filterloop.DataBinderMapperImpl());
    }
}
