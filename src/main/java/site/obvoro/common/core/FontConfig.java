package site.obvoro.common.core;

/** The fonts the program's PDF reports print with. */
public class FontConfig {
    /** The Chinese text font; the program ships no Alibaba PuHuiTi file, so the iText Asian font pack's STSong-Light stands for it. */
    public static final String Alibaba_PuHuiTi = "STSong-Light";
}
