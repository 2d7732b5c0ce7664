// Stand-in for the MVPArms framework (not served): holds the HTTP log level option; nothing is logged.
package com.jess.arms.http.log;

public class RequestInterceptor {
    public enum Level {
        /**
         * Only NONE exists here, whereas MVPArms also has REQUEST, RESPONSE and ALL.
         */
        NONE
    }
}
