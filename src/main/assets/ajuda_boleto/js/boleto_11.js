insereCodigoBarras(campoBoleto, #1, 'tributo', #2);
