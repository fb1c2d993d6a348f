var campoBoleto = localizaCampoBoleto();
