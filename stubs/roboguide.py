#!/usr/bin/env python3
"""Stand-in for a simulator PC (the app's roboguide/ package talks to it).

Answers the search ping of SearchROBOGUIDE (a UDP datagram starting with "FRDM", sent to the
broadcast address on ports 60007-60009) from its own address, to the same port on the sender,
with a reply holding "HOST:<name>"; and serves a pendant page over HTTP at
http://<address>/frh/irprog/irprog.stm.

Run it only inside a network namespace made for it (stubs/netns.sh does): it binds the
wildcard address on 60007-60009 to receive the broadcast.

  python3 stubs/roboguide.py --name RG-ALPHA --address 10.200.0.11 [--http-port 80]
"""
import argparse
import http.server
import socket
import threading

PING_PORTS = (60007, 60008, 60009)
PAGE_PATH = "/frh/irprog/irprog.stm"


def answer_pings(sock, port, name, address):
    reply = ("FRDM\n\rVER:1\n\rHOST:%s\n\r\n\r" % name).encode()
    out = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    out.bind((address, 0))
    while True:
        data, sender = sock.recvfrom(1024)
        if data.startswith(b"FRDM"):
            print("ping from %s:%d on %d" % (sender[0], sender[1], port), flush=True)
            out.sendto(reply, (sender[0], port))


def main():
    ap = argparse.ArgumentParser(description="simulator PC stand-in")
    ap.add_argument("--name", default="RG-ALPHA")
    ap.add_argument("--address", required=True)
    ap.add_argument("--http-port", type=int, default=80)
    args = ap.parse_args()

    page = ("<html><head><title>%s</title></head><body>%s pendant page</body></html>"
            % (args.name, args.name)).encode()

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != PAGE_PATH:
                self.send_error(404)
                return
            self.send_response(200)
            self.send_header("Content-Type", "text/html")
            self.send_header("Content-Length", str(len(page)))
            self.end_headers()
            self.wfile.write(page)

    for port in PING_PORTS:
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(("", port))
        threading.Thread(target=answer_pings, args=(sock, port, args.name, args.address), daemon=True).start()
    server = http.server.ThreadingHTTPServer((args.address, args.http_port), Handler)
    print("%s at %s ready" % (args.name, args.address), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
