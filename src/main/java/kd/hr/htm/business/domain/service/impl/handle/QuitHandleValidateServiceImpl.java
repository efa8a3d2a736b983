/*
 * Decides whether a resignation application may have its quit confirmed, and returns a Tuple whose
 * item1 is the pass flag and item2 the message to show. Both public overloads lead into one
 * private check; the id overload first loads only the fields in SELECT_FIELDS, so every field the
 * checks read must be listed there. The checks run in a fixed order and stop at the first failure:
 * rejected bill, required fields, pending quit status, processing bill status, then already
 * confirmed.
 */
package kd.hr.htm.business.domain.service.impl.handle;

import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.htm.business.domain.repository.QuitApplyHelper;
import kd.hr.htm.business.domain.service.apply.IQuitApplyValidateService;
import kd.hr.htm.business.domain.service.handle.IQuitHandleValidateService;
import kd.hr.htm.common.enums.IsConfirmedEnum;
import kd.hr.htm.common.enums.QuitStatusEnum;
import kd.hr.htm.common.utils.DynamicObjectUtil;

public class QuitHandleValidateServiceImpl implements IQuitHandleValidateService {

    /**
     * 需要查询的字段
     */
    private static final String SELECT_FIELDS = "quitstatus,auditstatus,person,personnumber,name,headsculpture,contractenddate,isconfirmed,"
            + "affaction,lastworkdate,quittype,quitreason,ahrbu,aaffiliateadminorg,aempgroup,adependency,adependencytype,billstatus";

    @Override
    public Tuple<Boolean, String> confirmQuitValidate(Long quitApplyId) {
        DynamicObject quitApply = QuitApplyHelper.getInstance().queryOne(SELECT_FIELDS, quitApplyId);
        return getConfirmQuitValidate(quitApply);
    }

    @Override
    public Tuple<Boolean, String> confirmQuitValidate(DynamicObject quitApply) {
        return getConfirmQuitValidate(quitApply);
    }

    /**
     * 获取确认离职校验信息
     *
     * @param quitApply 离职申请/实体
     * @return item1:是否通过/item2:提示信息
     */
    private Tuple<Boolean, String> getConfirmQuitValidate(DynamicObject quitApply) {
        String quitStatus = quitApply.getString("quitstatus");
        String billStatus = quitApply.getString("billstatus");
        String personName = quitApply.getString("name");
        Date contractendDate = quitApply.getDate("contractenddate");
        // The rejected-bill check runs first, so a rejected bill shows this message rather than a
        // missing-field or status message.
        if ("G".equals(quitApply.getString("billstatus"))) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("离职申请已被驳回至“待重新提交”阶段，不允许操作。",
                    "QuitHandleValidateServiceImpl_4", "hr-htm-business"));
        }
        Tuple<Boolean, String> mustInputValidate = confirmQuitMustInputValidate(quitApply);
        // The must-input message is passed on unchanged as the failure text.
        if (Boolean.FALSE.equals(mustInputValidate.item1)) {
            return Tuple.create(Boolean.FALSE, mustInputValidate.item2);
        }

        if (!QuitStatusEnum.PENDING.getStatus().equals(quitStatus)) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可对离职状态为“待离职”的单据进行操作。",
                    "QuitHandleValidateServiceImpl_0", "hr-htm-business"));
        }
        // 单据状态无效值
        if (!IQuitApplyValidateService.getInstance().isProcessing(billStatus)) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("只可对单据状态为”已提交/审批中/审批通过（待生效）”的单据进行操作。",
                    "QuitHandleValidateServiceImpl_1", "hr-htm-business"));
        }
        // 已经确认过离职
        if (IsConfirmedEnum.CONFIRMED.getStatus().equals(quitApply.getString("isconfirmed"))) {
            // The message shows the day after the contract end date, so an end date of day N is
            // shown as effective on day N+1; an empty date is not shifted.
            Date contractendNextDate = contractendDate;
            if (!HRObjectUtils.isEmpty(contractendNextDate)) {
                contractendNextDate = HRDateTimeUtils.addDay(contractendDate, 1L);
            }
            return Tuple.create(Boolean.FALSE,
                    String.format(ResManager.loadKDString("“%1$s”已成功确认离职，离职将于“%2$s”正式生效，无需重复操作。",
                                    "QuitHandleValidateServiceImpl_2", "hr-htm-business"),
                            personName, HRDateTimeUtils.format(contractendNextDate, "yyyy-MM-dd")));
        }
        // On success the message is an empty string, not null.
        return Tuple.create(Boolean.TRUE, "");
    }

    @Override
    public Tuple<Boolean, String> confirmQuitMustInputValidate(DynamicObject quitApplyDy) {
        //必录字段
        Set<String> mustInputFiledsSet = ImmutableSet.of("affaction", "contractenddate", "ahrbu", "aaffiliateadminorg", "aempgroup");
        // affaction, contractenddate, ahrbu, aaffiliateadminorg and aempgroup must be filled;
        // contractenddate is also used for the already-confirmed message.
        return DynamicObjectUtil.mustInputValidate(quitApplyDy, mustInputFiledsSet);
    }
}
