package com.dalnonex.android.touchtest.aspects;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnSeekBarChangeListener;

import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

@Aspect
public class SeekBarAspect {

    @Around(value = "(call(void android.widget.SeekBar.setOnSeekBarChangeListener(OnSeekBarChangeListener)) && " +
            "(args(listener) && !within(SeekBarAspect)))", argNames = "listener,ajc$aroundClosure")
    public void aroundSetOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener,
                                                 AroundClosure ajc$aroundClosure) {
        // Proceed with a recording wrapper in place of the app's listener
        try {
            Conversions.voidValue(
                ajc$aroundClosure.run(new Object[] {new TTOnSeekBarChangeListener(listener)}));
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }    

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
