/*
 * Makes a TextView's background pulse between two colors without end. One ObjectAnimator is built
 * in the constructor, and blinkStart and blinkStop switch it on and off. A started flag stops
 * repeated start or stop calls from restarting or ending the animation twice. Text and text color
 * can still be changed while it blinks, since the animator touches only the background.
 */
package it.jalririo.controlloingressi;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.animation.Animation;
import android.widget.TextView;

public class MyBlinkText {
    private TextView txt = null;
    private boolean fStart = false;
    /**
     * Built once per instance; the "backgroundColor" property name makes it drive
     * setBackgroundColor on the view.
     */
    private ObjectAnimator anim = null;
    private int timeDuration;


    public MyBlinkText(TextView objText, int timeAnimation) {
        txt = objText;
        timeDuration = timeAnimation;
        // The keyframes begin and end on the same color, so the reverse-repeating cycle stays
        // smooth and a stopped blink leaves the background white.
        anim = ObjectAnimator.ofInt(objText, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(timeDuration);
        // ArgbEvaluator blends each color channel on its own; plain int interpolation of the
        // packed values would pass through unrelated colors.
        anim.setEvaluator(new ArgbEvaluator());
        // Each repeat plays backwards, and the infinite repeat count keeps it running until
        // blinkStop.
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
    }

    public MyBlinkText(TextView objText, int timeAnimation, int startColor, int endColor) {
        txt = objText;
        timeDuration = timeAnimation;
        anim = ObjectAnimator.ofInt(objText, "backgroundColor", startColor, endColor, startColor);
        anim.setDuration(timeDuration);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
    }

    public MyBlinkText(TextView objText, String sText, int timeAnimation) {
        txt = objText;
        timeDuration = timeAnimation;
        anim = ObjectAnimator.ofInt(objText, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE);
        anim.setDuration(timeDuration);
        anim.setEvaluator(new ArgbEvaluator());
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        txt.setText(sText);
    }

    public void setText(String sText) {
        if(txt != null) {
            txt.setText(sText);
        }
    }

    public void setTextColor(int intColor) {
        if(txt != null) {
            txt.setTextColor(intColor);
        }
    }

    public void blinkStart() {
        // faccio partire l'animazione
        if((anim != null)&&(!fStart)) {
            anim.start();
            // Set only after start, so a second blinkStart while running does nothing.
            fStart = true;
        }
    }

    public void blinkStop() {
        // termino l'animazione
        if((anim != null)&&(fStart)) {
            // end() jumps to the last keyframe, which leaves the start color as the background.
            anim.end();
            fStart = false;
        }
    }
}
