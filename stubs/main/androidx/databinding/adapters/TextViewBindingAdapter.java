// Stand-in for androidx.databinding's TextViewBindingAdapter (runtime not on Maven Central): the
// text setter the bindings call.
package androidx.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }
}
