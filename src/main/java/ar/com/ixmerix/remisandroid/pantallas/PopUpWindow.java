/*
 * Shows a message in a centered, focusable popup over a given view, optionally plays the error
 * sound, and dismisses the popup on touch.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.utiles.Sonido;

public class PopUpWindow {

    /**
     * Used only as the anchor whose window the popup is shown in.
     */
    private View view;
    private Context context;

    public PopUpWindow(Context context, View view) {
        this.view = view;
        this.context = context;
    }

    /**
     * Each call inflates and shows a new popup; a touch on its content dismisses it and consumes
     * the event.
     */
    public void show(String mensaje, boolean sonido) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View insideLayout = inflater.inflate(R.layout.popup_window, null);
        PopupWindow popup = new PopupWindow(insideLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView text = insideLayout.findViewById(R.id.popupwindow_text);
        text.setText(mensaje);
        popup.setElevation(30.0f);
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        if (sonido) {
            new Sonido().reproducir(context, "error", false);
        }

        insideLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return true;
            }
        });
    }
}
