{"timer": 5, "random": false, "customized": true,
 "banners": [
  {"type": "1", "title": "Abra sua conta", "src": "conta.png", "link": "{origem}/smartphone/App/ServCel_Varejo/default.aspx", "content": ["{origem}/smartphone/App/ServCel_Varejo/default.aspx"]},
  {"type": "3", "title": "Investimentos", "src": "investimentos.png", "content": ["0"], "versionOS": ["^1"]}
 ]}
