/*
 * Commits or uncommits quit applications by primary key values; callers obtain the implementation
 * through ServiceFactory.
 */
package kd.hr.htm.business.application;

public interface IQuitApplyApplication {
    static IQuitApplyApplication getInstance() {
        return ServiceFactory.getService(IQuitApplyApplication.class);
    }

    void commitQuitApply(Object[] pkVals);
    void uncommitQuitApply(Object[] pkVals);
}
