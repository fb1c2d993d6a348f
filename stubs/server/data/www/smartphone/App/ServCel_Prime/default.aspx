<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Serviços pelo celular</title></head>
<body><h1>Serviços pelo celular</h1>
<ul><li><a href="default.aspx?appgo=suaconta">Sua conta</a></li>
<li><a href="default.aspx?appgo=agencias">Agências e caixas</a></li>
<li><a href="default.aspx?appgo=indices">Índices financeiros</a></li>
<li><a href="default.aspx?appgo=telefones">Telefones úteis</a></li>
<li><a href="default.aspx?appgo=economia">Economia em dia</a></li>
<li><a href="default.aspx?appgo=configuracoes">Ajustes</a></li>
<li><a href="{origem}/smartphone/App/ServCel_Prime/videos/chave_de_seguranca.mp4">Vídeo: chave de segurança</a></li>
<li><a href="{origem}/static_files/Newsletter/atendimentodigital/termos.pdf">Termos de uso (PDF)</a></li>
<li><a href="tel:40020022">Fone Fácil</a></li></ul></body></html>
