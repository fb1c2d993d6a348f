/* Faz o botão callBarcode da página abrir o leitor de código de barras do aplicativo. */
(function () {
    var botao = document.getElementById('callBarcode');
    if (botao) {
        botao.onclick = function (evento) {
            if (evento) {
                evento.preventDefault();
            }
            jsinterface.startBoletoActivity();
            return false;
        };
    }
})();
