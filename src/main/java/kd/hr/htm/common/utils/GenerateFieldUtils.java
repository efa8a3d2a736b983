package kd.hr.htm.common.utils;

import kd.bos.dataentity.metadata.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.control.FieldAp;
import kd.sdk.hr.hspm.common.enums.FieldTypeEnum;
import kd.sdk.hr.htm.common.dto.DrawFormFieldDto;

/**
 * Turns a {@link DrawFormFieldDto} into a field control or a dynamic entity property.
 */
public final class GenerateFieldUtils {

    private GenerateFieldUtils() {
    }

    /** mainType or fieldAp may be null when only the other one is used. */
    public static Executor generateExcutor(DrawFormFieldDto dto, MainEntityType mainType, FieldAp fieldAp) {
        return new Executor(dto, mainType, fieldAp);
    }

    public static class Executor {
        private final DrawFormFieldDto dto;
        private final MainEntityType mainType;
        private final FieldAp fieldAp;

        private Executor(DrawFormFieldDto dto, MainEntityType mainType, FieldAp fieldAp) {
            this.dto = dto;
            this.mainType = mainType;
            this.fieldAp = fieldAp;
        }

        /** Makes fieldAp a field of the dto's kind, locked and must-input as the dto says. */
        public void create() {
            if (fieldAp == null) {
                return;
            }
            fieldAp.setFieldType(dto.getClassSimpleName());
            fieldAp.setLock(Boolean.TRUE.equals(dto.getLock()) ? "new,edit" : "");
            fieldAp.setMustInput(Boolean.TRUE.equals(dto.getMustInput()));
            if (isBaseData()) {
                fieldAp.setBaseEntityId(dto.getBaseEntityId());
            }
        }

        /**
         * Registers the dto's field on mainType (a reference for base data with an entity), unless it is
         * already declared.
         */
        public void addProp() {
            if (mainType == null || mainType.getProperties().containsKey(dto.getField())) {
                return;
            }
            boolean ref = isBaseData() && dto.getBaseEntityId() != null;
            mainType.addProperty(ref ? new DynamicProperty(dto.getField(), "ref", dto.getBaseEntityId(), null)
                    : new DynamicProperty(dto.getField(), "field", null, null));
        }

        private boolean isBaseData() {
            return FieldTypeEnum.BASE_DATA.getCodeSimpleName().equals(dto.getClassSimpleName());
        }
    }
}
