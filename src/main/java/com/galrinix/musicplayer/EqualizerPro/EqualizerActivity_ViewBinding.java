/*
 * Fills the four view fields of EqualizerActivity from the given root view and clears them again
 * on unbind. The constructor has to run before those fields are used, and unbind can be called
 * only once.
 */
package com.galrinix.musicplayer.EqualizerPro;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galrinix.musicplayer.R;

public class EqualizerActivity_ViewBinding implements Unbinder{
    private EqualizerActivity target;

    public EqualizerActivity_ViewBinding(EqualizerActivity target,View source){
        this.target=target;
        // Each lookup is required and typed, so a missing id or wrong view class fails here,
        // during binding.
        target.spinner=Utils.findRequiredViewAsType(source,R.id.eqSpinner,"field 'spinner'",Spinner.class);
        target.eqContainer=Utils.findRequiredView(source,R.id.eqContainer,"field 'eqContainer'");
        target.baseBoostSeekbar=Utils.findRequiredViewAsType(source,
                R.id.bb_strength,"field 'baseBoostSeekbar'",SizableSeekBar.class);
        target.virtualizerSeekbar=Utils.findRequiredViewAsType(source,
                R.id.virtualizer_strength,"field 'virtualizerSeekbar'",SizableSeekBar.class);
    }

    @Override
    public void unbind(){
        EqualizerActivity target=this.target;
        // A second unbind throws instead of silently doing nothing.
        if(target==null){throw new IllegalStateException("Bindings already cleared.");}
        this.target=null;
        target.spinner=null;target.eqContainer=null;
        target.baseBoostSeekbar=null;target.virtualizerSeekbar=null;
    }
}
