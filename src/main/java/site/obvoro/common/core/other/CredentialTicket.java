package site.obvoro.common.core.other;

import java.util.Objects;

/** A document (its kind and number) held in the user's memory, to be pasted into another of the kind. */
public class CredentialTicket {
    private final String tb;
    private String tbNo;

    public CredentialTicket(String tb) {
        this.tb = tb;
    }

    public String getTB() {
        return tb;
    }

    public String getTBNo() {
        return tbNo;
    }

    public CredentialTicket setTBNo(String tbNo) {
        this.tbNo = tbNo;
        return this;
    }

    /** The page that pastes this document into the document tbNo (shown by the page). */
    public String getPasteUrl(String page, String tbNo) {
        return String.format("%s?tbNo=%s&ticket=1", page, tbNo);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CredentialTicket other && Objects.equals(tb, other.tb) && Objects.equals(tbNo, other.tbNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tb, tbNo);
    }
}
