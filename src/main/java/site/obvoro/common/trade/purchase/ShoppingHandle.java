package site.obvoro.common.trade.purchase;

import java.util.ArrayList;
import java.util.List;

/** The outcome of adding picked parts to a document: the messages, success and the lines it now has. */
public class ShoppingHandle {
    private final List<String> messages = new ArrayList<>();
    private boolean result;
    private int num;

    public ShoppingHandle addMessage(String message) {
        messages.add(message);
        return this;
    }

    public String getMessage() {
        return String.join("；", messages);
    }

    public String getMsg() {
        return getMessage();
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
