#!/usr/bin/env python3
"""Stand-in for the robot controller (a device, not rebuilt), played on loopback for the tablet app.

UDP   sends the ready byte 0x06 to 127.0.0.1:60011 until the app answers on port 60004, prints every
      packet the app sends, then plays the chosen scenario (--scenario):
        ready    nothing more (the app connects and loads the pendant page)
        boot     boot screen: 0x09, answers the start-type request 9c with 0x0a, text lines in 0x0b,
                 boot end 0x0c (hold F1+F2 in the app at the ready byte)
        update   soft-update progress (0x08 packets)
        backup   image backup progress (0x07, boot mode 2)
        restore  image restore progress (0x07, boot mode 1)
        stall    a backup that stops sending at 30 %, so the app's time-out monitor fires
HTTP  serves the files under stubs/controller/ on 127.0.0.1:--http-port: the pendant page
      /frh/irprog/irprog.stm and one resource per HttpAsyncTask mode (version.stm, MD/ORDERFIL.DAT,
      MD/VERSION.DG, tpmode.stm, progmode.stm, MD/ERRALL.LS); the app version it carries at
      /frh/irprog/sysvar.stm (--app-version) and the app update /frh/irprog/android/tablettp_<v>.zip,
      a zip holding tablettp.apk that it makes.
      /frh/irprog/softupdate.stm (the software update request): fetches every file of the app's
      updateRom folder from its FTP server (127.0.0.1:2121, anonymous), one of them again by TFTP
      (127.0.0.1:6969), prints names, sizes and SHA-256, then plays the update scenario.
"""
import argparse
import ftplib
import hashlib
import io
import os
import socket
import struct
import sys
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

APP = ("127.0.0.1", 60011)
LISTEN_PORT = 60004
FTP_PORT = 2121
TFTP_PORT = 6969
TICKS_PER_MS = 24576
FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "controller")

args = None
udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
answered = threading.Event()
start_type_requested = threading.Event()
boot_type = 0x01


def log(text):
    print("[controller] " + text, flush=True)


def send(data):
    udp.sendto(bytes(data), APP)


def receive_loop():
    while True:
        data, _ = udp.recvfrom(1024)
        text = data.hex()
        if text.startswith("9e6c"):
            log("app answered the ready byte: %s (version %s, key %s)" % (text, text[4:8], text[8:10]))
            answered.set()
        elif text == "9c":
            start_type_requested.set()
            if args.scenario == "boot":
                send([0x0a, boot_type])
        else:
            log("app sent: " + text)


def backup_packet(update, boot_mode, total, loaded, tick):
    """0x07: update flag, boot mode (1 restore, 2 backup), files in all, files loaded, tick."""
    return bytes([0x07, update, boot_mode, total, loaded, 0, 0, 0]) + struct.pack(">I", tick % 2 ** 32)


def update_packet(start_mode, boot_mode, progress, tick):
    """0x08: start mode, boot mode (8 update, 0 install), progress 0..1000, tick."""
    return bytes([0x08, start_mode, boot_mode, 0]) + struct.pack(">hH", progress, 0) + struct.pack(">I", tick % 2 ** 32)


def play_progress(packets, delay):
    tick = 1000000
    for packet in packets:
        tick += 10000 * TICKS_PER_MS
        send(packet(tick))
        time.sleep(delay)


def scenario_backup(boot_mode, stop_at=None):
    total = 20
    steps = range(0, total + 1) if stop_at is None else range(0, stop_at + 1)
    log("%s: %d files" % ("restore" if boot_mode == 1 else "backup", total))
    play_progress([lambda t, n=n: backup_packet(0x00, boot_mode, total, n, t) for n in steps],
                  args.delay)
    if stop_at is not None:
        log("stopped sending at %d of %d files" % (stop_at, total))


def scenario_update():
    log("soft update: progress 0..1000")
    play_progress([lambda t, p=p: update_packet(0x00, 0x08, p, t) for p in range(0, 1001, 100)],
                  args.delay)


def scenario_boot():
    global boot_type
    send([0x09])
    start_type_requested.wait(30)
    time.sleep(args.delay)
    for line in ("BOOT MONITOR", "Base version V9.40P/35", "", "******** BMON MENU ********",
                 " 1. Configuration menu", " 2. All software installation", " 3. INIT start"):
        text = (line + "\r\n").encode("ascii")
        send(bytes([0x0b, len(text)]) + text)
        time.sleep(args.delay)
    boot_type = 0x03
    send([0x0c, 0x03])
    log("boot end sent")


def fetch_update_rom():
    time.sleep(1)
    ftp = ftplib.FTP()
    ftp.connect("127.0.0.1", FTP_PORT, timeout=10)
    ftp.login("anonymous", "anonymous")
    files = []

    def walk(path):
        for name, facts in ftp.mlsd(path):
            if name in (".", ".."):
                continue
            full = path.rstrip("/") + "/" + name
            if facts.get("type") == "dir":
                walk(full)
            else:
                files.append(full)

    walk("/")
    for path in files:
        buf = io.BytesIO()
        ftp.retrbinary("RETR " + path, buf.write)
        data = buf.getvalue()
        log("FTP %s %d bytes sha256 %s" % (path, len(data), hashlib.sha256(data).hexdigest()))
    ftp.quit()
    if files:
        data = tftp_get(files[0].lstrip("/"))
        log("TFTP %s %d bytes sha256 %s" % (files[0], len(data), hashlib.sha256(data).hexdigest()))
    scenario_update()


def tftp_get(name):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.settimeout(10)
    sock.sendto(b"\x00\x01" + name.encode() + b"\x00octet\x00", ("127.0.0.1", TFTP_PORT))
    data = b""
    while True:
        packet, peer = sock.recvfrom(516)
        opcode, block = struct.unpack(">HH", packet[:4])
        if opcode != 3:
            raise IOError("TFTP error %d: %s" % (block, packet[4:-1].decode(errors="replace")))
        data += packet[4:]
        sock.sendto(struct.pack(">HH", 4, block), peer)
        if len(packet) < 516:
            return data


def app_port_bound():
    """True once a UDP socket on this machine is bound to the app's port (Linux /proc/net/udp*)."""
    for table in ("/proc/net/udp", "/proc/net/udp6"):
        with open(table) as f:
            if any(line.split()[1].endswith(":%04X" % APP[1]) for line in list(f)[1:]):
                return True
    return False


def app_zip():
    apk = io.BytesIO()
    with zipfile.ZipFile(apk, "w") as z:
        z.writestr("AndroidManifest.xml", "<manifest package=\"jp.co.obbetro.robot.tablettp\"/>")
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr("tablettp.apk", apk.getvalue())
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        body, ctype = None, "text/plain; charset=Shift_JIS"
        if path == "/frh/irprog/sysvar.stm":
            body = args.app_version.encode()
        elif path == "/frh/irprog/android/tablettp_%s.zip" % args.app_version:
            body, ctype = app_zip(), "application/zip"
        elif path == "/frh/irprog/softupdate.stm":
            body = b"OK"
            threading.Thread(target=fetch_update_rom, daemon=True).start()
        else:
            file = os.path.normpath(os.path.join(FILES, path.lstrip("/")))
            if file.startswith(FILES) and os.path.isfile(file):
                with open(file, "rb") as f:
                    body = f.read()
                if file.endswith(".stm"):
                    ctype = "text/html; charset=utf-8"
        log("HTTP GET %s -> %s" % (self.path, "200" if body is not None else "404"))
        self.send_response(200 if body is not None else 404)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body or b"")))
        self.end_headers()
        self.wfile.write(body or b"")

    def log_message(self, *_):
        pass


def main():
    global args
    parser = argparse.ArgumentParser(description="robot controller stand-in")
    parser.add_argument("--scenario", default="ready",
                        choices=["ready", "boot", "update", "backup", "restore", "stall"])
    parser.add_argument("--http-port", type=int, default=8080)
    parser.add_argument("--app-version", default="1.46")
    parser.add_argument("--delay", type=float, default=0.3, help="seconds between packets")
    parser.add_argument("--ready-delay", type=float, default=0,
                        help="seconds between the app's start and the first ready byte (to hold boot keys)")
    args = parser.parse_args()

    udp.bind(("127.0.0.1", LISTEN_PORT))
    http = ThreadingHTTPServer(("127.0.0.1", args.http_port), Handler)
    threading.Thread(target=http.serve_forever, daemon=True).start()
    threading.Thread(target=receive_loop, daemon=True).start()
    log("HTTP on 127.0.0.1:%d, UDP on %d, scenario %s" % (args.http_port, LISTEN_PORT, args.scenario))

    if args.ready_delay:
        while not app_port_bound():
            time.sleep(0.5)
        log("the app is up; ready byte in %g s" % args.ready_delay)
        time.sleep(args.ready_delay)
    while not answered.is_set():
        send([0x06])
        answered.wait(1)
    time.sleep(args.delay)
    if args.scenario == "boot":
        scenario_boot()
    elif args.scenario == "update":
        scenario_update()
    elif args.scenario in ("backup", "restore"):
        scenario_backup(2 if args.scenario == "backup" else 1)
    elif args.scenario == "stall":
        scenario_backup(2, stop_at=6)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
