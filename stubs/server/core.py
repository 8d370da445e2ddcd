"""Stand-in for the game's servers (login, resource, proxy-list and game servers): a small localhost
program, not the real servers. It speaks the client's packet format (Command2: a 20-byte header, then the payload)
and answers from small data it keeps in memory, so what a user does changes what comes back later.

Area modules (stubs/server/<area>.py, all imported by main.py) register handlers:

    from core import on, Out, push, state

    @on(major, minor)
    def handler(sess, cmd):
        # cmd: kind major minor revision arg1 arg2 seq payload; readers cmd.byte() short() int()
        #      utf() bool() bytes(n) rest()
        out = Out().int(5).utf("x").record("role", {"id": 1, "name": "a"})
        return [out]   # None, one item or a list: an Out is the reply to cmd (its major/minor/seq,
                       # kind Out(kind=..)), push(major, minor, Out, kind=0) a push / other command

Out writers (chainable): byte short int long bool utf bytes(b) out(Out) record(type, dict).
record(type, values) writes the DataModule `type` field by field in the order of
src/main/res/mdata.pack/<type>.cxml (byte/short/int/string; ".xxx" embedded resource: value = record
bytes or the name of a built resource; any other type = nested module: value dict (or bytes), written
only while its "state" field is unset or 1, type taken from the named string field when the literal
type has no definition; a list: the rows of a grup, of the type named in "parm"). Missing values are
0 / "" / an all-default nested module.
Out.args(arg1, arg2) sets the header args of the reply (default: those of the request; over HTTP
arg2 is the session key).

Sessions: sess.account, sess.role (None until a module sets them), sess.key (int), sess.data (dict),
sess.area / sess.line (from the game socket's 5-byte preamble), sess.kind ("http" or "game").
sess.send(*items) sends pushes later (socket: at once; HTTP: with the next reply).
HTTP commands carry the session key in arg2; sessions[key] gives it back (the game socket
can look up the login session). rid(sess): the id of the session's role, 0 without one.
state: module-global dict store shared by all modules; lock:
the lock every handler runs under. config: {'http': port, 'game': port}. resources: name -> bytes of every record tools/mkres.py
builds from src/main/res and stubs/server/res (built at start).
"""

import csv
import io
import os
import random
import struct
import subprocess
import sys
import tempfile
import threading
import time

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..', '..'))
sys.path.insert(0, os.path.join(ROOT, 'tools'))
import mkres  # noqa: E402  (the resource builder's Java writeUTF)
MDATA = os.path.join(ROOT, 'src', 'main', 'res', 'mdata.pack')

handlers = {}
state = {}
lock = threading.RLock()
sessions = {}
resources = {}
on_connect = []      # fn(sess) called when a game socket has sent its preamble
on_disconnect = []   # fn(sess) called when a game socket closes
before = []          # fn(sess, cmd) called before each handler (e.g. to find the session's role)
config = {'http': 13001, 'game': 29999}   # ports main.py serves on


def log(*args):
    print(time.strftime('%H:%M:%S'), *args, flush=True)


def on(major, minor):
    def register(fn):
        handlers[(major, minor)] = fn
        return fn
    return register


def utf(s):
    """Java writeUTF."""
    return mkres.utf(str(s))


def definition(type_):
    """Rows (key, type, state, parm) of mdata.pack/<type>.cxml, or None when there is none."""
    path = os.path.join(MDATA, type_ + '.cxml')
    if not os.path.exists(path):
        return None
    with open(path, encoding='utf-8-sig', newline='') as f:
        rows = [r for r in csv.reader(l for l in f if l.strip() and not l.lstrip().startswith('#'))]
    cols = [c.strip() for c in rows[0][1:]]
    result = []
    for r in rows[1:]:
        r = [c.strip() for c in r] + [''] * (len(cols) + 1 - len(r))
        row = dict(zip(cols, r[1:]))
        result.append((r[0], row.get('type', ''), row.get('state', ''), row.get('parm', '')))
    return result


class Out:
    def __init__(self, kind=0):
        self.buf = bytearray()
        self.kind = kind
        self.arg1 = self.arg2 = None

    def args(self, arg1=None, arg2=None):
        self.arg1, self.arg2 = arg1, arg2
        return self

    def byte(self, v):
        self.buf += struct.pack('>b', ((int(v) + 128) & 0xFF) - 128)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.buf += struct.pack('>h', ((int(v) + 0x8000) & 0xFFFF) - 0x8000)
        return self

    def int(self, v):
        self.buf += struct.pack('>i', ((int(v) + 0x80000000) & 0xFFFFFFFF) - 0x80000000)
        return self

    def long(self, v):
        self.buf += struct.pack('>q', int(v))
        return self

    def utf(self, s):
        self.buf += utf('' if s is None else s)
        return self

    def bytes(self, b):
        self.buf += bytes(b)
        return self

    def out(self, other):
        self.buf += other.buf
        return self

    def record(self, type_, values=None):
        values = values or {}
        rows = definition(type_)
        if rows is None:
            raise KeyError('no record definition mdata.pack/%s.cxml' % type_)
        for key, t, st, parm in rows:
            v = values.get(key)
            if t == 'byte':
                self.byte(v or 0)
            elif t == 'short':
                self.short(v or 0)
            elif t == 'int':
                self.int(v or 0)
            elif t == 'string':
                self.utf('' if v is None else v)
            elif t.startswith('.'):
                self.bytes(resources[v] if isinstance(v, str) else (v or b''))
            elif not st or int(values.get(st) or 0) == 1:
                sub = t if definition(t) is not None else values.get(t)
                if isinstance(v, Out):
                    self.out(v)
                elif isinstance(v, (bytes, bytearray)):
                    self.bytes(v)
                elif isinstance(v, list):
                    self.short(len(v))
                    for r in v:
                        self.record(parm, r)
                else:
                    self.record(sub, v)
        return self


class Push:
    def __init__(self, major, minor, out, kind=0, seq=0):
        self.major, self.minor, self.out, self.kind, self.seq = major, minor, out or Out(), kind, seq


def push(major, minor, out=None, kind=0, seq=0):
    return Push(major, minor, out, kind, seq)


class Cmd:
    """One command as read from the wire (20-byte header + payload)."""

    def __init__(self, kind, major, minor, revision, arg1, arg2, seq, payload):
        self.kind, self.major, self.minor, self.revision = kind, major, minor, revision
        self.arg1, self.arg2, self.seq, self.payload = arg1, arg2, seq, payload
        self.pos = 0
        self.children = parse_group(payload) if kind == -1 else None

    def _take(self, fmt):
        n = struct.calcsize(fmt)
        v = struct.unpack_from(fmt, self.payload, self.pos)[0]
        self.pos += n
        return v

    def byte(self):
        return self._take('>b')

    def bool(self):
        return self._take('>b') != 0

    def short(self):
        return self._take('>h')

    def int(self):
        return self._take('>i')

    def long(self):
        return self._take('>q')

    def utf(self):
        n = self._take('>H')
        raw = self.payload[self.pos:self.pos + n]
        self.pos += n
        return raw.decode('utf-8', 'replace')

    def bytes(self, n):
        raw = self.payload[self.pos:self.pos + n]
        self.pos += n
        return bytes(raw)

    def rest(self):
        raw = self.payload[self.pos:]
        self.pos = len(self.payload)
        return bytes(raw)

    def __repr__(self):
        return 'cmd %d/%d kind %d seq %d args %d,%d len %d' % (
            self.major, self.minor, self.kind, self.seq, self.arg1, self.arg2, len(self.payload))


HEADER = struct.Struct('>bbbbiihhi')


def read_cmd(read):
    """read(n) -> exactly n bytes (or raises EOFError)."""
    kind, major, minor, rev, a1, a2, seq, _t, n = HEADER.unpack(read(20))
    return Cmd(kind, major, minor, rev, a1, a2, seq, read(n))


def parse_group(payload):
    count = struct.unpack_from('>i', payload, 0)[0]
    buf, pos, out = payload, 4, []

    def read(n):
        nonlocal pos
        if pos + n > len(buf):
            raise EOFError
        pos += n
        return buf[pos - n:pos]
    for _ in range(count):
        out.append(read_cmd(read))
    return out


def frame(kind, major, minor, arg1, arg2, seq, payload, revision=1):
    return HEADER.pack(kind, major, minor, revision, arg1, arg2, seq,
                       int(time.time() * 1000) & 0x7FFF, len(payload)) + bytes(payload)


def group(frames, arg2=-1):
    body = struct.pack('>i', len(frames)) + b''.join(frames)
    return frame(-1, -1, -1, -1, arg2, -1, body, revision=-1)


class Session:
    def __init__(self, kind):
        self.kind = kind
        self.account = None
        self.role = None
        self.area = self.line = None
        self.data = {}
        self.pending = []
        self.sock = None
        self.wlock = threading.Lock()
        with lock:
            self.key = random.randint(1000, 0x7FFFFFF)
            while self.key in sessions:
                self.key += 1
            sessions[self.key] = self

    def send(self, *items):
        """Pushes outside a reply: written at once on the socket, kept for the next HTTP reply."""
        frames = [encode_item(self, None, i) for i in items]
        if self.sock is None:
            self.pending.extend(frames)
            return
        with self.wlock:
            for f in frames:
                self.sock.sendall(f)
        log('-> push', ' '.join(describe(f) for f in frames))

    def __repr__(self):
        return 'session %d (%s, account %r)' % (self.key, self.kind, self.account)


def rid(sess):
    r = sess.role
    return r.get('id', 0) if isinstance(r, dict) else (r or 0)


def encode_item(sess, cmd, item):
    if isinstance(item, Out):
        if cmd is None:
            raise ValueError('an Out reply needs a request; use push()')
        a1 = cmd.arg1 if item.arg1 is None else item.arg1
        a2 = (sess.key if sess.kind == 'http' else cmd.arg2) if item.arg2 is None else item.arg2
        return frame(item.kind, cmd.major, cmd.minor, a1, a2, cmd.seq, item.buf)
    if isinstance(item, Push):
        a1 = item.out.arg1 if item.out.arg1 is not None else -1
        a2 = item.out.arg2 if item.out.arg2 is not None else (sess.key if sess.kind == 'http' else -1)
        return frame(item.kind, item.major, item.minor, a1, a2, item.seq, item.out.buf)
    if isinstance(item, (bytes, bytearray)):
        return bytes(item)
    raise TypeError('handler returned %r' % (item,))


def describe(f):
    kind, major, minor = struct.unpack_from('>bbb', f)
    return '%d/%d(k%d,%dB)' % (major, minor, kind, len(f) - 20)


def dispatch(sess, cmd):
    """Frames answering one command (a group is answered child by child)."""
    if cmd.children is not None:
        out = []
        for c in cmd.children:
            out.extend(dispatch(sess, c))
        return out
    fn = handlers.get((cmd.major, cmd.minor))
    log('<-', sess, cmd, '' if fn else '(no handler)')
    if fn is None:
        return []
    with lock:
        try:
            for hook in before:
                hook(sess, cmd)
            items = fn(sess, cmd)
        except Exception:
            import traceback
            log('handler %d/%d failed:\n%s' % (cmd.major, cmd.minor, traceback.format_exc()))
            return []
    if items is None:
        items = []
    elif not isinstance(items, (list, tuple)):
        items = [items]
    frames = [encode_item(sess, cmd, i) for i in items]
    if frames:
        log('->', ' '.join(describe(f) for f in frames))
    return frames


def build_resources():
    """Runs tools/mkres.py into a temp dir and keeps every built record by name: those of the jar
    (src/main/res) and those only this server holds (stubs/server/res, fetched on demand by 101/11)."""
    out = tempfile.mkdtemp(prefix='stubres')
    for src in (os.path.join(ROOT, 'src', 'main', 'res'), os.path.join(ROOT, 'stubs', 'server', 'res')):
        subprocess.run([sys.executable, os.path.join(ROOT, 'tools', 'mkres.py'), src, out],
                       stdout=subprocess.DEVNULL, check=False)
    for n in os.listdir(out):
        with open(os.path.join(out, n), 'rb') as f:
            resources[n] = f.read()
        os.remove(os.path.join(out, n))
    os.rmdir(out)
    log('resources built:', len(resources))
