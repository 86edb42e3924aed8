/*
 * A plain AppCompatTextView with the two-argument constructor that layout inflation calls. It adds
 * no behaviour of its own.
 */
package renbevia.bible.commentary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The verse text view of HyssopDepart's layouts.
 */
public class ThroughHindered extends AppCompatTextView {

    public ThroughHindered(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
