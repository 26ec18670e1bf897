#!/usr/bin/env python3
"""Stand-in for the Sonava app API server, which can't be had here.

Serves, on 127.0.0.1 at the port given on the command line, only the endpoints that SonavaApi
calls, every answer computed from catalogue.json beside this file and from the request; plus the
files their URLs name: generated PCM WAV tones, plain one-colour PNG covers and avatars, and a
placeholder update package. Python 3's standard library only.

    python3 stubs/api_server.py 8765
"""
import hashlib
import json
import math
import os
import secrets
import struct
import sys
import wave
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from io import BytesIO
from urllib.parse import parse_qs, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8"))
ARTISTS = {a["id"]: a for a in DATA["artists"]}
TOKENS = {}  # token -> user id


def wav(seconds, pitch):
    """A mono 16-bit PCM tone."""
    out = BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1), w.setsampwidth(2), w.setframerate(8000)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / 8000)))
                               for i in range(8000 * seconds)))
    return out.getvalue()


def png(rgb, size=32):
    """A square of one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def apk(version):
    """The placeholder update package: its bytes only tell which version it stands for."""
    return f"Sonava update package placeholder, version {version['latestVersionName']}\n".encode()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass  # quiet: the launcher prints the screen on the same terminal

    def base(self):
        return f"http://{self.headers.get('Host', '127.0.0.1')}/"

    def send(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[len("Bearer "):] if auth.startswith("Bearer ") else None

    def user(self):
        uid = TOKENS.get(self.bearer())
        return next((u for u in DATA["users"] if u["id"] == uid), None)

    def public_user(self, u):
        return {k: u[k] for k in ("id", "name", "email", "role", "verified")} | {"avatar_url": None}

    def track(self, t):
        a, lic = ARTISTS[t["artist"]], DATA["licenses"][t["license"]]
        base = self.base()
        return {
            "id": t["id"], "title": t["title"], "genre": t["genre"],
            "artist": {"id": a["id"], "name": a["name"], "url": f"{base}artists/{a['id']}"},
            "duration_ms": t["seconds"] * 1000, "plays": t["plays"], "likes": t["likes"],
            "license": {"id": t["license"], "label": lic["label"], "redistributable": lic["redistributable"]},
            "audio_url": f"{base}files/audio/{t['id']}.wav" if t["audio"] else None,
            "cover_url": f"{base}files/covers/{t['id']}.png" if t["cover"] else None,
            "web_url": f"{base}tracks/{t['id']}",
        }

    def page(self, items, q, default_limit):
        limit = max(1, int(q.get("limit", [default_limit])[0]))
        page = max(1, int(q.get("page", ["1"])[0]))
        return {"data": items[(page - 1) * limit: page * limit],
                "pagination": {"page": page, "limit": limit, "total": len(items)}}

    def do_GET(self):
        url = urlparse(self.path)
        q, path = parse_qs(url.query), url.path
        tracks = sorted(DATA["tracks"], key=lambda t: -t["plays"])
        if path == "/api/app/tracks":
            if "search" in q:
                s = q["search"][0].casefold()
                tracks = [t for t in tracks if s in t["title"].casefold() or s in t["genre"].casefold()
                          or s in ARTISTS[t["artist"]]["name"].casefold()]
            if "genre" in q:
                tracks = [t for t in tracks if t["genre"] == q["genre"][0]]
            if "artist" in q:
                tracks = [t for t in tracks if str(t["artist"]) == q["artist"][0]]
            self.send(200, self.page([self.track(t) for t in tracks], q, 40))
        elif path == "/api/app/genres":
            genres = sorted({t["genre"] for t in tracks})
            self.send(200, {"data": [{"genre": g, "track_count": sum(t["genre"] == g for t in tracks)} for g in genres]})
        elif path == "/api/app/artists":
            self.send(200, self.page([{
                "id": a["id"], "name": a["name"], "verified": a["verified"],
                "track_count": sum(t["artist"] == a["id"] for t in tracks),
                "avatar_url": f"{self.base()}files/avatars/{a['id']}.png" if a["avatar"] else None,
                "url": f"{self.base()}artists/{a['id']}",
            } for a in DATA["artists"]], q, 60))
        elif path == "/api/app/me":
            u = self.user()
            self.send(200, {"user": self.public_user(u)}) if u else self.send(401, {"error": "unauthorized"})
        elif path == "/api/app/version":
            v = DATA["version"]
            body = apk(v)
            self.send(200, {k: v[k] for k in ("latestVersionCode", "latestVersionName", "minSupportedVersionCode", "notesFa")}
                      | {"apkUrl": f"{self.base()}files/{v['apk']}", "sizeBytes": len(body),
                         "sha256": hashlib.sha256(body).hexdigest()})
        elif path.startswith("/files/audio/") and path.endswith(".wav"):
            t = next((t for t in DATA["tracks"] if f"/{t['id']}.wav" == path[len("/files/audio") :] and t["audio"]), None)
            self.send(200, wav(t["seconds"], 220 + 20 * (t["id"] % 12)), "audio/wav") if t else self.send(404, {"error": "not found"})
        elif path.startswith("/files/covers/") or path.startswith("/files/avatars/"):
            n = int(path.rsplit("/", 1)[1].split(".")[0]) if path.endswith(".png") else 0
            self.send(200, png(((n * 67) % 200 + 40, (n * 131) % 200 + 40, (n * 29) % 200 + 40)), "image/png")
        elif path == f"/files/{DATA['version']['apk']}":
            self.send(200, apk(DATA["version"]), "application/vnd.android.package-archive")
        else:
            self.send(404, {"error": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length", 0))
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        if path == "/api/app/auth/login":
            u = next((u for u in DATA["users"]
                      if u["email"] == body.get("email") and u["password"] == body.get("password")), None)
            if u is None:
                return self.send(401, {"error": "invalid credentials"})
            token = secrets.token_hex(24)
            TOKENS[token] = u["id"]
            self.send(200, {"token": token, "user": self.public_user(u)})
        elif path == "/api/app/auth/logout":
            TOKENS.pop(self.bearer(), None)
            self.send(200, {"ok": True})
        else:
            self.send(404, {"error": "not found"})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"app API stand-in on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
