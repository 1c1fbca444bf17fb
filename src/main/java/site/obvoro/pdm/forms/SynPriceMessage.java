package site.obvoro.pdm.forms;

/** A line of the log of an upstream price sync: when, and what, in pieces (e.g. a text and a part code). */
public class SynPriceMessage {
    private final String time;
    private final String text;

    public SynPriceMessage(String time, String... items) {
        this.time = time;
        this.text = String.join("", items);
    }
}
