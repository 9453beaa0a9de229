#!/usr/bin/env python3
"""Stand-in for the event collector server (the real one is a vendor host that can't be had here).

Listens on 127.0.0.1:<port> and takes POST /event as the library sends it: a gzip JSON body
{"version", "events": [...], "deviceInfo"} with "Content-Encoding: gzip". It un-gzips and parses the
body, prints one line per event (name, params, ids, properties) and appends the same line to a file,
then answers 200 (with the Date header that the library calibrates its clock from). Any other path
answers 404, a body that does not parse 400.

    python3 stubs/collector.py [port] [file]      (defaults: 8765, collector-events.log)
"""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
OUT = sys.argv[2] if len(sys.argv) > 2 else "collector-events.log"


def plain(params):
    # each param is {"s": text}, {"i": integer} or {"d": decimal}
    return {key: next(iter(value.values()), None) if isinstance(value, dict) else value
            for key, value in (params or {}).items()}


class Collector(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/event":
            return self.answer(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if self.headers.get("Content-Encoding") == "gzip":
                body = gzip.decompress(body)
            events = json.loads(body)["events"]
        except (OSError, ValueError, KeyError, TypeError):
            return self.answer(400)
        with open(OUT, "a", encoding="utf-8") as out:
            for event in events:
                line = "event %s params=%s ids=%s properties=%s" % (
                    event.get("event"), json.dumps(plain(event.get("params"))),
                    json.dumps(event.get("ids")), json.dumps(event.get("properties")))
                print(line, flush=True)
                out.write(line + "\n")
        self.answer(200)

    def answer(self, code):
        self.send_response(code)  # adds the Date header
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, format, *args):
        sys.stderr.write("collector: %s\n" % (format % args))


if __name__ == "__main__":
    print("collector stand-in on http://127.0.0.1:%d/ (events also go to %s)" % (PORT, OUT), flush=True)
    HTTPServer(("127.0.0.1", PORT), Collector).serve_forever()
