#!/usr/bin/env python3
# Stand-in for a subscription provider: serves a subscription, the update JSON and geo files on loopback for manual tries.
# Usage: provider_server.py [PORT] [FOLDER]   (defaults: 8089, provider/ next to this script)
import base64
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
FOLDER = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "provider")


def header_text(text):
    # HTTP headers are Latin-1 here; a non-ASCII text goes out as "base64:<...>", which the client decodes.
    if text.isascii():
        return text
    return "base64:" + base64.b64encode(text.encode("utf-8")).decode("ascii")


def read(name):
    path = os.path.join(FOLDER, name)
    if not os.path.isfile(path):
        return None
    with open(path, "rb") as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def send(self, body, content_type, headers=()):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/sub":
            sub = read("sub.txt")
            if sub is None:
                return self.send_error(404, "sub.txt missing")
            title = (read("title.txt") or b"Local provider").decode("utf-8").strip()
            expire = int(time.time()) + 30 * 24 * 3600
            headers = [
                ("profile-title", header_text(title)),
                ("subscription-userinfo", "upload=1024; download=2048; total=10737418240; expire=%d" % expire),
                ("profile-update-interval", "12"),
                ("support-url", "http://127.0.0.1:%d/support" % PORT),
                ("profile-web-page-url", "http://127.0.0.1:%d/" % PORT),
                ("announce", "Local provider stand-in"),
                ("announce-url", "http://127.0.0.1:%d/announce" % PORT),
            ]
            routing = read("routing.json")
            if routing is not None:
                headers.append(("routing", base64.urlsafe_b64encode(routing).decode("ascii").rstrip("=")))
            body = base64.b64encode(sub.decode("utf-8").encode("utf-8"))
            return self.send(body, "text/plain; charset=utf-8", headers)
        if path == "/update.json":
            data = read("update.json")
            if data is None:
                return self.send_error(404, "update.json missing")
            return self.send(data, "application/json")
        if path in ("/geoip.dat", "/geosite.dat"):
            data = read(path[1:])
            if data is None:
                return self.send_error(404, path[1:] + " missing")
            return self.send(data, "application/octet-stream")
        self.send_error(404)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("provider stand-in on http://127.0.0.1:%d serving %s" % (PORT, FOLDER), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
