/*
 * Spinner that reports a selection to its listener even when the chosen position equals the
 * current one. Each setSelection overload notes whether the position is unchanged, delegates to
 * the base class, and in that case calls onItemSelected itself with the selected view, the
 * position and the item id.
 */
package jp.co.obbetro.robot.tablettp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * onItemSelectedメソッドが現在の選択肢と同じ選択肢が選択されても実行できるようにした独自の拡張Spinner。<br>
 * onItemSelectedメソッドを意図して実行したい場合に利用可能。
 */
public class CustomSpinner extends AppCompatSpinner {
    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before the super call, because afterwards the selected position already equals
        // position and every call would look like a repeat.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // Reselecting the current position without a listener set skips the callback.
        if (sameSelected && getOnItemSelectedListener() != null) {
            // 同じ選択肢の場合もリスナーのonItemSelectedを呼び出す。
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
