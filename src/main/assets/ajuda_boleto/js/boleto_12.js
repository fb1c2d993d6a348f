insereCodigoBarras(campoBoleto, #1, 'cobranca', #2);
