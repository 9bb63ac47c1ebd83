/*
 * Value holder: the constructor stores the three strings without any checks, so null passes
 * straight through, and the class offers getters but no setters.
 */
package in.netcore.smartechfcm.exception;

/**
 * Where an exception happened and its message, as sent in an exception log event.
 */
public class ExceptionInfo {
    private String className;
    private String methodName;
    private String errorMessage;

    public ExceptionInfo(String className, String methodName, String errorMessage) {
        this.className = className;
        this.methodName = methodName;
        this.errorMessage = errorMessage;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
