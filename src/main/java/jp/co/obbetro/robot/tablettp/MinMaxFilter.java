/*
 * Input filter that accepts an edit only if the resulting text parses to an integer between two
 * bounds, which may be given in either order.
 */
package jp.co.obbetro.robot.tablettp;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxFilter implements InputFilter{
    private int mIntMin, mIntMax;

    public MinMaxFilter(int minValue, int maxValue) {
        mIntMin = minValue;
        mIntMax = maxValue;
    }

    public MinMaxFilter(String minValue, String maxValue) {
        mIntMin = Integer.parseInt(minValue);
        mIntMax = Integer.parseInt(maxValue);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // 入力済みの値が0の場合
            if(dest.toString().equals("0") && Integer.parseInt(source.toString())>=0){
                return "";
            }
            // EditTextから入力された値
            int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
            // 範囲外の場合は空文字を、範囲内の場合はnullを返す
            if (isInRange(mIntMin, mIntMax, input))
                return null;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
