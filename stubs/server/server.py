#!/usr/bin/env python3
"""Stand-in for the community's API server (the gate portal API), which can't be had.

Serves the paths, query keys and JSON keys of the app's Retrofit interfaces
(apis/ApisInterface/*, answers read as apiResponse/*) from data.json beside this file, loaded at
start and kept in memory. Both endpoints point here: SERVER_URL (.../v1/) and SERVER_URL_AUTH, so
paths arrive with or without a "/v1" prefix; owner photos are served under /images/<name>.
Start: python3 stubs/server/server.py --port 8765   (127.0.0.1 only; --port 0 picks a free port)
"""
import argparse
import json
import os
import secrets
import struct
import threading
import time
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.Lock()
DB = {}         # data.json, changed in place by the requests, plus what the requests record
ACCOUNTS = {}   # e-mail (lower case) -> guard account
TOKENS = {}     # access token -> {"email", "refresh"}
REFRESH = {}    # refresh token -> access token
IMAGES = {}     # image name -> PNG bytes
ROUTES = {}     # (method, path) -> (function, needs access_token)


class Reply(Exception):
    def __init__(self, status, body):
        super().__init__(status)
        self.status, self.body = status, body


def fail(status, message, raw=False):
    # raw: the reading code compares the whole body with a word (ApiErrorHandler's 403 branch)
    raise Reply(status, message if raw else {"message": message})


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z"


def solid_png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def route(method, path, auth=True):
    def add(f):
        ROUTES[(method, path)] = (f, auth)
        return f
    return add


def issue(email):
    access, refresh = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[access] = {"email": email, "refresh": refresh}
    REFRESH[refresh] = access
    return access, refresh


def find(kind, guard, key, value, raw=False, **extra):
    """The record of `kind` whose `key` is `value` (and whose other keys match the given values);
    404 when none, 403 "not allow" when it belongs to a community the guard doesn't serve."""
    for r in DB[kind]:
        if value is not None and r.get(key) == value and all(r.get(k) == v for k, v in extra.items() if v):
            if r["community"] not in guard["communities"]:
                fail(403, "not allow", raw)
            return r
    fail(404, "not found", raw)


def log_pass(kind, rec, q, guard, counted=True):
    DB["passes"].append({"kind": kind, "id": rec["_id"], "guard": guard["email"], "gate": q.get("gate"),
                         "passengers_number": q.get("passengers_number"), "car_number": q.get("car_number"),
                         "note": q.get("note"), "counted": counted, "time": now_iso()})


def expired(t):
    """creation_time is epoch milliseconds (or seconds); older or newer than the TTL is expired."""
    try:
        s = float(t)
    except (TypeError, ValueError):
        return True
    return abs(time.time() - (s / 1000 if s > 1e11 else s)) > DB["code_ttl_seconds"]


# --- accounts ---------------------------------------------------------------------------------

USER_KEYS = ("name", "email", "member_id", "community_id", "community_settings", "gate_action",
             "communities", "gate_type", "type", "remote", "gatePassword")


@route("POST", "/auth/token", auth=False)
def auth_token(q, b, _):
    if b.get("grant_type") == "refresh_token":  # answer read as models.User: tokens under their keys
        old = REFRESH.pop(b.get("refresh_token") or "", None)
        if old is None:
            fail(401, "invalid refresh token")
        access, refresh = issue(TOKENS.pop(old)["email"])
        return {"message": "success", "access_token": access, "refresh_token": refresh, "token_type": "bearer"}
    if b.get("grant_type") != "password":
        fail(400, "unsupported grant_type")
    a = ACCOUNTS.get((b.get("username") or "").strip().lower())
    if a is None or a["password"] != b.get("password"):
        fail(403, "wrong username or password")
    if a.get("deactivated"):  # LoginScreen reads this on a 200 answer
        return {"message": "account deactivated"}
    if b.get("device_token"):
        a["device_token"] = b["device_token"]
    access, refresh = issue(a["email"])
    return dict({k: a[k] for k in USER_KEYS if k in a}, message="success", access_token=access, refresh_token=refresh)


@route("POST", "/auth/revoke", auth=False)
def auth_revoke(q, b, _):
    # As OAuth revocation does, an unknown or already revoked token is answered with success too.
    s = TOKENS.pop(q.get("access_token") or "", None)
    if s:
        REFRESH.pop(s["refresh"], None)
        a = ACCOUNTS[s["email"]]
        if b.get("device_token") and a.get("device_token") == b["device_token"]:
            del a["device_token"]
    return {"message": "success"}


@route("POST", "/forget/password", auth=False)
def forget_password(q, b, _):
    a = ACCOUNTS.get((b.get("username") or "").strip().lower())
    if a is None or a.get("deactivated"):
        fail(404, "user not found")
    DB["password_resets"].append({"email": a["email"], "time": now_iso()})
    return {"message": "success"}


# --- guests -----------------------------------------------------------------------------------

def guest(q, a, code_key):
    g = find("guests", a, "code", q.get(code_key))  # any of the guard's communities, else 403
    if g["used"] >= g["max_uses"]:
        fail(403, "forbidden")
    return g


@route("GET", "/qr/info")
def qr_info(q, b, a):
    return {"message": "success", "data": guest(q, a, "id")}


@route("GET", "/qr/code")
def qr_code(q, b, a):
    g = guest(q, a, "code")
    counted = q.get("used") != "0"  # GuestScreen sends used=0 from a non-countable gate
    if counted:
        g["used"] += 1
        g["first_use"] = g.get("first_use") or now_iso()
    g["gate"] = q.get("gate")
    log_pass("guest", g, q, a, counted)
    return {"message": "success", "data": g}


@route("GET", "/gate/getInvitationsGuard")
def invitations(q, b, a):
    unit, with_used = (q.get("unit_name") or "").lower(), q.get("get_used") == "true"
    return {"message": "success", "invites": [
        g for g in DB["guests"] if g["community"] in a["communities"] and unit in g["unit_name"].lower()
        and (with_used or g["used"] < g["max_uses"])]}


# --- owners (403 bodies here are the bare word: OwnerScreen.openGate -> ApiErrorHandler) ---------

def owner_expired(o, t):
    return (t is not None or o["user_type"] != "8") and expired(t)  # CRM ("8") codes carry no time


@route("GET", "/qr/ownerinfo")
def owner_info(q, b, a):
    o = find("owners", a, "code", q.get("id"), community=q.get("comm_id"))
    if owner_expired(o, q.get("creation_time")):
        return {"message": "expired"}
    return {"message": "success", "data": o}


@route("GET", "/qr/verifyowner")
def verify_owner(q, b, a):
    o = find("owners", a, "code", q.get("id"), raw=True, community=q.get("comm_id"))
    t = q.get("creation_time")
    if t is not None and t in o["used_codes"]:
        fail(403, "forbidden", True)
    if owner_expired(o, t):
        return {"message": "expired"}
    for key, word in (("rented", "unit_rented"), ("financial_block", "financial_block"), ("not_allowed", "not allow")):
        if o.get(key):
            fail(403, word, True)
    out = q.get("flag") == "out"
    if out and not o.get("inside"):
        fail(403, "owner_not_in", True)
    o["inside"], o["gate"] = not out, q.get("gate")
    if not out:
        o["check_in"] = now_iso()
    if t is not None:
        o["used_codes"].append(t)
    log_pass("owner", o, q, a)
    return {"message": "success", "data": o}


# --- outlets ----------------------------------------------------------------------------------

@route("GET", "/outlet/qrInfo")
def outlet_info(q, b, a):
    o = find("outlets", a, "code", q.get("code"), outlet_id=q.get("outlet_id"))
    if o["used_number"] >= o["guests_number"]:
        fail(403, "forbidden")
    return {"message": "success", "invitation": o}


@route("GET", "/outlet/verifyQr")
def outlet_open(q, b, a):
    o = find("outlets", a, "_id", q.get("invitation_id"))
    try:
        n = int(q.get("passengers_number"))
    except (TypeError, ValueError):
        n = 0
    if n < 1:
        fail(400, "passengers_number must be a positive number")
    if n > o["guests_number"] - o["used_number"]:
        fail(403, "passengers number is more than the guests number left (%d)" % (o["guests_number"] - o["used_number"]))
    o["used_number"] += n
    o["gate"] = q.get("gate")
    log_pass("outlet", o, q, a)
    return {"message": "success", "invitation": o}


# --- gate -------------------------------------------------------------------------------------

@route("POST", "/gate/reject")
def gate_reject(q, b, a):
    if not b.get("id"):
        fail(400, "id is required")
    if not any(r["_id"] == b["id"] for kind in ("guests", "owners", "outlets") for r in DB[kind]):
        fail(404, "not found")
    DB["rejections"].append({"id": b["id"], "note": b.get("note"), "user_type": b.get("user_type"),
                             "guard": a["email"], "time": now_iso()})
    return {"message": "success"}


@route("POST", "/gate/gatePassword")
def gate_password(q, b, a):
    if b.get("password") != a["gatePassword"]:
        fail(403, "wrong gate password")
    return {"message": "success"}


@route("GET", "/_state", auth=False)
def state(q, b, _):
    """Recorded state for tests: records, passes, rejections, resets, signed-in guards."""
    return dict({k: DB[k] for k in ("guests", "owners", "outlets", "passes", "rejections", "password_resets")},
                sessions=sorted(s["email"] for s in TOKENS.values()),
                devices={a["email"]: a["device_token"] for a in ACCOUNTS.values() if "device_token" in a})


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path)
        path = url.path[3:] if url.path.startswith("/v1/") else url.path
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if method == "GET" and path.startswith("/images/"):
                raise Reply(200, IMAGES.get(unquote(path[8:])) or fail(404, "not found"))
            f, auth = ROUTES.get((method, path)) or fail(404, "not found")
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                fail(400, "body is not JSON")
            with LOCK:
                guard = None
                if auth:
                    s = TOKENS.get(q.get("access_token") or "") or fail(401, "invalid or expired access token")
                    guard = ACCOUNTS[s["email"]]
                raise Reply(200, f(q, body, guard))
        except Reply as r:
            data, kind = r.body, "image/png"
            if isinstance(data, str):
                data, kind = data.encode(), "text/plain; charset=utf-8"
            elif not isinstance(data, bytes):
                data, kind = json.dumps(data).encode(), "application/json; charset=utf-8"
            self.send_response(r.status)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)


def load():
    """(Re)loads data.json: every record and session as at start."""
    for d in (DB, ACCOUNTS, TOKENS, REFRESH, IMAGES):
        d.clear()
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
        DB.update(json.load(f))
    for k in ("passes", "rejections", "password_resets"):
        DB.setdefault(k, [])
    ACCOUNTS.update((a["email"].lower(), a) for a in DB["accounts"])
    photo = solid_png(48, 48, (150, 160, 170))
    IMAGES.update((o["user"]["image"], photo) for o in DB["owners"] if o["user"].get("image"))


@route("POST", "/_reset", auth=False)
def reset(q, b, _):
    load()
    return {"message": "success"}


def main():
    p = argparse.ArgumentParser(description="Stand-in for the community's API server")
    p.add_argument("--port", type=int, default=8765)
    port = p.parse_args().port
    load()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("community API stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
