package unnamed;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.persistencia.Persistencia;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ProfileStore {

    public Persistencia persistence;

    private byte[] keyMaterial;

    public Hashtable profilesById = new Hashtable();

    public Hashtable keysById = new Hashtable();

    public Hashtable profilesByName = new Hashtable();

    public ProfileStore(final Persistencia persistencia, final byte[] materialLivre) {
        this.persistence = persistencia;
        this.keyMaterial = materialLivre;
    }

    private int countProfiles() {
        return this.profilesById.size();
    }

    private Perfil profileByName(final String name) {
        return (Perfil) profilesByName.get(name);
    }

    private Enumeration profileElements() {
        return this.profilesById.elements();
    }

    /**
     * Insere o perfil informado, em ordem, entre as primeiras posicao entradas
     * do vetor, deslocando uma posição adiante os perfis maiores que ele.
     */
    private static void insertSorted(final Perfil perfil,
                                     final Perfil[] array, final int posicao) {
        if (array.length < (posicao + 1)) {
            throw new IllegalArgumentException(CipherUtil
                    .decrypt(""));
        }
        for (int i = 0; i < posicao; i++) {
            if (perfil.compareTo(array[i]) < 0) {
                for (int j = posicao - 1; j >= i; j--) {
                    array[j + 1] = array[j];
                }
                array[i] = perfil;
                return;
            }
        }
        array[posicao] = perfil;
    }

    private boolean isNameFree(final String name) {
        return !profilesByName.containsKey(name);
    }

    private boolean isStored(final Perfil profile) {
        return profilesById.contains(profile);
    }

    private boolean deleteProfile(final Perfil profile) {
        final Long id = profile.getIdPersistencia();
        final String name = profile.getNome();
        final boolean delSuccess = this.persistence.del(profile);
        if (delSuccess) {
            this.profilesById.remove(id);
            this.keysById.remove(id);
            this.profilesByName.remove(name);
        }
        profile.nome = null;
        profile.idPersistencia = null;
        profile.ressinc = null;
        if (profile.configuracao != null) {
            profile.configuracao.setChave(null);
            profile.configuracao.limpaChaveParcial();
            profile.configuracao.setAjusteTemporal(0L);
            profile.configuracao.setAjusteTemporalInicializado(false);
        }
        profile.configuracao = null;
        return delSuccess;
    }

    public final CipherContext keyFor(final Long id) {
        return (CipherContext) keysById.get(id);
    }

    public final void loadProfiles() throws IOException, NullPointerException {
        final String[] nomes = this.persistence.perfis();
        for (int i = 0; i < nomes.length; i++) {
            final String nome = nomes[i];
            final Perfil perfil = new Perfil(nome);
            final Persistencia.LoadResult cargaRealizada =
                    this.persistence.carregar(perfil, this.keyMaterial);
            perfil.configuracao = cargaRealizada.getConfiguracao();
            perfil.idPersistencia = cargaRealizada.getId();
            CipherContext chaveAtual = perfil.getConfiguracao().getChave();
            if (chaveAtual == null) {
                throw new IllegalStateException(CipherUtil
                        .decrypt(""));
            }
            keysById.put(cargaRealizada.getId(), chaveAtual);
            cargaRealizada.getConfiguracao().setChave(null);
            profilesById.put(cargaRealizada.getId(), perfil);
            profilesByName.put(perfil.getNome(), perfil);
        }
    }

    /**
     * Salva um perfil na memória persistente.
     * <br>
     * A chave usada na gravação é a armazenada para o ID de persistência do
     * perfil; se não houver, é usada a chave da configuração do perfil.
     * Durante a gravação a configuração recebe essa chave, e depois volta
     * a ter a chave original.
     * <br>
     * Lança IllegalArgumentException se as duas chaves existirem e forem
     * diferentes, e IllegalStateException se nenhuma delas existir.
     * @param perfil a ser salvo, deve conter uma configuração válida.
     * @return resultado da operação de escrita na memória persistente.
     */
    public final boolean saveProfile(final Perfil perfil) {
        final Long id = perfil.getIdPersistencia();
        final CipherContext chaveNova = perfil.getConfiguracao().getChave();
        CipherContext chaveAntiga = null;
        if (id != null) {
            chaveAntiga = this.keyFor(id);
        }
        if ((chaveNova != null) && (chaveAntiga != null) && (!chaveAntiga.equals(chaveNova))) {
            throw new IllegalArgumentException(CipherUtil.decrypt(
                    ""));
        } else if ((chaveNova == null) && (chaveAntiga == null)) {
            throw new IllegalStateException(CipherUtil.decrypt(
                    ""));
        } else if (chaveAntiga == null) {
            chaveAntiga = chaveNova;
        }
        boolean sucesso;
        Long newID;
        try {
            perfil.getConfiguracao().setChave(chaveAntiga);
            final Persistencia.SaveResult resultadoSalvar =
                    this.persistence.salvar(perfil, this.keyMaterial);
            sucesso = resultadoSalvar.getSuccess();
            newID = resultadoSalvar.getId();
        } finally {
            perfil.getConfiguracao().setChave(chaveNova);
        }
        if (sucesso) {
            /* only add the profile if it's in the database */
            this.profilesByName.put(perfil.getNome(), perfil);
            this.profilesById.put(newID, perfil);
            this.keysById.put(newID, chaveAntiga);
            perfil.idPersistencia = newID;
        }
        return sucesso;
    }

    /**
     * Renomeia o perfil informado. A chave original deste perfil é
     * então utilizada para reescrever o perfil com o novo nome.
     *
     */
    public final boolean renameProfile(final Perfil perfil, final String nomeNovo) {
        final CipherContext chaveAntiga = this.keyFor(perfil.getIdPersistencia());
        if (chaveAntiga == null) {
            throw new IllegalStateException(CipherUtil
                    .decrypt(""));
        }
        boolean renomeou;
        final CipherContext chaveAtual = perfil.getConfiguracao().getChave();
        try {
            perfil.getConfiguracao().setChave(chaveAntiga);
            renomeou = this.persistence.renomear(perfil, nomeNovo, this.keyMaterial);
        } finally {
            perfil.getConfiguracao().setChave(chaveAtual);
        }
        if (renomeou) {
            final String nomeVelho = perfil.getNome();
            this.profilesByName.remove(nomeVelho);
            perfil.nome = nomeNovo;
            this.profilesByName.put(nomeNovo, perfil);
        }
        return renomeou;
    }

    /**
     * Ordena os perfis conforme Perfil.compareTo, do menor para o maior.
     * @return vetor de perfis ordenado
     */
    public final Perfil[] sortedProfiles() {
        final Perfil[] ordenados = new Perfil[this.profilesById.size()];
        int enqueued = 0;
        final Enumeration e = this.profileElements();
        while (e.hasMoreElements()) {
            final Perfil ingresso = (Perfil) e.nextElement();
            insertSorted(ingresso, ordenados, enqueued);
            enqueued++;
        }
        return ordenados;
    }

    /**
     * O método clone() é proibido para não fornecer acesso às referências
     * internas do store.
     * @return nada.
     * @throws CloneNotSupportedException sempre
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Cria uma String representando o dicionário de perfis por nome.
     * @return String representando o conteúdo do dicionário de perfis por nome
     */
    @Override
    public final String toString() {
        return profilesByName.toString();
    }

}
