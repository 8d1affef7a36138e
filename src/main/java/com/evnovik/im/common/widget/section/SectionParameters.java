/*
 * Immutable layout settings for one section, built through the Builder; StatelessSection reads the
 * package-private fields directly.
 */
package com.evnovik.im.common.widget.section;

/**
 * The layouts of a section: its item rows, and the optional header and footer.
 */
public final class SectionParameters {
    final int itemResourceId;
    /**
     * Integer rather than int so null can mark the header as absent, which is what hasHeader
     * tests.
     */
    final Integer headerResourceId;
    final Integer footerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
        this.footerResourceId = builder.footerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int itemResourceId;
        private Integer headerResourceId;
        private Integer footerResourceId;

        public Builder itemResourceId(int id) {
            this.itemResourceId = id;
            return this;
        }

        /** Null: no header. */
        public Builder headerResourceId(Integer id) {
            this.headerResourceId = id;
            return this;
        }

        /** Null: no footer. */
        public Builder footerResourceId(Integer id) {
            this.footerResourceId = id;
            return this;
        }

        /**
         * The builder's values are copied into final fields, so changing the builder later does
         * not alter a built object.
         */
        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
