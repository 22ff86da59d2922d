#!/usr/bin/env python3
"""Local stand-in for the servers the MultiPlayer app talks to: the IPTV panel
(/api/config.php, /api/client.php, and /api/admin.php for what its operator
does to one device), the Xtream player API of its DNS
(/player_api.php and /live|/movie|/series stream paths) and the football feed
(/games.json). Standard library only; state lives in memory and every answer is
computed from the request and stubs/data.json.

Usage: python3 stubs/server.py [--port 18480] [--data stubs/data.json]
Binds 127.0.0.1 only and prints "stub listening on 127.0.0.1:<port>" when ready.
"""
import argparse
import base64
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import unicodedata
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()
S = {}  # runtime state, filled by load()


def load(path, base):
    with open(path, encoding="utf-8") as f:
        raw = f.read().replace("{base}", base)
    d = json.loads(raw)
    now = int(time.time())
    S.update(
        base=base, d=d, tz=timezone(timedelta(minutes=d.get("utc_offset_minutes", 0))),
        accounts={a["username"]: dict(a, exp_date=now + int(a["exp_days"] * 86400), created_at=now)
                  for a in d["accounts"]},
        codes={c["code"].upper(): c for c in d["access_codes"]},
        devices={}, tokens={}, reports=[], active_cons={},
        live={s["stream_id"]: s for s in d["live_streams"]},
        vod={m["stream_id"]: m for m in d["vod_streams"]},
        series={s["series_id"]: s for s in d["series"]},
        episodes={e["id"]: e for s in d["series"] for se in s["seasons"] for e in se["episodes"]},
        started=now,
    )


def img(name, w=None, h=None):
    q = f"?w={w}&h={h}" if w else ""
    ascii_name = unicodedata.normalize("NFKD", name).encode("ascii", "ignore").decode().lower()
    return f"{S['base']}/img/{re.sub(r'[^a-z0-9]+', '-', ascii_name).strip('-')}.png{q}"


def local(ts, fmt):
    return datetime.fromtimestamp(ts, S["tz"]).strftime(fmt)


class Fail(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


# ----------------------------------------------------------------------------- panel

def dns_list():
    return [{"id": s["id"], "name": s["name"], "url": S["base"] + s.get("path", "")} for s in S["d"]["panel"]["dns"]]


def public_trials():
    return [{"id": t["id"], "name": t["name"]} for t in S["d"]["trials"]]


def config():
    p = S["d"]["panel"]
    out = {
        "ok": True, "panel_url": S["base"], "app_blocked": p["app_blocked"],
        "app_block_message": p["app_block_message"], "dns": dns_list(), "branding": p["branding"],
        "support": p["support"], "games_api_url": S["base"] + "/games.json",
        "brazilian_games_enabled": False, "global_message": p["global_message"],
        "customization": p["customization"], "trials": public_trials(),
    }
    if p.get("maintenance"):
        out["maintenance"] = p["maintenance"]
    return out


def new_token(dev):
    S["tokens"].pop(dev.get("token"), None)
    dev["token"] = secrets.token_hex(24)
    S["tokens"][dev["token"]] = dev["id"]
    return dev["token"]


def device(device_id):
    return S["devices"].setdefault(device_id, {
        "id": device_id, "secret": None, "token": None, "profiles": [], "access_state": "active",
        "message": "", "pin": S["d"]["panel"]["parental_pin"], "msg_status": {}, "trials_used": [],
        "messages": [], "maintenance": None})


def add_profile(dev, username, server_id):
    dev["profiles"] = [p for p in dev["profiles"] if (p["username"], p["server_id"]) != (username, server_id)]
    role = "primary" if not any(p["access_role"] == "primary" for p in dev["profiles"]) else "secondary"
    dev["profiles"].insert(0, {"username": username, "server_id": server_id, "access_role": role})


def account_status(acc, now=None):
    if acc["status"].lower() in ("disabled", "banned"):
        return acc["status"]
    return "Expired" if acc["exp_date"] <= (now or time.time()) else acc["status"]


def profile_view(p):
    acc = S["accounts"].get(p["username"])
    server = next((s for s in dns_list() if s["id"] == p["server_id"]), None)
    if not acc or not server:
        return None
    return {
        "username": acc["username"], "password": acc["password"], "dns": server["url"],
        "server_id": server["id"], "server_name": server["name"],
        "enabled": account_status(acc).lower() not in ("disabled", "banned"),
        "access_role": p["access_role"], "expires_at": str(acc["exp_date"]),
        "is_trial": acc.get("is_trial", "0"), "status": account_status(acc),
        "payment": S["d"]["panel"]["payment"],
    }


def messages_for(dev):
    return [{"id": m["id"], "body": m["body"], "status": dev["msg_status"].get(m["id"], "pending"),
             "delivery_type": m["delivery_type"], "is_welcome": m.get("is_welcome", False),
             "scroll_speed": m.get("scroll_speed", "normal")}
            for m in [m for m in S["d"]["messages"] if m.get("active", True)] + dev["messages"]]


def state(dev):
    p = S["d"]["panel"]
    blocked = dev["access_state"] != "active"
    out = {
        "ok": True, "device_id": dev["id"], "blocked": blocked, "access_state": dev["access_state"],
        "message": dev["message"] if blocked else "",
        "profiles": [v for v in map(profile_view, dev["profiles"]) if v],
        "messages": messages_for(dev), "branding": p["branding"], "support": p["support"],
        "customization": p["customization"], "trials": public_trials(),
        "available_trials": [t for t in public_trials() if t["id"] not in dev["trials_used"]],
        "payments": p["payments"], "payment": p["payment"], "server_time": int(time.time()),
    }
    if dev["maintenance"] or p.get("maintenance"):
        out["maintenance"] = dev["maintenance"] or p["maintenance"]
    return out


def need(body, *keys):
    for k in keys:
        if not body.get(k, "").strip():
            raise Fail(400, f"Campo obrigatório ausente: {k}.")
    return [body[k].strip() for k in keys]


def client_action(body, auth):
    action = body.get("action", "")
    if action == "register":
        device_id, secret = need(body, "device_id", "device_secret")
        # A known device lost its token (e.g. after a 401); only "pair" may bring it back.
        if device_id in S["devices"]:
            raise Fail(403, "Aparelho já registrado. Use um novo código de acesso.")
        dev = device(device_id)
        dev["secret"] = secret
        dev["model"], dev["app_version"] = body.get("model", ""), body.get("app_version", "")
        return {"ok": True, "token": new_token(dev), "device_id": device_id}
    if action == "pair":
        device_id, code = need(body, "device_id", "access_code")
        if not re.fullmatch(r"[A-Za-z0-9]{12}", code):
            raise Fail(400, "Use o código de acesso com 12 caracteres.")
        entry = S["codes"].get(code.upper())
        if not entry:
            raise Fail(404, "Código de acesso inválido.")
        dev = device(device_id)
        dev["profiles"] = []
        for username in reversed(entry["profiles"]):
            add_profile(dev, username, entry.get("server_id", dns_list()[0]["id"]))
        dev["access_state"] = entry.get("access_state", "active")
        dev["message"] = entry.get("message", "Fale com o suporte.")
        return {"ok": True, "token": new_token(dev), "device_id": device_id}

    token = auth[7:].strip() if auth.startswith("Bearer ") else ""
    dev = S["devices"].get(S["tokens"].get(token, ""))
    if not dev:
        raise Fail(401, "Sessão inválida. Informe um novo código de acesso.")
    dev["last_seen"] = int(time.time())
    known = {m["id"] for m in messages_for(dev)}

    if action in ("state", "inbox", "sync"):
        if action == "sync":
            dev["synced_at"] = int(time.time())
            return {"ok": True, "synced_at": dev["synced_at"]}
        return state(dev) if action == "state" else {"ok": True, "messages": messages_for(dev)}
    if action == "login":
        server_id, username = need(body, "server_id", "username")
        if server_id not in {s["id"] for s in dns_list()}:
            raise Fail(404, "Servidor não encontrado.")
        acc = S["accounts"].get(username)
        if not acc or acc["password"] != body.get("password", ""):
            raise Fail(403, "Usuário ou senha incorretos.")
        add_profile(dev, username, server_id)
        return {"ok": True}
    if action == "trial":
        (server_id,) = need(body, "server_id")
        trial = next((t for t in S["d"]["trials"] if t["id"] == server_id), None)
        if not trial:
            raise Fail(404, "Teste indisponível para este servidor.")
        if server_id in dev["trials_used"]:
            raise Fail(409, "Este aparelho já usou o teste deste servidor.")
        now = int(time.time())
        username = f"teste{secrets.randbelow(9000) + 1000}"
        while username in S["accounts"]:
            username = f"teste{secrets.randbelow(9000) + 1000}"
        S["accounts"][username] = {
            "username": username, "password": secrets.token_hex(4), "status": "Active", "is_trial": "1",
            "exp_date": now + int(trial["hours"] * 3600), "created_at": now,
            "max_connections": trial.get("max_connections", 1)}
        dev["trials_used"].append(server_id)
        add_profile(dev, username, server_id)
        return {"ok": True, "username": username, "expires_at": str(S["accounts"][username]["exp_date"])}
    if action == "delivered_batch":
        (ids,) = need(body, "message_ids")
        updated = [i for i in (x.strip() for x in ids.split(",")) if i in known]
        for i in updated:
            if dev["msg_status"].get(i) != "read":
                dev["msg_status"][i] = "delivered"
        return {"ok": True, "updated": updated}
    if action in ("read", "delivered"):
        (mid,) = need(body, "message_id")
        if mid not in known:
            raise Fail(404, "Mensagem não encontrada.")
        if action == "read" or dev["msg_status"].get(mid) != "read":
            dev["msg_status"][mid] = action
        return {"ok": True}
    if action == "report":
        fields = {k: v for k, v in body.items() if k != "action"}
        if not any(v.strip() for v in fields.values()):
            raise Fail(400, "Descreva o problema.")
        report_id = f"R{len(S['reports']) + 1:04d}"
        S["reports"].append(dict(fields, report_id=report_id, device_id=dev["id"], at=int(time.time())))
        return {"ok": True, "report_id": report_id}
    if action in ("parental_change", "parental_unlock"):
        (pin,) = need(body, "pin")
        if pin != dev["pin"]:
            raise Fail(403, "PIN incorreto")
        if action == "parental_change":
            new_pin = body.get("new_pin", "").strip()
            if not re.fullmatch(r"\d{4,8}", new_pin):
                raise Fail(400, "O novo PIN deve ter de 4 a 8 dígitos.")
            dev["pin"] = new_pin
        return {"ok": True}
    raise Fail(400, f"Ação desconhecida: {action or '(vazia)'}.")


def admin_action(body):
    """What the panel's operator does to one device: send it a message, or show it maintenance
    (an empty message ends it)."""
    action = body.get("action", "")
    (device_id,) = need(body, "device_id")
    dev = S["devices"].get(device_id)
    if not dev:
        raise Fail(404, "Aparelho não encontrado.")
    if action == "message":
        (text,) = need(body, "body")
        mid = f"d{sum(len(d['messages']) for d in S['devices'].values()) + 1}"
        dev["messages"].append({"id": mid, "body": text, "delivery_type": body.get("delivery_type", "normal"),
                                "is_welcome": False, "scroll_speed": "normal"})
        return {"ok": True, "message_id": mid}
    if action == "maintenance":
        fields = {k: body.get(k, "").strip() for k in ("title", "message", "eta", "image_url")}
        dev["maintenance"] = {k: v for k, v in fields.items() if v} if fields["message"] else None
        return {"ok": True}
    raise Fail(400, f"Ação desconhecida: {action or '(vazia)'}.")


# ----------------------------------------------------------------------------- xtream

def check(user, password):
    """Returns the account when the credentials are right, else None."""
    acc = S["accounts"].get(user)
    return acc if acc and acc["password"] == password else None


def user_info(acc, user, password):
    if not acc:
        return {"user_info": {"auth": 0, "username": user, "status": "", "message": "Usuário ou senha incorretos."}}
    port = S["base"].rsplit(":", 1)[1]
    now = int(time.time())
    return {
        "user_info": {
            "auth": 1, "username": acc["username"], "password": password, "message": "",
            "status": account_status(acc, now), "exp_date": str(acc["exp_date"]),
            "is_trial": acc.get("is_trial", "0"), "active_cons": str(S["active_cons"].get(user, 0)),
            "created_at": str(acc["created_at"]), "max_connections": str(acc["max_connections"]),
            "allowed_output_formats": ["m3u8", "ts"],
        },
        "server_info": {
            "url": "127.0.0.1", "port": port, "https_port": "", "server_protocol": "http", "rtmp_port": "",
            "timezone": "America/Sao_Paulo", "timestamp_now": now, "time_now": local(now, "%Y-%m-%d %H:%M:%S"),
        },
    }


def categories(kind):
    return [dict(c, parent_id=0) for c in S["d"][kind]]


def live_item(s):
    return {"num": s["stream_id"], "name": s["name"], "stream_type": "live", "stream_id": s["stream_id"],
            "stream_icon": img(f"live-{s['name']}"), "epg_channel_id": f"{s['stream_id']}.stub",
            "added": str(S["started"]), "category_id": s["category_id"], "custom_sid": "",
            "tv_archive": 0, "direct_source": "", "tv_archive_duration": 0}


def vod_item(m):
    return {"num": m["stream_id"], "name": m["name"], "title": m["name"], "year": m["year"],
            "stream_type": "movie", "stream_id": m["stream_id"], "stream_icon": img(f"movie-{m['name']}", 200, 300),
            "rating": m["rating"], "rating_5based": round(float(m["rating"]) / 2, 1),
            "added": str(S["started"] - m["added_days"] * 86400), "category_id": m["category_id"],
            "container_extension": m["container_extension"], "custom_sid": "", "direct_source": ""}


def series_item(s):
    return {"num": s["series_id"], "name": s["name"], "series_id": s["series_id"],
            "cover": img(f"series-{s['name']}", 200, 300), "plot": s["plot"], "cast": s["cast"],
            "director": s["director"], "genre": s["genre"], "releaseDate": f"{s['year']}-01-01",
            "last_modified": str(S["started"]), "rating": s["rating"],
            "rating_5based": round(float(s["rating"]) / 2, 1),
            "backdrop_path": [img(f"backdrop-{s['name']}", 320, 180)], "youtube_trailer": "",
            "episode_run_time": str(s["seasons"][0]["episodes"][0]["minutes"]), "category_id": s["category_id"]}


def vod_info(m):
    secs = m["minutes"] * 60
    return {
        "info": {"name": m["name"], "o_name": m["name"], "movie_image": img(f"movie-{m['name']}", 200, 300),
                 "cover_big": img(f"movie-{m['name']}", 200, 300),
                 "backdrop_path": [img(f"backdrop-{m['name']}", 320, 180)], "releasedate": f"{m['year']}-01-01",
                 "rating": m["rating"], "duration_secs": secs, "duration": time.strftime("%H:%M:%S", time.gmtime(secs)),
                 "plot": m["plot"], "genre": m["genre"], "director": m["director"], "cast": m["cast"]},
        "movie_data": {"stream_id": m["stream_id"], "name": m["name"], "added": vod_item(m)["added"],
                       "category_id": m["category_id"], "container_extension": m["container_extension"],
                       "custom_sid": "", "direct_source": ""},
    }


def series_info(s):
    episodes, seasons = {}, []
    for se in s["seasons"]:
        n = se["season"]
        seasons.append({"season_number": n, "name": f"Temporada {n}", "episode_count": len(se["episodes"]),
                        "cover": img(f"series-{s['name']}", 200, 300), "air_date": f"{s['year']}-01-01"})
        episodes[str(n)] = [{
            "id": str(e["id"]), "episode_num": i, "title": e["title"], "container_extension": "mp4",
            "season": n, "custom_sid": "", "added": str(S["started"]), "direct_source": "",
            "info": {"plot": f"{s['name']} T{n}E{i}: {e['title']}.", "duration_secs": e["minutes"] * 60,
                     "duration": time.strftime("%H:%M:%S", time.gmtime(e["minutes"] * 60)),
                     "movie_image": img(f"episode-{e['id']}", 320, 180)},
        } for i, e in enumerate(se["episodes"], 1)]
    return {"seasons": seasons, "info": series_item(s), "episodes": episodes}


def short_epg(stream_id, limit):
    s = S["live"].get(stream_id)
    if not s:
        return {"epg_listings": []}
    slot = S["d"]["epg_slot_minutes"] * 60
    first = int(time.time()) // slot
    out = []
    for n in range(first, first + limit):
        title = s["epg"][n % len(s["epg"])]
        start, stop = n * slot, (n + 1) * slot
        b64 = lambda t: base64.b64encode(t.encode()).decode()
        out.append({"id": str(n), "epg_id": str(n), "channel_id": f"{stream_id}.stub", "lang": "pt",
                    "title": b64(title), "description": b64(f"{title} no {s['name']}."),
                    "start": local(start, "%Y-%m-%d %H:%M:%S"), "end": local(stop, "%Y-%m-%d %H:%M:%S"),
                    "start_timestamp": str(start), "stop_timestamp": str(stop)})
    return {"epg_listings": out}


def player_api(q):
    user, password, action = q.get("username", ""), q.get("password", ""), q.get("action", "")
    acc = check(user, password)
    if not action:
        return 200, user_info(acc, user, password)
    if not acc:
        raise Fail(401, "Unauthorized")
    if account_status(acc).lower() != "active":
        raise Fail(403, f"Account {account_status(acc)}")
    cat = q.get("category_id")
    pick = lambda items, f: [f(i) for i in items if cat in (None, "", "*") or i["category_id"] == cat]
    ident = lambda k: int(q[k]) if q.get(k, "").isdigit() else -1
    if action == "get_live_categories":
        return 200, categories("live_categories")
    if action == "get_vod_categories":
        return 200, categories("vod_categories")
    if action == "get_series_categories":
        return 200, categories("series_categories")
    if action == "get_live_streams":
        return 200, pick(S["d"]["live_streams"], live_item)
    if action == "get_vod_streams":
        return 200, pick(S["d"]["vod_streams"], vod_item)
    if action == "get_series":
        return 200, pick(S["d"]["series"], series_item)
    if action == "get_vod_info":
        if ident("vod_id") not in S["vod"]:
            raise Fail(404, "VOD not found")
        return 200, vod_info(S["vod"][ident("vod_id")])
    if action == "get_series_info":
        if ident("series_id") not in S["series"]:
            raise Fail(404, "Series not found")
        return 200, series_info(S["series"][ident("series_id")])
    if action == "get_short_epg":
        limit = int(q["limit"]) if q.get("limit", "").isdigit() else 4
        return 200, short_epg(ident("stream_id"), max(1, min(limit, 48)))
    raise Fail(400, f"Unknown action {action}")


# ----------------------------------------------------------------------------- bytes

def ts_packets(label, count, start_cc=0):
    """MPEG-TS null packets (PID 0x1FFF, 188 bytes, sync byte 0x47) carrying a text label."""
    payload = label.encode()[:184].ljust(184, b"\xff")
    return b"".join(bytes([0x47, 0x1F, 0xFF, 0x10 | ((start_cc + i) & 0x0F)]) + payload for i in range(count))


def png(w, h, seed):
    c = zlib.crc32(seed.encode())
    rgb = bytes([c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF])
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    rows = b"".join(b"\x00" + rgb * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def football():
    now = time.time()
    out = []
    for m in S["d"]["football"]:
        kick = now + m["start_min"] * 60
        elapsed = (now - kick) / 60
        if elapsed < 0:
            status, minute = "A INICIAR", None
        elif elapsed < 45:
            status, minute = f"{int(elapsed) + 1}'", int(elapsed) + 1
        elif elapsed < 60:
            status, minute = "INTERVALO", 45
        elif elapsed < 107:
            minute = min(int(elapsed) - 14, 90)
            status = f"{minute}'"
        else:
            status, minute = "ENCERRADO", 90
        score = lambda goals: "" if minute is None else str(sum(g <= minute for g in goals))
        out.append({
            "canais": [{"nome": c, "img_url": img(f"live-{c}")} for c in m["canais"]],
            "competicao": m["competicao"], "data_jogo": local(kick, "%d/%m/%Y"), "horario": local(kick, "%H:%M"),
            "placar_time1": score(m["gols1"]), "placar_time2": score(m["gols2"]), "status": status,
            "time1": m["time1"], "time2": m["time2"], "img_time1_url": img(f"team-{m['time1']}"),
            "img_time2_url": img(f"team-{m['time2']}"), "img_competicao_url": img(f"comp-{m['competicao']}"),
        })
    return out


# ----------------------------------------------------------------------------- http

class Handler(BaseHTTPRequestHandler):
    server_version = "MultiPlayerStub/1.0"

    def end_headers(self):
        # HTTP/1.0: every answer closes its connection, so say so and clients never reuse it.
        self.send_header("Connection", "close")
        super().end_headers()

    def send(self, status, body, ctype="application/json; charset=utf-8", extra=()):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode() if "json" in ctype else str(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def route(self):
        url = urlsplit(self.path)
        path = re.sub(r"/+", "/", url.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        return path, q

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path, q = self.route()
        try:
            if path == "/api/config.php":
                with LOCK:
                    return self.send(200, config())
            if path == "/player_api.php":
                with LOCK:
                    status, body = player_api(q)
                return self.send(status, body)
            if path == "/games.json":
                return self.send(200, football())
            m = re.fullmatch(r"/img/[\w.-]+\.png", path)
            if m:
                w, h = (min(int(q.get(k, "96")) if q.get(k, "").isdigit() else 96, 512) or 1 for k in ("w", "h"))
                return self.send(200, png(w, h, path), "image/png", [("Cache-Control", "max-age=3600")])
            m = re.fullmatch(r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)", path)
            if m:
                return self.stream(m.group(1), m.group(2), m.group(3), int(m.group(4)), m.group(5).lower(), q)
            if path == "/api/client.php":
                return self.send(405, {"ok": False, "message": "Use POST."}, extra=[("Allow", "POST")])
            self.send(404, "not found\n", "text/plain; charset=utf-8")
        except Fail as e:
            self.send(e.status, f"{e}\n", "text/plain; charset=utf-8")

    def do_POST(self):
        path, _ = self.route()
        if path not in ("/api/client.php", "/api/admin.php"):
            return self.send(404, {"ok": False, "message": "Not found."})
        try:
            length = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(length) or b"null")
            except ValueError:
                body = None
            if not isinstance(body, dict):
                raise Fail(400, "Corpo JSON inválido.")
            if not all(isinstance(v, str) for v in body.values()):
                raise Fail(400, "Todos os valores devem ser texto.")
            with LOCK:
                answer = admin_action(body) if path == "/api/admin.php" else \
                    client_action(body, self.headers.get("Authorization", ""))
            self.send(200, answer)
        except Fail as e:
            self.send(e.status, {"ok": False, "message": str(e)})

    def stream(self, kind, raw_user, raw_password, sid, ext, q):
        user, password = unquote(raw_user), unquote(raw_password)
        with LOCK:
            acc = check(user, password)
            if not acc or account_status(acc).lower() != "active":
                raise Fail(403, "Forbidden")
            table = {"live": S["live"], "movie": S["vod"], "series": S["episodes"]}[kind]
        if sid not in table:
            raise Fail(404, "Stream not found")
        base = f"/{kind}/{raw_user}/{raw_password}/{sid}"
        if ext in ("m3u8", "m3u"):
            if kind == "live":  # sliding window of 2-second segments numbered by wall clock
                seq = int(time.time()) // 2 - 2
                segs = "".join(f"#EXTINF:2.0,\n{base}.ts?seg={n}\n" for n in range(seq, seq + 3))
                text = f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:{seq}\n{segs}"
            else:
                text = f"#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n" \
                       f"#EXTINF:10.0,\n{base}.ts\n#EXT-X-ENDLIST\n"
            return self.send(200, text, "application/vnd.apple.mpegurl")
        if kind != "live" or "seg" in q:
            body = ts_packets(f"{kind} {sid} {q.get('seg', '')}".strip(), 200)
            return self.ranged(body)
        # live: a steady flow of 7 packets every 100 ms until the client leaves or the limit passes
        self.send_response(200)
        self.send_header("Content-Type", "video/mp2t")
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command == "HEAD":
            return
        with LOCK:
            S["active_cons"][user] = S["active_cons"].get(user, 0) + 1
        try:
            deadline, cc = time.time() + S["d"]["live_max_seconds"], 0
            while time.time() < deadline:
                self.wfile.write(ts_packets(f"live {sid} {int(time.time() * 10)}", 7, cc))
                self.wfile.flush()
                cc += 7
                time.sleep(0.1)
        except OSError:
            pass
        finally:
            with LOCK:
                S["active_cons"][user] -= 1
            self.close_connection = True

    def ranged(self, body):
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not m or not (m.group(1) or m.group(2)):
            return self.send(200, body, "video/mp2t", [("Accept-Ranges", "bytes")])
        size = len(body)
        if m.group(1):
            start, end = int(m.group(1)), min(int(m.group(2) or size - 1), size - 1)
        else:
            start, end = max(size - int(m.group(2)), 0), size - 1
        if start >= size or start > end:
            return self.send(416, b"", "video/mp2t", [("Content-Range", f"bytes */{size}")])
        self.send(206, body[start:end + 1], "video/mp2t",
                  [("Accept-Ranges", "bytes"), ("Content-Range", f"bytes {start}-{end}/{size}")])

    def log_message(self, fmt, *args):
        sys.stderr.write("stub %s %s\n" % (self.address_string(), fmt % args))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Local stand-in for the IPTV panel, Xtream API and football feed.")
    ap.add_argument("--port", type=int, default=18480)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    port = httpd.server_address[1]
    load(args.data, f"http://127.0.0.1:{port}")
    print(f"stub listening on 127.0.0.1:{port}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
