/*
 * Filters each edit to an amount field. It starts from the typed text and blanks it when the edit
 * would put other digits after a leading zero, type a dot into an empty field, or leave more than
 * two digits after the dot. Each check reads the current text, the replaced range dstart..dend and
 * the source, and later checks see what earlier ones blanked.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class RedPackageSettingCashierInputFilter implements InputFilter {

    private static final int MAX_VALUE = Integer.MAX_VALUE;
    private static final String ZERO = "0";
    private static final String POINTER = ".";
    private static final int POINTER_LENGTH = 2;


    Pattern mPattern = Pattern.compile("([0-9]|\\.)*");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String sourceText = source.toString();
        String destText = dest.toString();
        // Deletions return here, so they skip the final step, which would otherwise restore the
        // deleted range.
        if (TextUtils.isEmpty(sourceText)) {
            return "";
        }

        /*
         *   EditText 第一位输入0，
         */
        if (destText.startsWith(ZERO)) {
            //非 . 第二个字符输入
            if (!TextUtils.equals(POINTER, source) && destText.length() == 1) {
                sourceText = "";
            } else if (destText.contains(POINTER)) { //已经存在小数点

                int point = destText.indexOf(POINTER);
                //如果 dstart <= point 说明是在 这个点之前进行的操作
                if (dstart <= point && dstart > 0) {
                    sourceText = "";
                }

            } else if (!destText.contains(POINTER)) { //不包含 "."，光标不是第一位。
                if (dstart != 0 && destText.length() != 1) {
                    sourceText = "";
                }
            }
        }


        /*
         *  第一位 光标0 输入0
         */
        if (!TextUtils.isEmpty(destText) && dstart == 0 && TextUtils.equals(ZERO, sourceText)) {
            //首位不是小数点时，禁止在首位插入0
            if (!destText.startsWith(POINTER)) {
                sourceText = "";
            }
        }


        /*
         *  EditText 第一位输入。 禁止第一位直接输入 .
         */
        if (TextUtils.isEmpty(destText) && TextUtils.equals(sourceText, POINTER)) {
            sourceText = "";
        }


        /*
         *  如果第一位是点，只能在第一位之前输入
         */
        if (destText.startsWith(POINTER) && dstart != 0) {
            sourceText = "";
        }

        /*
          1.限制连续小数位数
          2.限制点的位置。
         */
        if (!destText.contains(POINTER) && TextUtils.equals(POINTER, sourceText)) { //第一次输入点
            //点之后超过两位时，输入无效
            if ((destText.length() - dstart) > POINTER_LENGTH) {
                sourceText = "";
            }
        } else if (destText.contains(POINTER)) {
            int point = destText.indexOf(POINTER);
            //输入后小数点后超过两位时，输入无效
            if (dstart > point && destText.length() - (dend - dstart) - point - 1 + sourceText.length() > POINTER_LENGTH) {
                sourceText = "";
            }
        }

        // Returns the accepted input in place of the replaced range; a rejected edit returns the
        // replaced range, leaving the existing text unchanged. Example: in "12.34", typing "5" at 5
        // returns "".
        return sourceText.isEmpty() ? dest.subSequence(dstart, dend) : sourceText;
    }
}
