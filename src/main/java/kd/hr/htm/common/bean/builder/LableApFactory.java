/*
 * Builds LabelAp controls for dynamically drawn forms through the nested Builder; the outer class
 * only holds the builder and cannot be instantiated.
 */
package kd.hr.htm.common.bean.builder;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

/**
 * Builds label controls for dynamically drawn forms.
 */
public class LableApFactory {

    private LableApFactory() {
    }

    /**
     * Fluent builder of a {@link LabelAp} whose key and id are the given key. Unset properties
     * keep the control's defaults.
     */
    public static class Builder {
        private final String key;
        private String label;
        private String backColor;
        private String foreColor;
        private String height;
        /**
         * Can only be switched on; no setter turns it off again.
         */
        private boolean clickable;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setBackColor(String backColor) {
            this.backColor = backColor;
            return this;
        }

        public Builder setForeColor(String foreColor) {
            this.foreColor = foreColor;
            return this;
        }

        public Builder setHeight(String height) {
            this.height = height;
            return this;
        }

        public Builder setClickable() {
            this.clickable = true;
            return this;
        }

        /**
         * Each call makes a new LabelAp. A property left null, or clickable left false, is not
         * applied, so the control keeps its default.
         */
        public LabelAp build() {
            LabelAp labelAp = new LabelAp();
            labelAp.setKey(key);
            // The id equals the key, so two labels built with the same key share both.
            labelAp.setId(key);
            if (label != null) {
                labelAp.setName(new LocaleString(label));
            }
            if (backColor != null) {
                labelAp.setBackColor(backColor);
            }
            if (foreColor != null) {
                labelAp.setForeColor(foreColor);
            }
            if (height != null) {
                labelAp.setHeight(height);
            }
            if (clickable) {
                labelAp.setClickable(true);
            }
            return labelAp;
        }
    }
}
