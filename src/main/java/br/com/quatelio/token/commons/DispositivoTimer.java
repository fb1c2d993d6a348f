package br.com.quatelio.token.commons;

import android.os.Handler;
import android.os.Looper;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dados.util.JanelaUtils;

/**
 * Relógio dos dispositivos: na linha principal, informa o progresso dentro da janela de tempo
 * do perfil (0 a 10000) e pede um novo código quando a janela muda.
 */
public class DispositivoTimer {

    /** Quem mostra o código. */
    public interface Callback {
        /** A janela mudou: o código deve ser recalculado. */
        void atualiza();

        /** Parte decorrida da janela atual, de 0 a 10000. */
        void progresso(int progresso);

        /** Perfil cujo relógio é seguido; null para o relógio. */
        Perfil getPerfil();
    }

    private static final int INTERVALO = 100;

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long janela;

    private final Runnable tique = new Runnable() {
        @Override
        public void run() {
            final Perfil perfil = callback.getPerfil();
            if (perfil == null || perfil.getConfiguracao() == null) {
                return;
            }
            final long agora = JanelaUtils.agora(perfil, 0);
            if (agora / JanelaUtils.PERIODO != janela) {
                janela = agora / JanelaUtils.PERIODO;
                callback.atualiza();
            }
            callback.progresso((int) (agora % JanelaUtils.PERIODO * 10000 / JanelaUtils.PERIODO));
            handler.postDelayed(this, INTERVALO);
        }
    };

    public DispositivoTimer(final Callback callback) {
        this.callback = callback;
    }

    /** Começa (ou recomeça) a contar a partir da janela atual, sem pedir código por ela. */
    public void start() {
        handler.removeCallbacks(tique);
        final Perfil perfil = callback.getPerfil();
        janela = perfil == null || perfil.getConfiguracao() == null ? -1 : JanelaUtils.janela(perfil, 0);
        handler.post(tique);
    }

    public void stop() {
        handler.removeCallbacks(tique);
    }
}
