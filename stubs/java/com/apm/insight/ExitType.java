// Stand-in for APM Insight (crash reporting, not served): how the process exit is reported.
package com.apm.insight;

public enum ExitType {
    EXCEPTION
}
