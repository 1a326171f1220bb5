#!/usr/bin/env python3
"""Stand-in for the Briretra events backend, which can't be had here.

Serves only what the SDK calls, POST /v1/events, on 127.0.0.1 at the port given as its
argument. A missing or blank X-Api-Key gets 401, a body that is not JSON with an "events"
list gets 400; otherwise each event is printed as one JSON line with the key it came with,
and the answer is 202.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/events":
            return self.answer(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        key = (self.headers.get("X-Api-Key") or "").strip()
        if not key:
            return self.answer(401)
        try:
            events = json.loads(body)["events"]
            if not isinstance(events, list):
                raise TypeError
        except (ValueError, TypeError, KeyError):
            return self.answer(400)
        for event in events:
            print(json.dumps({"apiKey": key, "event": event}), flush=True)
        self.answer(202)

    def answer(self, status):
        self.send_response(status)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
