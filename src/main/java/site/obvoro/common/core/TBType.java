package site.obvoro.common.core;

/** The kinds of documents (单据类别), by their code. */
public enum TBType {
    AB, AG, AH, AI, AL, AM, BA, BC, BE, BG, BR, CB, CC, CD, CLQD, CO, DA, FA, GGQD, OD, OM, PC, SP, UP;

    /** The type of the code; the given one when the code names none. */
    public static TBType ofElse(String code, TBType other) {
        for (TBType item : values())
            if (item.name().equals(code))
                return item;
        return other;
    }

    /** The type of the code; fails when the code names none. */
    public static TBType ofElseThrow(String code) throws site.obvoro.common.core.other.TBNotSupportException {
        TBType item = ofElse(code, null);
        if (item == null)
            throw new site.obvoro.common.core.other.TBNotSupportException(code);
        return item;
    }
}
