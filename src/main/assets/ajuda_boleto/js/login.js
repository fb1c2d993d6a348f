/*
 * Preenche o formulário de login (forms['form']) com os dados da conta guardada.
 * Campos do formulário: agencia, conta (com o dígito) e titular; o foco vai para a senha.
 */
function preencheLogin(conta, agencia, titular) {
    var form = document.forms['form'];
    if (!form) {
        return false;
    }
    if (form.elements['agencia']) {
        form.elements['agencia'].value = agencia;
    }
    if (form.elements['conta']) {
        form.elements['conta'].value = conta;
    }
    if (form.elements['titular']) {
        form.elements['titular'].value = titular;
    }
    var senha = document.getElementById('senha');
    if (senha) {
        senha.focus();
    }
    return true;
}
