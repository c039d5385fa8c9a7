/*
 * An ArrayAdapter that draws every row, both in the list and in the drop-down, with the shared
 * "sans-serif-light" typeface from TypefaceCache. The typeface is set each time a row is produced,
 * so recycled views also get it.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;

/**
 * An {@link ArrayAdapter} allowing the use of custom fonts.
 */
public class FontArrayAdapter<T> extends ArrayAdapter<T> {

	/**
	 * Looked up once per adapter when it is built, so every row shares the same Typeface object.
	 */
	private Typeface typeface = TypefaceCache.getInstance().getTypeface("sans-serif-light");

	public FontArrayAdapter(Context context, int resource, T[] items) {
		// A text view id of 0 makes the layout's root view act as the text view, which is why the
		// casts to TextView below hold. The list from Arrays.asList is fixed in size, so add or
		// remove on this adapter throws.
		super(context, resource, 0, Arrays.asList(items));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTypeface(this.typeface);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Routes through createDropDownView so callers can also get the row back already typed as
		// a TextView.
		return createDropDownView(position, convertView, parent);
	}

	public TextView createDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setTypeface(this.typeface);
		return view;
	}
}
