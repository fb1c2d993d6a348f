/*
 * Checks how Agencia picks its map pin from type and segment, that sorting orders by distance, and
 * that an eight-digit CEP gets a hyphen.
 */
package br.com.elnoza.integrador.service.obj;

import static org.junit.Assert.assertEquals;

import br.com.elnoza.integrador.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Pontos da rede: marcador pelo tipo e segmento, ordem pela distância, CEP formatado. */
public class AgenciaTest {

    @Test
    public void marcadorOrdemECep() {
        Agencia prime = agencia("1", "1", 2.5);
        Agencia varejo = agencia("1", "3", 0.4);
        Agencia auto = agencia("2", "3", 1.0);
        Agencia dia24 = agencia("6", "1", 3.0);
        // Type 1 depends on the segment, giving the prime pin for segment 1 and the agency pin for
        // segment 3. Type 2 with segment 3 gives self-service, and type 6 with segment 1 gives the
        // 24-hour pin.
        assertEquals(R.mipmap.pin_prime, prime.getPinResource());
        assertEquals(R.mipmap.pin_agencia, varejo.getPinResource());
        assertEquals(R.mipmap.pin_autoatendimento, auto.getPinResource());
        assertEquals(R.mipmap.pin_24horas, dia24.getPinResource());

        List<Agencia> lista = Arrays.asList(prime, dia24, varejo, auto);
        // The natural order is ascending distance: 0.4, 1.0, 2.5, 3.0.
        Collections.sort(lista);
        assertEquals(Arrays.asList(varejo, auto, prime, dia24), lista);

        // The hyphen goes after the fifth digit, so 01310100 becomes 01310-100.
        prime.setCep("01310100");
        assertEquals("01310-100", prime.getZipcode());
    }

    private static Agencia agencia(String tipo, String segmento, double distancia) {
        Agencia agencia = new Agencia();
        agencia.setTipoAgencia(tipo);
        agencia.setTipoSegmento(segmento);
        agencia.setDistancia(distancia);
        return agencia;
    }
}
