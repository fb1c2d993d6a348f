preencheLogin('#1', '#2', '#3');
