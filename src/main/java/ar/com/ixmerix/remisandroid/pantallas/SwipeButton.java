package ar.com.ixmerix.remisandroid.pantallas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

import java.util.ArrayList;

// La clase SwipeButton es un componente personalizado que simula un botón deslizable. 
// Proporciona una interfaz de usuario interactiva que permite al usuario deslizar un botón de un lado a otro en el momento del clic manteniendo
// apretado el boton, generando un efecto atractivo y moderno en la aplicación.
public class SwipeButton extends RelativeLayout {

    /**
     * -1 means no position has been captured yet; the first ACTION_MOVE stores the button's X
     * here, and that X is the left bound the finger must pass before the button follows it.
     */
    private float initialX = -1; // Variable para almacenar la posición inicial del botón deslizable
    private boolean active; // Indica si el botón está activo o no
    private int initialButtonWidth; // Ancho inicial del botón deslizable
    private TextView centerText; // Texto centrado en el componente
    private Context context; // Contexto de la actividad
    private ImageView slidingButton; // Botón deslizable
    private Drawable disabledDrawable;

    /**
     * Flipped on every completed swipe, and this is the value listeners receive. It starts true,
     * so the first completed swipe reports false.
     */
    private boolean state = true;

    /**
     * Resource id of the last background set through setBackground(int). setEnabled(true) restores
     * it, so the disabled drawable is set through the Drawable overload to avoid overwriting it.
     */
    private int currentBackground = R.drawable.shape_rounded_libre;

    /**
     * Text saved by setEnabled(false) and restored by setEnabled(true). It is empty until the
     * first disable.
     */
    private String currentText = "";

    private ArrayList<SwipeButtonListener> listeners = new ArrayList<>();

    public SwipeButton(Context context)
    {
        super(context);
        init(context, null, -1, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, -1, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, -1);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Setea el estado de enabled o no el botón.
     *
     * @param enabled A valor booleano que indica si el botón está habilitado o deshabilitado.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled)
        {
            setBackground(currentBackground);
            setText(currentText);
        }
        else
        {
            setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_disabled));
            // Call with false only while enabled. A second false in a row saves "ESPERE..." as the
            // text to restore.
            currentText = centerText.getText().toString();
            setText("ESPERE...");
        }
    }

    public void addSwipeListener(SwipeButtonListener listener)
    {
        listeners.add(listener);
    }

    // Inicializa la vista del botón deslizable personalizado
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        // Kept for the drawable lookups in setBackground(int) and setEnabled.
        this.context = context;

        // Parámetros de diseño para el RelativeLayout
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Aplicamos un fondo predeterminado al RelativeLayout
        setBackground(ContextCompat.getDrawable(context, currentBackground));

        // Creación del TextView centrado en el componente
        centerText = new TextView(context);
        centerText.setGravity(Gravity.CENTER);

        // The view must be built from an Activity context, because the display is read below
        // through a cast to Activity.
        LayoutParams centerTextParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Obtenemos el ancho de la pantalla para ajustar la posición del texto
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp, for example 1080 px at density 3.0 gives 360 dp, which takes the
        // wide branch.
        float width = metrics.widthPixels / density;

        centerTextParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Si la pantalla tiene un ancho menor a 350 dp, ajustamos la posición del texto
        if (width < 350)
        {
            // Margins and paddings in this method are raw pixels, not dp.
            centerTextParams.setMarginStart(60);
        }
        else
        {
            centerTextParams.setMarginStart(30);
        }

        // Configuración del texto centrado
        centerText.setText("PASAR A OCUPADO");
        centerText.setTextColor(Color.WHITE);
        centerText.setTypeface(null, Typeface.BOLD);
        centerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        // Agregar el TextView a la vista padre (el RelativeLayout)
        addView(centerText, centerTextParams);

        // Crear el botón deslizable (slidingButton) y configurar su apariencia
        slidingButton = new ImageView(context);
        new Configuracion(context);

        disabledDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_baseline_arrow_forward_48);

        slidingButton.setImageDrawable(disabledDrawable);
        if (width < 350)
        {
            // On screens under 350 dp the right padding drops to 10 px and the image is stretched
            // to fill the view.
            slidingButton.setPadding(70, 70, 10, 70);
            slidingButton.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
            slidingButton.setPadding(70, 70, 70, 70);
        }
        final LayoutParams slidingButtonParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The button rests at the left edge, vertically centred. moveButtonBack(0f) returns it to
        // this X.
        slidingButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        slidingButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        slidingButton.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_button));

        // Agregar el botón deslizable a la vista padre (el RelativeLayout)
        addView(slidingButton, slidingButtonParams);

        // Establecer el listener de toque (onTouch) para el componente personalizado (SwipeButton)
        setOnTouchListener(getButtonTouchListener());
    }

    public void setBackground(final int drawable)
    {
        setBackground(ContextCompat.getDrawable(context, drawable));
        currentBackground = drawable;
    }

    public void setText(String text)
    {
        centerText.setText(text);
    }

    public int getCurrentBackground()
    {
        return currentBackground;
    }

    // Listener para el evento de toque en el componente personalizado (SwipeButton)
    private OnTouchListener getButtonTouchListener()
    {
        return new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction())
                {
                    // DOWN must be consumed, or the view gets no MOVE or UP events for the rest of
                    // the gesture.
                    case MotionEvent.ACTION_DOWN: {
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        if (active)
                        {
                            collapseButton();
                        }
                        else
                        {
                            // Recorded before any width change, because collapseButton animates
                            // back to this width.
                            initialButtonWidth = slidingButton.getWidth();

                            // A swipe counts only when the button's right edge is past 85% of the
                            // component width. With a 1000 px component and a 200 px button, X
                            // must exceed 650.
                            if (slidingButton.getX() + slidingButton.getWidth() > getWidth() * 0.85) // Toques > 85% del ancho del componente
                            {
                                // The state is flipped before notifying, so listeners receive the
                                // new value.
                                if (state)
                                {
                                    state = false;
                                }
                                else
                                {
                                    state = true;
                                }

                                // Notificar a los listeners que se produjo el evento
                                if (listeners.size() > 0)
                                {
                                    // Listeners are called in registration order. One registered
                                    // twice is called twice.
                                    for (int i = 0; i < listeners.size(); i++)
                                    {
                                        listeners.get(i).onSwipeOccurred(state);
                                    }
                                }
                            }

                            moveButtonBack(0f); // Mover el botón deslizable a su posición original
                        }
                        return true;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (initialX == -1) // Si es la primera vez que el usuario toca el botón
                        {
                            // Captured once, so the lower bound stays fixed while the finger
                            // moves.
                            initialX = slidingButton.getX();
                        }

                        // Mueve el botón deslizable en función del movimiento del dedo
                        if (motionEvent.getX() > initialX + slidingButton.getWidth() / 2
                                && motionEvent.getX() + slidingButton.getWidth() / 2 < getWidth())
                        {
                            // The button is centred under the finger, but only while the finger is
                            // more than half a button past initialX and the button's right edge
                            // stays inside the component. With a 200 px button and initialX 0, the
                            // finger X must be between 100 and getWidth() - 100.
                            slidingButton.setX(motionEvent.getX() - slidingButton.getWidth() / 2);
                            // The text fades as the button advances. With a width of 1000 and the
                            // right edge at 500, alpha = 1 - 500 * 1.3 / 1000 = 0.35. It reaches 0
                            // when the right edge is at about 77% of the width.
                            centerText.setAlpha(1 - (slidingButton.getX() + slidingButton.getWidth()) * 1.3f / getWidth());
                        }

                        // When the finger jumps past the right limit, the button snaps flush to
                        // the right edge instead of stopping short.
                        if (motionEvent.getX() + slidingButton.getWidth() / 2 > getWidth()
                                && slidingButton.getX() + slidingButton.getWidth() / 2 < getWidth())
                        {
                            slidingButton.setX(getWidth() - slidingButton.getWidth());
                        }

                        // A finger left of half the button width snaps the button back to X 0.
                        if (motionEvent.getX() < slidingButton.getWidth() / 2 && slidingButton.getX() > 0)
                        {
                            slidingButton.setX(0);
                        }

                        return true;
                    }

                    // A gesture taken over by a parent ends here: the button goes back.
                    case MotionEvent.ACTION_CANCEL:
                        moveButtonBack(0f);
                        return true;

                    // Other actions are not consumed and do not move the button back.
                    default:
                        return false;
                }
            }
        };
    }

    // Función para expandir el botón deslizable
    private void expandButton()
    {
        // Expande el botón deslizable desde su posición original hasta el final del componente personalizado
        final ValueAnimator positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(), 0);
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) positionAnimator.getAnimatedValue();
                slidingButton.setX(val);
            }
        });

        final ValueAnimator widthAnimator = ValueAnimator.ofInt(slidingButton.getWidth(), getWidth());
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = slidingButton.getLayoutParams();
                layoutParams.width = (int) widthAnimator.getAnimatedValue();
                slidingButton.setLayoutParams(layoutParams);
            }
        });
    }

    // Función para contraer el botón deslizable
    private void collapseButton()
    {
        // Contrae el botón deslizable hasta su ancho original
        final ValueAnimator widthAnimator = ValueAnimator.ofInt(slidingButton.getWidth(), initialButtonWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams params = slidingButton.getLayoutParams();
                params.width = (int) widthAnimator.getAnimatedValue();
                slidingButton.setLayoutParams(params);
            }
        });

        // active is cleared only when the width animation ends, so an UP during the animation
        // still takes the collapse path.
        widthAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                active = false; // Marcar el componente personalizado como inactivo
                slidingButton.setImageDrawable(disabledDrawable); // Establecer la imagen del botón deslizable
            }
        });

        // Animación para volver a mostrar el texto centrado
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1f);
        // With a single value, the alpha animates from its current value up to 1.
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, widthAnimator);
        animatorSet.start();
    }

    // Función para mover el botón deslizable a su posición original
    private void moveButtonBack(float x)
    {
        // Returns the button to X with an ease-in-out curve while the text fades back in.
        final ValueAnimator positionAnimator = ValueAnimator.ofFloat(slidingButton.getX(), x);
        positionAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        positionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) positionAnimator.getAnimatedValue();
                slidingButton.setX(val);
            }
        });

        // Animación para volver a mostrar el texto centrado
        final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(centerText, "alpha", 1f);
        // Only the move is set to 200 ms. The alpha animator keeps its own default duration.
        positionAnimator.setDuration(200);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, positionAnimator);
        animatorSet.start();
    }
}
