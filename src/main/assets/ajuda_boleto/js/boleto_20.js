insereCodigoBarras(campoBoleto, #1, '', true);
