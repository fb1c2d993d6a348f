insereCodigoBarras(campoBoleto, #1, '', #2);
