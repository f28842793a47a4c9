/*
 * Stand-in for the test framework's result of one request; the framework itself can't be had.
 */
package cmg.tools.ffs.engine.result;

public class Result {

    public enum CodeTypes { NONE, OK, FAILED, EXCEPTION }

    private CodeTypes codeType = CodeTypes.NONE;
    private String message;
    private String outgoingTrafficData;
    private String incommingTrafficData;

    public CodeTypes getCodeTypeAsLevel() {
        return codeType;
    }

    public String getMessage() {
        return message;
    }

    public void markAsOK() {
        mark(CodeTypes.OK, null);
    }

    public void markAsFailed(String message) {
        mark(CodeTypes.FAILED, message);
    }

    public void markAsException(String message, Exception e) {
        mark(CodeTypes.EXCEPTION, message);
    }

    // a mark only raises the level, so a later OK never hides an earlier failure
    private void mark(CodeTypes level, String message) {
        if (level.compareTo(codeType) > 0) {
            codeType = level;
            this.message = message;
        }
    }

    public String getOutgoingTrafficData() {
        return outgoingTrafficData;
    }

    public void setOutgoingTrafficData(String outgoingTrafficData) {
        this.outgoingTrafficData = outgoingTrafficData;
    }

    public String getIncommingTrafficData() {
        return incommingTrafficData;
    }

    public void setIncommingTrafficData(String incommingTrafficData) {
        this.incommingTrafficData = incommingTrafficData;
    }
}
