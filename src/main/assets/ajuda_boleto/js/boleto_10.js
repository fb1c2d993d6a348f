insereCodigoBarras(campoBoleto, #1, 'consumo', #2);
