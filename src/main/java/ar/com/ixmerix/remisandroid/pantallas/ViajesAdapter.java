/*
 * Adapts a list of Viaje objects for an adapter view, turning each into a row with a formatted
 * date and the trip text. getView inflates the row layout only when no recycled view is offered
 * and caches its two text views in a ViajeViewHolder stored as the view's tag, so recycled rows
 * skip the lookups. The list passed in is held by reference, so its current size and contents are
 * what getCount and getItem report.
 */
package ar.com.ixmerix.remisandroid.pantallas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Viaje;
import ar.com.ixmerix.remisandroid.utiles.Fecha;

import java.util.ArrayList;

public class ViajesAdapter extends BaseAdapter 
{
	Context mycontext;
	ArrayList<Viaje> viajesList;
	LayoutInflater mInflater;
	
	public ViajesAdapter(Context context, ArrayList<Viaje> items)
	{
		mycontext = context;
		viajesList = items;
		mInflater = LayoutInflater.from(mycontext);
	}

	// Este método sirve para obtener la vista para un adapter.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViajeViewHolder vh;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.viajes_lista_items, parent, false);
			
			vh = new ViajeViewHolder();
			vh.fecha = convertView.findViewById(R.id.textViajeListaFecha);
			vh.viaje = convertView.findViewById(R.id.textViajeListaViaje);
			convertView.setTag(vh);
		}
		else
		{
			// A recycled row always carries the holder set when it was first inflated.
			vh = (ViajeViewHolder) convertView.getTag();
		}

		Viaje v = viajesList.get(position);
		vh.fecha.setText(Fecha.getFechaFormateada(v.getFecha()));
		vh.viaje.setText(v.getViaje());

		return convertView;
	}

	// Cantidad de items en el adapter
	@Override
	public int getCount() 
	{
		return viajesList.size();
	}

	// Un item del adapter
	@Override
	public Object getItem(int position) 
	{
		return viajesList.get(position);
	}

	// Id de un item del adapter
	@Override
	public long getItemId(int position) 
	{
		// Ids follow positions, not trips, so a reordered list gives the same trip a different id.
		return position;
	}

	static class ViajeViewHolder
	{
		TextView fecha;
		TextView viaje;
    }
	
}
