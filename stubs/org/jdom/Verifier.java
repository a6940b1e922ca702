package org.jdom;

/** Stand-in for JDOM's Verifier: the XML 1.0 Char production. */
public class Verifier {
    public static boolean isXMLCharacter(int c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
