package kd.sdk.hr.htm.business.apply;

/**
 * Extension point of the employee's own quit apply.
 */
public interface IEmpQuitApplyService {

    /** Whether employees of this labour-relation type class may apply. */
    boolean laborRelTypeClsValidate(Long laborRelTypeClsId);
}
