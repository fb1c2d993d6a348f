package br.com.elnoza.integrador.service.obj;

import android.content.Context;
import android.os.Handler;

import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.utils.Servidor;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Consulta à API de rotas do Google o tempo de percurso entre dois pontos, a pé ("walking") ou de
 * carro ("driving"). O texto da duração (ex.: "1 hour 5 mins") chega ao handler numa mensagem com
 * what 0; uma falha chega com what 1.
 */
public class Directions {

    private static final String URL = "https://maps.googleapis.com/maps/api/directions/json?origin=%s,%s&destination=%s,%s&mode=%s";

    public Directions(Context context, String mode, LatLng origem, LatLng destino, final Handler handler) {
        String url = Servidor.url(String.format(java.util.Locale.US, URL, origem.latitude, origem.longitude,
                destino.latitude, destino.longitude, mode));
        NetworkManager.getInstance(context).addToRequestQueue(new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JsonObject leg = new JsonParser().parse(response).getAsJsonObject()
                            .getAsJsonArray("routes").get(0).getAsJsonObject()
                            .getAsJsonArray("legs").get(0).getAsJsonObject();
                    handler.obtainMessage(0, leg.getAsJsonObject("duration").get("text").getAsString()).sendToTarget();
                } catch (RuntimeException e) {
                    handler.sendEmptyMessage(1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.sendEmptyMessage(1);
            }
        }));
    }
}
