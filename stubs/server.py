#!/usr/bin/env python3
"""Stand-ins for the app's servers, which cannot be reached from this machine.

One HTTPS server on 127.0.0.1:443 answers for every host name the app calls, chosen by the Host
header; the test JVM and the start resolve these names to 127.0.0.1 (-Djdk.net.hosts.file) and
trust the certificate the build makes for them (target/stubs/, see pom.xml).

  catalog.example           station catalog (DefaultRadioRepository): GET /api/v1/radios serves
                            stubs/catalog.json; "createdDaysAgo"/"updatedDaysAgo" there become
                            createdAt/updatedAt dates counted back from now. GET /logos/ID.png.
  streams.example           the stations' audio (stubs/streams.json), sent endlessly at its real
                            rate: GET /live/NAME.mp3 and /live/NAME.aac loop a file of stubs/audio/;
                            GET /hls/NAME/live.m3u8 (or /hls/NAME/live) is a live playlist whose
                            media sequence advances with the clock over the ADTS AAC segments
                            /hls/NAME/SEQ.aac.
  radio-metadata.example    now playing (NowPlayingClient): GET /api/radio-metadata?url=STREAM_URL
                            gives the track that stream plays now; each stream cycles through its
                            track list, one track every trackSeconds of the clock. Unknown URL: 404.
                            GET /artwork/NAME.png.
  api.radioranking.example  daily top songs (DefaultTopSongsRepository):
                            GET /rankings/json/ranking_dia.json counts the tracks the streams have
                            played since local midnight (history.d1: yesterday's rank).
  app-updates.example       update manifest (DefaultAppUpdateRepository):
                            GET /downloads/android/latest.json describes the APK with the highest
                            versionCode in the updates folder (name and code read with aapt, sha256
                            of its bytes); default folder target/stubs/updates, made by the build.
  updates.example           GET /downloads/top-radios/android/FILE.apk serves that folder's file.
  usage-stats.example       anonymous usage statistics (TelemetryRepository): GET /api/v1/app-events
                            answers 204; POST takes a TelemetryPayload JSON (200, or 400 when its
                            shape is wrong) and adds its counts; GET /api/v1/app-events/summary
                            reads back {"days": {DATE: {STATION: counts}}, "payloads": N}.

Control, on any of these hosts (what the tests use through StubServers.control):
  GET  /control/ping                      200 when the server is up
  POST /control/down?stream=NAME          takes a stream down (open connections are cut, new
                                          requests get 503); /control/up?stream=NAME brings it back
  POST /control/down?host=HOST            every request to HOST gets 503; /control/up?host=HOST
  POST /control/slow?host=HOST            every request to HOST waits a second before its answer
  POST /control/catalog                   the body (catalog JSON) is served instead of the file;
                                          an empty body goes back to the file
  POST /control/updates?dir=PATH          serves updates from PATH; without dir, the default
  POST /control/reset                     all of the above back to the start; counts cleared

Start: python3 stubs/server.py [--cert PEM] [--key PEM] [--updates DIR] [--port 443]
(defaults: target/stubs/stubs-cert.pem, target/stubs/stubs-key.pem, target/stubs/updates).
"""

import argparse
import datetime
import hashlib
import json
import math
import os
import re
import ssl
import struct
import subprocess
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.join(os.path.dirname(STUBS), "target", "stubs")
APK_PATH = "/downloads/top-radios/android/"


def load_json(name):
    with open(os.path.join(STUBS, name), encoding="utf-8") as f:
        return json.load(f)


STREAMS = load_json("streams.json")
TRACK_SECONDS = STREAMS["trackSeconds"]
MP3_KBPS = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]
ADTS_RATES = [96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350]


class State:
    """What the control endpoints change; reset() gives the start."""

    def __init__(self, updates):
        self.lock = threading.Lock()
        self.default_updates = updates
        self.reset()

    def reset(self):
        with self.lock:
            self.down_streams = set()
            self.down_hosts = set()
            self.slow_hosts = set()
            self.catalog = None
            self.updates = self.default_updates
            self.usage = {}
            self.payloads = 0


def audio_rate(data):
    """Bytes per second of an MP3 (from its first frame's bitrate) or ADTS AAC file (from its frames)."""
    if data[1] & 0xF6 == 0xF0:
        frames, pos = 0, 0
        while pos + 7 <= len(data):
            frames += 1
            pos += ((data[pos + 3] & 3) << 11) | (data[pos + 4] << 3) | (data[pos + 5] >> 5)
        return len(data) / (frames * 1024 / ADTS_RATES[(data[2] >> 2) & 0xF])
    return MP3_KBPS[data[2] >> 4] * 1000 / 8


def read_audio(path):
    with open(os.path.join(STUBS, path), "rb") as f:
        data = f.read()
    return data, audio_rate(data)


AUDIO = {name: read_audio(s["audio"]) for name, s in STREAMS["streams"].items() if "audio" in s}
SEGMENTS = {name: [read_audio(p) for p in s["hls"]] for name, s in STREAMS["streams"].items() if "hls" in s}


def segment_seconds(name):
    """The length of an HLS stream's segments (the AAC files are made alike)."""
    data, rate = SEGMENTS[name][0]
    return len(data) / rate


def track_at(name, slot):
    """The track a stream plays in a time slot of TRACK_SECONDS; each stream starts at its own offset."""
    tracks = STREAMS["streams"][name]["tracks"]
    offset = list(STREAMS["streams"]).index(name)
    return tracks[(slot + offset) % len(tracks)]


def ranking_counts(start, end):
    """Plays per "Artist - Title" of the tracks whose slot started in [start, end) (epoch seconds)."""
    counts = {}
    first, last = -(-int(start) // TRACK_SECONDS), (int(end) - 1) // TRACK_SECONDS
    for name in STREAMS["streams"]:
        for slot in range(first, last + 1):
            artist, title = track_at(name, slot)
            key = f"{artist} - {title}"
            counts[key] = counts.get(key, 0) + 1
    return sorted(counts.items(), key=lambda item: (-item[1], item[0]))


def ranking():
    now = time.time()
    today = datetime.datetime.now().astimezone()
    midnight = today.replace(hour=0, minute=0, second=0, microsecond=0)
    start = midnight.timestamp()
    yesterday = {key: rank for rank, (key, _) in enumerate(ranking_counts(start - 86400, start), 1)}
    items = []
    for rank, (key, plays) in enumerate(ranking_counts(start, now + 1), 1):
        item = {"rank": rank, "name": key, "plays": plays}
        if key in yesterday:
            item["history"] = {"d1": yesterday[key]}
        items.append(item)
    return {
        "label": "Ranking do dia " + today.strftime("%d/%m/%Y"),
        "generated_at": today.isoformat(timespec="seconds"),
        "total_plays": sum(item["plays"] for item in items),
        "items": items,
    }


def stream_name(url):
    """The stream a URL of streams.example points at, or None."""
    parts = urlsplit(url)
    if parts.scheme != "https" or parts.hostname != "streams.example":
        return None
    match = re.fullmatch(r"/live/([\w-]+)\.(mp3|aac)|/hls/([\w-]+)/live\.m3u8", parts.path)
    if not match:
        return None
    name = match.group(1) or match.group(3)
    kind = "hls" if match.group(3) else "audio"
    return name if kind in STREAMS["streams"].get(name, {}) else None


def days_ago(days):
    moment = datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(days=days)
    return moment.replace(microsecond=0).isoformat().replace("+00:00", "Z")


def catalog(state):
    if state.catalog is not None:
        return state.catalog
    data = load_json("catalog.json")
    for item in data["items"]:
        for key, field in (("createdDaysAgo", "createdAt"), ("updatedDaysAgo", "updatedAt")):
            if key in item:
                item[field] = days_ago(item.pop(key))
    data["count"] = len(data["items"])
    return json.dumps(data, ensure_ascii=False).encode()


def png(name):
    """A 64x64 solid square whose colour comes from the name: the placeholder for logos and artwork."""
    rgb = hashlib.sha256(name.encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * 64 for _ in range(64))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

    header = struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def apk_info(path):
    """(versionCode, versionName) of an APK, read with aapt."""
    out = subprocess.run(["aapt", "dump", "badging", path], capture_output=True, text=True).stdout
    match = re.search(r"versionCode='(\d+)' versionName='([^']*)'", out)
    return (int(match.group(1)), match.group(2)) if match else None


def update_manifest(folder):
    apks = []
    for file in os.listdir(folder) if os.path.isdir(folder) else []:
        info = apk_info(os.path.join(folder, file)) if file.endswith(".apk") else None
        if info:
            apks.append((info, file))
    if not apks:
        return None
    (code, name), file = max(apks)
    path = os.path.join(folder, file)
    with open(path, "rb") as f:
        digest = hashlib.sha256(f.read()).hexdigest()
    published = datetime.datetime.fromtimestamp(os.path.getmtime(path), datetime.timezone.utc)
    return {
        "version": name,
        "versionCode": code,
        "notes": f"Versão {name} com correções e melhorias.",
        "pubDate": published.replace(microsecond=0).isoformat().replace("+00:00", "Z"),
        "url": "https://updates.example" + APK_PATH + file,
        "sha256": digest,
    }


def valid_payload(payload):
    """True when the body has TelemetryPayload's shape."""
    def count(value):
        return isinstance(value, int) and not isinstance(value, bool) and value >= 0

    try:
        ok = count(payload["schemaVersion"]) and isinstance(payload["appVersion"], str) \
            and count(payload["androidMajor"]) and isinstance(payload["sentAt"], str)
        for day in payload["days"]:
            ok = ok and re.fullmatch(r"\d{4}-\d{2}-\d{2}", day["date"]) is not None
            for summary in day.get("stations", {}).values():
                ok = ok and count(summary.get("selected", 0)) and count(summary.get("confirmedListening", 0))
                ok = ok and all(count(n) for n in summary.get("failures", {}).values())
        return ok
    except (KeyError, TypeError, AttributeError):
        return False


class Handler(BaseHTTPRequestHandler):
    server_version = "stubs/1"

    def log_message(self, format, *args):
        if os.environ.get("STUBS_LOG"):
            super().log_message(format, *args)

    def send(self, status, body=b"", content_type="application/json; charset=utf-8"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def route(self):
        state = self.server.state
        parts = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        if parts.path.startswith("/control/"):
            return self.control(state, parts.path[len("/control/"):])
        if host in state.down_hosts:
            return self.send(503, {"error": "fora do ar"})
        if host in state.slow_hosts:
            time.sleep(1)
        handler = getattr(self, "host_" + host.split(".")[0].replace("-", "_"), None)
        if handler is None or not handler(state, parts.path):
            self.send(404, {"error": "não encontrado"})

    do_GET = do_HEAD = do_POST = route

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def control(self, state, action):
        value = self.query.get("stream") or self.query.get("host")
        target = state.down_streams if "stream" in self.query else state.down_hosts
        with state.lock:
            if action == "ping":
                pass
            elif action == "down" and value:
                target.add(value)
            elif action == "up" and value:
                target.discard(value)
            elif action == "slow" and value:
                state.slow_hosts.add(value)
            elif action == "catalog" and self.command == "POST":
                state.catalog = self.body() or None
            elif action == "updates" and self.command == "POST":
                state.updates = self.query.get("dir") or state.default_updates
            elif action != "reset" or self.command != "POST":
                return self.send(404, {"error": "controle desconhecido"})
        if action == "reset":
            state.reset()
        self.send(200, {"ok": True})

    def host_catalog(self, state, path):
        if path == "/api/v1/radios":
            self.send(200, catalog(state))
        elif path.startswith("/logos/") and path.endswith(".png"):
            self.send(200, png(path), "image/png")
        else:
            return False
        return True

    def host_radio_metadata(self, state, path):
        if path.startswith("/artwork/") and path.endswith(".png"):
            self.send(200, png(path), "image/png")
            return True
        name = stream_name(self.query.get("url", ""))
        if path != "/api/radio-metadata" or name is None:
            return False
        artist, title = track_at(name, int(time.time()) // TRACK_SECONDS)
        slug = re.sub(r"[^a-z0-9]+", "-", f"{artist} {title}".lower())
        self.send(200, {"title": title, "artist": artist, "artworkUrl": f"https://radio-metadata.example/artwork/{slug}.png"})
        return True

    def host_api(self, state, path):
        if path != "/rankings/json/ranking_dia.json":
            return False
        self.send(200, ranking())
        return True

    def host_app_updates(self, state, path):
        manifest = update_manifest(state.updates) if path == "/downloads/android/latest.json" else None
        if manifest is None:
            return False
        self.send(200, manifest)
        return True

    def host_updates(self, state, path):
        file = os.path.join(state.updates, path[len(APK_PATH):])
        if not path.startswith(APK_PATH) or "/" in path[len(APK_PATH):] or not os.path.isfile(file):
            return False
        with open(file, "rb") as f:
            self.send(200, f.read(), "application/vnd.android.package-archive")
        return True

    def host_usage_stats(self, state, path):
        if path == "/api/v1/app-events/summary" and self.command == "GET":
            with state.lock:
                self.send(200, {"days": state.usage, "payloads": state.payloads})
        elif path != "/api/v1/app-events":
            return False
        elif self.command == "POST":
            try:
                payload = json.loads(self.body())
            except ValueError:
                payload = None
            if not isinstance(payload, dict) or not valid_payload(payload):
                self.send(400, {"error": "formato inválido"})
                return True
            with state.lock:
                state.payloads += 1
                for day in payload["days"]:
                    stations = state.usage.setdefault(day["date"], {})
                    for station, summary in day.get("stations", {}).items():
                        total = stations.setdefault(station, {"selected": 0, "confirmedListening": 0, "failures": {}})
                        total["selected"] += summary.get("selected", 0)
                        total["confirmedListening"] += summary.get("confirmedListening", 0)
                        for category, n in summary.get("failures", {}).items():
                            total["failures"][category] = total["failures"].get(category, 0) + n
            self.send(200, {"ok": True})
        else:
            self.send(204)
        return True

    def host_streams(self, state, path):
        match = re.fullmatch(r"/hls/([\w-]+)/(live(?:\.m3u8)?|(\d+)\.aac)", path)
        name = match.group(1) if match else stream_name("https://streams.example" + path)
        if name not in (SEGMENTS if match else AUDIO):
            return False
        if name in state.down_streams:
            self.send(503, {"error": "transmissão fora do ar"})
        elif not match:
            self.live(state, name)
        elif match.group(3) is None:
            self.playlist(name)
        else:
            self.segment(name, int(match.group(3)))
        return True

    def playlist(self, name):
        """The last four finished segments; one more finishes every segment length of the clock."""
        duration = segment_seconds(name)
        current = int(time.time() / duration)
        lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{math.ceil(duration)}",
                 f"#EXT-X-MEDIA-SEQUENCE:{current - 4}"]
        for seq in range(current - 4, current):
            lines += [f"#EXTINF:{duration:.3f},", f"{seq}.aac"]
        self.send(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")

    def segment(self, name, seq):
        if seq >= int(time.time() / segment_seconds(name)):
            return self.send(404, {"error": "segmento ainda não existe"})
        data, _ = SEGMENTS[name][seq % len(SEGMENTS[name])]
        self.send(200, data, "audio/aac")

    def live(self, state, name):
        """Sends the stream's file in a loop at its real rate (after a two-second burst) until it is taken down."""
        data, rate = AUDIO[name]
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg" if STREAMS["streams"][name]["audio"].endswith(".mp3") else "audio/aac")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        start, sent = time.monotonic(), 0
        try:
            while name not in state.down_streams:
                due = int(rate * (2 + time.monotonic() - start))
                while sent < due:
                    pos = sent % len(data)
                    chunk = data[pos:pos + due - sent]
                    self.wfile.write(chunk)
                    sent += len(chunk)
                time.sleep(0.2)
        except OSError:
            pass
        self.close_connection = True


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64

    def __init__(self, address, context, state):
        super().__init__(address, Handler)
        self.context = context
        self.state = state

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the request's thread, so a slow client holds no one up.
        try:
            request = self.context.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        super().finish_request(request, client_address)


def main():
    parser = argparse.ArgumentParser(description="Stand-ins for the app's servers.")
    parser.add_argument("--cert", default=os.path.join(TARGET, "stubs-cert.pem"))
    parser.add_argument("--key", default=os.path.join(TARGET, "stubs-key.pem"))
    parser.add_argument("--updates", default=os.path.join(TARGET, "updates"))
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = Server(("127.0.0.1", args.port), context, State(args.updates))
    print(f"stubs: https://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
