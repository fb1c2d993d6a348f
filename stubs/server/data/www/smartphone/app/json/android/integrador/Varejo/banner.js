{"timer": 5000, "random": false, "customized": true,
 "banners": [
  {"type": "1", "title": "Abra sua conta", "src": "conta.png", "link": "{origem}/smartphone/App/ServCel_Varejo/default.aspx", "content": ["{origem}/smartphone/App/ServCel_Varejo/default.aspx"]},
  {"type": "2", "title": "Cartões", "src": "conta.png", "content": ["com.elnoza.cartoes", "market://details?id=com.elnoza.cartoes"]},
  {"type": "3", "title": "Investimentos", "src": "investimentos.png", "content": ["indices"], "versionOS": ["^1"]},
  {"type": "4", "title": "Conheça o app", "src": "conta.png", "content": ["conta.png", "investimentos.png"]},
  {"type": "5", "title": "Chave de segurança em vídeo", "src": "investimentos.png", "content": ["{origem}/smartphone/App/ServCel_Varejo/videos/chave_de_seguranca.mp4"]},
  {"type": "6", "title": "Atualize seu cadastro", "src": "cadastro.png", "content": []},
  {"type": "7", "title": "Chave de segurança", "src": "cadastro.png", "content": []},
  {"type": "1", "title": "Só na versão 1.0", "src": "conta.png", "link": "{origem}/smartphone/App/ServCel_Varejo/default.aspx", "versionApp": ["1.0"]}
 ]}
