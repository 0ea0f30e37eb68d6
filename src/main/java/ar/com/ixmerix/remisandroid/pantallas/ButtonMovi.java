/*
 * Button whose background comes from a colour value. The three state colours held in Start map to
 * shadow drawables, and any other value becomes a plain background colour.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.main.Start;

public class ButtonMovi extends AppCompatButton {
    public ButtonMovi(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ButtonMovi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonMovi(Context context) {
        super(context);
    }

    /**
     * resId is compared with the colour fields colorOcupado, colorLibre and colorReceso in Start.
     * When none matches it goes straight to setBackgroundColor, so callers must pass a colour
     * value.
     */
    public void setBackgroundColorMovi(int resId){
        this.setBackgroundColor(Color.TRANSPARENT);
        if(resId == Start.colorOcupado){
            this.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.shadow_rojo));
        }else if(resId == Start.colorLibre) {
            this.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.shadow_verde));
        }else if(resId == Start.colorReceso) {
            this.setBackground(ContextCompat.getDrawable(this.getContext(),R.drawable.shadow_azul));
        }else{
            this.setBackgroundColor(resId);
        }
    }
}
