#!/bin/sh
# 更新サーバーの代用(stub): 2つのCSVをm_injury_disease.zipにまとめ、このフォルダを127.0.0.1:8080で配信する
cd "$(dirname "$0")"
python3 -c "import zipfile; z = zipfile.ZipFile('m_injury_disease.zip', 'w'); z.write('m_injury_disease.csv'); z.write('m_unified_list.csv'); z.close()"
exec python3 -m http.server 8080 --bind 127.0.0.1
