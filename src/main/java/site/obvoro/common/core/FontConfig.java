package site.obvoro.common.core;

/** The fonts the program's PDF reports print with. */
public class FontConfig {
    /**
     * The Chinese text font; the program ships no Alibaba PuHuiTi file, so WenQuanYi Zen Hei (Debian's
     * fonts-wqy-zenhei, which scripts/mariadb.sh installs) stands for it: a TrueType collection, its first face.
     */
    public static final String Alibaba_PuHuiTi = "/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc,0";
}
