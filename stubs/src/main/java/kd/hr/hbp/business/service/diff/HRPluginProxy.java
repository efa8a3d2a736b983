// Stand-in for the host platform: runs a call on each plugin of an extension point and returns
// the results in order.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> plugins;

    HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public <R> List<R> callReplace(Function<T, R> function) {
        List<R> results = new ArrayList<>(plugins.size());
        plugins.forEach(plugin -> results.add(function.apply(plugin)));
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        return callReplace(function);
    }
}
