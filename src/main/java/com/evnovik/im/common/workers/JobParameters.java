package com.evnovik.im.common.workers;

/**
 * How a job runs: its group (jobs of one group run one after another), whether it needs the
 * network, and how often a failed run is retried.
 */
public final class JobParameters {
    private final String groupId;
    private final boolean requiresNetwork;
    private final int retryCount;

    private JobParameters(Builder builder) {
        this.groupId = builder.groupId;
        this.requiresNetwork = builder.requiresNetwork;
        this.retryCount = builder.retryCount;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isRequiresNetwork() {
        return requiresNetwork;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public static final class Builder {
        private String groupId;
        private boolean requiresNetwork;
        private int retryCount;

        public Builder withGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withNetworkRequirement() {
            this.requiresNetwork = true;
            return this;
        }

        public Builder withRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public JobParameters create() {
            return new JobParameters(this);
        }
    }
}
