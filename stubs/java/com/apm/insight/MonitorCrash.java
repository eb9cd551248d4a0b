// Stand-in for APM Insight (crash reporting, not served): keeps its config and whether it was
// started; it sends nothing.
package com.apm.insight;

import android.app.Application;

public class MonitorCrash {
    private final Config config;
    private boolean started;

    private MonitorCrash(Config config) {
        this.config = config;
    }

    public static MonitorCrash init(Application application, Config config) {
        return new MonitorCrash(config);
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public static final class Config {
        public final String appId;
        public final String token;
        public final String channel;
        public final ExitType exitType;
        public final boolean apmPlusLog;

        private Config(Builder b) {
            appId = b.appId;
            token = b.token;
            channel = b.channel;
            exitType = b.exitType;
            apmPlusLog = b.apmPlusLog;
        }

        public static Builder app(String appId) {
            Builder b = new Builder();
            b.appId = appId;
            return b;
        }

        public static final class Builder {
            private String appId;
            private String token;
            private String channel;
            private ExitType exitType;
            private boolean apmPlusLog;

            public Builder token(String token) {
                this.token = token;
                return this;
            }

            public Builder channel(String channel) {
                this.channel = channel;
                return this;
            }

            public Builder exitType(ExitType exitType) {
                this.exitType = exitType;
                return this;
            }

            public Builder enableApmPlusLog(boolean enable) {
                this.apmPlusLog = enable;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
