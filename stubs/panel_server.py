#!/usr/bin/env python3
# Stand-in for the panel server, which is outside code that these machines do not have. It serves
# a plain panel page at / and /conversation/<id>, whose script posts a new message through the
# app's JavaScript interface; the release JSON that UpdateManager reads at /api/apk/info, computed
# from the APK it is given (aapt reads the version); and that APK at /download/<its file name>.
# Start: python3 stubs/panel_server.py target/update/quaderia-panel.apk [port, default 8765]
import hashlib, html, json, os, re, subprocess, sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

APK = sys.argv[1]
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
NAME = os.path.basename(APK)
PAGE = """<!doctype html>
<meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>面板 · 会话 {id}</title>
<h1>会话 {id}</h1>
<button id="post">模拟新消息</button>
<script>
  document.getElementById("post").onclick = function () {{
    if (window.QuaderiaPanel) QuaderiaPanel.newMessage("新消息", "会话 " + {js} + " 有一条新消息", {js});
  }};
</script>
"""


def release():
  with open(APK, "rb") as apk:
    data = apk.read()
  badging = subprocess.run(["aapt", "dump", "badging", APK], capture_output=True, text=True,
                           check=True).stdout
  version = re.search(r"versionCode='(\d+)' versionName='([^']*)'", badging)
  built = datetime.fromtimestamp(os.path.getmtime(APK), timezone.utc)
  return {"available": True, "versionCode": int(version[1]), "versionName": version[2],
          "filename": NAME, "size": len(data), "sha256": hashlib.sha256(data).hexdigest(),
          "builtAt": built.strftime("%Y-%m-%dT%H:%M:%SZ"), "downloadUrl": "/download/" + NAME}


class Panel(BaseHTTPRequestHandler):
  def do_GET(self):
    path = self.path.split("?")[0]
    if path == "/api/apk/info":
      self.reply(json.dumps(release()).encode(), "application/json")
    elif path == "/download/" + NAME:
      with open(APK, "rb") as apk:
        self.reply(apk.read(), "application/vnd.android.package-archive")
    elif path == "/" or path.startswith("/conversation/"):
      conversation = unquote(path[len("/conversation/"):]) if path != "/" else "1"
      script = json.dumps(conversation).replace("<", "\\u003c")
      page = PAGE.format(id=html.escape(conversation), js=script)
      self.reply(page.encode(), "text/html; charset=utf-8")
    else:
      self.send_error(404)

  def reply(self, body, kind):
    self.send_response(200)
    self.send_header("Content-Type", kind)
    self.send_header("Content-Length", str(len(body)))
    self.end_headers()
    self.wfile.write(body)


print("panel server on http://localhost:%d serving %s" % (PORT, APK), flush=True)
ThreadingHTTPServer(("localhost", PORT), Panel).serve_forever()
