/*
 * Spinner that reports every selection, including a repeat of the current one. Before each
 * setSelection call reaches AdapterView, reflection sets the private mOldSelectedPosition field to
 * -1, so the stored old position never equals the new one.
 */
package com.galrinix.musicplayer.CustomUI;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AdapterView;

import java.lang.reflect.Field;

public class SpinnerTrigger extends AppCompatSpinner {

    public SpinnerTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void setSelection(int position, boolean animate) {
        resetOldSelectedPosition();
        super.setSelection(position, animate);
    }

    private void resetOldSelectedPosition(){
        try {
            // The field is declared by AdapterView. Any failure is logged and the selection still
            // proceeds.
            Field oldSelectedPosition = AdapterView.class.getDeclaredField("mOldSelectedPosition");
            oldSelectedPosition.setAccessible(true);
            oldSelectedPosition.setInt(this,-1);
        } catch (Exception ex) {
            // If reflection fails, for example because the field is absent, the spinner behaves
            // like a plain AppCompatSpinner.
            Log.d("Exception Private","ex",ex);
        }

    }

    @Override
    public void setSelection(int position) {
        resetOldSelectedPosition();
        super.setSelection(position);
    }
}
