/*
 * Feeds a list of Mensaje into list rows, reusing row views through a holder kept in each view's
 * tag. Each row shows the formatted date and the message text. Messages starting with
 * "Pasajero:audios" show a fixed audio label and icon instead of their text. Messages flagged
 * isResponder render as HTML and get a reply icon that opens ReclamoDialog with a prepared text
 * and the trip id.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Mensaje;
import ar.com.ixmerix.remisandroid.utiles.Fecha;

import java.util.ArrayList;

public class MensajesAdapter extends BaseAdapter {
    Context mycontext;
    ArrayList<Mensaje> mensajesList;
    LayoutInflater mInflater;

    public MensajesAdapter(Context context, ArrayList<Mensaje> mensajesList) {

        this.mycontext = context;
        this.mensajesList = mensajesList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MensajeViewHolder holder;

        // A new row is inflated and its holder stored only when there is no view to recycle.
        // Otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mensaje_lista_items, parent, false);
            holder = new MensajeViewHolder();
            holder.fecha = convertView.findViewById(R.id.textMensajeListaFecha);
            holder.texto = convertView.findViewById(R.id.textMensajeListaMensaje);
            convertView.setTag(holder);
        } else {
            holder = (MensajeViewHolder) convertView.getTag();
        }

        final Mensaje mensaje = mensajesList.get(position);
        holder.fecha.setText(Fecha.getFechaFormateada(mensaje.getFecha()));
        // Both icons are hidden first because a recycled row may still show them from the message
        // it displayed before.
        convertView.findViewById(R.id.mensajeListaAudioIcon).setVisibility(View.GONE);
        convertView.findViewById(R.id.mensajeResponderIcon).setVisibility(View.GONE);
        if (mensaje.getMensaje().startsWith("Pasajero:audios")) {
            holder.texto.setText(convertView.getResources().getString(R.string.audio_pasajero));
            convertView.findViewById(R.id.mensajeListaAudioIcon).setVisibility(View.VISIBLE);
        } else if (mensaje.isResponder()) {

            holder.texto.setText(Html.fromHtml(mensaje.getMensaje()));
            ImageView btnResponder = convertView.findViewById(R.id.mensajeResponderIcon);
            btnResponder.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so it always refers to the message now in
            // this row.
            btnResponder.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mycontext, ReclamoDialog.class);
                    // Needed because mycontext may not be an Activity, and starting an activity
                    // from such a context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String mensajeReclamo = mensaje.getMensaje();

                    // Messages starting with "Objeto Perdido:" have every "Pasajero:ROP_" removed.
                    // All others get "301," prefixed, so "Hola" becomes "301,Hola".
                    if (mensaje.getMensaje().startsWith(("Objeto Perdido:")))
                        mensajeReclamo = mensajeReclamo.replace("Pasajero:ROP_", "");
                    else
                        mensajeReclamo = "301," + mensajeReclamo;
                    intent.putExtra("MENSAJE_RECLAMO", mensajeReclamo);
                    // If reading the trip id throws, the extra is left out and the dialog still
                    // opens.
                    try {
                        intent.putExtra("IDVIAJE2", mensaje.getIdViaje());
                    } catch (Exception e) {
                    }
                    mycontext.startActivity(intent);
                }
            });
        } else {
            holder.texto.setText(Html.fromHtml(mensaje.getMensaje()));
            convertView.findViewById(R.id.mensajeListaAudioIcon).setVisibility(View.GONE);
        }
        return convertView;
    }

    static class MensajeViewHolder {
        TextView fecha;
        TextView texto;
    }

    @Override
    public int getCount() {
        return mensajesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mensajesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids are not stable when the list changes.
        return position;
    }
}
