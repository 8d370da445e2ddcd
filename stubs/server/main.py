"""Starts the stand-in for the game's servers on 127.0.0.1 (see core.py).

usage: python3 stubs/server/main.py [--http P] [--game Q]
  HTTP P (default 13001): /wap/clogon.jsp (login), /wap/cres.jsp (resources): POST of one command or a
        group, answered by one command or a group; /wap/cinit.jsp: the proxy list (readProxies) naming
        127.0.0.1:Q as the game socket.
  TCP  Q (default 29999): game socket: 5-byte session preamble {version, area, line, -1, -1}, then
        commands with 20-byte headers both ways.
Every other module in this directory is imported so its handlers register.
"""

import argparse
import importlib
import os
import socketserver
import struct
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import core  # noqa: E402
from core import Session, config, dispatch, group, log, read_cmd, utf  # noqa: E402


def proxy_list():
    game = '127.0.0.1:%d' % config['game']
    http = '127.0.0.1:%d' % config['http']
    areas = core.state.get('areas', [{'id': 1}])
    body = utf('proxy') + struct.pack('>i', 1) + utf(game) + struct.pack('>i', 1) + utf(http)
    body += struct.pack('>i', 1) + struct.pack('>i', 1) + utf(game) + struct.pack('>i', len(areas))
    for a in areas:
        body += bytes([10, a['id'] & 0xFF, 0, 0xFF, 0xFF])
    return body


class Http(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, fmt, *args):
        log('http', fmt % args)

    def answer(self, body, status=200):
        self.send_response(status)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path.startswith('/wap/cinit.jsp'):
            return self.answer(proxy_list())
        self.answer(b'', 404)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path.startswith('/wap/cinit.jsp'):
            return self.answer(proxy_list())
        if not (self.path.startswith('/wap/clogon.jsp') or self.path.startswith('/wap/cres.jsp')):
            return self.answer(b'', 404)
        pos = [0]

        def read(n):
            if pos[0] + n > len(data):
                raise EOFError
            pos[0] += n
            return data[pos[0] - n:pos[0]]
        try:
            cmd = read_cmd(read)
        except Exception as e:
            log('http: bad body', len(data), e)
            return self.answer(b'', 400)
        first = cmd.children[0] if cmd.children else cmd
        sess = core.sessions.get(first.arg2)
        if sess is None or sess.kind != 'http':
            sess = Session('http')
        frames = dispatch(sess, cmd)
        frames, sess.pending = sess.pending + frames, []
        if not frames:
            return self.answer(b'')
        self.answer(frames[0] if len(frames) == 1 else group(frames, sess.key))


class Game(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        f = sock.makefile('rb')

        def read(n):
            b = f.read(n)
            if len(b) < n:
                raise EOFError
            return b
        sess = Session('game')
        try:
            pre = read(5)
            sess.preamble, sess.area, sess.line = pre, pre[1], pre[2]
            log('game: connect', self.client_address, 'preamble', list(pre), sess)
            sess.sock = sock
            for fn in core.on_connect:
                fn(sess)
            while True:
                first = read(1)
                if first == pre[:1]:
                    # raw preamble again: the client switches line on the open socket
                    pre = first + read(4)
                    sess.preamble, sess.area, sess.line = pre, pre[1], pre[2]
                    log('game: new preamble', list(pre), sess)
                    continue
                head = first + read(19)
                cmd = read_cmd(lambda n, h=[head]: h.pop() if h and n == 20 else read(n))
                frames = dispatch(sess, cmd)
                with sess.wlock:
                    for fr in frames:
                        sock.sendall(fr)
        except (EOFError, ConnectionError, OSError) as e:
            log('game: closed', sess, type(e).__name__)
        finally:
            sess.sock = None
            core.sessions.pop(sess.key, None)
            for fn in core.on_disconnect:
                fn(sess)


class TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--http', type=int, default=13001)
    ap.add_argument('--game', type=int, default=29999)
    a = ap.parse_args()
    config['http'], config['game'] = a.http, a.game
    here = os.path.dirname(os.path.abspath(__file__))
    for n in sorted(os.listdir(here)):
        if n.endswith('.py') and n not in ('core.py', 'main.py'):
            importlib.import_module(n[:-3])
    core.build_resources()
    game = TcpServer(('127.0.0.1', a.game), Game)
    import threading
    threading.Thread(target=game.serve_forever, daemon=True).start()
    http = ThreadingHTTPServer(('127.0.0.1', a.http), Http)
    log('stand-in listening: http 127.0.0.1:%d, game 127.0.0.1:%d; handlers %d' % (a.http, a.game, len(core.handlers)))
    try:
        http.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
