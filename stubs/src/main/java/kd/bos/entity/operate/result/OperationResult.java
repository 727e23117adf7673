/*
 * Stand-in for the host platform's operation result, not its code.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<Message> validateMessages = new ArrayList<>();
    private String message;
    private boolean showMessage = true;

    /** One validation message: its level ("error" or "warning"), the row's place and key, the text. */
    public static class Message {
        private final String level;
        private final int rowIndex;
        private final Object pkValue;
        private final String text;

        public Message(String level, int rowIndex, Object pkValue, String text) {
            this.level = level;
            this.rowIndex = rowIndex;
            this.pkValue = pkValue;
            this.text = text;
        }

        public boolean isError() {
            return "error".equals(level);
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return "[" + level + "] row " + (rowIndex + 1) + " (id " + pkValue + "): " + text;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<Message> getValidateMessages() {
        return validateMessages;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
