package mobi.oblenex.ridat.custom.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The adapter of the save dialog's resolution spinner.
 */
public class SpinnerArrayAdapter<T> extends ArrayAdapter<T> {
    public SpinnerArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }
}
