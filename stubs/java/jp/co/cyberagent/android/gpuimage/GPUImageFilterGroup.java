// Stand-in for the modified GPUImage library: a filter made of a list of filters.
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters = new ArrayList<>();

    public void addFilter(GPUImageFilter filter) {
        filters.add(filter);
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }

    /**
     * This does nothing here; the library rebuilds its flattened draw list.
     */
    public void updateMergedFilters() {
    }

    @Override
    public GPUImageFilterGroup newInstance() {
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (GPUImageFilter filter : filters) {
            group.addFilter(filter.newInstance());
        }
        group.setIntensity(getIntensity());
        return group;
    }
}
