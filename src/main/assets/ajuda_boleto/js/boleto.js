/*
 * Funções para inserir o código de barras lido pelo aplicativo na página de pagamento.
 * O campo da página tem id (ou name) codigoBarras; o tipo de pagamento, quando existe, tem id tipoPagamento.
 */
function localizaCampoBoleto() {
    var campo = document.getElementById('codigoBarras');
    if (!campo) {
        campo = document.getElementsByName('codigoBarras')[0];
    }
    return campo;
}

function insereCodigoBarras(campo, codigo, tipo, enviar) {
    if (!campo) {
        return false;
    }
    campo.value = codigo;
    var tipoPagamento = document.getElementById('tipoPagamento');
    if (tipo && tipoPagamento) {
        tipoPagamento.value = tipo;
    }
    if (enviar && campo.form) {
        campo.form.submit();
    }
    return true;
}
