#!/usr/bin/env python3
"""Stand-in for the app's own content server (its backend can't be had here).

Usage: server.py PORT DATA_DIR

Answers what the app's RetrofitClient calls, each a POST with the JSON body {"type": ..., "lang": ...}:
  /krzyzanowice  the list of that type in that language: DATA_DIR/<lang>/<type>.json
  /objects       "type" names categories separated by ';': their entries joined, each with the type code
                 that MapFragment reads and its gallery as a number ("" gives an empty list)
  /category      the distinct event categories of that language
and a GET of a path with the file under DATA_DIR (gallery images and banners). A "banner" given as a path
("/images/x.png") is answered as a URL on this server, since the app loads banners as they come.
"""
import json
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TYPE_CODES = {"places": 1, "meandry": 2, "monuments": 3, "fauna": 4, "trails": 5}


class Handler(BaseHTTPRequestHandler):
    def entries(self, lang, kind):
        path = os.path.join(DATA, os.path.basename(lang), os.path.basename(kind) + ".json")
        if not os.path.isfile(path):
            return None
        with open(path, encoding="utf-8") as f:
            entries = json.load(f)
        for entry in entries:
            banner = entry.get("banner")
            if isinstance(banner, str) and banner.startswith("/"):
                entry["banner"] = "http://" + self.headers["Host"] + banner
        return entries

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}")
        kind, lang = body.get("type") or "", body.get("lang") or ""
        if self.path == "/krzyzanowice":
            answer = self.entries(lang, kind)
        elif self.path == "/objects":
            answer = []
            for category in kind.split(";"):
                if category in TYPE_CODES:
                    for entry in self.entries(lang, category) or []:
                        gallery = entry.get("gallery")
                        answer.append(dict(entry, type=TYPE_CODES[category], gallery=int(gallery) if gallery else None))
        elif self.path == "/category":
            answer = list(dict.fromkeys(e["category"] for e in self.entries(lang, "event") or [] if e.get("category")))
        else:
            answer = None
        if answer is None:
            self.send_error(404)
        else:
            self.reply(json.dumps(answer, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def do_GET(self):
        path = os.path.realpath(os.path.join(DATA, self.path.split("?")[0].lstrip("/")))
        if not path.startswith(DATA + os.sep) or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            self.reply(f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")

    def reply(self, data, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: server.py PORT DATA_DIR")
    DATA = os.path.realpath(sys.argv[2])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
