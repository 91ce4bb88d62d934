# Stand-in written for this project: shared HTTP plumbing (requests, responses, data files).
import csv
import http.server
import json
import math
import os
import re
import ssl
import sys
import unicodedata
import urllib.parse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        if name.endswith(".csv"):
            return list(csv.DictReader(line for line in f if not line.startswith("#")))
        return json.load(f)


def fold(text):
    """Lower case without accents, for tolerant matching."""
    text = unicodedata.normalize("NFD", text or "")
    return "".join(c for c in text if unicodedata.category(c) != "Mn").lower()


def distance_km(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371.0 * 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


class Request:
    def __init__(self, method, host, target, headers, body):
        parts = urllib.parse.urlsplit(target)
        self.method, self.headers, self.body = method, headers, body
        self.host = (host or "").lower()
        self.path = parts.path or "/"
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(parts.query, keep_blank_values=True).items()}

    def json(self):
        try:
            return json.loads(self.body.decode("utf-8"))
        except ValueError:
            return None

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode("utf-8", "replace")).items()}


class Response:
    """A body of bytes, or [stream]: an iterator of byte pieces sent chunked as they come."""

    def __init__(self, status=200, body=b"", ctype="application/json", stream=None, headers=None):
        self.status, self.ctype, self.stream = status, ctype, stream
        self.body = body.encode("utf-8") if isinstance(body, str) else body
        self.headers = headers or {}


def json_response(obj, status=200):
    return Response(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")


class Handler(http.server.BaseHTTPRequestHandler):
    """Serves plain requests, proxy requests (absolute URI) and CONNECT tunnels (TLS ended here)."""

    protocol_version = "HTTP/1.1"
    timeout = 120
    tunnel_host = None

    def handle(self):
        try:
            if isinstance(self.connection, ssl.SSLSocket):
                self.connection.do_handshake()
            super().handle()
        except (ssl.SSLError, OSError) as e:
            self.log_message("connection ended: %s", e)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def log_request(self, code="-", size="-"):
        headers = getattr(self, "headers", None)
        host = self.tunnel_host or (headers.get("Host") if headers else None) or "-"
        self.log_message('%s "%s" %s', host, self.requestline, getattr(code, "value", code))

    def do_CONNECT(self):
        host = self.path.rsplit(":", 1)[0].strip("[]").lower()
        if not re.fullmatch(r"[a-z0-9][a-z0-9.:-]*", host):
            self.send_error(400, "Bad CONNECT target")
            return
        context = self.server.tls.context_for(host)
        self.send_response(200, "Connection established")
        self.end_headers()
        self.wfile.flush()
        self.connection = context.wrap_socket(self.connection, server_side=True)
        self.rfile.close()
        self.wfile.close()
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.tunnel_host = host
        self.close_connection = False

    def serve(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        absolute = urllib.parse.urlsplit(self.path) if self.path.startswith("http") else None
        host = self.tunnel_host or (absolute.hostname if absolute else None) \
            or (self.headers.get("Host") or "").rsplit(":", 1)[0].strip("[]")
        req = Request(self.command, host, self.path, self.headers, body)
        try:
            resp = self.server.dispatch(req)
        except Exception as e:  # a fault in a stand-in answers 500 instead of dropping the connection
            self.log_message("stand-in fault: %r", e)
            resp = json_response({"error": {"message": "Erreur interne du serveur : %s" % e}}, 500)
        self.send_response(resp.status)
        self.send_header("Content-Type", resp.ctype)
        for k, v in resp.headers.items():
            self.send_header(k, v)
        if resp.stream is None:
            self.send_header("Content-Length", str(len(resp.body)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(resp.body)
            return
        self.send_header("Transfer-Encoding", "chunked")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        for piece in resp.stream:
            self.wfile.write(b"%x\r\n%s\r\n" % (len(piece), piece))
            self.wfile.flush()
        self.wfile.write(b"0\r\n\r\n")

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = do_PATCH = serve


class Server(http.server.ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True

    def __init__(self, port, dispatch, tls, context=None):
        super().__init__(("127.0.0.1", port), Handler)
        self.dispatch, self.tls = dispatch, tls
        if context is not None:
            self.socket = context.wrap_socket(self.socket, server_side=True, do_handshake_on_connect=False)
