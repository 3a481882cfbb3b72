// Stand-in for Huawei HMS Audio Editor Kit (not served): the errors of a failed draft operation.
package com.huawei.hms.audioeditor.sdk;

import java.util.ArrayList;
import java.util.List;

public class FailContent {
    public final List<ErrorDetail> errList = new ArrayList<>();

    public FailContent(String... messages) {
        for (String message : messages) {
            errList.add(new ErrorDetail(message));
        }
    }

    public static class ErrorDetail {
        private final String errMsg;

        public ErrorDetail(String errMsg) {
            this.errMsg = errMsg;
        }

        public String getErrMsg() {
            return errMsg;
        }
    }
}
