// Stand-in for the host platform: one change record: the change mode and the row to be saved.
package kd.sdk.hr.hpfs.business.perchg.executor.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ChgRecordEntryDto {

    private final String chgMode;
    private final DynamicObject dataDy;

    public ChgRecordEntryDto(String chgMode, DynamicObject dataDy) {
        this.chgMode = chgMode;
        this.dataDy = dataDy;
    }

    public String getChgMode() {
        return chgMode;
    }

    public DynamicObject getDataDy() {
        return dataDy;
    }
}
