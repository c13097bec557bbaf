#!/usr/bin/env python3
"""Stand-in for the news server (an outside server that can't be had).

It answers the app's endpoints (see the G constants) from data.json and from what earlier requests
stored (per device: push channel set, token, session count; the feedback list), which it keeps in
state.json under the state directory. Images are plain placeholder PNGs drawn here.

Start: python3 stubs/server/news_server.py [--port 8765] [--host 127.0.0.1] [--state DIR] [--data FILE]
"""

import argparse
import json
import os
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MAX_POSTS = 50
POST_IMG_W, POST_IMG_H = 480, 270
PALETTE = ["#c62828", "#1565c0", "#2e7d32", "#f9a825", "#6a1b9a", "#00838f", "#ef6c00", "#4e342e"]


class ApiError(Exception):
	def __init__(self, code, message):
		Exception.__init__(self, message)
		self.code = code


def png(width, height, color, circle=False):
	"""A PNG of one solid shape: the whole image in color, or a color disc on light grey."""
	fg = bytes(int(color[i:i + 2], 16) for i in (1, 3, 5))
	bg = b"\xee\xee\xee"
	cx, cy, r2 = width / 2, height / 2, (min(width, height) * 0.4) ** 2
	rows = []
	for y in range(height):
		if circle:
			rows.append(b"\0" + b"".join(fg if (x - cx) ** 2 + (y - cy) ** 2 <= r2 else bg for x in range(width)))
		else:
			rows.append(b"\0" + fg * width)

	def chunk(kind, body):
		return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))

	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


class News:
	"""The data set, the stored state and the answers built from both."""

	def __init__(self, data_file, state_dir):
		with open(data_file, encoding="utf-8") as f:
			self.data = json.load(f)
		self.channels = {c["id"]: c for c in self.data["channels"]}
		self.editors = {e["ident"]: e for e in self.data["editors"]}
		self.posts = {p["id"]: p for p in self.data["posts"]}
		self.state_file = os.path.join(state_dir, "state.json")
		os.makedirs(state_dir, exist_ok=True)
		self.state = {"devices": {}, "feedback": []}
		if os.path.exists(self.state_file):
			with open(self.state_file, encoding="utf-8") as f:
				self.state = json.load(f)
		self.lock = threading.Lock()
		self.images = {}

	def save(self):
		tmp = self.state_file + ".tmp"
		with open(tmp, "w", encoding="utf-8") as f:
			json.dump(self.state, f, ensure_ascii=False, indent=1)
		os.replace(tmp, self.state_file)

	def device(self, params):
		uuid = params.get("device", "")
		if not uuid:
			raise ApiError(1, "missing device")
		return self.state["devices"].setdefault(uuid, {"push": [], "token": "", "sessions": 0})

	def channel_id(self, value):
		try:
			cid = int(value)
		except ValueError:
			raise ApiError(1, "invalid channel: %s" % value)
		if cid not in self.channels:
			raise ApiError(2, "unknown channel: %d" % cid)
		return cid

	def channel_ids(self, params, key):
		return [self.channel_id(v) for v in params.get(key, "").split(",") if v.strip()]

	def post_json(self, p, base):
		c = self.channels[p["channel"]]
		return {"id": p["id"], "channel_id": c["id"], "editor": c["editor"], "ident": c["ident"], "title": p["title"],
			"date": p["date"], "img": base + "images/%d.png" % p["id"] if p["img"] else "",
			"width": POST_IMG_W if p["img"] else 0, "link": p["link"], "content": p["content"]}

	def newest(self, posts, base, limit=MAX_POSTS):
		posts = sorted(posts, key=lambda p: (p["date"], p["id"]), reverse=True)[:limit]
		return [self.post_json(p, base) for p in posts]

	def answer(self, name, params, base):
		if name == "get_config.php":
			config = {k: self.data[k] for k in ("app", "editors", "channels", "countries")}
			return {"config": config}
		if name == "get_channel_posts.php":
			cid = self.channel_id(params.get("channel", ""))
			return {"posts": self.newest([p for p in self.data["posts"] if p["channel"] == cid], base)}
		if name == "get_last_posts.php":
			cids = self.channel_ids(params, "channels") or list(self.channels)
			last = []
			for cid in cids:
				last += self.newest([p for p in self.data["posts"] if p["channel"] == cid], base, 1)
			return {"posts": last}
		if name == "get_pushed_posts.php":
			cids = set(self.channel_ids(params, "channels"))
			return {"posts": self.newest([p for p in self.data["posts"] if p["channel"] in cids], base)}
		if name == "get_post_cache.php":
			try:
				post = self.posts.get(int(params.get("id", "")))
			except ValueError:
				raise ApiError(1, "invalid id")
			if post is None:
				raise ApiError(2, "unknown post")
			return {"post": self.post_json(post, base)}
		if name == "search_posts.php":
			keyword = params.get("keyword", "").strip().lower()
			if len(keyword) < 3:
				raise ApiError(1, "keyword too short")
			found = [p for p in self.data["posts"] if keyword in p["title"].lower() or keyword in p["content"].lower()]
			return {"posts": self.newest(found, base)}
		with self.lock:
			if name == "new_session.php":
				dev = self.device(params)
				dev["sessions"] += 1
				self.save()
				return {"session": dev["sessions"]}
			if name in ("add_channel_push.php", "remove_channel_push.php", "update_channels_push.php"):
				dev = self.device(params)
				if name == "update_channels_push.php":
					dev["push"] = sorted(set(self.channel_ids(params, "channels")))
				else:
					cid = self.channel_id(params.get("channel", ""))
					push = set(dev["push"])
					if name == "add_channel_push.php":
						push.add(cid)
					else:
						push.discard(cid)
					dev["push"] = sorted(push)
				self.save()
				return {"channels": dev["push"]}
			if name == "update_token.php":
				dev = self.device(params)
				token = params.get("token", "")
				if not token:
					raise ApiError(1, "missing token")
				dev["token"] = token
				self.save()
				return {}
			if name == "send_feedback.php":
				message = params.get("message", "")
				if not message.strip():
					raise ApiError(1, "empty message")
				self.state["feedback"].append({"device": params.get("device", ""), "app": params.get("app", ""),
					"email": params.get("email", ""), "message": message, "date": int(time.time())})
				self.save()
				return {}
		return None

	def image(self, path, params):
		"""The PNG for an image path, or None when the data names no such image."""
		if path.startswith("banners/"):
			name = path[len("banners/"):]
			for e in self.editors.values():
				stem = e["banner"][:-4] if e["banner"].endswith(".png") else e["banner"]
				if name in (e["banner"], stem + "@2x.png"):
					scale = 2 if name.endswith("@2x.png") else 1
					return name, lambda: png(320 * scale, 60 * scale, e["color"])
		elif path.startswith("flags/"):
			stem = path[len("flags/"):].lower()
			for i, c in enumerate(self.data["countries"]):
				if stem in (c["code"].lower() + ".png", c["code"].lower() + "@2x.png"):
					scale = 2 if "@2x" in stem else 1
					return stem, lambda: png(48 * scale, 32 * scale, PALETTE[i % len(PALETTE)])
		else:
			pid = None
			if path.startswith("images/") and path.endswith(".png"):
				pid = path[len("images/"):-4]
			elif path == "img_cache.php":
				pid = params.get("id", "")
			post = self.posts.get(int(pid)) if pid and pid.isdigit() else None
			if post and post["img"]:
				return "post%d" % post["id"], lambda: png(POST_IMG_W, POST_IMG_H, PALETTE[post["id"] % len(PALETTE)], True)
		return None


class Handler(BaseHTTPRequestHandler):
	news = None

	def do_GET(self):
		self.handle_request(b"")

	def do_POST(self):
		length = int(self.headers.get("Content-Length") or 0)
		self.handle_request(self.rfile.read(length))

	def handle_request(self, body):
		url = urlsplit(self.path)
		params = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
		params.update({k: v[-1] for k, v in parse_qs(body.decode("utf-8", "replace"), keep_blank_values=True).items()})
		path = url.path.lstrip("/")
		base = "http://%s/" % (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
		try:
			answer = self.news.answer(path, params, base)
			if answer is not None:
				answer = dict(answer, error=0)
		except ApiError as e:
			answer = {"error": e.code, "message": str(e)}
		if answer is not None:
			return self.send(200, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False).encode("utf-8"))
		found = self.news.image(path, params)
		if found is None:
			return self.send(404, "application/json; charset=utf-8", b'{"error":2,"message":"not found"}')
		key, draw = found
		if key not in self.news.images:
			self.news.images[key] = draw()
		self.send(200, "image/png", self.news.images[key])

	def send(self, status, kind, payload):
		self.send_response(status)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(payload)))
		self.end_headers()
		self.wfile.write(payload)

	def log_message(self, fmt, *args):
		pass


def main():
	parser = argparse.ArgumentParser(description="Stand-in for the news server.")
	parser.add_argument("--host", default="127.0.0.1")
	parser.add_argument("--port", type=int, default=8765)
	parser.add_argument("--state", default=os.path.join(HERE, "state"))
	parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
	args = parser.parse_args()
	Handler.news = News(args.data, args.state)
	server = ThreadingHTTPServer((args.host, args.port), Handler)
	shown = "localhost" if args.host in ("127.0.0.1", "localhost") else args.host
	print("news server listening on http://%s:%d/" % (shown, server.server_address[1]), flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
