/*
 * A button that reports a SAME_DEVICE error to its listener each time a finger goes down on it,
 * then handles the touch as usual. Until setFilerEventListener is called, touches pass through
 * with no report.
 */
package jp.co.obbetro.robot.tablettp.filer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

public class PasteButton extends AppCompatButton {
    private FilerEventListener filerEventListener;
    public PasteButton(Context context) {
        super(context);
    }
    public PasteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN reports, so one press gives one report, and the event is still
        // dispatched to the button.
        if (event.getAction() == MotionEvent.ACTION_DOWN && filerEventListener != null) {
            filerEventListener.onError(FilerEventListener.ERROR_TYPE.SAME_DEVICE);
        }
        return super.dispatchTouchEvent(event);
    }
    public void setFilerEventListener(FilerEventListener event){
        this.filerEventListener = event;
    }
}
