<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Serviços pelo celular</title></head>
<body><h1>Serviços pelo celular</h1>
<ul><li><a href="{origem}/static_files/Newsletter/atendimentodigital/termos.pdf">Termos de uso (PDF)</a></li>
<li><a href="tel:40020022">Fone Fácil</a></li></ul></body></html>
