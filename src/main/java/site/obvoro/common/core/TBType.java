package site.obvoro.common.core;

/** The kinds of documents (单据类别), by their code. */
public enum TBType {
    AB, AG, AH, AI, AL, AM, BA, BC, BE, BG, BR, CB, CC, CD, CLQD, CO, DA, FA, GGQD, OD, OM, PC, SP, UP
}
