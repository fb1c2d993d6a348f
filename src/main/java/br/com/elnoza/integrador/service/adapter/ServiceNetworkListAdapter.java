/*
 * Backs a list view with the given Agencia list, kept by reference, so later changes to that list
 * show after notifyDataSetChanged. Each row id is the Agencia's id, and rows are reused when the
 * recycled view is a ServiceNetworkListItem.
 */
package br.com.elnoza.integrador.service.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import br.com.elnoza.integrador.service.obj.Agencia;

import java.util.List;

/**
 * Lista de resultados da rede de atendimento: uma linha ServiceNetworkListItem por ponto.
 */
public class ServiceNetworkListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Agencia> agencias;

    public ServiceNetworkListAdapter(Context context, List<Agencia> agencias) {
        this.context = context;
        this.agencias = agencias;
    }

    @Override
    public int getCount() {
        return agencias.size();
    }

    @Override
    public Agencia getItem(int position) {
        return agencias.get(position);
    }

    @Override
    public long getItemId(int position) {
        return agencias.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view of any other type is dropped and a new row is built; either way the row
        // is refilled for this position.
        ServiceNetworkListItem item = convertView instanceof ServiceNetworkListItem
                ? (ServiceNetworkListItem) convertView : new ServiceNetworkListItem(context);
        item.setAgencia(agencias.get(position));
        return item;
    }
}
