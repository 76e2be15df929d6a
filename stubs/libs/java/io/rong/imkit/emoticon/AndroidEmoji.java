// Stand-in for the IM SDK's emoji helper: whether a text holds an emoji.
package io.rong.imkit.emoticon;

public class AndroidEmoji {

    public static boolean isEmoji(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
